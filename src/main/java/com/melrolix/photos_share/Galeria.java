package com.melrolix.photos_share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Main gallery screen. On creation it sets up the drawer and profile header, then starts
 * CompararDriveBD. That task may reload the Drive listing into the local database, and it chains
 * into SincronizarTodos, which posts the gallery to the web.
 */
public class Galeria extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    RecyclerView recyclerView;
    private ProgressDialog pDialog;
    //Tarea de actualización en curso; se cancela si la actividad se destruye
    private AsyncTask<Integer,Integer,Integer> tarea;
    /**
     * Profile photo view of this screen's drawer header.
     */
    CircularImageView foto_perfil=null;
    TextView nombre_perfil,cuenta_perfil;
    OpcionesBD OpBD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galeria);
        OpBD = new OpcionesBD(this);
        //Establezco la vista de tipo RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        //Cargo la fuente Advertising
        Typeface Advertising = Typeface.createFromAsset(getAssets(),  "fonts/Advertising.ttf");

        //Compruebo que los servicios de google están disponibles.
        if (!comprobarGooglePlayServices()) {
            UtilidadesDrive.mostrarMensaje(this, "Error Google Play Services: no está instalado o no es válido.");
            finish();
            return;
        }

        // Requests the full Drive scope. The credential is kept in a static field of
        // UtilidadesDrive, not in this activity.
        UtilidadesDrive.credencial =GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DriveScopes.DRIVE)) ;
        // Se cargan las preferencias y se comprueba si está establecido el nombre de la cuenta
        SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        UtilidadesDrive.nombreCuenta = prefs.getString("nombreCuenta", null);
        // With no stored account, the Drive service is not built here, and listarFicheros refuses
        // to start a listing.
        if (UtilidadesDrive.nombreCuenta != null) {
            // Se establece el nombre de la cuenta elegida como seleccionada
            UtilidadesDrive.credencial.setSelectedAccountName(UtilidadesDrive.nombreCuenta);
            // Se inicializa el servicio de Google Drive
            UtilidadesDrive.servicio = obtenerServicioDrive(UtilidadesDrive.credencial);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Aplico la fuente Advertising al título de la barra
        TextView titulopersonalizado= (TextView) toolbar.findViewById(R.id.toolbar_title);
        titulopersonalizado.setTypeface(Advertising);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //Cargar datos para el menú del usuario: alias, cuenta y foto de perfil.
        View hView =  navigationView.inflateHeaderView(R.layout.nav_header_galeria);
        foto_perfil =(CircularImageView) hView.findViewById(R.id.foto_perfil);
        nombre_perfil =(TextView) hView.findViewById(R.id.nombre_perfil);
        // The account name is read from preferences again here and may be null when no account was
        // stored.
        nombre_perfil.setText(OpBD.BuscarAlias(prefs.getString("nombreCuenta", null)));
        cuenta_perfil= (TextView) hView.findViewById(R.id.cuenta_perfil);
        cuenta_perfil.setText(prefs.getString("nombreCuenta", null));

        String rutaimg=OpBD.BuscarRutaFotoPerfil(prefs.getString("nombreCuenta", null));

        // BuscarRutaFotoPerfil must return non-null. A path of zero or one characters is treated
        // as no profile photo.
        if(rutaimg.length()>1){
            File imgFile = new  File(rutaimg);
            if(imgFile.exists()){
                // decodeFile returns null for an unreadable image, and setImageBitmap(null) then
                // leaves the view empty.
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                foto_perfil.setImageBitmap(myBitmap);
            }
        }

        // Runs on every creation of the activity, including recreation after a configuration
        // change, once an account has built the Drive service.
        if (UtilidadesDrive.nombreCuenta != null) {
            tarea = new CompararDriveBD().execute();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listarFicheros(v);
            }
        });
    }
    @Override
    protected void onDestroy() {
        // The task and its dialog belong to this activity; a recreated one starts its own.
        if (tarea != null) {
            tarea.cancel(false);
        }
        if (pDialog != null) {
            pDialog.dismiss();
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode,  resultCode,  data);
        // SOLICITUD_AUTORIZACION is the request code both Drive tasks use when the user must grant
        // Drive access. On return only the local grid is reloaded, whatever resultCode is, and the
        // Drive listing is not retried.
        if (requestCode == ActividadPrincipal.SOLICITUD_AUTORIZACION) {
            cargarimagenesdrive();
        }
    }
    /**
     * Builds a fresh adapter from the database on every call, shown as a two-column vertical
     * staggered grid.
     */
    protected void cargarimagenesdrive(){
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new MyRecyclerAdapter(Galeria.this, OpBD.MostrarImagenesDrive(), R.layout.galeria_detalle));
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, OrientationHelper.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so later getIntent() calls see the newest one.
        setIntent(intent);
    }
    /**
     * Listar los ficheros del usuario.
     */
    public void listarFicheros(View v) {
        // Only the account name is checked. The Drive service itself is assumed to have been built
        // in onCreate.
        if (UtilidadesDrive.nombreCuenta == null) {
            UtilidadesDrive.mostrarMensaje(this, "Debes seleccionar una cuenta de Google Drive");
        } else {
            tarea = new ActualizarG().execute();
        }
    }
    /**
     * Comprueba la disponibilidad de Google Play Services.
     *
     * @return true si se puede continuar, false si no se puede continuar.
     */
    private boolean comprobarGooglePlayServices() {
        // Returns false for any non-success state. A recoverable error shows the Play Services
        // dialog with request code PLAY_SERVICES_RESOLUTION_REQUEST, and any other error finishes
        // the activity.
        int estado = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (estado != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(estado)) {
                GooglePlayServicesUtil.getErrorDialog(estado, this, UtilidadesDrive.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Obtiene una instancia del servicio de Google Drive.
     *
     * @param credential Credencial autenticada.
     * @return Instancia del servicio de Google Drive.
     */
    private Drive obtenerServicioDrive(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
    }
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The gallery entry does nothing because this screen is the gallery. The drawer is closed
        // for every item, and returning true marks the item as selected.
        if (id == R.id.nav_nfoto) {
            LanzarNuevaFoto();
        }else if(id == R.id.nav_galeria){

        } else if (id == R.id.nav_miperfil) {
            LanzarMiPerfil();
        } else if (id == R.id.nav_acercade) {
            lanzarAcercaDe();
        } else if (id == R.id.nav_miweb) {
            String url = "http://photos-share.example/";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    public void lanzarAcercaDe(){
        //Intent para abrir a ventana Acerca de
        Intent i = new Intent(this,AcercaDe.class);
        startActivity(i);
    }
    public void LanzarNuevaFoto(){
        //Intent para abrir a ventana de publicar
        Intent i = new Intent(this,Nueva_photo.class);
        startActivity(i);
    }
    public void LanzarMiPerfil(){
        //Intent para abrir a ventana de perfil
        Intent i = new Intent(this,MiPerfil.class);
        startActivity(i);
    }
    //Vuelca la lista de ficheros de Drive en la BD y después actualiza la web
    private class ActualizarG extends AsyncTask<Integer,Integer,Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Galeria.this);
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.setMessage("Actualizando galería...");
            pDialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... arg0) {

            Integer contador = 1;

            try {
                Drive.Children.List respuesta = UtilidadesDrive.servicio.children().list(ActividadPrincipal.idCarpeta);
                // Only the first page is read, so at most 1000 children of the fixed folder are
                // stored.
                ChildList ficheros = respuesta.setMaxResults(1000).execute();
                int numtotal = ficheros.getItems().size();
                Log.e("Total fotos drive: ", String.valueOf(numtotal));
                int contarimagenes = numtotal;
                OpBD.ResetearThumbnailLink();
                for (ChildReference f : ficheros.getItems()) {
                    String idtemp =f.getChildLink();
                    // contador starts at 1, so with 4 children the progress goes 25, 50, 75, 100.
                    // With no children the loop never runs, so there is no division by zero.
                    publishProgress((int)(contador / (float)numtotal * 100));
                    String Filename = "-";
                    // Stores a countdown rank rather than a link. With 3 children they get "3",
                    // "2" and "1" in listing order.
                    String ThumbnailLink = String.valueOf(contarimagenes);
                    // Removes the v2 files prefix from childLink, leaving the file id. trim()
                    // drops any surrounding whitespace.
                    String IdFile = idtemp.replace("https://www.googleapis.com/drive/v2/files/", "");
                    OpBD.ActualizarListaFotos(Filename, ThumbnailLink, IdFile.trim());
                    contador++;
                    contarimagenes--;
                }

        } catch (UserRecoverableAuthIOException e) {
            pDialog.dismiss();
            // Called from the background thread. onPostExecute still runs afterwards, dismisses
            // again and starts SincronizarTodos.
            startActivityForResult(e.getIntent(), ActividadPrincipal.SOLICITUD_AUTORIZACION);
            e.printStackTrace();
            contador = null;
        } catch (IOException e) {
            e.printStackTrace();
            contador = null;
        }

        // Equals the number of processed children plus one, e.g. 3 children give 4, or null if
        // the listing failed.
        return contador;
    }

        protected void onProgressUpdate(Integer... porcentajeProgreso) {
            Log.e("Valores BD: ", String.valueOf(porcentajeProgreso[0]));
        pDialog.setProgress(porcentajeProgreso[0]);
    }

        @Override
        protected void onCancelled(Integer cantidadProcesados) {
        }

        @Override
        protected void onPostExecute(Integer resultado) {
        //Una vez se haya lanzado ... desaparece lo de actualizando y sale el mensaje de se ha enviado con exito
        pDialog.dismiss();
            if (resultado == null) {
                UtilidadesDrive.mostrarMensaje(Galeria.this, "¡Error al actualizar la galería!");
                cargarimagenesdrive();
                return;
            }
        UtilidadesDrive.mostrarMensaje(Galeria.this,"¡Galería Actualizada!");
            tarea = new SincronizarTodos().execute();

    }
}

    //Compara el número de ficheros de Drive con la BD y, si difiere, vuelve a cargar la lista
    private class CompararDriveBD extends AsyncTask<Integer,Integer,Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Galeria.this);
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.setMessage("Actualizando galería...");
            pDialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... arg0) {

            Integer contador = 1;

            try {
                Drive.Children.List respuesta = UtilidadesDrive.servicio.children().list(ActividadPrincipal.idCarpeta);
                ChildList ficheros = respuesta.setMaxResults(1000).execute();
                int numtotal = ficheros.getItems().size();
                Log.e("Total fotos drive: ", String.valueOf(numtotal));
                int contarimagenes = numtotal;

                // Only the counts are compared. Different files with the same total are treated as
                // unchanged.
                if(numtotal!=OpBD.ContarElementos()) {
                    OpBD.ResetearThumbnailLink();
                    for (ChildReference f : ficheros.getItems()) {
                        String idtemp = f.getChildLink();
                        publishProgress((int) (contador / (float) numtotal * 100));
                        String Filename = "-";
                        String ThumbnailLink = String.valueOf(contarimagenes);
                        String IdFile = idtemp.replace("https://www.googleapis.com/drive/v2/files/", "");
                        OpBD.ActualizarListaFotos(Filename, ThumbnailLink, IdFile.trim());
                        contador++;
                        contarimagenes--;
                    }
                    // Equals numtotal + 1, e.g. 5 files give 6. It is never 0, so 0 keeps meaning
                    // "unchanged".
                    return contador;
                }else{
                    return 0;
                }
            } catch (UserRecoverableAuthIOException e) {
                pDialog.dismiss();
                startActivityForResult(e.getIntent(), ActividadPrincipal.SOLICITUD_AUTORIZACION);
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onProgressUpdate(Integer... porcentajeProgreso) {
            Log.e("Valores BD: ", String.valueOf(porcentajeProgreso[0]));
            pDialog.setProgress(porcentajeProgreso[0]);
        }

        @Override
        protected void onCancelled(Integer cantidadProcesados) {
        }

        @Override
        protected void onPostExecute(Integer resultado) {
            //Una vez se haya lanzado ... desaparece lo de actualizando y sale el mensaje de se ha enviado con exito
            pDialog.dismiss();
            // A null result (error) shows the error and the local list, without the web sync.
            // Only a reload starts the sync.
            if(resultado!=null) {
                if (resultado == 0) {
                    UtilidadesDrive.mostrarMensaje(Galeria.this, "¡No se encontraron imagenes nuevas!");
                    cargarimagenesdrive();
                } else {
                    UtilidadesDrive.mostrarMensaje(Galeria.this, "¡Galería Actualizada!");
                    tarea = new SincronizarTodos().execute();
                }
            }else{
                UtilidadesDrive.mostrarMensaje(Galeria.this, "¡Error al actualizar la galería!");
                cargarimagenesdrive();
            }
        }
    }
    //Lanza la consulta de actualizar la web a traves de un PhP
    public class SincronizarTodos extends AsyncTask<Integer,Integer,Integer> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute(){
            pDialog = dialog = ProgressDialog.show(Galeria.this, "Cargando...",  "Actualizando Página Web ");
        }

        @Override
        protected Integer doInBackground(Integer... arg0) {
            Integer valor;

            try {
                //Enviar datos a la BD
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost("http://photos-share.example/Upv/views/galeria.php");

                JSONObject jsonObj =OpBD.SincronizarGaleriaPHP();
                Log.e("Json ", jsonObj.toString());
                StringEntity se = new StringEntity(jsonObj.toString());
                se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                post.setEntity(se);
                HttpResponse response = client.execute(post);

                if (response != null) {
                    InputStream in = response.getEntity().getContent(); //Get the data in the entity
                    String retorno = convertStreamToString(in);
                    Log.e("Retorno del PHP", retorno);
                    // Every space is removed and then trim() drops the trailing newline from
                    // convertStreamToString, so " O K \n" matches. The comparison is
                    // case-sensitive.
                    if (retorno.replace(" ", "").trim().equals("OK")) {
                        // Images are marked as published only after the script replied OK.
                        OpBD.MarcarImagenesPHP();
                        valor = 1;
                    } else {
                        valor = 2;
                    }
                } else {
                    valor = 3;
                }
            } catch (Exception e) {
                Log.d("error", e.toString());
                valor = 2;
            }
            return valor;
        }
        @Override
        protected void onPostExecute(Integer valor) {
            dialog.dismiss();
            // Non-1 codes are shown in the message. The grid is reloaded whatever the outcome.
            if(valor==1) {
                UtilidadesDrive.mostrarMensaje(Galeria.this, "¡Web actualizada!");
            }
            else {UtilidadesDrive.mostrarMensaje(Galeria.this, "¡Error al actualizar la web! "+valor);}
            cargarimagenesdrive();
        }
    }
    /**
     * Appends "\n" after every line, so a reply of "OK" becomes "OK\n". The stream is always
     * closed, and on a read error the text read so far is returned.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
