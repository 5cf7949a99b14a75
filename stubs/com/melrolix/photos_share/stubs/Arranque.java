package com.melrolix.photos_share.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melrolix.photos_share.ActividadPrincipal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The start: Android is the host, here Robolectric, and this runner does the host's part and no
 * more. It puts the Google account given with -Dcuenta on the device, launches ActividadPrincipal
 * with the Play services stand-in in place, answers the account chooser with that account on a
 * first start, and prints what the main screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGooglePlayServicesUtil.class, ShadowGoogleAuthUtil.class})
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        String cuenta = System.getProperty("cuenta", "");
        if (cuenta.isEmpty()) {
            throw new IllegalArgumentException("Give the device's Google account: -Dcuenta=NAME@gmail.com");
        }
        ServidorStandIn.arrancar(new File(System.getProperty("standin.dir")));
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(cuenta, "com.google"));

        Activity principal = Robolectric.buildActivity(ActividadPrincipal.class).setup().get();
        ShadowActivity sombra = shadowOf(principal);
        Intent selector = sombra.getNextStartedActivity();
        if (selector != null && "com.google.android.gms.common.account.CHOOSE_ACCOUNT".equals(selector.getAction())) {
            System.out.println("[account chooser] " + cuenta);
            sombra.receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, cuenta));
        }
        System.out.println("== " + principal.getTitle() + " ==");
        imprimir(principal.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void imprimir(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof Button) {
            System.out.println("[" + ((Button) v).getText() + "]");
        } else if (v instanceof TextView) {
            System.out.println(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                imprimir(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
