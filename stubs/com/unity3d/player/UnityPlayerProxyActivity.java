// Unity の画面のスタンドイン
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerProxyActivity extends Activity {
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		// Stub records itself as the current activity, whereas Unity's proxy launches its player
		// activity and finishes.
		UnityPlayer.currentActivity = this;
	}
}
