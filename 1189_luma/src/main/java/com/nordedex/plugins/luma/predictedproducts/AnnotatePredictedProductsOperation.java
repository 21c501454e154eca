/*
 * Adds a Luma menu action that annotates the selected nucleotide sequences with predicted
 * products. The options object computes the extracted regions for all documents first.
 * performOperation then prepares, for each document, its current annotations plus one Product
 * annotation per successful region, and holds the writes back as deferred saves. The saves run
 * only after every document is confirmed editable and the user accepts any reported errors, so a
 * rejection or a cancel leaves every document unchanged.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.luma.LumaMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class AnnotatePredictedProductsOperation extends DocumentOperation {


    /**
     * Places the action in the Luma submenu and keeps it out of the popup menu.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(
                LumaMenu.lumaActionOptions,
                new GeneiousActionOptions("Annotate Predicted Products...", null, IconUtilities.getIconsFromPrefix("luma"))
        ).setInPopupMenu(false, 0.9);
    }

    @Override
    public String getHelp() {
        return "Annotate the given sequences with predicted products";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, with no practical upper limit.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * Initializes the options for the operation.
     *
     * @param documents the documents that will be annotated
     * @return the initial options for the operation
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new PredictedProductOptions(documents, false, false);
    }

    /**
     * Runs the plug-in operation on the specified document.
     *
     * @param documents        the documents to annotate.
     * @param progressListener used for monitoring progress and cancelling the operation
     * @param _options         plugin options or {@code null} if there were none ({@code #getOptions(AnnotatedPluginDocument...)}
     *                         returned {@code null}).
     * @return empty list.
     */
    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        // The cast expects the options produced by getOptions; any other Options type would throw
        // ClassCastException here.
        PredictedProductOptions options = (PredictedProductOptions)_options;

        List<AnnotatedPluginDocument> docs = Arrays.stream(documents).toList();

        // All regions and errors are computed up front, so the error dialog can cover every
        // document before anything is saved.
        ExtractedRegions results = options.getResults(docs);

        List<Runnable> documentSaves = new ArrayList<>();
        for (AnnotatedPluginDocument document : docs) {
            SequenceDocument sequence = (SequenceDocument) document.getDocument();
            if(sequence instanceof EditableSequenceDocument editable) {
                // Copies the current annotations so the new products are added alongside them
                // rather than replacing them; nothing changes on the document until the deferred
                // save runs.
                List<SequenceAnnotation> annotations = new ArrayList<>(editable.getSequenceAnnotations());
                for(ExtractedRegion region : results.getRegions(document)) {
                    // Each successful region becomes one annotation named and typed Product that
                    // spans every interval of its predicted product, so a product with two
                    // intervals yields one annotation with two intervals.
                    annotations.add(new SequenceAnnotation("Product", "Product", region.predictedProduct().productIntervals().toArray(new SequenceAnnotationInterval[0])));
                }
                documentSaves.add(() -> {
                    editable.setAnnotations(annotations);
                    document.saveDocument(sequence);
                });
            } else {
                // Thrown while the saves are still being collected and before any of them runs, so
                // no document is left partly updated.
                throw new DocumentOperationException("The selected sequence document does not support annotation editing.");
            }
        }

        // The pattern matches only when errors returns a non-null string. HTML is requested
        // because the text is wrapped in html tags for the dialog.
        if(results.errors(true) instanceof String errors) {
            boolean goAhead = Dialogs.showContinueCancelDialog("<html>%s</html>".formatted(errors),
                    "Could not determine some predicted products", null, Dialogs.DialogIcon.WARNING);
            if(!goAhead) {
                // Cancelling throws before the deferred saves, leaving every document untouched.
                throw new DocumentOperationException.Canceled();
            }
        }

        // Run saves only after every document was checked and the user has confirmed to continue despite any errors
        documentSaves.forEach(Runnable::run);

        // Returns nothing because the selected documents are modified and saved in place.
        return Collections.emptyList();
    }

}
