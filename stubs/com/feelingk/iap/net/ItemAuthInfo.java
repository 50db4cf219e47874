// Stand-in for the feelingk (SKT T store) IAP library's net.ItemAuthInfo: only the type is used.
package com.feelingk.iap.net;

public class ItemAuthInfo
{
}
