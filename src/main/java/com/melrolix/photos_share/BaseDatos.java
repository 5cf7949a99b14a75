package com.melrolix.photos_share;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local database: the users of this device (Usuarios) and the shared Drive folder's photos
 * (Imagenes), as OpcionesBD reads and writes them.
 */
public class BaseDatos extends SQLiteOpenHelper {

    static final String NOMBRE = "PhotosShare.db";
    private static final int VERSION = 1;

    public BaseDatos(Context context) {
        super(context, NOMBRE, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Usuarios (_id INTEGER PRIMARY KEY AUTOINCREMENT, usuario TEXT, contra TEXT,"
                + " falta TEXT, alias TEXT, calidad_imagen INTEGER, foto TEXT)");
        db.execSQL("CREATE TABLE Imagenes (_id INTEGER PRIMARY KEY AUTOINCREMENT, imgoriginal TEXT, imgmini TEXT,"
                + " filename TEXT, falta TEXT, fsincronizar TEXT, fbaja TEXT, sinc_php TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
