// Unity（ホスト）のスタンドイン。UnitySendMessage は呼び出しを記録するだけ
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.Vector;

public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String> messages = new Vector<String>();

	/**
	 * Only records the call as "object method message"; Unity would deliver it to the game object.
	 */
	public static void UnitySendMessage(String _gameObject, String _method, String _message) {
		messages.add(_gameObject + " " + _method + " " + _message);
	}
}
