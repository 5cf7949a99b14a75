/*
 * Runs the main screen without the Play services shadows, so the check fails. The test expects the
 * store page for Play services to open, a toast to show and the activity to finish.
 */
package com.melrolix.photos_share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Play services left at its real answer under Robolectric: not installed or not valid. */
@RunWith(RobolectricTestRunner.class)
public class SinPlayServicesTest {

    @Test
    public void sinPlayServicesAbreLaPlayStoreYTermina() {
        ActividadPrincipal a = Robolectric.buildActivity(ActividadPrincipal.class).setup().get();
        PruebaBase.esperar();
        Intent tienda = shadowOf(a).getNextStartedActivity();
        // Other activities may be started first, so intents are skipped until the ACTION_VIEW one;
        // if none comes, the null from getNextStartedActivity ends the test.
        while (!Intent.ACTION_VIEW.equals(tienda.getAction())) {
            tienda = shadowOf(a).getNextStartedActivity();
        }
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.gms&hl=es", tienda.getDataString());
        assertTrue(a.isFinishing());
        assertEquals("Instale o actualice Servicios de Google Play", ShadowToast.getTextOfLatestToast());
    }
}
