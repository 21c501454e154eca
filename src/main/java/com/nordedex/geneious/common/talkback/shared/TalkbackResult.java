/*
 * Holds the outcome of submitting an incident report and converts it to and from a small XML form,
 * and into a user-facing HTML message. fromXmlString builds an instance by reading each child of
 * the root element through the chained setters and adders. toXmlString writes the same element
 * names back, so text written by one side can be read by the other. Ids are kept as nullable
 * Integers, so an unset id is left out of the XML and reads back as -1. Equality and hashing both
 * compare the XML form.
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

public class TalkbackResult {

    /**
     * Written as an empty flag element only when true; reading treats the element's mere presence
     * as true, whatever its text.
     */
    private boolean dontReportAgain = false;
    private String resolvedInVersion = null;
    private String knownWorkaround = null;
    /**
     * Null means not set: the element is omitted from the XML and getIncidentId returns -1.
     */
    private Integer incidentId = null;
    private Integer groupId = null;

    /**
     * Kept in insertion order; toXmlString writes them in that order, so equality depends on the
     * order too.
     */
    private final List<String> messages = new LinkedList<String>();
    private final List<String> errors = new LinkedList<String>();


    public TalkbackResult() {
    }

    /**
     * Read failures never escape as exceptions: on an I/O or parse failure the build throws before
     * the loop runs, so the result holds only one error quoting the raw input, and callers check
     * hasError instead of catching.
     */
    public static TalkbackResult fromXmlString(String xml) {
        SAXBuilder builder = new SAXBuilder();
        // External general and parameter entities and external DTD loading are switched off, so
        // parsing uses only the text passed in.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        TalkbackResult talkbackResult = new TalkbackResult();
        try {
            Document resultDoc = builder.build(new StringReader(xml));
            // Only direct children of the root are read and unknown names are skipped; a repeated
            // single-value element overwrites the earlier one, while repeated message or error
            // elements all accumulate.
            for(Object o : resultDoc.getRootElement().getChildren()) {
                Element element = (Element)o;
                String elementName = element.getName();
                String contents = element.getText();
                if("dontReportAgain".equals(elementName)) {
                    talkbackResult.setDontReportAgain(true);
                }
                else if("resolvedInVersion".equals(elementName)) {
                    talkbackResult.setResolvedInVersion(contents);
                }
                else if("incidentId".equals(elementName)) {
                    try {
                        // Integer.valueOf rejects whitespace and non-digits, so text such as " 42"
                        // throws and the id stays unset, reading back as -1.
                        talkbackResult.setIncidentId(Integer.valueOf(contents));
                    }
                    catch(NumberFormatException e) {
                        // a malformed id is ignored
                    }
                }
                else if("groupId".equals(elementName)) {
                    try {
                        talkbackResult.setGroupId(Integer.valueOf(contents));
                    }
                    catch(NumberFormatException e) {
                        // a malformed id is ignored
                    }
                }
                else if("knownWorkaround".equals(elementName)) {
                    talkbackResult.setKnownWorkaround(contents);
                }
                else if("message".equals(elementName)) {
                    talkbackResult.addMessage(contents);
                }
                else if("error".equals(elementName)) {
                    talkbackResult.addError(contents);
                }
            }
        } catch (IOException e) {
            talkbackResult.addError("Could not read response '"+xml+"'");
        } catch (JDOMException e) {
            talkbackResult.addError("Could not parse response '"+xml+"'");
        }

        return talkbackResult;
    }

    /**
     * Each setter and adder returns this so that calls can be chained.
     */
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

    /**
     * The int is boxed, so once an id is set this class offers no way back to unset.
     */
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
     * @return The id of the submitted incident, or -1 if none was set
     */
    public int getIncidentId() {
        // Unboxes the stored id; for example, a result parsed without an incidentId element
        // returns -1.
        return incidentId == null ? -1 : incidentId;
    }

    /**
     * @return The id of the duplicate group, or -1 if none was set
     */
    public int getGroupId() {
        return groupId == null ? -1 : groupId;
    }

    public boolean hasError() {
        return !errors.isEmpty();
    }

    public List<String> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    public List<String> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    private String xmlElement(String name, Object value) {
        // A null value yields an empty string, which is how unset fields drop out of the XML.
        return value == null ? "" : "<"+name+">"+value+"</"+name+">";
    }

    private String xmlFlag(String name, boolean isPresent) {
        return isPresent ? ("<"+name+"/>") : "";
    }

    public MessageWithSubject toMessageWithSubject() {
        // An unset id shows in the text as reference -1. List items come in a fixed order: errors,
        // then the resolved-version notice, then the workaround, then plain messages.
        String subject = hasError() ? "Error" : "Success";
        String referenceString = getIncidentId()+"";
        StringBuilder messageBuilder = new StringBuilder(
                hasError() ?
                        "Error submitting incident (reference: "+referenceString+"):" :
                        "Thank you for submitting this incident (reference: "+referenceString+")."
        );
        List<String> allMessages = new LinkedList<String>();
        for(String error : errors) {
            allMessages.add("<b>Error</b>: "+error);
        }
        if(resolvedInVersion != null) {
            String latestVersionName = "Geneious "+resolvedInVersion;
            allMessages.add("This error has been resolved in "+latestVersionName+". Nordedex recommends that you upgrade to "+latestVersionName+" or later.");
        }
        if(knownWorkaround != null) allMessages.add("You can avoid this problem as follows: "+knownWorkaround);
        for(String message : messages) {
            allMessages.add(message);
        }
        // The list markup is only appended when at least one item exists, so a bare success leaves
        // just the thank-you sentence.
        if(!allMessages.isEmpty()) {
            messageBuilder.append("<ul class=\"noBullet\">");
            for(String message : allMessages) {
                messageBuilder.append("<li>").append(message).append("</li>");
            }
            messageBuilder.append("</ul>");
        }
        return new MessageWithSubject(subject, messageBuilder.toString());
    }

    public String toXmlString() {

        // Fields go out in a fixed order, so two results with the same contents give identical
        // strings, which equals and hashCode rely on.
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        sb.append("<talkbackResult>");
        sb.append(xmlFlag("dontReportAgain", dontReportAgain));
        sb.append(xmlElement("resolvedInVersion", resolvedInVersion));
        sb.append(xmlElement("knownWorkaround", knownWorkaround));
        sb.append(xmlElement("incidentId", incidentId));
        sb.append(xmlElement("groupId", groupId));
        for(String message : messages) {
            sb.append(xmlElement("message", message));
        }
        for(String error : errors) {
            sb.append(xmlElement("error", error));
        }
        sb.append("</talkbackResult>");
        return sb.toString();
    }

    @Override
    public String toString() {
        return toXmlString();
    }

    @Override
    public int hashCode() {
        // Derived from the same XML text that equals compares, so equal results always share a
        // hash code.
        return toXmlString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof TalkbackResult)) return false;
        TalkbackResult t = (TalkbackResult)obj;
        return toXmlString().equals(t.toXmlString());
    }
}
