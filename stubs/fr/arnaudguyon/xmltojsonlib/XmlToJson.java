// Stand-in for the XmlToJson library (fr.arnaudguyon.xmltojsonlib): converts an XML text to an
// org.json JSONObject with Android's XmlPullParser.
package fr.arnaudguyon.xmltojsonlib;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The root element is the top key. An element with child elements or attributes is an object whose
 * keys are the attribute and child names; two or more children of one name become an array; text
 * beside child elements goes under "content". An element with only text (or none) is its text, trimmed,
 * "" when empty. Every value is a String.
 */
public class XmlToJson {

    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    /** The converted document, or null when the XML could not be parsed. */
    public JSONObject toJson() {
        return json;
    }

    public static class Builder {

        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        public XmlToJson build() {
            try {
                return new XmlToJson(convert(xml));
            } catch (Exception e) {
                return new XmlToJson(null);
            }
        }
    }

    private static class Element {
        final String name;
        final JSONObject fields = new JSONObject();
        final StringBuilder text = new StringBuilder();

        Element(String name) {
            this.name = name;
        }

        Object value() throws JSONException {
            String content = text.toString().trim();
            if (fields.length() == 0) return content;
            if (!content.isEmpty()) add(fields, "content", content);
            return fields;
        }
    }

    private static JSONObject convert(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        Deque<Element> open = new ArrayDeque<>();
        JSONObject result = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                Element element = new Element(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    add(element.fields, parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                open.push(element);
            } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                open.peek().text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                Element element = open.pop();
                if (open.isEmpty()) {
                    result = new JSONObject();
                    result.put(element.name, element.value());
                } else {
                    add(open.peek().fields, element.name, element.value());
                }
            }
        }
        return result;
    }

    /** Puts value under name; a second value of that name turns the entry into an array. */
    private static void add(JSONObject fields, String name, Object value) throws JSONException {
        Object before = fields.opt(name);
        if (before == null) {
            fields.put(name, value);
        } else if (before instanceof JSONArray) {
            ((JSONArray) before).put(value);
        } else {
            fields.put(name, new JSONArray().put(before).put(value));
        }
    }
}
