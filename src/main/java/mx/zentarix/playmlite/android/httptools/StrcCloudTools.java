/*
 * Static helpers that recognise StreamCloud links by the "streamcloud.eu/" substring
 * (case-insensitive) and fetch a video address. checkServers downloads the page and, for a
 * matching url, blocks for 11 seconds. It then passes the url and page to StreamCloud.post and
 * stores the subMp4 result in the static videoUrl and nameServer fields, which the calling code
 * reads afterwards. These fields are shared by every caller.
 */
package mx.zentarix.playmlite.android.httptools;

import android.widget.EditText;

import mx.zentarix.playmlite.android.servers.StreamCloud;

public class StrcCloudTools {
    //define un nombre para identificar la funcion de cada servidor
    public static final String STREAMCLOUDNAME = "STREAMCLOUD";

    //se guarda las urls de los servers
    public static String urlVideo;
    //se guarda la url del video
    public static String videoUrl;
    //se almacena el nombre del servidor
    public static String nameServer;


    //se almacena el nombre para el video
    public static String namevideo;

    //se almacena el nombre del reproductor lista para ejecutarse
    public static String namePlayer;
    //se alamcena el titulo de la url con el video lista para ejecutar en el reproductor
    public static String urlPlayer;


    //se define un entero para identificar la funcion de cada servidor
    public static final int STREAMCLOUD = 0;


    /**
     * Lowercases first, so "StreamCloud.EU/x" matches. An empty string returns false; a null url
     * throws.
     */
    public static Boolean checkUrl(String url) {

        Boolean b = false;

        url = url.toLowerCase();

        if (url.equals("")) return b;

        if (url.contains("streamcloud.eu/")) {

            b = true;

        }
        return b;
    }

    /**
     * Returns STREAMCLOUD (0) on a match and -1 otherwise.
     */
    public static int checkUrlServer(String url) {

        int server = -1;
        if (url.toLowerCase().contains("streamcloud.eu/")) {

            server = STREAMCLOUD;

        }
        return server;

    }

    public static String nameUrlServer(String url) {

        String nameServer = "";

        if (url.toLowerCase().contains("streamcloud.eu/")) {

            nameServer = STREAMCLOUDNAME;

        }
        return nameServer;

    }

    /**
     * Sleeps seg seconds, one second per call; wait(11) blocks for about 11 s, so it must not run
     * on the UI thread.
     */
    public static void wait(int seg) {

        for (int i = 1; i <= seg; i++) {

            tareaLarga();

        }

    }

    public static void tareaLarga() {
        try {

            Thread.sleep(1000);

        } catch (InterruptedException e) {
            // Restores the interrupt flag. Each later sleep in wait then throws at once, so the
            // remaining seconds are skipped.
            Thread.currentThread().interrupt();
        }

    }

    public static void checkServers(String url) throws Exception {

        // The page is fetched before the wait, for any url. For a non-matching url the fields are
        // left unchanged.
        String page = HttpTools.getContenxtWeb(url);

        int server = checkUrlServer(url);


        if (server == STREAMCLOUD) {
            wait(11);

            if (page != null) {

                videoUrl = StreamCloud.subMp4(StreamCloud.post(url, page));
                nameServer = STREAMCLOUDNAME;


            }


        }


    }

    public static void testServer(EditText editText) {


    }


}
