/*
 * Answers Drive v2 calls from one local folder, unlike Drive in several ways. An id is the hex of
 * the file name, so renaming a photo changes its id. Any bearer token with the
 * ShadowGoogleAuthUtil prefix passes, where Drive validates the token itself.
 */
package com.melrolix.photos_share.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to and that can't be had here: Google Drive API v2 and
 * its thumbnails (www.googleapis.com, drive.google.com, over TLS on 127.0.0.1:443 with the build's
 * self-signed certificate) and the project's web site (photos-share.example and
 * galeria-fotos.example, their PHP pages, on 127.0.0.1:80). stubs/hosts points those names here.
 *
 * It serves one shared Drive folder from a folder of photos: each photo is a file whose id is its
 * name in hex, so it stays the same across restarts; its description (the comment) is kept beside
 * it in "<photo>.descripcion", and the ids that the web site was sent are kept in "publicadas.txt".
 *
 * java ... ServidorStandIn FOLDER, with -Dstandin.keystore and -Dstandin.password.
 */
public class ServidorStandIn {

    public static final String CARPETA_DRIVE = "0B1Xp-Yu6-i7WYkRiZTByVHV6VVk";
    static final String DRIVE = "https://www.googleapis.com/drive/v2/files/";
    static final String PUBLICADAS = "publicadas.txt";

    private final File carpeta;
    private final Map<String, JsonObject> subidas = new HashMap<String, JsonObject>();
    private final Map<String, ByteArrayOutputStream> recibido = new HashMap<String, ByteArrayOutputStream>();

    ServidorStandIn(File carpeta) {
        this.carpeta = carpeta;
    }

    public static void main(String[] args) throws Exception {
        arrancar(new File(args[0]));
        System.out.println("Stand-in listening on 127.0.0.1:443 and 127.0.0.1:80, folder " + args[0]);
    }

    /** Starts the stand-in once per JVM (tests of several sandboxes share it) on the folder given. */
    public static synchronized void arrancar(File carpeta) throws Exception {
        if (System.getProperty("standin.arrancado") != null) {
            return;
        }
        carpeta.mkdirs();
        ServidorStandIn s = new ServidorStandIn(carpeta);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] clave = System.getProperty("standin.password").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            ks.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer google = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        google.setHttpsConfigurator(new HttpsConfigurator(tls));
        google.createContext("/", s::google);
        google.start();
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        web.createContext("/", s::web);
        web.start();
        System.setProperty("standin.arrancado", carpeta.getAbsolutePath());
    }

    // ---- Google: Drive API v2, uploads and thumbnails ----

    private void google(HttpExchange ex) throws IOException {
        try {
            String ruta = ex.getRequestURI().getPath();
            Map<String, String> q = consulta(ex.getRequestURI().getRawQuery());
            if (ruta.equals("/thumbnail")) {
                miniatura(ex, q);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer " + ShadowGoogleAuthUtil.PREFIJO)) {
                error(ex, 401, "authError", "Invalid Credentials");
            } else if (ruta.equals("/upload/drive/v2/files") && q.containsKey("upload_id")) {
                subirContenido(ex, q.get("upload_id"));
            } else if (ruta.equals("/upload/drive/v2/files") && "resumable".equals(q.get("uploadType"))) {
                String id = UUID.randomUUID().toString();
                subidas.put(id, JsonParser.parseString(leer(ex)).getAsJsonObject());
                recibido.put(id, new ByteArrayOutputStream());
                ex.getResponseHeaders().set("Location",
                        "https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
                responder(ex, 200, "application/json", new byte[0]);
            } else if (ruta.equals("/drive/v2/files/" + CARPETA_DRIVE + "/children")) {
                // The whole folder comes back in one page with no nextPageToken, and query
                // parameters such as maxResults or q are ignored, unlike Drive v2, which pages and
                // filters.
                hijos(ex);
            } else if (ruta.startsWith("/drive/v2/files/") && ruta.indexOf('/', 16) < 0) {
                File foto = foto(ruta.substring(16));
                if (foto == null) {
                    error(ex, 404, "notFound", "File not found: " + ruta.substring(16));
                } else {
                    json(ex, 200, fichero(foto));
                }
            } else {
                error(ex, 404, "notFound", "File not found: " + ruta);
            }
        } catch (RuntimeException e) {
            error(ex, 400, "badRequest", String.valueOf(e));
        }
    }

    private void hijos(HttpExchange ex) throws IOException {
        JsonArray items = new JsonArray();
        File[] fotos = fotos();
        // Newest first.
        Arrays.sort(fotos, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File foto : fotos) {
            JsonObject hijo = new JsonObject();
            hijo.addProperty("kind", "drive#childReference");
            hijo.addProperty("id", id(foto));
            hijo.addProperty("selfLink", DRIVE + CARPETA_DRIVE + "/children/" + id(foto));
            hijo.addProperty("childLink", DRIVE + id(foto));
            items.add(hijo);
        }
        JsonObject lista = new JsonObject();
        lista.addProperty("kind", "drive#childList");
        lista.add("items", items);
        json(ex, 200, lista);
    }

    private void subirContenido(HttpExchange ex, String id) throws IOException {
        JsonObject meta = subidas.get(id);
        if (meta == null) {
            error(ex, 404, "notFound", "Upload not found: " + id);
            return;
        }
        ByteArrayOutputStream datos = recibido.get(id);
        datos.write(leerBytes(ex));
        // Content-Range: bytes FIRST-LAST/TOTAL, or bytes */TOTAL.
        String rango = ex.getRequestHeaders().getFirst("Content-Range");
        String total = rango == null ? "*" : rango.substring(rango.indexOf('/') + 1);
        // Without a Content-Range total, the first chunk completes the upload; otherwise the
        // server answers 308 until the bytes received reach that total.
        if (!total.equals("*") && datos.size() < Long.parseLong(total)) {
            if (datos.size() > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (datos.size() - 1));
            }
            responder(ex, 308, "text/plain", new byte[0]);
            return;
        }
        subidas.remove(id);
        recibido.remove(id);
        String titulo = meta.has("title") ? new File(meta.get("title").getAsString()).getName() : "foto.jpg";
        File foto = new File(carpeta, titulo);
        int n = 1;
        // A title already in the folder gets a numbered suffix: foto.jpg becomes foto_1.jpg, then
        // foto_2.jpg. Drive instead keeps both files under the same title.
        while (foto.exists()) {
            int punto = titulo.lastIndexOf('.');
            foto = new File(carpeta, punto < 0 ? titulo + "_" + n : titulo.substring(0, punto) + "_" + n + titulo.substring(punto));
            n++;
        }
        Files.write(foto.toPath(), datos.toByteArray());
        if (meta.has("description")) {
            Files.write(descripcion(foto).toPath(), meta.get("description").getAsString().getBytes(StandardCharsets.UTF_8));
        }
        json(ex, 200, fichero(foto));
    }

    private void miniatura(HttpExchange ex, Map<String, String> q) throws IOException {
        File foto = q.containsKey("id") ? foto(q.get("id")) : null;
        BufferedImage img = foto == null ? null : ImageIO.read(foto);
        if (img == null) {
            responder(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String sz = q.getOrDefault("sz", "s220");
        int max = Integer.parseInt(sz.substring(1));
        double escala = Math.min(1.0, max / (double) Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) Math.round(img.getWidth() * escala));
        int h = Math.max(1, (int) Math.round(img.getHeight() * escala));
        BufferedImage mini = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = mini.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(mini, "jpg", out);
        responder(ex, 200, "image/jpeg", out.toByteArray());
    }

    // ---- The project's web site ----

    private void web(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        if (ruta.equals("/Upv/views/galeria.php")) {
            String cuerpo = leer(ex);
            StringBuilder ids = new StringBuilder();
            try {
                for (JsonElement img : JsonParser.parseString(cuerpo).getAsJsonObject().getAsJsonArray("Imagenes")) {
                    ids.append(img.getAsJsonObject().get("FileId").getAsString()).append('\n');
                }
            } catch (RuntimeException e) {
                responder(ex, 200, "text/plain", ("Error: JSON no valido: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (this) {
                Files.write(new File(carpeta, PUBLICADAS).toPath(), ids.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            responder(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else if (ruta.equals("/Upv/views/imagengaleria.php")) {
            File foto = foto(consulta(ex.getRequestURI().getRawQuery()).getOrDefault("idfichero", ""));
            JsonArray imagenes = new JsonArray();
            if (foto != null) {
                JsonObject img = new JsonObject();
                img.addProperty("comentario", leerDescripcion(foto));
                imagenes.add(img);
            }
            JsonObject r = new JsonObject();
            r.add("Imagenes", imagenes);
            json(ex, 200, r);
        } else {
            responder(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- The folder ----

    private File[] fotos() {
        File[] fotos = carpeta.listFiles((dir, nombre) -> nombre.toLowerCase().matches(".*\\.(jpe?g|png)"));
        return fotos == null ? new File[0] : fotos;
    }

    public static String id(File foto) {
        StringBuilder sb = new StringBuilder();
        for (byte b : foto.getName().getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private File foto(String id) {
        for (File foto : fotos()) {
            if (id(foto).equals(id)) {
                return foto;
            }
        }
        return null;
    }

    private static File descripcion(File foto) {
        return new File(foto.getParentFile(), foto.getName() + ".descripcion");
    }

    private static String leerDescripcion(File foto) throws IOException {
        File d = descripcion(foto);
        return d.exists() ? new String(Files.readAllBytes(d.toPath()), StandardCharsets.UTF_8) : "";
    }

    private JsonObject fichero(File foto) throws IOException {
        String id = id(foto);
        JsonObject f = new JsonObject();
        f.addProperty("kind", "drive#file");
        f.addProperty("id", id);
        f.addProperty("title", foto.getName());
        f.addProperty("originalFilename", foto.getName());
        f.addProperty("description", leerDescripcion(foto));
        f.addProperty("mimeType", foto.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        f.addProperty("fileSize", String.valueOf(foto.length()));
        f.addProperty("thumbnailLink", "https://drive.google.com/thumbnail?authuser=0&sz=s220&id=" + id);
        f.addProperty("webContentLink", "https://drive.google.com/uc?id=" + id + "&export=download");
        JsonObject padre = new JsonObject();
        padre.addProperty("id", CARPETA_DRIVE);
        JsonArray padres = new JsonArray();
        padres.add(padre);
        f.add("parents", padres);
        return f;
    }

    // ---- HTTP ----

    private static Map<String, String> consulta(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String par : raw.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    q.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /** The request's body, unzipped when the client gzipped it (the Drive client does by default). */
    private static byte[] leerBytes(HttpExchange ex) throws IOException {
        InputStream cuerpo = ex.getRequestBody();
        InputStream in = cuerpo;
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // The gzip reader stops before the body's last chunk; it is read here, before the answer,
        // so that the server does not read it after answering, along with the client's next
        // request on the same TLS connection, which would then wait unanswered.
        while (cuerpo.read(buf) != -1) {
        }
        return out.toByteArray();
    }

    private static String leer(HttpExchange ex) throws IOException {
        return new String(leerBytes(ex), StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange ex, int codigo, String razon, String mensaje) throws IOException {
        JsonObject detalle = new JsonObject();
        detalle.addProperty("domain", "global");
        detalle.addProperty("reason", razon);
        detalle.addProperty("message", mensaje);
        JsonArray errores = new JsonArray();
        errores.add(detalle);
        JsonObject error = new JsonObject();
        error.add("errors", errores);
        error.addProperty("code", codigo);
        error.addProperty("message", mensaje);
        JsonObject r = new JsonObject();
        r.add("error", error);
        json(ex, codigo, r);
    }

    private static void json(HttpExchange ex, int codigo, JsonObject cuerpo) throws IOException {
        responder(ex, codigo, "application/json; charset=UTF-8", new Gson().toJson(cuerpo).getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }
}
