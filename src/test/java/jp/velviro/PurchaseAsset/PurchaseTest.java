/*
 * Drives Plugin under Robolectric with a billing service that answers as paid, a local
 * PurchaseServer, and the Unity log as the record of what the game received. Each test starts the
 * hosts and initialises through initPurchase. It then buys, checks or retries, runs every started
 * PurchaseProcess until it finishes, and compares the logged messages with the expected list.
 * Purchase JSON is signed here with the private half of KEYS, so IabHelper.verify accepts it
 * against PUBLIC_KEY.
 */
package jp.velviro.PurchaseAsset;

import static jp.velviro.PurchaseAsset.UnityExample.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import java.security.Signature;
import java.util.Arrays;

import jp.velviro.PurchaseAsset.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.PurchaseServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	static final String JSON = "{\"productId\":\"coin100\",\"purchaseToken\":\"t1\"}";
	static final String READY = "Shop.onPurchaseReady()", OK = "Shop.onPurchaseResult(OK)";
	/**
	 * Made with KEYS, so it verifies against the PUBLIC_KEY given to initPurchase.
	 */
	final String signature = sign(JSON);
	final PaidBilling billing = new PaidBilling();

	// 支払い済みとして答える課金サービス（テストのみ）：購入画面を開き、owned を所有し、消費を受け付ける
	static class PaidBilling extends InAppBillingService {
		/**
		 * owned is the JSON reported as owned, or null for nothing. consumed records the last
		 * token passed to consumePurchase.
		 */
		String owned, consumed;

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle b = new Bundle();
			// The buy intent only has to exist; buy reads its request code back from the shadow's
			// last intent-sender request.
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// Starts from the unpaid service's empty lists and appends owned with a fresh
			// signature, so queryPurchases accepts it.
			Bundle b = super.getPurchases(apiVersion, packageName, type, continuationToken);
			if (owned != null) {
				b.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(owned);
				b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(sign(owned));
			}
			return b;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			consumed = purchaseToken;
			return 0;
		}
	}

	static String sign(String json) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			// Base64 output matches the decode in IabHelper.verify, and the private key pairs with
			// PUBLIC_KEY.
			s.initSign(KEYS.getPrivate());
			s.update(json.getBytes());
			return Base64.encode(s.sign());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void init(String url) throws Exception {
		Plugin.initPurchase("Shop", SESSION, PUBLIC_KEY, url);
		// Drives the PurchaseProcess started by initPurchase until it finishes, so its ready or
		// error message is logged before the test continues.
		runStarted();
	}

	// 購入画面が結果を返す
	void buy(int resultCode, String sig) throws Exception {
		Plugin.startPurchase("coin100");
		PurchaseProcess p = started().get();
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", JSON).putExtra("INAPP_DATA_SIGNATURE", sig);
		// Answers with the request code that IabHelper passed to startIntentSenderForResult, as
		// the real buy screen would.
		shadowOf(p).callOnActivityResult(shadowOf(p).getLastIntentSenderRequest().requestCode, resultCode, data);
		runUntilFinished(p);
	}

	@Test
	public void exampleReadiesRefusesUnpaidBuyAndChecks() throws Exception {
		// The unpaid service refuses the buy intent with code 1, which the expected log shows as
		// onPurchaseError(0).
		assertEquals(Arrays.asList(READY, "Shop.onPurchaseError(0)", "Shop.onPurchaseCheckFinish(OK)"), runExample());
	}

	@Test
	public void initWithoutBillingServiceFails() throws Exception {
		startHosts(billing);
		// Makes bindService return false, so setup reports code 3; the expected log shows
		// onPurchaseError(2).
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		init(server.url());
		assertEquals(Arrays.asList("Shop.onPurchaseError(2)"), messages());
	}

	@Test
	public void purchaseIsVerifiedConsumedAndUploaded() throws Exception {
		startHosts(billing);
		init(server.url());
		buy(Activity.RESULT_OK, signature);
		assertEquals("t1", billing.consumed);
		// The server decrypted exactly the signature, a space, and the purchase JSON.
		assertEquals(signature + " " + JSON, server.received);
		assertEquals(Arrays.asList(READY, OK), messages());
	}

	@Test
	public void cancelledForgedOrRefusedPurchasesFail() throws Exception {
		startHosts(billing);
		init(server.url());
		// Three failures in turn: a cancel, a signature over different JSON, and a server whose
		// session key differs from SESSION.
		buy(Activity.RESULT_CANCELED, signature);
		init(server.url());
		buy(Activity.RESULT_OK, sign("{}"));
		init(new PurchaseServer("another-session-id").url());
		buy(Activity.RESULT_OK, signature);
		// server still refers to the first server, which none of the three attempts reached.
		assertEquals(null, server.received);
		assertEquals(Arrays.asList(READY, "Shop.onPurchaseError(0)", READY, "Shop.onPurchaseError(2)", READY, "Shop.onPurchaseError(2)"), messages());
	}

	@Test
	public void unansweredUploadIsCheckedAndRetried() throws Exception {
		startHosts(billing);
		init(server.url());
		// With the server stopped, the upload gets no answer; the expected log shows
		// onPurchaseError(1), and a new server on the same session is then used for check and
		// retry.
		server.stop();
		buy(Activity.RESULT_OK, signature);
		server = new PurchaseServer(SESSION);
		init(server.url());
		Plugin.checkPurchase();
		runStarted();
		Plugin.retryPurchase();
		runStarted();
		Plugin.checkPurchase();
		runStarted();
		assertEquals(Arrays.asList(READY, "Shop.onPurchaseError(1)", READY, OK, OK, "Shop.onPurchaseCheckFinish(OK)"), messages());
	}

	@Test
	public void checkConsumesOwnedRequestedProduct() throws Exception {
		startHosts(billing);
		// The service now reports coin100 as owned, and the saved request_product_id marks it as
		// the requested product for checkPurchase.
		billing.owned = JSON;
		RuntimeEnvironment.getApplication().getSharedPreferences("purchase_pref", Context.MODE_PRIVATE)
				.edit().putString("request_product_id", "coin100").commit();
		init(server.url());
		Plugin.checkPurchase();
		runStarted();
		assertEquals("t1", billing.consumed);
		assertEquals(Arrays.asList(READY, OK), messages());
	}

	@Test
	public void purchaseResumesAfterProcessDestroyed() throws Exception {
		startHosts(billing);
		init(server.url());
		Plugin.startPurchase("coin100");
		ActivityController<PurchaseProcess> c = started();
		// Ownership appears only after the buy screen opened, and no activity result is ever
		// delivered. The purchase must therefore be found among owned purchases once the process
		// is destroyed.
		billing.owned = JSON;
		Thread.sleep(2100);
		c.destroy();
		runUntilFinished(c.get());
		assertEquals(Arrays.asList(READY, OK), messages());
	}
}
