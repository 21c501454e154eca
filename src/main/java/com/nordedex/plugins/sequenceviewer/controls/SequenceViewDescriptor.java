/*
 * Describes the kind of sequence view shown, through public flags and counts that callers set, and
 * derives from them a name suffix, a singular description and a plural description. The first
 * getter call computes all three at once and caches them, so flags changed after that call have no
 * effect on the text. That computation also rewrites isSingleOutput, so that flag should be read
 * only after a name or description has been requested.
 */
package com.nordedex.plugins.sequenceviewer.controls;

public class SequenceViewDescriptor {
    public int sequenceCount;
    public int sequenceLength;

    public boolean isAlignment;
    public boolean isCircular;
    public boolean isContig;
    public boolean isQueryCentric;
    public boolean isProtein;
    public boolean isTopologyKnown;
    public boolean isExtended;
    public boolean isChromatogram = false;
    public boolean isLastz = false;
    public boolean isReference;
    public boolean isGenome;
    public boolean isSingleOutput = true;
    public final boolean isAnnotated;

    private String name;
    private String description;
    private String pluralDescription;

    /**
     * Counts above these thresholds select the "large" variants: over 110 sequences for
     * query-centric alignments and over 30 for contigs.
     */
    public static final int LARGE_ALIGNMENT_THRESHOLD = 110;
    public static final int LARGE_CONTIG_THRESHOLD = 30;


    public SequenceViewDescriptor(boolean isAnnotated) {
        this.isAnnotated = isAnnotated;
    }

    /**
     * The branches are checked in a fixed order (LASTZ, query centric, contig, alignment,
     * chromatogram, known circular, genome, then plain sequences), and only the first match
     * applies. For example, a protein alignment of 2 sequences gets "_AaPairwiseAlignment".
     */
    private void computeNames() {

        String suffix = (isProtein) ? "_Aa" : "_Dna";
        String kind = (isProtein) ? "protein" : "nucleotide";
        String description;
        if (isLastz) {
            suffix = "_LASTZ";
            description = "a LASTZ alignment";
        } else if (isQueryCentric) {
            suffix += "QueryCentric";
            if (sequenceCount > LARGE_ALIGNMENT_THRESHOLD) {
                suffix += "Large";
                kind = "large " + kind;
            }
            description = "a " + kind + " query centric alignment";
        } else if (isContig) {
            String pro = "a ";
            // Contigs count as multiple outputs unless they are pairwise.
            isSingleOutput = false;
            if (isReference) {
                suffix = "reference";
                pro += "reference ";
            } else if (sequenceCount <= 2) {
                isSingleOutput = true;
                suffix = "pairwise";
                pro += "pairwise ";
            } else if (sequenceCount > LARGE_CONTIG_THRESHOLD) {
                suffix = "large";
                pro += "large ";
            }
            suffix = suffix + "Contig";
            description = pro + "contig";
        } else if (isAlignment) {
            if (sequenceCount <= 2) {
                suffix += "Pairwise";
                kind = "parwise " + kind;
            }
            suffix += "Alignment";
            description = "a " + kind + " alignment";
        } else if (isChromatogram) {
            suffix = "_Chromatogram";
            if (sequenceCount > 1) {
                isSingleOutput = false;
                suffix += "Unaligned";
                description = "multiple chromatograms";
            } else {
                description = "a chromatogram";
            }
        } else if (isTopologyKnown && isCircular) {
            if (isGenome) {
                suffix = "_Circular_Genome";
                description = "a circular genome";
            } else {
                suffix = "_Circular";
                description = "a circular sequence";
            }
        } else if (isGenome) {
            suffix += "Genome";
            if (sequenceCount > 1) {
                suffix += "Unaligned";
                description = "multiple genomes";
            } else {
                description = "a genome";
            }
        } else {
            if (sequenceCount > 1) {
                isSingleOutput = false;
                suffix += "Unaligned";
                description = "multiple " + kind + " sequences";
            } else {
                description = "a " + kind + " sequence";
            }
        }
        // The annotation prefix is applied after every other branch, for example
        // "annotations__Circular".
        if (isAnnotated) {
            suffix = "annotations_" + suffix;
        }

        name = suffix;

        this.description = description;

        // A plural is made only from descriptions starting with "a ": for example, "a circular
        // genome" becomes "circular genomes", while "multiple chromatograms" stays as it is.
        if (this.description.startsWith("a ")) {
            pluralDescription = this.description.substring(2) + "s";
        } else {
            pluralDescription = this.description;
        }
    }

    public String getResidueWord() {
        if (isProtein) {
            return "residue";
        } else {
            return "base";
        }
    }

    /**
     * Each getter triggers the shared computation when its own field is still null.
     */
    public String getName() {
        if (name == null) {
            computeNames();
       }
        return name;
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
