/*
 * Parses the barcode option text into barcodes keyed by their upper-case sequence, then answers
 * lookups against that map when reads are grouped. Header lines ending in a colon set the
 * direction or section for the lines after them. When barcodes span more than one section, every
 * combination across sections replaces the per-section entries. The constructor also fills a set
 * of exact sequences plus their mismatch neighbours and records the shortest and longest key
 * lengths, which getMatchLength uses to find how long a read's leading barcode is.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class BarcodeSet {
    static final String forwardLabel = "Forward";
    static final String reverseLabel = "Reverse";
    static final String sectionSeparator = ":";

    /**
     * One parsed barcode; forward is null when no Forward: or Reverse: header came before it, and
     * section is the number from the last numeric header, 1 by default.
     */
    public static class Barcode {
        final String name, sequence;
        final Boolean forward;

        final int section;

        public Barcode(String name, String sequence, Boolean forward, int section) {
            this.name = name;
            // Upper-casing here means 'gattaca' and 'GATTACA' in the options collide as
            // duplicates.
            this.sequence = sequence.toUpperCase();
            this.forward = forward;
            this.section = section;
        }

        /**
         * Creates a barcode that combines two barcodes as if put in separate sections
         */
        public Barcode(Barcode a, Barcode b) {
            // Names join with '/' and sequences concatenate a then b, e.g. Plate1-F GATTACA with
            // Row-1 CCCCC gives Plate1-F/Row-1 with sequence GATTACACCCCC; direction comes from a
            // unless a has none.
            this.name = a.name + "/" + b.name;
            this.sequence = a.sequence + b.sequence;
            this.section = 1;
            this.forward = a.forward == null ? b.forward : a.forward;
        }
    }


    /**
     * Keys are sequences, not names.
     */
    private Map<String, Barcode> barcodesByName;
    private int minLength, maxLength;
    /**
     * Every key plus its neighbours within the mismatch limit; getMatchLength probes prefixes
     * against this set, while matchesBarcodes uses only the exact keys.
     */
    private Set<String> barcodeSequences = new HashSet<>();

    public BarcodeSet(NextgenBiologicsRemoveDuplicateUmisOptions options) throws DocumentOperationException {
        Map<String, Barcode> newBarcodesByName = new LinkedHashMap<>();
        List<String> barcodeLines = Splitter.on("\n").omitEmptyStrings().splitToList(options.getBarcodes());
        // Stays null until a Forward: or Reverse: header is seen, so barcodes before any header
        // carry no direction.
        Boolean direction = null;
        int section = 1;
        Set<Integer> usedSections = new HashSet<>();
        for (String barcodeLine: barcodeLines) {
            String trimmed = barcodeLine.trim();
            if(trimmed.isEmpty()) {
                continue;
            }

            int sectionPos = trimmed.indexOf(sectionSeparator);
            // A header is text followed by a colon that is the last character, such as '2:' or
            // 'Forward:'; a line like 'Name: ACGT' falls through to barcode parsing because its
            // colon is not last.
            if(sectionPos > 0 && sectionPos == trimmed.length()-1) {
                String sectionOrDirectionName = trimmed.substring(0, sectionPos);
                if (sectionOrDirectionName.equals(forwardLabel)) {
                    direction = true;
                    continue;
                }
                else if (sectionOrDirectionName.equals(reverseLabel)) {
                    direction = false;
                    continue;
                }
                else {
                    try {
                        // A numeric header changes the section for all following lines but leaves
                        // the current direction as it was.
                        section = Integer.parseInt(sectionOrDirectionName);
                        continue;
                    }
                    catch (NumberFormatException e) {
                        throw new DocumentOperationException("Invalid barcode line '" + trimmed + "'. "
                                + "The section name must be either '" + forwardLabel + "' or '" + reverseLabel + "' or a number");
                    }
                }
            }

            // A tab wins over any space, so a name may contain spaces when a tab separates the
            // sequence; with neither, the whole line is both name and sequence.
            int space = trimmed.lastIndexOf('\t');
            if(space < 0) {
                space = trimmed.lastIndexOf(' ');
            }
            Barcode barcode = null;
            if(space < 0) {
                barcode = new Barcode(trimmed, trimmed, direction, section);
            }
            else {
                String name = trimmed.substring(0, space);
                String sequence = trimmed.substring(space+1);
                usedSections.add(section);
                barcode = new Barcode(name, sequence, direction, section);
            }
            // Duplicates are detected by sequence, so two names for one sequence fail, while one
            // name reused for two sequences is accepted.
            Barcode previous = newBarcodesByName.put(barcode.sequence, barcode);
            if(previous != null) {
                throw new DocumentOperationException("Duplicate barcode named " + barcode.name + " in barcode options");
            }
        }
        // Builds a cartesian product in ascending section order: sections 1 {A, C} and 2 {X, Y}
        // give A/X, A/Y, C/X, C/Y, and each further section multiplies again.
        if(usedSections.size() > 1) {
            List<Integer> sortedSections = new ArrayList<>(usedSections);
            Collections.sort(sortedSections);
            List<Barcode> finalBarcodesList = new ArrayList<>();
            for(Integer sectionId: sortedSections) {
                List<Barcode> barcodes = newBarcodesByName.values().stream().filter(barcode -> barcode.section == sectionId).collect(Collectors.toList());
                if(finalBarcodesList.isEmpty()) {
                    finalBarcodesList = barcodes;
                }
                else {
                    List<Barcode> combinations = new ArrayList<>();
                    for(Barcode a: finalBarcodesList) {
                        for(Barcode b: barcodes) {
                            combinations.add(new Barcode(a, b));
                        }
                    }
                    finalBarcodesList = combinations;
                }
            }
            barcodesByName = new LinkedHashMap<>();
            for(Barcode combinedBarcode: finalBarcodesList) {
                // Concatenated sequences that coincide overwrite earlier entries here without an
                // error.
                barcodesByName.put(combinedBarcode.sequence, combinedBarcode);
            }

        }
        else {
            barcodesByName = newBarcodesByName;
        }

        // With no barcodes both bounds fall back to the UMI length, so hasVariableLengths is false
        // and getMatchLength returns that length.
        if (!barcodesByName.isEmpty()) {
            minLength = Integer.MAX_VALUE;
            maxLength = 0;
            for(String barcodeSequence: barcodesByName.keySet()) {
                barcodeSequences.add(barcodeSequence);
                minLength = Math.min(minLength, barcodeSequence.length());
                maxLength = Math.max(maxLength, barcodeSequence.length());
                barcodeSequences.addAll(NextgenBiologicsRemoveDuplicateUmis.enumerateNeighbours(barcodeSequence, "", "", options.getMaxMismatches()));
            }
        }
        else {
            minLength = options.getUmiLength();
            maxLength = options.getUmiLength();
        }
    }

    /**
     * With barcodes this holds, since a trimmed line never yields an empty sequence; without them
     * it is false only for a UMI length of 0.
     */
    public boolean hasPositiveLength() {
        return minLength > 0;
    }

    public boolean hasVariableLengths() {
        return minLength != maxLength;
    }

    public boolean matchesBarcodes(NextgenBiologicsRemoveDuplicateUmis.UmiPair umis) {
        // A pair with both halves empty matches nothing; otherwise each non-empty half must equal
        // a key exactly, with no mismatch tolerance.
        if(umis.first.isEmpty() && umis.second.isEmpty()) {
            return false;
        }
        return (umis.first.isEmpty() || barcodesByName.containsKey(umis.first)) &&
                (umis.second.isEmpty() || barcodesByName.containsKey(umis.second));
    }

    /**
     * The combined string is looked up as a single key, giving null for unknown sequences and for
     * barcodes read before any direction header.
     */
    public Boolean getDirection(NextgenBiologicsRemoveDuplicateUmis.UmiPair umiPair) {
        Barcode barcode = barcodesByName.get(umiPair.combined);
        return barcode != null ? barcode.forward : null;
    }

    public String describeBarcodes(String combined) {
        // Splits at the first '+' and names each half, showing unknown parts as their raw
        // sequence, e.g. 'GATTACA+TTTT' becomes 'Barcode-1+TTTT' when only the first is known.
        int plusPosition = combined.indexOf('+');
        String combinedName;
        if(plusPosition >= 0) {
            String a = combined.substring(0, plusPosition);
            String b = combined.substring(plusPosition+1);
            combinedName = getBarcodeName(a) + "+" + getBarcodeName(b);
        }
        else {
            combinedName = getBarcodeName(combined);
        }
        return combinedName;
    }

    private String getBarcodeName(String combined) {
        Barcode barcode = barcodesByName.get(combined);
        return barcode != null ? barcode.name : combined;
    }

    public int getMinLength() {
        return minLength;
    }

    /**
     * Returns the shortest prefix length, from minLength up to the smaller of maxLength and the
     * string length, whose prefix is a barcode or a near neighbour; with keys of lengths 4 and 7,
     * a read starting with a 4-letter key returns 4 before longer prefixes are tried. With no
     * match, or no barcodes, minLength is returned.
     */
    public int getMatchLength(String combined) {
        if(barcodesByName.isEmpty()) {
            return minLength;
        }
        for(int length = minLength; length <= Math.min(maxLength, combined.length()); ++length) {
            if(barcodeSequences.contains(combined.substring(0, length))) {
                return length;
            }
        }
        return minLength;
    }
    public boolean hasBarcodes() {
        return !barcodesByName.isEmpty();
    }
    /**
     * Describes the line format the constructor parses, with plain, directional and sectioned
     * examples.
     */
    public static String getHelpText() {
        String helpTextFormat = "Specify each barcode on a separate line. "
                + "Each barcode must contain a barcode name followed by the barcode sequence, separated by a space or tab. "
                + "If no space or tab is entered, the barcode name will be assumed to be the same as the barcode sequence.  \n";

        helpTextFormat += "\nExample:\n" +
                "Barcode-1 GATTACA\n" +
                "Barcode-2 CCGGACA\n";

        helpTextFormat += "\nIf barcodes are direction specific and the sequences are randomly orientated, barcodes "
                + "should be classified as forward to reverse so that forward and reverse sequences are grouped together in the results.\n" +
                "\nForward:\n" +
                "Barcode-1-F GATTACA\n" +
                "Barcode-2-F CCGGACA\n" +
                "Reverse:\n" +
                "Barcode-1-R TTTTTTT\n" +
                "Barcode-2-R GGGGGGG\n";

        helpTextFormat += "\nIf there are multiple barcodes on each end of the sequence, barcodes should be classified "
                + "according to their position relative to the edge of the sequence using a section prefix of 1: for the first "
                + "barcode and 2: for the barcode that appears immediately downstream of the first barcode.\n";

        helpTextFormat += "\nFor example, the following syntax specifies a plate then row barcode on the 5' and plate then column "
                + "on the 3' end of each sequence.\n" +
                "\n1:\nForward:\n" +
                "Plate1-F GATTACA\n" +
                "Plate2-F CCGGACA\n" +
                "Reverse:\n" +
                "Plate1-R TTTTTTT\n" +
                "Plate2-R GGGGGGG\n";
        helpTextFormat += "\n2:\nForward:\n" +
                "Row-1 CCCCC\n" +
                "Row-2 TTTTT\n" +
                "Reverse:\n" +
                "Column-A GGGGG\n" +
                "Column-B AAAAA\n";

        return helpTextFormat;
    }
}
