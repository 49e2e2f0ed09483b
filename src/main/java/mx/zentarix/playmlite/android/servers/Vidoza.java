/*
 * Fetches a Vidoza page with a 90-second timeout and looks through its inline JavaScript for the
 * first script whose leading comma-separated segment holds a `file:` entry. That segment is
 * stripped of quotes and spaces to give the link, and only a link containing .mp4 is returned.
 * Otherwise the result is null. The dialog is shown before the request and dismissed at the end.
 */
package mx.zentarix.playmlite.android.servers;

import java.io.IOException;

import mx.zentarix.playmlite.android.utils.MyProgressDialog;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class Vidoza {
    public static String getFasterLink(MyProgressDialog pg, String url){
        Document mp4Doc = null;
        String file = null;
        try {
            if(pg!=null){
                if(!pg.isShowing()){
                    pg.show();
                }
            }
            mp4Doc = Jsoup.connect(url)
                    .timeout(90000).parser(Parser.htmlParser()).get();
        } catch (IOException e) {
            // Sin documento no se encuentra ningun enlace y se devuelve null
        }finally {
            try {
                // A failed fetch leaves mp4Doc null; the resulting exception is caught below and
                // gives null.
                Elements content = mp4Doc.select("script[type=text/javascript]");
                if(content.size()>0) {
                    for (Element cont : content) {
                        if (cont.html().contains("mp4") && cont.html().split(",")[0].contains("file:")) {
                            file = cont.html().split(",")[0].split("file:")[1].replaceAll("\"", "").replaceAll(" ", "");
                            if (file.contains(".mp4")) {
                                break;
                            }
                        } else {
                            // A later script without an mp4 file entry clears an earlier candidate
                            // that lacked .mp4.
                            file = null;
                        }
                    }
                }else{
                    if(content.html().contains("mp4")) {
                        file = content.html().split(",")[0].split("file:")[1].replaceAll("\"", "").replaceAll(" ", "");
                        if (!file.contains(".mp4")) {
                            file = null;
                        }
                    }
                }
            } catch (Exception ex) {
                file = null;
            }
        }
        // Dismisses without checking isShowing, unlike the show step above.
        if(pg!=null){
            pg.dismiss();
        }
        // A candidate left without .mp4 by the loop is discarded here.
        return file != null && file.contains(".mp4") ? file : null;
    }
}
