package com.melrolix.photos_share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

//Adaptador de la cuadrícula de la galería: una miniatura de Drive por celda
public class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.ViewHolder> {

    private final Context context;
    private final List<ImagenDrive> imagenes;
    private final int layout;

    public MyRecyclerAdapter(Context context, List<ImagenDrive> imagenes, int layout) {
        this.context = context;
        this.imagenes = imagenes;
        this.layout = layout;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ImagenDrive imagen = imagenes.get(position);
        holder.miniatura.setImageBitmap(null);
        holder.miniatura.setTag(imagen.getUrl_img());
        new CargarMiniatura(holder.miniatura).execute(imagen.getUrl_img());
        //Al pulsar la miniatura se abre la imagen
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ImagenGaleria.class);
                i.putExtra("Idfichero", imagen.getIdfichero());
                context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return imagenes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView miniatura;

        ViewHolder(View itemView) {
            super(itemView);
            miniatura = (ImageView) itemView.findViewById(R.id.imagen_miniatura);
        }
    }

    //Descarga la miniatura fuera del hilo principal
    private static class CargarMiniatura extends AsyncTask<String, Void, Bitmap> {
        private final ImageView miniatura;
        private String url;

        CargarMiniatura(ImageView miniatura) {
            this.miniatura = miniatura;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            url = args[0];
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                return bitmap;
            } catch (Exception e) {
                Log.e("MyRecyclerAdapter", "Error cargando miniatura: " + e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The view may have been recycled for another photo meanwhile.
            if (bitmap != null && url.equals(miniatura.getTag())) {
                miniatura.setImageBitmap(bitmap);
            }
        }
    }
}
