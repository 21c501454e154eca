/*
 * Joins several alignments into one alignment whose rows are matched across the inputs by sequence
 * name, after trailing " extraction" and " extraction <number>" suffixes are removed. For each
 * distinct base name, concatenateSequencesByName takes the matching row from every alignment, or a
 * gap-only sequence of that alignment's length where the name is absent. It joins the pieces in
 * alignment order through ConcatenatedSequenceBuilder and builds the row with a
 * ConcatenatedDocumentFactory picked by isNucleotideGraphAt. The rows, with annotations from
 * ConcatenatedAnnotations, are wrapped in a DefaultAlignmentDocument under a fresh unique name.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;

class AlignmentConcatenator {

    static SequenceAlignmentDocument concatenateAlignments(AnnotatedPluginDocument[] alignments) throws DocumentOperationException {
        List<SequenceDocument> concatenated = concatenateSequencesByName(toAlignmentDocuments(alignments));
        SequenceDocument[] docs = concatenated.toArray(new SequenceDocument[concatenated.size()]);
        return new DefaultAlignmentDocument(docs, null, null, DocumentUtilities.getUniqueNameForDocument("Concatenated alignments"));
    }

    private static SequenceAlignmentDocument[] toAlignmentDocuments(AnnotatedPluginDocument[] alignments) throws DocumentOperationException {
        SequenceAlignmentDocument[] alignmentDocuments = new SequenceAlignmentDocument[alignments.length];
        for (int i = 0; i < alignments.length; i++) {
            // Every input must wrap a SequenceAlignmentDocument, otherwise this cast throws
            // ClassCastException.
            alignmentDocuments[i] = (SequenceAlignmentDocument)alignments[i].getDocument();
        }
        return alignmentDocuments;
    }

    /**
     * Strips trailing ' extraction' or ' extraction ###' suffixes from a sequence name, so that sequences
     * carrying the same base name are concatenated together.
     *
     * @param nameToStrip the sequence name
     * @return the name with ' extraction' and the number stripped off
     */
    static String stripExtractionSuffixes(String nameToStrip) {
        // Works from the last occurrence backwards, so stacked suffixes all go: "A extraction
        // extraction 3" loses " extraction 3" on the first pass and " extraction" on the second,
        // leaving "A".
        final String extraction = " extraction";
        while (nameToStrip.contains(extraction)) {
            int index = nameToStrip.lastIndexOf(extraction);
            if (nameToStrip.endsWith(extraction)) {
                nameToStrip = nameToStrip.substring(0, index);
            } else {
                String suffix = nameToStrip.substring(index + extraction.length());
                if (suffix.startsWith(" ")) {
                    try {
                        // Only a space followed by text Integer.parseInt accepts counts as a
                        // number, so " extraction 3b", a bare trailing " extraction " or "A
                        // extractionX" stops the loop and the name is returned as it stands at
                        // that point.
                        Integer.parseInt(suffix.substring(1));
                        nameToStrip = nameToStrip.substring(0, index);
                    } catch (NumberFormatException ex) {
                        // It didn't match the pattern ' extraction ###'
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return nameToStrip;
    }

    static List<SequenceDocument> concatenateSequencesByName(SequenceAlignmentDocument[] inputAlignments) {

        //find union of all sequence names over all the alignments to be concatenated
        Set<String> names = new LinkedHashSet<String>();
        // The LinkedHashSet drops duplicate base names while keeping first-seen order, so one
        // output row is made per name, in that order.
        for (SequenceAlignmentDocument alignment : inputAlignments) {
            for (SequenceDocument sequence : alignment.getSequences()) {
                names.add(stripExtractionSuffixes(sequence.getName()));
            }
        }
        List<SequenceDocument> result = new ArrayList<SequenceDocument>();
        // The gap-filler type for every alignment is decided by the first row of the first
        // alignment, so the inputs must be non-empty and that alignment must have a row.
        boolean isAminoAlignment = SequenceUtilities.getSequenceType(inputAlignments[0].getSequence(0)) == SequenceType.AMINO_ACID;
        for (String name : names) {

            SequenceDocument[] stretchers = new SequenceDocument[inputAlignments.length];
            boolean mustUseNucleotideGraph = false;
            for (int i = 0; i < inputAlignments.length; i++) {
                SequenceAlignmentDocument inputAlignment = inputAlignments[i];
                SequenceDocument foundSequence = null;
                // Gap fillers take the first row's length as the alignment length, so every
                // alignment needs at least one row.
                int alignmentLength = inputAlignment.getSequence(0).getSequenceLength();
                for (int j = 0; j < inputAlignment.getSequences().size(); j++) {
                    SequenceDocument alignmentSeq = inputAlignment.getSequence(j);
                    // When several rows in one alignment strip to the same name, the last one
                    // wins.
                    if (name.equals(stripExtractionSuffixes(alignmentSeq.getName()))) {
                        foundSequence = alignmentSeq;
                        // Overwritten on each match, so the flag ends up reflecting the row index
                        // of the last match found, checked at that index across all alignments.
                        mustUseNucleotideGraph = isNucleotideGraphAt(inputAlignments, j);
                    }
                }
                if (foundSequence == null) {
                    foundSequence = isAminoAlignment ? SequenceOfGaps.getAminoAcidInstance(alignmentLength, "", "") : SequenceOfGaps.getNucleotideInstance(alignmentLength, "", "");
                }

                stretchers[i] = foundSequence;
            }

            ConcatenatedSequence[] fragments = ConcatenatedSequenceBuilder.concatenate(stretchers, -1, false);
            // The row is named by the stripped base name and described as a concatenation of as
            // many sequences as there are alignments, gap fillers included.
            EditableSequenceDocument stretchedSequence = getDocumentFactory(mustUseNucleotideGraph).createConcatenatedDocument(stretchers.length, fragments, name);

            // A total length of -1 with a null name is the same pairing
            // ConcatenatedDocumentFactory.buildAnnotations uses when no concatenated-sequence name
            // is given.
            ConcatenatedAnnotations concatenatedAnnotations = new ConcatenatedAnnotations(fragments, -1, null, false);
            stretchedSequence.setAnnotations(concatenatedAnnotations.getAnnotations());
            
            result.add(stretchedSequence);
        }

        return result;
    }

    private static ConcatenatedDocumentFactory getDocumentFactory(boolean mustUseNucleotideGraph) {
        return mustUseNucleotideGraph ? ConcatenatedDocumentFactory.nucleotideGraphFactory() : ConcatenatedDocumentFactory.sequenceFactory();
    }

    /**
     * True only if every alignment that has a row at index j holds a
     * NucleotideGraphSequenceDocument there; alignments with j or fewer rows are skipped, so with
     * j = 2 and alignments of 5, 2 and 4 rows only the first and third are checked.
     */
    private static boolean isNucleotideGraphAt(SequenceAlignmentDocument[] inputAlignments, int j) {
        for (SequenceAlignmentDocument alignment : inputAlignments) {
            if (alignment.getSequences().size() > j) {
                boolean isNucleotideGraph = alignment.getSequence(j) instanceof NucleotideGraphSequenceDocument;
                if (!isNucleotideGraph) {
                    return false;
                }
            }
        }
        return true;
    }
}
