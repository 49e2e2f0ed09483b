/*
 * Pulls a direct MP4 address out of a video host page by reading its inline scripts with Jsoup.
 * The page address is first reduced to its plain form, then fetched with a 90 second timeout, and
 * each text/javascript script that mentions ".mp4" is cut apart around its "file:" value. A
 * progress dialog, when given, is shown before the fetch and dismissed on both the failure and the
 * success path. The result is null when the page can't be fetched or no script yields a link.
 */
package mx.zentarix.playmlite.android.servers;

import java.io.IOException;

import mx.zentarix.playmlite.android.utils.MyProgressDialog;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/*
 * Extraer enlace de GamoVideo con Jsoup
 */
public class GamoVideo {

    public static String getFasterLink(MyProgressDialog myProgressDialog, String url) {

        String fastServer = null;
        Document doc;

        try {
            if (myProgressDialog != null && !myProgressDialog.isShowing()) myProgressDialog.show();
            if (url.contains("embed-") || url.contains("preview-")) {
                url = url.replace("embed-", "").replace("preview-", "");
                if (url.split("-").length > 1 && url.split("-")[1].contains(".html")) {
                    url = url.split("-")[0];
                } else {
                    url = url.replace(".html", "");
                }
            }
            doc = Jsoup
                    .connect(url)
                    .timeout(90000)
                    .parser(Parser.htmlParser())
                    .get();
        } catch (IOException e) {
            // No page to search, so no link
            if (myProgressDialog != null) myProgressDialog.dismiss();
            return null;
        }

        try {
            Elements http = doc.select("script[type=text/javascript]"); //find video content
            if (http.size() > 0) {
                for (Element elem : http) {
                    if (elem.html().contains(".mp4")) {
                        // Takes the third comma-separated piece of the script, then the text after
                        // "file:" with quotes and spaces dropped; a script with fewer pieces
                        // throws and lands in the catch below, giving null.
                        url = elem.html().split(",")[2];
                        url = url.split("file:")[1].replace("\"", "");
                        url = url.replace(" ", "");
                        if (url.contains("v.mp4")) {
                            fastServer = url.split("v.mp4")[0] + "v.mp4";
                            break;
                        }
                        // Untrimmed link of the last script that has one, used if no trimmed one is found
                        fastServer = url;
                    }
                }
            } else {
                if (http.html().contains(".mp4")) {
                    url = http.html().split(",")[2];
                    url = url.split("file:")[1].replace("\"", "");
                    url = url.replace(" ", "");
                    if (url.contains("v.mp4")) {
                        fastServer = url.split("v.mp4")[0] + "v.mp4";
                    }
                }
            }
        } catch (Exception e) {
            fastServer = null;
        }

        if (myProgressDialog != null) myProgressDialog.dismiss();
        return fastServer;
    }
}
