// Stand-in for the school's web site (okul.example), which can't be had here. It builds every page
// from a content folder: stubs/okul/, or the one that the system property okul.dizin names. A folder
// per category number holds its items, one <name>.html each (the title on the first line, the
// article's HTML below it) with the image <name>.png beside it. It listens on 127.0.0.1 and points
// the JVM's http proxy at itself, so the app's own okul.example addresses reach it.
package com.rallerel.zgr.speomtal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class OkulSitesi {

    public static HttpServer baslat() throws IOException {
        HttpServer sunucu = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sunucu.createContext("/", OkulSitesi::cevapla);
        sunucu.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sunucu.getAddress().getPort()));
        return sunucu;
    }

    static void cevapla(HttpExchange istek) throws IOException {
        File kok = new File(System.getProperty("okul.dizin", "stubs/okul"));
        String yol = istek.getRequestURI().getPath().substring(1);
        String sorgu = String.valueOf(istek.getRequestURI().getQuery());
        File dosya = new File(kok, yol);
        byte[] govde = null;
        if (yol.equals("tema/icerik.php") && sorgu.startsWith("KATEGORINO=")) {
            String kategori = sorgu.substring("KATEGORINO=".length());
            File[] ogeler = new File(kok, kategori).listFiles((klasor, ad) -> ad.endsWith(".html"));
            if (ogeler != null) {
                Arrays.sort(ogeler);
                StringBuilder sayfa = new StringBuilder("<html><body><div id=\"liste\">");
                for (File oge : ogeler) {
                    String adres = kategori + "/" + oge.getName();
                    sayfa.append("<div class=\"row\"><a class=\"thumb_image_list\"><img src=\"/")
                            .append(adres.replace(".html", ".png")).append("\" alt=\"").append(Files.readAllLines(oge.toPath()).get(0))
                            .append("\"></a><div class=\"row\"><a href=\"").append(adres).append("\"></a></div></div>");
                }
                govde = sayfa.append("</div></body></html>").toString().getBytes(StandardCharsets.UTF_8);
            }
        } else if (yol.endsWith(".html") && dosya.isFile()) {
            List<String> satir = Files.readAllLines(dosya.toPath());
            govde = ("<html><body><div id=\"ayrinti_liste\">" + String.join("\n", satir.subList(1, satir.size()))
                    + "</div></body></html>").getBytes(StandardCharsets.UTF_8);
        } else if (yol.endsWith(".png") && dosya.isFile()) {
            govde = Files.readAllBytes(dosya.toPath());
        }
        istek.getResponseHeaders().set("Content-Type", yol.endsWith(".png") ? "image/png" : "text/html; charset=utf-8");
        istek.sendResponseHeaders(govde == null ? 404 : 200, govde == null ? -1 : govde.length);
        try (OutputStream cikis = istek.getResponseBody()) {
            if (govde != null) cikis.write(govde);
        }
    }
}
