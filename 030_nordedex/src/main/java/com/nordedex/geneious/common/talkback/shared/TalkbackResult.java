/*
 * Holds the reply to a submitted incident: a do-not-report-again flag, the version where the
 * problem was resolved, a workaround, incident and group ids, and lists of messages and errors.
 * fromXmlString reads the direct children of the XML root by element name into a new instance, and
 * toXmlString writes the same fields back out. toMessageWithSubject turns the fields into an HTML
 * message for the user. equals and hashCode both compare the serialized XML, so two results are
 * equal only when every field and the order of both lists match.
 */
package com.nordedex.geneious.common.talkback.shared;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Result of submitting a talkback incident, convertible to and from XML.
 */
public class TalkbackResult {

    /**
     * Serialized as an empty element only when true, so a false flag leaves no trace in the XML.
     */
    private boolean dontReportAgain = false;

    private String resolvedInVersion = null;
    private String knownWorkaround = null;

    /**
     * Boxed so that "never set" (null) can be told apart from a real id; the getters map null to
     * -1.
     */
    private Integer incidentId = null;
    private Integer groupId = null;

    private final List<String> messages = new LinkedList<String>();
    private final List<String> errors = new LinkedList<String>();

    public static TalkbackResult fromXmlString(String xml) {
        SAXBuilder builder = new SAXBuilder();
        // Turns off resolution of external general and parameter entities, so entity references in
        // the response are not fetched while it is parsed.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        TalkbackResult result = new TalkbackResult();
        try {
            Document doc = builder.build(new StringReader(xml));
            Element root = doc.getRootElement();
            // Only direct children of the root are read, and unknown names are skipped. Repeated
            // message or error elements append in document order; for repeated scalar elements the
            // last one wins.
            List children = root.getChildren();
            for (Object child : children) {
                Element childElement = (Element) child;
                String childName = childElement.getName();
                String text = childElement.getText();
                if ("dontReportAgain".equals(childName)) {
                    // The flag is set by the element's presence alone and its text is ignored,
                    // which matches the empty element xmlFlag writes.
                    result.setDontReportAgain(true);
                } else if ("resolvedInVersion".equals(childName)) {
                    result.setResolvedInVersion(text);
                } else if ("incidentId".equals(childName)) {
                    try {
                        // Non-numeric text such as "abc" throws here and leaves the id null, so
                        // getIncidentId later returns -1.
                        result.setIncidentId(Integer.valueOf(text));
                    } catch (NumberFormatException e) {
                        // Parse exception, ignore and carry on
                    }
                } else if ("groupId".equals(childName)) {
                    try {
                        result.setGroupId(Integer.valueOf(text));
                    } catch( NumberFormatException ex ) {
                        // Parse exception, ignore and carry on
                    }
                } else if ( "knownWorkaround".equals( childName ) ) {
                    result.setKnownWorkaround( text );
                } else if ("message".equals(childName)) {
                    result.addMessage(text);
                } else if ("error".equals(childName)) {
                    result.addError(text);
                }
            }
        } catch (IOException e) {
            // When reading or parsing fails, no fields are set; the result holds only this error,
            // with the raw response embedded, so hasError() is true.
            result.addError("Could not read response '"+xml+"'");

        } catch (JDOMException e) {
            result.addError("Could not parse response '"+xml+"'");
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

    public TalkbackResult setGroupId( int groupId ) {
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

    public int getIncidentId() {
        // Returns -1 when no id was set or parsed.
        return incidentId == null ? -1 : incidentId;
    }

    public int getGroupId() {
        return groupId == null ? -1 : groupId;
    }

    public boolean hasError() {
        return !errors.isEmpty();
    }

    public List<String> getMessages() {
        // A read-only view of the live list: callers cannot add through it, but later addMessage
        // calls still show up in it.
        return Collections.unmodifiableList(messages);
    }

    public List<String> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    private String xmlElement(String name, Object value) {
        // A null value yields an empty string, so unset fields are left out of the XML. The value
        // is inserted through its toString with no escaping step here.
        return value == null ? "" : "<"+name+">"+value+"</"+name+">";
    }

    private String xmlFlag(String name, boolean flag) {
        // Writes a self-closing element when true and nothing when false.
        return flag ? "<"+name+"/>" : "";
    }

    /**
     * Creates a message in the form the user will see after talkback
     *
     * @return a MessageWithSubject based on this TalkbackResult
     */
    public MessageWithSubject toMessageWithSubject() {
        // Only errors decide the subject; messages alone still count as a success.
        String subject = hasError() ? "Error" : "Success";
        // With no id set this reads "-1". For example, id 42 with no errors gives "Thank you for
        // submitting this incident (reference: 42)."
        String referenceNumber = ""+getIncidentId();
        StringBuilder message = new StringBuilder(hasError() ? "Error submitting incident (reference: "+ referenceNumber+"):" : "Thank you for submitting this incident (reference: "+referenceNumber+").");

        // Items go in a fixed order: each error, then the resolved-version note, then the
        // workaround, then each message.
        List<String> html = new LinkedList<String>();
        for (String error : errors) {
            html.add("<b>Error</b>: " + error);
        }

        if (resolvedInVersion != null) {
            String versionToUpgradeTo = "Geneious " + resolvedInVersion;
            html.add("This error has been resolved in " + versionToUpgradeTo + ". Northwind Genomics recommends that you upgrade to " + versionToUpgradeTo + " or later.");
        }

        if (knownWorkaround != null) {
            html.add("You can avoid this problem as follows: " + knownWorkaround);
        }
        
        for (String object : messages) {
            html.add(object);
        }

        // The list markup is appended only when there is at least one item, so a bare success
        // gives just the thank-you sentence.
        if(!html.isEmpty()) {
            message.append("<ul class=\"noBullet\">");
            for (String item : html) {
                message.append("<li>").append(item).append("</li>");
            }
            message.append("</ul>");
        }

        return new MessageWithSubject(subject, message.toString() );
    }

    public String toXmlString() {
        // Fields are written in a fixed order. This matters for equals and hashCode, which compare
        // the strings, while fromXmlString accepts the elements in any order.
        StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        result.append("<talkbackResult>");
        result.append(xmlFlag("dontReportAgain", dontReportAgain));
        result.append(xmlElement("resolvedInVersion", resolvedInVersion));
        result.append(xmlElement("knownWorkaround", knownWorkaround));
        result.append(xmlElement("incidentId", incidentId));
        result.append(xmlElement("groupId", groupId));
        for (String message : messages) {
            result.append(xmlElement("message", message));
        }
        for (String error : errors) {
            result.append(xmlElement("error", error));
        }
        result.append("</talkbackResult>");
        return result.toString();
    }

    @Override
    public String toString() {
        return toXmlString();
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals because both are derived from the same toXmlString output.
        return toXmlString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof TalkbackResult)) {
            return false;
        }
        TalkbackResult how = (TalkbackResult)obj;
        // Two results built from the same fields and list contents serialize alike and so compare
        // equal.
        return toXmlString().equals(how.toXmlString());
    }
}
