// Google Play 課金サービスのインターフェースの代役（スタブ）。実際のアプリでは Google の AIDL をこの代わりに同梱する
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	// 同じプロセス内のサービス用
	abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder obj) {
			// Only casts; generated AIDL code wraps remote binders in a proxy instead.
			return (IInAppBillingService) obj;
		}
	}
}
