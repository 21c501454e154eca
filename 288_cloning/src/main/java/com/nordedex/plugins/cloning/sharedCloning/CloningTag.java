/*
 * Represents a cloning input as a tag: either a placeholder with no document, or a reference to a
 * sequence or sequence-list document by URN. The document constructor derives the tag colour and a
 * label with the sequence count or length. XML round-tripping keeps only the placeholder flag, the
 * URN and the list flag. A tag restored from XML has no document until setUrn looks it up again,
 * which is why getDocument may return null.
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
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.Tag;
import com.nordedex.options.RestrictionCloningOptionsSource;

import java.awt.Color;

import javax.annotation.Nullable;

import org.jdom.Element;

/**
 * Represents a document that can be used in cloning, or a placeholder that has no document.
 */
public class CloningTag extends Tag implements RestrictionCloningOptionsSource {
    /**
     * Names of the XML child element and attributes written by toXML and read by the Element
     * constructor.
     */
    static final String DOCUMENT_URN = "documentUrn";
    static final String IS_LIST = "isList";
    static final String IS_PLACEHOLDER = "isPlaceholder";
    protected AnnotatedPluginDocument document;
    private URN urn;
    private final boolean isList;
    protected boolean selected;

    private final boolean isPlaceholder;

    // Creates a placeholder tag with no document.
    protected CloningTag() {
        // A placeholder has no URN or document, and is never a list.
        super();
        isPlaceholder = true;
        isList = false;
    }

    public CloningTag(AnnotatedPluginDocument document) {
        super(getColorForDocument(document), document.getName());
        isPlaceholder = false;
        this.document = document;
        urn = document.getURN();
        // List detection uses the document class, so any SequenceListDocument subtype counts as a
        // list and gets the list colour.
        isList = SequenceListDocument.class.isAssignableFrom(document.getDocumentClass());
        String description = document.getName();
        if(isList) {
            // Lists show their nucleotide sequence count and single documents their length, with
            // grouping separators, for example "Vector (2,686 bp)"; a non-integer length adds
            // nothing.
            description += String.format(" (%,d alternate sequences)", SequenceUtilities.getNumberOfSequences(document, SequenceDocument.Alphabet.NUCLEOTIDE));
        } else {
            Object length = document.getFieldValue(DocumentField.SEQUENCE_LENGTH);

            if(length instanceof Integer) {
                description += String.format(" (%,d bp)", length);
            }
        }
        setText(description);
    }

    protected static Color getColorForDocument(AnnotatedPluginDocument document) {
        if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
            return new Color(220, 213, 168);
        } else {
            return new Color(223, 223, 223);
        }
    }

    public boolean isList() {
        return isList;
    }

    public void setUrn(URN selectedUrn) throws DocumentOperationException {
        urn = selectedUrn;
        // Changing the URN also reloads the document through DocumentUtilities, keeping the two
        // fields in step.
        document = DocumentUtilities.getDocumentByURN(urn);
    }

    public URN getUrn() {
        return urn;
    }

    public boolean isPlaceholder() {
        return isPlaceholder;
    }

    public CloningTag(Element e) throws XMLSerializationException {
        super(e);
        isPlaceholder = "true".equals(e.getAttributeValue(IS_PLACEHOLDER));
        if(!isPlaceholder) {
            try {
                Element child;
                // A non-placeholder element must carry the URN child; a missing or malformed URN
                // becomes an XMLSerializationException.
                if((child = e.getChild(DOCUMENT_URN)) == null) {
                    throw new XMLSerializationException("no document URN");
                }
                urn = URN.fromXML(child);
            } catch (MalformedURNException e1) {
                throw new XMLSerializationException("invalid document URN", e1);
            }
            // The list attribute is written only when true, so a missing attribute reads as false.
            isList = "true".equals(e.getAttributeValue(IS_LIST));
        } else {
            urn = null;
            isList = false;
        }
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        if(isPlaceholder) {
            root.setAttribute(IS_PLACEHOLDER, "true");
        } else {
            // Only the URN is saved, not the document itself; a reloaded tag needs setUrn before
            // getDocument returns anything.
            root.addContent(urn.toXML(DOCUMENT_URN));
            if(isList) {
                root.setAttribute(IS_LIST, "true");
            }
        }
        return root;
    }

    @Nullable
    public AnnotatedPluginDocument getDocument() {
        return document;
    }

    public boolean isEnabled() {
        // Every tag reports itself enabled, placeholders included.
        return true;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
