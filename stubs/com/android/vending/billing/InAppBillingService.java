// Google Play 課金サービスの代役（スタブ）。未払いとして答える：課金は使えるが何も所有せず、購入は常にキャンセル（1）、消費は未所有（8）
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService extends IInAppBillingService.Stub {
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		// Fixed code 1 for every SKU; Google Play returns code 0 with a buy intent when the item
		// can be bought.
		b.putInt("RESPONSE_CODE", 1);
		return b;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}
}
