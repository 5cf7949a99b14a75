package com.melrolix.photos_share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.model.ParentReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Ventana de publicar: una foto de la galería o de la cámara, con su comentario, se sube a la
 * carpeta compartida de Drive a la calidad elegida en Mi perfil (1 baja, 2 media, 3 alta).
 */
public class Nueva_photo extends Activity {

    static final int SOLICITUD_SELECCIONAR_FOTOGRAFIA = 5;
    static final int SOLICITUD_HACER_FOTOGRAFIA = 6;
    private ImageView imagen;
    private EditText comentario;
    private Bitmap foto;
    private Uri uriCamara;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nueva_photo);
        imagen = (ImageView) findViewById(R.id.img_nueva);
        comentario = (EditText) findViewById(R.id.comentario);

        findViewById(R.id.btn_galeria).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent seleccionFotografiaIntent = new Intent();
                seleccionFotografiaIntent.setType("image/*");
                seleccionFotografiaIntent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(seleccionFotografiaIntent, "Seleccionar fotografía"),
                        SOLICITUD_SELECCIONAR_FOTOGRAFIA);
            }
        });

        findViewById(R.id.btn_camara).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                uriCamara = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "IMG_" + timeStamp + ".jpg"));
                Intent hacerFotografiaIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                hacerFotografiaIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriCamara);
                startActivityForResult(hacerFotografiaIntent, SOLICITUD_HACER_FOTOGRAFIA);
            }
        });

        findViewById(R.id.publicar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilidadesDrive.nombreCuenta == null) {
                    UtilidadesDrive.mostrarMensaje(Nueva_photo.this, "Debes seleccionar una cuenta de Google Drive");
                } else if (foto == null) {
                    UtilidadesDrive.mostrarMensaje(Nueva_photo.this, "Debes elegir una foto");
                } else {
                    new PublicarFoto(foto, comentario.getText().toString(),
                            OpcionesBD.ObtenerCalidad(UtilidadesDrive.nombreCuenta)).execute();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri elegida;
        if (requestCode == SOLICITUD_SELECCIONAR_FOTOGRAFIA) {
            elegida = data.getData();
        } else if (requestCode == SOLICITUD_HACER_FOTOGRAFIA) {
            elegida = uriCamara;
        } else {
            return;
        }
        try {
            InputStream input = getContentResolver().openInputStream(elegida);
            foto = BitmapFactory.decodeStream(input);
            input.close();
            imagen.setImageBitmap(foto);
        } catch (IOException e) {
            UtilidadesDrive.mostrarMensaje(this, "No se puede leer la foto");
        }
    }

    //Sube la foto a la carpeta compartida de Drive
    private class PublicarFoto extends AsyncTask<Void, Void, Void> {
        private final Bitmap foto;
        private final String texto;
        private final int calidad;

        PublicarFoto(Bitmap foto, String texto, int calidad) {
            this.foto = foto;
            this.texto = texto;
            this.calidad = calidad;
        }

        @Override
        protected void onPreExecute() {
            UtilidadesDrive.mostrarCarga(Nueva_photo.this, "Publicando foto...");
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                Bitmap bitmap = foto;
                // Baja: 640 px como máximo; media: 1024 px; alta: la foto tal cual.
                int maximo = calidad == 1 ? 640 : calidad == 2 ? 1024 : 0;
                if (maximo > 0 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > maximo) {
                    bitmap = ImagenGaleria.getResizedBitmapmaxsize(bitmap, maximo, maximo);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                com.google.api.services.drive.model.File fichero = new com.google.api.services.drive.model.File();
                fichero.setTitle(timeStamp + ".jpg");
                fichero.setDescription(texto);
                fichero.setMimeType("image/jpeg");
                fichero.setParents(Collections.singletonList(new ParentReference().setId(ActividadPrincipal.idCarpeta)));
                UtilidadesDrive.servicio.files().insert(fichero, new ByteArrayContent("image/jpeg", out.toByteArray()))
                        .execute();
                UtilidadesDrive.mostrarMensaje(Nueva_photo.this, "¡Foto publicada!");
            } catch (UserRecoverableAuthIOException e) {
                startActivityForResult(e.getIntent(), ActividadPrincipal.SOLICITUD_AUTORIZACION);
            } catch (IOException e) {
                UtilidadesDrive.mostrarMensaje(Nueva_photo.this, "Error al publicar la foto: " + e.getMessage());
            } finally {
                UtilidadesDrive.ocultarCarga(Nueva_photo.this);
            }
            return null;
        }
    }
}
