/*
 * Describes the viewed documents through flags that callers set directly. On first request it
 * derives a type name, a description and a plural description from them. One computeDescriptors
 * call fills all three values, so whichever getter runs first caches them all, and later flag
 * changes are not reflected. That call also resets isSingleSequence for contigs, chromatograms and
 * multiple unaligned sequences.
 */
package com.nordedex.plugins.sequenceviewer.controls;

/**
 * Information about the viewed documents that the sequence viewer options depend on.
 */
public class SequenceDocumentInfo {

    public int sequenceCount, residueCount;
    public boolean isAlignment, isCircular, isContig, isQueryCentric;

    public boolean isProtein, isCircularAllowed, isMultiple, isChromatogram = false, isLastz = false;
    public boolean isReference, isGenome, isSingleSequence = true;
    /**
     * Fixed at construction, unlike the other flags.
     */
    public final boolean isAnnotations; // prefixes the type name with "annotations_"

    private String typeName, description, pluralDescription;

    public SequenceDocumentInfo(boolean isAnnotations) {
        this.isAnnotations = isAnnotations;
    }

    /**
     * Query-centric alignments with more than this many sequences get the "Large" type name.
     */
    public static final int QUERY_LARGE_LIMIT = 110;
    /**
     * Non-reference contigs with more than this many sequences are called "large"; those with two
     * or fewer are called "pairwise".
     */
    public static final int CONTIG_LARGE_LIMIT = 30;

    /**
     * The branches are checked in priority order: LASTZ, query-centric, contig, alignment,
     * chromatogram, circular, genome, multiple, single. For example, a two-sequence protein
     * alignment gives "_AaPairwiseAlignment" and "a pairwise protein alignment". A nucleotide
     * query-centric alignment of 111 sequences gives "_DnaQueryCentricLarge" and "a large
     * nucleotide query centric alignment".
     */
    private void computeDescriptors() {
        String typeName = isProtein ? "_Aa" : "_Dna";
        String description = isProtein ? "protein" : "nucleotide";
        if (isLastz) {
            typeName = "_LASTZ";
            description = "a LASTZ alignment";
        }
        else if (isQueryCentric) {
            typeName += "QueryCentric";
            if(sequenceCount > QUERY_LARGE_LIMIT) {
                typeName += "Large";
                description = "large "+description;
            }
            description = "a " + description + " query centric alignment";
        } else if (isContig) {
            String prefix = "a ";
            isSingleSequence = false;
            if (isReference) {
                typeName = "reference";
                prefix += "reference ";
            } else {
                if (sequenceCount <= 2) {
                    isSingleSequence = true;
                    typeName = "pairwise";
                    prefix += "pairwise ";
                } else if (sequenceCount > CONTIG_LARGE_LIMIT) {
                    typeName = "large";
                    prefix += "large ";
                }
            }
            typeName += "Contig";
            description = prefix + "contig";
        } else if (isAlignment) {
            if (sequenceCount <= 2) {
                typeName += "Pairwise";
                description = "pairwise " + description;
            }

            typeName += "Alignment";
            description = "a " + description + " alignment";

        } else if (isChromatogram) {
            typeName = "_Chromatogram";
            if (sequenceCount > 1) {
                isSingleSequence = false;
                typeName += "Unaligned";
                description = "multiple chromatograms";
            } else {
                description = "a chromatogram";
            }
        } else if (isCircularAllowed && isCircular) {
            if (isGenome) {
                typeName = "_Circular_Genome";
                description = "a circular genome";
            } else {
                typeName = "_Circular";
                description = "a circular sequence";
            }
        } else if (isGenome) {
            typeName += "Genome";
            if (sequenceCount > 1) {
                typeName += "Unaligned";
                description = "multiple genomes";
            } else {
                description = "a genome";
            }
        } else if (sequenceCount > 1) {
            isSingleSequence = false;
            typeName += "Unaligned";
            description = "multiple " + description + " sequences";
        } else {
            description = "a " + description + " sequence";
        }
        // The annotations prefix is added after every branch, so it applies to all type names.
        if (isAnnotations) {
            typeName = "annotations_" + typeName;
        }
        this.typeName = typeName;
        this.description = description;
        // For a description starting with "a ", the article is dropped and an "s" is added: "a
        // circular genome" becomes "circular genomes". Descriptions without "a ", such as
        // "multiple chromatograms", are used unchanged.
        this.pluralDescription = description.startsWith("a ") ? description.substring(2) + "s" :  description;
    }

    public String getUnitName() {
        return isProtein ? "residue" : "base";
    }

    /**
     * Each getter triggers the shared computation when its own field is still null, and that
     * computation also updates isSingleSequence.
     */
    public String getTypeName() {
        if (typeName == null) {
            computeDescriptors();
        }
        return typeName;
    }

    public String getDescription() {
        if (description == null) {
            computeDescriptors();
        }
        return description;
    }

    public String getPluralDescription() {
        if (pluralDescription == null) {
            computeDescriptors();
        }
        return pluralDescription;
    }
}
