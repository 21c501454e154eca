/*
 * Ligates every insert into every vector from a set of nucleotide sequences, taken either from the
 * user's selection or from saved ReconstitutedTopoOptions. performOperation gathers the sequences
 * and maps each to the document it came from. It then classifies each sequence through
 * TopoCloningSequence into vectors and inserts, according to the chosen cloning type and overlap.
 * ligateSequences builds one result per vector-insert pair, names it, drops its concatenation
 * annotations and passes it to the callback with reconstituted options naming its two source
 * documents. The sequence-to-document map is rekeyed after classification so lookups by the
 * classified sequences still find their source documents.
 */
package com.nordedex.plugins.cloning.topo;

import com.nordedex.geneious.common.sequenceconcatenation.t;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * This plugin takes a list of DNA sequences and ligates
 * each insert into each vector.
 */
public class TopoCloningOperation extends DocumentOperation
{
    public TopoCloningOperation() {
    }

    public String getHelp() {
        return "Select two or more DNA sequences to ligate them using TOPO cloning.";
    }

    /**
     * At least two nucleotide sequences must be selected. The operation still fails later unless
     * they classify into at least one vector and one insert.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE)};

    }

    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions,
                new GeneiousActionOptions("TOPO Cloning...",
                        "Perform a TOPO-Cloning operation on selected nucleotide documents", CloningMenu.CLONING_ICON).setProOnly(true).setInPopupMenu(false, 0.53));

    }

    /**
     * Options for a selection are built over the selected documents so the summary can classify
     * them, while getGeneralOptions passes an empty array instead.
     */
    public Options getOptions(AnnotatedPluginDocument... documents)
            throws DocumentOperationException {
        return new TopoCloningOptions(documents);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new TopoCloningOptions(new AnnotatedPluginDocument[0]);
    }

    public void performOperation(AnnotatedPluginDocument[] documents,
                                 final ProgressListener progressListener, Options optionsBase,
                                 SequenceSelection selection, OperationCallback callback)
            throws DocumentOperationException {
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();

        HashMap<SequenceDocument, AnnotatedPluginDocument> documentMapping = new HashMap<SequenceDocument, AnnotatedPluginDocument>();
        final TopoCloningOptions options;
        // This branch is taken when optionsBase is a ReconstitutedTopoOptions, as getOptions
        // returns for saved XML. In that case the vector is at index 0 and the insert at index 1.
        if(optionsBase.getClass().isAssignableFrom(ReconstitutedTopoOptions.class)) {
            ReconstitutedTopoOptions reconstitutedOptions = (ReconstitutedTopoOptions) optionsBase;
            // Each getter throws DocumentOperationException when the stored name no longer
            // matches, which aborts the whole operation.
            sequences.add(reconstitutedOptions.getVectorSequence());
            sequences.add(reconstitutedOptions.getInsertSequence());
            documentMapping.put(sequences.get(0), reconstitutedOptions.getVectorDocument());
            documentMapping.put(sequences.get(1), reconstitutedOptions.getInsertDocument());
            options = reconstitutedOptions.getCloningOptions();
        } else {
            options = (TopoCloningOptions) optionsBase;
            for(AnnotatedPluginDocument sequence : documents) {
                // One document can yield several sequences, as a sequence list does, and each of
                // them is mapped back to that document.
                for(SequenceDocument doc : SequenceUtilities.getSequences(new AnnotatedPluginDocument[] {sequence}, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY)) {
                    documentMapping.put(doc, sequence);
                    sequences.add(doc);
                }
            }
        }

        if(options.isSaveInSubfolder()) {
            try {
                // The subfolder is resolved against the database of the first document, and
                // getSubfolderPath returns null when that database is not writable or no name is
                // set.
                callback.setSubFolder(options.getSubfolderPath(documents[0]));
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException(e);
            }
        }

        List<DefaultNucleotideSequence> vectors = new ArrayList<DefaultNucleotideSequence>();
        List<DefaultNucleotideSequence> inserts = new ArrayList<DefaultNucleotideSequence>();

        // getOverlap throws unless the type is directional, so the overlap is read only in that
        // case and null is passed otherwise.
        String overlap = options.getType() == TopoCloningOptions.directionalOption ? options.getOverlap() : null;

        for(final SequenceDocument sequence : sequences) {
            TopoCloningSequence newSequence = new TopoCloningSequence(sequence, overlap, options.getType());

            DefaultNucleotideSequence activeSequence = newSequence.getActiveSequence();
            // A state other than VECTOR or INSERT puts the sequence in neither list, though it is
            // still rekeyed below.
            if(newSequence.getState() == TopoCloningSequence.SequenceState.VECTOR) {
                vectors.add(activeSequence);
            } else if (newSequence.getState() == TopoCloningSequence.SequenceState.INSERT) {
                inserts.add(activeSequence);
            }
            
            // Rekeys the map from the original sequence to the active one, because ligateSequences
            // looks documents up by the active sequences it receives in vectors and inserts.
            transferMapping(documentMapping, newSequence.getOriginalSequence(), activeSequence);
        }
        if(vectors.size() == 0) {
            throw new DocumentOperationException("No vectors available.");
        }
        if(inserts.size() == 0) {
            throw new DocumentOperationException("No inserts available.");
        }
        // Progress is split into two equal halves, and the ligation reports into the first
        // subtask.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener,0.5,0.5);
        composite.beginSubtask("Performing Ligation");

        ligateSequences(vectors, inserts, documentMapping, options, composite, callback);
        composite.setComplete();
    }

    /**
     * Produces vectors.size() times inserts.size() results, so 2 vectors and 3 inserts give 6. The
     * array seqs is reused, with the vector in slot 0 and the insert in slot 1 for each pair.
     */
    static void ligateSequences(List<DefaultNucleotideSequence> vectors, List<DefaultNucleotideSequence> inserts, HashMap<SequenceDocument, AnnotatedPluginDocument> documentMapping, TopoCloningOptions options, ProgressListener progressListener, OperationCallback callback) throws DocumentOperationException {
        SequenceDocument[] seqs = new SequenceDocument[2];
        int vectorIndex = 0;
        for(DefaultNucleotideSequence vector : vectors) {
            seqs[0] = vector;
            for(DefaultNucleotideSequence insert : inserts) {
                seqs[1] = insert;
                DefaultSequenceDocument newSequence =
                        t.a(seqs, true, 0, ProgressListener.EMPTY);
                // For vector 'pA' and insert 'x1' the result is named 'x1 ligated into pA'.
                newSequence.setName(insert.getName() + " ligated into " + vector.getName());
                List<SequenceAnnotation> annotations = newSequence.getSequenceAnnotations();
                // Annotations of type 'Concatenated sequence' are taken out of the list, and the
                // trimmed list is set back on the result.
                List<SequenceAnnotation> concatAnnotations =
                        SequenceUtilities.getAnnotationsOfType(annotations, "Concatenated sequence");
                for (SequenceAnnotation annotation : concatAnnotations) {
                    annotations.remove(annotation);
                }
                newSequence.setAnnotations(annotations);

                // Outside tests, the serialized options are registered with the callback together
                // with the vector's and insert's source documents from documentMapping.
                // vectorIndex is this vector's position in vectors, and the insert index is its
                // position in inserts as found by indexOf.
                if(!TestGeneious.isRunningTest()) {
                    callback.setOptionsForActivelyLinkedDescendants(buildReconstitutedOptions(options, documentMapping, vector, insert, vectorIndex, inserts.indexOf(insert)), Arrays.asList(documentMapping.get(vector),documentMapping.get(insert)),Collections.<AnnotatedPluginDocument>emptyList());
                }

                callback.addDocument(newSequence, false, ProgressListener.EMPTY);
            }

            // Progress is reported before the increment, so with 3 vectors it reads 0/3, 1/3 and
            // 2/3. As a result, vectorIndex equals the current vector's position while that
            // vector's inserts are processed.
            progressListener.setProgress(vectorIndex++, vectors.size());
        }
    }

    /**
     * The new key receives whatever the old key mapped to, or null if it was absent, and the old
     * key is dropped.
     */
    private void transferMapping(HashMap<SequenceDocument, AnnotatedPluginDocument> documentMapping, SequenceDocument oldSequence, SequenceDocument newSequence) {
        documentMapping.put(newSequence, documentMapping.get(oldSequence));
        documentMapping.remove(oldSequence);
    }

    /**
     * Options other than TopoCloningOptions are serialized as they are, without any vector or
     * insert details.
     */
    private static org.jdom.Element buildReconstitutedOptions(Options options, HashMap<SequenceDocument, AnnotatedPluginDocument> documentMapping, DefaultNucleotideSequence vector, DefaultNucleotideSequence insert, int vectorIndex, int insertIndex) throws DocumentOperationException {
        if(options instanceof TopoCloningOptions) {
            try {
                return new ReconstitutedTopoOptions((TopoCloningOptions) options, documentMapping, vector, insert, vectorIndex, insertIndex).toXML();
            } catch (XMLSerializationException ex) {
                throw new DocumentOperationException(ex);
            }
        } else {
            return options.toXML();
        }
    }

    /**
     * Saved option XML is always read as ReconstitutedTopoOptions, which resolves the stored
     * documents by URN; the document lists passed in are not used.
     */
    public Options getOptions(org.jdom.Element optionsXML,
                              List<AnnotatedPluginDocument> documents,
                              List<AnnotatedPluginDocument> hiddenDocuments)
            throws DocumentOperationException {
        try {
            return new ReconstitutedTopoOptions(optionsXML);
        } catch (XMLSerializationException e1) {
            throw new DocumentOperationException(e1);
        }
    }
}
