// Stand-in for the feelingk (SKT T store) IAP library's IAPLib: only the listener the game implements.
package com.feelingk.iap;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

public class IAPLib
{
	public interface OnClientListener
	{
		void onDlgError();
		void onDlgPurchaseCancel();
		void onError(int errorCode, int errorDetail);
		void onItemAuthInfo(ItemAuthInfo info);
		void onItemPurchaseComplete();
		// 과금 전에 불린다 : true 일 때만 과금을 진행한다.
		Boolean onItemQueryComplete();
		void onItemUseQuery(ItemUse info);
		void onJuminNumberDlgCancel();
		void onWholeQuery(ItemAuth[] itemAuth);
	}
}
