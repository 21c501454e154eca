/*
 * Records the inputs of a finished Gibson assembly so that the assembly can be rebuilt later from
 * saved XML. It can be built from live objects or from XML. toXML writes each input's document
 * URN, the sequence's index within that document's nucleotide sequences, its name and its
 * position, plus the wrapped GibsonAssemblyOptions values. fromXML resolves each URN again, checks
 * that the sequence at the saved index still has the saved name, and fills the ordered lists by
 * position. The getters split that ordered list into the backbone, which is the first entry when a
 * vector document is set, and the inserts.
 */
package com.nordedex.plugins.cloning.gibson;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class ReconstitutedGibsonOptions extends Options {

    /**
     * Assembly options restored or supplied with the inputs; whether it has a vector document
     * decides if slot 0 of the lists is the backbone.
     */
    private GibsonAssemblyOptions gibsonOptions;
    /**
     * Index of each sequence within the nucleotide sequence list of its source document, which is
     * the same list that fromXML gets back from SequenceUtilities.getSequences.
     */
    private HashMap<SequenceDocument, Integer> sequenceIndices = new HashMap<SequenceDocument, Integer>();
    /**
     * Maps each sequence to the annotated document it was taken from.
     */
    private HashMap<SequenceDocument, AnnotatedPluginDocument> annotatedDocumentMap = new HashMap<SequenceDocument, AnnotatedPluginDocument>();

    /**
     * List of documents from which the sequences are taken. This must be in the same order as
     * {@link #sequenceDocs}
     */
    private List<AnnotatedPluginDocument> annotatedDocs;

    /**
     * List of sequence documents that are assembled for this Gibson Assembly. This must be in the same
     * order as {@link #annotatedDocs}
     */
    private List<SequenceDocument> sequenceDocs;

    /**
     * Fills every field from XML; the two maps start empty and fromXML adds one entry per restored
     * sequence.
     */
    public ReconstitutedGibsonOptions(Element gibsonOptionsXML) throws XMLSerializationException {
        fromXML(gibsonOptionsXML);
    }

    /**
     * Keeps the given lists and maps as the same objects, replacing the empty maps from the field
     * initialisers, so later changes the caller makes to them show here too.
     */
    public ReconstitutedGibsonOptions(GibsonAssemblyOptions gibsonOptions,
                                      List<AnnotatedPluginDocument> annotatedDocuments,
                                      List<SequenceDocument> seqDocs,
                                      HashMap<SequenceDocument, AnnotatedPluginDocument> sequenceDocumentMap,
                                      HashMap<SequenceDocument, Integer> sequenceIndices) {

        this.annotatedDocs = annotatedDocuments;
        this.sequenceDocs = seqDocs;
        this.gibsonOptions = gibsonOptions;
        this.sequenceIndices = sequenceIndices;
        annotatedDocumentMap = sequenceDocumentMap;
    }

    @Override
    public Element toXML() {
        Element rootElement = new Element("reconstitutedGibsonOptions");
        Element vectorElement = new Element("vector");
        Element insertsElement = new Element("inserts");
        int start = 0;
        // Identity comparison: a vector element is written only when the first document is the
        // very object returned as the vector document, and start then becomes 1 so the insert loop
        // skips it.
        if (annotatedDocs.get(0) == gibsonOptions.getVectorDocument()) {
            vectorElement.addContent(new Element("urn").addContent(annotatedDocs.get(0).getURN().toString()));
            vectorElement.addContent(new Element("name").addContent(sequenceDocs.get(0).getName()));
            // Every sequence written needs an entry in sequenceIndices, because unboxing a missing
            // value throws NullPointerException.
            vectorElement.addContent(new Element("index").addContent(Integer.toString(sequenceIndices.get(sequenceDocs.get(0)))));
            rootElement.addContent(vectorElement);
            start++;
        }
        for (int i = start; i < annotatedDocs.size(); i++) {
            SequenceDocument sequence = sequenceDocs.get(i);
            Element insertElement = new Element("insert");
            insertElement.addContent(new Element("urn").addContent(annotatedDocs.get(i).getURN().toString()));
            insertElement.addContent(new Element("index").addContent(Integer.toString(sequenceIndices.get(sequence))));
            insertElement.addContent(new Element("name").addContent(sequence.getName()));
            // The position is the index in the full list, so with a vector and two inserts the
            // inserts get positions 1 and 2; fromXML uses this value directly as the array slot.
            insertElement.addContent(new Element("position").addContent(Integer.toString(i)));
            insertsElement.addContent(insertElement);
        }
        rootElement.addContent(insertsElement);
        // Read back by fromXML from the child of the same name once the documents are rebuilt.
        rootElement.addContent(gibsonOptions.valuesToXML("gibsonCloningOptions"));

        return rootElement;
    }

    public void fromXML(Element rootElement) throws XMLSerializationException {
        // JDOM getChild returns null when no "inserts" element exists, so the root must always
        // have one, even if it holds no inserts.
        List insertsChildren = rootElement.getChild("inserts").getChildren("insert");
        boolean hasVector = rootElement.getChild("vector") != null;
        // One slot per saved input: a vector and three inserts give four slots, with the vector in
        // slot 0.
        int numberOfDocuments =  hasVector ?  insertsChildren.size() + 1 : insertsChildren.size() ;
        AnnotatedPluginDocument[] docs = new AnnotatedPluginDocument[numberOfDocuments];
        SequenceDocument[] seqDocs = new SequenceDocument[numberOfDocuments];
        try {
            if (hasVector) {
                int vectorIndex = Integer.parseInt(rootElement.getChild("vector").getChildText("index"));
                AnnotatedPluginDocument vector = DocumentUtilities.getDocumentByURN(new URN(rootElement.getChild("vector").getChildText("urn")));
                if (vector == null)
                    throw new XMLSerializationException("The backbone sequence used in the Gibson Assembly has been deleted, can't propagate the changes.");
                else
                    docs[0] = vector;
                // Only nucleotide sequences are counted, matching how the saved index was taken.
                List<SequenceDocument> vectorSequences = SequenceUtilities.getSequences(new AnnotatedPluginDocument[]{vector}, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

                // The saved index must still be inside the document's sequence list, and the name
                // check below rejects a list that was reordered or renamed even when the index
                // fits.
                if (vectorSequences.size() > vectorIndex) {
                    SequenceDocument vectorSequence = vectorSequences.get(vectorIndex);
                    String vectorName = rootElement.getChild("vector").getChildText("name");
                    if(vectorName.equals(vectorSequence.getName())) {
                        seqDocs[0] = vectorSequence;
                        sequenceIndices.put(vectorSequence, vectorIndex);
                        annotatedDocumentMap.put(vectorSequence, vector);
                    } else {
                        throw new XMLSerializationException("Couldn't find correct backbone sequence (" + vectorName + ") in the provided documents." +
                                " Has it been renamed or rearranged?");
                    }
                } else {
                    throw new XMLSerializationException("One or more sequences have been changed or deleted from " + vector.getName());
                }

            }

            // Inserts may appear in any order in the XML, since each is put into the slot named by
            // its position element rather than by loop order.
            for (Object insertObject : insertsChildren) {
                Element insertElement = (Element) insertObject;
                int insertPosition = Integer.parseInt(insertElement.getChildText("position"));
                int index = Integer.parseInt(insertElement.getChildText("index"));
                AnnotatedPluginDocument insertDocument = DocumentUtilities.getDocumentByURN(new URN(insertElement.getChildText("urn")));
                if (insertDocument == null) {
                    throw new XMLSerializationException("One or more insert sequences have been changed or deleted");
                }
                List<SequenceDocument> insertSequences = SequenceUtilities.getSequences(new AnnotatedPluginDocument[]{insertDocument}, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
                if (insertSequences.size() > index) {
                    SequenceDocument insertSequence = insertSequences.get(index);
                    String insertName = insertElement.getChildText("name");
                    if (insertName.equals(insertSequence.getName())) {
                        docs[insertPosition] = insertDocument;
                        seqDocs[insertPosition] = insertSequence;
                        sequenceIndices.put(insertSequence, index);
                        annotatedDocumentMap.put(insertSequence, insertDocument);
                    } else {
                        throw new XMLSerializationException("Couldn't find correct insert sequence (" + insertName + ") in the provided documents." +
                                " Has it been renamed, rearranged or deleted?");
                    }
                } else {
                    throw new XMLSerializationException("One or more sequences have been changed or deleted from " + insertDocument.getName());
                }
            }

            // The documents are passed in slot order, so the rebuilt options see the backbone
            // first when hasVector is true.
            gibsonOptions = new GibsonAssemblyOptions(docs, hasVector,true);
            gibsonOptions.valuesFromXML(rootElement.getChild("gibsonCloningOptions"));

        } catch (MalformedURNException e) {
            throw new XMLSerializationException(e);
        } catch (DocumentOperationException e) {
            throw new XMLSerializationException(e);
        }
        // The lists are set only after every input resolved; they are fixed-size views over the
        // arrays, and a slot that no position filled stays null.
        annotatedDocs = Arrays.asList(docs);
        sequenceDocs = Arrays.asList(seqDocs);
    }

    public GibsonAssemblyOptions getGibsonOptions() {
        return gibsonOptions;
    }

    /**
     * Returns a one-element list holding slot 0 when a vector document is set, otherwise a new
     * empty list.
     */
    public List<SequenceDocument> getVectorSequences() {
        if (gibsonOptions.getVectorDocument() == null) {
            return new ArrayList<SequenceDocument>();
        }
        List<SequenceDocument> vectors = new ArrayList<SequenceDocument>();
        vectors.add(sequenceDocs.get(0));
        return vectors;
    }

    /**
     * Each insert is wrapped in its own one-element list; with a vector and inserts s1, s2 the
     * result is [[s1], [s2]].
     */
    public List<List<SequenceDocument>> getInsertSequences() {

        List<List<SequenceDocument>> insertSequences = new ArrayList<List<SequenceDocument>>();
        int start = 1;
        if (gibsonOptions.getVectorDocument() == null) {
            start = 0;
        }
        for (SequenceDocument insertSequence : sequenceDocs.subList(start, sequenceDocs.size())) {
            List<SequenceDocument> sequenceList = new ArrayList<SequenceDocument>();
            sequenceList.add(insertSequence);
            insertSequences.add(sequenceList);
        }
        return insertSequences;
    }

    /**
     * Returns the live map, so changes made by callers affect this object.
     */
    public HashMap<SequenceDocument, AnnotatedPluginDocument> getAnnotatedDocumentMap() {
        return annotatedDocumentMap;
    }

    /**
     * Returns the live map of per-document sequence indices, not a copy.
     */
    public HashMap<SequenceDocument, Integer> getSequenceIndices() {
        return sequenceIndices;
    }

}
