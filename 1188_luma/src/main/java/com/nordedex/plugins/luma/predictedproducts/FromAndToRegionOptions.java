/*
 * Holds options for a product spanning from one annotation to another, each end chosen by a
 * selector and by a start-or-end choice. The selector lists are built from the annotation names
 * and types of the documents: the From list can begin with a signal-peptide entry, names become
 * entries whose value starts with "_name_", and an empty list is replaced by a single "(no
 * annotations)" placeholder whose value is empty. findProducts treats an empty value as an error
 * and otherwise passes both ends to ProductFinder.findBetween. describeSelector turns a selected
 * entry into the text used in messages.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.util.ProductResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.swing.JLabel;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

public class FromAndToRegionOptions extends Options implements ProductSpecifier {
  public FromAndToRegionOptions(Element e) throws XMLSerializationException {
    super(e);
  }

  public FromAndToRegionOptions(
      List<String> annoNames,
      List<String> typeNames
  ) {
    super(FromAndToRegionOptions.class);

    List<OptionValue> froms = buildSelectorOptions(annoNames, typeNames);
    // The To list holds names only; the signal-peptide entry is offered only for From.
    List<OptionValue> tos = withPlaceholderIfEmpty(toNameOptions(annoNames));

    OptionsFragments.addFromSelector(this, froms);
    OptionsFragments.addToSelector(this, tos);
  }

  /**
   * Shared with AnnotationToStopCodonProductOptions, so both From selectors list the same entries.
   */
  static List<OptionValue> buildSelectorOptions(List<String> annoNames, List<String> typeNames) {
    return withPlaceholderIfEmpty(buildOptionValues(annoNames, typeNames));
  }

  private static List<OptionValue> buildOptionValues(List<String> annoNames, List<String> typeNames
  ) {
    List<OptionValue> specificOptions = new ArrayList<>();
    List<OptionValue> nameOptions = toNameOptionValues(annoNames);
    // The signal-peptide entry appears only when some annotation has the type "sig_peptide", and a
    // divider is added only when name entries follow it.
    if (typeNames.contains("sig_peptide")) {
      specificOptions.add(OptionsFragments.signalPeptideOption);
      if (!nameOptions.isEmpty()) {
        specificOptions.add(new OptionValue("divider", "", null, false));
      }
    }
    specificOptions.addAll(nameOptions);
    return specificOptions;
  }

  private static List<OptionValue> toNameOptions(List<String> names) {
    return toNameOptionValues(names);
  }

  private static final OptionValue noAnnotationsOption = new OptionValue("", "(no annotations)");

  private static List<OptionValue> withPlaceholderIfEmpty(List<OptionValue> vals) {
    return vals.isEmpty() ? List.of(noAnnotationsOption) : vals;
  }

  private static List<OptionValue> toNameOptionValues(List<String> names) {
    List<OptionValue> r = new ArrayList<>();
    for (String name : names) {
      // Blank names are skipped, so a list of only blank names ends up as the placeholder.
      if (name.isBlank()) { continue; }
      // For example, the name "HC" becomes the value "_name_HC" with the label "HC", which
      // describeSelector recognises by its prefix.
      r.add(new OptionValue("_name_" + name, name));
    }
    return r;
  }

  @Override
  public ProductResult<String, ? extends ProductSource> findProducts(
      SequenceDocument doc,
      @Nullable GeneticCode typeGc,
      @Nullable GeneticCode readGc
  ) {
    String fromSelector = getValueAsString("fromAnnotationSelector");
    String toSelector = getValueAsString("toAnnotationSelector");
    // Either placeholder being selected stops the search, since the other end could not be
    // matched.
    if (fromSelector.isEmpty() || toSelector.isEmpty()) {
      return ProductResult.error("no matching annotations were found for the selected From/To annotation types.");
    }
    boolean startFrom = getValueAsString("fromStartOrEnd").equals(OptionsFragments.startOption.getName());
    boolean startTo = getValueAsString("toStartOrEnd").equals(OptionsFragments.startOption.getName());
    // Each selector is passed with its description and its own start-or-end flag.
    return ProductFinder.findBetween(doc, typeGc, readGc,
        fromSelector, describeSelector("fromAnnotationSelector"), startFrom,
        toSelector, describeSelector("toAnnotationSelector"), startTo);
  }

  private String describeSelector(String name) {
    return describeSelector((OptionValue) getValue(name));
  }

  /**
   * For example, "_name_HC" labelled "HC" gives " with the name 'HC'"; a null value, the
   * placeholder or the signal-peptide entry give an empty string, because returning null from map
   * yields an empty Optional.
   */
  static String describeSelector(OptionValue val) {
    return Optional.ofNullable(val).map(v -> {
      String format;
      if (v.getName().startsWith("_name_")) {
        format = " with the name '%s'";
      } else if (v.getName().startsWith("_type_")) {
        format = " with the type '%s'";
      } else {
        return null;
      }
      return format.formatted(v.getLabel());
    }).orElse("");
  }

  /**
   * A label option that is drawn in the secondary text colour.
   */
  static class HintLabelOption extends LabelOption {
    HintLabelOption(String name, String label) {
      super(name, label);
    }

    protected HintLabelOption(Element e) throws XMLSerializationException {
      super(e);
    }

    @Override
    protected JLabel createComponent() {
      GLabel lbl = new GLabel(getValue(), true);
      lbl.setForeground(UI.General.getTextSecondaryColor());
      return lbl;
    }
  }
}
