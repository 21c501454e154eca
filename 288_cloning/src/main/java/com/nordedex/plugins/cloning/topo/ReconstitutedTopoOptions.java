/*
 * Records which vector and insert fed one TOPO ligation, along with the cloning option values, so
 * the operation can be run again from saved XML. The constructor used during an operation keeps
 * each sequence's source document, index and name, and toXML writes these as a URN, index and name
 * per role next to the option values. fromXML reverses this: it resolves the URNs back into
 * documents and then rebuilds a TopoCloningOptions over them. getVectorSequence and
 * getInsertSequence then find each sequence inside its document and check that its name still
 * matches.
 */
package com.nordedex.plugins.cloning.topo;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.HashMap;

import jebl.util.ProgressListener;

import org.jdom.CDATA;
import org.jdom.Element;

public class ReconstitutedTopoOptions extends Options {

    /**
     * Position used to pick each sequence back out of its source document, consulted only when
     * that document is a sequence list.
     */
    private int vectorIndex, insertIndex;
    /**
     * Names recorded when the options were built; findSequence compares them with the sequence it
     * finds, so a reordered or edited document is detected.
     */
    private String vectorName, insertName;
    private TopoCloningOptions options;
    private AnnotatedPluginDocument vectorDocument, insertDocument;

    public ReconstitutedTopoOptions(Element xml) throws XMLSerializationException {
        fromXML(xml);
    }

    /**
     * documents maps each sequence to the document it came from, so vector and insert must be keys
     * of it for their source documents to be recorded.
     */
    public ReconstitutedTopoOptions(TopoCloningOptions options, HashMap<SequenceDocument, AnnotatedPluginDocument> documents,
                                    DefaultNucleotideSequence vector, DefaultNucleotideSequence insert,
                                    int vectorIndex, int insertIndex) throws XMLSerializationException {
        this.vectorDocument = documents.get(vector);
        this.insertDocument = documents.get(insert);
        this.vectorName = vector.getName();
        this.insertName = insert.getName();
        this.vectorIndex = vectorIndex;
        this.insertIndex = insertIndex;
        this.options = options;
    }


    /**
     * Produces a root 'reconstitutedTopoOptions' holding the option values under
     * 'topoCloningOptions', followed by 'vector' and 'insert' elements; fromXML reads the last two
     * back by those tag names.
     */
    public Element toXML() {
        Element rootElement = new Element("reconstitutedTopoOptions");

        rootElement.addContent(options.valuesToXML("topoCloningOptions"));
        rootElement.addContent(vectorElement());
        rootElement.addContent(insertElement());

        return rootElement;
    }

    private Element vectorElement() {
        return createDocumentElement("vector", vectorDocument, vectorIndex, vectorName);
    }

    private Element insertElement() {
        return createDocumentElement("insert", insertDocument, insertIndex, insertName);
    }

    private static Element createDocumentElement(String tagName, AnnotatedPluginDocument document, int index, String name) {
        Element vectorElement = new Element(tagName);

        Element indexElement = new Element("index").addContent(Integer.toString(index));
        // Only the document's URN is stored, so reloading depends on the document still being
        // resolvable by that URN.
        Element urnElement = new Element("urn").addContent(document.getURN().toString());
        // The name is written as CDATA so characters such as < or & in sequence names are kept as
        // plain text.
        Element nameElement = new Element("name").addContent(new CDATA(name));

        vectorElement.addContent(indexElement);
        vectorElement.addContent(urnElement);
        vectorElement.addContent(nameElement);

        return vectorElement;
    }

    /**
     * The documents must be loaded before the TopoCloningOptions is built, because its constructor
     * takes its sequence list from them. The saved values are applied afterwards so they replace
     * the defaults that the constructor sets.
     */
    public void fromXML(Element optionsElement) throws XMLSerializationException {
        loadVector(optionsElement);
        loadInsert(optionsElement);

        try {
            options = new TopoCloningOptions(new AnnotatedPluginDocument[] { vectorDocument, insertDocument });
        } catch (DocumentOperationException e) {
            // A document problem during reconstruction reaches the caller as a serialization
            // failure.
            throw new XMLSerializationException(e);
        }

        options.valuesFromXML(optionsElement);
    }

    private void loadVector(Element optionsElement) throws XMLSerializationException {
        // A missing or non-numeric index throws NumberFormatException, which is not converted into
        // XMLSerializationException.
        vectorIndex = Integer.parseInt(optionsElement.getChild("vector").getChildText("index"));
        vectorName = optionsElement.getChild("vector").getChildText("name");

        try {
            vectorDocument = DocumentUtilities.getDocumentByURN(new URN(optionsElement.getChild("vector").getChildText("urn")));
        } catch (MalformedURNException e) {
            throw new XMLSerializationException(e);
        }
    }

    private void loadInsert(Element optionsElement) throws XMLSerializationException {
        insertIndex = Integer.parseInt(optionsElement.getChild("insert").getChildText("index"));
        insertName = optionsElement.getChild("insert").getChildText("name");

        try {
            insertDocument = DocumentUtilities.getDocumentByURN(new URN(optionsElement.getChild("insert").getChildText("urn")));
        } catch (MalformedURNException e) {
            throw new XMLSerializationException(e);
        }
    }

    public SequenceDocument getVectorSequence() throws DocumentOperationException {
        return findSequence(vectorDocument, vectorIndex, vectorName);
    }

    public SequenceDocument getInsertSequence() throws DocumentOperationException {
        return findSequence(insertDocument, insertIndex, insertName);
    }

    /**
     * A plain sequence document is returned as it is and the index is ignored. For a sequence
     * list, the index picks from its nucleotide sequences, so index 1 gives the second one. In
     * both cases the name must equal the recorded one.
     */
    private static SequenceDocument findSequence(AnnotatedPluginDocument document, int index, String name) throws DocumentOperationException {
        SequenceDocument sequenceDocument;
        if(!SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
            sequenceDocument = (SequenceDocument) document.getDocument();
        } else {
            sequenceDocument = SequenceUtilities.getSequences(new AnnotatedPluginDocument[] {document}, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY).get(index);
        }

        if(sequenceDocument.getName().equals(name)) {
            return sequenceDocument;
        }

        // The message gives a one-based position, so a stored index of 2 is reported as position
        // 3.
        throw new DocumentOperationException(
                "The sequence could not be found at its initially used position. " +
                "Has the DocumentList been changed? (To restore compatibility move the sequence to position "+(index+1));
    }

    public AnnotatedPluginDocument getVectorDocument() {
        return vectorDocument;
    }

    public AnnotatedPluginDocument getInsertDocument() {
        return insertDocument;
    }

    public TopoCloningOptions getCloningOptions() {
        return options;
    }
}
