/*
 * Bridges calls from Unity script to the billing activity. Each static entry point launches
 * PurchaseProcess from Unity's current activity with one marker extra, and that extra selects a
 * branch in its onCreate. initPurchase must be called first: only it passes the session, key,
 * callback object name and upload URL, which the activity keeps in static fields for later
 * launches.
 */
package jp.velviro.PurchaseAsset;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class Plugin {
    private static String strGameObject = null;
    
    //購入処理の初期化
    public static void initPurchase(String gon, String sid, String public_key, String url_purchase) {
    	strGameObject = gon;
    	
        Activity ctx = UnityPlayer.currentActivity;
        
        Intent i = new Intent(ctx, PurchaseProcess.class);
    	i.putExtra("session_id", sid);
    	i.putExtra("public_key", public_key);
    	i.putExtra("game_object", strGameObject);
    	i.putExtra("url_purchase", url_purchase);
    	ctx.startActivity(i);
    }
    
    //購入結果をチェック
    public static void checkPurchase() {
        Activity ctx = UnityPlayer.currentActivity;
        
        Intent i = new Intent(ctx, PurchaseProcess.class);
    	// The value does not matter; PurchaseProcess only checks that the extra is non-null.
    	i.putExtra("check", "1");
    	ctx.startActivity(i);
    }
    
    //購入開始
    public static void startPurchase(String pid) {
        Activity ctx = UnityPlayer.currentActivity;
        
        Intent i = new Intent(ctx, PurchaseProcess.class);
    	i.putExtra("product_id", pid);
    	ctx.startActivity(i);
    }
    
    //リトライ
    public static void retryPurchase() {
        Activity ctx = UnityPlayer.currentActivity;
        
        Intent i = new Intent(ctx, PurchaseProcess.class);
    	i.putExtra("retry", "1");
    	ctx.startActivity(i);
    }
}
