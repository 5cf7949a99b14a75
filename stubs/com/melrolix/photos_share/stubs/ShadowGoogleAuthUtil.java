package com.melrolix.photos_share.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google sign-in through Play services (not rebuilt): a Robolectric shadow that gives
 * an OAuth token for a Google account that the device's AccountManager holds, and refuses any
 * other account. The Drive stand-in (ServidorStandIn) accepts the tokens it gives.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    static final String PREFIJO = "standin-token-";

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account cuenta : AccountManager.get(context).getAccountsByType("com.google")) {
            if (cuenta.name.equals(accountName)) {
                return PREFIJO + accountName;
            }
        }
        throw new GoogleAuthException("BadUsername: " + accountName);
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
    }
}
