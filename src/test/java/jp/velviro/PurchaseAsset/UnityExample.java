/*
 * startHosts binds a billing service to the Play intent, starts a PurchaseServer and sets
 * UnityPlayer.currentActivity. started and runUntilFinished open and drive each PurchaseProcess
 * that Plugin requests, and messages reads what reached the game. SESSION, KEYS, server and unity
 * are static and shared with PurchaseTest through a static import, so each test calls startHosts
 * first.
 */
package jp.velviro.PurchaseAsset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.PurchaseServer;

/**
 * 例：端末、Android、Unity の役をして Plugin を呼ぶ（mvn -B -q test -Dtest=UnityExample）
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * PurchaseServer decrypts with its first 16 characters, so it must be at least 16 long.
	 */
	static final String SESSION = "0123456789abcdef-session";
	/**
	 * A fresh RSA pair per run; tests sign with the private half and Plugin gets the public half.
	 */
	static final KeyPair KEYS = keys();
	/**
	 * X.509-encoded public key in Base64, the form IabHelper.verify decodes.
	 */
	static final String PUBLIC_KEY = android.util.Base64.encodeToString(KEYS.getPublic().getEncoded(), 0);
	static Activity unity;
	static PurchaseServer server;

	static KeyPair keys() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// 端末：課金サービスを結び、購入サーバーを起こす。Unity：プレイヤーの画面を置く
	static void startHosts(IBinder billing) throws Exception {
		new PurchaseProcess().finishPurchase();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Robolectric answers bindService for this intent with billing, which IabHelper receives
		// as its IBinder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
		server = new PurchaseServer(SESSION);
		UnityPlayer.currentActivity = unity = Robolectric.setupActivity(Activity.class);
	}

	// Android：Plugin が開いた PurchaseProcess を作る
	static ActivityController<PurchaseProcess> started() {
		// Takes the next intent started from the Unity activity off the queue, so each call
		// matches one start made by Plugin.
		return Robolectric.buildActivity(PurchaseProcess.class, shadowOf(unity).getNextStartedActivity()).create();
	}

	static void runStarted() throws InterruptedException {
		runUntilFinished(started().get());
	}

	static void runUntilFinished(Activity a) throws InterruptedException {
		// Pumps the main looper so handler posts from worker threads run: at most 1000 rounds of 5
		// ms, about five seconds, ending early once the activity finishes.
		for (int i = 0; i < 1000 && !a.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	// Unity：ゲームが受け取ったメッセージ
	static List<String> messages() {
		List<String> list = new ArrayList<String>();
		// Only entries tagged Unity, which UnityPlayer.UnitySendMessage writes.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) list.add(item.msg);
		return list;
	}

	static List<String> runExample() throws Exception {
		// Unpaid service: setup succeeds, the buy intent is refused, and nothing is owned.
		startHosts(new InAppBillingService());
		Plugin.initPurchase("Shop", SESSION, PUBLIC_KEY, server.url());
		runStarted();
		Plugin.startPurchase("coin100");
		runStarted();
		Plugin.checkPurchase();
		runStarted();
		server.stop();
		return messages();
	}

	@Test
	public void run() throws Exception {
		for (String m : runExample()) System.out.println(m);
	}
}
