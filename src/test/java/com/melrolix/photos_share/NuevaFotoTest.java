package com.melrolix.photos_share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class NuevaFotoTest extends PruebaBase {

    /** Publishes a 1600x1200 photo taken with the camera at the account's quality; returns what the folder got. */
    private File publicarFotoDeCamara(int calidad, String comentario) throws Exception {
        iniciar(CUENTA);
        OpcionesBD.AsignarCalidad(calidad, CUENTA);
        Nueva_photo nueva = Robolectric.buildActivity(Nueva_photo.class).setup().get();
        fotografiar(nueva, 1600, 1200);
        ((EditText) nueva.findViewById(R.id.comentario)).setText(comentario);
        nueva.findViewById(R.id.publicar).performClick();
        esperar();
        assertEquals("¡Foto publicada!", ShadowToast.getTextOfLatestToast());
        File[] fotos = carpeta.listFiles((dir, nombre) -> nombre.matches("\\d{8}_\\d{6}\\.jpg"));
        assertEquals(1, fotos.length);
        return fotos[0];
    }

    @Test
    public void unaFotoDeCamaraSePublicaACalidadMediaConSuComentarioYLaGaleriaLaLista() throws Exception {
        File publicada = publicarFotoDeCamara(2, "Desde la cámara");
        BufferedImage img = ImageIO.read(publicada);
        assertEquals(1024, img.getWidth());
        assertEquals(768, img.getHeight());
        assertEquals("Desde la cámara", new String(Files.readAllBytes(
                new File(carpeta, publicada.getName() + ".descripcion").toPath()), StandardCharsets.UTF_8));

        Galeria g = Robolectric.buildActivity(Galeria.class).setup().get();
        esperar();
        assertEquals(1, OpcionesBD.MostrarImagenesDrive().size());
        assertEquals(1, ((android.support.v7.widget.RecyclerView) g.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aCalidadAltaConservaSuTamano() throws Exception {
        assertEquals(1600, ImageIO.read(publicarFotoDeCamara(3, "")).getWidth());
    }

    @Test
    public void sinFotoNoSeEnviaNada() {
        iniciar(CUENTA);
        Nueva_photo nueva = Robolectric.buildActivity(Nueva_photo.class).setup().get();
        nueva.findViewById(R.id.publicar).performClick();
        esperar();
        assertEquals("Debes elegir una foto", ShadowToast.getTextOfLatestToast());
        assertTrue(carpeta.list().length == 0);
    }
}
