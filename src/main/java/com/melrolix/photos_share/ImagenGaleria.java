package com.melrolix.photos_share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagenGaleria extends AppCompatActivity{

    private String Idfichero;
    private ProgressDialog pDialog;
    /**
     * These static fields are shared by all instances and background tasks; only one image screen
     * is expected to be active at a time.
     */
    static RoundedImageView photo=null;
    static InputStream input=null;
    static HttpURLConnection connection=null;
    static  JSONObject json=null;
    static JSONParser jParser=null;
    static JSONArray imagenes=null;
    static JSONObject imagen=null;
    private TextView comentario_foto;
    private String comentario_php="";
    private Bitmap bitmap=null;
    private static String tag="PhotosShare";
    static File ficheroCompartido;
    private String Filename;
    OpcionesBD OpBD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagen_galeria);
        // The screen may be the first of a new process, restored by the system without the menu.
        OpBD = new OpcionesBD(this);
        //Incluimos nuestro toolbar
        Toolbar t_imagengaleria=(Toolbar)findViewById(R.id.t_imagengaleria);
        setSupportActionBar(t_imagengaleria);
        TextView titulopersonalizado = (TextView)t_imagengaleria.findViewById(R.id.toolbar_title);
        Typeface Advertising = Typeface.createFromAsset(getAssets(), "fonts/Advertising.ttf");
        //Asignamos fuente Advertising al título de la aplicación
        titulopersonalizado.setTypeface(Advertising);
        //Asignamos fuente Advertising al título del layout
        TextView titulo = (TextView) findViewById(R.id.textView1);
        titulo.setTypeface(Advertising);
        comentario_foto = (TextView) findViewById(R.id.comentario_foto);
        comentario_foto.setText("");
        //Comprobamos que Google Play Services esté instalado y sea compatible.
        if(!comprobarGooglePlayServices()) {
            UtilidadesDrive.mostrarMensaje(this, "Error Google Play Services: no está instalado o no es válido.");
            finish();
            return;
        }
        //Preparamos la credencial.
        UtilidadesDrive.credencial = GoogleAccountCredential.usingOAuth2(
                this, Arrays.asList(DriveScopes.DRIVE));
        //Obtenemos el nombre de cuenta recordado en preferencias.
        SharedPreferences preferencias = getSharedPreferences("Preferencias",
                Context.MODE_PRIVATE);
        // The account name remembered under "nombreCuenta" is reused so the user is not asked to
        // choose one again.
        UtilidadesDrive.nombreCuenta = preferencias.getString("nombreCuenta", null);

        //Si tenemos un nombre de cuenta, preparamos el servicio con él.
        if(UtilidadesDrive.nombreCuenta != null) {
            UtilidadesDrive.credencial.setSelectedAccountName(UtilidadesDrive.nombreCuenta);
            UtilidadesDrive.servicio = obtenerServicioDrive(UtilidadesDrive.credencial);
        }
        photo = (RoundedImageView) findViewById(R.id.imageView);
        //Obtengo el valor del Idfichero
        Idfichero = getIntent().getStringExtra("Idfichero");
        if(Idfichero.length()>1){
            Filename=OpBD.BuscarFilename(Idfichero);//Buscamos el nombre del fichero en la BD
        }
        Log.e("Filename BD: ", Filename);
        Log.e("Idfichero BD: ", Idfichero);

        // The thumbnail URL asks Drive for a size of s1500. LoadImage first fetches the comment
        // from the PHP and then downloads this thumbnail.
        new LoadImage().execute("https://drive.google.com/thumbnail?authuser=0&sz=s1500&id=" + Idfichero);//Obtenemos el comentario desde el php y cargamos la miniatura desde Drive

    }

    //Método para comprobar Google Play Services.
    private boolean comprobarGooglePlayServices() {
        int codigoError =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (codigoError != ConnectionResult.SUCCESS) {
            if(GooglePlayServicesUtil.isUserRecoverableError(codigoError)) {
                GooglePlayServicesUtil.getErrorDialog(
                        codigoError,
                        this,
                        UtilidadesDrive.PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else
                finish();
            return false;
        }
        return true;
    }
    //Obtener servicio Drive
    private Drive obtenerServicioDrive(GoogleAccountCredential credencial) {
        // The Drive client uses the shared credential, so every request is made as the selected
        // account with full Drive scope.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                new GsonFactory(), credencial)
                .build();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_imagen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both actions work on the bitmap currently held in memory, so they need the image to have
        // loaded first.
        if(id==R.id.descargar){//En el caso de que se clicke en el boton guardar, guardaremos la imagen en el directorio photos_share de la memoria externa
            new GuardarImagenSD_A()
                    .execute();
        }
        if(id==R.id.compartir){//En el caso de que se clicke en el boton compartir, primero guardaremos la imagen en el directorio photos_share de la memoria externa para poder compartirla desde aqui.
            new CompartirImagenSD_A()
                    .execute();
        }
        // Returning the superclass result lets other menu items keep their default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The static fields outlive the activity, so they are cleared before leaving.
        limpiarmemoria();//Limpiamos la memoria
        finish();
    }

    /**
     * Clears the shared static fields and frees the bitmap's pixels. After recycle the bitmap
     * cannot be drawn again, so this runs only when the activity is leaving.
     */
    private void limpiarmemoria(){
        comentario_php="";
        if(json !=null){
            json=null;
        }
        if(jParser !=null){
            jParser=null;
        }
        if(imagenes!=null){
            imagenes=null;
        }
        if(imagen!=null){
            imagen=null;
        }
        if (bitmap!=null){
            // The view lets go of the image and photo is set to null before the recycle, so
            // neither a redraw nor the static reference reaches the recycled bitmap.
            if (photo != null) {
                photo.setImageDrawable(null);
            }
            photo=null;
            bitmap.recycle();
            bitmap=null;
        }
    }

    /**
     * Second attempt at the thumbnail. Unlike LoadImage it has no dialog of its own and, on
     * failure, closes the activity.
     */
    private class LoadImage2 extends AsyncTask<String, String, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Bitmap doInBackground(String... args) {
            try {

                Log.e("Valores BD: ", args[0]);
                URL url = new URL(args[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                return bitmap;
            }catch(OutOfMemoryError e){
                Log.e("Memoria insuficiente: ",e.toString());
            }catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e("Valores BD2: ",e.toString());
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Valores BD3: ",e.toString());
                return null;
            }finally {
                if(input!=null){
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(connection!=null){
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Bitmap image) {
            if (image != null) {
                int orientacion;
                //Obtenemos en el log el ancho y el alto de la imagen descargada por Drive
                Log.e(tag, "Ancho getWidth(): " + image.getWidth());
                Log.e(tag, "Alto getHeight(): " + image.getHeight());
                if(image.getWidth()>image.getHeight()){//Guardamos si es horizontal
                    orientacion=1;
                }else{//Guardamos si es vertical
                    orientacion=2;
                }
                if (image.getWidth() <= 1024 && image.getHeight() <= 1024) {//Comprobamos que el ancho y el alto sean <= a 1024 píxeles
                    // Here bitmap itself is replaced by the reduced copy, so a later save or share
                    // writes the image at no more than 1024 px.
                    bitmap=image;
                } else {
                    bitmap=getResizedBitmapmaxsize(image, 1024, 1024);
                }
                //Obtenemos en el log el ancho y el alto de la imagen establecida en el ImageView
                Log.e(tag, "Ancho2 getWidth(): " + bitmap.getWidth());
                Log.e(tag, "Alto2 getHeight(): " + bitmap.getHeight());
                photo.setImageBitmap(bitmap);//Establecemos la imagen finalmente en el ImageView
                pDialog.dismiss();
                //Este evento onClick se activa cuando clickamos sobre la imagen y abre el activity "ImagenGaleriaDetalle"
                final int orientacionCaptura=orientacion;
                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(ImagenGaleria.this, ImagenGaleriaDetalle.class);
                        i.putExtra("Idfichero", Idfichero);//Pasamos el valor Idfichero
                        i.putExtra("Orientacion", orientacionCaptura);
                        startActivity(i);
                    }
                });
            }else{
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                // limpiarmemoria runs before finish so the static fields do not keep this
                // activity's objects.
                Toast.makeText(ImagenGaleria.this, "Error de conexion", Toast.LENGTH_SHORT).show();//Enviamos error de conexión al user y limpiamos la memoria
                limpiarmemoria();
                finish();
            }
        }
    }

    private class LoadImage extends AsyncTask<String, String, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ImagenGaleria.this);
            pDialog.setCancelable(false);
            pDialog.setMessage("Cargando imagen...");
            pDialog.show();
        }
        @Override
        protected Bitmap doInBackground(String... args) {
            try {
                Log.e("Proves", "Entro try doInBackground"+Filename);
                // "-" is the stored marker for a file whose original name is not known yet. Only
                // then is Drive asked, and the result is written back to the database so later
                // openings skip the call.
                if(Filename.equals("-")) {//Si el nombre del fichero aun no lo hemos obtenido lo buscamos en Drive
                    com.google.api.services.drive.model.File fichero;
                    try {
                        fichero = UtilidadesDrive.servicio.files().get(Idfichero).execute();
                        Log.e("Proves", "getOriginalFilename: " + fichero.getOriginalFilename());
                        Log.e("Proves", "getThumbnailLink: " + fichero.getThumbnailLink());
                        Log.e("Proves", "File Id:: " + fichero.getId());
                        Log.e("Proves", "File getWebContentLink:: " + fichero.getWebContentLink());

                        if (fichero.getOriginalFilename() != null) {
                            Filename = fichero.getOriginalFilename();
                        } else {
                            Filename = "-";
                        }
                        OpBD.ActualizarFilename(Idfichero,Filename);//Actualizamos Filename en la BD
                    } catch (IOException e) {
                        Log.e("Proves", "Error obtener drive: "+e);
                    }

                }
                jParser = new JSONParser();
                //Generamos la url del php con el idfichero y el nombre del fichero que contendrá la imagen
                String urlphp = "http://galeria-fotos.example/Upv/views/imagengaleria.php?idfichero="
                        + URLEncoder.encode(Idfichero, "UTF-8") + "&filename=" + URLEncoder.encode(Filename, "UTF-8");
                Log.e("urlphp: ",urlphp);
                json = jParser.getJSONFromUrl(urlphp);
                //Si el comentario viene vacío no lo leemos
                if(String.valueOf(jParser.getJSONFromUrl(urlphp)).replaceAll("\"","").equals("{Imagenes:[{comentario:}]}")){
                    comentario_php="";
                }else {
                    try {
                        imagenes = json.getJSONArray("Imagenes");
                        imagen = imagenes.getJSONObject(0);
                        comentario_php = imagen.getString("comentario");//Recojo el comentario de la imagen desde el php
                        Log.e("comentario_php BD: ", comentario_php);
                    } catch (JSONException e) {
                        Log.e("JSONException e: ", e.toString());
                        comentario_php="";
                    }
                }

                Log.e("Valores BD: ", args[0]);
                URL url = new URL(args[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                return bitmap;
            }catch(OutOfMemoryError e){
                Log.e("Memoria insuficiente: ",e.toString());
            }catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e("Valores BD2: ",e.toString());
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Valores BD3: ",e.toString());
                return null;
            }finally {
                if(input!=null){
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(connection!=null){
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Bitmap image) {
            // Comments of zero or one character are not shown; the TextView keeps the empty text
            // set in onCreate.
            if(comentario_php.length()>1){//Si hemos obtenido el comentario desde el php lo establecemos en el comentario_foto TextView
                comentario_foto.setText(comentario_php);//Asignamos al TextView el comentario de la imagen recibido
            }
            if (image != null) {
                int orientacion;
                //Obtenemos en el log el ancho y el alto de la imagen descargada
                Log.e(tag, "Ancho getWidth(): " + image.getWidth());
                Log.e(tag, "Alto getHeight(): " + image.getHeight());
                // 1 means wider than tall; square and portrait images both get 2.
                // ImagenGaleriaDetalle receives this value as "Orientacion".
                if(image.getWidth()>image.getHeight()){//Guardamos si es horizontal
                    orientacion=1;
                }else{//Guardamos si es vertical
                    orientacion=2;
                }
                // bitmap keeps the full-size download, which is what the save and share tasks
                // write. Only bitmap2, at most 1024 px on each side, goes to the ImageView.
                bitmap=image;
                Bitmap bitmap2;
                if (image.getWidth() <= 1024 && image.getHeight() <= 1024) {
                    bitmap2 = image;
                } else {
                    bitmap2 = getResizedBitmapmaxsize(image, 1024, 1024);
                }
                //Obtenemos en el log el ancho y el alto de la imagen guardada
                Log.e(tag, "Ancho2 getWidth(): " + bitmap.getWidth());
                Log.e(tag, "Alto2 getHeight(): " + bitmap.getHeight());
                photo.setImageBitmap(bitmap2);//Establecemos la imagen finalmente en el ImageView
                pDialog.dismiss();
                //Este evento onClick se activa cuando clickamos sobre la imagen y abre el activity "ImagenGaleriaDetalle"
                final int orientacionCaptura=orientacion;
                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(ImagenGaleria.this, ImagenGaleriaDetalle.class);
                        i.putExtra("Idfichero", Idfichero);//Pasamos el valor Idfichero
                        i.putExtra("Orientacion", orientacionCaptura);
                        startActivity(i);
                    }
                });
            }else{//Si no se ha podido cargar la imagen se reintenta desde Drive
                if(Idfichero.length()>1){
                    new LoadImage2()
                            .execute("https://drive.google.com/thumbnail?authuser=0&sz=s1500&id=" + Idfichero);
                }
            }
        }
    }

    //Metodo que obtiene la imagen en base las dimensiones maximas deseadas
    public static Bitmap getResizedBitmapmaxsize(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // Calcular escala
        float scale = Math.min((float) newWidth / width, (float) newHeight / height);
        // crear una matriz para manipulaciones
        Matrix matrix = new Matrix();
        // establecer la escala en la matriz
        matrix.postScale(scale, scale);
        // recrear el mapa de bits
        return Bitmap.createBitmap(bm, 0, 0, width, height,
                matrix, true);
    }

    //Devuelve el fichero con el nombre indicado dentro del directorio dado
    private static File ficheroEnDirectorio(File dir, String nombre) throws IOException {
        File fichero = new File(dir, nombre);
        // The trailing separator makes the prefix test exact: with base ".../photos_share/", a
        // sibling like ".../photos_share2/a.jpg" does not match.
        String base = dir.getCanonicalPath() + File.separator;
        if (!fichero.getCanonicalPath().startsWith(base)) {
            throw new IOException("Nombre de fichero no válido: " + nombre);
        }
        return fichero;
    }

    //Escribe el bitmap en el fichero, que crea si no existe
    private void escribirImagen(File fichero) throws IOException {
        fichero.createNewFile();
        FileOutputStream out = new FileOutputStream(fichero);
        try {
            // The format follows the file name: PNG for a .png name, JPEG at quality 100 for any
            // other.
            bitmap.compress(Filename.toLowerCase(Locale.ENGLISH).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    //Asynctask para guardar la imagen en la memoria SD
    private class GuardarImagenSD_A extends AsyncTask<Void, Void, Boolean>
    {
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = ProgressDialog.show(ImagenGaleria.this, "Descargando Imagen...", "Espere por favor...", true);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // "-" means the Drive name is still unknown, so a name is built from the current time,
            // for example 20240101_093000.jpg, and kept in Filename for later saves.
            if(Filename.equals("-")){//Si no tenemos el nombre de la imagen procedente de Drive generamos uno con el timestamp
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                Filename=timeStamp+".jpg";
            }
            String PATH = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES)+"/photos_share/";
            try {
                File dir = new File(PATH);
                // The target file is checked against the directory before the directory is
                // created; the canonical check does not need the directory to exist.
                File fichero = ficheroEnDirectorio(dir, Filename);
                // mkdir creates only the last level; Pictures is expected to exist already.
                if(!dir.exists()) {//Creamos el directorio photos_share si no existe
                    dir.mkdir();
                }
                escribirImagen(fichero);//Creamos el fichero
                pDialog.dismiss();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        protected void onPostExecute(Boolean guardada)
        {
            pDialog.dismiss();
            if (guardada) {
                Toast.makeText(ImagenGaleria.this,"Imagen guardada en su dispositivo",Toast.LENGTH_SHORT).show();//Notificamos al user que la imagen ha sido guardada en el dispositivo
            } else {
                Toast.makeText(ImagenGaleria.this, "No se ha podido guardar la imagen", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Asynctask para compartir la imagen
    private class CompartirImagenSD_A extends AsyncTask<Void, Void, Boolean>
    {
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = ProgressDialog.show(ImagenGaleria.this, "Descargando Imagen...", "Espere por favor...", true);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            if(Filename.equals("-")){//Si no tenemos el nombre de la imagen procedente de Drive generamos uno con el timestamp
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                Filename=timeStamp+".jpg";
            }
            String PATH = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES)+"/photos_share/";
            try {
                File dir = new File(PATH);
                // The file is kept in the static field ficheroCompartido because onPostExecute
                // builds the share Uri from it.
                ficheroCompartido = ficheroEnDirectorio(dir, Filename);
                if(!dir.exists()) {//Creamos el directorio photos_share si no existe
                    dir.mkdir();
                }
                escribirImagen(ficheroCompartido);
                pDialog.dismiss();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        protected void onPostExecute(Boolean guardada)
        {
            pDialog.dismiss();
            // The Uri points straight at the file in public external storage, so the receiving app
            // reads it from that path. Nothing is shared when the file could not be written.
            Uri bmpUri = guardada ? Uri.fromFile(ficheroCompartido) : null;//Obtenemos la uri del fichero creado y que albergará la imagen
            if (bmpUri != null) {
                Intent shareIntent = new Intent();//Generamos el intent para compartir la imagen
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                shareIntent.setType("image/*");
                // The chooser lets the user pick the receiving app each time, even when a default
                // exists.
                startActivity(Intent.createChooser(shareIntent, "Share Image"));
            } else {
                Toast.makeText(ImagenGaleria.this, "No se ha podido compartir la imagen", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
