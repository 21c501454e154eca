/*
 * Builds per-alignment variant tracks for a sequence's reference annotations. buildTracks sorts
 * the annotations, and for each one reads the query/database alignments stored in its hidden
 * qualifiers and works out a reading-frame offset from a nearby CDS or framework/CDR annotation.
 * It then scans each alignment twice: diffVariants finds runs of differing DNA columns, and for
 * the AA track codonVariants compares gap-free codons while diffVariants in aa mode keeps only
 * runs that involve gaps. buildVariantAnnotation turns each difference into a "DNA Variant" or "AA
 * Variant" annotation with qualifiers, dropping codons whose translations match. Tracks of the
 * same kind for one reference annotation whose annotations match apart from the Gene qualifier are
 * then merged under a combined name.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jebl.util.ProgressListener;

public class VariantTrackBuilder {
    /**
     * Qualifier holding the alignment name on each variant annotation; tryMergeTracks ignores it
     * when comparing and rewrites it to the merged track name.
     */
    private static final String GENE_QUALIFIER = "Gene";

    /**
     * When false, buildTracks returns an empty list without reading any of its inputs.
     */
    private boolean enabled;

    public VariantTrackBuilder(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Builds the hidden qualifier name for alignments against referenceSequenceName, choosing the
     * protein or nucleotide alphabet from isAminoAcid and the "Query" or "Database" label from
     * isQuery.
     */
    public static String hiddenQualifierName(boolean isAminoAcid, String referenceSequenceName, boolean isQuery) {
        return SequenceAnnotation.getAlignmentHiddenQualifierName(isAminoAcid ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE, true, referenceSequenceName, isQuery ? QUERY_NAME : DATABASE_NAME);
    }

    /**
     * Returns tracks grouped by reference annotation in sorted order; within a group each
     * alignment adds a DNA track then an AA track, each only if it found variants, before merging.
     */
    public List<SequenceTrack> buildTracks(SequenceLookup query, SequenceLookup database, List<SequenceAnnotation> referenceAnnotations, AnnotationStyle annotationStyle) {
        if(!enabled) {
            return Collections.emptyList();
        }
        List<SequenceTrack> variantTracks = new ArrayList<SequenceTrack>();
        // Sorts a copy so the caller's list keeps its order; annotations with equal start
        // positions fall back to a case-insensitive name comparison, keeping the output order
        // fixed.
        List<SequenceAnnotation> referenceAnnotationsCopy = new ArrayList<SequenceAnnotation>(referenceAnnotations);
        Collections.sort(referenceAnnotationsCopy, new Comparator<SequenceAnnotation>() {
            @Override
            public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
                int result = o1.getInterval(0).getMinimumIndex() - o2.getInterval(0).getMinimumIndex();
                if(result == 0) {
                    result = com.textcompare.util.StringComparator.compare(o1.getName().toLowerCase(), o2.getName().toLowerCase());
                }
                return result;
            }
        });

        for (SequenceAnnotation referenceAnnotation : referenceAnnotationsCopy) {

            List<SequenceTrack> tracksForReferenceAnnotation = new ArrayList<SequenceTrack>();

            List<SequenceAlignmentDocument> alignments = new ArrayList<SequenceAlignmentDocument>(referenceAnnotation.getAlignmentsFromHiddenQualifiers());
            // Sorting by lowercased name fixes the order of tracks for one annotation, which also
            // fixes the order in which merges are tried below.
            Collections.sort(alignments, new Comparator<SequenceAlignmentDocument>() {
                @Override
                public int compare(SequenceAlignmentDocument o1, SequenceAlignmentDocument o2) {
                    return com.textcompare.util.StringComparator.compare(o1.getName().toLowerCase(), o2.getName().toLowerCase());
                }
            });

            // Frame offset in 0..2 passed to codonVariants; it stays 0 when no CDS or
            // framework/CDR annotation exists.
            int codonStartIndex = 0;
            if (!alignments.isEmpty()) {
                // Find the latest CDS or framework annotation starting at or before the reference annotation
                SequenceAnnotation frameAnnotation = null;

                for (SequenceAnnotation ann : referenceAnnotationsCopy) {
                    if(!"CDS".equals(ann.getType()) && !NextgenBiologicsAnnotator.isFrameworkOrCdr(ann)) {
                        continue;
                    }
                    if(ann.getInterval().getMinimumIndex() > referenceAnnotation.getInterval().getMinimumIndex()) {
                        continue;
                    }
                    // Among qualifying annotations starting at or before the reference one, keeps
                    // the latest start; on equal starts a CDS replaces a framework/CDR annotation.
                    if((frameAnnotation == null || frameAnnotation.getInterval().getMinimumIndex() < ann.getInterval().getMinimumIndex() || (frameAnnotation.getInterval().getMinimumIndex() == ann.getInterval().getMinimumIndex() && ann.getType().equals("CDS")))) {
                        frameAnnotation = ann;
                    }
                }
                if(frameAnnotation == null) {
                    // Otherwise take the earliest such annotation
                    for (SequenceAnnotation ann : referenceAnnotationsCopy) {
                        if(!"CDS".equals(ann.getType()) && !NextgenBiologicsAnnotator.isFrameworkOrCdr(ann)) {
                            continue;
                        }
                        if(frameAnnotation == null || frameAnnotation.getInterval().getMinimumIndex() > ann.getInterval().getMinimumIndex() || (frameAnnotation.getInterval().getMinimumIndex() == ann.getInterval().getMinimumIndex() && ann.getType().equals("CDS"))) {
                            frameAnnotation = ann;
                        }
                    }
                }
                // Example: a frame annotation starting at 10 gives 10 % 3 = 1, and a reference
                // start of 15 gives 14; a codon start of 2 adds (4 - 2) % 3 = 2, so 16 % 3 = 1,
                // while a codon start of 1 adds nothing. Adding 3 when the reference start is
                // smaller than the remainder keeps the value from going negative.
                if (frameAnnotation != null) {
                    int startIndex = frameAnnotation.getInterval().getMinimumIndex() % 3;
                    codonStartIndex = referenceAnnotation.getInterval().getMinimumIndex() - startIndex;
                    if(codonStartIndex < 0) {
                        codonStartIndex += 3;
                    }
                    startIndex = frameAnnotation.getCodonStart();
                    if(startIndex >= 1) {
                        codonStartIndex += (4 - startIndex) % 3;
                    }
                    codonStartIndex = codonStartIndex % 3;
                }
            }


            for (SequenceAlignmentDocument alignment : alignments) {
                SequenceDocument seq1 = alignment.getSequence(0);
                SequenceDocument seq2 = alignment.getSequence(1);
                // The alignment may hold its two sequences in either order; after the swap seq1 is
                // the query and seq2 the database, and any other naming throws.
                if (seq1.getName().equals(DATABASE_NAME)) {
                    seq1 = alignment.getSequence(1);
                    seq2 = alignment.getSequence(0);
                }
                if (!seq1.getName().equals(QUERY_NAME) || !seq2.getName().equals(DATABASE_NAME)) {
                    throw new IllegalStateException("Query="+seq1.getName()+" Database="+seq2.getName());
                }

                // false builds the DNA track, true the AA track.
                for (boolean aa : new boolean[]{false, true}) {
                    List<SequenceAnnotation> variantAnnotations;
                    if (aa) {
                        // The AA track joins gap-free codon changes from codonVariants with
                        // gap-containing runs from diffVariants in aa mode, which ignores plain
                        // substitutions so none is reported twice.
                        variantAnnotations = new ArrayList<SequenceAnnotation>(codonVariants(query, database, alignment.getName(), seq1.getSequenceString(), seq2.getSequenceString(), referenceAnnotation.getInterval().getMinimumIndex(), codonStartIndex, referenceAnnotationsCopy, annotationStyle));
                        variantAnnotations.addAll(diffVariants(query, database, alignment.getName(), seq1.getSequenceString(), seq2.getSequenceString(), referenceAnnotation.getInterval().getMinimumIndex(), true, referenceAnnotationsCopy, annotationStyle));
                    } else {
                        variantAnnotations = diffVariants(query, database, alignment.getName(), seq1.getSequenceString(), seq2.getSequenceString(), referenceAnnotation.getInterval().getMinimumIndex(), false, referenceAnnotationsCopy, annotationStyle);
                    }

                    // Empty lists are dropped, so an alignment with no differences adds no track.
                    if(!variantAnnotations.isEmpty()) {
                        SequenceTrack variantTrack = new SequenceTrack(alignment.getName() + (aa ? AA_SUFFIX : DNA_SUFFIX));
                        variantTrack.setAnnotations(variantAnnotations);
                        tracksForReferenceAnnotation.add(variantTrack);
                    }
                }

            }

            if(tracksForReferenceAnnotation.size() > 1) {
                // Merge tracks of the same kind whose annotations match apart from the gene qualifier
                List<SequenceTrack> mergedTracks = new ArrayList<SequenceTrack>();
                for (SequenceTrack track : tracksForReferenceAnnotation) {
                    boolean foundMatch = false;
                    for (SequenceTrack mergedTrack : mergedTracks) {
                        // Each track merges into the first earlier track that accepts it,
                        // otherwise it is kept; a successful merge moves that merged track to the
                        // end of the list. The break right after is needed because the list was
                        // just changed while being iterated.
                        if(tryMergeTracks(mergedTrack, track)) {
                            mergedTracks.remove(mergedTrack);
                            mergedTracks.add(mergedTrack);
                            foundMatch = true;
                            break;
                        }
                    }
                    if(!foundMatch) {
                        mergedTracks.add(track);
                    }
                }
                tracksForReferenceAnnotation = mergedTracks;
            }

            variantTracks.addAll(tracksForReferenceAnnotation);
        }

        return variantTracks;
    }

    /**
     * Every track name built here ends with one of these; isDnaTrack and trackBaseName read them
     * back and throw when neither is present.
     */
    private static String AA_SUFFIX = " AA";
    private static String DNA_SUFFIX = " DNA";

    /**
     * Classifies a track by its name suffix, checking DNA first.
     */
    private static boolean isDnaTrack(SequenceTrack track) {
        String name = track.getName();
        if(name.endsWith(DNA_SUFFIX)) {
            return true;
        }
        if(name.endsWith(AA_SUFFIX)) {
            return false;
        }
        throw new IllegalStateException("name="+name); // Shouldnt be possible
    }

    private static String trackBaseName(SequenceTrack track) {
        String name = track.getName();
        if(name.endsWith(DNA_SUFFIX)) {
            return name.substring(0, name.length() - DNA_SUFFIX.length());
        }
        if(name.endsWith(AA_SUFFIX)) {
            return name.substring(0, name.length() - AA_SUFFIX.length());
        }
        throw new IllegalStateException("name="+name);
    }

    /**
     * Example: "a DNA" and "b DNA" give "a;b DNA"; merging "c DNA" into that gives "a;b;c DNA",
     * since an already merged base name keeps its separators.
     */
    private static String mergedTrackName(SequenceTrack track1, SequenceTrack track2) {
        return trackBaseName(track1) + ";" + trackBaseName(track2) + (isDnaTrack(track1) ? DNA_SUFFIX : AA_SUFFIX);
    }

    /**
     * Merges only when both tracks are the same kind and their annotation lists match pairwise, in
     * order, after removing Gene from copies; otherwise returns false with neither track changed.
     * On success track1 is renamed and given copies of its own annotations with Gene set to the
     * merged name, and the caller drops track2.
     */
    private boolean tryMergeTracks(SequenceTrack track1, SequenceTrack track2) {
        if(isDnaTrack(track1) != isDnaTrack(track2)) {
            return false;
        }
        List<SequenceAnnotation> annotations1 = track1.getSequenceAnnotations(ProgressListener.EMPTY);
        List<SequenceAnnotation> annotations2 = track2.getSequenceAnnotations(ProgressListener.EMPTY);
        if(annotations1.size() != annotations2.size()) {
            return false;
        }

        for (int i = 0; i < annotations1.size(); i++) {
            SequenceAnnotation ann1 = annotations1.get(i);
            SequenceAnnotation ann2 = annotations2.get(i);
            // Working on copies leaves the tracks' own annotations untouched when the comparison
            // fails.
            ann1 = new SequenceAnnotation(ann1); // Copy them
            ann2 = new SequenceAnnotation(ann2);
            ann1.removeQualifier(GENE_QUALIFIER);
            ann2.removeQualifier(GENE_QUALIFIER);

            if(!ann1.equals(ann2)) {
                return false;
            }
            // We will put the annotations in track 1
        }

        String mergedName = mergedTrackName(track1, track2);
        track1.setName(mergedName);
        List<SequenceAnnotation> mergedAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation ann1 : annotations1) {
            ann1 = new SequenceAnnotation(ann1);
            ann1.setQualifier(GENE_QUALIFIER, mergedName);
            mergedAnnotations.add(ann1);
        }
        track1.setAnnotations(mergedAnnotations);

        return true;
    }

    /**
     * Walks the alignment codon by codon after the frame offset, reporting gap-free codon pairs
     * whose translations differ; numberInReferenceSequence counts positions from startIndex and
     * places each annotation.
     */
    private List<SequenceAnnotation> codonVariants(SequenceLookup query, SequenceLookup database, String geneName, String queryNucleotides, String databaseNucleotides, int startIndex, int codonStartIndex, List<SequenceAnnotation> referenceAnnotations, AnnotationStyle annotationStyle) {
        assert queryNucleotides.length() == databaseNucleotides.length();

        queryNucleotides = queryNucleotides.toUpperCase().replace('U', 'T');
        databaseNucleotides = databaseNucleotides.toUpperCase().replace('U', 'T');

        SequenceCharSequence queryNucleotideSequence = SequenceCharSequence.valueOf(queryNucleotides);
        SequenceCharSequence databaseNucleotideSequence = SequenceCharSequence.valueOf(databaseNucleotides);

        List<SequenceAnnotation> variantAnnotations = new ArrayList<SequenceAnnotation>();
        int index = 0;
        int numberInReferenceSequence = startIndex;


        boolean[] markedPositions = ImgtNumbering.markedPositions(referenceAnnotations, annotationStyle);
        // Example: codonStartIndex 2 advances one column before the first codon and 1 advances
        // two; stepping stops early at a position flagged in markedPositions, so a codon begins
        // there.
        if(codonStartIndex > 0) {
            int numToAdvance = 3 - codonStartIndex;
            assert numToAdvance >= 0;
            for (int i = 0; i < numToAdvance; i++) {
                index++;
                numberInReferenceSequence++;
                if(numberInReferenceSequence <= markedPositions.length) {
                    if(markedPositions[numberInReferenceSequence - 1]) {
                        break;
                    }
                }
            }
        }
        // baseAt returns '-' past the end, so a final partial codon counts as gapped and is
        // skipped.
        while (index < queryNucleotides.length()) {

            String queryCodon = codonString(queryNucleotideSequence, index);
            String databaseCodon = codonString(databaseNucleotideSequence, index);

            // Only codons without gaps are compared here
            if(!queryCodon.contains("-") && !databaseCodon.contains("-")) {
                // The database codon is passed first and the query codon second;
                // buildVariantAnnotation's qualifiers swap them back. The HGVS name covers columns
                // index to index + 3.
                SequenceAnnotation variantAnnotation = buildVariantAnnotation(query, database, geneName, databaseCodon, queryCodon, numberInReferenceSequence, true, HgvsNames.createHgvs(query, database, databaseNucleotides, queryNucleotides, index, numberInReferenceSequence, index + 3, referenceAnnotations, annotationStyle));
                if (variantAnnotation != null) {
                    variantAnnotations.add(variantAnnotation);
                }
            }

            // Advances one codon: query gap columns between the leading and trailing gaps are
            // skipped without counting a reference position, while each counted column advances
            // both counters. A flagged position ends the codon early, realigning the frame there.
            for (int i = 0; i < 3; i++) {
                while (index >= queryNucleotideSequence.getLeadingGapsLength() && index < queryNucleotideSequence.getTrailingGapsStartIndex() && queryNucleotideSequence.isGap(index)) {
                    index++;
                }
                index++;
                numberInReferenceSequence++;
                if(numberInReferenceSequence <= markedPositions.length) {
                    if(markedPositions[numberInReferenceSequence - 1]) {
                        break;
                    }
                }
            }
        }
        return variantAnnotations;
    }

    /**
     * Three columns starting at index; positions outside the sequence read as '-'.
     */
    private static String codonString(SequenceCharSequence nucleotideSequence, int index) {
        return "" + baseAt(nucleotideSequence, index) + baseAt(nucleotideSequence, index + 1) + baseAt(nucleotideSequence, index + 2);
    }

    private static char baseAt(SequenceCharSequence sequence, int index) {
        if(index >= 0 && index < sequence.length()) {
            return sequence.charAt(index);
        }
        return '-';
    }

    /**
     * Reports each run of consecutive differing columns as one variant placed at the reference
     * position of its first column. In aa mode only columns where one side has a gap count as
     * differing, so a plain substitution column ends a run.
     */
    private List<SequenceAnnotation> diffVariants(SequenceLookup query, SequenceLookup database, String geneName, String queryNucleotides, String databaseNucleotides, int startIndex, boolean aa, List<SequenceAnnotation> referenceAnnotations, AnnotationStyle annotationStyle) {
        assert queryNucleotides.length() == databaseNucleotides.length();

        queryNucleotides = queryNucleotides.toUpperCase().replace('U', 'T');
        databaseNucleotides = databaseNucleotides.toUpperCase().replace('U', 'T');

        List<SequenceAnnotation> variantAnnotations = new ArrayList<SequenceAnnotation>();
        int startOfVariantIndex = -1;
        int startOfVariantInDbIndex = -1;
        int indexInReferenceSequence = startIndex;
        int index = 0;
        // These both-gap columns are still counted in the reference position.
        while(index < queryNucleotides.length() && queryNucleotides.charAt(index) == '-' && databaseNucleotides.charAt(index) == '-') {
            // Skip leading columns where both sequences have gaps
            index++;
            indexInReferenceSequence++;
        }
        // Runs to the length inclusive so a run reaching the last column is flushed on the extra
        // pass, where differentBase is false.
        while(index <= queryNucleotides.length()) {
            boolean differentBase = index < queryNucleotides.length() && queryNucleotides.charAt(index) != databaseNucleotides.charAt(index);
            if(aa && differentBase && queryNucleotides.charAt(index) != '-' && databaseNucleotides.charAt(index) != '-') {
                differentBase = false;  // Avoid substitutions of different amino acids.  Let the other columns deal with it
            }
            if(differentBase) {
                if(startOfVariantIndex == -1) {
                    startOfVariantIndex = index;
                    startOfVariantInDbIndex = indexInReferenceSequence;
                }
            } else if(startOfVariantIndex >= 0) {
                // Example: query "AC--GT" against database "ACTTGT" forms a run over columns 2 and
                // 3 with database text "TT" and query text "--", placed at startIndex + 2 and
                // typed Deletion.
                HgvsNames.HgvsName hgvs = aa ? HgvsNames.createHgvs(query, database, databaseNucleotides, queryNucleotides, startOfVariantIndex, startOfVariantInDbIndex, index, referenceAnnotations, annotationStyle) : null;
                SequenceAnnotation variantAnnotation = buildVariantAnnotation(query, database, geneName, databaseNucleotides.substring(startOfVariantIndex, index), queryNucleotides.substring(startOfVariantIndex, index), startOfVariantInDbIndex, aa, hgvs);
                if(variantAnnotation != null) {
                    variantAnnotations.add(variantAnnotation);
                }
                startOfVariantIndex = -1;
            }
            // Columns where the query has a gap do not advance the reference position, so they
            // don't shift later variants.
            if(index < queryNucleotides.length() && queryNucleotides.charAt(index) != '-') {
                indexInReferenceSequence++;
            }

            index++;

        }
        return variantAnnotations;
    }

    /**
     * Returns null only for a gap-free aa variant whose two translations match. Callers here pass
     * database text as queryAlignmentText and query text as databaseAlignmentText, so queryText
     * holds database bases and databaseText query bases; the qualifiers below swap them back so
     * "Query ..." holds the query's bases.
     */
    private SequenceAnnotation buildVariantAnnotation(SequenceLookup query, SequenceLookup database, String geneName, String queryAlignmentText, String databaseAlignmentText, int startIndex, boolean aa, HgvsNames.HgvsName hgvs) {
        boolean hasGaps = queryAlignmentText.contains("-") || databaseAlignmentText.contains("-");
        String queryText = queryAlignmentText.replace("-", "");
        String databaseText = databaseAlignmentText.replace("-", "");
        String interval = "";
        String queryAaText = "", databaseAaText = "";
        int length = 0;
        if(aa) {
            queryAaText = query.translate(queryText, null, false);
            databaseAaText = database.translate(databaseText, null, false);
            // Length follows the query bases, matching positions counted along the query.
            length = databaseText.length();

            if(hasGaps) {
                // Don't bother with the out-of-frame stuff
                interval = "";
            } else if(queryAaText.equals(databaseAaText)) {
                return null;
            } else {
                interval = queryAaText;
            }
        } else {
            interval = queryText;
            length = databaseText.length();
        }

        // Spans length positions from startIndex; e.g. a codon at 40 spans 40..42.
        SequenceAnnotationInterval sequenceInterval = new SequenceAnnotationInterval(startIndex, startIndex + length - 1, SequenceAnnotationInterval.Direction.none);

        String variantType = variantTypeName(aa);
        SequenceAnnotation annotations = new SequenceAnnotation(interval, variantType, new SequenceAnnotationInterval[]{sequenceInterval});
        annotations.addQualifier(GENE_QUALIFIER, geneName);
        // Nucleotide qualifiers are used for DNA variants, and for aa variants only if that
        // translation came out empty.
        if(queryAaText.isEmpty()) {
            annotations.addQualifier("Query Nucleotides", databaseText);
            annotations.addQualifier("Database Nucleotides", queryText);
        } else {
            annotations.addQualifier("Query Codon", databaseText);
            annotations.addQualifier("Database Codon", queryText);
            annotations.addQualifier("Query Amino Acid", databaseAaText);
            annotations.addQualifier("Database Amino Acid", queryAaText);
        }

        // Only the AA paths supply an HGVS name; the DNA path passes null.
        if(hgvs != null) {
            annotations.addQualifier(hgvs.style.getAnnotationType(), hgvs.type);
            annotations.addQualifier("HGVS", hgvs.toString());
        }
        String type;
        // The type follows the two gapless lengths: no query bases is a Deletion, no database
        // bases an Insertion, fewer query than database bases (both present) a Deletion and
        // Substitution, and the reverse an Insertion and Substitution.
        if(databaseText.isEmpty()) {
            type = "Deletion";
        }
        else if(queryText.isEmpty()) {
            type = "Insertion";
        }
        else if(databaseText.length() < queryText.length()) {
            type = "Deletion and Substitution";
        }
        else if(queryText.length() < databaseText.length()) {
            type = "Insertion and Substitution";
        }
        else {
            type = "Substitution";
        }
        // For aa variants a length change not divisible by 3 overrides the type: 2 deleted bases
        // give Frame Shift while 3 keep Deletion.
        if(aa && Math.abs(databaseText.length() - queryText.length()) % 3 != 0) {
            type = "Frame Shift";
        }
        annotations.addQualifier("Variant Type", type);

        return annotations;
    }

    /**
     * Also the annotation type set in buildVariantAnnotation.
     */
    static String variantTypeName(boolean aaVariant) {
        return aaVariant ? "AA Variant" : "DNA Variant";
    }

    /**
     * Sequence names expected inside each stored alignment; buildTracks uses them to tell query
     * from database and throws on anything else.
     */
    private static final String QUERY_NAME = "Query";
    private static final String DATABASE_NAME = "Database";

}
