/*
 * Parses the user's barcode text into barcodes keyed by their upper-cased sequence, then answers
 * lookups during read processing: whether a read's start and end barcodes are known, which
 * orientation and display name a sequence maps to, and how long a read prefix to take as its
 * barcode. All parsing happens once in the constructor, which also sets the length bounds and a
 * key set of sequences plus mismatch variants; every other method only reads that state. When
 * named lines fall into more than one numbered section, each section's barcodes are joined in
 * numeric order into every possible concatenation, and lookups then work on those combined
 * sequences.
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

class BarcodeMatcher {

    /**
     * Shortest and longest key length in barcodesByName, or both equal to the option's barcode
     * length when no barcodes are given; together they bound the prefix search in
     * findPrefixLength.
     */
    private int minLength;
    private int maxLength;
    /**
     * Keyed by upper-cased sequence, not by name; the value carries the display name. Iteration
     * follows input-line order, or section-combination order when sections are combined.
     */
    private Map<String, Barcode> barcodesByName;
    /**
     * Every barcode sequence plus the variants produced for the allowed mismatch count; only
     * findPrefixLength reads it, while matches and getOrientation use exact sequence keys.
     */
    private Set<String> barcodeKeys = new HashSet<>();

    static final String FORWARD_LABEL = "Forward";
    static final String REVERSE_LABEL = "Reverse";
    static final String SECTION_SEPARATOR = ":";

    public static String getHelpText() {
        return "" +
                "Specify each barcode on a separate line. Each barcode must contain a barcode name followed by the " +
                "barcode sequence, separated by a space or tab. If no space or tab is entered, the barcode name will be " +
                "assumed to be the same as the barcode sequence.  \n\n" +
                "Example:\n" +
                "Barcode-1 GATTACA\n" +
                "Barcode-2 CCGGACA\n" +
                "\n" +
                "If barcodes are direction specific and the sequences are randomly orientated, barcodes should be classified as " +
                "forward to reverse so that forward and reverse sequences are grouped together in the results.\n" +
                "\n" +
                "Forward:\n" +
                "Barcode-1-F GATTACA\n" +
                "Barcode-2-F CCGGACA\n" +
                "Reverse:\n" +
                "Barcode-1-R TTTTTTT\n" +
                "Barcode-2-R GGGGGGG\n" +
                "\n" +
                "If there are multiple barcodes on each end of the sequence, barcodes should be classified according to " +
                "their position relative to the edge of the sequence using a section prefix of 1: for the first barcode " +
                "and 2: for the barcode that appears immediately downstream of the first barcode.\n" +
                "\n" +
                "For example, the following syntax specifies a plate then row barcode on the 5' and plate then column on " +
                "the 3' end of each sequence.\n" +
                "\n" +
                "1:\n" +
                "Forward:\n" +
                "Plate1-F GATTACA\n" +
                "Plate2-F CCGGACA\n" +
                "Reverse:\n" +
                "Plate1-R TTTTTTT\n" +
                "Plate2-R GGGGGGG\n" +
                "\n" +
                "2:\n" +
                "Forward:\n" +
                "Row-1 CCCCC\n" +
                "Row-2 TTTTT\n" +
                "Reverse:\n" +
                "Column-A GGGGG\n" +
                "Column-B AAAAA\n";
    }

    public BarcodeMatcher(NextgenBiologicsRemoveDuplicateUmisOptions options) throws DocumentOperationException {
        Map<String, Barcode> barcodes = new LinkedHashMap<>();
        // Empty lines are dropped here; whitespace-only lines survive the split and are skipped
        // after trimming below.
        List<String> lines = Splitter.on("\n").omitEmptyStrings().splitToList(options.getBarcodeText());
        // Stays null until a Forward: or Reverse: header appears, so barcodes listed before any
        // header carry no orientation; the section defaults to 1.
        Boolean orientation = null;
        int section = 1;
        // Only lines with a name/sequence separator record their section here, so a section
        // holding only bare sequences never triggers combination.
        Set<Integer> sections = new HashSet<>();
        for(String line : lines) {
            line = line.trim();
            if(line.isEmpty()) {
                continue;
            }
            int indexOfColon = line.indexOf(SECTION_SEPARATOR);
            // A header is a line whose first colon is also its last character and is not at
            // position 0. For example, "Forward:" has its colon at 7, which equals length 8 minus
            // 1, while a line of just ":" is read as a barcode.
            if(indexOfColon > 0 && indexOfColon == line.length() - 1) {
                String specialHeader = line.substring(0, indexOfColon);
                if(specialHeader.equals(FORWARD_LABEL)) {
                    orientation = Boolean.TRUE;
                    continue;
                } else if(specialHeader.equals(REVERSE_LABEL)) {
                    orientation = Boolean.FALSE;
                    continue;
                } else {
                    try {
                        // A numbered header leaves the current orientation unchanged, so in the
                        // help example "2:" keeps the Reverse orientation until the next Forward:
                        // line.
                        section = Integer.parseInt(specialHeader);
                        continue;
                    } catch (NumberFormatException e) {
                        throw new DocumentOperationException("Invalid barcode line '" + line + "'. The section name must be either '" +
                                "Forward" + "' or '" + "Reverse" + "' or a number");
                    }
                }
            }
            // Tab takes priority over space, and the last separator is used, so names may contain
            // spaces: "Barcode 1 GATTACA" gives the name "Barcode 1" and the sequence "GATTACA".
            int separatorIndex = line.lastIndexOf('\t');
            if(separatorIndex < 0) {
                separatorIndex = line.lastIndexOf(' ');
            }
            final Barcode barcode;
            if(separatorIndex < 0) {
                // With no separator the whole line is both name and sequence; only the sequence is
                // upper-cased.
                barcode = new Barcode(line, line, orientation, section);
            } else {
                String name = line.substring(0, separatorIndex);
                String sequence = line.substring(separatorIndex + 1);
                sections.add(section);
                barcode = new Barcode(name, sequence, orientation, section);
            }
            // Duplicates are detected by upper-cased sequence, so "a GATT" and "b gatt" collide;
            // the message names the later line.
            Barcode existingValue = barcodes.put(barcode.sequence, barcode);
            if(existingValue != null) {
                throw new DocumentOperationException("Duplicate barcode named " + barcode.name + " in barcode options");
            }
        }

        // With sections 1 and 2 holding four barcodes each, the loop yields 16 barcodes named like
        // "Plate1-F/Row-1", whose sequences are the two sequences concatenated.
        if(sections.size() > 1) {
            List<Integer> uniqueSections = new ArrayList<>(sections);
            Collections.sort(uniqueSections);
            List<Barcode> results = new ArrayList<>();
            for(Integer section2 : uniqueSections) {
                List<Barcode> candidates = barcodes.values().stream().filter(barcode -> barcode.section == section2).collect(Collectors.toList());
                if(results.isEmpty()) {
                    results = candidates;
                } else {
                    List<Barcode> newResults = new ArrayList<>();
                    for (Barcode barcode1 : results) {
                        for (Barcode barcode2 : candidates) {
                            // Every pairing is produced, including forward with reverse; the
                            // combined orientation comes from the earlier section's barcode when
                            // it has one.
                            newResults.add(new Barcode(barcode1, barcode2));
                        }
                    }
                    results = newResults;
                }
            }
            barcodesByName = new LinkedHashMap<>();
            for(Barcode barcode : results) {
                // A later combination with the same concatenated sequence replaces an earlier one
                // here without an error, unlike the duplicate check during parsing.
                barcodesByName.put(barcode.sequence, barcode);
            }
        } else {
            barcodesByName = barcodes;
        }


        if(!barcodesByName.isEmpty()) {
            // Starting at MAX_VALUE and 0 lets the first key set both bounds.
            minLength = Integer.MAX_VALUE;
            maxLength = 0;
            for (String barcode : barcodesByName.keySet()) {
                barcodeKeys.add(barcode);
                minLength = Math.min(minLength, barcode.length());
                maxLength = Math.max(maxLength, barcode.length());
                // Variants come from the shared helper with empty flanking strings and the
                // configured mismatch count; they only widen prefix detection.
                barcodeKeys.addAll(NextgenBiologicsRemoveDuplicateUmis.getBarcodeVariants(barcode, "", "", options.getMaxBarcodeMismatches()));
            }
        } else {
            // With no barcodes a fixed prefix length from the options is used, which
            // findPrefixLength then always returns.
            minLength = options.getBarcodeLength();
            maxLength = options.getBarcodeLength();
        }
    }

    public boolean hasPositiveMinLength() {
        return minLength > 0;
    }

    public boolean hasVariableLength() {
        return minLength != maxLength;
    }

    /**
     * Exact key lookup, so mismatch variants do not count here; the start barcode must be known,
     * while an empty end barcode is accepted.
     */
    public boolean matches(NextgenBiologicsRemoveDuplicateUmis.ReadBarcodes barcodes) {
        return barcodesByName.containsKey(barcodes.startBarcode) && (barcodes.endBarcode.isEmpty() || barcodesByName.containsKey(barcodes.endBarcode));
    }

    public Boolean getOrientation(NextgenBiologicsRemoveDuplicateUmis.ReadBarcodes barcodes) {
        // Returns null both for an unknown barcode and for a barcode listed before any orientation
        // header.
        Barcode barcode = barcodesByName.get(barcodes.barcode);
        return barcode != null ? barcode.orientation : null;
    }

    /**
     * Splits at the first '+' only: "GATTACA+TTTTTTT" becomes "Barcode-1-F+Barcode-1-R". Pieces
     * with no barcode are returned unchanged as sequence text.
     */
    public String resolveName(String barcodes) {
        int plusIndex = barcodes.indexOf('+');
        String plusResult;
        if(plusIndex >= 0) {
            String first = barcodes.substring(0, plusIndex);
            String second = barcodes.substring(plusIndex + 1);
            plusResult = resolveBarcodeName(first) + "+" + resolveBarcodeName(second);
        } else {
            plusResult = resolveBarcodeName(barcodes);
        }
        return plusResult;
    }

    private String resolveBarcodeName(String barcode) {
        Barcode bc = barcodesByName.get(barcode);
        return bc != null ? bc.name : barcode;
    }

    public int getMinLength() {
        return minLength;
    }

    /**
     * Returns the shortest matching prefix: with keys GATT and GATTACA, the read GATTACAA gives 4.
     * The scan runs from minLength up to the smaller of maxLength and the read length. It falls
     * back to minLength when nothing matches or the read is shorter than minLength.
     */
    public int findPrefixLength(String seq) {
        if(barcodesByName.isEmpty()) {
            return minLength;
        }
        for (int i = minLength; i <= Math.min(maxLength, seq.length()); i++) {
            if(barcodeKeys.contains(seq.substring(0, i))) {
                return i;
            }
        }
        return minLength;
    }

    public boolean hasBarcodes() {
        return !barcodesByName.isEmpty();
    }

    /**
     * One parsed or combined barcode; the sequence is stored upper-cased, so sequence lookups
     * ignore case in the input text.
     */
    public static class Barcode {
        final String name;
        final String sequence;
        final Boolean orientation;
        final int section;

        public Barcode(String name, String sequence, Boolean orientation, int section) {
            this.name = name;
            this.sequence = sequence.toUpperCase();
            this.orientation = orientation;
            this.section = section;
        }

        /**
         * Combines two barcodes from consecutive sections. Names are joined with "/", sequences
         * are concatenated, the section is reset to 1, and the first non-null orientation wins.
         */
        public Barcode(Barcode barcode1, Barcode barcode2) {
            this.name = barcode1.name + "/" + barcode2.name;
            this.sequence = barcode1.sequence + barcode2.sequence;
            this.section = 1;
            this.orientation = barcode1.orientation != null ? barcode1.orientation : barcode2.orientation;
        }
    }
}
