/*
 * A tag that stands for either a sequence document or an empty placeholder, and can write itself
 * to XML and rebuild itself from XML. Document tags record the document's URN, whether it is a
 * sequence list, a colour and a tooltip with the sequence count or length; placeholders carry none
 * of these. After loading from XML only the URN is set, and the document stays null until
 * setDocumentUrn looks it up. Selection and flag state are plain fields that isHighlighted
 * combines.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.Tag;
import com.nordedex.options.TagState;

import java.awt.Color;

import javax.annotation.Nullable;

import org.jdom.Element;

/**
 * An extension of tag to support serialization of documents
 */
public class CloningTag extends Tag implements TagState {

    /**
     * Name of the child element that holds the URN. The two keys below are attribute names on the
     * root element.
     */
    static final String DOCUMENT_URN_KEY = "documentUrn";

    static final String IS_LIST_KEY = "isList";
    static final String IS_PLACEHOLDER_KEY = "isPlaceholder";

    /**
     * Null for placeholders and for tags read from XML until setDocumentUrn is called.
     */
    protected AnnotatedPluginDocument document;
    private URN urn;
    private final boolean listDocument;
    protected boolean selected;
    private final boolean placeholder;
    protected boolean flagged;

    /**
     * The only constructor that creates a placeholder; subclasses use it.
     */
    protected CloningTag() {
        super();
        this.placeholder = true;
        listDocument = false;
    }

    public CloningTag(AnnotatedPluginDocument document) {
        super(documentColor(document), document.getName());
        placeholder = false;
        this.document = document;
        this.urn = document.getURN();
        // True when the document class is SequenceListDocument or a subtype, which also selects
        // the colour and tooltip style.
        listDocument = SequenceListDocument.class.isAssignableFrom(document.getDocumentClass());
        String tooltip = document.getName();
        if(listDocument) {
            // %,d adds grouping separators, giving for example "Name (1,234 alternate sequences)".
            String numberAlternates = String.format(" (%,d alternate sequences)", SequenceUtilities.getNumberOfSequences(document, SequenceDocument.Alphabet.NUCLEOTIDE));
            tooltip += numberAlternates;
        }else {
            // Length is added only when the field holds an Integer; otherwise the tooltip is just
            // the name.
            Object value = document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
            if(value instanceof Integer) {
                String lengthDescription = String.format(" (%,d bp)", (Integer)value);
                tooltip += lengthDescription;
            }
        }
        setTooltip(tooltip);
    }

    /**
     * List documents get a two-colour tan pair, and other documents a grey built from a single
     * 223,223,223 value.
     */
    protected static Color documentColor(AnnotatedPluginDocument document) {
        return (SequenceListDocument.class.isAssignableFrom(document.getDocumentClass()))
                ? new UI.ThemeInvertedColor(new Color(220, 213, 168), new Color(120, 113, 68))
                : new UI.ThemeInvertedColor(223, 223, 223);
    }

    public boolean isListDocument() {
        return listDocument;
    }

    /**
     * The URN is assigned before the lookup, so if the lookup throws, the new URN is kept and the
     * document keeps its previous value.
     */
    public void setDocumentUrn(URN urn) throws DocumentOperationException {
        this.urn = urn;
        this.document = DocumentUtilities.getDocumentByURN(this.urn);
    }

    public URN getDocumentUrn() {
        return urn;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    /**
     * Unmarshall from XML
     *
     * @param element
     * @throws XMLSerializationException If the XML element does not contain the required fields
     */
    public CloningTag(Element element) throws XMLSerializationException {
        super(element);
        // Only the exact attribute text "true" marks a placeholder; a missing attribute means a
        // document tag.
        placeholder = "true".equals(element.getAttributeValue(IS_PLACEHOLDER_KEY));
        if(!placeholder) {
            try {
                Element documentIdChild = element.getChild(DOCUMENT_URN_KEY);
                // A document tag without a URN child fails to load, and a malformed URN is
                // rethrown wrapped in XMLSerializationException.
                if(documentIdChild == null) throw new XMLSerializationException("no document URN");
                urn = URN.fromXML(documentIdChild);
            } catch (MalformedURNException e) {
                throw new XMLSerializationException("invalid document URN", e);
            }

            listDocument = "true".equals(element.getAttributeValue(IS_LIST_KEY));
        }else {
            urn = null;
            listDocument = false;
        }
    }

    @Override
    public Element toXML() {
        // Placeholders write only their attribute. The list attribute is written only when true,
        // which the constructor reads back as false when absent.
        Element root = super.toXML();
        if(placeholder) {
            root.setAttribute(IS_PLACEHOLDER_KEY, "true");
        }else {
            root.addContent(urn.toXML(DOCUMENT_URN_KEY));
            if(listDocument) {
                root.setAttribute(IS_LIST_KEY, "true");
            }
        }
        return root;
    }

    @Nullable
    public AnnotatedPluginDocument getDocument() {
        return document;
    }

    public boolean isEditable() {
        return true;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * True when either the selected or the flagged field is set.
     */
    public boolean isHighlighted() {
        return isSelected() || isFlagged();
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
