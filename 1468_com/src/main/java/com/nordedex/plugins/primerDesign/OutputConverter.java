package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.extension.ExtensionApplier;
import com.nordedex.plugins.primerDesign.primer3io.DesignFailure;
import com.nordedex.plugins.primerDesign.primer3io.ModifiedOutput;
import com.nordedex.plugins.primerDesign.primer3io.OutputTag;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Field;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Output;
import com.nordedex.plugins.primerDesign.primer3io.TypeMarker;
import com.nordedex.utilities.Constants;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jebl.math.MachineAccuracy;

/**
 * Converts Primer3 output into Geneious sequence annotations, one list per result, with each list
 * indexed by OligoType ordinal.
 */
public class OutputConverter {

    /**
     * Per-oligo characteristics written as single qualifiers; float fields show one value, or two
     * joined by " - " when a modified output supplies a range.
     */
    private static final List<OutputTag<?, ? extends Primer3Field<?>>> PRIMARY_TAGS =
            Arrays.<OutputTag<?, ? extends Primer3Field<?>>>asList(
                    OutputTag.TM,
                    OutputTag.GC_PERCENT
            );

    /**
     * Pair-level tags, added only when the output reports at least one returned pair.
     */
    private static final List<OutputTag<?, ? extends Primer3Field>> PAIR_TAGS =
            Arrays.<OutputTag<?, ? extends Primer3Field>>asList(
                    OutputTag.PRODUCT_SIZE
            );

    /**
     * Self-dimer tags; their values are merged into one qualifier holding the largest of them.
     */
    private static final List<OutputTag<?, ? extends Primer3Field>> DIMER_TAGS =
            Arrays.<OutputTag<?, ? extends Primer3Field>>asList(
                    OutputTag.SELF_ANY,
                    OutputTag.SELF_END
            );

    /**
     * Pair-dimer tags; they are read without a type marker and merged into one qualifier.
     */
    private static final List<OutputTag<?, ? extends Primer3Field>> SECONDARY_TAGS =
            Arrays.<OutputTag<?, ? extends Primer3Field>>asList(
                    OutputTag.COMPL_ANY,
                    OutputTag.COMPL_END
            );

    /**
     *
     * @param primer3Output Primer3 output object
     * @param customizers A list of {@link com.nordedex.plugins.primerDesign.OutputConverter.AnnotationCustomizer AnnotationCustomizers} used to add additional
     *                    information to the annotations before they are returned.
     * @return a List with an entry for each oligo/primer pair. The entry is itself a list of {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation SequenceAnnotations}
     *          This list will contain a SequenceAnnotation for each element of the pair (null if the given element was not present in the Primer3 Output).
     *          The annotations are accessed by the {@link OligoType#getOrdinal() ordinal} of the OligoType.
     * @throws CouldNotCalculateCharacteristicsException if the Primer3 output contains no oligos.
     */
    public static List<List<SequenceAnnotation>> buildAnnotations(Primer3Output primer3Output, AnnotationCustomizer... customizers)
            throws CouldNotCalculateCharacteristicsException
    {

        List<List<SequenceAnnotation>> allOligoPairs = new ArrayList<List<SequenceAnnotation>>();
        // The number of SEQUENCE entries is taken as the number of results to convert.
        final int oligoPairs = primer3Output.getCount(OutputTag.SEQUENCE);
        // An empty result is an error rather than an empty list, so callers never have to handle
        // zero results.
        if (oligoPairs == 0) {
            List<String> reasons;
            // Failure reasons are parsed only when exactly one EXPLAIN entry is present; otherwise
            // the exception says no reasons were given.
            if (primer3Output.getCount(OutputTag.EXPLAIN) == 1) {
                DesignFailure designFailure = new DesignFailure();
                designFailure.parse(primer3Output);
                reasons = designFailure.getReasons();
            } else {
                reasons = Collections.<String>emptyList();
            }
            throw new CouldNotCalculateCharacteristicsException(reasons);
        }

        for(int oligoPair = 0; oligoPair < oligoPairs; oligoPair++) {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            List<List<SequenceAnnotationQualifier>> qualifierLists = buildQualifiers(primer3Output, oligoPair);

            // Annotations are added in OligoType.values() order, so list positions match ordinals
            // only while that order matches getOrdinal().
            for (OligoType type : OligoType.values()) {

                List<SequenceAnnotationQualifier> qualifiers = qualifierLists.get(type.getOrdinal());
                // A null entry keeps its slot, so an absent oligo shows up as null at its ordinal
                // instead of shifting later entries.
                if(qualifiers != null) {
                    List<Integer> oligoPosition = primer3Output.getValue(OutputTag.POSITION, oligoPair, type.getTypeMarker());

                    SequenceAnnotation annotation;
                    // Without a position the annotation has no interval, so customizers that read
                    // the interval must allow for that.
                    if (oligoPosition != null) {
                        Interval interval = Primer3Field.toInterval(oligoPosition, type);
                        SequenceAnnotationInterval annotationInterval = new SequenceAnnotationInterval(interval);
                        annotation = new SequenceAnnotation("", type.getSequenceAnnotationType(), annotationInterval);
                    } else {
                        annotation = new SequenceAnnotation("", type.getSequenceAnnotationType());
                    }

                    // Qualifiers are set before the customizers run, so customizers can read them
                    // and overwrite them.
                    annotation.setQualifiers(qualifiers);

                    for (AnnotationCustomizer customizer : customizers) {
                        customizer.customize(annotation, type);
                    }

                    annotations.add(annotation);
                } else {
                    annotations.add(null);
                }

            }

            allOligoPairs.add(annotations);
        }

        return allOligoPairs;
    }

    /**
     * Builds a list of sequence annotation qualifiers to be associated with the given oligo pair.
     *
     * @param primer3Output the set of results of running Primer3.
     * @param primerIndex   the index of the primer within the results. Zero indexed.
     * @return a list of Qualifiers.
     */
    public static List<List<SequenceAnnotationQualifier>> buildQualifiers(Primer3Output primer3Output, int primerIndex) {

        // Fixed at three slots, one per OligoType ordinal; Arrays.asList allows set but not add,
        // so a fourth type would need a larger list.
        List<List<SequenceAnnotationQualifier>> qualifiersList = Arrays.<List<SequenceAnnotationQualifier>>asList(null, null, null);

        // An annotation grouping ID shared by all oligos of this result.
        String annotationGroup = System.nanoTime() + "" + UUID.randomUUID();

        for (OligoType oligoType : OligoType.values()) {
            TypeMarker oligoTypeMarker = oligoType.getTypeMarker();

            // The presence of the sequence is used to determine whether this oligo exists
            final String degeneracy = primer3Output.getValue(OutputTag.SEQUENCE, primerIndex, oligoTypeMarker);
            // No sequence value means this oligo type is absent from the result; its slot stays
            // null.
            if (degeneracy == null) {
                qualifiersList.set(oligoType.getOrdinal(), null);
            } else {
                List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();

                qualifiers.add(new SequenceAnnotationQualifier("created by", "primer3"));
                qualifiers.add(new SequenceAnnotationQualifier("annotation group", annotationGroup));
                OutputConverter.addQualifiers(qualifiers,
                                              primer3Output,
                                              primerIndex,
                                              oligoTypeMarker);

                // The sequence qualifier always comes from the consensus string, plus a degeneracy
                // qualifier when more than one variant exists.
                for (Map.Entry<String,String> qualifier : degeneracyQualifiers(degeneracy).entrySet()) {
                    qualifiers.add(new SequenceAnnotationQualifier(qualifier.getKey(), qualifier.getValue()));
                }

                qualifiersList.set(oligoType.getOrdinal(), qualifiers);
            }
        }

        return  qualifiersList;
    }

    /**
     * Creates degeneracy qualifiers based on the calculated degeneracy
     *
     * @return A map of the qualifier values by qualifier name.
     */
    public static Map<String, String> degeneracyQualifiers(final String consensusString) {
        long degeneracy;
        try {
            degeneracy = DegeneracyCalculator.calculate(consensusString);
        } catch (DegeneracyCalculator.MultiplicationOverflowArithmeticException e) {
            throw new RuntimeDocumentOperationException(new DocumentOperationException(
                    "<html>" + "<b>Sequence is too degenerate for calculations.</b>" +
                            "<br/>"+
                            "<br/>"+
                            "Sequence had degeneracy of greater than "+  StringUtilities.commaFormat(Long.MAX_VALUE) +
                            " and characteristics could not be computed.</html>"
            ));
        }
        // A degeneracy of 1 means a single concrete sequence, which needs no degeneracy qualifier.
        if(degeneracy > 1) {
            return ImmutableMap.of(
                    Constants.SEQUENCE_QUALIFIER, consensusString.toUpperCase(),
                    Constants.DEGENERACY_QUALIFIER, degeneracy + "");
        }
        else {
            return ImmutableMap.of(
                    Constants.SEQUENCE_QUALIFIER, consensusString.toUpperCase()
            );
        }
    }

    /**
     *
     * @param qualifiers This qualifiers is updated in place
     * @param primer3Output Primer3 output object
     * @param oligoPair index of primer pair
     * @param oligoTypeMarker marker/tag associated with oligoType
     */
    /* default */
    static void addQualifiers(List<SequenceAnnotationQualifier> qualifiers,
                           final Primer3Output   primer3Output,
                           final int              oligoPair,
                           final TypeMarker oligoTypeMarker)
    {
        // Primary tags are read with the oligo's own type marker.
        for (OutputTag<?, ? extends Primer3Field<?>> tag : PRIMARY_TAGS) {
            String value;
           if(tag.getField() instanceof Primer3Field.FloatField) {
               //noinspection unchecked
               value = formatValues((Primer3Output)primer3Output,
                       (OutputTag<Double, ? extends Primer3Field<Double>>) tag,
                       oligoPair, oligoTypeMarker);
            } else {
               // Non-float fields are converted with toString directly, so a missing value here
               // throws instead of being skipped.
               value = primer3Output.getValue(tag, oligoPair, oligoTypeMarker).toString();
            }
            String name = tag.getQualifierName();

            // A tag with no qualifier name, or a missing value, adds nothing.
            if(name != null && value != null) {
                qualifiers.add(new SequenceAnnotationQualifier(name, value));
            }
        }

        addDimerQualifier(qualifiers, primer3Output, oligoPair, oligoTypeMarker, Collections.singletonList(OutputTag.HAIRPIN), Constants.HAIRPIN_QUALIFIER);
        addDimerQualifier(qualifiers, primer3Output, oligoPair, oligoTypeMarker, DIMER_TAGS, Constants.SELF_DIMER_QUALIFIER);
        // Pair-dimer values belong to the pair, so they are read with a null marker and the same
        // qualifier is added to every oligo of the result.
        addDimerQualifier(qualifiers, primer3Output, oligoPair, null, SECONDARY_TAGS, Constants.PAIR_DIMER_QUALIFIER);

        // PAIR_TAGS should only be set if there exists a primer pair in the output
        final int pairCount = primer3Output.getValue(OutputTag.NUM_RETURNED, TypeMarker.PAIR);
        if(pairCount > 0) {
            for(OutputTag<?, ? extends Primer3Field> tag : PAIR_TAGS) {

                // can ignore unchecked cast as there's no other way to write this with generics
                @SuppressWarnings("unchecked")
                OutputTag<Double, Primer3Field<Double>> tagFloat =
                        (OutputTag<Double,Primer3Field<Double>>)tag;

                String value;
                if(tagFloat.getField() instanceof Primer3Field.FloatField) {
                    value = formatValues(primer3Output,
                                         tagFloat,
                                         oligoPair, null);
                } else {
                    Object result = primer3Output.getValue(tagFloat, oligoPair, null);
                    value = (result == null) ? null : result.toString();
                }

                String name = tag.getQualifierName();

                if(name != null && value != null) {
                    qualifiers.add(new SequenceAnnotationQualifier(name, value));
                }

            }
        }
    }

    /**
     * Adds a single qualifier holding the largest value over the given float tags; if no tag has a
     * value, nothing is added.
     */
    private static void addDimerQualifier(List<SequenceAnnotationQualifier> qualifiers, Primer3Output primer3Output, int oligoPair, TypeMarker type, List<OutputTag<?, ? extends Primer3Field>> dimerTags, String name) {
        // Starts at 0, so negative values can never win and an all-zero result counts as "None".
        Double finalValue = 0d;
        boolean hasValue = false;
        for(OutputTag<?, ? extends Primer3Field> dimerTag : dimerTags) {
            if(dimerTag.getField() instanceof Primer3Field.FloatField) {
                // can ignore unchecked cast as there's no other way to write this with generics
                @SuppressWarnings("unchecked")
                OutputTag<Double, Primer3Field<Double>> tagFloat =
                        (OutputTag<Double,Primer3Field<Double>>)dimerTag;
                Double maxValue = maxValue(primer3Output, tagFloat, oligoPair, type);
                if(maxValue != null) {
                    hasValue = true;
                    finalValue = Math.max(finalValue, maxValue);
                }
            }
            else {
                assert false : "Dimer characteristic must be FLOAT type";
            }
        }
        if(!hasValue) {
            return;
        }
        String result;
        // A maximum equal to 0 within machine accuracy is shown as "None" instead of "0.0".
        if(MachineAccuracy.same(finalValue, 0.0)) {
            result = "None";
        } else {
            result = formatOneDecimal(finalValue);
        }
        qualifiers.add(new SequenceAnnotationQualifier(name, result));

    }


    /**
     * Formats a list of float values for display.
     * A single value is displayed as is,
     * two values are joined by a " - ".
     *
     * @param primer3Output Primer3 output object
     * @param outputTag Primer3 characteristic
     * @param oligoPair index of primer pair
     * @param typeMarker application tag for the detail required
     * @return the formatted value or null if primer3Output does not contain the characteristic expected
     */
    private static String formatValues(Primer3Output primer3Output,
                                       OutputTag<Double, ? extends Primer3Field<Double>> outputTag,
                                       int oligoPair,
                                       TypeMarker typeMarker)
    {
        List<Double> values = getValues(primer3Output, outputTag, oligoPair, typeMarker);

        if(values == null) {
            return null;
        }

        List<String> strings = new ArrayList<String>();
        for(Double value : values) {
            strings.add(formatOneDecimal(value));
        }
        String result;
        // Only a list of exactly two values is shown as a range, e.g. [55.23, 58.0] gives "55.2 -
        // 58.0"; any other size shows only the first value.
        if(strings.size() == 2) {
            result = strings.get(0) + " - " + strings.get(1);
        } else {
            result = strings.get(0);
        }
        return result;
    }


    /**
     * Get the maximum value for the specified outputTag and primer pair.
     *
     * @param primer3Output Primer3 output object
     * @param outputTag Primer3 characteristic
     * @param oligoPair index of primer pair
     * @param typeMarker application tag for the detail required
     * @return The maximum value. Null if the primer3Output does not contain the expected outputTag.
     */
    private static Double maxValue(Primer3Output primer3Output,
                                   OutputTag<Double, ? extends Primer3Field<Double>> outputTag,
                                   int oligoPair,
                                   TypeMarker typeMarker)
    {

        List<Double> values = getValues(primer3Output, outputTag, oligoPair, typeMarker);

        if(values == null) {
            return null;
        }

        // A single value is its own maximum; otherwise only the first two values are compared.
        if(values.size() == 1) {
            return values.get(0);
        }

        return Math.max(values.get(0),values.get(1));
    }

    /**
     *
     * @param primer3Output Primer3 output object
     * @param outputTag Primer3 characteristic
     * @param oligoPair index of primer pair
     * @param typeMarker application tag for the detail required
     * @return List of characteristics (may be of size 1 or 2)
     * or null if the primer3Output does not contain the expected outputTag
     */
    private static List<Double> getValues(Primer3Output primer3Output,
                                         OutputTag<Double, ? extends Primer3Field<Double>> outputTag,
                                         int oligoPair,
                                         TypeMarker typeMarker)
    {
        List<Double> values;
        ModifiedOutput modifiedOutput = null;
        if(primer3Output instanceof ModifiedOutput) {
            modifiedOutput = (ModifiedOutput) primer3Output;
        }
        // Values from a modified output take priority over the raw Primer3 value for the same tag,
        // result and marker.
        if (modifiedOutput != null && modifiedOutput.hasModifiedValues(outputTag, oligoPair, typeMarker)) {
            values = (List<Double>)modifiedOutput.getModifiedValues(outputTag, oligoPair, typeMarker);
        } else {
            // A missing raw value becomes [null], which the null check below turns into a null
            // return.
            values = Collections.singletonList(primer3Output.getValue(outputTag, oligoPair, typeMarker));
        }

        // If any one value is missing, the whole lookup counts as missing.
        if(values.contains(null)) {
            return null;
        }

        return  values;
    }

    /**
     * Format the given value to one decimal place.
     *
     * @param value the value to format
     * @return the formatted number.
     */
    private static String formatOneDecimal(final double value) {
        final double decimalZeroToPower = Math.pow(10,1);
        // The value is rounded half up before formatting, e.g. 60.25 gives 603/10 = 60.3.
        double toFormat = Math.round(value*decimalZeroToPower)/decimalZeroToPower;
        return String.format("%.1f", toFormat);
    }

    /**
     * The message is HTML: a bold heading followed by one reason per line, or a fixed note when
     * there are no reasons.
     */
    public static class CouldNotCalculateCharacteristicsException extends DocumentOperationException {
        public CouldNotCalculateCharacteristicsException(List<String> reasons) {
            super("<html><b>Could not calculate characteristics.</b><br/><br/>" +
                    (reasons.isEmpty() ? "No reasons were given</html>" :
                            StringUtilities.join("<br/>", reasons)+"</html>"
                            ));
        }
    }
    /**
     * Called once for each annotation that is present, in the order the customizers are passed, to
     * add to it or change it.
     */
    public interface AnnotationCustomizer{
        void customize(SequenceAnnotation annotation, OligoType oligoType);
    }

    public interface OligoDocumentResolver {
        OligoSequenceDocument resolve(SequenceAnnotation annotation, OligoType oligoType);
    }

    /**
     * Applies the forward or reverse extension to the matching oligo; other oligo types are left
     * unchanged.
     */
    public static AnnotationCustomizer createExtensionCustomizer(final DefaultNucleotideSequence forward, final DefaultNucleotideSequence reverse) {
        return new AnnotationCustomizer() {
            @Override
            public void customize(SequenceAnnotation annotation, OligoType oligoType) {
                if (oligoType == OligoType.Forward) {
                    ExtensionApplier.applyExtension(annotation, forward);
                } else if (oligoType == OligoType.Reverse) {
                    ExtensionApplier.applyExtension(annotation, reverse);
                }
            }
        };
    }

    /**
     * Names the annotation from its start position plus F, R or P, e.g. 1,234 F; it reads the
     * interval, so it needs an annotation that has a position.
     */
    public static AnnotationCustomizer createNameCustomizer() {
        return new AnnotationCustomizer() {
            @Override
            public void customize(SequenceAnnotation annotation, OligoType oligoType) {
                SequenceAnnotationInterval interval = annotation.getInterval();
                String name = StringUtilities.commaFormat(interval.getFrom()) + " " +
                        (oligoType == OligoType.Forward ? "F" : (oligoType == OligoType.Reverse ? "R" : "P"));
                annotation.setName(name);
            }
        };
    }

    /**
     * Replaces the sequence qualifier and name with those of the resolved oligo document; nothing
     * changes when the resolver returns null.
     */
    public static AnnotationCustomizer createBindingCustomizer(final OligoDocumentResolver oligoSequenceDocumentResolver) {
        return new AnnotationCustomizer() {
            @Override
            public void customize(SequenceAnnotation sequenceAnnotation, OligoType oligoType) {
                if(sequenceAnnotation == null) {
                    return;
                }

                OligoSequenceDocument oligoSequenceDocument = oligoSequenceDocumentResolver.resolve(sequenceAnnotation, oligoType);

                if(oligoSequenceDocument != null) {
                    // binding qualifier
                    CharSequence bindingSeq = oligoSequenceDocument.getBindingSequence();
                    sequenceAnnotation.setQualifier(Constants.SEQUENCE_QUALIFIER, bindingSeq.toString());

                    // set name
                    sequenceAnnotation.setName(oligoSequenceDocument.getName());

                    // The oligo's extension is applied only when the annotation's Extension
                    // qualifier is exactly empty, so an extension already present is kept.
                    if("".equals(sequenceAnnotation.getQualifierValue("Extension"))) {
                        // apply the extension from the oligo
                        ExtensionApplier.applyExtension(sequenceAnnotation, oligoSequenceDocument);
                    }
                }
            }
        };
    }
}
