/*
 * Options that let the user pick a starting annotation and compute a predicted product from that
 * annotation's start or end toward a stop codon, passing the selection to
 * RegionGeometry.regionToStopCodon.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.util.Either;

import java.util.List;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

public class AnnotationToStopCodonProductOptions extends Options implements ComputeInterval {
    /**
     * Restores saved options from XML.
     */
    public AnnotationToStopCodonProductOptions(Element e) throws XMLSerializationException {
        super(e);
    }

    AnnotationToStopCodonProductOptions(List<String> annotationNames, List<String> annotationTypes) {
        super(AnnotationToStopCodonProductOptions.class);

        // Reuses the From list of the two-annotation options, which falls back to a single
        // placeholder entry with an empty name when no annotations qualify.
        List<OptionValue> fromOptionValues = FromAndToRegionOptions.fromComboValues(annotationNames, annotationTypes);


        OptionsFragments.addFromAnnotationRow(this, fromOptionValues);

        OptionsFragments.addStopCodonLabel(this);
    }

    @Override
    public Either<String, ? extends ExtractedRegion> computeInterval(SequenceDocument sequence, @Nullable GeneticCode overrideGeneticCode, @Nullable GeneticCode defaultGeneticCode) {
        String fromSelector = getValueAsString("fromAnnotationSelector");

        // An empty selector name means the placeholder is selected, so there is no annotation to
        // start the product from.
        if(fromSelector.isEmpty()) {
            return Either.failure("no matching annotations were found for the selected From annotation type.");
        }

        // True only when the user chose START; any other choice yields false.
        boolean fromMeasuredFromStart = getValueAsString("fromStartOrEnd").equals(OptionsFragments.START.getName());

        return RegionGeometry.regionToStopCodon(
                sequence,
                overrideGeneticCode,
                defaultGeneticCode,
                fromSelector,
                FromAndToRegionOptions.descriptionOfSelector((OptionValue) getValue("fromAnnotationSelector")),
                fromMeasuredFromStart
        );
    }
}
