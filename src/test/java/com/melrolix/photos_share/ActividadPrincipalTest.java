package com.melrolix.photos_share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ActividadPrincipalTest extends PruebaBase {

    private static String cuentaMostrada(Activity a) {
        return ((TextView) a.findViewById(R.id.ncuenta)).getText().toString();
    }

    @Test
    public void primerArranqueEligeLaCuentaYLasSiguientesLaReutilizan() {
        shadowOf(AccountManager.get(app)).addAccount(new Account(CUENTA, "com.google"));
        ActividadPrincipal a = Robolectric.buildActivity(ActividadPrincipal.class).setup().get();
        ShadowActivity sombra = shadowOf(a);
        Intent selector = sombra.getNextStartedActivity();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", selector.getAction());
        sombra.receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, CUENTA));

        assertEquals(CUENTA, app.getSharedPreferences("Preferencias", 0).getString("nombreCuenta", null));
        assertEquals(CUENTA, cuentaMostrada(a));
        assertNotEquals(-1, OpcionesBD.BuscarUsuario(CUENTA));
        assertEquals(CUENTA, UtilidadesDrive.credencial.getSelectedAccountName());

        ActividadPrincipal segunda = Robolectric.buildActivity(ActividadPrincipal.class).setup().get();
        assertNull(shadowOf(segunda).getNextStartedActivity());
        assertTrue(cuentaMostrada(segunda), cuentaMostrada(segunda).matches("\\d{8}_\\d{6} / " + CUENTA.replace(".", "\\.")));
        assertEquals(1, filas("Usuarios", "usuario=?", CUENTA));
    }

    @Test
    public void elSelectorSinNombreDeCuentaPideElegirUna() {
        ActividadPrincipal a = Robolectric.buildActivity(ActividadPrincipal.class).setup().get();
        ShadowActivity sombra = shadowOf(a);
        sombra.receiveResult(sombra.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        assertEquals("[Elige una cuenta de Google Drive]", cuentaMostrada(a));
        assertNull(app.getSharedPreferences("Preferencias", 0).getString("nombreCuenta", null));
    }

    @Test
    public void elMenuAbreCadaPantalla() {
        ActividadPrincipal a = iniciar(CUENTA);
        ShadowActivity sombra = shadowOf(a);
        int[] vistas = {R.id.galeria, R.id.miperfil, R.id.nuevafoto, R.id.acercade, R.id.anillos};
        Class<?>[] pantallas = {Galeria.class, MiPerfil.class, Nueva_photo.class, AcercaDe.class, AndroidDatabaseManager.class};
        for (int i = 0; i < vistas.length; i++) {
            a.findViewById(vistas[i]).performClick();
            assertEquals(pantallas[i].getName(), sombra.getNextStartedActivity().getComponent().getClassName());
        }
        Menu menu = new PopupMenu(a, a.findViewById(R.id.galeria)).getMenu();
        assertTrue(a.onCreateOptionsMenu(menu));
        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void acercaDeMuestraElNombreDeLaApp() {
        ActividadPrincipal a = iniciar(CUENTA);
        a.findViewById(R.id.acercade).performClick();
        AcercaDe acerca = Robolectric.buildActivity(AcercaDe.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("Photos Share", ((TextView) acerca.findViewById(R.id.titulo_acercade)).getText().toString());
    }

    @Test
    public void elGestorDeBaseDeDatosMuestraTablasYFilas() {
        iniciar(CUENTA);
        OpcionesBD.ActualizarListaFotos("-", "2", "fotoUno");
        OpcionesBD.ActualizarListaFotos("-", "1", "fotoDos");
        AndroidDatabaseManager gestor = Robolectric.buildActivity(AndroidDatabaseManager.class).setup().get();
        Spinner tablas = (Spinner) gestor.findViewById(R.id.tablas);
        assertEquals(2, tablas.getCount());
        assertEquals("Imagenes", tablas.getItemAtPosition(0));
        assertEquals("Usuarios", tablas.getItemAtPosition(1));
        tablas.setSelection(0);
        esperar();
        String filas = ((TextView) gestor.findViewById(R.id.filas)).getText().toString();
        assertTrue(filas, filas.startsWith("_id | imgoriginal"));
        assertTrue(filas, filas.contains("fotoUno") && filas.contains("fotoDos"));
    }
}
