/*
 * Checks the profile screen MiPerfil under Robolectric. Most tests first run iniciar with the
 * shared account, then open the screen with abrir. They drive its views or the camera, gallery and
 * crop intents, then read back what OpcionesBD stored and what a newly opened screen shows.
 * recortar answers the crop by writing the cropped file or deleting it, which reaches the fallback
 * paths. The last test calls OpcionesBD's photo-list methods directly, with no screen.
 */
package com.melrolix.photos_share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class MiPerfilTest extends PruebaBase {

    /**
     * setup() takes the activity through create, start and resume, so its views are filled before
     * the test reads them. Each call builds a new instance, which is how the tests show that a
     * value survives a reopen.
     */
    private MiPerfil abrir() {
        return Robolectric.buildActivity(MiPerfil.class).setup().get();
    }

    @Test
    public void elAliasSeGuardaAlVolverYSeVuelveAMostrar() {
        iniciar(CUENTA);
        MiPerfil perfil = abrir();
        EditText alias = (EditText) perfil.findViewById(R.id.alias);
        // The alias starts as the part of CUENTA before the @, as this assertion requires.
        assertEquals("ana.lopez", alias.getText().toString());
        alias.setText("Ana");
        // Leaving the screen is what saves the alias; the database holds it with no other step.
        perfil.onBackPressed();
        assertEquals("Ana", OpcionesBD.BuscarAlias(CUENTA));
        assertEquals("Ana", ((EditText) abrir().findViewById(R.id.alias)).getText().toString());
    }

    @Test
    public void lasCajasDeCalidadSonUnaSolaEleccionPorCuenta() {
        // A second account is created so the last assertions can show that quality is stored per
        // account. The untouched account keeps 2.
        OpcionesBD.indicializaBD(app);
        OpcionesBD.NuevoUsuario("otro@gmail.com");
        iniciar(CUENTA);
        MiPerfil perfil = abrir();
        CheckBox baja = (CheckBox) perfil.findViewById(R.id.baja);
        CheckBox media = (CheckBox) perfil.findViewById(R.id.media);
        CheckBox alta = (CheckBox) perfil.findViewById(R.id.alta);
        // Medium, stored as 2, is the box checked at first.
        assertTrue(media.isChecked());
        // Checking alta stores 3 and clears the other two boxes, so the three act as one choice.
        alta.performClick();
        assertEquals(3, OpcionesBD.ObtenerCalidad(CUENTA));
        assertFalse(media.isChecked());
        assertFalse(baja.isChecked());
        // Unchecking the chosen box keeps it chosen.
        alta.performClick();
        assertTrue(alta.isChecked());
        assertEquals(3, OpcionesBD.ObtenerCalidad(CUENTA));
        assertEquals(2, OpcionesBD.ObtenerCalidad("otro@gmail.com"));
        assertTrue(((CheckBox) abrir().findViewById(R.id.alta)).isChecked());
    }

    /** Answers the crop that the screen opened: the crop app writes its 256x256 file or not. Returns the crop's intent. */
    private static Intent recortar(MiPerfil perfil, boolean recortada) throws Exception {
        ShadowActivity sombra = shadowOf(perfil);
        Intent recorte = sombra.getNextStartedActivity();
        // The crop must be the very next activity the screen started after the photo arrived.
        assertEquals("com.android.camera.action.CROP", recorte.getAction());
        assertEquals(256, recorte.getIntExtra("outputX", 0));
        // EXTRA_OUTPUT is a file Uri, so getPath gives a local file the test can write or delete.
        File salida = new File(((Uri) recorte.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        if (recortada) {
            ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "jpg", salida);
        } else {
            // No file means the crop app produced nothing readable, so the screen has to fall back
            // to the uncropped photo.
            salida.delete();
        }
        // The result data is null, so the screen can only find the crop through the file it named
        // itself.
        sombra.receiveResult(recorte, Activity.RESULT_OK, null);
        return recorte;
    }

    /** Takes a photo with the camera and answers the crop; the crop app writes its file or not. */
    private MiPerfil fotoDeCamara(boolean recortada) throws Exception {
        iniciar(CUENTA);
        MiPerfil perfil = abrir();
        fotografiar(perfil, 640, 480);
        recortar(perfil, recortada);
        return perfil;
    }

    @Test
    public void laFotoDeCamaraRecortadaQuedaComoFotoDePerfil() throws Exception {
        MiPerfil perfil = fotoDeCamara(true);
        // Only the end of the path is checked: the alias plus "_fotoperfil.jpg", wherever the
        // folder is.
        assertTrue(OpcionesBD.BuscarRutaFotoPerfil(CUENTA).endsWith("/ana.lopez_fotoperfil.jpg"));
        // A BitmapDrawable shows the photo was decoded, both here and in a reopened screen.
        assertTrue(((ImageView) perfil.findViewById(R.id.img_perfil2)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) abrir().findViewById(R.id.img_perfil2)).getDrawable() instanceof BitmapDrawable);
        // The drawer header in Galeria also loads the profile photo from the stored path.
        Galeria g = Robolectric.buildActivity(Galeria.class).setup().get();
        assertTrue(((ImageView) g.findViewById(R.id.nav_view).findViewById(R.id.foto_perfil)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void siElSistemaRecreaLaPantallaMientrasSeRecortaLaFotoQuedaComoFotoDePerfil() throws Exception {
        iniciar(CUENTA);
        ActivityController<MiPerfil> pantalla = Robolectric.buildActivity(MiPerfil.class).setup();
        fotografiar(pantalla.get(), 640, 480);
        // recreate replaces the instance between photo and crop, so what the screen needs for the
        // crop result must outlive it; the answer goes to the new instance from pantalla.get().
        pantalla.recreate();
        recortar(pantalla.get(), true);
        assertTrue(OpcionesBD.BuscarRutaFotoPerfil(CUENTA).endsWith("/ana.lopez_fotoperfil.jpg"));
    }

    @Test
    public void sinRecorteLegibleQuedaLaFotoSinRecortar() throws Exception {
        fotoDeCamara(false);
        // Without a crop the stored path is the camera's temporary file: PERFIL_TMP, 8 digits, an
        // underscore, 6 digits, .jpg. The message argument prints the actual path on failure.
        assertTrue(OpcionesBD.BuscarRutaFotoPerfil(CUENTA), OpcionesBD.BuscarRutaFotoPerfil(CUENTA).matches(".*/PERFIL_TMP\\d{8}_\\d{6}\\.jpg"));
    }

    @Test
    public void laFotoElegidaEnLaGaleriaSeRecortaYSinRecorteLegibleQuedaElla() throws Exception {
        iniciar(CUENTA);
        MiPerfil perfil = abrir();
        File elegida = elegirDeGaleria(perfil, 900, 600);
        // The crop is given the gallery file's own file Uri, not the content Uri the picker
        // returned.
        assertEquals(Uri.fromFile(elegida), recortar(perfil, false).getData());
        assertEquals("No se puede recortar", ShadowToast.getTextOfLatestToast());
        assertEquals(elegida.getPath(), OpcionesBD.BuscarRutaFotoPerfil(CUENTA));
        assertTrue(((ImageView) perfil.findViewById(R.id.img_perfil2)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void reglasDeLaListaLocalDeFotos() {
        OpcionesBD.indicializaBD(app);
        // Two calls for idUno leave one row, so three calls give 2 rows, 2 counted and 2 in the
        // sync JSON.
        OpcionesBD.ActualizarListaFotos("-", "2", "idUno");
        OpcionesBD.ActualizarListaFotos("-", "1", "idDos");
        OpcionesBD.ActualizarListaFotos("-", "7", "idUno");
        assertEquals(2, filas("Imagenes", null));
        assertEquals(2, OpcionesBD.ContarElementos());
        assertEquals(2, OpcionesBD.SincronizarGaleriaPHP().optJSONArray("Imagenes").length());

        // Once marked, the sync JSON lists none; after ResetearThumbnailLink, nothing is listed or
        // counted.
        OpcionesBD.MarcarImagenesPHP();
        assertEquals(0, OpcionesBD.SincronizarGaleriaPHP().optJSONArray("Imagenes").length());
        OpcionesBD.ResetearThumbnailLink();
        assertEquals(0, OpcionesBD.MostrarImagenesDrive().size());
        assertEquals(0, OpcionesBD.ContarElementos());

        // A photo added afterwards is the only one listed, and it is also the only one sent.
        OpcionesBD.ActualizarListaFotos("-", "1", "idTres");
        assertEquals("idTres", OpcionesBD.MostrarImagenesDrive().get(0).getIdfichero());
        assertEquals("idTres", OpcionesBD.SincronizarGaleriaPHP().optJSONArray("Imagenes").optJSONObject(0).optString("FileId"));
        // A CUENTA never given a profile photo here reads back as "-".
        assertEquals("-", OpcionesBD.BuscarRutaFotoPerfil(CUENTA));
    }
}
