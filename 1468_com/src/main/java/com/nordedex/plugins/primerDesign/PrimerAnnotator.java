/*
 * Turns primer-design results into sequence annotations whose qualifiers carry calculated
 * characteristics such as Tm, GC percent and dimer temperatures. annotatePrimers walks each result
 * index of a Primer3Output and asks buildQualifiers for one qualifier list per oligo type. It then
 * attaches the PRIMER interval where one exists and passes each annotation through the caller's
 * customizers in order. buildAnnotations does similar work from thermodynamic results computed
 * elsewhere, with intervals and binding sequences the caller supplies. Per-type lists are aligned
 * by OligoType, with null in any slot whose type has no result, and every temperature goes through
 * formatTemperature, which rounds to one decimal place.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.NucleotideCounter;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.design.transform.Transform;
import com.nordedex.plugins.primerDesign.exception.CouldNotCalculateCharacteristicsException;
import com.nordedex.plugins.primerDesign.extension.ExtensionUtils;
import com.nordedex.plugins.primerDesign.primer3io.ExplainSummary;
import com.nordedex.plugins.primerDesign.primer3io.ModifiedOutput;
import com.nordedex.plugins.primerDesign.primer3io.OutputTag;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Output;
import com.nordedex.plugins.primerDesign.primer3io.TagType;
import com.nordedex.plugins.primerDesign.primer3io.ThermodynamicResults;
import com.nordedex.plugins.primerDesign.primer3io.TypeMarker;
import com.nordedex.utilities.QualifierKeys;
import com.nordedex.utilities.SequenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import jebl.math.MachineAccuracy;

import org.apache.commons.lang3.StringUtils;

public class PrimerAnnotator {

    /**
     * Per-oligo tags that addQualifiers formats directly; each becomes a qualifier named by the
     * tag's primer-constants key.
     */
    private static final List<OutputTag<?, ? extends TagType<?>>> basicTags = Arrays.asList(OutputTag.GC_PERCENT, OutputTag.TM);
    /**
     * Pair-level tags, read with a null type marker and added only when the summary reports
     * returned pairs.
     */
    private static final List<OutputTag<?, ? extends TagType>> pairTags = Arrays.asList(OutputTag.PAIR_PRODUCT_SIZE);

    /**
     * Both tags are merged by addDimerQualifier into a single self-dimer qualifier that holds the
     * higher of their temperatures.
     */
    private static final List<OutputTag<?, ? extends TagType>> selfDimerTags =
            Arrays.asList(OutputTag.SELF_ANY_TH, OutputTag.SELF_END_TH);
    /**
     * Read with a null type marker, because these values belong to the pair rather than to one
     * oligo.
     */
    private static final List<OutputTag<?, ? extends TagType>> heterodimerTags =
            Arrays.asList(OutputTag.PAIR_COMPL_ANY_TH, OutputTag.PAIR_COMPL_END_TH);

    /**
     * Builds one entry per OligoType, in values() order, from results keyed by type marker.
     * unmappedIntervals and bindingSequences are indexed by getOrdinal, so each needs a slot for
     * every type that has results. A type missing from the map yields null in the returned list.
     */
    public List<SequenceAnnotation> buildAnnotations(final Map<TypeMarker, ThermodynamicResults> perPrimerResults,
                                                     final List<Interval> unmappedIntervals, final List<String> bindingSequences)
            throws CouldNotCalculateCharacteristicsException {

        List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();

        // Only an empty map fails; a map holding results for just some types still produces a
        // list, with nulls for the rest.
        if(perPrimerResults.size() == 0){
            throw new CouldNotCalculateCharacteristicsException(Collections.singletonList("Failed to calculate Thermodynamic Results"));
        }

        // nanoTime joined with a random UUID, shared by every annotation built in this call so
        // they all carry the same "annotation group" value.
        String idName = "" + System.nanoTime() + UUID.randomUUID();

        for(OligoType oligoType : OligoType.values()){

            final ThermodynamicResults thermodynamicResults = perPrimerResults.get(oligoType.getTypeMarker());
            if(thermodynamicResults != null) {
                // The interval is used as given; no mapping or null check is applied here.
                final Interval interval = unmappedIntervals.get(oligoType.getOrdinal());

                SequenceAnnotation annotation = new SequenceAnnotation("", oligoType.getSequenceAnnotationType(),
                        new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(interval)});

                List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
                qualifiers.add(new SequenceAnnotationQualifier("annotation group", idName));

                // Always adds exactly one TM qualifier, falling back to a Tm computed from the
                // binding sequence.
                addBasicTmQualifier(thermodynamicResults, bindingSequences.get(oligoType.getOrdinal()), qualifiers);

                // The hairpin, self-dimer and heterodimer qualifiers are each added only when that
                // result is present, so an annotation can carry any subset of them.
                Double melTemp = thermodynamicResults.getTm(ThermodynamicResults.NtthalResultsType.HAIRPIN_TM);
                if(Objects.nonNull(melTemp)){
                    qualifiers.add(new SequenceAnnotationQualifier(QualifierKeys.HAIRPIN_TM, formatTemperature(melTemp)));
                }

                Double selfDimerTm = thermodynamicResults.getTm(ThermodynamicResults.NtthalResultsType.SELFDIMER_TM);
                if(Objects.nonNull(selfDimerTm)){
                    qualifiers.add(new SequenceAnnotationQualifier(QualifierKeys.SELF_DIMER_TM, formatTemperature(selfDimerTm)));
                }

                Double heterodimerTm = thermodynamicResults.getTm(ThermodynamicResults.NtthalResultsType.HETERODIMER_TM);
                if(Objects.nonNull(heterodimerTm)){
                    qualifiers.add(new SequenceAnnotationQualifier(QualifierKeys.HETERODIMER_TM, formatTemperature(heterodimerTm)));
                }

                annotation.addQualifiers(qualifiers);
                results.add(annotation);
            }
            else {
                // The null placeholder keeps each later type at its expected position in the list.
                results.add(null);
            }
        }

        return results;
    }

    /**
     * Percent GC of the string as reported by NucleotideCounter.
     */
    private static double gcPercent(String s) {
        return new NucleotideCounter(SequenceCharSequence.valueOf(s)).getPercentGC();
    }

    /**
     * Prefers the BASIC_TM result; when it is null, it uses SequenceUtils.calculateTm on the
     * binding sequence instead. Either way, the value is rounded to one decimal place.
     */
    private static void addBasicTmQualifier(ThermodynamicResults thermodynamicResults, String bindingSequence,
                                            List<SequenceAnnotationQualifier> qualifiers){


        if(Objects.nonNull(thermodynamicResults.getTm(ThermodynamicResults.NtthalResultsType.BASIC_TM))) {
            qualifiers.add(new SequenceAnnotationQualifier(QualifierKeys.TM, formatTemperature(thermodynamicResults.getTm(ThermodynamicResults.NtthalResultsType.BASIC_TM))));
        }
        else {
            qualifiers.add(new SequenceAnnotationQualifier(QualifierKeys.TM, formatTemperature(SequenceUtils.calculateTm(bindingSequence))));
        }

    }


    /**
     * Turns Primer3Output into SequenceAnnotations with qualifiers giving details of calculated characteristics.
     *
     * @param primer3Output Output from primer3 to extract calculated results from.
     * @param customizers Also run these customizers over each annotation before it is added to the list of primer annotations.
     * @return List containing Lists of three annotations.
     *   The order for each entry in the returned list is: Forward, Reverse, Probe.
     *   If a particular oligo type was missing from the primer3Output for whatever reason, it will be null in the list.
     * @throws com.nordedex.plugins.primerDesign.exception.CouldNotCalculateCharacteristicsException if primer3 fails to generate primers
     */
    public List<List<SequenceAnnotation>> annotatePrimers(Primer3Output primer3Output,
                                                          AnnotationCustomizer... customizers)
            throws CouldNotCalculateCharacteristicsException {

        List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();

        // The number of SEQUENCE entries is taken as the number of results; zero means primer3
        // returned no primers.
        int count = primer3Output.getCount(OutputTag.SEQUENCE);
        if(count == 0){

            List<String> reasonList;
            // Explanations are parsed only when there is exactly one EXPLAIN entry; otherwise the
            // exception carries an empty reason list.
            if (primer3Output.getCount(OutputTag.EXPLAIN) == 1) {
                ExplainSummary explain = new ExplainSummary();

                explain.addResult(primer3Output);   //since it's a one result output


                reasonList = explain.getReasonDescriptions();
            } else{
                reasonList = Collections.emptyList();
            }
            throw new CouldNotCalculateCharacteristicsException(reasonList);
        }

        // Each index produces its own inner list, aligned by OligoType in the same way as
        // buildQualifiers.
        for(int index = 0; index < count; index++){

            List<SequenceAnnotation> results1 = new ArrayList<SequenceAnnotation>();

            // A null slot means primer3 gave no SEQUENCE for that type at this index.
            List<List<SequenceAnnotationQualifier>> allQualifiers = buildQualifiers(primer3Output, index);
            for (OligoType oligoType : OligoType.values()) {
                List<SequenceAnnotationQualifier> qualifiers = allQualifiers.get(oligoType.getOrdinal());
                if (qualifiers != null) {

                    //If a primer was found, it's position will be in the 'PRIMER' tag. The PRIMER tag isn't present
                    // if no results were found
                    List<String> outputTagValues = primer3Output.getValue(OutputTag.PRIMER, index, oligoType.getTypeMarker());
                    SequenceAnnotation annotation;
                    // Without a PRIMER tag, the annotation is created with no intervals at all.
                    if(outputTagValues != null) {
                        Interval primerInterval = TagType.toInterval(outputTagValues, oligoType);
                        SequenceAnnotationInterval part = new SequenceAnnotationInterval(primerInterval);
                        annotation = new SequenceAnnotation("", oligoType.getSequenceAnnotationType(), new SequenceAnnotationInterval[]{part});
                    } else {
                        annotation = new SequenceAnnotation("", oligoType.getSequenceAnnotationType());
                    }
                    // Qualifiers are set before the customizers run, so a customizer can read or
                    // replace them.
                    annotation.setQualifiers(qualifiers);
                    for (AnnotationCustomizer customizer : customizers) {
                        customizer.run(annotation, oligoType);
                    }
                    results1.add(annotation);
                }
                else {
                    // Customizers are never run for a missing type; only the null placeholder is
                    // added.
                    results1.add(null);
                }
            }
            results.add(results1);
        }

        return results;
    }

    /**
     * Converts the intervals returned from primer3 into the starting unmapped positions on the original sequence.
     * @param transform transform used during primer design
     *
     * @return The returned list will always have three values corresponding to each type of oligo or a null value if
     * that index is missing from the output
     */
    public static List<Interval> getUnmappedIntervals(Primer3Output primer3Output, int index, Transform transform){

        // Fixed-size list of three slots: entries can be set but not added, and any type without a
        // PRIMER tag stays null.
        List<Interval> results = Arrays.asList(null, null, null);

        for(OligoType oligoType : OligoType.values()) {
            TypeMarker typeMarker = oligoType.getTypeMarker();
            final List<String> primer = primer3Output.getValue(OutputTag.PRIMER, index, typeMarker);
            if (Objects.nonNull(primer)) {
                // The raw PRIMER values become an interval in primer3's coordinates, which the
                // transform then maps back onto the original sequence.
                final Interval unmapped = transform.unmapInterval(TagType.toInterval(primer, oligoType));
                results.set(oligoType.getOrdinal(), unmapped);
            }
        }

        return results;
    }

    /**
     * @return The returned list will always have three values corresponding to each type of oligo or a null value if
     * that index is missing from the output
     */
    public static List<List<SequenceAnnotationQualifier>> buildQualifiers(Primer3Output primer3Output, int index){
        // Same fixed three-slot layout as getUnmappedIntervals, filled by getOrdinal.
        List<List<SequenceAnnotationQualifier>> allQualifiers = Arrays.asList(null, null, null);
        // A fresh group id for each index, so all oligos of one result share it, while different
        // indices do not.
        String idName = "" + System.nanoTime() + UUID.randomUUID();
        for(OligoType oligoType : OligoType.values()) {
            TypeMarker typeMarker = oligoType.getTypeMarker();
            final String sequenceString = primer3Output.getValue(OutputTag.SEQUENCE, index, typeMarker);
            if (sequenceString != null) {
                List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
                // The qualifier order is "created by", "annotation group", then the tag-derived
                // qualifiers appended by addQualifiers.
                qualifiers.add(new SequenceAnnotationQualifier("created by", "primer3"));
                qualifiers.add(new SequenceAnnotationQualifier("annotation group", idName));
                addQualifiers(qualifiers, primer3Output, index, typeMarker);
                allQualifiers.set(oligoType.getOrdinal(), qualifiers);
            }
            else{
                allQualifiers.set(oligoType.getOrdinal(), null);
            }
        }
        return allQualifiers;
    }

    /**
     * Writes the degeneracy (only when above 1), the upper-cased sequence and the GC percent into
     * the map, in that insertion order. A degeneracy whose calculation overflows aborts the call
     * with an unchecked RuntimeDocumentOperationException carrying an HTML message.
     */
    public static void putCharacteristics(Map<String, String> qualTagMapForPrimer, String bindingSequence) {


        try {
            long degeneracy = DesignOnAlignmentUtilities.calculateDegeneracy(bindingSequence);
            // A degeneracy of 1 or less adds no DEGENERACY entry.
            if (degeneracy > 1) qualTagMapForPrimer.put(QualifierKeys.DEGENERACY, degeneracy+"");
        } catch(DesignOnAlignmentUtilities.MultiplicationOverflowArithmeticException e) {
            // The checked DocumentOperationException is wrapped so that this method needs no
            // throws clause.
            throw new RuntimeDocumentOperationException(new DocumentOperationException(
                    "<html><b>Sequence is too degenerate for calculations.</b><br/><br/>" +
                            "Sequence had degeneracy of greater than " +
                            StringUtilities.commaFormat(Long.MAX_VALUE) + " and characteristics could not be computed.</html>"));
        }

        qualTagMapForPrimer.put(QualifierKeys.SEQUENCE, bindingSequence.toUpperCase());

        double percentGC = gcPercent(bindingSequence);
        // GC percent reuses the temperature formatter, so 52.38 becomes "52.4" and NaN becomes
        // "None".
        qualTagMapForPrimer.put(QualifierKeys.PERCENT_GC, formatTemperature(percentGC));

    }

    /**
     * LinkedHashMap keeps the order set by putCharacteristics: degeneracy, sequence, then GC.
     */
    public static Map<String, String> calculateCharacteristics(String sequence) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        putCharacteristics(result, sequence);
        return result;
    }

    /**
     * Appends the basic tag qualifiers, then the hairpin, self-dimer and heterodimer qualifiers,
     * then the pair-level tags, all for one oligo at one result index.
     */
    static void addQualifiers(List<SequenceAnnotationQualifier> qualifiers, Primer3Output primer3Output, int index, TypeMarker oligoTypeMarker) {

        for (OutputTag tag : basicTags) {
            String formattedValue;
            // Double-valued tags may come back as a two-value range from a ModifiedOutput; any
            // other value type is converted with toString.
            if(tag.getValueType() instanceof TagType.DoubleType){
                formattedValue = formatTemperatures(primer3Output, tag, index, oligoTypeMarker);
            } else {
                Object value = primer3Output.getValue(tag, index, oligoTypeMarker);
                formattedValue = value.toString();
            }
            String qualifierName = tag.getPrimerConstantsKey();

            // No qualifier is added when the tag has no primer-constants key or no temperature was
            // found.
            if (qualifierName != null && formattedValue != null) {
                qualifiers.add(new SequenceAnnotationQualifier(qualifierName, formattedValue));
            }
        }

        addDimerQualifier(qualifiers, primer3Output, index, oligoTypeMarker, Collections.singletonList(OutputTag.HAIRPIN_TH), QualifierKeys.HAIRPIN_TM);
        addDimerQualifier(qualifiers, primer3Output, index, oligoTypeMarker, selfDimerTags, QualifierKeys.SELF_DIMER_TM);
        // Heterodimer values are pair-level, so they are looked up with a null type marker.
        addDimerQualifier(qualifiers, primer3Output, index, null, heterodimerTags, QualifierKeys.HETERODIMER_TM);

        // Pair tags are added only when the PAIR summary count is positive; otherwise they are
        // skipped.
        if(primer3Output.getSummaryValue(OutputTag.NUM_RETURNED, TypeMarker.PAIR) > 0){
            for (OutputTag tag : pairTags) {
                String formattedValue;
                if(tag.getValueType() instanceof TagType.DoubleType){
                    formattedValue = formatTemperatures(primer3Output, tag, index, null);
                } else {
                    Object value = primer3Output.getValue(tag, index, null);
                    // A missing pair value yields null, which the check below then skips.
                    formattedValue = value == null ? null : value.toString();
                }
                String qualifierName = tag.getPrimerConstantsKey();

                if (qualifierName != null && formattedValue != null) {
                    qualifiers.add(new SequenceAnnotationQualifier(qualifierName, formattedValue));
                }
            }
        }

    }

    /**
     * Merges several tags into one qualifier holding the largest temperature across the tags and
     * across both ends of any range. For example, self-dimer values of 35.27 and 41.96 give
     * "42.0". Because the maximum starts at 0, all-zero or all-negative values are shown as
     * "None".
     */
    private static void addDimerQualifier(List<SequenceAnnotationQualifier> qualifiers, Primer3Output primer3Output, int index,
                                          TypeMarker oligoTypeMarker, List<OutputTag<?, ? extends TagType>> tags, String qualifierName) {
        double value = 0;
        boolean present = false;
        for (OutputTag<?, ? extends TagType> tag : tags) {
            if(tag.getValueType() instanceof TagType.DoubleType) {
                Double maxTemperature = maxTemperature(primer3Output, (OutputTag<Double, ? extends TagType<Double>>) tag, index, oligoTypeMarker);
                if(maxTemperature != null) {
                    present = true;
                    value = Math.max(value, maxTemperature);
                }
            } else {
                assert false : "Dimer characteristic must be FLOAT type";
            }
        }
        // When no tag has a temperature, no qualifier is written at all, which differs from the
        // "None" written when a present value is zero.
        if(!present) {
            return;
        }
        String formattedValue;
        // MachineAccuracy.same treats values within machine tolerance of zero as zero.
        if (MachineAccuracy.same(value, 0)) {
            formattedValue = "None";
        } else {
            formattedValue = formatTemperature(value);
        }
        qualifiers.add(new SequenceAnnotationQualifier(qualifierName, formattedValue));
    }

    /**
     * Renders the temperature values for one tag: two values become a range, so [55.04, 58.96]
     * gives "55.0 - 59.0". A list of any other size uses only its first value, and a missing
     * temperature gives null.
     */
    private static String formatTemperatures(Primer3Output primer3Output, OutputTag<Double, ? extends TagType<Double>> tag, int index, TypeMarker oligoTypeMarker) {

        List<Double> temperatures = getTemperatureValues(primer3Output, tag, index, oligoTypeMarker);
        if(temperatures==null)
            return null;


        List<String> formattedValues =  new ArrayList<String>();
        for(Double temperature : temperatures){
            formattedValues.add(formatTemperature(temperature));
        }

        final String result;
        if(formattedValues.size() == 2){
            result = formattedValues.get(0) + " - " + formattedValues.get(1);
        } else {
            result = formattedValues.get(0);
        }

        return result;

    }


    /**
     * Returns the larger end of a two-value range, the single value otherwise, or null when there
     * is no temperature.
     */
    private static Double maxTemperature(Primer3Output primer3Output, OutputTag<Double, ? extends TagType<Double>> tag, int index, TypeMarker oligoTypeMarker) {

        List<Double> temperatures = getTemperatureValues(primer3Output, tag, index, oligoTypeMarker);
        if(temperatures==null)
            return null;
        if(temperatures.size() == 1) return temperatures.get(0);
        return Math.max(temperatures.get(0), temperatures.get(1));
    }

    /**
     * A ModifiedOutput that overrides this tag at this index supplies its own list, which may hold
     * two values. Any other output is wrapped as a one-element list from getValue.
     */
    private static List<Double> getTemperatureValues(Primer3Output primer3Output, OutputTag<Double, ? extends TagType<Double>> tag, int index, TypeMarker oligoTypeMarker) {
        ModifiedOutput modifiedOutput = null;

        if(primer3Output instanceof ModifiedOutput){
            modifiedOutput = (ModifiedOutput)primer3Output;
        }

        List<Double> values;

        if (modifiedOutput != null && modifiedOutput.isUnsafelyOverridden3(tag, index, oligoTypeMarker)) {
            values = modifiedOutput.getPossiblyUnsafeValue3(tag, index, oligoTypeMarker);
        } else {
            values = Collections.singletonList(primer3Output.getValue(tag, index, oligoTypeMarker));
        }

        //there is no temperature
        if (values.contains(null)) return null;

        return values;

    }

    /**
     * NaN is shown as "None". Any other value is rounded to a tenth and then formatted, so 61.25
     * goes to Math.round(612.5) = 613, then to 61.3, then to "61.3". String.format uses the
     * default locale, so the decimal separator follows it.
     */
    private static String formatTemperature(double temperature) {
        if(Double.isNaN(temperature)){
            return "None";
        } else {
            //to one decimal place.
            int decimalPlaces = 1;
            double multiplier = Math.pow(10, decimalPlaces);
            double rounded = Math.round(temperature * multiplier) / multiplier;
            return String.format("%.1f", rounded);
        }
    }

    /**
     * Callback that annotatePrimers invokes on each non-null annotation after its qualifiers are
     * set.
     */
    public interface AnnotationCustomizer {
        void run(SequenceAnnotation annotation, OligoType oligoType);
    }

    /**
     * Returns a customizer that applies the extension of the given forward and reverse regions
     * to forward and reverse primer annotations.
     */
    public AnnotationCustomizer extendAnnotations(final DefaultNucleotideSequence forwardRegion,
                                                         final DefaultNucleotideSequence reverseRegion){
        // Forward annotations take the forward region and reverse annotations take the reverse
        // region; any other type and any null annotation are left unchanged.
        return (annotationDocument, oligoType) -> {
            if (oligoType == OligoType.Forward && Objects.nonNull(annotationDocument)) {
                ExtensionUtils.applyExtension(annotationDocument, forwardRegion);
            } else if (oligoType == OligoType.Reverse && Objects.nonNull(annotationDocument)) {
                ExtensionUtils.applyExtension(annotationDocument, reverseRegion);
            }
        };
    }

    /**
     * Names each annotation with its comma-formatted start position and a type letter, for example
     * "1,234 F". Any type other than Forward or Reverse gets "P".
     */
    public AnnotationCustomizer nameAnnotations(){
        return (annotation, oligoType) -> {
            annotation.setName(StringUtilities.commaFormat(annotation.getInterval().getFrom())
                    + " "
                    + (oligoType == OligoType.Forward ? "F" : (oligoType == OligoType.Reverse ? "R" : "P")));
        };
    }

    /**
     * Returns the existing oligo document that matches the annotation, or null when none matches.
     */
    public interface ExistingPrimerLookup {
        OligoSequenceDocument getMatchingExistingPrimer(SequenceAnnotation annotation, OligoType oligoType);
    }

    /**
     * When the lookup finds a match, its binding sequence and name replace the annotation's
     * SEQUENCE qualifier and name, and an extension is then applied. A null annotation or no match
     * leaves the annotation unchanged.
     */
    public static AnnotationCustomizer existingPrimerCustomizer(final ExistingPrimerLookup lookup){
        return new AnnotationCustomizer() {
            @Override
            public void run(SequenceAnnotation annotation, OligoType oligoType) {
                if(annotation == null) {
                    return;
                }
                OligoSequenceDocument existing = lookup.getMatchingExistingPrimer(annotation, oligoType);
                if(existing != null) {
                    CharSequence bindingSequence = existing.getBindingSequence();

                    annotation.setQualifier(QualifierKeys.SEQUENCE,bindingSequence.toString());
                    annotation.setName(existing.getName());

                    // With no "Extension" qualifier on the annotation, the extension is taken from
                    // the existing document instead.
                    if(StringUtils.isEmpty(annotation.getQualifierValue("Extension"))) {
                        ExtensionUtils.applyExtension(annotation, existing);
                    } else { // re-apply the annotation's own extension region without its "extracted region" annotations
                        DefaultNucleotideSequence seq = ExtensionUtils.getExtensionRegion(annotation);
                        // The annotations are copied into a new list so that the removal happens
                        // before setAnnotations replaces the region's own list.
                        List<SequenceAnnotation> annos = new ArrayList<SequenceAnnotation>(seq.getSequenceAnnotations());
                        annos.removeIf(anno -> anno.getType().equals("extracted region"));
                        seq.setAnnotations(annos);
                        ExtensionUtils.applyExtension(annotation, seq);
                    }
                }
            }
        };
    }
}
