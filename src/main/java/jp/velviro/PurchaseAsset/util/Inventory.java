/*
 * Verified purchases keyed by productId, filled by IabHelper.queryPurchases; the same SKU twice
 * keeps only the later one.
 */
package jp.velviro.PurchaseAsset.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有している購入（商品ID別）
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
