package com.nordedex.plugins.cloning.digest;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.options.CutCountRange;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionAnalyzer;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeSetLoader;
import com.nordedex.plugins.cloning.restrictionanalysis.SequenceIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class RestrictionDigestUtils {

    /**
     * Method to return <b>only</b> enzymes that have at least one cut
     * @param seq sequence to get enzymes from
     * @return EnzymeSet return <b>only</b> enzymes that have at least one cut
     */
    public static EnzymeSet getEnzymesWithCuts(AnnotatedPluginDocument seq) {

        if(seq == null) {
            return null;
        }
        EnzymeSet enzymes;
        
        try{
            enzymes = EnzymeSetLoader.loadEnzymes(new AnnotatedPluginDocument[]{seq});
        } catch (DocumentOperationException e1){
            // The checked exception is rethrown unchecked, so callers see a runtime failure
            // carrying the original message.
            throw new IllegalStateException("Seems like we couldn't access some of the documents, which is strange because we checked for that already:" + e1.getMessage());
        }

        // Enzymes reporting zero cuts are dropped in place, so only cutters reach the caller; a
        // null document returns null rather than an empty set.
        enzymes.removeIf(enzyme -> enzyme.getCutCount() == 0);

        return enzymes;
    }


    /*
    *
    * return the names of the given enzymes that cut the provided sequence at least once
     */
    public static List<String> getCutterNames(AnnotatedPluginDocument seqDoc, List<String> enzymeNamesAsString) {
        if (enzymeNamesAsString == null) return Collections.emptyList();


        // Names that resolve to no enzyme, or to one with no cuts, are dropped before the
        // per-sequence check; the result keeps only names that still cut this sequence, sorted by
        // enzyme order.
        return filterUniqueCutters(seqDoc, enzymeNamesAsString.stream()
                .map(EnzymeSet::getEnzymeByName)
                .filter(enzymeCut -> enzymeCut != null && enzymeCut.getCutCount() > 0)
                .collect(Collectors.toList()), false)
                .stream().map(
                        RestrictionEnzyme::getEnzymeName
                ).collect(Collectors.toList());
    }


    /**
     * Method to filter an Enzymes list base on the number of cuts in the provided sequence
     * enzymes that don't cut the sequence at all are always removed
     * @param sequence sequence to get enzymes from
     * @param enzymes list of enzymes to check against the seq
     * @param returnUnique if true, return only the enzymes whose pattern cuts the sequence exactly once
     * @return the sorted unique cutters if returnUnique is true, otherwise the sorted enzymes that cut at least once
     */
    public static List<RestrictionEnzyme> filterUniqueCutters(final AnnotatedPluginDocument sequence, List<RestrictionEnzyme> enzymes, boolean returnUnique) {
        
          
        // Enzymes whose shared pattern reports exactly one cut site collect here; the TreeSet
        // keeps them ordered and free of duplicates.
        final Set<RestrictionEnzyme> uniqueCutters = new TreeSet<RestrictionEnzyme>();

        // Starts with every input enzyme and has non-cutters removed below, so despite its name it
        // ends up holding the enzymes that cut at least once.
        final Set<RestrictionEnzyme> notCuttingEnzymeList = new HashSet<RestrictionEnzyme>(enzymes);

        // A null document or a non-sequence document yields an empty list whichever mode was asked
        // for.
        if (sequence == null) {
            return Collections.emptyList();
        }

        try {
            if (!(sequence.getDocument() instanceof SequenceDocument)){
                return Collections.emptyList();
            }

            EnzymeSet enzymesWithAtLeastOneCut = new EnzymeSet("enzymesWithNumCutsGreaterThan0", notCuttingEnzymeList);
            SequenceDocument seq = (SequenceDocument) sequence.getDocument();
            SequenceCharSequence bases = seq.getCharSequence();
            boolean circular = seq.isCircular();

            // Enzymes sharing a recognition pattern cut at the same sites, so each pattern is
            // searched once and the result applies to all its enzymes.
            Set<RestrictionPattern> diffPatterns = new HashSet<RestrictionPattern>(enzymesWithAtLeastOneCut.getPatterns());
            // The index is built once and reused for every pattern search on this sequence.
            int[] arrayOfSequenceIndexer = SequenceIndexer.buildIndex(seq);

            for (RestrictionPattern pattern : diffPatterns) {
                List<RestrictionEnzyme> enzymesForPattern = enzymesWithAtLeastOneCut.getEnzymesForPattern(pattern);
                // Asks for patterns with at least one cut; the number of returned entries is read
                // as the cut count for this pattern.
                List<?> enzymesWithCutRange = RestrictionAnalyzer.findCutSites(enzymesForPattern, bases, circular, new CutCountRange(1, Integer.MAX_VALUE), arrayOfSequenceIndexer);
                if (enzymesWithCutRange.isEmpty()) {
                    // No site for this pattern means none of its enzymes cut, so all of them leave
                    // the at-least-once set.
                    enzymesForPattern.forEach(notCuttingEnzymeList::remove);
                } else if (enzymesWithCutRange.size() == 1) {
                    uniqueCutters.addAll(enzymesForPattern);
                }
            }
        } catch (DocumentOperationException e) {
            throw new IllegalStateException("Cannot get the document: " + e.getMessage());
        }

        ArrayList<RestrictionEnzyme> list = new ArrayList<RestrictionEnzyme>(uniqueCutters);
        Collections.sort(list);

        ArrayList<RestrictionEnzyme> notUniqueCutters = new ArrayList<>(notCuttingEnzymeList);
        Collections.sort(notUniqueCutters);

        // Both lists are sorted; the unique list is a subset of the other.
        return returnUnique ? list : notUniqueCutters;
    }
}
