package com.melrolix.photos_share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView que muestra la imagen entera y permite ampliarla con dos dedos (hasta el zoom máximo,
 * nunca por debajo de la imagen entera) y desplazarla con un dedo mientras está ampliada.
 */
public class ImagenZoom extends ImageView {

    private final Matrix matriz = new Matrix();
    private final PointF ultimo = new PointF();
    private final ScaleGestureDetector detectorEscala;
    private float maxZoom = 3f;
    private float zoom = 1f;

    public ImagenZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        detectorEscala = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float nuevoZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float factor = nuevoZoom / zoom;
                zoom = nuevoZoom;
                matriz.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                ajustar();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        encajar();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        encajar();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detectorEscala.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ultimo.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (zoom > 1f && event.getPointerCount() == 1 && !detectorEscala.isInProgress()) {
                    matriz.postTranslate(event.getX() - ultimo.x, event.getY() - ultimo.y);
                    ajustar();
                }
                ultimo.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays goes on dragging from where it is.
                int queda = event.getActionIndex() == 0 ? 1 : 0;
                ultimo.set(event.getX(queda), event.getY(queda));
                break;
        }
        return true;
    }

    //Muestra la imagen entera, centrada
    private void encajar() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        matriz.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matriz);
    }

    //Centra la imagen en el eje en que cabe y no deja huecos en el que no cabe
    private void ajustar() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matriz.mapRect(r);
        matriz.postTranslate(desplazamiento(r.left, r.right, getWidth()), desplazamiento(r.top, r.bottom, getHeight()));
        setImageMatrix(matriz);
    }

    private static float desplazamiento(float inicio, float fin, int vista) {
        if (fin - inicio <= vista) {
            return (vista - (fin - inicio)) / 2 - inicio;
        }
        if (inicio > 0) {
            return -inicio;
        }
        return fin < vista ? vista - fin : 0;
    }
}
