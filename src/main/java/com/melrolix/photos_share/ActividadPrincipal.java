package com.melrolix.photos_share;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Main menu screen. On start it picks the Google Drive account, from saved preferences or from the
 * account chooser, and fills the static UtilidadesDrive fields that other screens read. It also
 * makes sure the account has a row in the local database.
 */
public class ActividadPrincipal extends AppCompatActivity {
    Button galeria, miperfil, nuevafoto, acercade;
    ImageView anillos;

    static final String idCarpeta = "0B1Xp-Yu6-i7WYkRiZTByVHV6VVk";

    // Solicitud de callback al método onActivityResult (request code)
    static final int SOLICITUD_SELECCION_CUENTA = 1;
    /**
     * Request codes must stay distinct from each other and from PLAY_SERVICES_RESOLUTION_REQUEST,
     * the code passed to the Play Services error dialog.
     */
    static final int SOLICITUD_AUTORIZACION = 2;

    private TextView txtNombreCuenta;

    OpcionesBD OpBD;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_actividad_principal);

        // Created before the account check because both branches here and onActivityResult call
        // BuscarUsuario/NuevoUsuario on it.
        OpBD = new OpcionesBD(this);

        if (!comprobarGooglePlayServices()) {
            UtilidadesDrive.mostrarMensaje(this,
                "Error Google Play Services: no está instalado, actualizado o no es válido.");
            UtilidadesDrive.mostrarMensaje(this,
                "Instale o actualice Servicios de Google Play");

            // Lanzar Google Play Store con la aplicación Google Play Services
            String url = "https://play.google.com/store/apps/details?id=com.google.android.gms&hl=es";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

            finish();
            return;
        }

        // Creación del objeto "credencial" para autorizar el acceso a la API de Google Drive
        UtilidadesDrive.credencial = GoogleAccountCredential.usingOAuth2(this,
                Arrays.asList(DriveScopes.DRIVE));

        txtNombreCuenta = (TextView) findViewById(R.id.ncuenta);

        // Recuperación de datos de preferencias
        SharedPreferences preferencias = getSharedPreferences("Preferencias",
                Context.MODE_PRIVATE);
        // Null means no account has been saved yet. The credential is built before this point
        // because both branches use it.
        UtilidadesDrive.nombreCuenta = preferencias.getString("nombreCuenta", null);

        if (UtilidadesDrive.nombreCuenta != null) {
            // Existe el nombre de la cuenta recuperado de las preferencias de la aplicación
            // Asignar el nombre de Cuenta como cuenta seleccionada
            UtilidadesDrive.credencial.setSelectedAccountName(UtilidadesDrive.nombreCuenta);
            // The account name must be set on the credential before the service is built, because
            // the builder uses the credential.
            UtilidadesDrive.servicio = obtenerServicioDrive(UtilidadesDrive.credencial);

            //Obtener la hora actual
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
            // Visualizar el nombre de la cuenta seleccionada
            txtNombreCuenta.setText(timeStamp+ " / "+UtilidadesDrive.nombreCuenta);

            // Ven si tiene id en la bd interna. Si no, crealo
            int buscaruser = OpBD.BuscarUsuario(UtilidadesDrive.nombreCuenta);
            // -1 means the account has no local user yet, so it is inserted once and later starts
            // find it.
            if (buscaruser==-1){
                OpBD.NuevoUsuario(UtilidadesDrive.nombreCuenta);
            }
        } else {
            // Todavía no existe el nombre de cuenta
            PedirCredenciales();
        }

        /**
         * MENU PRINCIPAL
         */
        Typeface Advertising = Typeface.createFromAsset(getAssets(),"fonts/Advertising.ttf");
        galeria = (Button) findViewById(R.id.galeria);
        galeria.setTypeface(Advertising);
        galeria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanzarGaleria(v);
            }
        });

        anillos = (ImageView) findViewById(R.id.anillos);
        anillos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanzarBD(v);
            }
        });

        acercade = (Button) findViewById(R.id.acercade);
        acercade.setTypeface(Advertising);
        acercade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lanzarAcercaDe(v);
            }
        });


        nuevafoto = (Button) findViewById(R.id.nuevafoto);
        nuevafoto.setTypeface(Advertising);
        nuevafoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanzarNuevaFoto(v);
            }
        });


        miperfil = (Button) findViewById(R.id.miperfil);
        miperfil.setTypeface(Advertising);
        miperfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanzarMiPerfil(v);
            }
        });
    }

    private boolean comprobarGooglePlayServices() {
        int estado = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // Any status other than SUCCESS makes the method return false, whether a recovery dialog
        // was shown or the activity was finished.
        if (estado != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(estado)) {
                // The dialog's result comes back with PLAY_SERVICES_RESOLUTION_REQUEST, which
                // onActivityResult lets fall to its default branch.
                GooglePlayServicesUtil.getErrorDialog(estado, this, UtilidadesDrive.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    private Drive obtenerServicioDrive(GoogleAccountCredential credencial) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credencial)
                .build();
    }

    private void PedirCredenciales() {
        // Guard so the chooser opens only while no account is known.
        if (UtilidadesDrive.nombreCuenta == null) {
            // Se llama al selector de cuentas de Google
            startActivityForResult(UtilidadesDrive.credencial.newChooseAccountIntent(),
                    SOLICITUD_SELECCION_CUENTA);
        }
    }

    public void lanzarAcercaDe(View view){
        final Intent i = new Intent(this, AcercaDe.class);
        startActivity(i);
    }

    public void  LanzarGaleria(View view){
        final Intent i = new Intent(this, Galeria.class);
        startActivity(i);
    }

    public void LanzarNuevaFoto(View view){
        final Intent i = new Intent(this, Nueva_photo.class);
        startActivity(i);
    }

    public void  LanzarMiPerfil(View view){
        final Intent i = new Intent(this, MiPerfil.class);
        startActivity(i);
    }

    public void  LanzarBD(View view){
        final Intent i = new Intent(this, AndroidDatabaseManager.class);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    // Control del Menú de Opciones.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Obtenemos el id del Item que se ha presionado.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case SOLICITUD_SELECCION_CUENTA:
                // Llamada al selector de cuentas finalizado
                if ((resultCode == RESULT_OK) && (data != null)
                        && (data.getExtras() != null)) {
                    // Obtener el nombre de la cuenta
                    UtilidadesDrive.nombreCuenta = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (UtilidadesDrive.nombreCuenta != null) {
                        // Asignar el nombre de cuenta al objeto "credencial"
                        UtilidadesDrive.credencial.setSelectedAccountName(UtilidadesDrive.nombreCuenta);
                        // Crear el servicio de Drive
                        UtilidadesDrive.servicio = obtenerServicioDrive(UtilidadesDrive.credencial);

                        // Guardar el nombre de la cuenta en las preferencias de la aplicación
                        SharedPreferences preferencias =
                                getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferencias.edit();

                        editor.putString("nombreCuenta", UtilidadesDrive.nombreCuenta);

                        // commit() writes synchronously, so the name is stored before any later
                        // onCreate reads it.
                        editor.commit();

                        // Visualizar el nombre de la cuenta seleccionada
                        txtNombreCuenta.setText(UtilidadesDrive.nombreCuenta);

                        // Ven si tiene id en la bd interna. Si no, crealo
                        int buscaruser = OpBD.BuscarUsuario(UtilidadesDrive.nombreCuenta);
                        if (buscaruser==-1){
                            OpBD.NuevoUsuario(UtilidadesDrive.nombreCuenta);
                        }
                        // This break skips the placeholder text below, which appears only when the
                        // chooser returned OK with extras but no account name. On cancel the label
                        // is left unchanged.
                        break;
                    }
                    txtNombreCuenta.setText("[Elige una cuenta de Google Drive]");
                }
                break;
            // A refusal only shows a message. The credential and service already set stay as they
            // were.
            case SOLICITUD_AUTORIZACION:
                if (resultCode != RESULT_OK) {
                    UtilidadesDrive.mostrarMensaje(this, "El usuario no autoriza usar Google Drive");
                }
                break;
            default:
                break;
        }
    }


}
