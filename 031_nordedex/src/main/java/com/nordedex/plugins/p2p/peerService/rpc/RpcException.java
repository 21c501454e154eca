/*
 * Exception used by the RPC layer that can carry a throwable across the wire as XML. toXmlString
 * writes the class name, message, one element per stack frame and, recursively, the cause. fromXml
 * reads that shape back, builds the throwable by reflection through a (String, Throwable)
 * constructor and restores its stack trace. Neither public factory throws: any failure, including
 * a root exception that is not an RpcException, comes back wrapped in a new RpcException.
 */
package com.nordedex.plugins.p2p.peerService.rpc;

import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class RpcException extends Exception {

    private static final Logger log = Logger.getLogger(RpcException.class.getName());
    private static final long serialVersionUID = 1L;

    /**
     * Reads the next &lt;exception&gt; element and builds the throwable it describes.
     */
    @SuppressWarnings({"unchecked"})
    private static Throwable fromXml(XmlPullParser parser) throws Exception {
        // Parsing recurses through <cause>; on return the parser sits one event past the closing
        // </exception>, which lets the caller's skip loop go on to </cause>.
        Throwable cause = null;
        String message = null;
        List<StackTraceElement> stackElements = new ArrayList<StackTraceElement>();

        // check for root "<exception>" element
        while(!(parser.getEventType() == XmlPullParser.START_TAG && "exception".equals(parser.getName()))) parser.next();
        // The named class must be loadable through PluginUtilities and declare a public (String,
        // Throwable) constructor, otherwise getConstructor throws and the whole parse fails.
        Constructor constructor = PluginUtilities.getClass(parser.getAttributeValue(null, "class")).getConstructor(String.class, Throwable.class);

        // read child elements until "</exception>"
        while(!(parser.getEventType() == XmlPullParser.END_TAG && "exception".equals(parser.getName()))) {
            parser.next();
            // Only the first text event inside <message> is taken as the message.
            if(parser.getEventType() == XmlPullParser.START_TAG && "message".equals(parser.getName())) {
                parser.next();
                if(parser.getEventType() == XmlPullParser.TEXT) {
                    message = parser.getText();
                }
                while(!(parser.getEventType() == XmlPullParser.END_TAG && "message".equals(parser.getName()))) parser.next();
            } else if(parser.getEventType() == XmlPullParser.START_TAG && "stacktrace".equals(parser.getName())) {
                while(!(parser.getEventType() == XmlPullParser.END_TAG && "stacktrace".equals(parser.getName()))) {
                    parser.next();
                    if(parser.getEventType() == XmlPullParser.START_TAG && "element".equals(parser.getName())) {
                        // Each frame is parsed back from the StackTraceElement.toString form that
                        // toXmlString wrote.
                        stackElements.add(parseStackTraceElement(parser.nextText()));
                        while(!(parser.getEventType() == XmlPullParser.END_TAG && "element".equals(parser.getName()))) parser.next();
                    }
                }
            } else if(parser.getEventType() == XmlPullParser.START_TAG && "cause".equals(parser.getName())) {
                // Steps past <cause> so that the recursive call's first loop searches forward to
                // the nested <exception>.
                parser.next();
                cause = fromXml(parser);
                while(!(parser.getEventType() == XmlPullParser.END_TAG && "cause".equals(parser.getName()))) parser.next();
            }
        }
        parser.next();

        // The throwable gets the parsed message and cause; its frames are then replaced by the
        // recorded ones, dropping the trace of this reflective call.
        Throwable throwable = (Throwable)constructor.newInstance(message, cause);
        throwable.setStackTrace(stackElements.toArray(new StackTraceElement[stackElements.size()]));
        return throwable;
    }

    public static RpcException fromXmlString(String xml) {
        XmlPullParser parser = new MXParser();
        try {
            parser.setInput(new StringReader(xml));
            // Moves past START_DOCUMENT; fromXml then skips ahead to the first <exception>.
            parser.next();

            // If the root class is not RpcException, the ClassCastException is caught below like
            // any parse error.
            RpcException rpcException = (RpcException) RpcException.fromXml(parser);

            return rpcException;
        } catch (Exception e) {
            // The parse failure, not the remote exception, becomes the cause of the returned
            // RpcException, and the raw XML is logged.
            e.printStackTrace();
            log.severe(xml);
            return new RpcException(e);
        }
    }

    /**
     * Reads from a parser the caller has already positioned, leaving it one event past
     * </exception> on success.
     */
    public static RpcException fromXmlParser(XmlPullParser parser) {
        try {
            RpcException rpcException = (RpcException) RpcException.fromXml(parser);
            return rpcException;
        } catch (Exception e) {
            e.printStackTrace();
            log.severe(e.toString());
            return new RpcException(e);
        }
    }

    private static StackTraceElement parseStackTraceElement(String trace) {
        String[] splits = trace.split("[()]");
        String className = splits[0].substring(0, splits[0].lastIndexOf('.'));
        String methodName = splits[0].substring(splits[0].lastIndexOf('.')+1);
        String[] lines = splits[1].split(":");
        int lineNumber = -2;
        if(lines.length == 2) {
            lineNumber = Integer.valueOf(lines[1]);
        }
        return new StackTraceElement(className, methodName, lines[0], lineNumber);
    }

    private static String toXmlString(Throwable t) {
        StringBuilder xml = new StringBuilder();

        xml.append("<exception class=\"").append(t.getClass().getName()).append("\">\n");
        // A null message is written as an empty element, which fromXml reads back as null because
        // no text event follows.
        xml.append("\t<message>").append(t.getMessage() == null ? "" : t.getMessage()).append("</message>\n");
        xml.append("\t<stacktrace>\n");
        for(StackTraceElement stackTraceElement : t.getStackTrace()) {
            xml.append("\t\t<element>").append(stackTraceElement.toString()).append("</element>\n");
        }
        xml.append("\t</stacktrace>\n");
        // Each cause is nested as a complete <exception> inside <cause>, the shape fromXml
        // recurses into.
        if(t.getCause() != null) {
            xml.append("\t<cause>\n").append(toXmlString(t.getCause())).append("\n\t</cause>\n");
        }
        xml.append("</exception>");
        return xml.toString();
    }

    public RpcException() {
        super();
    }

    public RpcException(String s) {
        super(s);
    }

    public RpcException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public RpcException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Serializes this exception together with its whole cause chain for sending to a peer.
     */
    public String toXmlString() {
        return toXmlString(this);
    }
}
