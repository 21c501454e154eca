/*
 * Provides static helpers for reading with an XML pull parser and turning elements back into text.
 * Each read or expect helper first checks the parser's current event. On a match it advances one
 * step, and on a mismatch it throws without advancing. serializeElement rebuilds an element's
 * markup, escaping text and attribute values through the sorted table of special characters.
 */
package com.nordedex.plugins.p2p.peerService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlUtilities {
    // sorted, for binary search
    private static final char[] specialChars = {'\"', '&', '\'', '<', '>'};
    /**
     * Matched to specialChars by index, so the two arrays must change together; specialChars must
     * stay in ascending char order (34, 38, 39, 60, 62) for the binary search in escape.
     */
    private static final String[] escapeEntities = {"&quot;", "&amp;", "&apos;", "&lt;", "&gt;"};

    private XmlUtilities() { }

    /**
     * On TEXT it returns the text and advances. On END_TAG it returns "" without advancing, so
     * with an empty element the caller still consumes the end tag. Any other event throws.
     */
    public static String readText(XmlPullParser parser) throws Exception {
        int event = parser.getEventType();
        if(event == XmlPullParser.TEXT) {
            String text = parser.getText();
            parser.next();
            return text;
        }
        else if(event == XmlPullParser.END_TAG) {
            return "";
        }
        else {
            throw new Exception();
        }
    }
    /**
     *
     * @return the String name of the start tag; its attributes are put into the map (if attributes != null).
     */
    public static String readStartTag(XmlPullParser parser, Map<String, String> attributes) throws Exception {
        // A non-start event throws with the numeric event type as the message. On success the
        // parser is left on the event after the start tag.
        int event = parser.getEventType();
        if(event == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if(attributes != null) {
                for(int i = 0; i < parser.getAttributeCount(); i++) {
                    attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
            }
            parser.next();
            return name;
        }
        throw new Exception(Integer.toString(event));
    }

    public static void expectEvent(XmlPullParser parser, int expectedEvent) throws Exception {
        int event = parser.getEventType();
        if(event != expectedEvent) {
            throw new Exception("expected " + expectedEvent + ", got " + event);
        }
        parser.next();
    }

    /**
     * Both the event type and the tag name must match before the parser advances.
     */
    public static void expectEventNamed(XmlPullParser parser, int expectedEvent, String expectedName) throws Exception {
        int event = parser.getEventType();
        String name = parser.getName();
        if((event != expectedEvent) || ! (name.equals(expectedName))) {
            throw new Exception("expected (" + expectedEvent + ", " + expectedName + "), got (" + event + ", " + name + ")");
        }
        parser.next();
    }

    /**
     * Serializes the element at the parser's current event back to XML text.
     * This advances the parser.
     */
    public static String serializeElement(XmlPullParser parser, boolean endAtClosed) throws XmlPullParserException, IOException {
        // Depth counts open tags, and the loop runs until it returns to zero. Example: starting on
        // <a x="1"> with text hi gives START (depth 1), TEXT, END (depth 0) and returns <a
        // x="1">hi</a>. The parser then rests on the closing tag unless endAtClosed is true, in
        // which case it moves one event further. Started on TEXT, a single pass returns just the
        // escaped text.
        StringBuffer sb = new StringBuffer();

        int depth = 0;
        int event = parser.getEventType();
        do {
            switch(event) {
                case XmlPullParser.START_TAG: {
                    int addC = parser.getAttributeCount();
                    // Empty elements come out as a start and end tag pair, never self-closed.
                    sb.append('<').append(parser.getName());
                    for(int i = 0; i < addC; i++) {
                        sb.append(" ").append(parser.getAttributeName(i)).append("=");
                        sb.append("\"").append(escape(parser.getAttributeValue(i))).append("\"");
                        }
                    sb.append(">");
                    depth++;
                    break;
                }
                case XmlPullParser.END_TAG: {
                    sb.append("</").append(parser.getName()).append('>');
                    depth--;
                    // Negative depth means the walk began on an END_TAG or met more end tags than
                    // start tags.
                    if (depth < 0) {
                       throw new XmlPullParserException("not properly nested elements");     
                    }
                    break;
                    }
                case XmlPullParser.TEXT:
                    sb.append(escape(parser.getText()));
                    break;
                default:
                    break;
            }
            if(depth > 0 || endAtClosed) {
                event = parser.next();
            }
        } while (depth > 0);
        return sb.toString();
    }

    /**
     * Checks each character against the sorted specialChars and replaces a hit with the entity at
     * the same index.
     */
    private static String escape(CharSequence src) {
        StringBuilder escaped = new StringBuilder();
        for(int i = 0; i < src.length(); i++) {
            int loc = Arrays.binarySearch(specialChars, src.charAt(i));
            if(loc >= 0) {
                // For example, '<' becomes "&lt;", so "a<b" is written as "a&lt;b".
                escaped.append(escapeEntities[loc]);
            }
            else {
                escaped.append(src.charAt(i));
            }
        }

        return escaped.toString();
    }
}
