/*
 * Static helpers for walking XMPP payloads with an XmlPull parser. Each read or expect method
 * checks the current event, throws if it is not the one wanted, and otherwise advances past it, so
 * calls can be chained to consume a fixed element layout. readSubtreeAsString instead rebuilds an
 * element and its children as an XML string, escaping text and attribute values.
 */
package com.nordedex.plugins.p2p.peerService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlPullParserUtilities {

    // must stay sorted for the binary search in escapeXml
    private final static char[] specialChars = {'\"', '&', '\'', '<', '>'};
    /**
     * Matched to specialChars by index: the character at position p is replaced by the sequence at
     * position p.
     */
    private final static String[] escapeSequences = {"&quot;", "&amp;", "&apos;", "&lt;", "&gt;"};

    private XmlPullParserUtilities() {

    }

    /**
     * Reads text from an xml node.  <node>text</node>
     *
     * @param parser xml pull parser
     * @return the text
     * @throws Exception
     */
    public static String readText(XmlPullParser parser) throws Exception {
        String text;
        int eventType = parser.getEventType();

        if(eventType == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.next();
        } else if(eventType == XmlPullParser.END_TAG) {
            // An empty element such as <node></node> reaches END_TAG directly; the parser is not
            // advanced, so the caller still consumes the closing tag.
            text = "";
        } else {
            // Any other event, such as a nested start tag, fails with an exception that carries no
            // message.
            throw new Exception();
        }

        return text;
    }

    /**
     * Reads a single start tag; for example, <node>.  Optionally return a collection of the node's attributes.
     * @param parser xml pull parser
     * @param attributes a collection of attributes
     * @return the tag name
     * @throws Exception
     */
    public static String readStartTag(XmlPullParser parser, Map attributes) throws Exception {
        int eventType = parser.getEventType();

        if(eventType != XmlPullParser.START_TAG) {
            throw new Exception(Integer.toString(eventType));
        }

        String tagName = parser.getName();

        // Attributes are copied only when a map is given; an entry already in the map under the
        // same name is overwritten.
        if(attributes != null) {
            for(int i = 0; i < parser.getAttributeCount(); i++)
                attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        // Advances past the start tag, so the parser sits on the node's first child or text.
        parser.next();

        return tagName;
    }

    public static void expectEvent(XmlPullParser parser, int expectedEventType) throws Exception {
        int eventType = parser.getEventType();

        if(eventType != expectedEventType)
            throw new Exception("expected " + expectedEventType + ", got " + eventType);

        parser.next();
    }

    public static void expectNamedEvent(XmlPullParser parser, int expectedEventType, String expectedName) throws Exception {
        int eventType = parser.getEventType();

        String name = parser.getName();

        // Both the event type and the name must match; the thrown message lists the expected and
        // actual pairs.
        if(eventType != expectedEventType || !name.equals(expectedName))
            throw new Exception("expected (" + expectedEventType + ", " + expectedName + "), got (" + eventType + ", " + name + ")");

        parser.next();
    }

    public static String readSubtreeAsString(XmlPullParser parser, boolean consumeStartTag) throws XmlPullParserException, IOException {
        StringBuffer tree = new StringBuffer();
        // Counts open elements; the loop stops once it returns to zero after the first element
        // closes.
        int depth = 0;
        int eventType = parser.getEventType();

        do {


            switch (eventType) {
            case XmlPullParser.START_TAG:
                
                int attributeCount = parser.getAttributeCount();
                tree.append('<').append(parser.getName());

                for(int i = 0; i < attributeCount; i++)
                        tree.append(" ").append(parser.getAttributeName(i)).append("=").append("\"").append(escapeXml(parser.getAttributeValue(i))).append("\"");

                tree.append(">");
                depth++;
                break;

            case XmlPullParser.END_TAG:
                tree.append("</").append(parser.getName()).append('>');
                depth--;
                // An end tag with no matching start, as when the method is called on a closing
                // tag, drives depth below zero and fails.
                if(depth < 0)
                    throw new XmlPullParserException("not properly nested elements");
                
                break;

            case XmlPullParser.TEXT:
                    // Text is escaped, so that a<b is written as a&lt;b and the result stays
                    // well-formed XML.
                    tree.append(escapeXml(parser.getText()));
                break;
            }

            // When depth is back at zero, the parser moves past the final closing tag only if
            // consumeStartTag is true; otherwise it stays on that closing tag.
            if(depth > 0 || consumeStartTag)
                eventType = parser.next();

        } while(depth > 0);

        return tree.toString();
    }

    private static String escapeXml(CharSequence input)
    {
        StringBuilder result = new StringBuilder();
        for (int c = 0; c < input.length(); c++)
        {
            // binarySearch needs specialChars sorted by char value; a non-negative index means the
            // character must be escaped, so '&' at index 1 becomes &amp;.
            int p = Arrays.binarySearch(specialChars, input.charAt(c));
            if(p >= 0)
                result.append(escapeSequences[p]);
            else
                result.append(input.charAt(c));
        }
        return result.toString();
    }
}
