// Stand-in for the feelingk (SKT T store) IAP library's IAPActivity.
// Billing answers unpaid: popPurchaseDlg reports a cancelled purchase unless a test calls setPaid(true).
// sendBPData exchanges one packet with the BP address of the settings (null on any error, as the library).
package com.feelingk.iap;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class IAPActivity extends Activity
{
	private static boolean	s_bPaid		= false;

	private IAPLibSetting	m_Setting	= null;

	//-- 테스트 전용 : 과금 결과를 결제 완료로 바꾼다.
	public static void setPaid(boolean bPaid)
	{
		s_bPaid = bPaid;
	}

	public void IAPLibInit(IAPLibSetting setting)
	{
		m_Setting = setting;
	}

	protected void popPurchaseDlg(String pID, String pName)
	{
		IAPLib.OnClientListener listener = m_Setting.ClientListener;
		if(s_bPaid && listener.onItemQueryComplete())
		{
			listener.onItemPurchaseComplete();
		}
		else
		{
			listener.onDlgPurchaseCancel();
		}
	}

	//-- 보낸 패킷의 응답 패킷 (헤더의 길이 포함) 을 돌려준다.
	protected byte[] sendBPData(byte[] sendBuf)
	{
		try
		{
			Socket sock = new Socket(m_Setting.BP_IP, m_Setting.BP_Port);
			try
			{
				sock.getOutputStream().write(sendBuf);
				DataInputStream dis = new DataInputStream(sock.getInputStream());
				int nLen = dis.readUnsignedShort();
				byte[] recvBuf = new byte[nLen];
				recvBuf[0] = (byte)(nLen >> 8);
				recvBuf[1] = (byte)nLen;
				dis.readFully(recvBuf, 2, nLen - 2);
				return recvBuf;
			}
			finally
			{
				sock.close();
			}
		}
		catch(IOException e)
		{
			return null;
		}
	}
}
