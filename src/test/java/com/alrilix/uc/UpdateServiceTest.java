/*
 * Tests UCPlugin.UpdateVersion against a GameServer on port 8765 that serves a fixed 40000-byte
 * apk, and against a small socket server that can ignore ranges or use lower-case header names.
 * Each test starts with no download, no .info file of range positions and no recorded requests. It
 * shows the update dialog, presses a button, and runs the host until the installer opens or a
 * failure notice is posted. A finished download is compared byte for byte with the served apk.
 */
package com.alrilix.uc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import gameserver.GameServer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest
{
	private static final String URL = "http://localhost:8765/game.apk";
	private static final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * The array is filled from a seeded Random(7), so every run serves the same bytes.
	 */
	private static final byte[] apk = new byte[40000];
	private static final File download = new File(PluginHost.EXTERNAL_STORAGE, "Download/星辰物语_1.1.apk");
	/**
	 * The positions file kept next to the download, which a resumed download reads.
	 */
	private static final File info = new File(download.getPath() + ".info");
	private static Server server;
	
	@BeforeClass
	public static void serveTheUpdate() throws Exception
	{
		File served = new File("target/served");
		served.mkdirs();
		new Random(7).nextBytes(apk);
		Files.write(new File(served, "game.apk").toPath(), apk);
		server = GameServer.start(8765, served.getPath(), requests::add);
	}
	
	@AfterClass
	public static void stopServer() throws Exception
	{
		server.stop();
	}
	
	@Before
	public void noEarlierDownload()
	{
		download.delete();
		info.delete();
		requests.clear();
	}
	
	/** UpdateVersion's dialog, once it is on screen. */
	private static AlertDialog updateDialog(PluginHost host, String url, boolean optional) throws Exception
	{
		host.plugin.UpdateVersion(url, "1.1", optional);
		// Waits up to 5 s for any dialog, then checks that it is the update dialog by its title.
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("星辰物语升级", shadowOf(dialog).getTitle().toString());
		return dialog;
	}
	
	/** Presses "立即更新" and keeps the host running until the installer is opened. */
	private static Intent update(PluginHost host, AlertDialog dialog) throws Exception
	{
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// peek leaves the intent in place so the condition can be polled; the final get takes it.
		assertTrue(host.runUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 30000));
		return shadowOf(host.app).getNextStartedActivity();
	}
	
	@Test
	public void updateDownloadsTheFileInRangesAndOpensTheInstaller() throws Exception
	{
		PluginHost host = new PluginHost();
		// With WLAN off, an optional update asks whether to go on without it and offers to keep
		// playing.
		host.plugin.ToggleWifi(false);
		AlertDialog dialog = updateDialog(host, URL, true);
		assertEquals("推荐使用WLAN更新，检测到您当前WLAN还未打开或连接，是否继续更新？", shadowOf(dialog).getMessage().toString());
		assertEquals("继续游戏", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		
		Intent installer = update(host, dialog);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(download), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertArrayEquals(apk, Files.readAllBytes(download.toPath()));
		// The latest dialog is now the progress dialog, which stands at 100.
		assertEquals(100, ((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).getProgress());
		assertTrue(host.runUntil(() -> host.notices.contains("星辰物语|下载完成,开始游戏"), 5000));
		assertTrue(PluginHost.logs("Unity").contains("MainProcedure(Clone).onQuitGame(\"\")"));
		// Every connection to the server is closed once it is done with.
		ServerConnector connector = (ServerConnector) server.getConnectors()[0];
		assertTrue(host.runUntil(() -> connector.getConnectedEndPoints().isEmpty(), 3000));
	}
	
	@Test
	public void aMissingFileFailsTheUpdateAndQuits() throws Exception
	{
		PluginHost host = new PluginHost();
		// A mandatory update shows a different message, and its negative button quits the game.
		AlertDialog dialog = updateDialog(host, "http://localhost:8765/missing.apk", false);
		assertEquals("发现新版本,建议立即更新使用.", shadowOf(dialog).getMessage().toString());
		assertEquals("退出游戏", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> host.notices.contains("星辰物语|下载失败,请重新下载"), 10000));
		assertTrue(PluginHost.logs("Unity").contains("MainProcedure(Clone).onQuitGame(\"\")"));
	}
	
	@Test
	public void aResumedDownloadFetchesOnlyTheRangesItLacks() throws Exception
	{
		// Five ranges of 8000 bytes, the first three already downloaded.
		download.getParentFile().mkdirs();
		Files.write(download.toPath(), Arrays.copyOf(apk, 24000));
		// The layout written here is an int count, then for each range its start, how far it has
		// got, and its end. Ranges 0 to 2 are complete (range 0 is 0, 8000, 8000), while range 3
		// is 24000, 24000, 32000.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(info)))
		{
			out.writeInt(5);
			for (int i = 0; i < 5; i++)
			{
				out.writeLong(8000 * i);
				out.writeLong(i < 3 ? 8000 * (i + 1) : 8000 * i);
				out.writeLong(8000 * (i + 1));
			}
		}
		PluginHost host = new PluginHost();
		update(host, updateDialog(host, URL, true));
		assertArrayEquals(apk, Files.readAllBytes(download.toPath()));
		List<String> ranges = new ArrayList<>();
		for (String request : requests)
			if (request.contains("Range: "))
				ranges.add(request.substring(request.indexOf("Range: ")));
		ranges.sort(null);
		// Only the two unfinished ranges are requested, each from its current position with an
		// open end; the list is sorted first because threads send them in any order.
		assertEquals(Arrays.asList("Range: bytes=24000-", "Range: bytes=32000-"), ranges);
	}
	
	@Test
	public void aTruncatedPositionsFileFailsTheUpdate() throws Exception
	{
		download.getParentFile().mkdirs();
		// Two bytes are too few even for the range count, so reading the positions fails.
		Files.write(info.toPath(), new byte[2]);
		PluginHost host = new PluginHost();
		updateDialog(host, URL, true).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> host.notices.contains("星辰物语|下载失败,请重新下载"), 10000));
	}
	
	@Test
	public void headerNamesInLowerCaseStillGiveTheSize() throws Exception
	{
		PluginHost host = new PluginHost();
		// This passes only if the size is read from a content-length header written in lower case.
		update(host, updateDialog(host, "http://localhost:" + plainServer(true) + "/game.apk", true));
		assertArrayEquals(apk, Files.readAllBytes(download.toPath()));
	}
	
	@Test
	public void aServerThatIgnoresRangesFailsTheUpdateInsteadOfMixingTheFile() throws Exception
	{
		PluginHost host = new PluginHost();
		updateDialog(host, "http://localhost:" + plainServer(false) + "/game.apk", true).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> host.notices.contains("星辰物语|下载失败,请重新下载"), 10000));
		// No started activity means the mixed file was never handed to the installer.
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}
	
	/**
	 * Serves apk with its header names in lower case, and answers a Range with 206 from that byte
	 * on only if ranges is true; else every answer is 200 with the whole file.
	 */
	private static int plainServer(boolean ranges) throws IOException
	{
		// Port 0 lets the system pick a free port, which is returned to the caller; only loopback
		// connections are accepted.
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() ->
		{
			while (true)
			{
				try (Socket client = socket.accept())
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
					int from = 0;
					// Header lines are read up to the blank line that ends the request; nothing
					// after it is read.
					for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
						if (ranges && line.toLowerCase().startsWith("range: bytes="))
							from = Integer.parseInt(line.substring(13, line.length() - 1));
					OutputStream out = client.getOutputStream();
					// A range from byte 0 gets the same 200 answer and whole file as a request
					// with no range.
					out.write(((from > 0 ? "HTTP/1.1 206 Partial Content" : "HTTP/1.1 200 OK") + "\r\ncontent-length: "
							+ (apk.length - from) + "\r\nconnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(apk, from, apk.length - from);
				}
				catch (IOException e)
				{
					// The client may hang up once it has its part.
				}
			}
		});
		// The thread is a daemon, so its endless accept loop does not keep the JVM alive after the
		// tests.
		accept.setDaemon(true);
		accept.start();
		return socket.getLocalPort();
	}
}
