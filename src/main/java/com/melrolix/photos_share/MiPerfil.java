/*
 * Profile screen for the account whose name is stored under "nombreCuenta" in the "Preferencias"
 * preferences. It lets the user edit an alias, choose one of three quality levels and set a
 * profile photo, saving each through OpBD under that account name. A photo comes either from the
 * gallery or from the camera. In both cases onActivityResult passes it to performCrop, and the
 * PIC_CROP result shows the cropped image and saves its path, or falls back to the uncropped file.
 * The photo's Uris and files live in fields kept across the external apps and saved in
 * onSaveInstanceState, because the result arrives in a later callback. The alias is saved before
 * either photo app opens and when back is pressed.
 */
package com.melrolix.photos_share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.github.siyamed.shapeimageview.CircularImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MiPerfil extends Activity {

    /**
     * Every read and write of alias, quality and photo path goes through OpBD, keyed by the
     * account name from the preferences.
     */
    OpcionesBD OpBD;
    private TextView nombrecuenta;
    /**
     * Uri of ficheroRecortado; set in performCrop as the crop app's output and read back in the
     * PIC_CROP result.
     */
    private Uri fotoperfil;
    /**
     * Static, so the value set in hacerFoto or the gallery result is still there when the camera
     * or crop result arrives; it is kept in the saved state too, for a recreated process.
     */
    private static Uri uriFichero;
    /**
     * Distinct request codes let onActivityResult tell the gallery, camera and crop results apart.
     */
    static final int SOLICITUD_SELECCIONAR_FOTOGRAFIA_PERFIL = 5;
    static final int SOLICITUD_HACER_FOTOGRAFIA_PERFIL = 6;
    static final int PIC_CROP = 7;
    private ImageButton btn_galeria;
    private ImageButton btn_camara;
    private String alias_nombre;
    /**
     * Set in onCreate and used in the PIC_CROP result to show the new photo.
     */
    static CircularImageView photo = null;
    private EditText alias;
    private TextView aliasT;
    private TextView cuenta;
    private TextView cimagen;
    /**
     * The account name; the part before its first "@" names the cropped file in performCrop.
     */
    private String alias_foto;
    /**
     * ficheroOriginal is the uncropped image (the camera's output file or the gallery item's
     * path); ficheroRecortado is the crop target.
     */
    File ficheroOriginal, ficheroRecortado;
    /**
     * The three boxes act as one choice: the listeners below keep at most one checked.
     */
    CheckBox alta,media,baja;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_perfil);
        OpBD = new OpcionesBD(this);
        // After the system recreates the screen while the camera or crop app is in front, the
        // photo's files come back from the saved state.
        if (savedInstanceState != null) {
            uriFichero = savedInstanceState.getParcelable("uriFichero");
            fotoperfil = savedInstanceState.getParcelable("fotoperfil");
            ficheroOriginal = (File) savedInstanceState.getSerializable("ficheroOriginal");
            ficheroRecortado = (File) savedInstanceState.getSerializable("ficheroRecortado");
        }

        final SharedPreferences prefs = getSharedPreferences(
                "Preferencias",
                Context.MODE_PRIVATE);

        alias_nombre = OpBD.BuscarAlias(prefs.getString("nombreCuenta",null));
        alias = (EditText) findViewById(R.id.alias);
        alias.setText(alias_nombre);
        baja = (CheckBox)findViewById(R.id.baja);
        media = (CheckBox)findViewById(R.id.media);
        alta = (CheckBox)findViewById(R.id.alta);

        // 1, 2 and 3 check baja, media and alta; any other value leaves all three unchecked until
        // the user taps one.
        int calidad = OpBD.ObtenerCalidad(prefs.getString("nombreCuenta",null));

        switch(calidad)
        {
            case 1: baja.setChecked(true);
                    break;
            case 2: media.setChecked(true);
                    break;
            case 3: alta.setChecked(true);
                break;
        }

        // Checking a box saves its level and clears the other two. Unchecking the box that is
        // already checked re-checks it, so once one is chosen one always stays checked.
        baja.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(baja.isChecked())
                {
                    OpBD.AsignarCalidad(1,prefs.getString("nombreCuenta",null));
                    media.setChecked(false);
                    alta.setChecked(false);
                }
                else
                {
                    baja.setChecked(true);
                }
            }
        });

        media.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(media.isChecked())
                {
                    OpBD.AsignarCalidad(2, prefs.getString("nombreCuenta",null));
                    baja.setChecked(false);
                    alta.setChecked(false);
                }
                else
                {
                    media.setChecked(true);
                }
            }
        });

        alta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(alta.isChecked())
                {
                    OpBD.AsignarCalidad(3, prefs.getString("nombreCuenta",null));
                    baja.setChecked(false);
                    media.setChecked(false);
                }
                else
                {
                    alta.setChecked(true);
                }
            }
        });

        photo = (CircularImageView)findViewById(R.id.img_perfil2);
        String rutaimg = OpBD.BuscarRutaFotoPerfil(prefs.getString("nombreCuenta",null));

        // A stored path of one character or less, or one whose file no longer exists, leaves the
        // view as the layout set it.
        if(rutaimg.length() > 1)
        {
            File imgFile = new  File(rutaimg);
            if(imgFile.exists()){
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                photo.setImageBitmap(myBitmap);

            }
        }

        aliasT = (TextView)findViewById(R.id.nombreuser);
        cuenta = (TextView)findViewById(R.id.cuenta);
        nombrecuenta = (TextView)findViewById(R.id.nombrecuenta);
        cimagen = (TextView)findViewById(R.id.cimagen);

        // Loaded from the app's assets; creating the typeface throws if the font file is missing
        // there.
        Typeface Advertising = Typeface.createFromAsset(getAssets(), "fonts/Advertising.ttf");
        aliasT.setTypeface(Advertising);
        cuenta.setTypeface(Advertising);
        cimagen.setTypeface(Advertising);

        alias_foto = prefs.getString("nombreCuenta",null);

        nombrecuenta.setText(prefs.getString("nombreCuenta",null));

        btn_galeria = (ImageButton)findViewById(R.id.btn_galeria);
        btn_galeria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alias is saved before the picker opens, so an edit is kept even if this
                // screen is not resumed.
                guardarnombreusuario();
                seleccionarFoto(v);
            }
        });

        btn_camara = (ImageButton)findViewById(R.id.btn_camara);
        btn_camara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarnombreusuario();
                // Same order as the gallery button: save the alias, then start the camera.
                hacerFoto(v);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate, or the photo state is lost after
        // the screen is recreated.
        outState.putParcelable("uriFichero", uriFichero);
        outState.putParcelable("fotoperfil", fotoperfil);
        outState.putSerializable("ficheroOriginal", ficheroOriginal);
        outState.putSerializable("ficheroRecortado", ficheroRecortado);
    }

    @Override
    public void onBackPressed() {
        guardarnombreusuario();
        finish();
    }

    /**
     * Writes the alias only when the text differs from the value loaded in onCreate; alias_nombre
     * is not updated after a write, so a later call with the same text writes it again.
     */
    private void guardarnombreusuario()
    {
        String aliasTemp = alias.getText().toString();

        if(aliasTemp.equals(alias_nombre)) {
            Log.e("Valores nombreuser: ", "Iguales");
        }
        else {
            Log.e("Valores nombreuser: ", "Diferentes");
            OpBD.ActualizarAlias(aliasTemp, nombrecuenta.getText().toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery and camera results both lead to performCrop, and only the crop result updates
        // the photo; any result other than RESULT_OK is ignored.
        switch (requestCode) {
            case SOLICITUD_SELECCIONAR_FOTOGRAFIA_PERFIL:
                if (resultCode == Activity.RESULT_OK) {
                    // Turns the picked content Uri into a file path through the DATA column.
                    // ficheroOriginal keeps that path as a fallback in case cropping fails.
                    Uri ficheroSeleccionado = data.getData();

                    String[] proyeccion = { MediaStore.Images.Media.DATA };
                    Cursor cursor = managedQuery(ficheroSeleccionado, proyeccion, null, null, null);
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    ficheroOriginal = new File(cursor.getString(column_index));

                    // uriFichero becomes the crop input in performCrop and the fallback image in
                    // the PIC_CROP branch.
                    uriFichero = Uri.fromFile(ficheroOriginal);

                    Log.e("Ruta camera: ", String.valueOf(uriFichero));

                    performCrop();

                }
                break;

            case SOLICITUD_HACER_FOTOGRAFIA_PERFIL:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote its full image to uriFichero, set in hacerFoto, so the
                    // returned intent is not read here.
                    Log.e("Ruta camera: ", String.valueOf(uriFichero));
                    performCrop();
                }
                break;

            case PIC_CROP:
                if (resultCode == Activity.RESULT_OK) {

                    Bitmap thumbnail = null;

                    // Prefers the cropped file ficheroRecortado. If it cannot be read, the uncropped
                    // image and its path ficheroOriginal are used instead. If both fail, thumbnail
                    // stays null.
                    try {
                        thumbnail = MediaStore.Images.Media.getBitmap(getContentResolver(), fotoperfil);
                        OpBD.ActualizarRutaFotoPerfil(ficheroRecortado.toString(), nombrecuenta.getText().toString());
                    }
                    catch (IOException e)
                    {
                        Toast.makeText(this, "No se puede recortar", Toast.LENGTH_SHORT).show();
                        try {
                            thumbnail = MediaStore.Images.Media.getBitmap(getContentResolver(), uriFichero);
                            OpBD.ActualizarRutaFotoPerfil(ficheroOriginal.toString(), nombrecuenta.getText().toString());
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }

                    // Both reads fail only if neither file can be decoded; thumbnail is then null
                    // when it is passed to the view.
                    photo.setImageBitmap(thumbnail);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Requests a square 1:1 crop at 256x256, written to ficheroRecortado. If no app handles the
     * crop action, a toast is shown and no PIC_CROP result arrives.
     */
    private void performCrop(){
        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            cropIntent.setDataAndType(uriFichero, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);


            // Only the text before the first "@" is used; an account name abc@xyz gives the file
            // abc_fotoperfil.jpg.
            String[] parts = alias_foto.split("@");

            // The same name is used every time for a given account, so each new crop replaces the
            // previous profile photo file in the public Pictures directory.
            ficheroRecortado = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"/"+parts[0]+"_fotoperfil.jpg");
            fotoperfil = Uri.fromFile(ficheroRecortado);

            Log.e("Ruta PublicDirectory : ", ficheroRecortado.getAbsolutePath());
            Log.e("Ruta FotoPerfil : ",String.valueOf(fotoperfil));

            try
            {
                // Creates the empty target before the crop app writes to it; if the file already
                // exists nothing happens, and any IOException is only logged.
                ficheroRecortado.createNewFile();
            }
            catch
                    (IOException e2)
            {
                Log.e("io",e2.getMessage());
            }

            // The crop app writes its result to fotoperfil, which the PIC_CROP branch decodes.
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,fotoperfil);

            startActivityForResult(cropIntent, PIC_CROP);
        }
        catch(ActivityNotFoundException anfe){
            String errorMessage = "Su dispositivo no soporta la acción de recortar!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void hacerFoto(View v) {
        // Camera photos go to the public Pictures directory with a name made from the current
        // time, so photos taken in different seconds get different files.
        String mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        // Locale.ENGLISH keeps the timestamp digits ASCII whatever the device language.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        File dest = new File(mediaStorageDir + File.separator +"PERFIL_TMP"+timeStamp+".jpg");

        // Original file, used as profile photo if cropping fails
        ficheroOriginal = dest;
        uriFichero = Uri.fromFile(dest);

        Intent hacerFotografiaIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera saves the full image to dest, and onActivityResult later
        // reads it back through uriFichero.
        hacerFotografiaIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriFichero);
        startActivityForResult(hacerFotografiaIntent,
                SOLICITUD_HACER_FOTOGRAFIA_PERFIL);
    }

    public void seleccionarFoto(View v) {
        Intent seleccionFotografiaIntent = new Intent();
        // ACTION_PICK for any image type is wrapped in a chooser, and its result arrives with
        // SOLICITUD_SELECCIONAR_FOTOGRAFIA_PERFIL.
        seleccionFotografiaIntent.setType("image/*");
        seleccionFotografiaIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(
                Intent.createChooser(seleccionFotografiaIntent,
                        "Seleccionar fotografía"),
                SOLICITUD_SELECCIONAR_FOTOGRAFIA_PERFIL);
    }
}
