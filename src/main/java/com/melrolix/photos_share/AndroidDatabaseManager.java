package com.melrolix.photos_share;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

//Gestor de la base de datos local: sus tablas y las filas de la tabla elegida
public class AndroidDatabaseManager extends AppCompatActivity {

    private BaseDatos bd;
    private TextView filas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_database_manager);
        bd = new BaseDatos(this);
        filas = (TextView) findViewById(R.id.filas);

        final List<String> tablas = new ArrayList<String>();
        SQLiteDatabase db = bd.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name NOT IN (?,?) ORDER BY name",
                new String[]{"table", "android_metadata", "sqlite_sequence"});
        while (c.moveToNext()) {
            tablas.add(c.getString(0));
        }
        c.close();
        db.close();

        Spinner spinner = (Spinner) findViewById(R.id.tablas);
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, tablas));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mostrarTabla(tablas.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                filas.setText("");
            }
        });
    }

    //Muestra los nombres de las columnas y una línea por fila
    private void mostrarTabla(String tabla) {
        SQLiteDatabase db = bd.getReadableDatabase();
        // The name comes from sqlite_master, never from the user.
        Cursor c = db.rawQuery("SELECT * FROM " + tabla, null);
        StringBuilder sb = new StringBuilder(android.text.TextUtils.join(" | ", c.getColumnNames()));
        while (c.moveToNext()) {
            sb.append("\n");
            for (int i = 0; i < c.getColumnCount(); i++) {
                sb.append(i == 0 ? "" : " | ").append(c.getString(i));
            }
        }
        c.close();
        db.close();
        filas.setText(sb.toString());
    }
}
