package com.melrolix.photos_share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.melrolix.photos_share.stubs.ProveedorMediaStandIn;
import com.melrolix.photos_share.stubs.ServidorStandIn;
import com.melrolix.photos_share.stubs.ShadowGoogleAuthUtil;
import com.melrolix.photos_share.stubs.ShadowGooglePlayServicesUtil;
import com.melrolix.photos_share.stubs.ShadowMediaImagenes;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The device: Play services stand-in in place, the Drive and web stand-in running on an empty folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGooglePlayServicesUtil.class, ShadowGoogleAuthUtil.class, ShadowMediaImagenes.class})
public abstract class PruebaBase {

    static final String CUENTA = "ana.lopez@gmail.com";
    Application app;
    File carpeta;

    @Before
    public void dispositivo() throws Exception {
        app = RuntimeEnvironment.getApplication();
        carpeta = new File(System.getProperty("standin.dir"));
        ServidorStandIn.arrancar(carpeta);
        for (File f : carpeta.listFiles()) {
            f.delete();
        }
        Robolectric.setupContentProvider(ProveedorMediaStandIn.class, "media");
        // A new process: nothing chosen yet.
        UtilidadesDrive.nombreCuenta = null;
        UtilidadesDrive.servicio = null;
        // AsyncTasks run their background part at once, so each step can be followed in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The device's Google account, already chosen at an earlier start: the main menu starts with it. */
    ActividadPrincipal iniciar(String cuenta) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(cuenta, "com.google"));
        app.getSharedPreferences("Preferencias", 0).edit().putString("nombreCuenta", cuenta).commit();
        return Robolectric.buildActivity(ActividadPrincipal.class).setup().get();
    }

    /** A photo w x h in the shared Drive folder, with its comment when one is given; returns its Drive id. */
    String foto(String nombre, int w, int h, String comentario) throws Exception {
        File f = new File(carpeta, nombre);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        if (comentario != null) {
            Files.write(new File(carpeta, nombre + ".descripcion").toPath(), comentario.getBytes(StandardCharsets.UTF_8));
        }
        return ServidorStandIn.id(f);
    }

    /** Taps the screen's camera button and answers the camera with a photo w x h written to its EXTRA_OUTPUT. */
    static void fotografiar(Activity pantalla, int w, int h) throws Exception {
        ShadowActivity sombra = shadowOf(pantalla);
        pantalla.findViewById(R.id.btn_camara).performClick();
        Intent camara = sombra.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(((Uri) camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        sombra.receiveResult(camara, Activity.RESULT_OK, null);
    }

    /** A photo w x h that the device's gallery holds; taps the screen's gallery button and picks it there. Returns its file. */
    static File elegirDeGaleria(Activity pantalla, int w, int h) throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        File f = new File(dcim, "IMG_" + w + "x" + h + ".jpg");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        ContentValues valores = new ContentValues();
        valores.put(MediaStore.Images.Media.DATA, f.getPath());
        Uri imagen = pantalla.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valores);

        ShadowActivity sombra = shadowOf(pantalla);
        pantalla.findViewById(R.id.btn_galeria).performClick();
        Intent selector = sombra.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, ((Intent) selector.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        sombra.receiveResult(selector, Activity.RESULT_OK, new Intent().setData(imagen));
        return f;
    }

    long filas(String tabla, String donde, String... valores) {
        SQLiteDatabase bd = new BaseDatos(app).getReadableDatabase();
        try {
            return DatabaseUtils.queryNumEntries(bd, tabla, donde, valores);
        } finally {
            bd.close();
        }
    }

    static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From now on AsyncTasks wait in the returned queue, as on a busy device, until ejecutar runs them. */
    static List<Runnable> enCola() {
        List<Runnable> cola = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(cola::add);
        return cola;
    }

    /** Runs the waiting tasks, and those they start, in order until none is left. */
    static void ejecutar(List<Runnable> cola) {
        esperar();
        while (!cola.isEmpty()) {
            cola.remove(0).run();
            esperar();
        }
    }
}
