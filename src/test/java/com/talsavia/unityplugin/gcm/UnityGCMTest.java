/*
 * Drives UnityGCMManager under Robolectric against a local PushServer, with the test playing both
 * the device and GCM. Started services are drained from the shadow application. A REGISTER
 * request, which has no component, is answered with a REGISTRATION broadcast, and intents aimed at
 * a component are run through a built IntentService. The constructor points the manager's static
 * URLs at the server's port and calls Init before any test runs. Tests then check what the game
 * received in UnityPlayer.messages and what the server recorded.
 */
package com.talsavia.unityplugin.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import push.PushServer;

@RunWith(RobolectricTestRunner.class)
public class UnityGCMTest {
	/**
	 * The server binds to port 0, so each test instance gets a free port, which the constructor
	 * reads back into the URLs.
	 */
	final PushServer server = new PushServer();
	final UnityGCMManager manager = new UnityGCMManager();
	/**
	 * This is the stub's static list, shared by every instance, so the constructor clears it to
	 * keep tests apart.
	 */
	final List<String> game = UnityPlayer.messages;
	/**
	 * Building the proxy activity runs its onCreate, which also sets UnityPlayer.currentActivity.
	 */
	final Activity app = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();

	public UnityGCMTest() throws Exception {
		// Registering this package lets GCMRegistrar.checkDevice pass; without it, checkDevice
		// throws UnsupportedOperationException.
		shadowOf(app.getPackageManager()).addPackage("com.google.android.gsf");
		game.clear();
		String host = "http://127.0.0.1:" + server.server.getAddress().getPort();
		// These are static fields, so each constructor overwrites them, and a test can override
		// them after construction, as unreachableServerIsRegistError does.
		UnityGCMManager.registURL = host + "/GCM/regist.php/";
		UnityGCMManager.sendURL = host + "/gcm/send";
		manager.Init("Game", "app", "42", "key1");
	}

	// ゲームへの通知が _count 件になるまで待つ
	void register(int _count) throws Exception {
		UnityPlayer.currentActivity = app;
		manager.registGCM();
		// ゲームを閉じていても登録は届く
		UnityPlayer.currentActivity = null;
		runServices();
		// Polls up to 300 times at 50 ms each, about 15 s, and stops once the game has _count
		// entries. Idling the main looper lets posted work run. On timeout it returns without an
		// error, so the caller's assertions report the failure.
		for (int i = 0; i < 300 && game.size() < _count; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// 端末と GCM の役
	void runServices() throws Exception {
		// Drains until no started service is left. Because gcm calls runServices again, services
		// started while one is being handled are run as well.
		for (Intent i; (i = shadowOf(app.getApplication()).getNextStartedService()) != null; ) {
			if (i.getComponent() == null) {
				// Only GCMRegistrar.register starts an intent with a package but no component, so
				// it is answered with a registration ID of "reg" plus the sender: sender "42"
				// gives "reg42".
				gcm("REGISTRATION", "registration_id", "reg" + i.getStringExtra("sender"));
			} else {
				// The GCMBroadcastReceiver stub sets the class name, so the service class is
				// loaded by name and its handleIntent runs synchronously.
				Robolectric.buildIntentService(Class.forName(i.getComponent().getClassName()).asSubclass(IntentService.class), i).create().handleIntent();
			}
		}
	}

	void gcm(String _action, String... _extras) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent." + _action).setPackage(app.getPackageName()).addCategory(app.getPackageName());
		// Extras come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < _extras.length; i += 2) {
			intent.putExtra(_extras[i], _extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// Idling lets the receiver's onReceive run and start the service, which runServices then
		// handles.
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
	}

	String notification() {
		// Both reads use notification ID 1, so each push is read back at that same ID.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		// Builds ticker/title/text/icon name/target, where the target is the data URI if one is
		// set and otherwise the activity class name.
		return n.tickerText + "/" + n.extras.get("android.title") + "/" + n.extras.get("android.text") + "/"
				+ app.getResources().getResourceEntryName(n.icon) + "/" + (opens.getData() != null ? opens.getData() : opens.getComponent().getClassName());
	}

	@Test
	public void registerTellsServerAndGame() throws Exception {
		register(1);
		register(3);
		// The first register call adds one entry; register(3) waits for two more, so three entries
		// are expected in this order.
		assertEquals("[Game OnRegistSuccess reg42, Game OnRegisteredSuccess reg42, Game OnRegistSuccess reg42]", game.toString());
		assertEquals(Map.of("registration_id", "reg42", "app_id", "app", "client_id", "2", "google_project_id", "42"), server.registrations.get(0));
	}

	@Test
	public void unreachableServerIsRegistError() throws Exception {
		// Nothing listens on port 1, so the connection fails.
		UnityGCMManager.registURL = "http://127.0.0.1:1/";
		register(1);
		// Only the first 18 characters are compared ("Game OnRegistError"), because the rest of
		// the message is error text.
		assertEquals("Game OnRegistError", game.get(0).substring(0, 18));
	}

	@Test
	public void pushOpensGameOrAddress() throws Exception {
		gcm("RECEIVE", "tickerText", "hi", "contentTitle", "t", "contentText", "x");
		// A plain ticker shows app_icon and opens the proxy activity.
		assertEquals("hi/t/x/app_icon/com.unity3d.player.UnityPlayerProxyActivity", notification());
		gcm("RECEIVE", "tickerText", "http://a.example/", "contentTitle", "t", "contentText", "x");
		// When the ticker is an address, the title replaces the ticker, the icon is app_icon_ero,
		// and the notification opens that address.
		assertEquals("t/t/x/app_icon_ero/http://a.example/", notification());
	}

	@Test
	public void errorAndUnregisteredTellGame() throws Exception {
		register(1);
		gcm("REGISTRATION", "error", "E");
		// The stub clears the stored ID and reports the previous one, so the game receives reg42.
		gcm("REGISTRATION", "unregistered", "app");
		assertEquals("[Game OnRegistSuccess reg42, Game OnError E, Game OnUnregistered reg42]", game.toString());
	}

	@Test
	public void sendGCMPostsToDevice() throws Exception {
		register(1);
		manager.sendGCM("m");
		// The key comes from Init's "key1" and the ID from the earlier registration, and the one
		// message fills all three data fields.
		assertEquals(Map.of("Authorization", "key=key1", "registration_id", "reg42", "data.tickerText", "m", "data.contentTitle", "m", "data.contentText", "m"), server.messages.get(0));
	}
}
