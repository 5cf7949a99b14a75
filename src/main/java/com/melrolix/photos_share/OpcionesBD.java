/*
 * Wraps the app's SQLite database, reached through a BaseDatos helper, with static calls on two
 * tables: Usuarios, matched by the account text in usuario, and Imagenes, matched by the Drive
 * file id in imgoriginal. A BaseDatos must be set through the constructor or indicializaBD before
 * any other call, because each method opens its database from the shared bdTemp.
 * ActualizarListaFotos records Drive files with their thumbnail link. MostrarImagenesDrive and
 * ContarElementos read back only rows whose imgmini is set, and ResetearThumbnailLink clears that
 * link on every row. SincronizarGaleriaPHP lists the ids whose sinc_php is still null, and
 * MarcarImagenesPHP then sets that flag.
 */
package com.melrolix.photos_share;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpcionesBD {

    /**
     * Shared by all the static methods; the constructor and indicializaBD both overwrite it, so
     * the helper built from the last Context passed is the one used.
     */
    private static BaseDatos bdTemp; //clase para trabajar con la base de datos
    /**
     * Used only by the log line in MostrarImagenesDrive.
     */
    private static String tag = "PhotosShare";

    /**
     * An instance keeps no state of its own; constructing one only resets the static helper.
     */
    public OpcionesBD(Context context){
        bdTemp =  new BaseDatos(context);
    }

    //Inicializamos la clase
    public static void indicializaBD(Context contexto){
        bdTemp =  new BaseDatos(contexto);
    }

    //Nuevo Usuario
    public static void NuevoUsuario(String cuenta){
        SQLiteDatabase bd = bdTemp.getWritableDatabase();
        // Stored as epoch milliseconds, the same unit ActualizarListaFotos writes into falta and
        // fsincronizar.
        long fechaalta = System.currentTimeMillis();
        // The alias is the text before the first '@': "ana@host" gives "ana", "@host" gives an
        // empty alias, and text without '@' is kept whole.
        String alias[] = cuenta.split("@");
        // Fixed defaults are written for contra and calidad_imagen, so ObtenerCalidad returns 2
        // for a new user rather than its 0 fallback.
        bd.execSQL("INSERT INTO Usuarios (usuario,contra,falta,alias,calidad_imagen) VALUES ( ?,'1234',?,?,2) ",
                new Object[]{String.valueOf(cuenta), String.valueOf(fechaalta), String.valueOf(alias[0])});
        bd.close();
    }

    //Buscar Usuario
    public static int BuscarUsuario(String cuenta){
        int id = -1;
        SQLiteDatabase bd = bdTemp.getReadableDatabase();
        Cursor c = bd.rawQuery(
                "SELECT * FROM Usuarios WHERE usuario=?", new String[]{String.valueOf(cuenta)});

        if(c.moveToNext()){
            // The id is taken from the first column of SELECT *; if no row matches, -1 is
            // returned.
            id = c.getInt(0);
        }
        c.close();
        bd.close();

        return id;
    }

    //Buscar Alias
    public static String BuscarAlias(String usuario){
        String alias = "";
        SQLiteDatabase bd = bdTemp.getReadableDatabase();
        Cursor c = bd.rawQuery(
                "SELECT alias FROM Usuarios WHERE usuario=?", new String[]{String.valueOf(usuario)});

        // If no user matches, the empty string set above is returned.
        if(c.moveToNext()){
            alias = c.getString(c.getColumnIndex("alias"));
        }
        c.close();
        bd.close();
        return alias;

    }

    //Buscar Nombre Archivo
    public static String BuscarFilename(String imgoriginal){
        String Filename = "";
        SQLiteDatabase bd = bdTemp.getReadableDatabase();
        Cursor c = bd.rawQuery(
                "SELECT filename FROM Imagenes WHERE imgoriginal=?", new String[]{String.valueOf(imgoriginal)});

        // If several rows share the id, only the first row's filename is returned; if none match,
        // the result is "".
        if(c.moveToNext()) {
            Filename = c.getString(c.getColumnIndex("filename"));
        }
        c.close();
        bd.close();
        return Filename;
    }

    //Buscar Ruta foto de perfil
    public static String BuscarRutaFotoPerfil(String usuario){
        String foto = "";
        Log.e("Valores BD: ",String.valueOf(usuario));
        SQLiteDatabase bd = bdTemp.getReadableDatabase();
        Cursor c = bd.rawQuery(
                "SELECT foto FROM Usuarios WHERE usuario=?", new String[]{String.valueOf(usuario)});

        if(c.moveToNext()){
            foto = c.getString(c.getColumnIndex("foto"));
        }
        c.close();
        bd.close();
        // A missing row, a NULL column, or a value of length 0 or 1 all come back as "-". For
        // example, "" and "a" both give "-", while "/x" is returned unchanged.
        if(foto != null){
            if(foto.length() <= 1){
                 foto = "-";
            }
        }else{
            foto = "-";
        }

        return foto;
    }


    //Obtener las imagenes de Google Drive guardadas que tienen miniatura
    public static List<ImagenDrive> MostrarImagenesDrive() {
        List<ImagenDrive> imagenes = new ArrayList<ImagenDrive>();
        SQLiteDatabase bd = bdTemp.getReadableDatabase();
        // Rows whose thumbnail was cleared by ResetearThumbnailLink are skipped. The order puts
        // the oldest fsincronizar first.
        Cursor result = bd.rawQuery("SELECT filename,falta,imgmini,imgoriginal FROM Imagenes where imgmini is not null order by fsincronizar asc",
                null);
        // When there are no rows, the cursor is already after the last row, so the loop is skipped
        // and an empty list is returned.
        result.moveToFirst();
        while (!result.isAfterLast()) {
            Log.e(tag, "MostrarImagenesDrive: "+result.getString(0));
            ImagenDrive imgdrive = new ImagenDrive();
            // The filename field receives filename (column 0) and the comment receives falta
            // (column 1), while the URL and file id both use imgoriginal (column 3).
            imgdrive.setFilename(result.getString(0));
            imgdrive.setComentario(result.getString(1));
            // The URL is built by appending the Drive file id to a fixed thumbnail address rather
            // than by using the stored imgmini link.
            imgdrive.setUrl_img("https://drive.google.com/thumbnail?authuser=0&sz=s220&id="+result.getString(3));
            imgdrive.setIdfichero(result.getString(3));
            imagenes.add(imgdrive);
            result.moveToNext();
        }
        result.close();
        bd.close();
        return imagenes;
    }

    //Actualizar la lista local de fotos de Google Drive
    public static void ActualizarListaFotos(String Filename,String ThumbnailLink,String IdFile){
        String imagenbuscar = "";
        long fechaactual = System.currentTimeMillis();
        SQLiteDatabase bd = bdTemp.getReadableDatabase();
        // The id is looked up first so that a file seen again is updated instead of inserted a
        // second time.
        Cursor buscar = bd.rawQuery("SELECT imgoriginal FROM Imagenes WHERE imgoriginal=?", new String[]{String.valueOf(IdFile)});
        if(buscar.moveToNext()){
            imagenbuscar = buscar.getString(buscar.getColumnIndex("imgoriginal"));
        }
        buscar.close();
        // If the id "abc" is found, the value read is "abc" (length 3) and the UPDATE branch runs.
        // If it is not found, the value stays "" (length 0) and a new row is inserted. A stored id
        // of length 1 also leads to an insert.
        if(imagenbuscar != null){
            if(imagenbuscar.length() > 1){
                // On update falta and filename are left as they were.
                bd.execSQL("UPDATE Imagenes SET imgoriginal = ?, imgmini=?, fsincronizar=? WHERE imgoriginal = ?",
                        new Object[]{String.valueOf(IdFile), String.valueOf(ThumbnailLink), String.valueOf(fechaactual), String.valueOf(IdFile)});
            }else {
                // Concatenating the Java null produces the SQL keyword NULL, so fbaja starts
                // empty; falta and fsincronizar both get the current time.
                bd.execSQL("INSERT INTO Imagenes (imgoriginal,imgmini,filename,falta,fsincronizar,fbaja) VALUES ( ?,?,?,?,?,"+null+") ",
                        new Object[]{String.valueOf(IdFile), String.valueOf(ThumbnailLink), String.valueOf(Filename), String.valueOf(fechaactual), String.valueOf(fechaactual)});
            }
        }else {
            bd.execSQL("INSERT INTO Imagenes (imgoriginal,imgmini,filename,falta,fsincronizar,fbaja) VALUES ( ?,?,?,?,?,"+null+") ",
                    new Object[]{String.valueOf(IdFile), String.valueOf(ThumbnailLink), String.valueOf(Filename), String.valueOf(fechaactual), String.valueOf(fechaactual)});
        }
        bd.close();
    }


    //Actualizar Nombre Archivo
    public static void ActualizarFilename(String imgoriginal,String filename){
        SQLiteDatabase bd = bdTemp.getWritableDatabase();
        // Every row with that id is renamed. If no row matches, nothing changes and no error is
        // raised.
        bd.execSQL("UPDATE Imagenes SET filename = ? WHERE imgoriginal = ?",
                new Object[]{String.valueOf(filename), String.valueOf(imgoriginal)});
        bd.close();
    }

    //Actualizar Alias
    public static void ActualizarAlias(String alias,String usuario){
        SQLiteDatabase bd = bdTemp.getWritableDatabase();
        bd.execSQL("UPDATE Usuarios SET alias = ? WHERE usuario = ?",
                new Object[]{String.valueOf(alias), String.valueOf(usuario)});
        bd.close();
    }

    //Actualizar Ruta Foto de perfil
    public static void ActualizarRutaFotoPerfil(String rutafoto,String usuario){
        SQLiteDatabase bd = bdTemp.getWritableDatabase();
        bd.execSQL("UPDATE Usuarios SET foto = ? WHERE usuario = ?",
                new Object[]{String.valueOf(rutafoto), String.valueOf(usuario)});
        bd.close();
    }

    //marcar imagenes como sincronizadas con PHP
    public static void MarcarImagenesPHP(){
        SQLiteDatabase bd = bdTemp.getWritableDatabase();
        // This marks every row that is still pending when it runs. The rows it covers are the same
        // set SincronizarGaleriaPHP selects, so it belongs after a successful send of that list.
        bd.execSQL("UPDATE Imagenes set sinc_php='1' where sinc_php is null");
        bd.close();
    }

    //Asignar calidad imagen
    public static void AsignarCalidad(int i,String usuario){
        SQLiteDatabase bd = bdTemp.getWritableDatabase();
        // The int is bound as text; ObtenerCalidad reads it back through getInt.
        bd.execSQL("UPDATE Usuarios SET calidad_imagen = ? WHERE usuario = ?",
                new Object[]{String.valueOf(i), String.valueOf(usuario)});
        bd.close();
    }

    //Obtener calidad imagen
    public static int ObtenerCalidad(String usuario){
        int calidad =0;
        Log.e("Valores BD: ",String.valueOf(usuario));
        SQLiteDatabase bd = bdTemp.getReadableDatabase();
        Cursor c = bd.rawQuery(
                "SELECT calidad_imagen FROM Usuarios WHERE usuario=?", new String[]{String.valueOf(usuario)});

        if(c.moveToNext()){
            // If no user matches, 0 is returned.
            calidad = c.getInt(c.getColumnIndex("calidad_imagen"));
        }
        c.close();
        bd.close();

        return calidad;
    }

    //Resetear ThumbnailLink de todas las imagenes
    public static void ResetearThumbnailLink(){
        SQLiteDatabase bd = bdTemp.getWritableDatabase();
        // After this, MostrarImagenesDrive returns an empty list and ContarElementos returns 0
        // until ActualizarListaFotos stores new thumbnail links.
        bd.execSQL("UPDATE Imagenes SET imgmini = null WHERE 1=1");
        bd.close();
    }

    //Contar el numero de imagenes con miniatura en la base de datos
    public static int ContarElementos(){
        int total =0;
        SQLiteDatabase bd = bdTemp.getReadableDatabase();
        Cursor c = bd.rawQuery(
                "SELECT count(_id) as num FROM Imagenes WHERE imgmini is not null", null);

        if(c.moveToNext()){
            total = c.getInt(c.getColumnIndex("num"));
        }
        c.close();
        bd.close();

        return total;
    }

    //Obtener IdFile de imagenes pendientes de sincronizar con PHP
    public static JSONObject SincronizarGaleriaPHP(){
        JSONArray imagenes = new JSONArray();
        SQLiteDatabase bd = bdTemp.getReadableDatabase();
        // Ordered by the most recent fsincronizar first.
        Cursor buscar = bd.rawQuery("SELECT imgoriginal FROM Imagenes WHERE sinc_php is null order by fsincronizar desc ", null);
        String FileId;
        if(buscar.moveToNext()){
            do{
                FileId = buscar.getString(buscar.getColumnIndex("imgoriginal"));
                try {
                    JSONObject jsonAdd = new JSONObject();
                    jsonAdd.put("FileId", FileId);
                    imagenes.put(jsonAdd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }while (buscar.moveToNext());
        }
        buscar.close();
       // The result has the shape {"Imagenes":[{"FileId":id},...]}, and the array is empty when
       // nothing is pending.
       JSONObject finalobject = new JSONObject();
        try {
            finalobject.put("Imagenes",imagenes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return finalobject;
    }

}
