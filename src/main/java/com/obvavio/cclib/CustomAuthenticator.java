/*
 * Implements the Android account authenticator that AccountManager calls for this app's account
 * type. Adding an account does not create one here; it returns an intent that opens SecondScreen.
 * A token request returns a bundle holding only a fixed account name and type, and account removal
 * is always allowed. The other callbacks return null without using the response object. The
 * intent's context comes from the shared XMPPConnHelper instance, so that instance must hold a
 * context before addAccount runs.
 */
package com.obvavio.cclib;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CustomAuthenticator  extends AbstractAccountAuthenticator
{
    public CustomAuthenticator(final Context context)
    {
        super(context);
    }

    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType)
    {
        return null;
    }

    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
                             final String authTokenType, final String[] requiredFeatures,
                             final Bundle options) throws NetworkErrorException
    {
        // The intent is built on the app context held by the XMPPConnHelper singleton, not on the
        // authenticator's own context. AccountManager starts it for the user when it finds it
        // under KEY_INTENT.
        final Intent accountIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, SecondScreen.class);
        accountIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, "test");
        final Bundle addAccountResultBundle = new Bundle();
        addAccountResultBundle.putParcelable(AccountManager.KEY_INTENT, accountIntent);
        return addAccountResultBundle;
    }

    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account,
                                     final Bundle options) throws NetworkErrorException
    {
        return null;
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
                               final String authTokenType, final Bundle options) throws NetworkErrorException
    {
        final Bundle getAuthTokenResult = new Bundle();
        // The account and token type passed in are ignored: the bundle always carries the same two
        // constant strings, and no KEY_AUTHTOKEN entry is added.
        getAuthTokenResult.putString(AccountManager.KEY_ACCOUNT_NAME, "NuWay");
        getAuthTokenResult.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.mbs.cc.contacts");
        return getAuthTokenResult;
    }

    @Override
    public String getAuthTokenLabel(final String authTokenType)
    {
        return null;
    }

    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account,
                                    final String authTokenType, final Bundle options) throws NetworkErrorException
    {
        return null;
    }

    @Override
    public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account, final String[] features)
            throws NetworkErrorException
    {
        return null;
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException
    {
        final Bundle result = new Bundle();
        // A true KEY_BOOLEAN_RESULT lets AccountManager remove any account of this type with no
        // further check.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }
}
