/*
 * Describes what the viewer is showing and turns that into a type name, a singular description and
 * a plural description. Callers set the public flags and counts, then whichever name getter runs
 * first calls computeNames and caches all three results. computeNames also sets
 * singleSequenceLayout in the contig, chromatogram and plain multi-sequence cases. Changing flags
 * after the first getter call does not change the cached names.
 */
package com.nordedex.plugins.sequenceviewer.controls;

/**
 * This simple class is a place holder for all the information about the
 * currently displayed sequences in Sequence Viewer.
 *
 */
public class SequenceViewerDescriptor {
    public int sequenceCount;
    public int maxLength;

    public boolean alignment, circularSupported, contig, queryCentric, protein, circular, unaligned, chromatogram=false, lastz=false, reference, genome;

    // Set to false while computing the names for multiple unaligned sequences or chromatograms and for non-pairwise contigs
    public boolean singleSequenceLayout = true;

    public final boolean annotations;

    private String typeName;
    private String description;
    private String pluralDescription;

    /**
     * Thresholds compared with sequenceCount: query-centric alignments above 110 sequences and
     * contigs above 30 count as large.
     */
    public static final int LARGE_SEQUENCE_COUNT = 110;
    public static final int CONTIG_LARGE_COUNT = 30;

    public SequenceViewerDescriptor(boolean annotations) {
        this.annotations = annotations;
    }

    /**
     * Checks run in a fixed order and the first match wins: lastz, query-centric, contig,
     * alignment, chromatogram, supported circular, genome, several sequences, single sequence.
     * lastz even replaces the protein type name.
     */
    private void computeNames() {
        String typeName = "_Dna";
        String singularResidueName = "nucleotide";
        String description;
        if(protein) {
            typeName = "_Aa";
            singularResidueName = "protein";
        }

        if (lastz) {
            typeName = "_LASTZ";
            description = "a LASTZ alignment";
        } else if (queryCentric) {
            typeName = typeName + "QueryCentric";
            if (sequenceCount > LARGE_SEQUENCE_COUNT) {
                typeName += "Large";
                singularResidueName = "large " + singularResidueName;
            }
            description = "a " + singularResidueName + " query centric alignment";
        }
        else if (contig) {
            description = "a ";
            // Contigs use the multi-sequence layout unless they are pairwise; a reference contig
            // keeps it even with two sequences, because reference is tested first.
            singleSequenceLayout = false;
            if (reference) {
                typeName = "reference";
                description += "reference ";
            }
            else if(sequenceCount <= 2) {
                singleSequenceLayout = true;

                typeName = "pairwise";
                description += "pairwise ";
            }
            else if (sequenceCount > CONTIG_LARGE_COUNT) {
                typeName = "large";
                description += "large ";
            }

            // E.g. five DNA sequences without a reference match none of the branches above, so
            // typeName becomes _DnaContig and description becomes a contig.
            typeName = typeName + "Contig";
            description += "contig";
        }
        else if(alignment) {
            if (sequenceCount <= 2) {
                typeName += "Pairwise";
                singularResidueName = "parwise " + singularResidueName;
            }
            typeName += "Alignment";
            description = "a " + singularResidueName + " alignment";
        }
        else if(chromatogram) {
            typeName = "_Chromatogram";
            if(sequenceCount > 1) {
                singleSequenceLayout = false;
                typeName += "Unaligned";
                description = "multiple chromatograms";
            }
            else {
                description = "a chromatogram";
            }
        }
        else if(circular && circularSupported) {
            if(genome) {
                typeName = "_Circular_Genome";
                description = "a circular genome";
            }
            else {
                typeName = "_Circular";
                description = "a circular sequence";
            }
        }
        else if(genome) {
            typeName = typeName + "Genome";
            if(sequenceCount > 1) {
                typeName = typeName + "Unaligned";
                description = "multiple genomes";
            }
            else {
                description = "a genome";
            }
        }
        else if (sequenceCount > 1) {
            singleSequenceLayout = false;
            typeName = typeName + "Unaligned";
            description = "multiple " + singularResidueName + " sequences";
        }
        else {
            description = "a " + singularResidueName + " sequence";
        }

        // The prefix is added last, so an annotated five-sequence DNA contig becomes
        // annotations__DnaContig.
        if(annotations) {
            typeName = "annotations_" + typeName;
        }

        this.typeName = typeName;
        this.description = description;
        // Only descriptions starting with "a " are made plural, by dropping the article and adding
        // s; e.g. a contig gives contigs, while multiple chromatograms stays unchanged.
        if(this.description.startsWith("a ")) {
            pluralDescription = this.description.substring(2) + "s";
        }
        else {
            pluralDescription = this.description;
        }
    }

    public String getResidueName() {
        if(protein) {
            return "residue";
        }
        return "base";
    }

    /**
     * Every branch of computeNames assigns typeName and description, so one call fills all three
     * cached fields.
     */
    public String getTypeName() {
        if(typeName == null) {
            computeNames();
        }
        return typeName;
    }

    public String getDescription() {
        if(description == null) {
            computeNames();
        }
        return description;
    }

    public String getPluralDescription() {
        if(pluralDescription == null) {
            computeNames();
        }
        return pluralDescription;
    }
}
