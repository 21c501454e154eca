/*
 * Registers the volcano plot viewer. It supplies the name, description and help text shown for the
 * viewer, accepts selections of nucleotide sequence documents, and builds a VolcanoPlotViewer for
 * each selection.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class VolcanoPlotViewerFactory extends DocumentViewerFactory {
  private static final String helpText = "The Volcano Plot shows the relationship between " +
          "significance (p-value, vertical axis) and fold change (ratio, horizontal axis)";

  public String getName() {
    return "Volcano Plot";
  }

  public String getDescription() {
    return "Displays an expression analysis volcano plot.";
  }

  public String getHelp() {
    return helpText;
  }

  public DocumentSelectionSignature[] getSelectionSignatures() {
    return new DocumentSelectionSignature[] {
        DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)
    };
  }

  public DocumentViewer createViewer(AnnotatedPluginDocument[] docs) {
    // The viewer shows nothing unless exactly one document is passed, even though the signature
    // admits more.
    return new VolcanoPlotViewer(docs);
  }
}
