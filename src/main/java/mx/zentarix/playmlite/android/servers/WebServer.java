package mx.zentarix.playmlite.android.servers;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

/**
 * Servidor web local que responde a toda peticion con el html dado
 */
public class WebServer extends NanoHTTPD {
    private String html;
    public static final int PORT = 8080;

    /**
     * start() runs in the constructor, so it throws IOException when this port cannot be bound.
     */
    public WebServer(String html) throws IOException {
        super(PORT);
        this.html=html;
        start();
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Every request gets the same html, whatever its path or method.
        return newFixedLengthResponse(html);
    }
}
