/*
 * Saves and restores the input selection of a Gibson assembly so that the operation can be rebuilt
 * after serialization. toXML writes the backbone as a vector entry when it is the first document,
 * and every later document as an insert with its URN, its index among its document's sequences,
 * its name and its list position, followed by the assembly option values. fromXML looks each URN
 * up again, re-extracts the nucleotide sequences, checks that the saved index and name still
 * match, and refills the two lists and both maps before building a new GibsonAssemblyOptions. The
 * panels and getters all read that options object, so one of the two constructors must have set it
 * first.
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

import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Rebuild the fields needed for a Gibson Assembly operation after serialization
 */
public class ReconstitutedGibsonOptions extends Options {

    /**
     * Kept parallel to sequenceDocuments by position. Slot 0 holds the backbone whenever one is
     * present.
     */
    private List<AnnotatedPluginDocument> documents;
    private List<SequenceDocument> sequenceDocuments;
    private GibsonAssemblyOptions assemblyOptions;
    /**
     * Maps each sequence to its index within the sequences taken from its own document. toXML
     * needs an entry for every sequence it writes, because unboxing a missing entry throws a
     * NullPointerException.
     */
    private HashMap<SequenceDocument, Integer> sequenceIndices = new HashMap<SequenceDocument, Integer>();
    private HashMap<SequenceDocument, AnnotatedPluginDocument> documentsBySequence = new HashMap<SequenceDocument, AnnotatedPluginDocument>();

    private static final String GIBSON_LABEL = "Gibson";

    /**
     * Field initializers run before fromXML, so the two maps already exist when fromXML fills
     * them.
     */
    public ReconstitutedGibsonOptions(Element element) throws XMLSerializationException {
        super();
        fromXML(element);
    }

    @Override
    protected JPanel createPanel() {
        // Both panels come from the wrapped assembly options, which must already be set.
        return assemblyOptions.getPanel();
    }

    @Override
    protected JPanel createAdvancedPanel() {
        return assemblyOptions.getAdvancedPanel();
    }

    /**
     * Stores the caller's lists and maps directly, replacing the empty maps made by the
     * initializers.
     */
    public ReconstitutedGibsonOptions(GibsonAssemblyOptions assemblyOptions, List<AnnotatedPluginDocument> documents, List<SequenceDocument> sequenceDocuments,
                             HashMap<SequenceDocument, AnnotatedPluginDocument> associateWithApd, HashMap<SequenceDocument, Integer> associateWithIndex) {
        this.documents = documents;
        this.sequenceDocuments = sequenceDocuments;
        this.assemblyOptions = assemblyOptions;
        this.sequenceIndices = associateWithIndex;
        this.documentsBySequence = associateWithApd;
    }

    public Element toXML() {
        Element rootElement = new Element("reconstitutedGibsonOptions");

        Element vectorElement = new Element("vector");
        Element insertElement = new Element("inserts");

        // Start at 1 if the first doc is vector
        int j = 0;
        // Only slot 0 is compared, by identity, with the backbone document. A backbone found in
        // any other slot is written as an ordinary insert.
        if(documents.get(0)==assemblyOptions.getBackboneDocument()) {
            vectorElement.addContent(new Element("urn").addContent(documents.get(0).getURN().toString()));
            vectorElement.addContent(new Element("name").addContent(sequenceDocuments.get(0).getName()));
            vectorElement.addContent(new Element("index").addContent(Integer.toString(sequenceIndices.get(sequenceDocuments.get(j)))));
            rootElement.addContent(vectorElement);
            j = 1;
        }

        // With a backbone and two inserts, j is 1 and the inserts get positions 1 and 2. Without a
        // backbone they get positions 0 and 1.
        for (int i=j; i<documents.size(); i++) {
            SequenceDocument base = sequenceDocuments.get(i);
            Element innerElement = new Element("insert");
            innerElement.addContent(new Element("urn").addContent(documents.get(i).getURN().toString()));
            innerElement.addContent(new Element("index").addContent(Integer.toString(sequenceIndices.get(base))));
            innerElement.addContent(new Element("name").addContent(base.getName()));
            // fromXML uses this position to put each insert back in its original slot, whatever
            // order the elements come in.
            innerElement.addContent(new Element("position").addContent(Integer.toString(i)));

            insertElement.addContent(innerElement);
        }

        rootElement.addContent(insertElement);

        // fromXML reads these option values back from the child with this name.
        rootElement.addContent(assemblyOptions.valuesToXML("gibsonCloningOptions"));
        return rootElement;
    }

    public void fromXML(Element element) throws XMLSerializationException {

        // The inserts element must exist. toXML always writes one, even when it is empty.
        List children = element.getChild("inserts").getChildren("insert");
        int size = children.size();
        // One extra slot for the vector if we cloned into one
        boolean hasVector = element.getChild("vector")!=null;
        // With a vector and two inserts the arrays get 3 slots: the vector goes in slot 0 and the
        // inserts in slots 1 and 2.
        if(hasVector) size+=1;
        AnnotatedPluginDocument[] rebuiltDocuments = new AnnotatedPluginDocument[size];
        SequenceDocument[] rebuiltSequenceDocuments = new SequenceDocument[size];

        try {
            if(hasVector) {
                int index = Integer.parseInt(element.getChild("vector").getChildText("index"));
                AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(new URN(element.getChild("vector").getChildText("urn")));
                // A null lookup means the saved URN no longer resolves to a document, so the
                // assembly can't be rebuilt.
                if (apd == null) {
                    throw new XMLSerializationException("The backbone sequence used in the Gibson Assembly has been deleted, can't propagate the changes.");
                }
                rebuiltDocuments[0] = apd;
                List<SequenceDocument> baseSequences = SequenceUtilities.getSequences(new AnnotatedPluginDocument[] { apd }, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
                // The saved index must still fall inside the document's current list of nucleotide
                // sequences.
                if (baseSequences.size() <= index) {
                    throw new XMLSerializationException("One or more sequences have been changed or deleted from " + apd.getName());
                }
                SequenceDocument baseSeqDoc = baseSequences.get(index);
                String oldSeqName = element.getChild("vector").getChildText("name");
                // Checking the name as well catches sequences that were reordered inside the same
                // document, where the index alone would pick the wrong one.
                if (!oldSeqName.equals(baseSeqDoc.getName())) {
                    throw new XMLSerializationException("Couldn't find correct backbone sequence (" + oldSeqName + ") in the provided documents. Has it been renamed or rearranged?");
                }
                
                rebuiltSequenceDocuments[0] = baseSeqDoc;
                // Refills both maps so that later calls to toXML and the map getters see the
                // restored sequence.
                sequenceIndices.put(baseSeqDoc, index);
                documentsBySequence.put(baseSeqDoc, apd);
            }

            for (Object rawChild : children) {

                Element child = (Element) rawChild;
                int position = Integer.parseInt(child.getChildText("position"));
                int sequenceInDocumentIndex = Integer.parseInt(child.getChildText("index"));
                AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(new URN(child.getChildText("urn")));
                if (apd == null) {
                    throw new XMLSerializationException("One or more insert sequences have been changed or deleted");
                }
                
                List<SequenceDocument> baseSequences = SequenceUtilities.getSequences(new AnnotatedPluginDocument[] { apd }, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
                if (baseSequences.size() <= sequenceInDocumentIndex) {
                    throw new XMLSerializationException("One or more sequences have been changed or deleted from " + apd.getName());
                }
                
                SequenceDocument baseSeqDoc = baseSequences.get(sequenceInDocumentIndex);
                String oldSeqName = child.getChildText("name");
                if (!oldSeqName.equals(baseSeqDoc.getName())) {
                    throw new XMLSerializationException("Couldn't find correct insert sequence (" + oldSeqName + ") in the provided documents. Has it been renamed, rearranged or deleted?");
                }
                // The saved positions are used as array indices as they are. A position outside
                // the array throws, and any slot that no insert fills stays null.
                rebuiltDocuments[position] = apd;
                rebuiltSequenceDocuments[position] = baseSeqDoc;
                sequenceIndices.put(baseSeqDoc, sequenceInDocumentIndex);
                documentsBySequence.put(baseSeqDoc, apd);
            }

            // The new options are built only after every slot is filled, and their saved values
            // are applied on top afterwards.
            assemblyOptions = new GibsonAssemblyOptions(rebuiltDocuments, hasVector, true);
            Element advancedElement = element.getChild("gibsonCloningOptions");
            assemblyOptions.valuesFromXML(advancedElement);

        } catch (MalformedURNException e) {
            throw new XMLSerializationException(e);
        } catch (DocumentOperationException e) {
            throw new XMLSerializationException(e);
        }

        // Arrays.asList returns fixed-size lists backed by the rebuilt arrays.
        this.documents = Arrays.asList(rebuiltDocuments);
        this.sequenceDocuments = Arrays.asList(rebuiltSequenceDocuments);
    }

    public GibsonAssemblyOptions getAssemblyOptions() {
        return assemblyOptions;
    }

    public List<SequenceDocument> getVectorSequences() {
        // Returns a one-element list holding slot 0 when a backbone is set, and otherwise an empty
        // list.
        if(assemblyOptions.getBackboneDocument()==null) return new ArrayList<SequenceDocument>();
        List<SequenceDocument> res = new ArrayList<SequenceDocument>();
        res.add(sequenceDocuments.get(0));

        return res;
    }

    public List<List<SequenceDocument>> getInsertSequences() {
        List<List<SequenceDocument>> res = new ArrayList<List<SequenceDocument>>();

        int i = 1;
        // Skips slot 0 only when it holds the backbone. For example, [V, A, B] with backbone V
        // gives [[A], [B]], while without a backbone it gives [[V], [A], [B]].
        if(assemblyOptions.getBackboneDocument()==null) i=0;
        for(SequenceDocument doc : sequenceDocuments.subList(i, sequenceDocuments.size())) {
            List<SequenceDocument> subseq = new ArrayList<SequenceDocument>();
            subseq.add(doc);
            res.add(subseq);
        }
        return res;
    }

    /**
     * Returns the stored map itself, so any change the caller makes also changes this object's
     * state.
     */
    public HashMap<SequenceDocument, AnnotatedPluginDocument> getDocumentsBySequence() {
        return documentsBySequence;
    }

    public HashMap<SequenceDocument, Integer> getSequenceIndices() {
        return sequenceIndices;
    }
}
