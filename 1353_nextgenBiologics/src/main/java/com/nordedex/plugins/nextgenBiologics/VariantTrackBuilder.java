/*
 * Turns the alignments stored in hidden qualifiers of gene annotations into SequenceTracks of DNA
 * and amino-acid variant annotations. createTracks sorts the genes and works out a codon offset
 * for each one from a nearby CDS or CDR/FR annotation. It then runs findVariants on every
 * Query/Database alignment for the DNA track, and findCodonVariants plus a gap-only findVariants
 * pass for the AA track. Both scanners hand each differing region to createVariantAnnotation,
 * which builds the annotation, its qualifiers and its variant type. When one gene yields several
 * tracks, mergeTracks folds tracks whose annotations match, apart from the Gene qualifier, into
 * one track with a joined name.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.text.sorting.CollatorFactory;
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
     * Qualifier that holds the alignment name on each variant; mergeTracks ignores it when
     * comparing annotations and then overwrites it with the merged track name.
     */
    private static final String geneQualifier = "Gene";
    /**
     * When false, createTracks returns an empty list without reading its arguments.
     */
    private boolean enabled;

    /**
     * These must match the names of the two sequences inside each alignment; createTracks throws
     * IllegalStateException on any other pair.
     */
    private static final String queryName = "Query";
    private static final String databaseName = "Database";

    /**
     * Builds the hidden qualifier name for a nucleotide alignment, choosing the Query or Database
     * sequence name, so it uses the same names that createTracks later checks.
     */
    public static String hiddenQualifierName(String annotationCommentName, boolean query) {
        String sequenceName = query ? queryName : databaseName;

        return SequenceAnnotation.getAlignmentHiddenQualifierName(SequenceDocument.Alphabet.NUCLEOTIDE, true, annotationCommentName, sequenceName);
    }

    public VariantTrackBuilder(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Produces the variant tracks gene by gene, in start order, and appends each gene's merged
     * tracks to the result.
     */
    public List<SequenceTrack> createTracks(GeneticCode2 queryGeneticCode, GeneticCode2 dbGeneticCode, List<SequenceAnnotation> geneAnnotations) {
        if (!enabled)
            return Collections.emptyList();

        List<SequenceTrack> sequenceTracks = new ArrayList<SequenceTrack>();

        // Sorting a copy leaves the caller's list in its original order.
        geneAnnotations = new ArrayList<SequenceAnnotation>(geneAnnotations);
        Collections.sort(geneAnnotations, new Comparator<SequenceAnnotation>() {
            @Override
            public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
                // Orders by the start of the first interval, then by case-insensitive name, so
                // tracks come out in gene position order.
                int offset = o1.getInterval(0).getMinimumIndex() - o2.getInterval(0).getMinimumIndex();
                if(offset == 0) {
                    offset = CollatorFactory.compare(o1.getName().toLowerCase(), o2.getName().toLowerCase());
                }
                return offset;
            }
        });

        for(SequenceAnnotation geneAnnotation : geneAnnotations) {

            List<SequenceTrack> tmpTracks = new ArrayList<SequenceTrack>();

            // Sorting alignments by name fixes the order of the tracks, and so the order in which
            // the merge step combines them.
            List<SequenceAlignmentDocument> alignmentDocuments = new ArrayList<SequenceAlignmentDocument>(geneAnnotation.getAlignmentsFromHiddenQualifiers());
            Collections.sort(alignmentDocuments, new Comparator<SequenceAlignmentDocument>() {
                @Override
                public int compare(SequenceAlignmentDocument o1, SequenceAlignmentDocument o2) {
                    return CollatorFactory.compare(o1.getName().toLowerCase(), o2.getName().toLowerCase());
                }
            });

            int codonStartOffset = 0;

            // Work out the codon start of the nearest coding annotation
            if(!alignmentDocuments.isEmpty()) {
                // Picks the coding annotation (CDS or CDR/FR) with the largest start that is not
                // after this gene's start; on equal starts a CDS replaces what was chosen before.
                SequenceAnnotation lastCodingPreviousAnnotation = null;
                for(SequenceAnnotation sequenceAnnotation : geneAnnotations) {
                    if( ("CDS".equals(sequenceAnnotation.getType())
                            || NextgenBiologicsAnnotator.isCdrOrFr(sequenceAnnotation))
                            && sequenceAnnotation.getInterval().getMinimumIndex() <= geneAnnotation.getInterval().getMinimumIndex()) {

                        // if lastCodingPreviousAnnotation == null or has a min offset less than or equal to this annotation, then use this one
                        // if min offsets are equal, then only use this one if it's a CDS.
                        if(lastCodingPreviousAnnotation == null
                            || lastCodingPreviousAnnotation.getInterval().getMinimumIndex() < sequenceAnnotation.getInterval().getMinimumIndex()
                            || (lastCodingPreviousAnnotation.getInterval().getMinimumIndex() == sequenceAnnotation.getInterval().getMinimumIndex()
                                && sequenceAnnotation.getType().equals("CDS"))) {
                            lastCodingPreviousAnnotation = sequenceAnnotation;
                        }
                    }
                }

                // Fallback: picks the coding annotation with the smallest start anywhere in the
                // list, again preferring a CDS on equal starts.
                if(lastCodingPreviousAnnotation == null) {  // If there is no previous coding region then check to see if there are any coding regions inside the gene
                    for(SequenceAnnotation sequenceAnnotation : geneAnnotations) {
                        if( ("CDS".equals(sequenceAnnotation.getType())
                                || NextgenBiologicsAnnotator.isCdrOrFr(sequenceAnnotation))

                                // if lastCodingPreviousAnnotation == null or has a min offset greater than or equal to this annotation, then use this one
                                // if min offsets are equal, then only use this one if it's a CDS.
                                && (lastCodingPreviousAnnotation == null
                                    || lastCodingPreviousAnnotation.getInterval().getMinimumIndex() > sequenceAnnotation.getInterval().getMinimumIndex()
                                    || (lastCodingPreviousAnnotation.getInterval().getMinimumIndex() == sequenceAnnotation.getInterval().getMinimumIndex()
                                        && sequenceAnnotation.getType().equals("CDS")))) {
                            lastCodingPreviousAnnotation = sequenceAnnotation;
                        }
                    }
                }

                if(lastCodingPreviousAnnotation != null) {
                    // Example: gene start 10 and coding start 4 give 10 - (4 % 3) = 9; gene start
                    // 0 and coding start 5 give 0 - 2 = -2, which becomes 1 below.
                    int positionInCodonSequence = geneAnnotation.getInterval().getMinimumIndex() - (lastCodingPreviousAnnotation.getInterval().getMinimumIndex()%3);
                    if(positionInCodonSequence < 0) {
                        positionInCodonSequence += 3;
                    }

                    final int codonStart = lastCodingPreviousAnnotation.getCodonStart();
                    if(codonStart >= 1) {
                        // Maps codonStart 1 to +0, 2 to +2 and 3 to +1; any value below 1 adds
                        // nothing.
                        positionInCodonSequence += (4-codonStart)%3;
                    }

                    // Only set when a coding annotation was found; otherwise the offset stays 0
                    // and findCodonVariants skips no leading bases.
                    codonStartOffset = positionInCodonSequence;
                }
            }

            for(SequenceAlignmentDocument alignmentDocument : alignmentDocuments) {
                SequenceDocument querySequence = alignmentDocument.getSequence(0);
                SequenceDocument dbSequence = alignmentDocument.getSequence(1);



                // The alignment may store the two sequences in either order, so the pair is
                // swapped when the first one is the database.
                if(querySequence.getName().equals(databaseName)) {
                    querySequence = alignmentDocument.getSequence(1);
                    dbSequence = alignmentDocument.getSequence(0);
                }
                if(querySequence.getName().equals(queryName) && dbSequence.getName().equals(databaseName)) {

                    for(int i=0; i<2; i++) {
                        // Pass 0 builds the DNA track and pass 1 the AA track.
                        boolean dnaForAA = i == 1;

                        List<SequenceAnnotation> variants;
                        if(dnaForAA) {
                            variants = new ArrayList<SequenceAnnotation>(findCodonVariants(queryGeneticCode, dbGeneticCode, alignmentDocument.getName(), querySequence.getSequenceString(), dbSequence.getSequenceString(), geneAnnotation.getInterval().getMinimumIndex(), codonStartOffset));
                            // With translated set, findVariants reports only runs that involve a
                            // gap, so the AA track combines codon substitutions from
                            // findCodonVariants with indels.
                            variants.addAll(findVariants(queryGeneticCode, dbGeneticCode, alignmentDocument.getName(), querySequence.getSequenceString(), dbSequence.getSequenceString(), geneAnnotation.getInterval().getMinimumIndex(), true));
                        }
                        else {
                            variants = findVariants(queryGeneticCode, dbGeneticCode, alignmentDocument.getName(), querySequence.getSequenceString(), dbSequence.getSequenceString(), geneAnnotation.getInterval().getMinimumIndex(), false);
                        }

                        // Alignments with no differences add no track.
                        if(!variants.isEmpty()) {
                            SequenceTrack track = new SequenceTrack(alignmentDocument.getName() + (dnaForAA ? aaSuffix : dnaSuffix));
                            track.setAnnotations(variants);
                            tmpTracks.add(track);
                        }
                    }
                }
                else {
                    // Reached when the sequence names are anything other than Query and Database.
                    throw new IllegalStateException("Query="+querySequence.getName()+" Database="+dbSequence.getName());
                }
            }

            // Merging is only attempted when the gene has at least two tracks.
            if(tmpTracks.size() > 1) {
                List<SequenceTrack> mergedTracks = new ArrayList<SequenceTrack>();
                for(SequenceTrack tmpTrack : tmpTracks) {
                    boolean merged = false;
                    for(SequenceTrack mergedTrack : mergedTracks) {
                        // A track that merges is moved to the end of the list, so later tracks are
                        // compared against the other merged tracks first.
                        if(mergeTracks(mergedTrack, tmpTrack)) {
                            // Move the merged track to the end of the list
                            mergedTracks.remove(mergedTrack);
                            mergedTracks.add(mergedTrack);
                            merged = true;
                            break;
                        }
                    }

                    if(!merged) {
                        mergedTracks.add(tmpTrack);
                    }
                }

                tmpTracks = mergedTracks;
            }

            sequenceTracks.addAll(tmpTracks);
        }

        return sequenceTracks;
    }

    /**
     * Every track name ends in one of these suffixes; isDnaTrack and getBaseName rely on that.
     */
    private static String aaSuffix = " AA";
    private static String dnaSuffix = " DNA";

    private static boolean isDnaTrack(SequenceTrack track) {
        String name = track.getName();
        if(name.endsWith(dnaSuffix)) {
            return true;
        }
        else if(name.endsWith(aaSuffix)) {
            return false;
        }

        // Only reached for a name with neither suffix.
        throw new IllegalStateException("name="+name);
    }

    /**
     * Removes the AA or DNA suffix, returning just the base name without suffix
     */
    private static String getBaseName(SequenceTrack track) {
        String name = track.getName();
        if(name.endsWith(dnaSuffix)) {
            return name.substring(0, name.length()-dnaSuffix.length());
        }
        else if(name.endsWith(aaSuffix)) {
            return name.substring(0, name.length()-aaSuffix.length());
        }

        throw new IllegalStateException("name="+name);
    }

    private static String combinedName(SequenceTrack track1, SequenceTrack track2) {
        // Example: "A DNA" merged with "B DNA" gives "A;B DNA", and merging "C DNA" into that
        // gives "A;B;C DNA".
        return getBaseName(track1) + ";" + getBaseName(track2) + (isDnaTrack(track1) ? dnaSuffix : aaSuffix) ;
    }

    /**
     * Merges track2 into track1.
     * @return true if tracks were combinable
     */
    private boolean mergeTracks(SequenceTrack track1, SequenceTrack track2) {
        // DNA and AA tracks never merge.
        if(isDnaTrack(track1) != isDnaTrack(track2)) {
            return false;
        }

        List<SequenceAnnotation> annotations1 = track1.getSequenceAnnotations(ProgressListener.EMPTY);
        List<SequenceAnnotation> annotations2 = track2.getSequenceAnnotations(ProgressListener.EMPTY);
        if(annotations1.size() != annotations2.size()) {
            return false;
        }

        for(int i=0; i<annotations1.size(); i++) {
            SequenceAnnotation sequenceAnnotation1 = annotations1.get(i);
            SequenceAnnotation sequenceAnnotation2 = annotations2.get(i);


            // Clones are compared so that removing the Gene qualifier does not alter either track.
            SequenceAnnotation clone1 = new SequenceAnnotation(sequenceAnnotation1);
            SequenceAnnotation clone2 = new SequenceAnnotation(sequenceAnnotation2);
            clone1.removeQualifier(geneQualifier);
            clone2.removeQualifier(geneQualifier);
            // Annotations are compared pairwise by list position, so the two tracks must list
            // their variants in the same order.
            if(!clone1.equals(clone2)) {
                return false;
            }
        }

        String mergedName = combinedName(track1, track2);
        // track1 is renamed before its annotations are rebuilt so that each annotation's Gene
        // qualifier can carry the combined name.
        track1.setName(mergedName);

        List<SequenceAnnotation> mergedAnnotations = new ArrayList<SequenceAnnotation>();
        // The merged annotations are copies of track1's; track2's annotations are not reused,
        // because they equal track1's apart from the Gene qualifier.
        for(SequenceAnnotation a1 : annotations1) {
            SequenceAnnotation mergedAnnotation = new SequenceAnnotation(a1);
            mergedAnnotation.setQualifier(geneQualifier, mergedName);
            mergedAnnotations.add(mergedAnnotation);
        }
        track1.setAnnotations(mergedAnnotations);

        return true;
    }

    private List<SequenceAnnotation> findCodonVariants(GeneticCode2 queryGeneticCode, GeneticCode2 dbGeneticCode, String alignedSeqName, String querySequence, String dbSequence, int alignmentOffset, int codonPosition) {
        assert querySequence.length() == dbSequence.length();

        // Upper-casing and turning U into T lets RNA and mixed-case input compare equal to DNA.
        querySequence = querySequence.toUpperCase().replace('U', 'T');
        dbSequence = dbSequence.toUpperCase().replace('U', 'T');

        SequenceCharSequence queryChars = SequenceCharSequence.valueOf(querySequence);
        SequenceCharSequence dbChars = SequenceCharSequence.valueOf(dbSequence);

        List<SequenceAnnotation> sequenceAnnotations = new ArrayList<SequenceAnnotation>();

        int positionInQuery = 0;
        // positionInQuery indexes the gapped alignment strings, while positionInAlignment is the
        // reported coordinate, starting at the gene's start.
        int positionInAlignment = alignmentOffset;

        if(codonPosition > 0) {
            // Example: codonPosition 1 skips two bases and codonPosition 2 skips one, so scanning
            // starts on a codon boundary.
            int skipInitialBases = 3-codonPosition;
            positionInQuery += skipInitialBases;
            positionInAlignment += skipInitialBases;
        }

        while(positionInQuery < querySequence.length()) {
            String codonInQuery = codonAt(queryChars, positionInQuery);
            // The database codon is read at the same index, because both strings are columns of
            // one alignment.
            String codonInDb = codonAt(dbChars, positionInQuery);

            // Build an annotation, and only add it if a variant is detected
            if(!codonInQuery.contains("-") && !codonInDb.contains("-")) {
                SequenceAnnotation sequenceAnnotation = createVariantAnnotation(queryGeneticCode, dbGeneticCode, alignedSeqName, codonInDb, codonInQuery, positionInAlignment, true);
                // createVariantAnnotation returns null when both codons translate to the same
                // amino acid.
                if(sequenceAnnotation != null) {
                    sequenceAnnotations.add(sequenceAnnotation);
                }
            }

            // Skip to the next codon
            for(int j=0; j<3; j++) {
                // Gap columns inside the query are stepped over without advancing
                // positionInAlignment; leading and trailing gaps are not skipped this way.
                while(positionInQuery >= queryChars.getLeadingGapsLength()
                    && positionInQuery < queryChars.getTrailingGapsStartIndex()
                    && queryChars.isGap(positionInQuery)) {

                    positionInQuery++;
                }
                positionInQuery++;
                positionInAlignment++;
            }
        }

        return sequenceAnnotations;
    }

    private static String codonAt(SequenceCharSequence seq, int position) {
        return "" + baseAt(seq, position) + baseAt(seq, position+1) + baseAt(seq, position+2);
    }

    private static char baseAt(SequenceCharSequence seq, int position) {
        if( position>= 0 && position< seq.length()) {
            return seq.charAt(position);
        }
        else {
            // Reading outside the string gives '-', so a partial codon at either end is treated as
            // containing a gap.
            return '-';
        }
    }

    private List<SequenceAnnotation> findVariants(GeneticCode2 queryGeneticCode, GeneticCode2 dbGeneticCode, String alignedSeqName, String querySequence, String dbSequence, int alignmentOffset, boolean translated) {
        assert querySequence.length() == dbSequence.length();

        querySequence = querySequence.toUpperCase().replace('U', 'T');
        dbSequence = dbSequence.toUpperCase().replace('U', 'T');

        List<SequenceAnnotation> sequenceAnnotations = new ArrayList<SequenceAnnotation>();
        int variantStartInAlignment = -1;
        int variantStartInSequence = -1;
        int positionInAlignment = alignmentOffset;

        int positionInSequence = 0;

        // Skip gaps at start
        while(positionInSequence<querySequence.length() && querySequence.charAt(positionInSequence) == '-' && dbSequence.charAt(positionInSequence) == '-') {
            positionInSequence++;
            positionInAlignment++;
        }

        // The loop runs one step past the last index so that a run of differences reaching the end
        // is still closed and annotated.
        for(; positionInSequence <= querySequence.length(); positionInSequence++) {
            boolean variantFound = positionInSequence < querySequence.length() && querySequence.charAt(positionInSequence) != dbSequence.charAt(positionInSequence);
            // In translated mode a plain base mismatch does not count; only columns where one side
            // is a gap start or extend a run.
            if(translated && variantFound && querySequence.charAt(positionInSequence) != '-' && dbSequence.charAt(positionInSequence) != '-') {
                variantFound = false;
            }
            if(variantFound) {
                if(variantStartInSequence == -1) {
                    // Example: query "ACGT" and database "AGGT" with offset 100 open a run at
                    // index 1 (coordinate 101); index 2 matches, closing it as database "G", query
                    // "C", a Substitution at 101.
                    variantStartInSequence = positionInSequence;
                    variantStartInAlignment = positionInAlignment;
                }
            }
            else if(variantStartInSequence >= 0) {
                // We just left a variant, so we should generate an annotation for it
                SequenceAnnotation sequenceAnnotation = createVariantAnnotation(queryGeneticCode, dbGeneticCode, alignedSeqName, dbSequence.substring(variantStartInSequence, positionInSequence), querySequence.substring(variantStartInSequence, positionInSequence), variantStartInAlignment, translated);

                if(sequenceAnnotation != null) {
                    sequenceAnnotations.add(sequenceAnnotation);
                }

                // Resetting to -1 marks that no run is open.
                variantStartInSequence = -1;
            }

            // The coordinate advances only on non-gap query characters, so inside the loop
            // positions count query bases.
            if(positionInSequence<querySequence.length() && querySequence.charAt(positionInSequence) != '-') {
                positionInAlignment++;
            }
        }

        return sequenceAnnotations;
    }

    private SequenceAnnotation createVariantAnnotation(GeneticCode2 queryGeneticCode, GeneticCode2 dbGeneticCode, String alignedSeqName, String dbVariant, String queryVariant, int variantStartInAlignment, boolean translated) {

        // Whether there are gaps is recorded before they are stripped, because it decides whether
        // a translation is attempted.
        boolean gapsInSequence = queryVariant.contains("-") || dbVariant.contains("-");

        String dbNucs = dbVariant.replace("-", "");
        queryVariant = queryVariant.replace("-", "");

        // The interval length is the ungapped query length; for a pure deletion it is 0, so the
        // end is one less than the start.
        int alignmentLength = queryVariant.length();

        String annotationDesc = dbNucs;

        String queryAA = "";
        String dbAA = "";
        if(translated) {
            if(gapsInSequence) {
                annotationDesc = "";
            }
            else {
                // The naming is crossed: queryAA holds the database nucleotides translated with
                // the query code, and dbAA holds the query nucleotides translated with the
                // database code; the qualifiers below swap them back.
                queryAA = queryGeneticCode.translate(dbNucs, false);
                dbAA = dbGeneticCode.translate(queryVariant, false);
                if(queryAA.equals(dbAA)) {
                    // Synonymous codon changes produce no annotation.
                    return null;
                }

                annotationDesc = queryAA;
            }
        }

        // Example: start 101 with one query base gives the interval 101 to 101.
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(variantStartInAlignment, variantStartInAlignment + alignmentLength -1, SequenceAnnotationInterval.Direction.none);
        String annotationType = variantLabel(translated);
        SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(annotationDesc, annotationType, new SequenceAnnotationInterval[] { interval });
        sequenceAnnotation.addQualifier(geneQualifier, alignedSeqName);

        // queryAA is empty for DNA variants and for gapped translated variants, so those carry
        // nucleotide qualifiers instead of codon and amino-acid ones.
        if(queryAA.isEmpty()) {
            sequenceAnnotation.addQualifier("Query Nucleotides", queryVariant);
            sequenceAnnotation.addQualifier("Database Nucleotides", dbNucs);
        }
        else {
            sequenceAnnotation.addQualifier("Query Codon", queryVariant);
            sequenceAnnotation.addQualifier("Database Codon", dbNucs);

            sequenceAnnotation.addQualifier("Query Amino Acid", dbAA);
            sequenceAnnotation.addQualifier("Database Amino Acid", queryAA);
        }

        String type;
        // Classified by ungapped lengths: database "AC" with query "A" gives Deletion and
        // Substitution, and equal lengths give Substitution.
        if(queryVariant.isEmpty()) {
            type = "Deletion";
        }
        else if(dbNucs.isEmpty()) {
            type = "Insertion";
        }
        else if(queryVariant.length() < dbNucs.length()) {
            type = "Deletion and Substitution";
        }
        else if(dbNucs.length() < queryVariant.length()) {
            type = "Insertion and Substitution";
        }
        else {
            type =  "Substitution";
        }

        if(translated) {
            // Example: a translated variant with database "AC" and query "" differs by 2, so it
            // becomes Frame Shift, while a difference of 3 stays Deletion.
            if((Math.abs(dbNucs.length() - queryVariant.length()) % 3) != 0) {
                type = "Frame Shift";
            }
        }

        sequenceAnnotation.addQualifier("Variant Type", type);

        return sequenceAnnotation;
    }

    /**
     * Gives the annotation type string, which differs between DNA and AA variants.
     */
    static String variantLabel(boolean translated) {
        return translated ? "AA Variant" : "DNA Variant";
    }
}
