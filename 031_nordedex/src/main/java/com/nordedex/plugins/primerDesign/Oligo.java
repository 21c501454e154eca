/*
 * Collects the Primer3 result indices reported for one oligo type and turns them into a single
 * sequence annotation. The type is a suffix such as "_LEFT", "_RIGHT" or "_INTERNAL_OLIGO". Call
 * addPosition at least once before toAnnotation, because it stores the options object that every
 * later lookup reads. toAnnotation builds a description from ordinal forms of the stored indices
 * and takes its interval from the first index via getInterval. It then adds qualifiers read
 * through options.getResultValue, plus per-index pair qualifiers when the oligo is a primer.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an oligo (primer or DNA probe bind site) returned from Primer3.
 */

public final class Oligo {
    /**
     * Raw list of Integer result indices, kept in the order they were added; duplicates are not
     * filtered, and the first entry alone drives the interval and the single-value qualifiers.
     */
    private List positions = new ArrayList();
    /**
     * Compared against literal suffixes: anything other than "_INTERNAL_OLIGO" is treated as a
     * primer, and only "_LEFT" is treated as forward.
     */
    private String type;
    /**
     * Null until the first successful addPosition; each later success replaces it with the latest
     * argument.
     */
    private Primer3Options options;

    public Oligo(String type) {
        this.type = type;

    }


    /**
     * Returns false and leaves the state unchanged when the result value for this type and index
     * is the empty string; otherwise records the index and the options and returns true.
     */
    public boolean addPosition(int position, Primer3Options options) {
        if(options.getResultValue(type, "PRIMER&#", position).equals("")) {
            return false;
        }
        else {
            positions.add(position);
            this.options = options;
            return true;
        }
    }


    public SequenceAnnotation toAnnotation() {
        // Every later lookup needs at least one index, so an empty list is rejected here.
        if(positions.size() == 0) {
            throw new RuntimeException("Primer/Probe not found");
        }


        boolean primer = !type.equals("_INTERNAL_OLIGO");
        boolean forward = type.equals("_LEFT");

        StringBuilder description = new StringBuilder();
        // Builds the ordinal prefix with a comma after every entry but the last, e.g. positions
        // [0, 2] give "1st, 3rd " and then "1st, 3rd forward primer".
        for(int i=0; i < positions.size(); i++) {
            String ordinal = toOrdinal((Integer)positions.get(i));
            if(positions.size() > 1 && i != positions.size()-1) {
                ordinal += ",";
            }
            description.append(ordinal + " ");
        }

        if(primer) {
            description.append((forward ? "forward" : "reverse")).append(" primer");
        }
        else {
            description.append("DNA probe binding site");
        }

        // This local shadows the field, so the code below uses this.type when it needs the oligo
        // suffix.
        String type = primer ? (forward ? "primer_bind" : "primer_bind_reverse") : "DNA probe bind";

        SequenceAnnotation annotation = new SequenceAnnotation(description.toString(), type);
        annotation.addInterval(getInterval());

        String gcPercent = options.getResultValue(this.type, "PRIMER&#_GC_PERCENT", (Integer)positions.get(0));
        // Keeps at most five characters, e.g. "59.8734" becomes "59.87"; the truncated Tm string
        // is also the one parsed later for the Tm difference.
        if(gcPercent.length() > 5) {
            gcPercent = gcPercent.substring(0, 5);
        }
        annotation.addQualifier("%GC", gcPercent);

        String tm = options.getResultValue(this.type, "PRIMER&#_TM", (Integer)positions.get(0));
        if(tm.length() > 5) {
            tm = tm.substring(0, 5);         
        }
        annotation.addQualifier("Tm", tm);
        annotation.addQualifier("Hairpin", options.getResultValue(this.type, "PRIMER&#_SELF_ANY", (Integer)positions.get(0)));
        annotation.addQualifier("Primer-Dimer", options.getResultValue(this.type, "PRIMER&#_SELF_END", (Integer)positions.get(0)));

        if(primer) {  //qualifiers for primer3 results that are relative to a primer pair

            // One block of pair qualifiers per stored index; the name prefix is added only when
            // there are several indices, e.g. "2nd Sequence".
            for(int i = 0; i < positions.size(); i++) {
                int pair = (Integer)positions.get(i);

                String prefix = "";
                if(positions.size() > 1) {
                    prefix = toOrdinal(pair) + " ";
                }

                String pairPenalty = options.getResultValue("_PAIR", "PRIMER&#_PENALTY", pair);
                // Pair hairpin and dimer scores are added only when Primer3 reported a non-empty
                // pair penalty at this index.
                if(pairPenalty.length() != 0) {
                    String hairpinPair = options.getResultValue(this.type,"PRIMER_PAIR#_COMPL_ANY",pair);
                    annotation.addQualifier(prefix + "Pair Hairpin", hairpinPair);
                    String primerDimerPair = options.getResultValue(this.type,"PRIMER_PAIR#_COMPL_END",pair);
                    annotation.addQualifier(prefix + "Pair Primer-Dimer", primerDimerPair);
                }
                

                // Compares this primer's Tm with the opposite primer's Tm read at the first stored
                // index, e.g. "60.12" and "58.9" give 1.22, passed to Utils.roundDouble with 2.
                String otherType = this.type.equals("_LEFT") ? "_RIGHT" : "_LEFT";
                String otherTm = options.getResultValue(otherType, "PRIMER&#_TM", (Integer)positions.get(0));
                if(otherTm.length() > 0) {
                    // If either Tm is not numeric, parseDouble throws and the qualifier is simply
                    // omitted.
                    try {
                        double diff = Math.abs(Double.parseDouble(tm) - Double.parseDouble(otherTm));
                        String diffString = Utils.roundDouble(diff, 2) + "";
                        annotation.addQualifier(prefix + "Pair Tm Diff", diffString);
                    }
                    catch (NumberFormatException e) {
                        //Just don't add
                    }
                }


                String sequence = options.getResultValue(this.type, "PRIMER&#_SEQUENCE", pair);
                annotation.addQualifier(prefix + "Sequence", sequence.toUpperCase());
            }
        }

        annotation.addQualifier("created by", "Primer Design");

        return annotation;
    }

    /**
     * Converts a zero-based index to a one-based ordinal: 0 gives "1st", 2 gives "3rd", 20 gives
     * "21st", and any two-digit number starting with 1 (10 to 19) takes "th", so 11 gives "11th".
     */
    private String toOrdinal(int integer) {
        String ordinal;
        String number = (integer+1)+"";
        if(number.length() == 2 && number.startsWith("1")) {
            ordinal = number + "th";
        }
        else if(number.endsWith("1")) {
            ordinal = number + "st";
        }
        else if(number.endsWith("2")) {
            ordinal = number + "nd";
        }
        else if(number.endsWith("3")) {
            ordinal = number + "rd";
        }
        else {
            ordinal = number + "th";
        }

        return ordinal;
    }

    /**
     * Parses the "start,length" value of the first index; a value without exactly two comma parts
     * throws, and non-integer parts make parseInt throw. A right primer runs backward, so start
     * 250 and length 20 give 250 to 231, while other types give start 100 and length 20 as 100 to
     * 119.
     */
    private SequenceAnnotationInterval getInterval() {
        String s = options.getResultValue(this.type, "PRIMER&#", (Integer)positions.get(0));
        String[] posAndLength = s.split(",");
        if(posAndLength.length != 2) {
            throw new RuntimeException("Primer/Probe position value is not valid: \"" + s + "\"");
        }

        int startPos = Integer.parseInt(posAndLength[0]);
        int length = Integer.parseInt(posAndLength[1]);
        int endPos;

        if(type.equals("_RIGHT")) {
            endPos = (startPos - length) + 1;

        }
        else {
            endPos = (startPos + length) - 1;
        }
        return new SequenceAnnotationInterval(startPos, endPos);
    }
}
