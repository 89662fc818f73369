/*
 * Callbacks reporting SDK initialisation success, failure with a code, or toast text.
 */
package com.obvavio.paymentlib;

public interface ISdkInitListener
{
	public void initSdkSuccess();
	public void initSdkFailed(int errorCode);

	public void	onToastMsg(String message);
}
