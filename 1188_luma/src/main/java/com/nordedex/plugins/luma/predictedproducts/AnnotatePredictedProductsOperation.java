/*
 * Provides the Luma submenu action that adds "Product" annotations to one or more selected
 * nucleotide sequences. The options build a ProductPredictor for the whole selection; for each
 * document the predicted regions are added to a copy of its existing annotations. Nothing is
 * written while that loop runs: the writes are queued and only run once every document has proved
 * editable and the user has accepted any problem reported by the predictor. Changed documents are
 * saved in place, so the operation returns no new documents.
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
import com.nordedex.plugins.luma.LumaMenuActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class AnnotatePredictedProductsOperation extends DocumentOperation {
  @Override
  public GeneiousActionOptions getActionOptions() {
    return GeneiousActionOptions.createSubmenuActionOptions(LumaMenuActions.lumaSubmenu,
        new GeneiousActionOptions("Annotate Predicted Products...",
            null,
            IconUtilities.getIconsFromPrefix("luma")))
        .setInPopupMenu(false, 0.9);
  }

  @Override
  public String getHelp() {
    return "Annotate the given sequences with predicted products";
  }

  @Override
  public DocumentSelectionSignature[] getSelectionSignatures() {
    return new DocumentSelectionSignature[]{
        new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
    };
  }

  /**
   * The options object, through createPredictor, decides which products are found.
   */
  public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
    return new PredictedProductOptions(documents, false, false);
  }

  @Override
  public List<AnnotatedPluginDocument> performOperation(
      AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options baseOptions
      ) throws DocumentOperationException {

    // The cast relies on the options coming from getOptions above.
    PredictedProductOptions options = (PredictedProductOptions) baseOptions;
    List<AnnotatedPluginDocument> docsAsList = Arrays.stream(documents).toList();
    ProductPredictor productPredictor = options.createPredictor(docsAsList);
    List<Runnable> finalSteps = new ArrayList<>();
    for (AnnotatedPluginDocument doc : docsAsList) {
      SequenceDocument seqDoc = (SequenceDocument) doc.getDocument();
      // Throwing here, before any queued step has run, leaves every document unchanged, even those
      // checked earlier.
      if (!(seqDoc instanceof EditableSequenceDocument)) {
        throw new DocumentOperationException("The selected sequence document does not support annotation editing.");
      }
      EditableSequenceDocument editable = (EditableSequenceDocument) seqDoc;
      // Copies the current annotations so that new products are added alongside them rather than
      // replacing them.
      List<SequenceAnnotation> annos = new ArrayList<>(editable.getSequenceAnnotations());
      for (ProductSource product: productPredictor.getProducts(doc)) {
        // Each product becomes one annotation named and typed "Product", keeping all of the
        // region's intervals, so a region split across intervals stays a single annotation.
        annos.add(new SequenceAnnotation("Product", "Product", product.getRegion().getIntervals().toArray(new SequenceAnnotationInterval[0])));
      }
      // Deferred so that the set and save for all documents happen together after the problem
      // dialog below.
      finalSteps.add(() -> {
        editable.setAnnotations(annos);
        doc.saveDocument(seqDoc);
      });
    }
    // A String message means some products could not be determined; any other value skips the
    // dialog.
    Object problem = productPredictor.getProblemMessage(true);
    if (problem instanceof String) {
      if (!Dialogs.showContinueCancelDialog(
          "<html>%s</html>".formatted((String) problem),
          "Could not determine some predicted products", null, Dialogs.DialogIcon.WARNING
          )) {
        // Cancelling here aborts before any queued step runs, so no document is modified.
        throw new DocumentOperationException.Canceled();
      }
    }
    // Applies and saves the annotations of each document in selection order.
    finalSteps.forEach(Runnable::run);
    return Collections.emptyList();
  }
}
