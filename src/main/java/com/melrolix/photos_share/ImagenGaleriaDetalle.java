/*
 * Shows one image full screen in a zoomable view. The image is downloaded by the id passed in the
 * intent extras. onCreate starts LoadImage, which shows a progress dialog, fetches and decodes the
 * image off the main thread, scales it down and puts it in the view. If LoadImage gets no image,
 * it starts LoadImage2 with the same URL; if that also fails, the screen shows a toast and closes.
 * Both tasks write the static bitmap, input and connection fields, and limpiarmemoria releases the
 * bitmap when the screen closes.
 */
package com.melrolix.photos_share;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImagenGaleriaDetalle extends AppCompatActivity {

    /**
     * Static and shared by both tasks: doInBackground sets it to the decoded image, onPostExecute
     * may replace it with a scaled copy, and limpiarmemoria recycles and clears it.
     */
    private static Bitmap bitmap = null;
    private String Idfichero;
    private static String tag = "PhotosShare";
    private ImagenZoom img;
    private ProgressDialog pDialog;
    /**
     * Set from the "Orientacion" extra; the value 1 asks for landscape and any other value for
     * portrait once the image is shown.
     */
    int orientacion;
    /**
     * Written by whichever task is downloading, and closed or disconnected in that task's finally
     * block.
     */
    static InputStream input = null;
    static HttpURLConnection connection = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagen_galeria_detalle);

        Bundle b = getIntent().getExtras();

        Idfichero = b.getString("Idfichero");
        orientacion = b.getInt("Orientacion");

        // Only an id longer than one character starts a download; otherwise the screen stays open
        // with no image and no dialog.
        if(Idfichero.length() > 1)
        {
            new LoadImage().execute("https://drive.google.com/thumbnail?authuser=0&sz=s1500&id="+Idfichero);
        }
    }

    /**
     * Scales by the smaller of the two ratios, so the aspect ratio is kept and both sides fit the
     * box; e.g. a 3000x2000 image in a 1024x1024 box gets min(0.341, 0.512) = 0.341 and becomes
     * about 1024x683.
     */
    public static Bitmap getResizedBitmapmaxsize(Bitmap bm, int newWidth, int newHeight) {
        float scale = Math.min((float) newWidth / bm.getWidth(), (float) newHeight / bm.getHeight());
        // createa matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scale, scale);

        // Passing true for filter smooths the scaled pixels instead of sampling the nearest one.
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

    }

    @Override
    public void onBackPressed() {
        // Recycles the bitmap before finishing so the view no longer holds it when the screen goes
        // away.
        limpiarmemoria();
        finish();
    }

    /**
     * Safe to call repeatedly: after the first call, bitmap is null and nothing happens. The view
     * lets go of the bitmap before it is recycled, so a redraw while leaving does not draw it.
     */
    private void limpiarmemoria(){
        if(bitmap != null){
            if (img != null) {
                img.setImageDrawable(null);
            }
            img = null;
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Second attempt, started only from LoadImage when its first download gives no image. It
     * creates no dialog of its own but dismisses the one LoadImage left showing. If it also fails,
     * it shows a toast and closes the screen.
     */
    private class LoadImage2 extends AsyncTask<String, String, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap doInBackground(String... args) {
            try {
                Log.e("Valores BD1: ", args[0]);
                URL url = new URL(args[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                return bitmap;
            } catch (OutOfMemoryError e) {
                Log.e("Memoria insuficiente: ", e.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e("Valores BD2: ", e.toString());
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Valores BD3: ", e.toString());
                return null;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        protected void onPostExecute(Bitmap image) {
            Log.e("Valores BD4: ", "Entro onPostExecute");
            if (image != null) {
                Log.e(tag, "Ancho getWidth(): " + image.getWidth());
                Log.e(tag, "Alto getHeight(): " + image.getHeight());

                // An image no larger than 1024 on either side is used as decoded; anything bigger
                // is scaled to fit 1024x1024.
                if(image.getWidth() <= 1024 && image.getHeight() <= 1024) {
                    bitmap = image;
                }
                else{
                    bitmap = getResizedBitmapmaxsize(image, 1024, 1024);
                }

                Log.e(tag, "Ancho2 getWidth(): " + bitmap.getWidth());
                Log.e(tag, "Alto2 getHeight(): " + bitmap.getHeight());

                // Orientation is requested only after a successful load, so the loading dialog
                // appears in the current orientation.
                if(orientacion == 1){
                    //Horizontal
                    ImagenGaleriaDetalle.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else{
                    //Vertical
                    ImagenGaleriaDetalle.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                img = (ImagenZoom)findViewById(R.id.imageView);
                img.setMaxZoom(4f);
                img.setImageBitmap(bitmap);

                // Dismisses the dialog created by LoadImage, which stays up through the retry.
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } else {

                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                Toast.makeText(ImagenGaleriaDetalle.this, "Error de conexion", Toast.LENGTH_SHORT).show();
                limpiarmemoria();
                finish();
            }
        }
    }

    /**
     * First download attempt. onPreExecute shows the progress dialog, and onPostExecute either
     * shows the image or hands the same URL to LoadImage2.
     */
    private class LoadImage extends AsyncTask<String, String, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ImagenGaleriaDetalle.this);
            // Not cancelable, so the back key cannot remove the dialog while the image loads.
            pDialog.setCancelable(false);
            pDialog.setMessage("Cargando imagen...");
            pDialog.show();
        }

        protected Bitmap doInBackground(String... args) {
            try {
                Log.e("Valores BD1: ", args[0]);
                URL url = new URL(args[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                return bitmap;
            } catch (OutOfMemoryError e) {
                Log.e("Memoria insuficiente: ", e.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e("Valores BD2: ", e.toString());
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Valores BD3: ", e.toString());
                return null;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        protected void onPostExecute(Bitmap image) {
            Log.e("Valores BD4: ", "Entro onPostExecute");
            if (image != null) {
                Log.e(tag, "Ancho getWidth(): " + image.getWidth());
                Log.e(tag, "Alto getHeight(): " + image.getHeight());

                if(image.getWidth() <= 1024 && image.getHeight() <= 1024) {
                    bitmap = image;
                }
                else{
                    bitmap = getResizedBitmapmaxsize(image, 1024, 1024);
                }

                Log.e(tag, "Ancho2 getWidth(): " + bitmap.getWidth());
                Log.e(tag, "Alto2 getHeight(): " + bitmap.getHeight());

                if(orientacion == 1){
                    //Horizontal
                    ImagenGaleriaDetalle.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else{
                    //Vertical
                    ImagenGaleriaDetalle.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                img = (ImagenZoom)findViewById(R.id.imageView);
                img.setMaxZoom(4f);
                img.setImageBitmap(bitmap);

                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } else {
                // The dialog is not dismissed here, so it keeps covering the screen while
                // LoadImage2 tries again.
                if(Idfichero.length() > 1) {
                    new LoadImage2().execute("https://drive.google.com/thumbnail?authuser=0&sz=s1500&id=" + Idfichero);
                }
            }
        }
    }
}
