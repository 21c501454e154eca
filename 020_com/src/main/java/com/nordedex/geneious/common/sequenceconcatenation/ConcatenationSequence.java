/*
 * Presents an ordered series of sequence documents as one sequence. The parts array is the single
 * source of truth: the residues, length and char sequence are recomputed from the part documents
 * on every call. Annotations come from a ConcatenationData built from the parts. Parts are created
 * in one of three ways: from plain sequences with running offsets, from annotated documents
 * through ConcatenatedSequenceBuilder, or from XML. Each path sets annotationData only after the
 * parts are in place, because ConcatenationData reads the parts and the total length.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentCollection;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.XmlUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class ConcatenationSequence extends DocumentCollection implements SequenceDocument {

    /**
     * Holds one entry per joined sequence, in order; a circular build over the origin has one
     * entry more than its input documents.
     */
    private ConcatenatedSequence[] parts;
    private boolean circular;
    /**
     * True only for a circular concatenation whose parts include the extra entry over the origin;
     * it decides whether ConcatenationData gets the total length or -1.
     */
    private boolean wasOverOrigin;
    private String nameOfSequenceOverOrigin;

    /**
     * Creates a ConcatenationSequence whose source documents are some original, non-concatenated documents
     *
     * @param documents        The SequenceDocuments that were concatenated
     * @param name             The name of this document
     * @param description      The description of this document
     */
    protected ConcatenationSequence(SequenceDocument[] documents, String name, String description) {
        parts = new ConcatenatedSequence[documents.length];

        // Each part starts where the previous one ended: lengths 100, 50 and 30 give offsets 0,
        // 100 and 150.
        int offset = 0;
        for(int i=0; i < documents.length; i++) {
            parts[i] = new ConcatenatedSequence(offset, documents[i], 0, 0, Collections.<SequenceAnnotation>emptyList());
            offset += documents[i].getSequenceLength();
        }

        circular = false;
        wasOverOrigin = false;
        nameOfSequenceOverOrigin = null;

        try {
            // Nothing built here is circular, so -1 is always passed in place of a length.
            annotationData = new ConcatenationData(
                    parts,
                    wasOverOrigin ? getSequenceLength() : -1,
                    null,
                    circular,
                    ProgressListener.EMPTY
            );
        } catch (DocumentOperationException e) {
            // probably can't cancel since we are supplying a ProgressListener.EMPTY
            throw new RuntimeException(e);
        }

        setFieldValue("name", name);
        setFieldValue("description", description);
    }

    protected ConcatenationSequence(AnnotatedPluginDocument[] documents, boolean circular, int indexOfSequenceToUseFirst) throws DocumentOperationException {
        // Each source is registered as a referenced document, which fromXML falls back on when no
        // parts were stored.
        for (AnnotatedPluginDocument document : documents) {
            addReferencedDocument(document);
        }
        this.parts = ConcatenatedSequenceBuilder.buildParts(documents, indexOfSequenceToUseFirst, circular, ProgressListener.EMPTY);
        this.circular = circular;
        // A part count one above the document count, such as 4 parts for 3 documents, is what
        // marks wasOverOrigin.
        wasOverOrigin = parts.length == documents.length + 1;

        String name = DocumentUtilities.getUniqueNameForDocument("Concatenated sequences");
        String description = "Concatenation of " + documents.length + " sequences";
        setFieldValue("name", name);
        setFieldValue("description", description);

        // -1 means no origin sequence was picked, so no origin name is kept.
        if (indexOfSequenceToUseFirst == -1) {
            nameOfSequenceOverOrigin = null;
        } else {
            nameOfSequenceOverOrigin = documents[indexOfSequenceToUseFirst].getName();
        }

        // Built after the parts are set, because getSequenceLength reads them; unlike in the first
        // constructor, a failure here is passed on as DocumentOperationException.
        annotationData = new ConcatenationData(parts, wasOverOrigin ? getSequenceLength() : -1, nameOfSequenceOverOrigin, circular, ProgressListener.EMPTY);
    }

    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>();
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    /**
     * Leaves every field at its default, including circular as false, for fromXML to fill.
     */
    public ConcatenationSequence() {
        // Constructor for de-serialization
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();

        Element concatenatedParts = new Element("concatenatedSequences");
        for(ConcatenatedSequence part : parts) {
            concatenatedParts.addContent(part.toXML());
        }
        root.addContent(concatenatedParts);

        // Circular settings are written only for circular sequences, and the origin name only when
        // the join ran over the origin; fromXML relies on this, taking the presence of
        // wasOverOrigin as the circular flag.
        if(circular) {
            XmlUtilities.addChildElement(root, "wasOverOrigin", ""+wasOverOrigin);
            if(wasOverOrigin) {
                XmlUtilities.addChildElement(root, "nameOfSequenceOverOrigin", nameOfSequenceOverOrigin);
            }
        }

        return root;
    }

    @Override
    public void fromXML(Element root) throws XMLSerializationException {
        super.fromXML(root);

        Element concatenatedParts = root.getChild("concatenatedSequences");
        if(concatenatedParts != null) {
            List partElements = concatenatedParts.getChildren();
            parts = new ConcatenatedSequence[partElements.size()];
            for(int i=0; i < parts.length; i++) {
                parts[i] = new ConcatenatedSequence();
                parts[i].fromXML((Element)partElements.get(i));
            }
        } else {
            // No stored parts: rebuild them from the referenced sequence documents
            List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
            // References whose document is not loaded or is not a sequence are skipped, and the
            // rebuilt parts get running offsets and no overhangs.
            for(AnnotatedPluginDocument document: getReferencedDocuments()) {
                PluginDocument pluginDocument = document.getDocumentOrNull();
                if(DocumentType.isSequence(pluginDocument)) {
                    documents.add((SequenceDocument)pluginDocument);
                }
            }
            parts = new ConcatenatedSequence[documents.size()];

            int offset = 0;
            for(int i=0; i < documents.size(); i++) {
                parts[i] = new ConcatenatedSequence(offset, documents.get(i), 0, 0, Collections.<SequenceAnnotation>emptyList());
                offset += documents.get(i).getSequenceLength();
            }
        }
        String temp = root.getChildText("wasOverOrigin");
        // When the element is absent, a newly made object keeps circular and wasOverOrigin at
        // false.
        if(temp != null) {
            circular = true;
            wasOverOrigin = "true".equals(temp);
        }

        // This is null when the element is absent, which is what linear joins and circular joins
        // not over the origin write.
        nameOfSequenceOverOrigin = root.getChildText("nameOfSequenceOverOrigin");
        try {
            // Rebuilt only after all other fields are read; a failure is wrapped as
            // XMLSerializationException.
            annotationData = new ConcatenationData(parts, wasOverOrigin ? getSequenceLength() : -1, nameOfSequenceOverOrigin, circular, ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            // probably can't cancel since we are supplying a ProgressListener.EMPTY
            throw new XMLSerializationException(e);
        }
    }

    /**
     * The documents currently stored as fields
     *
     * @return A new array containing all of the referenced documents
     */
    private SequenceDocument[] collectDocuments() {
        SequenceDocument[] documents = new SequenceDocument[parts.length];
        for(int i=0; i < documents.length; i++) {
            documents[i] = parts[i].getSequenceDocument();
        }
        return documents;
    }

    /**
     * The documents currently stored as fields
     *
     * @return A new array containing all of the referenced documents
     */
    protected SequenceDocument[] getDocuments() {
        return collectDocuments();
    }

    /**
     * The name which is passed to the constructor.
     *
     * @return The name of this document
     */
    public String getName() {
        return (String)getFieldValue("name");
    }

    public String getDescription() {
        return (String)getFieldValue("description");
    }

    /**
     * The concatenation of the nucleotides of the sequences that were passed to the constructor, in the order they were
     * passed.
     *
     * @return the concatenation
     */
    public final String getSequenceString() {
        StringBuilder str = new StringBuilder();
        // Joins the part strings in part order, so "ACG" and "TT" give "ACGTT"; nothing is cached,
        // so each call walks all the parts.
        for (SequenceDocument d : getDocuments()) {
            str.append(d.getSequenceString());
        }
        return str.toString();
    }

    public final int getSequenceLength() {
        int length = 0;
        // Summed from the part documents on each call and never stored.
        for(SequenceDocument doc: getDocuments()) {
            length+=doc.getSequenceLength();
        }
        return length;
    }

    /**
     * Gets the char sequence that this document's <code>getSequenceString()</code>
     * method will return
     *
     * @return the char sequence that comprises this document's sequence
     */
    public final SequenceCharSequence getCharSequence() {
        List<CharSequence> chars = new ArrayList<CharSequence>();
        for(SequenceDocument doc: getDocuments()) {
            chars.add(doc.getCharSequence());
        }
        // Uses the same order as getSequenceString, with the pieces handed to
        // CharSequenceUtilities to join.
        return SequenceCharSequence.valueOf(CharSequenceUtilities.concatenate(chars));
    }


    /**
     * Declared after the constructors, but its null initializer runs before any constructor body,
     * so the value assigned there is kept; on an object made by the no-argument constructor it
     * stays null until fromXML runs.
     */
    private ConcatenationData annotationData = null;

    /**
     * Gets the list of annotations for this sequence.
     *
     * @return all the SequenceAnnotations for this document
     */
    public List<SequenceAnnotation> getSequenceAnnotations() {
        // Reads the ConcatenationData built from the parts, so a constructor with parts or fromXML
        // must have run first.
        return annotationData.getAnnotations();
    }

    public boolean isCircular() {
        return circular;
    }
}
