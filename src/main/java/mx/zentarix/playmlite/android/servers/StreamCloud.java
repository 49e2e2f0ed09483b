/*
 * Turns a StreamCloud-style video page into a direct video link by replaying the page's hidden
 * download form. The string helpers cut values out of raw HTML: subMp4 reads a `file: '...'`
 * entry, and post builds the form by hand, records fname in StrcCloudTools.namevideo and sends it
 * through HttpTools. The two Jsoup getters run a two-step flow: fetch the page, copy every hidden
 * input, switch op from download1 to download2, post the form back to the same URL and take the
 * last `file: "..."` value from the reply. An optional progress dialog is shown before the first
 * request and dismissed before the getters return a value.
 */
package mx.zentarix.playmlite.android.servers;

import android.os.StrictMode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.zentarix.playmlite.android.httptools.HttpTools;
import mx.zentarix.playmlite.android.httptools.StrcCloudTools;
import mx.zentarix.playmlite.android.utils.MyProgressDialog;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Esta es la clase StreamCloud para envio de post y retorno como html
 */
public class StreamCloud {

    /**
     * Obtiene el mp4
     */
    public static String subMp4(String html) {
        String file = html.replaceAll("\"", "'");
        int startIndex;
        String tmp, finalFile;
        int stopIndex;

        startIndex = file.indexOf("file: '");
        // A page without the marker yields an empty string, not null.
        if (startIndex == -1) {
            return "";
        }
        int len = "file: '".length();
        tmp = file.substring(startIndex + len, file.length());
        stopIndex = tmp.indexOf("'");
        finalFile = tmp.substring(0, stopIndex);
        return finalFile;
    }

    /**
     * Envia el post para obtener el mp4
     */
    public static String post(String url, String html) {
        // Normalised quotes let the single-quoted input markers below match either quoting style;
        // op, imhuman, hash and usr_login are fixed values rather than read from the page.
        html = html.replaceAll("\"", "'");
        Map<String, String> map = new HashMap<String, String>();
        map.put("op", "download1");
        map.put("imhuman", "Watch video now");
        map.put("hash", "");
        String stopword = "<input type='hidden' name='fname' value='";
        // lastIndexOf picks the last fname input when the page repeats the form.
        int startIndex = html.lastIndexOf(stopword);
        String tmp = html.substring(startIndex + stopword.length(), html.length());
        int stopIndex = tmp.indexOf("'");
        String fname = tmp.substring(0, stopIndex);
        map.put("fname", fname);
        // The file name is kept in a static field that outlives this call and is overwritten by
        // the next post.
        StrcCloudTools.namevideo = fname;
        map.put("usr_login", "");
        stopword = "<input type='hidden' name='id' value='";
        startIndex = html.lastIndexOf(stopword);
        tmp = html.substring(startIndex + stopword.length(), html.length());
        stopIndex = tmp.indexOf("'");
        String id = tmp.substring(0, stopIndex);
        map.put("id", id);
        return HttpTools.sendPost(url, map);
    }
    /**
     * Shows the dialog only when it is not already showing and dismisses it only when it is, so
     * repeated calls do nothing extra; a null dialog is ignored.
     */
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

    /**
     * Obtiene el video del streamcloud
     */
    public static String getFasterStreamCloud(String url, MyProgressDialog pd) throws IOException {
        Document doc;
        String imhuman;


        String urll = "";
        actionPorgress(true, pd);


        // Waits up to 20 seconds; an IOException from this request or the later post propagates to
        // the caller, as declared.
        doc = Jsoup.connect(url).timeout(20000).parser(Parser.htmlParser()).get();
        if (doc == null) {
            actionPorgress(false, pd);
            return null;
        }
        // A "File Not Found" heading means the video is gone, so null is returned instead of
        // posting the form.
        if (doc.toString().contains("<h1>File Not Found</h1>")) {
            actionPorgress(false, pd);
            return null;
        }
        Elements op = doc.select("input[name=op]");
        String opString="";

        // Only the op input decides whether the form is present; the fields below fall back to an
        // empty string when their input is absent, because attr on Elements returns "" when no
        // element has the attribute.
        if (op.size() > 0) {
            opString = op.attr("value");
            // The page's first step is download1; posting download2 asks for the second step, the
            // one that carries the video link.
            opString=opString.replace("download1", "download2");
        }else {
            actionPorgress(false, pd);
            return null;

        }
        Elements usr_login = doc.select("input[name=usr_login]");
        String usr_loginString = "";
        if (usr_login != null) {
            usr_loginString = usr_login.attr("value");
        } else {
            actionPorgress(false, pd);
            return null;

        }

        Elements id = doc.select("input[name=id]");
        String idString = "";
        if (id != null) {
            idString = id.attr("value");
        } else {
            actionPorgress(false, pd);
            return null;

        }

        Elements fname = doc.select("input[name=fname]");
        String fnameString = "";
        if (fname != null) {
            fnameString = fname.attr("value");
        } else {
            actionPorgress(false, pd);
            return null;

        }
        Elements referer = doc.select("input[name=referer]");
        String refererString = "";
        if (referer != null) {
            refererString = referer.attr("value");
        } else {
            actionPorgress(false, pd);
            return null;

        }
        Elements hash = doc.select("input[name=hash]");
        String hashString = "";
        if (hash != null) {
            hashString = hash.attr("value");
        } else {
            actionPorgress(false, pd);
            return null;

        }

        Elements imhumanId = doc.select("input[name=imhuman]");
        if (imhumanId != null) {
            imhuman = imhumanId.attr("value");
            // Spaces become plus signs, for example "Watch video now" becomes "Watch+video+now".
            imhuman=imhuman.replace(" ","+");
        } else {
            actionPorgress(false, pd);
            return null;

        }

        // The form goes back to the page URL with a fixed desktop Firefox user agent and a fixed
        // referrer.
        Document doc2 = Jsoup.connect(url)
                        .timeout(20000)
                        .data("op", opString)
                        .data("usr_login", usr_loginString)
                        .data("id", idString)
                        .data("fname", fnameString)
                        .data("referer", refererString)
                        .data("hash", hashString)
                        .data("imhuman", imhuman)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; WOW64; rv:52.0) Gecko/20100101 Firefox/52.0")
                        .referrer("http://www.streamportal.example")
                        .parser(Parser.htmlParser())
                        .post();
        if (doc2 != null) {
            if (doc2.toString().contains("file:")) {
                // Captures the text inside double quotes after `file:` and one whitespace
                // character; the loop keeps the last match, so `file: "a.mp4"` then `file:
                // "b.mp4"` gives b.mp4.
                Pattern pattern = Pattern.compile("file:\\s\"(.+?)\"");
                Matcher matcher = pattern.matcher(doc2.body().toString());
                while (matcher.find()) {
                    urll = matcher.group(1);
                }
            }
            actionPorgress(false, pd);
            // An empty string means the reply had no matching file entry; null means the reply
            // document was missing.
            return urll;
        }
        actionPorgress(false, pd);
        return null;


    }

    /**
     * Obtiene el video del streamcloud
     */
    public static String getFasterStreamCloudUrl(String url, MyProgressDialog pd,Boolean all) {
        Document doc;
        String imhuman;
        String urllCompleta = "";
        String urll = "";
        actionPorgress(true, pd);

        // Allows network access on the calling thread, so this can run on the main thread without
        // a strict-mode network error; the policy stays set after the method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        try {
            doc = Jsoup.connect(url).timeout(20000).parser(Parser.htmlParser()).get();
            if (doc == null) {
                actionPorgress(false, pd);
                return null;
            }
            if (doc.toString().contains("<h1>File Not Found</h1>")) {
                actionPorgress(false, pd);
                return null;
            }
            // The Spanish "file not found" heading is treated the same as the English one.
            if (doc.toString().contains("<h1>Archivo no encontrado</h1>")) {
                actionPorgress(false, pd);
                return null;
            }
        } catch (IOException e1) {
            actionPorgress(false, pd);
            return null;
        }

        Elements op = doc.select("input[name=op]");
        String opString="";

        if (op.size() > 0) {
            opString = op.attr("value");
            opString=opString.replace("download1", "download2");
        }else {
            actionPorgress(false, pd);
            return null;

        }
        Elements usr_login = doc.select("input[name=usr_login]");
        String usr_loginString = "";
        if (usr_login != null) {
            usr_loginString = usr_login.attr("value");
        } else {
            actionPorgress(false, pd);
            return null;

        }

        Elements id = doc.select("input[name=id]");
        String idString = "";
        if (id != null) {
            idString = id.attr("value");
        } else {
            actionPorgress(false, pd);
            return null;

        }

        Elements fname = doc.select("input[name=fname]");
        String fnameString = "";
        if (fname != null) {
            fnameString = fname.attr("value");
        } else {
            actionPorgress(false, pd);
            return null;

        }
        Elements referer = doc.select("input[name=referer]");
        String refererString = "";
        if (referer != null) {
            refererString = referer.attr("value");
        } else {
            actionPorgress(false, pd);
            return null;

        }
        Elements hash = doc.select("input[name=hash]");
        String hashString = "";
        if (hash != null) {
            hashString = hash.attr("value");
        } else {
            actionPorgress(false, pd);
            return null;

        }

        Elements imhumanId = doc.select("input[name=imhuman]");
        if (imhumanId != null) {
            imhuman = imhumanId.attr("value");
            imhuman=imhuman.replace(" ","+");
        } else {
            actionPorgress(false, pd);
            return null;

        }

        Document doc2;
        try {
            // This post sends no custom user agent or referrer.
            doc2 = Jsoup.connect(url)
                        .timeout(20000)
                        .data("op", opString)
                        .data("usr_login", usr_loginString)
                        .data("id", idString)
                        .data("fname", fnameString)
                        .data("referer", refererString)
                        .data("hash", hashString)
                        .data("imhuman", imhuman)
                        .parser(Parser.htmlParser())
                        .post();
        } catch (IOException e) {
            actionPorgress(false, pd);
            return null;
        }
        if (doc2 != null) {
            if (doc2.toString().contains("file:")) {
                Pattern pattern = Pattern.compile("file:\\s\"(.+?)\"");
                Matcher matcher = pattern.matcher(doc2.body().toString());
                while (matcher.find()) {
                    urll = matcher.group(1);
                    // Ends holding the last match in the reply, or stays empty when there is none.
                    urllCompleta=urll;
                }
            }
            actionPorgress(false, pd);
            return urllCompleta;
        }
        actionPorgress(false, pd);
        return null;
    }





}
