/*
 * Holds the GCM settings that this class and UnityGCMIntentService share as static fields, which
 * Unity fills through Init. It also exposes calls that start registration and send a push to this
 * device. Init has to come first, since registGCM and the service read googleProjectId and
 * gameObjectName. sendGCM needs registrationID, which is set only when the service's onRegistered
 * runs.
 */
package com.talsavia.unityplugin.gcm;

import android.app.Activity;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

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

	// プッシュサーバーの登録URL
	public static String registURL = "http://push.example/GCM/regist.php/";

	// GCMのHTTP送信APIのURL
	public static String sendURL = "https://android.googleapis.com/gcm/send";

	/*
	 * GCM登録時に必要な変数をUnity側から受け取り、あとで使用するようメンバ変数に入れておく
	 */
	public void Init(String _gameObjectName, String _appPushName, String _googleProjectId, String _apiKey) {
		// These are static fields, so every instance and the service share one configuration, and
		// a later Init overwrites it.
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
		// Both checks run before any registration and throw if the device or manifest can't use
		// GCM; that exception propagates to the Unity caller.
		GCMRegistrar.checkDevice(ACTIVITY);
		GCMRegistrar.checkManifest(ACTIVITY);
		String regId = GCMRegistrar.getRegistrationId(ACTIVITY);
		// Both branches register again. When a cached ID exists, it is also reported to Unity at
		// once as OnRegisteredSuccess, a different method name from the OnRegistSuccess the
		// service sends after the server call.
		if (regId.equals("")) {
			GCMRegistrar.register(ACTIVITY, googleProjectId);
		} else {
			GCMRegistrar.register(ACTIVITY, googleProjectId);
			UnityPlayer.UnitySendMessage(gameObjectName, "OnRegisteredSuccess", regId);
		}
	}

	// この端末へGCMでプッシュを送る
	public void sendGCM(String message) throws ClientProtocolException, IOException {
		// Posts form fields to the GCM send URL, authorized by the API key from Init. The message
		// fills all three data fields, which arrive as the extras onMessage reads.
		HttpPost post = new HttpPost(sendURL);
		post.setHeader("Authorization", "key=" + apiKey);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("registration_id", registrationID));
		params.add(new BasicNameValuePair("data.tickerText", message));
		params.add(new BasicNameValuePair("data.contentTitle", message));
		params.add(new BasicNameValuePair("data.contentText", message));
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		// execute blocks until the response arrives, so this must run off the main thread. A
		// non-success status is only logged, not thrown.
		HttpResponse response = new DefaultHttpClient().execute(post);
		Log.v(TAG, "gcm送信 status=" + response.getStatusLine() + " res=" + EntityUtils.toString(response.getEntity()));
	}

}
