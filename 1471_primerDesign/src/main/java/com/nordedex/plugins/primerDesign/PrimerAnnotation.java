/*
 * Builds a sequence annotation for one primer or internal probe and adds qualifiers describing its
 * properties. An instance comes either from a primer index into existing results or from raw left
 * and optional right sequences, which are written into a fresh options object with "1,length"
 * positions. createAnnotation sets the name, type and interval. addQualifiers expands ambiguity
 * codes into every concrete sequence and reports each property as a min-max range. Unless a single
 * unambiguous sequence can be read directly, calculateRange evaluates each candidate pair once and
 * caches the results for later calls.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

/**
 * An object to represent a Primer annotation.
 */
public final class PrimerAnnotation {

    /**
     * -1 marks "no primer". Both constructors overwrite it, and createAnnotation throws if it is
     * still -1.
     */
    private int primerIndex = -1;

    private String side;

    /**
     * sourceOptions is set only by the sequence constructor and is handed to evaluatePrimerPair;
     * primerOptions holds the values that are read back.
     */
    private Primer3Options sourceOptions;
    private Primer3Options primerOptions;

    private boolean present = true;
    /**
     * When true and a sequence has no ambiguity codes, calculateRange reads values straight from
     * primerOptions instead of evaluating candidates. The sequence constructor clears it.
     */
    private boolean singleMode = true;
    /**
     * @param side the side, e.g "_LEFT"
     * @param primerIndex the primer number
     * @param primerOptions the primer options to describe the primer
     */
    public PrimerAnnotation(String side,  int primerIndex, Primer3Options primerOptions) {
        this.side = side;
        // An empty position value for this side and index means no primer exists there, which
        // isPresent reports.
        if (primerOptions.getOptionValue(side, "PRIMER&#", primerIndex).equals("")) {
            this.present = false;
        }
        this.primerIndex = primerIndex;
        this.primerOptions = primerOptions;
    }

    /**
     * @param leftPrimer the left primer sequence
     * @param rightPrimer the right primer sequence (can be null)
     * @param side "_LEFT", "_RIGHT" or "_INTERNAL_OLIGO"
     */
    public PrimerAnnotation(String leftPrimer, String rightPrimer, String side, Primer3Options sourceOptions) throws DocumentOperationException {
        this.side = side;
        this.sourceOptions = sourceOptions;
        this.primerIndex = 0;
        // Only sequences, positions and the pair marker go in here. Every property is computed
        // later through calculateRange, because singleMode is false.
        final Primer3Options primerParams = new Primer3Options(PrimerAnnotation.class, null, new ArrayList(), true);
        singleMode = false;
        if(rightPrimer != null){
            String rightPrefix = "_RIGHT";
            addPrimerOption(primerParams, "_PAIR_PENALTY", "Pair penalty", "666");    // any non-empty value marks the pair as present
            addPrimerOption(primerParams, rightPrefix + "_SEQUENCE", "Right primer sequence", rightPrimer);
            // "1,length" means start 1 with the given length, the form that getInterval parses.
            addPrimerOption(primerParams, rightPrefix, "Right primer position", "1," + rightPrimer.length());
        }
        addPrimerOption(primerParams, side + "_SEQUENCE", "Left primer sequence", leftPrimer);
        addPrimerOption(primerParams, side, "Left primer position", "1," + leftPrimer.length());
        this.primerOptions = primerParams;
    }

    private static void addPrimerOption(Options optionsObject, String key, String label, String value) {
        optionsObject.addStringOption(("PRIMER" + key), label, "0");
        optionsObject.setValue("PRIMER" + key, value);
    }


    public String getSide() {
        return side;
    }

    public SequenceAnnotation createAnnotation() throws DocumentOperationException {

        if(primerIndex == -1) {
            throw new RuntimeException("Primer/Probe not found");
        }

        boolean isPrimer = !side.equals("_INTERNAL_OLIGO");
        boolean isLeft = side.equals("_LEFT");
        String annotationName = describePrimer(primerIndex, side);

        String type;
        if(isPrimer){
            if(isLeft){
                type = "primer_bind";
            } else {
                type = "primer_bind_reverse";
            }
        } else {
            type = "DNA probe bind";
        }
        SequenceAnnotation result = new SequenceAnnotation(annotationName, type);
        result.addInterval(getInterval(side));
        result.addQualifier("created by", "primer3");
        return result;
    }

    public static String describePrimer(int primerIndex, String side) {
        return getOrdinal(primerIndex) + describeSide(side);
    }

    static String describeSide(String side) {
        if(side.equals("_INTERNAL_OLIGO")) {
            return "DNA probe binding site";
        }
        else {
            boolean isLeft = side.equals("_LEFT");
            return (isLeft ? "forward" : "reverse") + " primer";
        }
    }

    /**
     * Converts a 0-based index to a 1-based ordinal with a trailing space. 0 gives "1st ", 1 gives
     * "2nd ", and 21 gives "22nd ". 10 gives "11th " through the first check, which catches
     * two-digit numbers starting with 1.
     */
    public static String getOrdinal(final int number) {
        String base = "" + (number + 1);
        if (base.length() == 2 && base.startsWith("1")) {
            return base + "th ";
        }
        if (base.endsWith("1")) {
            return base + "st ";
        }

        if (base.endsWith("2")) {
            return base + "nd ";
        }
        if (base.endsWith("3")) {
            return base + "rd ";
        }
        return base + "th ";
    }

    public void addQualifiers(SequenceAnnotation annotation) throws DocumentOperationException {
        boolean isPrimer = !side.equals("_INTERNAL_OLIGO");
        // A pair exists when the pair penalty has a value. Internal oligos never count as paired.
        boolean hasRight = isPrimer && !primerOptions.getOptionValue("_PAIR", "PRIMER&_PENALTY#", primerIndex).equals("");

        String sequenceString = primerOptions.getOptionValue(side, "PRIMER&#_SEQUENCE", primerIndex);
        List<String> sequenceOptions = expandAmbiguities(sequenceString);
        List<String> rightSequenceOptions = new ArrayList<String>();
        String otherSide = side.equals("_LEFT") ? "_RIGHT" : "_LEFT";
        if(hasRight){
            rightSequenceOptions.addAll(expandAmbiguities(primerOptions.getOptionValue(otherSide, "PRIMER&#_SEQUENCE", primerIndex)));
        } else {
            rightSequenceOptions.add(null);
        }
        annotation.addQualifier("%GC", calculateRange(side, "PRIMER&#_GC_PERCENT", sequenceOptions, rightSequenceOptions).toString());

        ValueRange tmRange = calculateRange(side, "PRIMER&#_TM", sequenceOptions, rightSequenceOptions);
        annotation.addQualifier("Tm", tmRange.toString());
        annotation.addQualifier("Hairpin", calculateRange(side, "PRIMER&#_SELF_ANY", sequenceOptions, rightSequenceOptions).toString());
        annotation.addQualifier("Primer-Dimer", calculateRange(side, "PRIMER&#_SELF_END", sequenceOptions, rightSequenceOptions).toString());
        if(sequenceOptions.size() > 1){
            annotation.addQualifier("Degeneracy", sequenceOptions.size()+"");
        }


        if(hasRight){
            annotation.addQualifier("Product Size", calculateRange(side, "PRIMER_PRODUCT_SIZE#", sequenceOptions, rightSequenceOptions).toString());
            annotation.addQualifier("Pair Hairpin", calculateRange(side, "PRIMER_PAIR#_COMPL_ANY", sequenceOptions, rightSequenceOptions).toString());
            annotation.addQualifier("Pair Primer-Dimer", calculateRange(side, "PRIMER_PAIR#_COMPL_END", sequenceOptions, rightSequenceOptions).toString());
            // The other side's Tm range comes from the same candidates. The reported difference is
            // the largest gap between the two ranges in either direction: Tm 58-60 against 55-57
            // gives max(60 - 55, 57 - 58) = 5.
            ValueRange notSideRange = calculateRange(otherSide, "PRIMER&#_TM", sequenceOptions, rightSequenceOptions);
            double TmDiff1 = tmRange.getMax() - notSideRange.getMin();
            double TmDiff2 = notSideRange.getMax() - tmRange.getMin();
            double TmDiff = Math.max(TmDiff1, TmDiff2);
            annotation.addQualifier("Pair Tm Diff", "" + Utils.roundDouble(TmDiff, 2));
        }

        annotation.addQualifier("Sequence", sequenceString.toUpperCase());
    }

    /**
     * Filled by the first calculateRange call that needs it and reused by all later calls, so
     * every call on one instance must pass the same sequence lists.
     */
    private List<Primer3Options> candidateOptions = null;

    /**
     * Returns the minimum and maximum of key over every left and right sequence combination.
     * Candidates with no value for key are skipped, and if none has one a
     * DocumentOperationException is thrown.
     */
    private ValueRange calculateRange(String primerOption, String key, List<String> sequenceOptions, List<String> rightSequenceOptions) throws DocumentOperationException {
        if(sequenceOptions.size() == 1 && singleMode){
            String valString = primerOptions.getOptionValue(primerOption, key, primerIndex);
            double value = Double.parseDouble(valString);
            return new ValueRange(value, value);
        }
        if(candidateOptions == null){
            candidateOptions = new ArrayList<Primer3Options>();
            for (String leftSequence : sequenceOptions) {
                for (String rightSequence : rightSequenceOptions) {
                    candidateOptions.add(PrimerAnnotationGenerator.evaluatePrimerPair(leftSequence, rightSequence, sourceOptions));
                }
            }
        }
        // Values for an internal oligo are read under each candidate's _LEFT prefix.
        String optionPrefix = primerOption.equals("_INTERNAL_OLIGO") ? "_LEFT" : primerOption;

        double min = Integer.MAX_VALUE;
        double max = Integer.MIN_VALUE;
        for (Primer3Options option : candidateOptions) {
            String val = option.getOptionValue(optionPrefix, key, 0);
            if("".equals(val)) {
                continue; // no value was generated for this candidate
            }
            double d = 0;
            double value = Double.parseDouble(val);
            if (value < min) {
                min = value;
            }
            if (value > max) {
                max = value;
            }
        }
        if(min == Integer.MAX_VALUE && max == Integer.MIN_VALUE) {
            //we found no valid primer pairs
            throw new DocumentOperationException("No characteristics determined for " + key + " - perhaps the sequence is too short");
        }

        return new ValueRange(min, max);
    }
    private static class ValueRange {
        private double min, max;
        public ValueRange(double min, double max){
            this.min = min;
            this.max = max;
        }

        public double getMax(){
            return max;
        }
        public double getMin(){
            return min;
        }

        @Override
        public String toString() {
            // The range collapses to one number when both ends are equal, e.g. "58.2" rather than
            // "58.2 - 58.2".
            boolean singleValueOnly = min==max;
            double roundedMin=Utils.roundDouble(min,2);
            double roundedMax=Utils.roundDouble(max,2);
            return singleValueOnly ?  ""+roundedMin : (roundedMin + " - " + roundedMax);
        }
    }

    /**
     * Builds every concrete sequence the input stands for by extending each partial string with
     * each canonical base of the next character: "AR" gives "AA" and "AG". The list size is the
     * product of the per-character counts, and an empty input gives one empty string.
     */
    private List<String> expandAmbiguities(String baseSequence) {
        List<String> sequenceOptions = new ArrayList<String>();
        sequenceOptions.add("");

        for (char c : baseSequence.toCharArray()) {
            List<String> sequenceOptions2 = new ArrayList<String>();
            for (State state : Nucleotides.getState(c).getCanonicalStates()) {
                for (String seqEntry : sequenceOptions) {
                    sequenceOptions2.add(seqEntry + state.toString());
                }
            }
            sequenceOptions = sequenceOptions2;
        }
        return sequenceOptions;
    }

    /**
     * The stored position is "start,length". For a right primer, start is the rightmost base and
     * the interval runs backwards, so 200,20 gives 200 to 181. Other sides run forwards, so 50,20
     * gives 50 to 69.
     */
    private SequenceAnnotationInterval getInterval(String side) {
        String primerStart = primerOptions.getOptionValue(side, "PRIMER&#", primerIndex);
        String[] split = primerStart.split(",");
        int start = Integer.parseInt(split[0]);
        int rawEnd = Integer.parseInt(split[1]);
        int end;
        if (side.equals("_RIGHT")) {
            end = start - rawEnd + 1;
        } else {
            end = start + rawEnd - 1;
        }
        return new SequenceAnnotationInterval(start, end);
    }


    public boolean isPresent() {
        return present;
    }
}
