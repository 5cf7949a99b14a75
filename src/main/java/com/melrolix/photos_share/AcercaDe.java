package com.melrolix.photos_share;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

//Ventana Acerca de
public class AcercaDe extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acerca_de);
        Typeface Advertising = Typeface.createFromAsset(getAssets(), "fonts/Advertising.ttf");
        TextView titulo = (TextView) findViewById(R.id.titulo_acercade);
        titulo.setTypeface(Advertising);
    }
}
