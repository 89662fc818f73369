package com.obvavio.cclib;

import android.app.IntentService;
import android.content.Intent;

/**
 * Runs account creation in the phone on the IntentService worker thread.
 */
public class CreateAccountService extends IntentService {
	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public CreateAccountService() {
		super("CreateAccountService");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Failures are only printed, and the service still stops when this returns.
		try {
			Utils.createAccountInPhone();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
