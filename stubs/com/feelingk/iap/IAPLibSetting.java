// Stand-in for the feelingk (SKT T store) IAP library's IAPLibSetting: the settings IAPActivity.IAPLibInit takes.
package com.feelingk.iap;

public class IAPLibSetting
{
	public String AppID;
	public String BP_IP;
	public int BP_Port;
	public IAPLib.OnClientListener ClientListener;
}
