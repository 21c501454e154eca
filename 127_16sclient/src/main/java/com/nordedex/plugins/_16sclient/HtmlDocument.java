/*
 * Wraps an HTML string as a Geneious plugin document whose toHTML returns it unchanged. To save,
 * the versioned toXML lets the superclass build its element and then appends the escaped HTML in a
 * child named by htmlElementName. fromXML restores the superclass state first, then reads and
 * unescapes that child.
 */
package com.nordedex.plugins._16sclient;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.Date;

import jebl.util.ProgressListener;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jdom.Element;

public class HtmlDocument extends AbstractPluginDocument{
    /**
     * toXML and fromXML share this name; if the child is absent, getChildText gives null,
     * unescapeXml passes it through, and html becomes null.
     */
    public static final String htmlElementName = "htmlDocumentHtml";

    private String html;

    public HtmlDocument(){
        //for XML serialization
    }

    public HtmlDocument(String html) {
        this(null, html);
    }

    public HtmlDocument(Date createdDate, String html) {
        super(createdDate);
        this.html = html;
    }

    public HtmlDocument(Date createdDate, URN parsedUrn, String html) {
        super(createdDate, parsedUrn);
        this.html = html;
    }

    @Override
    public String getName() {
        return "New HTML document";
    }

    @Override
    public String getDescription() {
        return "An HTML document";
    }

    @Override
    public String toHTML() {
        return html;
    }



    @Override
    public Element toXML() {
        // Serializes with the running Geneious major version and a listener that ignores progress.
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);

        // jdom already unescapes the element text, and unescapeXml then undoes the extra escaping
        // applied in toXML.
        html = StringEscapeUtils.unescapeXml(element.getChildText(htmlElementName));
    }


    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type) {
        // Version8_0 is returned for every support type.
        return Geneious.MajorVersion.Version8_0;
    }


    /**
     * Returns this document serialized as an element in the specified version, with the HTML content escaped.
     *
     * @param majorVersion     The  {@link com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion} of Geneious to serialize to
     * @param progressListener the {@link jebl.util.ProgressListener} to notify of progress
     * @return this class serialized in an element.
     */
    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element elem = super.toXML(majorVersion, progressListener);

        // This escaping sits on top of jdom's own text escaping: for example, <b> is stored as
        // &lt;b&gt;, and fromXML turns it back into <b>.
        String escapedHtml = StringEscapeUtils.escapeXml10(html);
        elem.addContent(new Element(htmlElementName).setText(escapedHtml));

        return elem;
    }
}
