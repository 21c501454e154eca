package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;

import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads the 5' extension of a primer annotation as a sequence: residues from the "Extension" qualifier, and
 * the annotations on the extension from the "Extension annotations" qualifier (annotations XML).
 */
public final class ExtensionSequences {
    public static final String EXTENSION_QUALIFIER = "Extension";
    public static final String EXTENSION_ANNOTATIONS_QUALIFIER = "Extension annotations";

    private static final Logger logger = Logger.getLogger(ExtensionSequences.class.getName());

    private ExtensionSequences() {
    }

    /**
     * @return the extension of the primer with its annotations, or null if the annotation has no extension
     */
    public static DefaultNucleotideSequence getExtensionSequence(SequenceAnnotation annotation) {
        String residues = annotation.getQualifierValue(EXTENSION_QUALIFIER);
        if (residues == null || residues.isEmpty()) {
            return null;
        }
        DefaultNucleotideSequence extension = new DefaultNucleotideSequence(EXTENSION_QUALIFIER, residues);
        String annotationsXml = annotation.getQualifierValue(EXTENSION_ANNOTATIONS_QUALIFIER);
        if (annotationsXml != null && !annotationsXml.isEmpty()) {
            try {
                Element element = new SAXBuilder().build(new StringReader(annotationsXml)).getRootElement();
                extension.setAnnotations(DefaultSequenceDocument.annotationsFromXML(element));
            } catch (JDOMException | IOException | XMLSerializationException e) {
                logger.log(Level.WARNING, "Could not read the annotations of the extension of " + annotation.getName(), e);
            }
        }
        return extension;
    }
}
