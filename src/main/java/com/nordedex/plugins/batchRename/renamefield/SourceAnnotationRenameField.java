/*
 * Reads the value of one qualifier from source-like annotations, meaning those that cover the
 * whole sequence in a single interval, and keeps the qualifier key across XML saves. The factory
 * lists qualifiers with the same getAnnotations filter, so a listed field reads from the same kind
 * of annotation it was found on. Values cannot be written, because setValue always throws.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Allows renaming by Source annotations
 *
 * @noinspection ProtectedField
 */
public class SourceAnnotationRenameField extends RenameField {
    private String sourceQualifierKey;

    /**
     * Restores the key from the child element that toXML writes, so both must use the element name
     * sourceQualifierKey.
     */
    protected SourceAnnotationRenameField(Element xmlElement) throws XMLSerializationException {
        super(xmlElement);
        sourceQualifierKey = xmlElement.getChildText("sourceQualifierKey");
    }

    @Override
    public Element toXML() {
        Element xml = super.toXML();
        xml.addContent(new Element("sourceQualifierKey").setText(sourceQualifierKey));
        return xml;
    }

    public SourceAnnotationRenameField(String code, String name, String sourceQualifierKey) {
        super(code, name);
        this.sourceQualifierKey = sourceQualifierKey;
    }

    /**
     * A non-sequence document gives an empty annotation list and therefore null. Otherwise the
     * result is the first non-empty qualifier value among the whole-length annotations, taken in
     * their order.
     */
    public String getValue(AnnotatedPluginDocument document) throws DocumentOperationException {
        for (SequenceAnnotation annotation : getSourceAnnotations(document)) {
            String value = annotation.getQualifierValue(sourceQualifierKey);
            if (value.length() != 0) {
                return value;
            }
        }
        return null;
    }

    public String getSourceQualifierKey() {
        return sourceQualifierKey;
    }

    public String getValue(SequenceDocument document) throws DocumentOperationException {
        for (SequenceAnnotation annotation : getAnnotations(document)) {
            String value = annotation.getQualifierValue(sourceQualifierKey);
            if (value.length() != 0) {
                return value;
            }
        }
        return null;
    }

    private static List<SequenceAnnotation> getSourceAnnotations(AnnotatedPluginDocument document) throws DocumentOperationException {
        if (DocumentType.isSequence(document)) {
            return getAnnotations((SequenceDocument)document.getDocument());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Keeps annotations with exactly one interval whose length equals the sequence length. For a
     * sequence of length 1500, an interval of length 1500 is kept, while one of length 1200 or a
     * two-interval annotation is skipped.
     */
    static List<SequenceAnnotation> getAnnotations(SequenceDocument document) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : document.getSequenceAnnotations()) {
            if (annotation.getIntervals().size() == 1 && annotation.getIntervals().get(0).getLength() == (document.getSequenceLength())) {
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    /**
     * Qualifiers are never written, so this field can only be a source of name text.
     */
    public void setValue(AnnotatedPluginDocument document, String value) {
        throw new UnsupportedOperationException("Cannot rename a qualifier");
    }
}
