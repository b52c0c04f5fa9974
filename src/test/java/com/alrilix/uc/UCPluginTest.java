/*
 * Tests UCPlugin's calls from the game under PluginHost against the UC SDK stub, which logs each
 * SDK call under "UCGameSDK"; messages to the game are read from the "Unity" tag. For the whole
 * class, a local GameServer on port 8765 records each request line in requests. Each test builds a
 * fresh host, which launches UCPlugin and runs its start-up. It then calls one plugin method,
 * pumps, and checks the logs, the sid and what Android was asked to do.
 */
package com.alrilix.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;

import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.info.GameParamInfo;

import com.belrovia.PushService.PushService;
import com.belrovia.base.Config;

import gameserver.GameServer;

import java.nio.file.Files;
import java.security.Permission;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UCPluginTest
{
	private static final List<String> requests = new CopyOnWriteArrayList<>();
	private static Server server;
	
	@BeforeClass
	public static void startServer() throws Exception
	{
		// Serves the folder "target" and adds each request line to requests; the list is
		// thread-safe because the server's threads write to it while the test reads.
		server = GameServer.start(8765, "target", requests::add);
	}
	
	@AfterClass
	public static void stopServer() throws Exception
	{
		server.stop();
	}
	
	private static String last(List<String> messages)
	{
		return messages.get(messages.size() - 1);
	}
	
	@Test
	public void startInitialisesSignsInReportsTheDeviceAndStartsPushService() throws Exception
	{
		requests.clear();
		// The log file sits in the same folder on every run and may hold earlier lines, so only
		// the bytes after this offset belong to this test.
		int logStart = (int) PluginHost.LOG.length();
		PluginHost host = new PluginHost();
		List<String> sdk = PluginHost.logs("UCGameSDK");
		assertTrue(sdk.contains("initSDK cpId=20087 gameId=119474 serverId=2178 debug=false"));
		String sid = UCGameSDK.defaultSDK().getSid();
		assertTrue(sdk.contains("login sid=" + sid));
		assertTrue(last(sdk).startsWith("showFloatButton"));
		assertTrue(host.services.get(PushService.class) != null);
		String report = "GET /?device=" + PluginHost.DEVICE_ID + "&platform=uc";
		// The host is run for up to 10 s until the server has logged the device report.
		assertTrue(host.runUntil(() -> requests.contains(report), 10000));
		byte[] bytes = Files.readAllBytes(PluginHost.LOG.toPath());
		String log = new String(bytes, logStart, bytes.length - logStart, "UTF-8");
		assertTrue(log.contains("MainActivity onCreate!"));
		assertTrue(log.contains("CP_ID:20087"));
		assertTrue(log.contains("UCGameSdk登录接口返回数据:code=0"));
	}
	
	@Test
	public void signinTellsUnityAndGetUserInfoCarriesTheSid() throws Exception
	{
		PluginHost host = new PluginHost();
		// The start's own login does not reach Unity.
		assertEquals(Collections.emptyList(), PluginHost.logs("Unity"));
		host.plugin.Signin();
		host.pump();
		assertEquals(Collections.singletonList("MainProcedure(Clone).onLoginCallBack(\"true\")"), PluginHost.logs("Unity"));
		assertTrue(host.plugin.GetUserInfo().endsWith("&sid=" + UCGameSDK.defaultSDK().getSid()));
	}
	
	@Test
	public void signoutDropsTheFloatButtonAndSignsInAgain() throws Exception
	{
		PluginHost host = new PluginHost();
		String before = UCGameSDK.defaultSDK().getSid();
		host.plugin.Signout();
		host.pump();
		List<String> sdk = PluginHost.logs("UCGameSDK");
		int logout = sdk.indexOf("logout sid=" + before);
		assertTrue(logout >= 0);
		// The float button is destroyed right after the logout, with no other SDK call between
		// them.
		assertEquals("destoryFloatButton", sdk.get(logout + 1));
		String after = UCGameSDK.defaultSDK().getSid();
		// A new sid that differs from the old one shows that the plugin signed in again after the
		// logout.
		assertTrue(after != null && !after.equals(before));
		assertTrue(host.plugin.GetUserInfo().endsWith("&sid=" + after));
	}
	
	@Test
	public void startPayHandsTheSdkTheOrderAndABadAmountMakesNone() throws Exception
	{
		PluginHost host = new PluginHost();
		host.plugin.StartPay("amount=6&roleId=7&roleName=Ann&grade=3&notifyUrl=http://localhost:8765/n&customInfo=order-1");
		host.pump();
		// The amount is parsed as a number (6 becomes 6.0), and serverId 2178 comes from the
		// plugin's own settings rather than from the call.
		assertEquals("pay amount=6.0 serverId=2178 roleId=7 roleName=Ann grade=3 notifyUrl=http://localhost:8765/n"
				+ " customInfo=order-1 -> unpaid", last(PluginHost.logs("UCGameSDK")));
		int orders = PluginHost.logs("UCGameSDK").size();
		host.plugin.StartPay("amount=six&roleId=7&roleName=Ann&grade=3&notifyUrl=http://localhost:8765/n&customInfo=order-2");
		host.pump();
		// "six" cannot be parsed, and the unchanged count of SDK log lines shows that pay was
		// never called.
		assertEquals(orders, PluginHost.logs("UCGameSDK").size());
	}
	
	@Test
	public void gameCenterBeforeAnyoneIsSignedInSignsIn() throws Exception
	{
		PluginHost host = new PluginHost();
		UCGameSDK sdk = UCGameSDK.defaultSDK();
		// Re-initialising without a login leaves the stub initialised with a null sid, so
		// enterUserCenter answers -11, and from there the plugin is expected to sign in.
		sdk.exitSDK();
		sdk.initSDK(host.plugin, UCLogLevel.ERROR, false, new GameParamInfo(), (code, msg) -> {});
		host.plugin.GameCenter();
		host.pump();
		assertTrue(PluginHost.logs("UCGameSDK").contains("enterUserCenter code=-11"));
		assertTrue(sdk.getSid() != null);
		assertTrue(host.plugin.GetUserInfo().endsWith("&sid=" + sdk.getSid()));
	}
	
	@Test
	public void quitGameDropsTheButtonExitsTheSdkAndTellsUnity() throws Exception
	{
		PluginHost host = new PluginHost();
		host.plugin.QuitGame();
		host.pump();
		List<String> sdk = PluginHost.logs("UCGameSDK");
		// The button is dropped just before the SDK exits: these are the last two SDK log lines.
		assertEquals("destoryFloatButton", sdk.get(sdk.size() - 2));
		assertEquals("exitSDK", last(sdk));
		assertEquals("MainProcedure(Clone).onQuitGame(\"\")", last(PluginHost.logs("Unity")));
		// UnityEnterLogin is checked without a pump, because its message reaches the log during
		// the call.
		host.plugin.UnityEnterLogin();
		assertEquals("MainProcedure(Clone).onEnterLogin(\"\")", last(PluginHost.logs("Unity")));
	}
	
	@Test
	public void queriesAnswerFromTheResourcesTheManifestAndTheDevice() throws Exception
	{
		PluginHost host = new PluginHost();
		assertEquals("http://localhost:8765/?merchant=uc", host.plugin.GetServerUrl());
		assertEquals("1.0", host.plugin.GetVersion());
		// The user info joins the merchant, the device id that PluginHost set on the phone, and
		// the current sid.
		assertEquals("merchant=uc&device=" + PluginHost.DEVICE_ID + "&sid=" + UCGameSDK.defaultSDK().getSid(),
				host.plugin.GetUserInfo());
	}
	
	@Test
	public void shakeReachesTheVibratorAndToggleWifiTheWifi() throws Exception
	{
		PluginHost host = new PluginHost();
		Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		host.plugin.Shake(300);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		host.plugin.StopShake();
		assertFalse(shadowOf(vibrator).isVibrating());
		// Each toggle is read back at once through CheckWifiEnabled, with no pump between.
		host.plugin.ToggleWifi(false);
		assertFalse(host.plugin.CheckWifiEnabled());
		host.plugin.ToggleWifi(true);
		assertTrue(host.plugin.CheckWifiEnabled());
	}
	
	@Test
	public void requestRestartShowsItsDialogWhoseButtonRelaunchesTheGame() throws Exception
	{
		PluginHost host = new PluginHost();
		host.plugin.RequestRestart();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("重新启动", shadowOf(dialog).getTitle().toString());
		assertEquals("星辰物语断开连接,建议重新启动.", shadowOf(dialog).getMessage().toString());
		// The button ends the process: here its exit is stopped, so that the tests go on.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission permission)
			{
			}
			
			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			// The exit may come during the click or while the pump runs posted work; either way,
			// the SecurityException ends the try.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.pump();
		}
		catch (SecurityException exited)
		{
		}
		finally
		{
			// The manager is reset in finally, so the exit-blocking manager never outlives this
			// test.
			System.setSecurityManager(null);
		}
		// The relaunch is read as the next activity the application started, which must name
		// UCPlugin.
		assertEquals(UCPlugin.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void configReadFailsOnAPairWithoutEquals() throws Exception
	{
		new PluginHost();
		// The second string has a pair with no '=', so read must refuse it.
		assertTrue(new Config().read("a=1&b=2", "&"));
		assertFalse(new Config().read("a=1&b", "&"));
	}
}
