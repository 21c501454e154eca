/*
 * Defines one product that runs from a chosen From annotation to the next stop codon. The
 * constructor builds the From row plus a fixed "To next stop codon" hint. predict reads the From
 * selection and hands it to RegionExtractor.extractToStopCodon.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.util.RegionResult;

import java.util.List;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

public class AnnotationToStopCodonProductOptions extends Options implements ProductPredictor {

    /**
     * Rebuilds saved option values from XML.
     */
    public AnnotationToStopCodonProductOptions(Element element) throws XMLSerializationException {
        super(element);
    }

    AnnotationToStopCodonProductOptions(List<String> fromAnnotationNames, List<String> fromAnnotationTypes) {
        super(AnnotationToStopCodonProductOptions.class);
        // buildValues substitutes a "(no annotations)" entry with an empty name when no candidates
        // exist, and predict treats that as a failure.
        OptionsFragments.addFromFields(this, FromAndToRegionOptions.buildValues(fromAnnotationNames, fromAnnotationTypes));
        OptionsFragments.addToStopCodonHint(this);
    }

    @Override
    public RegionResult<String, ? extends PredictedProduct> predict(SequenceDocument sequence, @Nullable GeneticCode cdsTable, @Nullable GeneticCode documentTable) {
        String start = getValueAsString(OptionsFragments.FROM_ANNOTATION_SELECTOR);
        // An empty value means the placeholder is selected, so no extraction is attempted.
        if (start.isEmpty()) {
            return RegionResult.failure("no matching annotations were found for the selected From annotation type.");
        }
        // True when the From combo shows "start", so the region begins at the start of the
        // annotation; otherwise it begins at its end.
        boolean startOfStart = getValueAsString(OptionsFragments.FROM_START_OR_END).equals(OptionsFragments.START_OPTION.getName());

        // The selector description adds a phrase such as " with the name 'X'" to result messages.
        return RegionExtractor.extractToStopCodon(sequence, cdsTable, documentTable, start,
                FromAndToRegionOptions.describeSelector((OptionValue) getValue("fromAnnotationSelector")),
                startOfStart);
    }
}
