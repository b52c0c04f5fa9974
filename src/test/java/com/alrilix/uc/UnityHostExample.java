/*
 * Runs a scripted session and prints it, instead of asserting. It starts a GameServer and a
 * PluginHost. For each call in -Dcalls, it invokes a public UCPlugin method by reflection, taps a
 * dialog button or waits. After each step it keeps the host running while show() prints any new
 * logs, notices, dialogs and activities. At the end it prints the whole plugin log file.
 */
package com.alrilix.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import gameserver.GameServer;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part around the plugin: the game's server stand-in, Android (through
 * PluginHost) and Unity's scripts, which make the calls in -Dcalls, such as
 * "Signin;GetUserInfo;UpdateVersion|http://localhost:8765/game.apk|1.1|true;tap|positive;wait|10".
 * It prints what the game and the player would see. Run it with
 * mvn -q test -Dtest=UnityHostExample -Dserve=FOLDER -Dcalls='...'
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	private PluginHost host;
	private int logged, notices;
	private AlertDialog dialog;
	
	@Test
	public void run() throws Exception
	{
		// The port is taken from the app's server_url resource, so the server listens where the
		// plugin will connect.
		int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
		Server server = GameServer.start(port, System.getProperty("serve", "."), line -> System.out.println("[game server] " + line));
		host = new PluginHost();
		keepRunning(1000);
		for (String call : System.getProperty("calls", "").split(";"))
		{
			if (call.isEmpty())
				continue;
			String[] parts = call.split("\\|");
			System.out.println("[Unity calls] " + call);
			// tap|positive presses the positive button of the last dialog that show() printed; any
			// other word presses the negative one.
			if (parts[0].equals("tap"))
				dialog.getButton(parts[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			else if (!parts[0].equals("wait"))
				invoke(parts);
			// wait|N runs the host for N seconds, so wait|10 gives 10000 ms; every other step gets
			// 1 s.
			keepRunning(parts[0].equals("wait") ? Long.parseLong(parts[1]) * 1000 : 1000);
		}
		System.out.println("[androidPlugin.log]\n" + new String(Files.readAllBytes(PluginHost.LOG.toPath()), "UTF-8"));
		server.stop();
	}
	
	private void invoke(String[] parts) throws Exception
	{
		// The first public method with this name and as many parameters as there are arguments is
		// called. long and boolean parameters are parsed and all others get the text, so
		// "Shake|300" calls Shake(300L).
		for (Method method : host.plugin.getClass().getMethods())
		{
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(parts[0]) || types.length != parts.length - 1)
				continue;
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++)
				args[i] = types[i] == long.class ? Long.valueOf(parts[i + 1])
						: types[i] == boolean.class ? Boolean.valueOf(parts[i + 1]) : parts[i + 1];
			Object answer = method.invoke(host.plugin, args);
			if (method.getReturnType() != void.class)
				System.out.println("[plugin answers] " + answer);
			return;
		}
		System.out.println("[host] UCPlugin has no public " + parts[0] + " with " + (parts.length - 1) + " arguments");
	}
	
	private void keepRunning(long ms) throws InterruptedException
	{
		// The condition never holds, so the host runs for the full time, and show() is called on
		// every poll, about every 20 ms.
		host.runUntil(() -> {
			show();
			return false;
		}, ms);
	}
	
	/** Prints what has come since the last look: messages, dialogs, notifications, activities. */
	private void show()
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		// logged and notices remember how far earlier calls got, so each item is printed once.
		for (ShadowLog.LogItem item : logs.subList(logged, logs.size()))
			if (item.tag.equals("Unity") || item.tag.equals("UCGameSDK"))
				System.out.println((item.tag.equals("Unity") ? "[to Unity] " : "[UC SDK] ") + item.msg);
		logged = logs.size();
		for (String notice : host.notices.subList(notices, host.notices.size()))
			System.out.println("[notification] " + notice.replace("|", ": "));
		notices = host.notices.size();
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// Dialogs are compared by reference, so each new dialog is printed once and becomes the
		// one that tap presses.
		if (latest != null && latest != dialog)
		{
			dialog = latest;
			System.out.println("[dialog] " + shadowOf(latest).getTitle() + ": " + shadowOf(latest).getMessage());
		}
		Intent activity;
		while ((activity = shadowOf(host.app).getNextStartedActivity()) != null)
			System.out.println("[activity opened] " + activity.getAction() + " " + activity.getData() + " " + activity.getType());
	}
}
