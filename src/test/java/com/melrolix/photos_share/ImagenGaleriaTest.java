package com.melrolix.photos_share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

public class ImagenGaleriaTest extends PruebaBase {

    private ImagenGaleria abrir(String id) {
        iniciar(CUENTA);
        // As Galeria lists it: no file name known yet.
        OpcionesBD.ActualizarListaFotos("-", "1", id);
        ImagenGaleria img = Robolectric.buildActivity(ImagenGaleria.class,
                new Intent(app, ImagenGaleria.class).putExtra("Idfichero", id)).setup().get();
        esperar();
        return img;
    }

    private static String comentario(ImagenGaleria img) {
        return ((TextView) img.findViewById(R.id.comentario_foto)).getText().toString();
    }

    @Test
    public void muestraLaFotoConSuComentarioYGuardaSuNombre() throws Exception {
        String id = foto("boda.jpg", 800, 600, "Los novios en la puerta");
        ImagenGaleria img = abrir(id);
        assertEquals("Los novios en la puerta", comentario(img));
        assertNotNull(((ImageView) img.findViewById(R.id.imageView)).getDrawable());
        assertEquals("boda.jpg", OpcionesBD.BuscarFilename(id));
        img.onBackPressed();
        sinBitmapReciclado((ImageView) img.findViewById(R.id.imageView));
    }

    /** Leaving frees the photo's pixels: the view must not keep the recycled bitmap, which a redraw would crash on. */
    private static void sinBitmapReciclado(ImageView v) {
        assertFalse(v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void enUnProcesoNuevoQueElSistemaAbreEnLaFotoEstaSeMuestra() throws Exception {
        String id = foto("vals.jpg", 800, 600, null);
        iniciar(CUENTA);
        OpcionesBD.ActualizarListaFotos("-", "1", id);
        // A new process: the main menu, which opens the local database, did not run in it.
        Field bd = OpcionesBD.class.getDeclaredField("bdTemp");
        bd.setAccessible(true);
        bd.set(null, null);
        Robolectric.buildActivity(ImagenGaleria.class, new Intent(app, ImagenGaleria.class).putExtra("Idfichero", id)).setup();
        esperar();
        assertEquals("vals.jpg", OpcionesBD.BuscarFilename(id));
    }

    @Test
    public void unaFotoSinComentarioSeMuestraSinEl() throws Exception {
        ImagenGaleria img = abrir(foto("tarta.jpg", 600, 800, null));
        assertEquals("", comentario(img));
        assertNotNull(((ImageView) img.findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void unaFotoQueDriveNoConoceTrasReintentarTermina() {
        ImagenGaleria img = abrir("desconocida");
        assertEquals("Error de conexion", ShadowToast.getTextOfLatestToast());
        assertTrue(img.isFinishing());
    }

    @Test
    public void descargarYCompartirGuardanLaFotoConSuNombreDeDrive() throws Exception {
        ImagenGaleria img = abrir(foto("baile.jpg", 800, 600, null));
        File guardada = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "photos_share/baile.jpg");
        img.onOptionsItemSelected(new RoboMenuItem(R.id.descargar));
        esperar();
        assertTrue(guardada.length() > 0);

        guardada.delete();
        img.onOptionsItemSelected(new RoboMenuItem(R.id.compartir));
        esperar();
        assertTrue(guardada.length() > 0);
        Intent selector = shadowOf(img).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent enviar = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        assertEquals(Uri.fromFile(guardada), enviar.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void siNoSePuedeEscribirDescargarNoDiceQueSeGuardo() throws Exception {
        ImagenGaleria img = abrir(foto("baile.jpg", 800, 600, null));
        File imagenes = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        imagenes.mkdirs();
        // A file stands where the photos_share folder goes.
        assertTrue(new File(imagenes, "photos_share").createNewFile());
        img.onOptionsItemSelected(new RoboMenuItem(R.id.descargar));
        esperar();
        assertEquals("No se ha podido guardar la imagen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void elDetalleSeBloqueaEnLaOrientacionDeLaFotoYSeAmpliaHastaCuatroVeces() throws Exception {
        String[] fotos = {foto("ancha.jpg", 800, 600, null), foto("alta.jpg", 600, 800, null)};
        int[] orientaciones = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT};
        for (int i = 0; i < fotos.length; i++) {
            ImagenGaleria img = abrir(fotos[i]);
            img.findViewById(R.id.imageView).performClick();
            Intent intent = shadowOf(img).getNextStartedActivity();
            assertEquals(fotos[i], intent.getStringExtra("Idfichero"));
            ImagenGaleriaDetalle detalle = Robolectric.buildActivity(ImagenGaleriaDetalle.class, intent).setup().get();
            esperar();
            assertEquals(orientaciones[i], detalle.getRequestedOrientation());
            ImagenZoom zoom = (ImagenZoom) detalle.findViewById(R.id.imageView);
            assertNotNull(zoom.getDrawable());
            if (i == 0) {
                float inicial = escala(zoom);
                pellizcar(zoom);
                assertEquals(4f, escala(zoom) / inicial, 0.01f);
            }
            detalle.onBackPressed();
            sinBitmapReciclado(zoom);
        }
    }

    private static float escala(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /** Two fingers that start close together and move far apart. */
    private static void pellizcar(ImageView v) {
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        v.dispatchTouchEvent(toque(MotionEvent.ACTION_DOWN, 1, cx, cy, 0));
        v.dispatchTouchEvent(toque(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 20));
        for (int d = 20; d <= 1500; d += 20) {
            v.dispatchTouchEvent(toque(MotionEvent.ACTION_MOVE, 2, cx, cy, d));
        }
        v.dispatchTouchEvent(toque(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 1500));
        v.dispatchTouchEvent(toque(MotionEvent.ACTION_UP, 1, cx, cy, 1500));
    }

    private static long tiempo = 0;

    private static MotionEvent toque(int accion, int dedos, float cx, float cy, float separacion) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[dedos];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[dedos];
        for (int i = 0; i < dedos; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = cx + (i == 0 ? -separacion : separacion) / 2;
            c[i].y = cy;
            c[i].pressure = 1;
            c[i].size = 1;
        }
        tiempo += 10;
        return MotionEvent.obtain(0, tiempo, accion, dedos, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
