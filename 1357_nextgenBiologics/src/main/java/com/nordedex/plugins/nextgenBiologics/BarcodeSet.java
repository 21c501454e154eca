/*
 * Parses the user's barcode text into barcodes keyed by sequence, then answers lookups on UMI
 * keys. Lines ending in ':' set the current orientation (Forward or Reverse) or the section number
 * for the barcode lines that follow. When named barcodes span more than one section, every
 * combination across sections, in ascending section order, is joined into one concatenated
 * barcode. The constructor also records the shortest and longest key length and a key set that
 * includes each barcode's umiNeighbors results; getMatchLength uses that set to decide how many
 * leading bases form a barcode.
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
    /**
     * Zero or less disables barcode handling in isEnabled; with no barcodes listed it is the fixed
     * length from the options.
     */
    private int minLength;
    private int maxLength;
    /**
     * Keyed by barcode sequence, not name; lookupName maps a sequence back to its name.
     */
    private Map<String, Barcode> barcodesByName;
    /**
     * Every key of barcodesByName plus the neighbours umiNeighbors returns for it, searched by
     * getMatchLength.
     */
    private Set<String> barcodeKeys;
    static final String forwardLabel = "Forward";
    static final String reverseLabel = "Reverse";
    static final String separator = ":";

    public static String getUsageText() {
        return "Specify each barcode on a separate line. Each barcode must contain a barcode name followed by " +
                "the barcode sequence, separated by a space or tab. If no space or tab is entered, " +
                "the barcode name will be assumed to be the same as the barcode sequence.  " + "\n\n" +
                "Example:\n" +
                "Barcode-1 GATTACA\n" +
                "Barcode-2 CCGGACA\n\n" +
                "If barcodes are direction specific and the sequences are randomly orientated, barcodes should be " +
                "classified as forward to reverse so that forward and reverse sequences are grouped together in " +
                "the results.\n\n" +
                "Forward:\n" +
                "Barcode-1-F GATTACA\n" +
                "Barcode-2-F CCGGACA\n" +
                "Reverse:\n" +
                "Barcode-1-R TTTTTTT\n" +
                "Barcode-2-R GGGGGGG\n\n" +
                "If there are multiple barcodes on each end of the sequence, barcodes should be classified according to " +
                "their position relative to the edge of the sequence using a section prefix of 1: for the first barcode " +
                "and 2: for the barcode that appears immediately downstream of the first barcode.\n\n" +
                "For example, the following syntax specifies a plate then row barcode on the 5' and plate then column " +
                "on the 3' end of each sequence.\n\n" +
                "1:\n" +
                "Forward:\n" +
                "Plate1-F GATTACA\n" +
                "Plate2-F CCGGACA\n" +
                "Reverse:\n" +
                "Plate1-R TTTTTTT\n" +
                "Plate2-R GGGGGGG\n\n" +
                "2:\n" +
                "Forward:\n" +
                "Row-1 CCCCC\n" +
                "Row-2 TTTTT\n" +
                "Reverse:\n" +
                "Column-A GGGGG\n" +
                "Column-B AAAAA\n"
                ;
    }

    /**
     * The sequence is upper-cased; forward is null when no Forward or Reverse header came before
     * the line.
     */
    public static class Barcode {
        final String name;
        final String sequence;
        final Boolean forward;
        final int section;

        public Barcode(String name, String sequence, Boolean forward, int section) {
            this.name = name;
            this.sequence = sequence.toUpperCase();
            this.forward = forward;
            this.section = section;
        }

        /**
         * Joins an earlier, possibly already joined, barcode with one from the next section. For
         * example, Plate1-F GATTACA and Row-1 CCCCC give 'Plate1-F/Row-1' with GATTACACCCCC, and
         * forward comes from the first barcode unless it is null.
         */
        public Barcode(Barcode barcode1, Barcode barcode2) {
            this.name = barcode1.name + "/" + barcode2.name;
            this.sequence = barcode1.sequence + barcode2.sequence;
            this.section = 1;
            this.forward = barcode1.forward != null ? barcode1.forward : barcode2.forward;
        }
    }

    public BarcodeSet(NextgenBiologicsRemoveDuplicateUmisOptions options) throws DocumentOperationException {

        barcodeKeys = new HashSet<String>();
        Map<String, Barcode> barcodes = new LinkedHashMap<String, Barcode>();
        List<String> lines = Splitter.on("\n").omitEmptyStrings().splitToList(options.getBarcodeNames());
        Boolean forward = null;
        int section = 1;
        Set<Integer> sections = new HashSet<Integer>();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty())
                continue;
            int separatorIndex = line.indexOf(separator);
            // A header has its first ':' as the last character with at least one character before
            // it, so 'Forward:' or '2:' qualify, while ':' alone or 'a:b:' are read as barcodes.
            if (separatorIndex > 0 && separatorIndex == line.length() - 1) {
                String sectionName = line.substring(0, separatorIndex);
                if (sectionName.equals(forwardLabel)) {
                    forward = true;
                } else if (sectionName.equals(reverseLabel)) {
                    forward = false;
                } else {
                    try {
                        // Any other header must be an integer, or the whole parse fails.
                        section = Integer.parseInt(sectionName);
                    } catch (NumberFormatException ex) {
                        throw new DocumentOperationException("Invalid barcode line '" + line + "'. " +
                                "The section name must be either '" + forwardLabel + "' or '" + reverseLabel + "' or a number");
                    }
                }
                continue;
            }
            Barcode barcode;
            // The last tab, or failing that the last space, splits name from sequence, so 'Barcode
            // 1 GATTACA' gets the name 'Barcode 1'.
            int splitIndex = line.lastIndexOf('\t');
            if (splitIndex < 0) {
                splitIndex = line.lastIndexOf(' ');
            }
            if (splitIndex < 0) {
                barcode = new Barcode(line, line, forward, section);
            } else {
                String name = line.substring(0, splitIndex);
                String sequence = line.substring(splitIndex + 1);
                // Only named barcode lines record their section, so a section holding only bare
                // sequences does not count toward the multi-section check below.
                sections.add(section);
                barcode = new Barcode(name, sequence, forward, section);
            }
                // Keyed by upper-cased sequence, so two lines with the same sequence in any case
                // are rejected even with different names; the message names the later one.
                if (barcodes.put(barcode.sequence, barcode) != null) {
                    throw new DocumentOperationException("Duplicate barcode named " + barcode.name + " in barcode options");
                }
        }
        // With several sections, every combination in ascending section order replaces the parsed
        // barcodes; e.g. 2 barcodes in section 1 and 3 in section 2 give 6 joined barcodes.
        if (sections.size() > 1) {
            List<Integer> sectionNumbers = new ArrayList<Integer>(sections);
            Collections.sort(sectionNumbers);
            List<Barcode> pairs = new ArrayList<Barcode>();
            for (Integer aSectionNumber : sectionNumbers) {
                List<Barcode> sectionBarcodes = barcodes.values().stream().filter(barcode -> barcode.section == aSectionNumber).collect(Collectors.toList());
                if (pairs.isEmpty()) {
                    pairs = sectionBarcodes;
                } else {
                    List<Barcode> newPairs = new ArrayList<Barcode>();
                    for (Barcode barcode1 : pairs) {
                        for (Barcode barcode2 : sectionBarcodes) {
                            newPairs.add(new Barcode(barcode1, barcode2));
                        }
                    }
                    pairs = newPairs;
                }
            }
            barcodesByName = new LinkedHashMap<String, Barcode>();
            for (Barcode pair : pairs) {
                barcodesByName.put(pair.sequence, pair);
            }
        } else {
            barcodesByName = barcodes;
        }
        if (!barcodesByName.isEmpty()) {
            // e.g. keys GATTACA and CCCCC give minLength 5 and maxLength 7; neighbours do not
            // affect these lengths.
            this.minLength = Integer.MAX_VALUE;
            this.maxLength = 0;
            for (String barcodeName : barcodesByName.keySet()) {
                barcodeKeys.add(barcodeName);
                this.minLength = Math.min(minLength, barcodeName.length());
                this.maxLength = Math.max(maxLength, barcodeName.length());
                // Neighbours extend barcodeKeys only, so matches and getOrientation still need an
                // exact sequence.
                Set<String> neighbors = NextgenBiologicsRemoveDuplicateUmis.umiNeighbors(barcodeName, "", "", options.getAllowUmiMismatch());
                barcodeKeys.addAll(neighbors);
            }
        } else {
            this.minLength = options.getBarcodeLength();
            this.maxLength = options.getBarcodeLength();
        }
    }

    public boolean isEnabled() {
        return minLength > 0;
    }

    public boolean hasVariableLength() {
        return minLength != maxLength;
    }

    /**
     * The forward part must be a known sequence, and the reverse part too unless it is empty.
     */
    public boolean matches(NextgenBiologicsRemoveDuplicateUmis.UmiKey key) {
        return barcodesByName.containsKey(key.forward) &&
            ((key.reverse.isEmpty()) || barcodesByName.containsKey(key.reverse)) ;
    }

    public Boolean getOrientation(NextgenBiologicsRemoveDuplicateUmis.UmiKey key) {
        Barcode barcode = barcodesByName.get(key.combined);
        // Null both for an unknown key and for a barcode that had no orientation header.
        return barcode != null ? barcode.forward : null;
    }

    public String getBarcodeLabel(String barcode) {
        // Only the first '+' splits, each part is named separately and unknown parts stay as
        // given; e.g. with the usage text's Forward/Reverse example, 'GATTACA+TTTTTTT' gives
        // 'Barcode-1-F+Barcode-1-R'.
        int index = barcode.indexOf('+');
        if (index >= 0) {
            String barcode1 = barcode.substring(0, index);
            String barcode2 = barcode.substring(index + 1);
            return lookupName(barcode1) + '+' + lookupName(barcode2);
        }
        else {
            return lookupName(barcode);
        }
    }

    private String lookupName(String barcode) {
        Barcode atBarcode = barcodesByName.get(barcode);
        return atBarcode != null ? atBarcode.name : barcode;
    }

    public int getMinLength() {
        return minLength;
    }

    /**
     * Tries prefix lengths from minLength up to maxLength and returns the first whose prefix is a
     * key or neighbour; e.g. with keys of lengths 5 and 7, a read whose 7-base prefix alone
     * matches gives 7. Falls back to minLength when nothing matches or the read is shorter than
     * minLength.
     */
    public int getMatchLength(String barcode) {
        if (barcodesByName.isEmpty()) {
            return minLength;
        }
        for (int i = minLength; i <= Math.min(this.maxLength, barcode.length()); i++) {
            if (barcodeKeys.contains(barcode.substring(0, i))) {
                return i;
            }
        }
        return minLength;
    }

    public boolean hasBarcodes() {
        return !barcodesByName.isEmpty();
    }
}
