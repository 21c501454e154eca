/*
 * Adds a "Product" annotation for each predicted product to the selected nucleotide sequences,
 * editing them in place. The options build one ProductSpecifier for the whole selection, and each
 * document's predictions are appended to its existing annotations. The writes are held back as
 * Runnables until every document has been checked and any warning about products that could not be
 * found has been accepted. Either failure leaves every document unchanged.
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
import com.nordedex.plugins.luma.LumaAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class AnnotatePredictedProductsOperation extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        // Puts the action in the Luma submenu and keeps it out of the popup menu.
        return GeneiousActionOptions.createSubmenuActionOptions(LumaAction.ACTION_OPTIONS,
                new GeneiousActionOptions("Annotate Predicted Products...", null,
                        IconUtilities.getIconsFromPrefix("luma")
                )).setInPopupMenu(false, 0.9);
    }

    @Override
    public String getHelp() {
        return "Annotate the given sequences with predicted products";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new PredictedProductOptions(documents, false, false);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progress, Options optionsArg) throws DocumentOperationException {
        PredictedProductOptions options = (PredictedProductOptions) optionsArg;

        // Stream.toList returns an unmodifiable list, which is then passed to the specifier.
        List<AnnotatedPluginDocument> documents = Arrays.stream(docs).toList();
        // Built once for the whole selection, before any per-document prediction.
        ProductSpecifier productSpecifier = options.createProductSpecifier(documents);
        // Annotations are only saved once every document has been checked and the user has confirmed
        List<Runnable> saving = new ArrayList<>();
        for (AnnotatedPluginDocument apd : documents) {
            SequenceDocument document = (SequenceDocument) apd.getDocument();
            if (document instanceof EditableSequenceDocument) {
                EditableSequenceDocument editableSequenceDocument = (EditableSequenceDocument) document;
                // Copies the current annotations so the new products are added to them rather than
                // replacing them.
                List<SequenceAnnotation> annotations = new ArrayList<>(editableSequenceDocument.getSequenceAnnotations());
                for (PredictedProduct product : productSpecifier.predictProducts(apd)) {
                    // Each product becomes one annotation, with name and type both "Product", that
                    // spans all intervals of the product's location.
                    annotations.add(new SequenceAnnotation("Product", "Product", product.getLocation().getIntervals().toArray(new SequenceAnnotationInterval[0])));
                }
                // Only captures the document and its new list; nothing is written until the loop
                // and the warning dialog have both passed.
                saving.add(() -> {
                    editableSequenceDocument.setAnnotations(annotations);
                    apd.saveDocument(document);
                });
            } else {
                // One non-editable document aborts the whole run, and because all saves are still
                // pending, no other document is changed.
                throw new DocumentOperationException("The selected sequence document does not support annotation editing.");
            }
        }

        // The user is asked only when describe(true) yields a String. Choosing Cancel throws
        // Canceled before any pending save runs.
        if ((productSpecifier.describe(true)) instanceof String s) {
            if (!Dialogs.showContinueCancelDialog("<html>%s</html>".formatted(s),
                    "Could not determine some predicted products", null, Dialogs.DialogIcon.WARNING)) {
                throw new DocumentOperationException.Canceled();
            }
        }

        //apply all the annotations
        saving.forEach(Runnable::run);
        // Returns no new documents because the inputs were modified in place.
        return Collections.emptyList();
    }


}
