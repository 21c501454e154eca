/*
 * Offers an insert-into-vector action in the cloning submenu for exactly two nucleotide sequences.
 * getOptions lets InsertVectorPair decide which document is the vector and which the insert,
 * narrows the user's selection to one interval on the vector, and builds InsertOptions from them.
 * performOperation then hands those options to ProductAssembler, which builds the output
 * documents.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloning.CloningPlugin;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.InsertOptions;

import java.util.List;

import jebl.util.ProgressListener;

/**
 * A DocumentOperation to combine two sequences, after one has been  digested with restriction enzymes.
 */
public class InsertOperation extends DocumentOperation {


    /* (non-Javadoc)
      * @see com.nordedex.geneious.publicapi.plugin.DocumentOperation#getActionOptions()
      */
    @Override
    public GeneiousActionOptions getActionOptions() {

        // The action is flagged pro-only and placed under the plugin's shared cloning submenu.
        return GeneiousActionOptions.createSubmenuActionOptions(CloningPlugin.cloningActionOptions,
                new GeneiousActionOptions("Insert into Vector...", "Insert a fragment into a vector",
                        IconUtilities.getIcons("cloning16.png", "cloning24.png")).setProOnly(true));
    }


    /* (non-Javadoc)
      * @see com.nordedex.geneious.publicapi.plugin.DocumentOperation#getHelp()
      */
    @Override
    public String getHelp() {

        return
                "Select a vector and a fragment to insert into it.  For more complicated cloning operations " +
                        "such as triple ligation and the blunting of overhangs, you can use Find Restriction Sites and " +
                        "Digest into Fragments " +
                        "(under Tools->Cloning) " +
                        " to create your fragments, the sequence viewer to make any modifications " +
                        "to the fragments, and " +
                        "Ligate Sequences" +
                        " (under Tools->Cloning)" +
                        " to ligate the fragments." ;
    }


    /* (non-Javadoc)
      * @see com.nordedex.geneious.publicapi.plugin.DocumentOperation#getSelectionSignatures()
      */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {

        // Minimum and maximum are both 2, so the operation is offered only when exactly two
        // nucleotide sequences are selected.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, 2)};
    }


    @Override
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {

        // InsertVectorPair decides which selected document is the vector, and the selection is
        // narrowed against that choice.
        InsertVectorPair vectorPair = new InsertVectorPair(annotatedDocuments);
        selection = restrictSelection(selection, vectorPair.getVector());
        return new InsertOptions(selection, vectorPair.getInsert(), vectorPair.getVector());
    }

    /**
     * Returns an empty selection when the vector is not among the selected sequences or has more
     * than one selected interval; otherwise it returns the vector's single interval. Intervals on
     * other sequences are ignored.
     */
    private static SequenceSelection restrictSelection(SequenceSelection selection, NucleotideSequenceDocument vector) {
        if(!selection.getSelectedSequences().contains(vector)) {
            return new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
        }
        SequenceSelection.SelectionInterval theSelectedInterval = null;
        for (SequenceSelection.SelectionInterval interval : selection.getIntervals()) {
            if(interval.getSequence() == vector && theSelectedInterval == null) {
                theSelectedInterval = interval;
            } else if(interval.getSequence() == vector && theSelectedInterval != null) {
                return new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
            }
        }
        return new SequenceSelection(new SequenceSelection.SelectionInterval[]{theSelectedInterval});
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] annotatedDocuments,ProgressListener progress, Options options) throws DocumentOperationException {

        // The products are built from the options alone, which getOptions filled with the chosen
        // vector, insert and selection.
        ProductAssembler productAssembler = new ProductAssembler(options);
        return productAssembler.createProducts(progress);
    }

}
