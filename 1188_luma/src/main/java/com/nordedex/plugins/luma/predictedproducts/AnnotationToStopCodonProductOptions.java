/*
 * Holds options for a product that starts at a chosen annotation end and runs to a stop codon. The
 * From selector comes from the same builder that FromAndToRegionOptions uses, followed by the
 * to-stop-codon fragment. findProducts reads the stored selector, reports an error when only the
 * empty placeholder was available, and otherwise hands the search to ProductFinder.findToStopCodon
 * with a text description of the selector.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.util.ProductResult;

import java.util.List;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

public class AnnotationToStopCodonProductOptions extends Options implements ProductSpecifier {
  /**
   * Restores saved options from XML.
   */
  public AnnotationToStopCodonProductOptions(Element e) throws XMLSerializationException {
    super(e);
  }

  AnnotationToStopCodonProductOptions(
      List<String> annoNames,
      List<String> typeNames
  ) {
    super(AnnotationToStopCodonProductOptions.class);

    OptionsFragments.addFromSelector(this, FromAndToRegionOptions.buildSelectorOptions(annoNames, typeNames));
    OptionsFragments.addToStopCodonFragment(this);
  }

  @Override
  public ProductResult<String, ? extends ProductSource> findProducts(
      SequenceDocument doc,
      @Nullable GeneticCode typeGc,
      @Nullable GeneticCode readGc
  ) {
    String fromSelector = getValueAsString("fromAnnotationSelector");
    // The "(no annotations)" placeholder has an empty value name, so an empty selector means there
    // was nothing to choose from.
    if (fromSelector.isEmpty()) {
      return ProductResult.error("no matching annotations were found for the selected From annotation type.");
    }
    // True means the product starts at the From annotation's start; any other choice uses its end.
    boolean useStart = getValueAsString("fromStartOrEnd").equals(OptionsFragments.startOption.getName());
    return ProductFinder.findToStopCodon(doc, typeGc, readGc,
        fromSelector, FromAndToRegionOptions.describeSelector((OptionValue) getValue("fromAnnotationSelector")),
        useStart);
  }
}
