/*
 * Listens for a broadcast and, when NetworkUtil reports a mobile or Wi-Fi connection, asks the
 * Android sync framework to sync the scores provider at once. onReceive gets the account from
 * CreateSyncAccount and keeps it in mAccount before making the request.
 */
package com.fenbetra.receiver;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NetworkChangeReceiver extends BroadcastReceiver {

	public static final String ACCOUNT_TYPE = "fenbetra.com";
	public static final String ACCOUNT = "fenbetra";
	public static final String AUTHORITY = "com.fenbetra.provider.scores";
	public Account mAccount;

	@Override
	public void onReceive(final Context context, final Intent intent) {


		int status = NetworkUtil.getConnectivityStatus(context);

		if (NetworkUtil.TYPE_MOBILE == status || NetworkUtil.TYPE_WIFI == status) {

			mAccount = CreateSyncAccount(context);
			 Bundle settingsBundle = new Bundle();
			    // MANUAL and EXPEDITED together ask the framework to start this sync now, ahead of
			    // its normal scheduling.
			    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			    ContentResolver.requestSync(mAccount, "com.fenbetra.provider.scores", settingsBundle);

		} 
		
		
	}
	
	/**
	 * Builds the Account object from ACCOUNT and ACCOUNT_TYPE.
	 */
	public static Account CreateSyncAccount(Context context) {
	    // Create the account type and default account
	    Account newAccount = new Account(
	            ACCOUNT, ACCOUNT_TYPE);
	    
	    return newAccount;
	}

}
