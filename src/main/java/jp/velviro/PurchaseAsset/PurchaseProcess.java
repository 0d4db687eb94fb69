/*
 * Runs one Google Play purchase step per short-lived activity instance and reports each outcome to
 * a Unity object through UnitySendMessage. Every launch creates a new instance, so the billing
 * helper, session, inventory and flags live in static fields shared across instances. The normal
 * path is setup, then an inventory query and onPurchaseReady, then the purchase flow, consume,
 * storing the receipt in SharedPreferences, and an encrypted upload whose server reply picks
 * onPurchaseResult or onPurchaseError. The stored receipt lets check, retry and error handling
 * upload a consumed purchase again when its earlier upload did not complete, and onDestroy reruns
 * setup when the activity dies mid-purchase.
 */
package jp.velviro.PurchaseAsset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.velviro.PurchaseAsset.util.Base64;
import jp.velviro.PurchaseAsset.util.IabHelper;
import jp.velviro.PurchaseAsset.util.IabResult;
import jp.velviro.PurchaseAsset.util.Inventory;
import jp.velviro.PurchaseAsset.util.Purchase;

public class PurchaseProcess extends Activity {
    private static IabHelper mBillingHelper = null;
    private static String session_id = null;
    private static String BILLING_PUBLIC_KEY = null;
    private static Inventory purchaseInventory = null;
    private static Purchase purchaseResult = null;
    private static String gameObjectName = null;
    private static String url_purchase = null;
    /**
     * Set when a purchase starts and each time instance state is saved; onDestroy measures elapsed
     * time from it.
     */
    private static long saveTimeMillis = 0;
    /**
     * True from requestPurchase until the consume callback or an error; together with
     * saveTimeMillis it decides whether onDestroy resumes.
     */
    private static boolean start_purchase = false;
    /**
     * Set by onDestroy so the inventory listener runs checkPurchase instead of reporting ready,
     * and so checkPurchase reports an error when it finds nothing.
     */
    private static boolean resume_restore = false;
    /**
     * Passed to launchPurchaseFlow; the helper matches it again in onActivityResult.
     */
    private final int REQUEST_CODE_PURCHASE = 1234253142;
    private static boolean app_paused = false;
    
    // Billing Response code
    public final static Integer BILLING_RESPONSE_RESULT_OK = 0;
    public final static Integer BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public final static Integer BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public final static Integer BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public final static Integer BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public final static Integer BILLING_RESPONSE_RESULT_ERROR = 6;
    public final static Integer BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public final static Integer BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    
	/**
	 * Clears the flags, then prefers recovery: a receipt that is still stored is uploaded instead
	 * of reporting an error, so a consumed purchase is not dropped. Otherwise Unity gets
	 * onPurchaseError with "0" for a user cancel (code 1) and "2" for anything else (for example
	 * code 6), and the helper is disposed before the activity closes.
	 */
	private void purchaseError(int code) {
		start_purchase = false;
		resume_restore = false;
		SharedPreferences pref = getSharedPreferences("purchase_pref", MODE_PRIVATE);
		String s = pref.getString("purchase_json", "");
		String sig = pref.getString("purchase_signature", "");
		
		if (s.equals("") == false) {
			AsyncPurchaseTask task = new AsyncPurchaseTask(s, sig, this);
	    	task.execute(new Integer[]{0});
		} else {
			if (gameObjectName != null) UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseError", (code != BILLING_RESPONSE_RESULT_USER_CANCELED ? 2 : 0)+"");
			finishPurchase();
			finish();
		}
	}
	
    /**
     * Takes the first 16 characters of the session id, which gives a 128-bit key for single-byte
     * characters; a shorter id throws StringIndexOutOfBoundsException.
     */
    private String generatePassword(String text) {
		return text.substring(0, 16);
	}
    
	/**
	 * PKCS5 pads to whole 16-byte blocks, so a 40-byte payload becomes 48 bytes before Base64; any
	 * cipher failure returns null instead of throwing.
	 */
	private String encryptAES(String session_id, String text) {
		String aes_key = generatePassword(session_id);
		
		SecretKeySpec skeySpec = new SecretKeySpec(aes_key.getBytes(), "AES");
		
		byte[] encrypted;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(text.getBytes());
		} catch (Exception e) {
			return null;
		}
		return Base64.encode(encrypted);
	}

	/*
	 * 購入完了処理
	 */
	public void finishPurchase() {
		// Nulling the shared helper makes the next initPurchase or setupBilling build a fresh one.
		if (mBillingHelper != null) {
			mBillingHelper.dispose();
		}
		mBillingHelper = null;
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
          Intent data) {
		try {
			// If the helper does not claim the result, or anything throws (including a null
			// helper), the purchase fails with the activity result code.
			boolean result = mBillingHelper.handleActivityResult(requestCode, resultCode, data);
			  if (!result) {
				  purchaseError(resultCode);
				  super.onActivityResult(requestCode, resultCode, data);
			  }
		} catch (Exception e) {
			purchaseError(resultCode);
		}
  }
    
	/**
	 * google自動決済接続
	 */
    public void initPurchase(String sid, String public_key) {
    	BILLING_PUBLIC_KEY = public_key;
    	session_id = sid;
    	app_paused = false;
    	// An existing helper means setup already ran, so readiness is reported at once; otherwise
    	// the inventory listener reports it later.
    	if (mBillingHelper != null) {
    		if (gameObjectName != null) UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseReady", "");
    		finish();
    	} else {
    	    setupBilling();
    	}
    }
    
    private void setupBilling() {
    	if (mBillingHelper == null) {
    		// The session id is needed later as the upload encryption key, so setup fails as
    		// billing unavailable without it.
    		if (session_id == null) {
				purchaseError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
				return;
			}
			mBillingHelper = new IabHelper(this, BILLING_PUBLIC_KEY);
			// Setup is asynchronous, and success chains straight into the inventory query whose
			// listener finishes the activity.
			mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
                    if (result.isFailure()) {
                        purchaseError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                        return;
                    }
                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
					mBillingHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });
    	}
    }

    /**
	 * 購入要求
	 */
	public void requestPurchase(String product_id) {
		start_purchase = true;
		resume_restore = false;
		saveTimeMillis = System.currentTimeMillis();
		app_paused = false;
		try {
			SharedPreferences pref = getSharedPreferences("purchase_pref", MODE_PRIVATE);
			SharedPreferences.Editor e = pref.edit();
			// Committed synchronously before the flow starts, so checkPurchase can still find this
			// product in the inventory if the activity is destroyed mid-purchase.
			e.putString("request_product_id", product_id);
			e.commit();
			mBillingHelper.launchPurchaseFlow(this, product_id, REQUEST_CODE_PURCHASE,
								mPurchaseFinishedListener, session_id);
		} catch (Exception e) {
			Log.d("requestPruchase", "575");
			purchaseError(0);
		}
	}
	
	/**
	 * Recovery order: consume an owned purchase of the remembered product; else upload a stored
	 * receipt; else, during resume, report the missing data as an error; otherwise tell Unity the
	 * check finished OK.
	 */
	public void checkPurchase() {
		if (purchaseInventory != null) {
			SharedPreferences pref = getSharedPreferences("purchase_pref", MODE_PRIVATE);
			String product_id = pref.getString("request_product_id", "");
			if (!product_id.equals("") && purchaseInventory.hasPurchase(product_id)) {
				//購入履歴にあればコンシュームして、結果を受け取る
				resume_restore = false;
				// The consume listener then stores and uploads the receipt as on a normal
				// purchase.
				mBillingHelper.consumeAsync(purchaseInventory.getPurchase(product_id), mConsumeFinishedListener);
				return;
			}
		}
		
		//保存データを確認
		SharedPreferences pref = getSharedPreferences("purchase_pref", MODE_PRIVATE);
		String s = pref.getString("purchase_json", "");
		String sig = pref.getString("purchase_signature", "");
		if (s.equals("") == false) {
			//保存データが残っていればupload処理へ
			resume_restore = false;
			AsyncPurchaseTask task = new AsyncPurchaseTask(s, sig, this);
	    	task.execute(new Integer[]{0});
		} else if (resume_restore) {
			//復帰処理中に購入データが見つからない
			resume_restore = false;
			Log.d("requestPruchase", "615");
			purchaseError(0);
		} else {
			if (gameObjectName != null) UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseCheckFinish", "OK");
			finish();
		}
	}
	
    /**
	 * 在庫取得完了
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// The activity finishes after success, after failure and after a caught exception, because
		// each inventory query runs in its own launched instance.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			try {
				if (result.isFailure()) {
                	int code = result.getResponse();
                    purchaseError(code);
                    return;
                }
				purchaseInventory = inventory;
				if (resume_restore) {
					checkPurchase();
					return;
				}
				if (gameObjectName != null) UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseReady", "");
			} catch (Exception e) {
				Log.d("requestPruchase", "115");
				purchaseError(0);
			}
			finish();
		}
	};
	
	/**
	 * 購入完了
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Failures forward Play's response code. On success the item is consumed so it can be
		// bought again, and the consume listener handles storage and upload.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			app_paused = false;
			try {
				// Is it a failure?
                if (result.isFailure()) {
                	int code = result.getResponse();
                    purchaseError(code);
                    return;
                }
                mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} catch (Exception e) {
				Log.d("requestPruchase", "143");
				purchaseError(0);
			}
		}
	};
	
	/**
	 * コンシューム完了
	 */
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// The receipt is stored before the upload starts, so it survives if the upload or the
		// process fails.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			app_paused = false;
			start_purchase = false;
			try {
				if (result.isSuccess()) {
					purchaseResult = purchase;
					SharedPreferences pref = getSharedPreferences("purchase_pref", MODE_PRIVATE);
					SharedPreferences.Editor e = pref.edit();
					// Clearing the product id stops checkPurchase from consuming the same purchase
					// a second time.
					e.putString("request_product_id", "");
					e.putString("purchase_json", purchase.getOriginalJson());
					e.putString("purchase_signature", purchase.getSignature());
					e.commit();
					
					AsyncPurchaseTask task = new AsyncPurchaseTask(purchase.getOriginalJson(), purchase.getSignature(), PurchaseProcess.this);
					task.execute(new Integer[]{0});
				}
			} catch (Exception e) {
				Log.d("requestPruchase", "453");
				purchaseError(0);
			}
		}
	};
/**********************************
 * 以下ライフサイクル
 **********************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//intent読み込み
		Intent i = getIntent();
		String sid = i.getStringExtra("session_id");
		String public_key = i.getStringExtra("public_key");
		String product_id = i.getStringExtra("product_id");
		String check = i.getStringExtra("check");
		String retry = i.getStringExtra("retry");
		
		// Exactly one branch runs, tested in the order retry, check, product_id, session_id; an
		// intent with none of these extras does nothing.
		if (retry != null) {
			// Retry uploads again the last receipt consumed in this process, held in the static
			// purchaseResult.
			AsyncPurchaseTask task = new AsyncPurchaseTask(purchaseResult.getOriginalJson(), purchaseResult.getSignature(), this);
	    	task.execute(new Integer[]{0});
		} else if (check != null) {
			checkPurchase();
		} else if (product_id != null) {
			requestPurchase(product_id);
		} else if (sid != null) {
			// Only the init launch sets the callback object and URL; later launches reuse these
			// static values.
			gameObjectName = i.getStringExtra("game_object");
			url_purchase = i.getStringExtra("url_purchase");
			initPurchase(sid, public_key);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// For example, state saved at 10000 ms and destruction at 12500 ms gives an elapsed time
		// of 2500, which exceeds 2000, so onDestroy resumes billing.
		saveTimeMillis = System.currentTimeMillis();
	}
	
	@Override
	public void onDestroy() {
		//購入中に状態保存から2秒を超えて破棄された場合は、課金処理を再セットアップして復帰する
		long currentTimeMillis = System.currentTimeMillis();
		long elapsed = currentTimeMillis - saveTimeMillis;
		
		super.onDestroy();
		
		// resume_restore makes the new inventory query call checkPurchase, which consumes or
		// uploads whatever the interrupted purchase left behind.
		if (start_purchase && elapsed >2000) {
			resume_restore = true;
			finishPurchase();
			setupBilling();
		}
	}
	
/**********************************
 * 非同期処理系
 **********************************/
	/**	
	 * 受理された購入データをサーバへアップロード
	 */
	private class AsyncPurchaseTask extends AsyncTask<Integer, Integer, Integer>
	{
		String request;
		String signature;
		private final int NETWORK_TIMEOUT = 60000;
		/**
		 * Collects the server reply; left empty when there was no response.
		 */
		String str = new String();
		
		AsyncPurchaseTask(String json, String sig, Context c) {
			super();
			request = json;
			signature = sig;
		}
		
		//UIスレッドで実行されます。 
	    @Override
	    public void onPreExecute() {
	    	
	    }

	    @Override
	    //バックグラウンド処理を実装します。
	    protected Integer doInBackground(Integer... unused) {
	    	HttpURLConnection urlCon = null;
	    	InputStream in = null;
	        // An error status makes getInputStream throw IOException, which is swallowed, so the
	        // task then sees no reply.
	        try {
	        	URL url = new URL(url_purchase);
	        	urlCon = (HttpURLConnection)url.openConnection();
	        	urlCon.setConnectTimeout(NETWORK_TIMEOUT);
	    		urlCon.setReadTimeout(NETWORK_TIMEOUT);
	    		urlCon.setRequestMethod("POST");
	    		urlCon.setInstanceFollowRedirects(false);
	    		urlCon.setDoOutput(true);
	    		urlCon.setUseCaches(false);
	    		
	    		// The body is the signature and the purchase JSON joined by a space, AES-encrypted
	    		// with the session key and Base64-encoded, then written raw.
	    		String parameterString = encryptAES(session_id, signature+" "+request);
	    		PrintStream ps = new PrintStream(urlCon.getOutputStream());
	    		ps.print(parameterString);
	    		ps.close();
	    		
	    		in = urlCon.getInputStream();
	    		byte[] buf = new byte[4096];
	    		while (in.read(buf) > 0) {
	    			str += new String(buf);
	    		}
	        } catch(IOException e) {
	        	// 通信失敗時は応答なしとして扱う
	        } finally {
	    		if(in != null){
					try {in.close();} catch(IOException e2) {}
				}
			}
	    	// The return value is ignored; onPostExecute decides the outcome from str alone.
	    	return 0;
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    }

	    //処理が終わった後の処理を実装します。 
	    public void onPostExecute(Integer result)
	    {
	    	// Any reply clears the stored receipt, whether accepted or not. An empty reply keeps
	    	// it for a later check or error path, and Unity gets error "1".
	    	if (str.length() != 0) {
	    		boolean res = false;
	    		// Success needs the reply to begin with OK: "OK" or "OK:1" send onPurchaseResult,
	    		// and anything else sends error "2".
	    		if (str.substring(0, 2).equals("OK")) res = true;
	    		if (res) {
	    			if (gameObjectName != null) UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseResult", "OK");
	    		} else {
	    			if (gameObjectName != null) UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseError", 2+"");
	    		}
	    		SharedPreferences pref = getSharedPreferences("purchase_pref", MODE_PRIVATE);
				SharedPreferences.Editor e = pref.edit();
				e.putString("purchase_json", "");
				e.putString("purchase_signature", "");
				e.commit();
	    	} else {
	    		if (gameObjectName != null) UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseError", 1+"");
	    	}
	    	resume_restore = false;
	    	// The upload activity closes whatever the outcome.
	    	finish();
	    }
	}

}
