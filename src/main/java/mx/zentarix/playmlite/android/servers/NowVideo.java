/*
 * Fetches a video page with Jsoup, reads the hidden "stepkey" input, and posts it back to the same
 * address to get the page that holds the player. The MP4 address is then read from the source
 * element inside the video element with id "player". The optional progress dialog is dismissed
 * once both requests are done, before the parsing; a failed first request returns null.
 */
package mx.zentarix.playmlite.android.servers;

import java.io.IOException;

import mx.zentarix.playmlite.android.utils.MyProgressDialog;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class NowVideo {

    public static String getFasterLink(MyProgressDialog myProgressDialog, String url) {
        Document doc;
        String fastServer = null;

        if (url.contains("mobile") && url.contains("#")) {
            url = "http://www.nowvideo.sx/video/" + url.split("/")[6];
        }
        try {
            if (myProgressDialog != null && !myProgressDialog.isShowing()) myProgressDialog.show();

            doc = Jsoup.connect(url)
                    .timeout(90000)
                    .parser(Parser.htmlParser())
                    .get();
        } catch (IOException e) {
            if (myProgressDialog != null) myProgressDialog.dismiss();
            return null;
        }

        // Jsoup returns an empty string when no stepkey input exists, so the post still goes out
        // with an empty value.
        String stepkey = doc.select("input[name=stepkey]").attr("value");

        try {
            // If this post throws, doc still holds the first page, and the search below runs on
            // it.
            doc = Jsoup.connect(url)
                    .data("stepkey", stepkey)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; WOW64; rv:52.0) Gecko/20100101 Firefox/52.0")
                    .timeout(90000)
                    .parser(Parser.htmlParser())
                    .post();
        } catch (Exception e) {
            // Search the first page if the post fails
        }
        if (myProgressDialog != null) myProgressDialog.dismiss();

        Elements http = doc.select("video[id=player]").select("source[type=video/mp4]"); //find video content
        if (http.size() > 0) {
            for (Element elem : http) {
                if (elem.toString().contains(".mp4")) {
                    fastServer = elem.toString().split("=")[1];
                    fastServer = fastServer.replace("type","").replace("\"","").replace(" ","");
                }
            }
        }
        return fastServer;
    }
}
