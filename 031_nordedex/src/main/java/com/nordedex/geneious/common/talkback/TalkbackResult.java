/*
 * Turns the server's XML reply to a submitted incident into flags, ids, text, and lists of
 * messages and errors. It renders the same data back as XML, or as an HTML-styled message for the
 * user. parse does not throw on unreadable or malformed input; it records the problem in errors,
 * so callers check hasErrors. The setters and adders return this, so calls can be chained.
 */
package com.nordedex.geneious.common.talkback;

import com.nordedex.geneious.common.Program;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Represents the immediate response given by the Talkback web server after receiving an incident.
 */
public class TalkbackResult {

    public boolean dontReportAgain = false;
    public String resolvedInVersion = null;
    public String knownWorkaround = null;
    /**
     * Null means the reply held no usable id; the getters report it as -1.
     */
    private Integer incidentId = null;
    private Integer groupId = null;
    public List messages = new LinkedList();
    public List errors = new LinkedList();
    /**
     * Reads only the root's direct children, by element name; the root's own name is not checked
     * and unknown elements are skipped. Repeated message and error elements each add an entry,
     * while a repeated single-value element keeps the last one read.
     */
    public static TalkbackResult parse(String xml) {
        SAXBuilder bld = new SAXBuilder();
        // do not resolve external entities or DTDs named in the response
        bld.setFeature("http://xml.org/sax/features/external-general-entities", false);
        bld.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        bld.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        TalkbackResult result = new TalkbackResult();
        try {
            Document doc = bld.build(new StringReader(xml));
            Element op = doc.getRootElement();
            for(Object obj : op.getChildren()) {
                Element e = (Element) obj;
                final String name = e.getName();
                final String content = e.getText();
                if("dontReportAgain".equals(name)) {
                    // Boolean.valueOf is true only for the text "true" in any case; anything else,
                    // empty text included, gives false.
                    result.setDontReportAgain(Boolean.valueOf(content));
                }
                else if("resolvedInVersion".equals(name)) {
                    result.setResolvedInVersion(content);
                }
                else if("incidentId".equals(name)) {
                    try {
                        // The text is not trimmed, so " 42" fails Integer.valueOf and leaves the
                        // id unset.
                        result.setIncidentId(Integer.valueOf(content));
                    }
                    catch(NumberFormatException e1) {
                        // ignore a malformed id
                    }
                }
                else if("groupId".equals(name)) {
                    try {
                        result.setGroupId(Integer.valueOf(content));
                    }
                    catch(NumberFormatException e1) {
                        // ignore a malformed id
                    }
                }
                else if("knownWorkaround".equals(name)) {
                    result.setKnownWorkaround(content);
                }
                else if("message".equals(name)) {
                    result.addMessage(content);
                }
                else if("error".equals(name)) {
                    result.addError(content);
                }
            }
        }
        catch(IOException e) {
            // The error quotes the whole raw reply.
            result.addError("Could not read response '" + xml + "'");
        }
        catch(JDOMException e) {
            result.addError("Could not parse response '" + xml + "'");
        }
        return result;
    }

    public TalkbackResult setDontReportAgain(boolean dontReportAgain) {
        this.dontReportAgain = dontReportAgain;
        return this;
    }

    public TalkbackResult setResolvedInVersion(String resolvedInVersion) {
        this.resolvedInVersion = resolvedInVersion;
        return this;
    }

    public TalkbackResult setKnownWorkaround(String knownWorkaround) {
        this.knownWorkaround = knownWorkaround;
        return this;
    }

    public TalkbackResult setIncidentId(int incidentId) {
        this.incidentId = incidentId;
        return this;
    }

    public TalkbackResult setGroupId(int groupId) {
        this.groupId = groupId;
        return this;
    }

    public TalkbackResult addMessage(String message) {
        messages.add(message);
        return this;
    }

    public TalkbackResult addError(String error) {
        errors.add(error);
        return this;
    }

    /**
     * Gives -1 when the reply had no valid id, so toMessage then shows "reference: -1".
     */
    public int getIncidentId() {
        return incidentId == null ? -1 : incidentId;
    }

    public int getGroupId() {
        return groupId == null ? -1 : groupId;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Null content gives an empty string, so absent values are left out of the XML; other content
     * is appended through its toString as is.
     */
    private String xmlElement(String elementName, Object content) {
        return content == null ? "" : "<" + elementName + ">" + content + "</" + elementName + ">";
    }

    /**
     * The flag is written as an empty element only when true, and omitted when false.
     */
    private String xmlFlag(String elementName, boolean value) {
        return value ? "<" + elementName + "/>" : "";
    }

    /**
     * The title is "Error" if any error exists, otherwise "Success". The body opens with a
     * sentence carrying the id, e.g. "Thank you for submitting this incident (reference: 42).",
     * then lists errors, an upgrade hint, the workaround and the server's messages, in that order.
     */
    public MessageWithSubject toMessage() {
        String title = hasErrors() ? "Error" : "Success";
        String refId = getIncidentId() + "";
        StringBuilder bodySb = new StringBuilder(hasErrors() ? "Error submitting incident (reference: " + refId + "):" : "Thank you for submitting this incident (reference: " + refId + ").");

        // This local list shadows the messages field, whose entries are copied in after the
        // others.
        List messages = new LinkedList();
        for(Object anError : errors) {
            messages.add("<b>Error</b>: " + anError);
        }
        // The upgrade hint appears only when VersionNumberUtilities.compare returns a negative
        // number for resolvedInVersion against the running Program version.
        if(resolvedInVersion != null && VersionNumberUtilities.compare(resolvedInVersion, Program.getVersion()) < 0) {
            String versionString = Program.getName() + " " + resolvedInVersion;
            messages.add("This error has been resolved in " + versionString + ". Nordedex recommends that you upgrade to " + versionString + " or later.");
        }
        if(knownWorkaround != null) {
            messages.add("You can avoid this problem as follows: " + knownWorkaround);
        }
        for(Object msg : this.messages) {
            messages.add(msg);
        }

        // With nothing to list, no list markup is added.
        if(!messages.isEmpty()) {
            bodySb.append("<ul class=\"noBullet\">");
            for(Object msg : messages) {
                bodySb.append("<li>").append(msg).append("</li>");
            }
            bodySb.append("</ul>");
        }
        return new MessageWithSubject(title, bodySb.toString());
    }

    /**
     * Writes elements in a fixed order: flag, version, workaround, ids, then each message and each
     * error.
     */
    public String toXml() {
        StringBuffer s = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        s.append("<").append("talkbackResult").append(">");
        s.append(xmlFlag("dontReportAgain", this.dontReportAgain));
        s.append(xmlElement("resolvedInVersion", this.resolvedInVersion));
        s.append(xmlElement("knownWorkaround", this.knownWorkaround));
        s.append(xmlElement("incidentId", this.incidentId));
        s.append(xmlElement("groupId", this.groupId));
        for(Object message : this.messages) {
            s.append(xmlElement("message", message));
        }
        for(Object error : this.errors) {
            s.append(xmlElement("error", error));
        }

        s.append("</").append("talkbackResult").append(">");
        return s.toString();
    }

    @Override
    public String toString() {
        // The string form is the XML form.
        return toXml();
    }
}
