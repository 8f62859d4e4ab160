/*
 * Handles the GCM callbacks for this app: an incoming push becomes a status-bar notification, and
 * error, registration and unregistration results go to the Unity game object named in
 * UnityGCMManager. A new registration token is first reported to the push server over HTTP, and
 * Unity hears of success or failure only from that request's outcome. Every method reads the
 * static settings in UnityGCMManager, so UnityGCMManager.Init must have run before GCM creates
 * this service or delivers a callback.
 */
package com.talsavia.unityplugin.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

public class UnityGCMIntentService extends GCMBaseIntentService {
	private static final String TAG = UnityGCMIntentService.class.getName();
	public UnityGCMIntentService() {
		// The sender ID is read once, when the service instance is built, so a later change to
		// googleProjectId doesn't reach an instance that already exists.
		super(UnityGCMManager.googleProjectId);
	}
	@Override
	protected void onError(Context _context, String _errorstr) {
		Log.v(TAG, "onError!!!　error=" + _errorstr);
		// Unityにエラーを通知する
		try
		{
			// Any exception from the Unity call is logged and swallowed, so the error report never
			// escapes the GCM callback.
			UnityPlayer.UnitySendMessage(UnityGCMManager.gameObjectName, "OnError", _errorstr);
		}
		catch(Exception e)
		{
			Log.v(TAG, "gcm eOnErrorの[" + UnityGCMManager.gameObjectName + "]への通知失敗　error=" + _errorstr);
		}
	}

	@Override
	protected void onMessage(Context _context, Intent _intent) {
		try {
			// プッシュ内容
			Bundle b = _intent.getExtras();
			// All three extras go through toString, so a push that lacks tickerText, contentTitle
			// or contentText throws a NullPointerException, which is caught at the end, and
			// nothing is shown.
			String ticker = b.get("tickerText").toString();
			Log.v(TAG, "ticker=" + ticker);
			Log.v(TAG, "contentTitle=" + b.get("contentTitle").toString());
			Log.v(TAG, "contentText=" + b.get("contentText").toString());
			// The ticker text picks the branch: one beginning with "http" becomes a link
			// notification that opens that address with ACTION_VIEW, and anything else (say
			// "sale") opens the Unity activity.
			if(ticker != "" && ticker.startsWith("http")) {
				Log.v(TAG, "わるいゾーン1");
				Uri uri = Uri.parse(ticker);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// The activity is launched from a service context, which has no task of its own,
				// so NEW_TASK is required.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Log.v(TAG, "わるいゾーン1");
				// 第一引数：PendingIntent のcontainerアプリ
				// 第二引数：pendingIntentを区別するため、リクエストコード
				// 第三引数：起動する Intent
				// 第四引数：この値は PendingIntent のフラグとしては FLAG_CANCEL_CURRENT にあたり、
				//   既存の PendingIntent は破棄されて作り直されます。
				PendingIntent contentIntent = PendingIntent.getActivity(_context, 1111,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);
				// 第一引数…Notification 構成のために、ContentTitle/ContentText などの各種 Notification メンバをセットする
				NotificationCompat.Builder builder = new NotificationCompat.Builder(_context.getApplicationContext());
				builder.setContentIntent(contentIntent);
				// Here the ticker shows contentTitle, because tickerText holds the address.
				builder.setTicker(b.get("contentTitle").toString());
				builder.setContentText(b.get("contentText").toString());
				builder.setContentTitle(b.get("contentTitle").toString());
				builder.setWhen(System.currentTimeMillis());
				builder.setAutoCancel(true);
				Resources r = _context.getResources();
				// The icon is looked up by name at runtime, so a drawable of that name must exist
				// in the app package; getIdentifier returns 0 when none does.
				builder.setSmallIcon(r.getIdentifier("app_icon_ero", "drawable", _context.getPackageName()));
				// 音・バイブ・ライト
				builder.setDefaults(7);

				// 最後に NotificationManager経由で通知
				NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Both branches use notification ID 1, request code 1111 and FLAG_CANCEL_CURRENT,
				// so each new push replaces the previous notification and its pending intent
				// instead of stacking.
				manager.notify(1, builder.build());
			}
			else {
				// A non-link push reopens the game through the Unity proxy activity when tapped.
				Intent intent = new Intent(_context, UnityPlayerProxyActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent contentIntent = PendingIntent.getActivity(_context, 1111,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);
				// 第一引数…Notification 構成のために、ContentTitle/ContentText などの各種 Notification メンバをセットする
				NotificationCompat.Builder builder = new NotificationCompat.Builder(_context.getApplicationContext());
				builder.setContentIntent(contentIntent);
				builder.setTicker(b.get("tickerText").toString());
				builder.setContentText(b.get("contentText").toString());
				builder.setContentTitle(b.get("contentTitle").toString());
				builder.setWhen(System.currentTimeMillis());
				builder.setAutoCancel(true);
				Resources r = _context.getResources();
				builder.setSmallIcon(r.getIdentifier("app_icon", "drawable", _context.getPackageName()));
				// 音・バイブ・ライト
				builder.setDefaults(7);

				// 最後に NotificationManager経由で通知
				NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(1, builder.build());
			}
		} catch(Exception e) {
			// A failure anywhere while reading extras or building the notification is only logged,
			// and that push is dropped.
			Log.e(TAG, "notification error", e);
		}
	}

	/*
	 * サーバーへ登録完了の通知
	 */
	@Override
	protected void onRegistered(Context _context, final String _token) {
		Log.d(TAG, "onRegistered !!!! token=" + _token);
		// Stored statically so UnityGCMManager.sendGCM can address this device later.
		UnityGCMManager.registrationID = _token;
		// The request is started on the main thread through its looper, so the response handler's
		// callbacks are delivered there and not on the thread running onRegistered.
		new Handler(_context.getMainLooper()).post(new Runnable() {
			public void run() {
				AsyncHttpClient mHttpClient = new AsyncHttpClient();
				// The server registration is a GET whose query carries the token, the app's push
				// name, a client_id fixed at "2" and the project ID.
				String STR_URL
					= UnityGCMManager.registURL + "?registration_id=" + _token
					+ "&app_id=" + UnityGCMManager.appPushName
					+ "&client_id=" + "2"
					+ "&google_project_id=" + UnityGCMManager.googleProjectId;
				Log.d(TAG , "URL="+STR_URL);
				mHttpClient.get(STR_URL, new AsyncHttpResponseHandler(){
					@Override
					public void onStart() {
						// 通信開始
						Log.v(TAG, "gcm登録開始");
					}

					@Override
					public void onSuccess(String response) {
						Log.v(TAG, "gcm登録成功onSuccess　res=" + response);
						// UnityにPUSH登録完了をUnityに通知する
						try
						{
							// Unity gets the token only after the push server has accepted it.
							UnityPlayer.UnitySendMessage(UnityGCMManager.gameObjectName, "OnRegistSuccess", _token);
						}
						catch(Exception e)
						{
							Log.v(TAG, "gcm登録成功OnRegistSuccessの[" + UnityGCMManager.gameObjectName + "]への通知失敗　res=" + response);
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						// エラー処理
						Log.e(TAG, "gcm登録失敗onFailure　res=" + response, e);
						// Unityに登録失敗を通知する
						try
						{
							// Unity receives the exception's message, not the server's response
							// body.
							UnityPlayer.UnitySendMessage(UnityGCMManager.gameObjectName, "OnRegistError", e.getMessage());
						}
						catch(Exception e2)
						{
							Log.v(TAG, "gcm登録失敗 onFailureの[" + UnityGCMManager.gameObjectName + "]への通知失敗　res=" + response);
						}
					}

					@Override
					public void onFinish() {
						// 通信終了
						Log.v(TAG, "gcm登録終了　onFinish");
					}
				});
			}
		});
	}

	@Override
	protected void onUnregistered(Context _context, String _regId) {
		Log.v(TAG, "onUnregistered!!!" + _regId);
		// Unityに登録解除を通知する
		try
		{
			// The unregistered ID is forwarded as it is; the stored registrationID is not cleared.
			UnityPlayer.UnitySendMessage(UnityGCMManager.gameObjectName, "OnUnregistered", _regId);
		}
		catch(Exception e)
		{
			Log.v(TAG, "gcm登録 OnUnregisteredの[" + UnityGCMManager.gameObjectName + "]への通知失敗　message=" + _regId);
		}
	}
}
