/*
 * Holds one Drive image record as plain mutable fields with getters and setters; nothing here
 * validates or copies values, so any string may be null.
 */
package com.melrolix.photos_share;

public class ImagenDrive {

    int  id;
    String filename;
    String comentario;
    String url_img;
    String Idfichero;

    /**
     * Leaves every field at its default: id is 0 and all strings are null.
     */
    public ImagenDrive() {}

    /**
     * Sets every field except id, which stays 0 until setId is called.
     */
    public ImagenDrive(String filename, String comentario, String url_img, String idfichero) {
        this.filename = filename;
        this.comentario = comentario;
        this.url_img = url_img;
        Idfichero =idfichero;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Leaves out id and the Drive file id, so two records that differ only in those print the
     * same.
     */
    @Override
    public String toString() {
        return "ImagenDrive{" +
                "filename='" + filename + '\'' +
                ", comentario='" + comentario + '\'' +
                ", url_img='" + url_img + '\'' +
                '}';
    }

    public String getIdfichero() {
        return Idfichero;
    }

    public void setIdfichero(String idfichero) {
        Idfichero = idfichero;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public String getUrl_img() {
        return url_img;
    }

    public void setUrl_img(String url_img) {
        this.url_img = url_img;
    }
}
