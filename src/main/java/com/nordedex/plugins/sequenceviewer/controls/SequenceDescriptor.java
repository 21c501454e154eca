/*
 * Describes the data in a viewer through public flags and derives a file suffix, a description and
 * a plural description from them. The three texts are computed together and cached on the first
 * call to any getter that finds its value unset. Changing the flags afterwards does not change
 * them.
 */
package com.nordedex.plugins.sequenceviewer.controls;

public class SequenceDescriptor {
    public int sequenceCount;
    public int columnCount;
    public boolean alignment;
    public boolean circular;
    public boolean contig;
    public boolean queryCentric;
    public boolean protein;
    public boolean circularAllowed;
    public boolean unalignedFlag;
    public boolean chromatogram = false;

    private String fileSuffix;
    private String description;
    private String pluralDescription;

    /**
     * Checks the cases in a fixed order: query centric, contig, alignment, chromatogram, circular
     * (only when allowed), several sequences, then a single sequence.
     */
    private void computeNames() {
        String suffix, description, molecule;
        suffix = protein ? "_Aa" : "_Dna";
        molecule = protein ? "protein" : "nucleotide";
        if (queryCentric) {
            description = "a " + molecule + " query centric alignment";
            suffix += "QueryCentric";
        } else if (contig) {
            // For 5 nucleotide sequences this gives _DnaContig and a contig. For 2 it gives
            // pairwiseContig and pairwise contig, since the size word replaces both the molecule
            // suffix and the article.
            description = "a ";
            if (sequenceCount <= 2) {
                suffix = description = "pairwise";
                description += " ";
            } else if (sequenceCount > 10000) {
                suffix = description = "huge";
                description += " ";
            } else if (sequenceCount > 30) {
                suffix = description = "large";
                description += " ";
            }
            suffix += "Contig";
            description += "contig";
        } else if (alignment) {
            if (sequenceCount <= 2) {
                suffix += "Pairwise";
                molecule = "parwise " + molecule;
            }
            suffix += "Alignment";
            description = "a " + molecule + " alignment";
        } else if (chromatogram) {
            // The chromatogram suffix replaces the molecule suffix outright.
            suffix = "_Chromatogram";
            if (sequenceCount > 1) {
                suffix += "Unaligned";
                description = "multiple chromatograms";
            } else {
                description = "a chromatogram";
            }
        } else if (circularAllowed && circular) {
            suffix = "_Circular";
            description = "a circular sequence";
        } else if (sequenceCount > 1) {
            suffix += "Unaligned";
            description = "multiple " + molecule + " sequences";
        } else {
            description = "a " + molecule + " sequence";
        }
        fileSuffix = suffix;
        this.description = description;
        // Drops a leading article and adds an s: a protein sequence becomes protein sequences,
        // while multiple chromatograms stays as it is.
        if (this.description.startsWith("a ")) {
            pluralDescription = this.description.substring(2) + "s";
        } else {
            pluralDescription = this.description;
        }
    }

    /**
     * Returns base or residue as appropriate for the data
     */
    public String getResidueWord() {
        if (protein) {
            return "residue";
        } else {
            return "base";
        }
    }

    /**
     * Each getter computes all three texts when its own value is still unset.
     */
    public String getFileSuffix() {
        if (fileSuffix == null) {
            computeNames();
        }
        return fileSuffix;
    }

    public String getDescription() {
        if (description == null) {
            computeNames();
        }
        return description;
    }

    public String getPluralDescription() {
        if (pluralDescription == null) {
            computeNames();
        }
        return pluralDescription;
    }
}
