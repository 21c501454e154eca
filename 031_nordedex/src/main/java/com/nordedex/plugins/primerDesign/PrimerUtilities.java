/*
 * Static helpers for primer design: expanding nucleotide codes into their canonical bases, and
 * building a random template sequence. The template contains the user's left, right and internal
 * oligos at spacings that fit the region and product-size options. buildSequence reads region
 * settings as strings through getRegionValue and fills every gap with randomBases, which calls
 * randomBase once per base.
 */
package com.nordedex.plugins.primerDesign;

import java.util.ArrayList;
import java.util.Set;

import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.evolution.sequences.Utils;

public class PrimerUtilities {

    /**
     * Each input character is matched case-insensitively against the string form of each state in
     * Nucleotides.COMPLEMENTARY_STATES. Each match adds a char array of the first characters of
     * that state's canonical states, in set iteration order. Characters that match nothing add no
     * entry, so the list can be shorter than the input, and an empty string gives an empty list.
     */
    public static ArrayList getCanonicalStates(String aminoAcids) {
        ArrayList ret = new ArrayList();
        for (int i = 0; i < aminoAcids.length(); i++) {
            for (State st : Nucleotides.COMPLEMENTARY_STATES) {
                if (st.toString()
                        .equalsIgnoreCase("" + aminoAcids.charAt(i))) {
                    Set<State> temp = st.getCanonicalStates();
                    char[] aa = new char[ temp.size() ];
                    int j = 0;
                    for (State canonical : temp) {
                        aa[j] = canonical.toString().toCharArray()[0];
                        j++;
                    }
                    ret.add(aa);
                }
            }
        }
        return ret;
    }


    /*
        This method builds a random sequence that will satisfy Primer3.
        Primer3 Requires a sequence that :
        - Does not overlap any of its Oligo regions
        - Is large enough to fulfill each option/setting.
        - Is filled with random bases.

    */
    public static String buildSequence(Primer3Options options) {
        // -1 marks a value not yet set; later steps test for it before filling in defaults.
        int includeRegionEnd = -1;
        int includeRegionStart = -1;
        int productOptimalSize = -1;

        String leftOligo = options.getValueAsString("PRIMER_LEFT_INPUT");
        String rightOligo = options.getValueAsString("PRIMER_RIGHT_INPUT");
        String midOligo = options.getValueAsString("PRIMER_INTERNAL_OLIGO_INPUT");

        // getRegionValue returns "from,length", so includeRegionEnd actually holds the length
        // part, e.g. from 50 and to 149 give "50,100", start 50 and end 100.
        String include = getRegionValue("INCLUDED_REGION", options, 0);
        if(((Boolean)options.getValue("INCLUDED_REGION_ENABLE"))) {
            includeRegionStart = Integer.parseInt(include.substring(0, include.indexOf(",")));
            includeRegionEnd = Integer.parseInt(include.substring(include.indexOf(",") + 1));
        }

        String target =  getRegionValue("TARGET", options, 0);
        // With no included region but a target, the target is widened by the oligo lengths, e.g.
        // target "100,50" with a 20 bp left and 22 bp right oligo gives start 80 and end 92.
        if(!((Boolean)options.getValue("INCLUDED_REGION_ENABLE")) && ((Boolean)options.getValue("TARGET_ENABLE"))) {
             includeRegionStart = Integer.parseInt(target.substring(0, target.indexOf(","))) - leftOligo.length();
             includeRegionEnd = Integer.parseInt(target.substring(target.indexOf(",") + 1)) + leftOligo.length() + rightOligo.length();
        }

        String productOptimalString = options.getValueAsString("PRIMER_PRODUCT_OPT_SIZE");
        // The optimal size counts only when it is enabled and either fits within includeRegionEnd
        // or no region is set.
        if(((Boolean)options.getValue("PRIMER_PRODUCT_OPT_SIZE_ENABLE") &&
                (Integer.parseInt(productOptimalString) <= includeRegionEnd || includeRegionEnd == -1))) {
            productOptimalSize = Integer.parseInt(productOptimalString);
        }

        String productRange = getRegionValue("PRIMER_PRODUCT_SIZE_RANGE", options, 0);
        // Falls back to the lower bound of the size range, e.g. "100-300" gives 100. This happens
        // when optimal size is disabled, the range is enabled and no usable size is set, or when
        // the size cannot fit between the two oligos inside the region.
        if((!(Boolean)options.getValue("PRIMER_PRODUCT_OPT_SIZE_ENABLE")) && (Boolean)options.getValue("PRIMER_PRODUCT_SIZE_RANGE_ENABLE") &&
                (productOptimalSize == -1 || productOptimalSize == 0) ||
                ((!productRange.equals("") && productOptimalSize != -1 && includeRegionEnd != -1 && productOptimalSize > includeRegionEnd-leftOligo.length()-rightOligo.length()))) {
          productOptimalSize = Integer.parseInt(productRange.substring(0, productRange.indexOf("-")));
        }

        // Defaults: a 100 bp product and, without a region, a total length of 200 plus the product
        // size.
        if(productOptimalSize == -1) {
            productOptimalSize = 100;
        }

        if(includeRegionEnd == -1) {
            includeRegionEnd = 200 + productOptimalSize;
        }

        // Clamps the product to fit between the oligos, e.g. end 92, left 20, right 22 and product
        // 100 give 49.
        if(productOptimalSize > includeRegionEnd - leftOligo.length() - rightOligo.length()) {
            productOptimalSize = includeRegionEnd - leftOligo.length() - rightOligo.length() -1;
        }
        // Random bases are split evenly around the internal oligo, with one extra at the end when
        // odd, e.g. product 100 and a 25 bp probe give 37 + 25 + 37 + 1.
        int middleSize = productOptimalSize - midOligo.length();
        String middlePart = randomBases(middleSize / 2) + midOligo + randomBases(middleSize / 2);
        if((middleSize % 2) == 1) {
            middlePart = middlePart + randomBases(1);
        }
        // The right oligo is reverse-complemented with jebl's Utils.reverseComplementWithGaps so
        // it binds the same strand; the pieces are lowercased here and the whole result is
        // uppercased at the end.
        String ret = (leftOligo.toLowerCase()) + middlePart + Utils.reverseComplementWithGaps(rightOligo).toLowerCase();
        // Pads with includeRegionStart random bases in front, which adds nothing when it is still
        // -1. The sequence is then topped up to includeRegionEnd total length, with no change if
        // it is already longer, and another includeRegionStart bases go on the end.
        ret = randomBases(includeRegionStart) + ret;
        ret += randomBases(includeRegionEnd - ret.length());
        ret += randomBases(includeRegionStart);
        return ret.toUpperCase();
    }

    /**
     * Returns "" for any flag other than the three supported ones. For INCLUDED_REGION and TARGET
     * it returns "from,length" with length = to - from + 1, e.g. from 10 and to 29 give "10,20",
     * and when from exceeds to, defaultReturn replaces to first. PRIMER_PRODUCT_SIZE_RANGE gives
     * "from-to"; non-integer option strings make parseInt throw.
     */
    public static String getRegionValue(String flag, Primer3Options options, int defaultReturn) {
        if(!flag.equals("INCLUDED_REGION") && !flag.equals("TARGET") && !flag.equals("PRIMER_PRODUCT_SIZE_RANGE")) {
            return "";
        }
        int end = 1;
        int start = defaultReturn;
        if(flag.equals("INCLUDED_REGION")) {
            end = Integer.parseInt(options.getValueAsString("INCLUDED_REGION_FROM"));
            start = Integer.parseInt(options.getValueAsString("INCLUDED_REGION_TO"));
        }
        else if(flag.equals("TARGET")) {
            end = Integer.parseInt(options.getValueAsString("TARGET_FROM"));
            start = Integer.parseInt(options.getValueAsString("TARGET_TO"));
        }
        else if(flag.equals("PRIMER_PRODUCT_SIZE_RANGE")) {
            end = Integer.parseInt(options.getValueAsString("PRIMER_PRODUCT_SIZE_RANGE_FROM"));
            start = Integer.parseInt(options.getValueAsString("PRIMER_PRODUCT_SIZE_RANGE_TO"));
        }

        if(flag.equals("INCLUDED_REGION") || flag.equals("TARGET")) {
            if(end > start) {
                start = defaultReturn;
            }
            return end + "," + (start-end+1);
        }
        else {
            return end + "-" + start;
        }
    }

    /**
     * A count of zero or less gives the empty string.
     */
    private static String randomBases(int numToGenerate) {
        String ret = "";
        for (int i = 0; i < numToGenerate; i++) {
            ret += randomBase();
        }
        return ret;
    }

    private static String randomBase() {
        // Math.random() lies in [0, 1), so whichBase is 1 to 4 with equal chance, one per base.
        int whichBase = 1 + (int) (Math.random() * 4);
        switch (whichBase) {
            case 1: return "C";
            case 2: return "A";
            case 3: return "T";
            case 4: return "G";
            default: return "N";
        }
    }



}
