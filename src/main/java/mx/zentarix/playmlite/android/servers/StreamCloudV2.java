/*
 * Fetches a StreamCloud page with its own Host header and a 90-second timeout, then scans inline
 * JavaScript for a `file:` entry pointing at video.mp4. The dialog is shown before the request and
 * dismissed in the finally block whether or not the fetch succeeded. Any failure, including a
 * missing document, ends in null.
 */
package mx.zentarix.playmlite.android.servers;

import java.io.IOException;

import mx.zentarix.playmlite.android.utils.MyProgressDialog;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class StreamCloudV2 {
    private static void actionPorgress(Boolean progress, MyProgressDialog pd) {
        if (progress) {
            if (pd != null) {
                if (!pd.isShowing()) {
                    pd.show();
                }
            }
        } else {
            if (pd != null) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }
        }
    }
    public static String newStreamcloudGetter(String url, MyProgressDialog pd) {
        Document mp4Doc = null;
        String file = null;
        try {
            actionPorgress(true, pd);
            mp4Doc = Jsoup.connect(url)
                    .header("Host","streamcloud.eu")
                    .timeout(90000).parser(Parser.htmlParser()).get();
        } catch (IOException e) {
            // Sin documento no se encuentra ningun enlace y se devuelve null
        }finally {
            try {
                actionPorgress(false, pd);
                // After a failed fetch mp4Doc is still null, so this select throws and the catch
                // below turns the result into null.
                Elements content = mp4Doc.select("script[type=text/javascript]");
                if(content.size()>0) {
                    for (Element cont : content) {
                        if (cont.html().contains("video.mp4") && cont.html().contains("file:")) {
                            file = cont.html().split("file:")[1].split(".mp4")[0];
                            file = file + ".mp4";
                            file = file.trim().substring(1);
                            if (file.contains("video.mp4")) {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                file = null;
            }
        }
        // Any result without video.mp4, including a link from a script that did not match fully,
        // is rejected.
        if(file!=null&&file.contains("video.mp4")){
            return file;
        }else{
            return null;
        }
    }

}
