package com.talsavia.unityplugin.gcm;

import android.app.Activity;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class UnityGCMManager {
	private final static String TAG = UnityGCMManager.class.getName();

	// コールバック関数が生きたUnity側のゲームオブジェクト
	public static String gameObjectName;

	// GCM端末登録用ID
	public static String registrationID;

	// プッシュを受ける端末が属するアプリを識別するためのID。登録時にサーバーへ送る
	public static String appPushName;

	// GCM登録時に必要
	public static String googleProjectId;

	// APIキー
	public static String apiKey;

	/*
	 * GCM登録時に必要な変数をUnity側から受け取り、あとで使用するようメンバ変数に入れておく
	 */
	public void Init(String _gameObjectName, String _appPushName, String _googleProjectId, String _apiKey) {
		gameObjectName = _gameObjectName;
		appPushName = _appPushName;
		googleProjectId = _googleProjectId;
		apiKey = _apiKey;
	}

	/*
	 * GCM登録
	 * 既に登録済みの場合も登録処理を行い、登録済みのIDをUnityに通知する
	 */
	public void registGCM() {
		final Activity ACTIVITY = UnityPlayer.currentActivity;
		Log.d(TAG, "gameObjectName=" + gameObjectName);
		Log.d(TAG, "appPushName=" + appPushName);
		Log.d(TAG, "googleProjectId=" + googleProjectId);
		Log.d(TAG, "registrationID=" + registrationID);
		Log.d(TAG, "apiKey set=" + (apiKey != null));
		GCMRegistrar.checkDevice(ACTIVITY);
		GCMRegistrar.checkManifest(ACTIVITY);
		String regId = GCMRegistrar.getRegistrationId(ACTIVITY);
		if (regId.equals("")) {
			GCMRegistrar.register(ACTIVITY, googleProjectId);
		} else {
			GCMRegistrar.register(ACTIVITY, googleProjectId);
			UnityPlayer.UnitySendMessage(gameObjectName, "OnRegisteredSuccess", regId);
		}
	}

	public void sendGCM(String message) throws ClientProtocolException, IOException {

	}

}
