/*
 * Builds the option panel for a motif search from the selected documents and exposes the chosen
 * values as typed getters. The constructor finds which sequence types the selection contains. For
 * a mixed selection it adds a radio choice between nucleotide and protein; otherwise it fixes the
 * one type found and labels the pattern field with it. The motif, ambiguity, name and type options
 * follow. getSequenceType then reads from whichever of the radio option or the fixed type was set.
 */
package com.nordedex.plugins.findmotif;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.HashSet;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;

/**
 * Exactly one of sequenceTypeOption and onlySequenceType is non-null after construction, and
 * getSequenceType depends on that.
 */
final class FindMotifOptions extends Options {

    private final RadioOption<SequenceTypeOptionValue> sequenceTypeOption;
    /**
     * Set only when the selection holds a single sequence type; null when the user must choose
     * one.
     */
    private final SequenceType onlySequenceType;
    private final StringOption motifPatternOption;
    private final BooleanOption interpretAmbiguitiesOption;
    private final StringOption annotationTypeOption;
    private final StringOption annotationNameOption;

    private static class SequenceTypeOptionValue extends OptionValue {
        private final SequenceType sequenceType;

        private SequenceTypeOptionValue(String value, String label, SequenceType sequenceType) {
            super(value, label);
            this.sequenceType = sequenceType;
        }

        static SequenceTypeOptionValue Nucleotide = new SequenceTypeOptionValue("nucleotide", "Nucleotide", SequenceType.NUCLEOTIDE);
        static SequenceTypeOptionValue Protein = new SequenceTypeOptionValue("protein", "Protein", SequenceType.AMINO_ACID);

        SequenceType getSequenceType() {
            return sequenceType;
        }
    }

    FindMotifOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        super(FindMotifOptions.class);

        // Because this is a set, ten nucleotide documents give a size of one, and only a mixed
        // nucleotide and amino acid selection reaches two.
        Set<SequenceType> sequenceTypes = new HashSet<SequenceType>();
        for (SequenceDocument document : MotifAnnotationGenerator.sequencesOf(documents)) {
            sequenceTypes.add(SequenceUtilities.getSequenceType(document));
        }

        String motifPatternOptionName = "Pattern:";
        if(sequenceTypes.size() == 2) {
            SequenceTypeOptionValue[] options = new SequenceTypeOptionValue[] { SequenceTypeOptionValue.Nucleotide, SequenceTypeOptionValue.Protein };
            // Nucleotide is preselected as the default choice.
            sequenceTypeOption = addRadioOption("sequenceType", "Motif type", options, options[0], Alignment.HORIZONTAL_ALIGN);
            onlySequenceType = null;
        } else {
            sequenceTypeOption = null;
            // The set must hold at least one type here, since next() on an empty set throws
            // NoSuchElementException.
            onlySequenceType = sequenceTypes.iterator().next();
            // For example, an all-protein selection labels the field "Amino Acid Pattern:".
            motifPatternOptionName = (sequenceTypes.contains(SequenceType.NUCLEOTIDE) ? "Nucleotide " : "Amino Acid ") + motifPatternOptionName;
        }

        motifPatternOption = addStringOption("motifPattern", motifPatternOptionName, "");
        interpretAmbiguitiesOption = addBooleanOption("interpretAmbiguities", "Interpret Ambiguities", true);
        interpretAmbiguitiesOption.setDescription("Let ambiguity symbols (e.g. Y) in the query match less ambiguous symbols (C, T) in the sequence.");
        annotationNameOption = addStringOption("annotationName", "Annotation Name:", "Motif");
        annotationTypeOption = addStringOption("annotationType", "Annotation Type:", "motif");
        annotationTypeOption.setAdvanced(true);
    }

    /**
     * Returns an error message when the motif is empty and null when it is acceptable; the other
     * fields are not checked.
     */
    public String verifyOptionsAreValid() {
        if (getMotifPattern().length() == 0)
            return "Please enter a nucleotide/amino acid pattern";
        else
            return null;
    }

    boolean isInterpretAmbiguities() {
        return (Boolean) interpretAmbiguitiesOption.getValue();
    }

    String getMotifPattern() {
        return (String) motifPatternOption.getValue();
    }

    String getAnnotationName() {
        return (String) annotationNameOption.getValue();
    }

    String getAnnotationType() {
        return (String) annotationTypeOption.getValue();
    }
    
    /**
     * Example: with a mixed selection and "Protein" chosen, this returns SequenceType.AMINO_ACID
     * from the radio value.
     */
    SequenceType getSequenceType() {
        return this.onlySequenceType == null ? sequenceTypeOption.getValue().getSequenceType() : this.onlySequenceType;
    }
}
