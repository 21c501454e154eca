package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.NordedexAlignmentOperation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;
import jebl.util.ProgressListener;

class MuscleAlignmentOperation extends NordedexAlignmentOperation {

    public String getName() {
        return "MUSCLE";
    }

    public String getUniqueIdPrefix() {
        return "MUSCLE";
    }

    /**
     * @return the class name of the operation this alignment runs as
     */
    @Override
    public String a() {
        return "com.nordedex.plugins.muscle.MuscleOperation";
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    public boolean supportsAlphabet(SequenceDocument.Alphabet alphabet) {
        return true;
    }

    /**
     * @param inputProperties information about the documents that this operation will work with. Used to determine the options which should be shown.
     * @return the options object for this object.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          thrown if there is a problem in implementing an operation
     */
    public Options getOptions(AlignmentOperation.InputProperties inputProperties) throws DocumentOperationException {
        return new MuscleOptions(inputProperties);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // General options are built with no input properties, so MuscleOptions must handle a null
        // argument.
        return new MuscleOptions(null);
    }

    public List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> letters, Options options, ProgressListener progressListener) throws DocumentOperationException {
        // This runs before every alignment and may throw before MUSCLE is started.
        com.nordedex.geneious.common.operations.a.a();
        // The options are cast without a check, so a non-MuscleOptions object here throws
        // ClassCastException.
        return d.a(alphabet, letters, (MuscleOptions) options, progressListener);
    }

    @Override
    public double getTabPosition() {
        return 0.2d;
    }

    /**
     * No score is calculated for MUSCLE alignments.
     */
    public Double getScore(List<CharSequence> letters, Options options) {
        return null;
    }

    /**
     * @param letters input data
     * @param options options for this alignment
     * @return a string describing the options used
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if the description cannot be built
     */
    public String getAlignmentOptionsDescription(List<CharSequence> letters, Options options) throws DocumentOperationException {
        try {
            c walker = new c((MuscleOptions) options);
            return walker.a_2();
        } catch (IOException e) {
            // An IOException while building the description becomes an operation failure whose
            // message starts with "Error: ".
            throw new DocumentOperationException("Error: " + e.getMessage(), e);
        }
    }

    /**
     * @param options the options for the current alignment
     * @return true if the options put MUSCLE in "refine" mode
     */
    public boolean isRefine(Options options) {
        return ((MuscleOptions) options).b_3();
    }

    public boolean preserveSequenceOrder(Options options) {
        return ((MuscleOptions) options).a_3();
    }

    @Override
    public String getSupportedCharacters(SequenceDocument.Alphabet alphabet) {
        if(SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
            // Nucleotide input accepts the IUPAC ambiguity codes and the gap character as well as
            // ACGT.
            return "ACGTMRWSYKVHDBN-";
        }
        else {
            // Every alphabet other than nucleotide gets the protein letter set, which includes the
            // ambiguity letters B, X and Z plus the gap.
            return "ABCDEFGHIKLMNPQRSTVWXYZ-";
        }
    }

    /**
     * Wraps the given operation so that the iteration trees written by MUSCLE are imported along with the alignment.
     */
    @Override
    public DocumentOperation a(final DocumentOperation operation) {
        return new DocumentOperationWrapper(operation) {
            @Override
            public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
                // The result is copied into a new list so the trees can be appended without
                // changing the list the wrapped operation returned.
                List<AnnotatedPluginDocument> resultAlignment = new ArrayList<AnnotatedPluginDocument>(operation.performOperation(documents, progressListener, options));
                // With any other options type only the alignment is returned and no trees are
                // imported.
                if(options instanceof MuscleOptions) {
                    // The alignment is taken to be the first result document, and iteration trees
                    // are named after it, so the wrapped operation must return at least one
                    // document when the options are MuscleOptions.
                    resultAlignment.addAll(addIterationTrees(resultAlignment.get(0).getName(), (MuscleOptions)options, new TaxaRenamer(resultAlignment.get(0), documents)));
                }
                return resultAlignment;
            }

            /**
             * Imports the output iteration trees from MUSCLE into Geneious trees.
             *
             * @param alignmentName the name of the alignment that was produced
             * @param options the options that were used in the alignment operation.
             * @param taxaRenamer renames the tree taxa to the names of the input sequences
             * @return a list of the imported trees (if any)
             * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if one of the trees exists but cannot be imported.
             */
            private List<AnnotatedPluginDocument> addIterationTrees(String alignmentName, MuscleOptions options, TaxaRenamer taxaRenamer) throws DocumentOperationException {
                List<AnnotatedPluginDocument> iterations = new ArrayList<AnnotatedPluginDocument>();
                File firstIterationTree = options.a_2();
                // A missing tree file or one that imports as nothing is skipped, so the result may
                // hold zero, one or two trees.
                addIfNotNull(importIterationTree(firstIterationTree, 0, alignmentName, taxaRenamer), iterations);
                File secondIterationTree = options.b();
                addIfNotNull(importIterationTree(secondIterationTree, 1, alignmentName, taxaRenamer), iterations);
                return iterations;
            }

            private void addIfNotNull(AnnotatedPluginDocument document, List<AnnotatedPluginDocument> documents) {
                if(document != null) {
                    documents.add(document);
                }
            }

            /**
             * Imports a tree from MUSCLE as a Geneious Document with an appropriate name and description
             *
             * @param treeFile the file containing the tree
             * @param iterationNumber the number of the iteration.  This is used when creating the name/description
             * @param parentAlignmentName the name of the alignment that was produced.  This is used when creating the name/description.
             * @param taxaRenamer renames the tree taxa to the names of the input sequences
             * @return the document of the imported tree, or null if there is none
             * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if the tree file exists but cannot be imported.
             */
            private AnnotatedPluginDocument importIterationTree(File treeFile, int iterationNumber, String parentAlignmentName, TaxaRenamer taxaRenamer) throws DocumentOperationException {
                try {
                    if(treeFile == null) {
                        return null;
                    }
                    else {
                        List<AnnotatedPluginDocument> importedDocuments = PluginUtilities.importDocuments(treeFile, ProgressListener.EMPTY);
                        if(importedDocuments.isEmpty()) {
                            return null;
                        }
                        else {
                            AnnotatedPluginDocument treeDocument = importedDocuments.get(0);
                            taxaRenamer.renameTaxa(treeDocument);
                            // The iteration number is zero-based here, so 0 gives "Iteration 1"
                            // and 1 gives "Iteration 2".
                            treeDocument.setName("Iteration " + (iterationNumber + 1));
                            // Any number other than 0 is described as the second iteration.
                            String description = "Tree from " + (iterationNumber == 0 ? "first" : "second") + " iteration of " + parentAlignmentName;
                            treeDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
                            // Saving keeps the new name, description and renamed taxa on the
                            // imported document.
                            treeDocument.saveDocument();
                            return treeDocument;
                        }
                    }
                } catch (DocumentImportException e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                } catch (IOException e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                }
            }

            @Override
            public boolean canRunOnLocalGeneious() {
                // Where the wrapper can run is the same as for the wrapped operation.
                return operation.canRunOnLocalGeneious();
            }

            @Override
            public boolean canRunOnGeneiousServer() {
                return operation.canRunOnGeneiousServer();
            }
        };
    }

    /**
     * Replaces the numbered taxa of a MUSCLE tree ("1", "2", ...) with the names of the input sequences.
     */
    private class TaxaRenamer {
        private final AnnotatedPluginDocument alignmentDocument;
        private final AnnotatedPluginDocument[] documents;
        private List<? extends SequenceDocument> sequences;

        TaxaRenamer(AnnotatedPluginDocument alignmentDocument, AnnotatedPluginDocument... documents) {
            this.alignmentDocument = alignmentDocument;
            this.documents = documents;
        }

        private void renameTaxa(AnnotatedPluginDocument tree) throws DocumentOperationException {
            // Sequences are loaded once, on the first tree, and reused for the second iteration
            // tree so the input documents are not read twice.
            if(sequences == null) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) alignmentDocument.getDocument();
                // The alphabet is taken from the first aligned sequence, so the alignment must
                // hold at least one sequence or this call fails.
                SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(alignment.getSequence(0));
                sequences = SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY);
            }
            SameTaxaTreesDocument treeDocument = (SameTaxaTreesDocument) tree.getDocument();
            // Only the first tree of the imported document is renamed; the other trees in it keep
            // their numbered taxa.
            Tree treeTree = treeDocument.getTrees().get(0);
            for(int i = 0; i < sequences.size(); i++) {
                // MUSCLE writes taxa as 1-based numbers in input order, so input sequence i
                // becomes taxon "i+1", e.g. the first sequence replaces taxon "1".
                String taxonName = "" + (i + 1);
                treeTree.renameTaxa(Taxon.getTaxon(taxonName), Taxon.getTaxon(sequences.get(i).getName()));
            }
        }
    }


}
