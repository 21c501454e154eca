/*
 * Offers a "Trim Ends..." annotation generator for selections of nucleotide sequence documents.
 * getOptions builds TrimOptions from the selection, passing whether it is nucleotide, whether it
 * has reads, and a count of nucleotide sequences. generate casts the options and hands the whole
 * run to a TrimAnnotationTask, while getSingleSequenceGenerator offers per-sequence trimming
 * through TrimEnds unless the options report no ends. The canRemoveResidues flag is fixed at
 * construction and passed to every task.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.operations.OperationGuard;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.alignment.assembly.AssemblyInputs;

import java.util.List;

import jebl.util.ProgressListener;

public class TrimAnnotationGenerator extends SequenceAnnotationGenerator {

    public TrimAnnotationGenerator(boolean canActuallyRemoveResidues) {
        canRemoveResidues = canActuallyRemoveResidues;
    }

    /**
     * Set once in the constructor and forwarded unchanged to each TrimAnnotationTask created by
     * generate.
     */
    final boolean canRemoveResidues;

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions annotationMenu = new GeneiousActionOptions("Trim Ends...", null,
                IconUtilities.getIcons(
                        "trim16.png",
                        "trim24.png",
                        "trim32.png",
                        "trim48.png",
                        "trim64.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.01).setInPopupMenu(true).setLicensedOnly(true);
        annotationMenu.setInMainToolbar(false, 0.22);
        return annotationMenu;
    }

    @Override
    public String getHelp() {
        return "Select one or more nucleotide sequence documents to identify low quality ends.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from one up to Integer.MAX_VALUE nucleotide sequence documents.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options o) throws DocumentOperationException {
        OperationGuard.check();
        // The cast expects TrimOptions, which is what getOptions and getGeneralOptions produce.
        TrimOptions options = (TrimOptions)o;
        return new TrimAnnotationTask(options, progressListener, annotatedDocuments, canRemoveResidues).generateResults();
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.alignment.TrimAnnotationGenerator";
    }

    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        AssemblyInputs inputs = new AssemblyInputs(annotatedDocuments);
        return new TrimOptions(inputs.isNucleotide(), inputs.hasReads(), countNucleotideSequences(annotatedDocuments));
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // With no selection available, this assumes nucleotide input with reads and a sequence
        // count of zero.
        return new TrimOptions(true, true, 0L);
    }


    /**
     * A sequence document counts as one; any other document adds the integer in its
     * NUCLEOTIDE_SEQUENCE_COUNT field. For example, two sequences plus a document whose field is 5
     * gives 7.
     */
    private static long countNucleotideSequences(AnnotatedPluginDocument[] selectedDocuments){
        long count = 0;
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            if (DocumentType.isSequence(selectedDocument)) {
                count += 1;
            } else {
                count += (Integer)selectedDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            }
        }
        return count;
    }

    @Override
    public SingleSequenceResultGenerator getSingleSequenceGenerator(Options o) {
        final TrimOptions options = (TrimOptions)o;
        // Returning null here means no per-sequence generator is offered when the options select
        // no ends to trim.
        if(options.hasNoEnds()){
            return null;
        }


        return new SingleSequenceResultGenerator() {

            public List<AnnotationInterval> generate(AnnotatedPluginDocument sequence, ProgressListener progress) throws DocumentOperationException {
                // Each sequence is trimmed on its own using the same options captured from the
                // enclosing call.
                return TrimEnds.getAnnotationIntervals(sequence, options);
            }
        };
    }

}
