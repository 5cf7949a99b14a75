/*
 * Checks publishing from Nueva_photo. abrir stores the account's quality before the screen opens,
 * and the camera or gallery helper supplies the photo. publicar types the comment, clicks publish
 * and drains the main looper, then takes the one new JPEG from the shared folder. comprobar checks
 * that file's size and the .descripcion file written beside it.
 */
package com.melrolix.photos_share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

public class NuevaFotoTest extends PruebaBase {

    /** Opens Nueva foto with the account's quality set. */
    private Nueva_photo abrir(int calidad) {
        iniciar(CUENTA);
        OpcionesBD.AsignarCalidad(calidad, CUENTA);
        return Robolectric.buildActivity(Nueva_photo.class).setup().get();
    }

    /** Publishes the chosen photo with its comment; returns what the folder got. */
    private File publicar(Nueva_photo nueva, String comentario) {
        ((EditText) nueva.findViewById(R.id.comentario)).setText(comentario);
        // Background work runs at once, but its results are posted to the main looper, so esperar
        // has to run before the toast is read.
        nueva.findViewById(R.id.publicar).performClick();
        esperar();
        assertEquals("¡Foto publicada!", ShadowToast.getTextOfLatestToast());
        // The name pattern keeps only published photos, leaving out .descripcion files and
        // publicadas.txt.
        File[] fotos = carpeta.listFiles((dir, nombre) -> nombre.matches("\\d{8}_\\d{6}\\.jpg"));
        assertEquals(1, fotos.length);
        return fotos[0];
    }

    /** Checks the published JPEG's size and the comment kept beside it. */
    private void comprobar(File publicada, int w, int h, String comentario) throws Exception {
        BufferedImage img = ImageIO.read(publicada);
        assertEquals(w, img.getWidth());
        assertEquals(h, img.getHeight());
        assertEquals(comentario, new String(Files.readAllBytes(
                new File(carpeta, publicada.getName() + ".descripcion").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void unaFotoDeCamaraSePublicaACalidadMediaConSuComentarioYLaGaleriaLaLista() throws Exception {
        Nueva_photo nueva = abrir(2);
        fotografiar(nueva, 1600, 1200);
        // At quality 2, 1600x1200 becomes 1024x768: the longest side goes to 1024 and the 4:3
        // shape is kept.
        comprobar(publicar(nueva, "Desde la cámara"), 1024, 768, "Desde la cámara");

        Galeria g = Robolectric.buildActivity(Galeria.class).setup().get();
        // Galeria loads its list in the background; esperar lets that list reach the adapter.
        esperar();
        assertEquals(1, OpcionesBD.MostrarImagenesDrive().size());
        assertEquals(1, ((android.support.v7.widget.RecyclerView) g.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void unaFotoDeLaGaleriaSePublicaConSuComentario() throws Exception {
        Nueva_photo nueva = abrir(2);
        elegirDeGaleria(nueva, 2000, 1500);
        // A 2000x1500 gallery photo also comes out at 1024x768 at quality 2.
        comprobar(publicar(nueva, "Desde la galería"), 1024, 768, "Desde la galería");
    }

    @Test
    public void aCalidadAltaConservaSuTamano() throws Exception {
        Nueva_photo nueva = abrir(3);
        fotografiar(nueva, 1600, 1200);
        // At quality 3 the width stays 1600, so no scaling is applied.
        assertEquals(1600, ImageIO.read(publicar(nueva, "")).getWidth());
    }

    @Test
    public void publicarDosVecesSeguidasNoDejaElAvisoDeCargaEnPantalla() throws Exception {
        Nueva_photo nueva = abrir(2);
        fotografiar(nueva, 800, 600);
        // Tasks now wait in the queue, so both clicks land before any upload runs. Afterwards no
        // dialog may still be showing.
        List<Runnable> cola = enCola();
        nueva.findViewById(R.id.publicar).performClick();
        nueva.findViewById(R.id.publicar).performClick();
        ejecutar(cola);
        assertEquals("¡Foto publicada!", ShadowToast.getTextOfLatestToast());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void sinFotoNoSeEnviaNada() {
        iniciar(CUENTA);
        Nueva_photo nueva = Robolectric.buildActivity(Nueva_photo.class).setup().get();
        nueva.findViewById(R.id.publicar).performClick();
        esperar();
        assertEquals("Debes elegir una foto", ShadowToast.getTextOfLatestToast());
        // Without a photo the folder stays empty, so nothing was uploaded.
        assertTrue(carpeta.list().length == 0);
    }
}
