/*
 * Keeps the signed JSON and its signature unchanged, and parses productId and purchaseToken from
 * it. A missing field becomes an empty string; invalid JSON throws JSONException.
 */
package jp.velviro.PurchaseAsset.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入データ（JSONと署名）
 */
public class Purchase {
	String mOriginalJson;
	String mSignature;
	String mSku;
	String mToken;

	public Purchase(String json, String signature) throws JSONException {
		mOriginalJson = json;
		mSignature = signature;
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
