/*
 * Pairs a billing response code with a label. Only code 0 counts as success, and toString gives,
 * for example, "setup (0)".
 */
package jp.velviro.PurchaseAsset.util;

/**
 * 課金処理の結果（応答コードとメッセージ）
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return mMessage + " (" + mResponse + ")"; }
}
