// Unity のプレイヤーの代役（スタブ）。実際には Unity が本物を渡す。ゲームへのメッセージをログ（タグ Unity）に書く
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs; Unity calls the method on the named GameObject.
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
