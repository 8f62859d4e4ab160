/*
 * Runs the plugin in the order the game's C# calls it. It calls Init, registers, sends a push
 * through the local server and feeds that push back as a received GCM message. It then shows a
 * push whose ticker is an address, printing the results instead of asserting them.
 */
package com.talsavia.unityplugin.gcm;

import java.util.Map;

import org.junit.Test;

// 起動例：ゲームの C# と同じ順に呼ぶ
public class UnityExample extends UnityGCMTest {
	public UnityExample() throws Exception {
	}

	@Test
	public void run() throws Exception {
		manager.Init("GCMReceiver", "example_app", "123456789012", "example-api-key");
		register(1);
		manager.sendGCM("こんにちは");
		Map<String, String> sent = server.messages.get(0);
		gcm("RECEIVE", "tickerText", sent.get("data.tickerText"), "contentTitle", sent.get("data.contentTitle"), "contentText", sent.get("data.contentText"));
		System.out.println("通知: " + notification());
		gcm("RECEIVE", "tickerText", "http://example.com/", "contentTitle", "お知らせ", "contentText", "サイトを開く");
		System.out.println("通知: " + notification());
		register(3);
		System.out.println("ゲームへ: " + game + "\nプッシュサーバー: " + server.registrations + "\nGCM: " + server.messages);
	}
}
