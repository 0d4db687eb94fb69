/*
 * Binds to the Google Play billing service and wraps its version 3 inapp calls. startSetup binds
 * and reports isBillingSupported to its listener once the connection arrives. queryInventoryAsync
 * and consumeAsync run on a worker thread and post results back through the main-looper handler.
 * launchPurchaseFlow opens the buy screen, and its outcome comes back through
 * handleActivityResult. mService is set only by a successful connection, so every other call
 * depends on startSetup having connected. Purchases are accepted only when their JSON verifies
 * against mPublicKey.
 */
package jp.velviro.PurchaseAsset.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Google Play アプリ内課金（API 3）の呼び出し
 */
public class IabHelper {
	static final int API = 3;
	static final String INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Reported in place of a service code when a remote call, parsing or signature check fails
	 * locally, so callers see one code for these cases.
	 */
	static final int RESULT_ERROR = 6;

	Context mContext;
	String mPublicKey;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so results from worker threads reach listeners on the UI thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// 複数のActivityをまたいで使うのでアプリのContextで結ぶ
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Setup finishes in this callback, so the listener runs when the binding connects, not
		// when startSetup returns.
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API, mContext.getPackageName(), INAPP);
				} catch (RemoteException e) {
					response = RESULT_ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response, "setup"));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When bindService returns false, the listener gets code 3 at once; no isBillingSupported
		// check is made.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, "billing unavailable"));
		}
	}

	public void dispose() {
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		new Thread(new Runnable() {
			public void run() {
				final IabResult result = queryPurchases(inv);
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	// 所有している購入を続きのトークンが尽きるまで取得（署名が正しいものだけ）
	IabResult queryPurchases(Inventory inv) {
		try {
			// A null token asks for the first page. Each reply's INAPP_CONTINUATION_TOKEN asks for
			// the next page, and a missing one ends the loop.
			String token = null;
			do {
				Bundle b = mService.getPurchases(API, mContext.getPackageName(), INAPP, token);
				int response = b.getInt(RESPONSE_CODE);
				// A non-zero code stops the loop. Purchases from earlier pages stay in inv, but
				// the result reports failure.
				if (response != 0) return new IabResult(response, "getPurchases");
				ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> sigs = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; i < data.size(); i++) {
					if (verify(data.get(i), sigs.get(i))) {
						Purchase p = new Purchase(data.get(i), sigs.get(i));
						inv.mPurchaseMap.put(p.mSku, p);
					}
				}
				token = b.getString("INAPP_CONTINUATION_TOKEN");
			} while (token != null);
			return new IabResult(0, "inventory");
		} catch (Exception e) {
			return new IabResult(RESULT_ERROR, e.toString());
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData)
			throws RemoteException, IntentSender.SendIntentException {
		Bundle b = mService.getBuyIntent(API, mContext.getPackageName(), sku, INAPP, extraData);
		int response = b.getInt(RESPONSE_CODE);
		if (response != 0) {
			listener.onIabPurchaseFinished(new IabResult(response, "getBuyIntent"), null);
			return;
		}
		// Stored only after a buy intent is obtained, so a refused getBuyIntent leaves no pending
		// purchase.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		PendingIntent pi = b.getParcelable("BUY_INTENT");
		act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) throws JSONException {
		if (mPurchaseListener == null || requestCode != mRequestCode) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so the listener may start another purchase flow from inside
		// it.
		mPurchaseListener = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(1, "cancelled"), null);
			return true;
		}
		String json = data.getStringExtra("INAPP_PURCHASE_DATA");
		String sig = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Three conditions must all hold: RESULT_OK, a RESPONSE_CODE extra of 0 (absent also reads
		// as 0), and a signature that verifies. A missing JSON or signature makes verify return
		// false.
		if (resultCode == Activity.RESULT_OK && data.getIntExtra(RESPONSE_CODE, 0) == 0 && verify(json, sig)) {
			listener.onIabPurchaseFinished(new IabResult(0, "purchased"), new Purchase(json, sig));
		} else {
			listener.onIabPurchaseFinished(new IabResult(RESULT_ERROR, "purchase failed"), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					// Sends the token parsed from the purchase JSON; it is empty when that JSON
					// had no purchaseToken.
					response = mService.consumePurchase(API, mContext.getPackageName(), purchase.mToken);
				} catch (Exception e) {
					response = RESULT_ERROR;
				}
				final IabResult result = new IabResult(response, "consume");
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	// 購入の確認：JSONに対する SHA1withRSA 署名を公開鍵で検証
	boolean verify(String json, String signature) {
		// The key is decoded and parsed on every call. A bad key, bad Base64 or null input returns
		// false instead of throwing.
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(android.util.Base64.decode(mPublicKey, 0))));
			s.update(json.getBytes());
			return s.verify(android.util.Base64.decode(signature, 0));
		} catch (Exception e) {
			return false;
		}
	}
}
