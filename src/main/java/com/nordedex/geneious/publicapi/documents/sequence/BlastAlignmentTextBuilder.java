/*
 * Renders a two-sequence alignment as BLAST-style HTML: a header with the name and wrapped
 * description, a summary of length, scores, identities, positives and gaps, and then the aligned
 * residues in 60-column chunks with a match line between the two rows. toHtml computes the match
 * line once and passes it to the summary, which counts its characters, and to the alignment
 * renderer. Each sequence is split into regions that map alignment columns back to original
 * residue numbers. These come from "extracted region" annotations, with the gaps between them
 * filled by inferred regions. appendAlignment walks both region lists in step, so each printed
 * block stays inside one region of each sequence.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import jebl.evolution.align.scores.AminoAcidScores;
import jebl.evolution.align.scores.ScoresFactory;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;

class BlastAlignmentTextBuilder {

    /**
     * Preferences node read by buildMatchLine; the identity-bar key is written with a false
     * default the first time it is found missing.
     */
    private static final Preferences preferences = Preferences.userRoot().node("com").node("nordedex").node("geneious").node("userEditablePreferences");


    /**
     * Builds the text for a pairwise alignment in a BLAST-like format.
     *
     * @param document The alignment to build the text for.
     * @return Html to represent the alignment.
     */
    static String toHtml(SequenceAlignmentDocument document) {
        // Only enforced when assertions are enabled; every helper below reads sequences 0 and 1
        // and nothing else.
        assert document.getNumberOfSequences() == 2;
        StringBuilder sb = new StringBuilder();
        SequenceDocument sequence1 = document.getSequence(0);
        SequenceDocument sequence2 = document.getSequence(1);
        // Upper-casing first lets the character comparisons in buildMatchLine treat 'a' and 'A' as
        // the same residue.
        CharSequence seq1 = CharSequenceUtilities.asUpperCase(sequence1.getCharSequence());
        CharSequence seq2 = CharSequenceUtilities.asUpperCase(sequence2.getCharSequence());
        // The alphabet is decided from the first sequence only; a null "alignment_options" value
        // makes protein scoring fall back to BLOSUM62.
        String matchLine = buildMatchLine(seq1, seq2, SequenceUtilities.getAlphabet(sequence1) == SequenceDocument.Alphabet.NUCLEOTIDE, (String)document.getFieldValue("alignment_options"));
        appendHeader(document, sb);
        appendSummary(document, matchLine, sb);
        // The alignment is built separately so that only its spaces become &nbsp;, while the
        // header and summary keep ordinary spaces.
        StringBuilder alignmentSb = new StringBuilder();
        appendAlignment(document, matchLine, alignmentSb);
        sb.append("<font face=\"monospace\">");
        sb.append(alignmentSb.toString().replace(" ", "&nbsp;"));   // We use monospace font and need to preserve spaces
        sb.append("</font>");
        return sb.toString();
    }

    /**
     * Writes ">" plus the name, then the description (cut to 300 characters) wrapped so that lines
     * are at most 80 characters wide.
     */
    private static void appendHeader(SequenceAlignmentDocument document, StringBuilder output) {
        int maxDescriptionLength = 300;
        String name = document.getName();
        // A 100-character name becomes its first 76 characters plus "...", 79 in all; shorter
        // names get one trailing space as a separator.
        if (name.length() > 80) {
            name = name.substring(0, 76) + "...";
        } else {
            name += " ";
        }
        output.append(">").append(name);
        // With a name of "abc " (4 characters), 80 - 4 - 2 = 74 description characters fit on the
        // first line; very long names give 0.
        int availableForDescription = Math.max(0, 80 - name.length() - 2);
        String description = document.getDescription();
        boolean descriptionTooLong = false;
        if(description != null && description.length() > 0) {
            if (description.length() > maxDescriptionLength) {
                description = description.substring(0, maxDescriptionLength);
                descriptionTooLong = true;
            }
            if (description.length() > availableForDescription) {
                    output.append(description.subSequence(0, availableForDescription)).append("<br>");
                    int with = 80;
                    // Continuation lines are 80 characters each: with 74 available and a
                    // 250-character description, the chunks are 0-74, 74-154, 154-234 and 234-250.
                    for (int i = availableForDescription; i < description.length(); i += 80) {
                        output.append(description.subSequence(i, Math.min(description.length(), i + with))).append("<br>");

                    }
                    if(descriptionTooLong) {
                        output.append("<i>...(description too long to display)</i><br>");
                    }
                    output.append("<br>");
            } else {
                // A description that fits on the first line gets a single break and no extra blank
                // line.
                output.append(description).append("<br>");
            }
        }
    }

    private static void appendSummary(SequenceAlignmentDocument document, String matchLine, StringBuilder output) {

        // The hit length comes from the "hitSequenceLength" field, or else from the referenced
        // document at index 1. The reference is used only when it is a sequence longer than the
        // second aligned sequence, so a full-length hit is reported rather than the aligned part.
        String hitSequenceLength = null;
        Object length = document.getFieldValue("hitSequenceLength");
        if(length != null) {
            hitSequenceLength = length.toString();
        } else {
            AnnotatedPluginDocument reference = document.getReferencedDocument(1);
            if(reference != null) {
                PluginDocument referenceDocument = reference.getDocumentOrNull();
                if(DocumentType.isSequence(referenceDocument)) {
                    int referenceLength = ((SequenceDocument)referenceDocument).getSequenceLength();
                    if(referenceLength > document.getSequence(1).getSequenceLength()) {
                        hitSequenceLength = ""+referenceLength;
                    }
                }
            }
        }
        // When no length is known, one break still keeps the spacing before the score fields.
        if(hitSequenceLength != null) {
            output.append("Length = ").append(hitSequenceLength).append("<br><br>");
        } else{
            output.append("<br>");
        }

        appendField(document, output, false, false, "E-value", "evalue");
        // The keys are tried in order, so "score" wins over "alignment_score" when both are set.
        appendField(document, output, false, false, "Score", "score", "alignment_score");
        appendField(document, output, false, false, "Bitscore", "bitscore");

        int alignmentLength = document.getSequence(0).getSequenceLength();
        // Every match-line character that is neither ' ' nor '+' is an identity (a residue letter
        // or '|'). For example, "AC+ G" gives 5 - 1 - 1 = 3.
        int identities = matchLine.length() - CharSequenceUtilities.count(' ', matchLine) - CharSequenceUtilities.count('+', matchLine);
        output.append("Identities = ").append(identities).append("/").append(alignmentLength).append(" ");
        appendPercentage(output, identities, alignmentLength);
        output.append(", ");

        int positives = CharSequenceUtilities.count('+', matchLine);
        // Positives include identities, so for "AC+ G" the count is 1 + 3 = 4.
        positives += identities;
        output.append("\nPositives = ").append(positives).append("/").append(alignmentLength).append(" ");
        appendPercentage(output, positives, alignmentLength);
        output.append(", ");

        // Gap characters are summed over both rows, for example 3 + 2 = 5, and reported against
        // the length of the first aligned sequence.
        int gaps = CharSequenceUtilities.count('-', document.getSequence(0).getCharSequence()) +
                CharSequenceUtilities.count('-', document.getSequence(1).getCharSequence());
        output.append("Gaps = ").append(gaps).append("/").append(alignmentLength).append(" ");
        appendPercentage(output, gaps, alignmentLength);

        // Frame goes on its own line and is last, so it gets a leading break and no trailing
        // comma.
        appendField(document, output, true, true, "Frame", "translationFrame");
        output.append("<br><br>");
    }

    /**
     * Appends "displayName = value" for the first key that has a non-null field value and skips
     * the entry entirely when none does. insertBreak puts a break before the entry, and lastField
     * drops the trailing ", ".
     */
    private static StringBuilder appendField(SequenceAlignmentDocument document, StringBuilder sb, boolean insertBreak, boolean lastField, String displayName, String... keys) {
        for(String key : keys) {
            Object field = document.getFieldValue(key);
            if(field != null)  {
                if(insertBreak) {
                    sb.append("<br>");
                }
                sb.append(displayName).append(" = ").append(field.toString());
                if(!lastField) {
                    sb.append(", ");
                }
                break;
            }
        }
        return sb;
    }

    private static void appendPercentage(StringBuilder sb, int identities, int numberToDisplay) {
        // The cast truncates rather than rounds: 47 of 50 gives 94, and 2 of 3 gives 66.
        sb.append("(").append((int)(1.0D * identities / numberToDisplay * 100)).append("%)");
    }

    /**
     * Emits the residue blocks. Each pass of the loop covers the columns from i up to the nearer
     * end of the two current regions, prints them with the original start positions and direction
     * of those regions, and then moves each region past the printed columns.
     */
    private static void appendAlignment(SequenceAlignmentDocument document, String matchLine, StringBuilder output) {
        SequenceDocument firstSequence = document.getSequence(0);
        SequenceDocument secondSequence = document.getSequence(1);

        String name1 = firstSequence.getName() + " ";
        String name2 = secondSequence.getName() + " ";
        // The shorter name is padded with spaces to the length of the longer one, so that the
        // sequence columns of the two rows line up.
        char[] spaces = new char[Math.abs(name1.length() - name2.length())];
        Arrays.fill(spaces, ' ');
        if (name1.length() < name2.length()) {
            name1 = name1 + new String(spaces);
        } else {
            name2 = name2 + new String(spaces);
        }

        CharSequence seq1 = CharSequenceUtilities.asUpperCase(firstSequence.getCharSequence());
        CharSequence seq2 = CharSequenceUtilities.asUpperCase(secondSequence.getCharSequence());
        List<SequenceAnnotation> firstRegions = buildRegionAnnotations(firstSequence);
        List<SequenceAnnotation> secondRegions = buildRegionAnnotations(secondSequence);
        List<SequenceAnnotation> firstAndSecondRegions = new ArrayList<SequenceAnnotation>(firstRegions);
        firstAndSecondRegions.addAll(secondRegions);
        // Widest original end position over both lists; it sets the field width for the position
        // numbers so that every line aligns.
        int nonGapDigits = maxEndDigits(firstAndSecondRegions);


        Iterator<SequenceAnnotation> firstRegionIterator = firstRegions.iterator();
        Iterator<SequenceAnnotation> secondRegionIterator = secondRegions.iterator();

        // Relies on each list holding at least one region; buildRegionAnnotations adds a
        // whole-sequence region when it finds none.
        SequenceAnnotation firstRegion = firstRegionIterator.next();
        SequenceAnnotation secondRegion = secondRegionIterator.next();
        int i = 1;

        while (i <= document.getSequence(0).getSequenceLength()) {
            assert firstRegion.getIntervals().size() == 1;
            assert secondRegion.getIntervals().size() == 1;
            SequenceAnnotationInterval firstInterval = firstRegion.getIntervals().get(0);
            SequenceAnnotationInterval secondInterval = secondRegion.getIntervals().get(0);
            assert firstInterval.getLength() == 1 || firstInterval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight;
            assert secondInterval.getLength() == 1 || secondInterval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight;

            // The block stops at whichever current interval ends first, capped at the alignment
            // length. For example, if the regions end at 40 and 75 and i is 1, columns 1-40 are
            // printed and i becomes 41.
            int end = Math.min(seq1.length(), Math.min(firstInterval.getMaximumIndex(), secondInterval.getMaximumIndex()));
            CharSequence firstSeqBlock = CharSequenceUtilities.subSequence(seq1, i - 1, end);
            CharSequence secondSeqBlock = CharSequenceUtilities.subSequence(seq2, i - 1, end);
            CharSequence matchBlock = CharSequenceUtilities.subSequence(matchLine, i - 1, end);

            // The "Extracted interval" qualifier holds the original residue numbering and
            // direction that the block's positions start from.
            SequenceAnnotationInterval firstExtract = new SequenceAnnotationInterval(firstRegion.getQualifierValue("Extracted interval"));
            SequenceAnnotationInterval secondExtract = new SequenceAnnotationInterval(secondRegion.getQualifierValue("Extracted interval"));
            int blockLength = end - i + 1;
            appendBlocks(output, name1, name2, firstSeqBlock, secondSeqBlock, matchBlock,
                         nonGapDigits, blockLength, firstExtract.getFrom(),
                         firstExtract.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft, secondExtract.getFrom(),
                         secondExtract.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft);
            i = end + 1;
            // replace regions on index out bounds

            firstRegion = advanceAnnotation(firstRegionIterator, firstRegion, firstInterval, end, firstExtract, blockLength);
            secondRegion = advanceAnnotation(secondRegionIterator, secondRegion, secondInterval, end, secondExtract, blockLength);
        }
    }

    /**
     * Calculates what this interval would be if it was part of a set of contiguous intervals starting at 1
     *
     * @param interval the interval to offset
     * @param referenceInterval a real interval to compare
     *
     * @ensure returned string is a valid interval
     */
    private static String offsetInterval(String interval, SequenceAnnotationInterval referenceInterval) {
        SequenceAnnotationInterval offsetInterval = new SequenceAnnotationInterval(interval);
        // When the region starts before column 1, the extracted minimum is pushed forward by the
        // part that lies off the start. For example, a reference minimum of -4 shifts an extracted
        // minimum of 1 to 1 + 4 + 1 = 6, keeping the maximum and direction.
        if(referenceInterval.getMinimumIndex() < 1) {
            offsetInterval = new SequenceAnnotationInterval(offsetInterval.getMinimumIndex() + Math.abs(referenceInterval.getMinimumIndex()) + 1, offsetInterval.getMaximumIndex(), offsetInterval.getDirection());
        }
        return offsetInterval.toString();
    }

    private static SequenceAnnotation advanceAnnotation(Iterator<SequenceAnnotation> i, SequenceAnnotation currentAnnotation, SequenceAnnotationInterval interval, int intervalEnd, SequenceAnnotationInterval extractedRegion, int length) {
        // Returns the remainder when the interval runs past the printed end; otherwise it returns
        // the next region, or the current one when the iterator is exhausted.
        if (interval.getMaximumIndex() > intervalEnd) {
            currentAnnotation = createRestOfRegion(interval, intervalEnd, extractedRegion, length);
        } else {
            if (i.hasNext()) {
                currentAnnotation = i.next();
            }
        }
        return currentAnnotation;
    }

    /**
     * Creates a region that represents the rest of an interval.
     *
     * @param interval              The new region will be the rest of this interval.
     * @param newIntervalMinimum    The minimum to crop.
     */
    private static SequenceAnnotation createRestOfRegion(SequenceAnnotationInterval interval, int newIntervalMinimum, SequenceAnnotationInterval extractedRegion, int firstBlockBaseLength) {
        // The remainder starts one column after the printed end, and its extracted start moves
        // forward by the printed block length. For example, an interval of 1-100 with an extract
        // of 201-300, printed to 40 (block length 40), becomes 41-100 with an extract of 241-300.
        SequenceAnnotation restOfRegion = new SequenceAnnotation("restOfRegion", "extracted region");
        restOfRegion.addInterval(newIntervalMinimum + 1, interval.getMaximumIndex(), interval.getDirection());
        int newExtractedMinimum = extractedRegion.getMinimumIndex() + firstBlockBaseLength;
        // Keeps the extracted maximum no lower than the new minimum, so the interval built from
        // them stays ordered.
        int newExtractedMaximum = Math.max(newExtractedMinimum, extractedRegion.getMaximumIndex());
        restOfRegion.addQualifier("Extracted interval",
                new SequenceAnnotationInterval(
                        newExtractedMinimum,
                        newExtractedMaximum,
                        extractedRegion.getDirection()).toString());
        return restOfRegion;
    }

    private static int maxEndDigits(List<SequenceAnnotation> regions) {
        int digits = 1;
        for (SequenceAnnotation region : regions) {
            // This must be done otherwise we will pad for inferred regions
            SequenceAnnotationInterval extractedInterval = new SequenceAnnotationInterval(region.getQualifierValue("Extracted interval"));
            // Counts decimal digits of each extracted maximum, for example 1234 gives 4; the
            // result is never below 1.
            digits = Math.max(digits, ("" + extractedInterval.getMaximumIndex()).length());
        }
        return digits;
    }

    /*
     * Builds the line shown between the two sequences: identities, positive matches ('+') and mismatches (' ')
     */
    private static String buildMatchLine(CharSequence seq1, CharSequence seq2, boolean useNucleotide, String alignmentOptions) {
        // Columns are compared pairwise, so the two rows must be the same aligned length.
        if (seq1.length() != seq2.length()) throw new IllegalStateException("Sequences must be of equal length");
        char[] outputCharacters = new char[seq1.length()];

        AminoAcidScores matrix = null;
        if (!useNucleotide) {
            matrix = chooseScoresMatrix(alignmentOptions);
        }

        // Stores an explicit false when the key is absent, so the setting exists in the
        // preferences node afterward.
        if(preferences.get("useBarCharacterForIdentityInPairwiseAlignmentTextView", null) == null) {
            preferences.putBoolean("useBarCharacterForIdentityInPairwiseAlignmentTextView", false);
        }

        boolean useBarCharacter = preferences.getBoolean("useBarCharacterForIdentityInPairwiseAlignmentTextView", false);
        for (int i = 0; i < seq1.length(); i++) {
            if (useNucleotide) {
                NucleotideState nuc1 = Nucleotides.getState(seq1.charAt(i));
                NucleotideState nuc2 = Nucleotides.getState(seq2.charAt(i));
                // For nucleotides, a gap in either row always gives a blank, even when both rows
                // hold a gap.
                if (nuc1 == Nucleotides.GAP_STATE || nuc2 == Nucleotides.GAP_STATE) {
                    outputCharacters[i] = ' ';
                } else {
                    if (nuc1 == nuc2) {
                        if(useBarCharacter) {
                            outputCharacters[i] = '|';
                        } else {
                            outputCharacters[i] = nuc1.getCode().charAt(0);
                        }
                    } else if (nuc1.possiblyEqual(nuc2)) {
                        outputCharacters[i] = '+';
                    } else {
                        outputCharacters[i] = ' ';
                    }
                }
            }
            else {
                char aa1 = seq1.charAt(i);
                char aa2 = seq2.charAt(i);

                if (aa1 == aa2) {
                    if(useBarCharacter) {
                        outputCharacters[i] = '|';
                    } else {
                        outputCharacters[i] = aa1;
                    }
                } else if (matrix.getScore(aa1, aa2) > 0) {
                    outputCharacters[i] = '+';
                } else {
                    outputCharacters[i] = ' ';
                }
            }

        }
        return new String(outputCharacters);
    }

    /**
     * Goes through the given options and determines which scores matrix to use
     * if none of the options are recognised we default to blosum62
     *
     * @param alignmentOptions Options the user gave for the blast that resulted in this alignment. Can be null
     * @return the scores matrix to use for the identity line
     */
    private static AminoAcidScores chooseScoresMatrix(String alignmentOptions) {
        // The options are split on whitespace and each token is compared, ignoring case, with the
        // full name of each available matrix. The first token that names a matrix decides the
        // result, and BLOSUM62 is used when no token matches or the options are null.
        AminoAcidScores defaultMatrix = ScoresFactory.BLOSUM_62;
        AminoAcidScores[] availableMatrices = ScoresFactory.getAvailableAminoAcidScores();
        if(alignmentOptions != null) {
            // to handle the case when the matrix options string contains a string
            // that is a substring of another options string we split them all into strings
            String[] matrixOptions = alignmentOptions.split("\\s+");
            for(String option : matrixOptions) {
                for(AminoAcidScores matrice : availableMatrices) {
                    if(matrice.getName().toUpperCase().equals(option.toUpperCase())) {
                        return matrice;
                    }
                }
            }
        }
        return defaultMatrix;
    }


    private static List<SequenceAnnotation> getExtractedRegions(SequenceDocument sequenceDocument) {
        List<SequenceAnnotation> extractedRegions = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "extracted region");
        // Sorted by the start of each annotation's first interval and returned read-only.
        Collections.sort(extractedRegions, regionComparator);
        return Collections.unmodifiableList(extractedRegions);
    }

    private static Comparator<SequenceAnnotation> regionComparator = new Comparator<SequenceAnnotation>() {
        public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
            // Orders annotations by the minimum index of their first interval; annotations with no
            // intervals must not reach it.
            return o1.getIntervals().get(0).getMinimumIndex() - o2.getIntervals().get(0).getMinimumIndex();
        }
    };

    /**
     *
     * Builds the SequenceAnnotations needed to paraphrase the aligned sequence
     *
     * @param originalSequence the original sequence
     * @return an immutable list of SequenceAnnotations that contain all the parts needed to paraphrase this sequence
     */
    private static List<SequenceAnnotation> buildRegionAnnotations(SequenceDocument originalSequence) {

        // lastIntervalEnd is the first column after the last extracted region. inferredRegionStart
        // is the next number in the running count of bases that are not covered by any extracted
        // region.
        int lastIntervalEnd = 1;
        int inferredRegionStart = 1;

        List<SequenceAnnotation> regions = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> inferredRegions = new ArrayList<SequenceAnnotation>();

        // parse extracted regions
        List<SequenceAnnotation> extractedRegions = getExtractedRegions(originalSequence);

        for (SequenceAnnotation region : extractedRegions) {
            List<SequenceAnnotationInterval> intervals = region.getIntervals();
            // only the first interval of each region is used
            if (intervals.isEmpty()) {
                continue;
            }
            SequenceAnnotationInterval interval = intervals.get(0);
            // Fills the uncovered stretch before this region. For a 100-residue sequence with one
            // extracted region at 21-50, this adds an inferred 1-20 with extract 1-20, and the
            // count moves to 21.
            if (lastIntervalEnd < interval.getMinimumIndex()) {
                SequenceAnnotation inferredRegion = createOriginalRegion(lastIntervalEnd, inferredRegionStart, interval.getMinimumIndex() - 1);
                inferredRegions.add(inferredRegion);
                inferredRegionStart += (interval.getMinimumIndex() - lastIntervalEnd);
            }

            lastIntervalEnd = interval.getMaximumIndex() + 1;
        }

        int lastSequencePosition = originalSequence.getSequenceLength();
        // Covers the tail after the last region. In the same example, 51-100 becomes an inferred
        // region with extract 21-70.
        if (lastIntervalEnd <= lastSequencePosition) {
            SequenceAnnotation inferredRegion = createOriginalRegion(lastIntervalEnd, inferredRegionStart, lastSequencePosition);
            inferredRegions.add(inferredRegion);
        }

        // copy afterwards, as we may modify these if they cross sequence bounds
        for (SequenceAnnotation extractedRegion : extractedRegions) {
            if(!extractedRegion.getIntervals().isEmpty()) {
                regions.add(new SequenceAnnotation(extractedRegion));
            }
        }
        regions.addAll(inferredRegions);

        Collections.sort(regions, regionComparator);

        // Reached only when there are no extracted regions and the sequence length is zero, giving
        // a single region numbered from 1.
        if (regions.isEmpty()) {
            regions.add(createOriginalRegion(inferredRegionStart, inferredRegionStart, lastSequencePosition));
        }

        List<SequenceAnnotation> filteredRegions = new ArrayList<SequenceAnnotation>();
        // narrow down the regions to just the ones relevant to the alignment
        // we also fix the extracted intervals if they have sections that start in the negative
        for(SequenceAnnotation annotation : regions) {
            SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
            // Regions lying entirely before column 1 or after the sequence end are dropped.
            if(interval.getMaximumIndex() < 1 || interval.getMinimumIndex() > lastSequencePosition) continue;
            String extractInterval = annotation.getQualifierValue("Extracted interval");
            // A missing or unparsable extract falls back to the region's own interval, so
            // numbering then follows the alignment columns.
            if(!isValidInterval(extractInterval)) {
                extractInterval = interval.toString();
            }
            annotation.setQualifier("Extracted interval", offsetInterval(extractInterval, interval));
            filteredRegions.add(annotation);
        }

        return Collections.unmodifiableList(filteredRegions);
    }

    /**
     * True only when the string is non-null and SequenceAnnotationInterval parses it without a
     * NumberFormatException.
     */
    private static boolean isValidInterval(String extractInterval) {
        try {
            if(extractInterval != null) {
                new SequenceAnnotationInterval(extractInterval);
                return true;
            }
        } catch (NumberFormatException e) {
            // noop
            // handled by return statement
        }
        return false;
    }

    /**
     * Builds an inferred region over intervalStart-intervalEnd whose extract has the same length
     * but starts at inferredRegionStart. For example, (51, 21, 100) gives an extract of 21-70.
     */
    private static SequenceAnnotation createOriginalRegion(int intervalStart, int inferredRegionStart, int intervalEnd) {
        SequenceAnnotation originalRegion = new SequenceAnnotation("Original Sequence", "extracted region");
        SequenceAnnotationInterval inferredInterval = new SequenceAnnotationInterval(intervalStart, intervalEnd);
        originalRegion.addInterval(inferredInterval);
        originalRegion.addQualifier("Extracted interval", new SequenceAnnotationInterval(inferredRegionStart, inferredRegionStart + inferredInterval.getLength() - 1).toString());
        return originalRegion;
    }
    
    /**
     * Prints a block as 60-column chunks of three lines: first sequence, match line and second
     * sequence, followed by a blank line. The value sixe is the width used for position numbers.
     */
    private static void appendBlocks(StringBuilder htmlBuilder, String name1, String name2, CharSequence sequence1, CharSequence sequence2, CharSequence matchLine, int sixe, int length, int start1, boolean reverse1, int start2, boolean reverse2) {
        int rawSeq1 = 0;
        int rawSeq2 = 0;
        int baseChunkSize = 60;
        for(int i = 0; i < length ; i+= baseChunkSize) {
            int end = i + baseChunkSize;
            if(end > length) {
                end = length;
            }

            CharSequence subseq1 = sequence1.subSequence(i, end);
            int numGaps = CharSequenceUtilities.count('-', subseq1);
            appendLine(htmlBuilder, i, rawSeq1, numGaps, start1, subseq1, name1, true, sixe, reverse1);
            // rawSeq1 and rawSeq2 hold the gaps seen in earlier chunks, so appendLine counts
            // positions by residues rather than by columns.
            rawSeq1 += numGaps;

            char[] spaces = new char[name1.length()];
            Arrays.fill(spaces, ' ');
            CharSequence match = matchLine.subSequence(i, end);
            // The match line gets a blank name of the same width and printPositions false, so its
            // number fields are all spaces.
            appendLine(htmlBuilder, i, 0, 0, matchLine.length(), match, new String(spaces), false, sixe, false);

            CharSequence subseq2 = sequence2.subSequence(i, end);
            numGaps = CharSequenceUtilities.count('-', subseq2);
            appendLine(htmlBuilder, i, rawSeq2, numGaps, start2, subseq2, name2, true, sixe, reverse2);
            rawSeq2 += numGaps;
            htmlBuilder.append("<br>");
        }
    }

    /**
     * Writes one row as the name, the padded start position, the residues and the padded end
     * position. start is the chunk's column offset, and previousGaps and currentGaps convert
     * columns into residue counts.
     */
    private static void appendLine(StringBuilder htmlBuilder, int start, int previousGaps, int currentGaps, int sequenceStart, CharSequence block, String name, boolean printPositions, int length, boolean reversed) {
        int blockStart = start - previousGaps;
        int nonGapCharacter = block.length() - currentGaps;
        boolean skipEnds = !printPositions || nonGapCharacter == 0;
        htmlBuilder.append(name).append("  ");

        // For example, a start of 101 with column offset 60 and 5 earlier gaps gives offset 55 and
        // start 156. A reversed extract starting at 300 gives 245 instead.
        int prettyStart = reversed ? sequenceStart - blockStart : sequenceStart + blockStart;
        // Numbers are right-aligned to the field width; a row without residues, or a row that
        // prints no positions, gets a full width of spaces.
        int endPadding = skipEnds ? length : length - (""+prettyStart).length();
        for(int i = 0; i < endPadding; i++) {
            htmlBuilder.append(" ");
        }

        if(!skipEnds) {
            htmlBuilder.append(prettyStart);
        }
        htmlBuilder.append(" ").append(block).append(" ");
        
        // The end counts only residues. A 60-column chunk with 2 gaps has 58 residues, so 156 runs
        // to 213, and a reversed 245 runs down to 188.
        int prettyEnd = reversed ? prettyStart - nonGapCharacter + 1 : prettyStart + nonGapCharacter - 1;
        endPadding = skipEnds ? length : length - ("" + prettyEnd).length();
        for(int i = 0; i < endPadding; i++) {
            htmlBuilder.append(" ");
        }

        if(!skipEnds) {
            htmlBuilder.append(prettyEnd);
        }
        htmlBuilder.append(" ");
        htmlBuilder.append("<br>");
    }
}
