package com.melrolix.photos_share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GaleriaTest extends PruebaBase {

    private Galeria abrir() {
        Galeria g = Robolectric.buildActivity(Galeria.class).setup().get();
        esperar();
        return g;
    }

    private static RecyclerView cuadricula(Galeria g) {
        RecyclerView r = (RecyclerView) g.findViewById(R.id.recyclerView);
        r.measure(0, 0);
        r.layout(0, 0, 1080, 1920);
        esperar();
        return r;
    }

    @Test
    public void abrirCargaLaListaLaPublicaEnLaWebYMuestraUnaCeldaPorFoto() throws Exception {
        Set<String> ids = new HashSet<String>(Arrays.asList(foto("a.jpg", 800, 600, null), foto("b.jpg", 600, 800, null),
                foto("c.jpg", 500, 500, null)));
        iniciar(CUENTA);
        Galeria g = abrir();
        assertTrue(ShadowToast.showedToast("¡Web actualizada!"));
        assertEquals(ids, new HashSet<String>(Files.readAllLines(new File(carpeta, "publicadas.txt").toPath())));
        assertEquals(0, OpcionesBD.SincronizarGaleriaPHP().getJSONArray("Imagenes").length());

        RecyclerView r = cuadricula(g);
        assertEquals(3, r.getAdapter().getItemCount());
        Set<String> abiertas = new HashSet<String>();
        for (int i = 0; i < r.getChildCount(); i++) {
            assertNotNull(((ImageView) r.getChildAt(i).findViewById(R.id.imagen_miniatura)).getDrawable());
            r.getChildAt(i).performClick();
            Intent imagen = shadowOf(g).getNextStartedActivity();
            assertEquals(ImagenGaleria.class.getName(), imagen.getComponent().getClassName());
            abiertas.add(imagen.getStringExtra("Idfichero"));
        }
        assertEquals(ids, abiertas);

        ShadowToast.reset();
        abrir();
        assertTrue(ShadowToast.showedToast("¡No se encontraron imagenes nuevas!"));

        foto("d.jpg", 300, 200, null);
        assertEquals(4, cuadricula(abrir()).getAdapter().getItemCount());
        assertEquals(4, Files.readAllLines(new File(carpeta, "publicadas.txt").toPath()).size());
    }

    @Test
    public void elBotonRecargaLaListaAunqueNoHayaNada() throws Exception {
        foto("a.jpg", 400, 300, null);
        iniciar(CUENTA);
        Galeria g = abrir();
        foto("b.jpg", 400, 300, null);
        ShadowToast.reset();
        g.findViewById(R.id.fab).performClick();
        esperar();
        assertTrue(ShadowToast.showedToast("¡Galería Actualizada!"));
        assertTrue(ShadowToast.showedToast("¡Web actualizada!"));
        assertEquals(2, cuadricula(g).getAdapter().getItemCount());
    }

    @Test
    public void girarLaPantallaMientrasSeActualizaCierraElAvisoDeLaViejaYLaNuevaActualiza() throws Exception {
        foto("a.jpg", 400, 300, null);
        iniciar(CUENTA);
        List<Runnable> cola = enCola();
        ActivityController<Galeria> pantalla = Robolectric.buildActivity(Galeria.class).setup();
        pantalla.recreate();
        int abiertos = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            abiertos += d.isShowing() ? 1 : 0;
        }
        assertEquals(1, abiertos);
        ejecutar(cola);
        assertTrue(ShadowToast.showedToast("¡Web actualizada!"));
        assertEquals(1, cuadricula(pantalla.get()).getAdapter().getItemCount());
    }

    @Test
    public void sinCuentaElBotonPideElegirUna() {
        Robolectric.buildActivity(ActividadPrincipal.class).setup();
        Galeria g = abrir();
        g.findViewById(R.id.fab).performClick();
        esperar();
        assertEquals("Debes seleccionar una cuenta de Google Drive", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void elMenuLateralMuestraElPerfilYAbreCadaPantalla() {
        iniciar(CUENTA);
        Galeria g = abrir();
        NavigationView nav = (NavigationView) g.findViewById(R.id.nav_view);
        assertEquals("ana.lopez", ((TextView) nav.getHeaderView(0).findViewById(R.id.nombre_perfil)).getText().toString());
        assertEquals(CUENTA, ((TextView) nav.getHeaderView(0).findViewById(R.id.cuenta_perfil)).getText().toString());
        int[] items = {R.id.nav_nfoto, R.id.nav_miperfil, R.id.nav_acercade};
        Class<?>[] pantallas = {Nueva_photo.class, MiPerfil.class, AcercaDe.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(pantallas[i].getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        }
        nav.getMenu().performIdentifierAction(R.id.nav_miweb, 0);
        Intent web = shadowOf(g).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://photos-share.example/", web.getDataString());
    }
}
