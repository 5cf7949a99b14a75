package com.melrolix.photos_share;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;

//Clase que gestiona las utilidades relacionadas con Google Drive
public final class UtilidadesDrive {

    //Collección de variables de Google Drive
    static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    static final String DISPLAY_MESSAGE_ACTION = "com.melrolix.photos_share.DISPLAY_MESSAGE";
    static Drive servicio = null;
    static GoogleAccountCredential credencial = null;
    private static ProgressDialog dialogo;
    static String nombreCuenta = null;

    /**
     * Both handlers are bound to the looper of the thread that loads this class, so posted work
     * runs there, normally the UI thread.
     */
    private static Handler manejador= new Handler();
    private static Handler carga = new Handler();

    //Función que muestra los mensajes en la interfaz
    static void mostrarMensaje (final Context context,final String mensaje) {
        manejador.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //Función para mostrar por pantalla un ProgressDialog con un mensaje de carga
    static void mostrarCarga(final Context context,final String mensaje) {
        carga.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Only one dialog is tracked, so a second mostrarCarga closes the earlier dialog
                // before replacing the reference.
                if (dialogo != null) {
                    dialogo.dismiss();
                }
                dialogo= new ProgressDialog(context);
                dialogo.setMessage(mensaje);
                dialogo.setCancelable(false);
                dialogo.show();
            }
        });
    }

    //Función para ocultar el ProgressDialog creado en la función anterior "mostrarCarga()"
    static void ocultarCarga(final Context context) {
        // Uses the same handler as mostrarCarga so the dismiss runs after a pending show; calling
        // this before any mostrarCarga throws on the null dialog.
        carga.post(new Runnable()
        {
            @Override
            public void run()
            {
                dialogo.dismiss();
            }
        });
    }

}
