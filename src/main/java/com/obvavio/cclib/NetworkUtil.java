package com.obvavio.cclib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Kind and speed of the current network connection.
 */
public class NetworkUtil
{
	public static final int TYPE_NOT_CONNECTED = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;

	/**
	 * Ethernet counts as Wi-Fi. A null context counts as not connected.
	 */
	public static int getConnectivityStatus(Context context)
	{
		if (context == null)
			return TYPE_NOT_CONNECTED;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return TYPE_NOT_CONNECTED;
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null || !activeNetwork.isConnected())
			return TYPE_NOT_CONNECTED;
		switch (activeNetwork.getType()) {
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_ETHERNET:
				return TYPE_WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return TYPE_MOBILE;
		}
		return TYPE_MOBILE;
	}

	/**
	 * Generation of the current network: 2, 3 or 4 (4G, 5G and Wi-Fi count as 4), 0 when unknown
	 * or not connected.
	 */
	public static int getNetworkClass(Context context)
	{
		int status = getConnectivityStatus(context);
		if (status == TYPE_NOT_CONNECTED)
			return 0;
		if (status == TYPE_WIFI)
			return 4;
		int networkType;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null)
				return 0;
			if (android.os.Build.VERSION.SDK_INT >= 24)
				networkType = tm.getDataNetworkType();
			else
				networkType = tm.getNetworkType();
		} catch (SecurityException e) {
			return 0;
		}
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return 2;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return 3;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
			case TelephonyManager.NETWORK_TYPE_NR:
				return 4;
		}
		return 0;
	}
}
