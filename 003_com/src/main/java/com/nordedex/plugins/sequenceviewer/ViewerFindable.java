/*
 * Runs the viewer's find action. It builds forward and reverse-complement patterns from the query,
 * then for each sequence gets a start offset from SequenceSearcher.nextSearchIndex, looks for
 * residue hits with findMatch, and looks for name, annotation and qualifier text with matchesText.
 * It keeps the best hit across all sequences, selects it in the viewer and describes it in the
 * status bar. getAdditionalOptions supplies the option panel whose values find reads back through
 * FindOptions.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotation;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.Utils;

import unnamed.RegionPairList;
import unnamed.SequenceRegion;

class ViewerFindable extends Findable {
    final SequenceSearcher searcher;

    ViewerFindable(SequenceSearcher searcher) {
        this.searcher = searcher;
    }

    /**
     * The callable is not used; horizontal search is offered only when the viewer has more than
     * one sequence.
     */
    public Options getAdditionalOptions(final Callable<String> stringCallable) {
        return searcher.new SequenceViewerFindableAdditionalOptions(searcher.viewer.getSequenceCount() > 1);
    }

    public boolean find(FindOptions findOptions) {
        SequenceViewer2 viewer = searcher.viewer;
        viewer.ensureUpToDate();

        String searchString = findOptions.getText();
        // This local shadows the searcher field, which the code later reaches as
        // ViewerFindable.this.searcher.
        SequenceSearcher.SequenceViewerFindableAdditionalOptions searcher = (SequenceSearcher.SequenceViewerFindableAdditionalOptions)findOptions.getAdditionalOptions();
        boolean searchInResidues = searcher.isSearchInResidues();
        boolean searchInAnnotations = searcher.isSearchInAnnotations();
        boolean searchHorizontally = searcher.isSearchHorizontally();
        Pattern forwardPattern = null;
        Pattern reverseComplementPattern = null;

        String caseFixedSearchString = "";

        if(searchInResidues) {
            // Lower-cased with spaces and tabs removed; this string feeds both patterns and
            // findMatch's length arithmetic.
            caseFixedSearchString = searchString.toLowerCase().replace(" ", "").replace("\t", "");
            int maxLength = 1500;
            // A query over 1500 characters after stripping is refused with a dialog, and find
            // returns false.
            if (caseFixedSearchString.length() > maxLength) {
                Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{Dialogs.OK}, "Excessive search string length"),
                        "You cannot search for motifs of > " + maxLength + " characters. " +
                                "Motifs are typically very short, but you were searching for a sequence of length " + (caseFixedSearchString.length()) + "."
                                + " If you want to find a similar sequence and allow insertions and deletions, click <i>Search</i> in the toolbar, click on the little black arrow and select <i>similarity search</i>.");
                return false;
            }


            forwardPattern = SequenceUtilities.getForwardRegexPatternForSequence(caseFixedSearchString, viewer.getSequenceType(), searcher.isInterpretAmbiguities());
            // A null pattern means the query has symbols for which no pattern could be built.
            // Without annotation search the user is warned and find fails; with it, only the
            // residue search is dropped.
            if(forwardPattern == null) {
                if(!searchInAnnotations) {
                    Dialogs.showMessageDialog(SequenceSearcher.illegalSymbolsMessage(searchString, viewer.getSequenceType()), "Illegal Symbols in Search", null, Dialogs.DialogIcon.WARNING);
                    return false;
                }
                else {
                    searchInResidues = false; //we failed to create the regex patten so lets not try to search the residues.
                }
            }
            else {
                // Only non-protein sequences get a reverse-complement pattern; for proteins it
                // stays null and findMatch skips it.
                if(!viewer.isProtein()) {
                    reverseComplementPattern = SequenceUtilities.getForwardRegexPatternForSequence(Utils.reverseComplementWithGaps(caseFixedSearchString), viewer.getSequenceType(), searcher.isInterpretAmbiguities());
                }
            }
        }

        int numberOfSequences = viewer.getSequenceCount();
        boolean forward = findOptions.isForwards();
        SequenceSearcher.MatchResult bestMatchResult = null;
        // Every sequence from the first shown index is searched from its own start offset, and the
        // hits are compared after each one.
        for (int index = viewer.getFirstSequenceIndex(); index < numberOfSequences; index++) {
            int startCharacter = SequenceSearcher.nextSearchIndex(viewer, forward, index, findOptions.isFromStart(),searchHorizontally);
            CharSequence sequence = viewer.sequences.getCharSequence(index);

            SequenceSearcher.MatchResult match = null;
            if (searchInResidues) {
                match = SequenceSearcher.findMatch(forward, index, startCharacter, forwardPattern, reverseComplementPattern, sequence, caseFixedSearchString);
            }
            if (searchInAnnotations) {
                // Forward, a name is tested only when the start offset is 0 or less; backward,
                // only when the offset is not negative and no residue hit was found. A name hit
                // spans the whole sequence from offset 0.
                boolean searchInName = forward ? startCharacter <= 0 : startCharacter >= 0 && match == null;
                if(searchInName && SequenceSearcher.matchesText(viewer.sequenceLabels.getName(index), findOptions)) {
                    match = new SequenceSearcher.MatchResult(index, 0, sequence.length(), -1, false);
                }

                List<SequenceViewerAnnotation> annotations = viewer.annotationModel.getAnnotations(index, true);
                for (int i = 0; i < annotations.size(); i++) {
                    SequenceViewerAnnotation annotation = annotations.get(i);
                    if(annotation.isHidden()) {
                        continue;
                    }
                    annotation.getType();
                    if(viewer.settings.showAnnotations && viewer.annotationModel.isVisible(annotation)) { //only search visible annotations
                        int minIndex = Integer.MAX_VALUE;
                        int maxIndex = Integer.MIN_VALUE;
                        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                            // Intervals are 1-based and may run either way; the smallest and
                            // largest ends, made 0-based, give the span. For example, intervals
                            // 20..11 and 30..25 give minIndex 10, maxIndex 29 and length 20.
                            int lowerIndex = Math.min(interval.getFrom(), interval.getTo()) - 1;
                            int higherIndex = Math.max(interval.getFrom(), interval.getTo()) - 1;
                            minIndex = Math.min(minIndex, lowerIndex);
                            maxIndex = Math.max(maxIndex, higherIndex);
                        }

                        // An annotation is a candidate only when it starts at or after the offset
                        // going forward, or at or before it going backward.
                        boolean isAfterStartIndex = forward ? minIndex >= startCharacter : minIndex <= startCharacter;
                        if (isAfterStartIndex) {
                            int length = maxIndex - minIndex + 1;
                            boolean matchFound = false;
                            // A match in any qualifier name or value, or in the annotation's name
                            // or type, makes the annotation a hit.
                            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                                if (SequenceSearcher.matchesText(qualifier.getName(), findOptions)) {
                                    matchFound = true;
                                }
                                if (SequenceSearcher.matchesText(qualifier.getValue(), findOptions)) {
                                    matchFound = true;
                                }
                            }
                            if (SequenceSearcher.matchesText(annotation.getName(), findOptions)) {
                                matchFound = true;
                            }
                            if (SequenceSearcher.matchesText(annotation.getType(), findOptions)) {
                                matchFound = true;
                            }
                            if (matchFound) {
                                // Within one sequence, forward keeps the hit that starts earliest
                                // and backward the one that starts latest. On equal starts the
                                // annotation checked later wins, and this can replace a residue
                                // hit.
                                if (forward) {
                                    if (match == null || minIndex <= match.start) {
                                        match = new SequenceSearcher.MatchResult(index, minIndex, length, i, false);
                                    }
                                } else {
                                    if (match == null || minIndex >= match.start) {
                                        match = new SequenceSearcher.MatchResult(index, minIndex, length, i, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }



            if (match != null) {
                // Forward keeps a hit only if it comes before the best so far; backward keeps it
                // only if it does not, so it comes later or ties. For example, going forward
                // column-first with the best at offset 12 in sequence 3, a hit at 12 in sequence 1
                // replaces it.
                if (bestMatchResult != null && forward != match.isBetterThan(bestMatchResult,searchHorizontally)) continue;
                bestMatchResult = match;
            }
        }

        // When no sequence yields a hit, the selection is left as it was.
        if(bestMatchResult == null) {
            viewer.statusBar.setStatus("Not found.");
            return false;
        }
        
        StringBuilder builder = new StringBuilder();
        if (bestMatchResult.reverseStrand)
            builder.append("Reverse strand: ");
        builder.append("Found ");
        if(bestMatchResult.annotationIndex >= 0) {
            SequenceViewerAnnotation annotation = viewer.annotationModel.getAnnotation(bestMatchResult.sequenceIndex, bestMatchResult.annotationIndex);
            builder.append("annotation '").append(annotation.getName()).append("' ");
        }
        if(numberOfSequences > 1) {
            builder.append("in sequence '").append(viewer.sequenceLabels.getName(bestMatchResult.sequenceIndex)).append("' ");
        }
        // Offsets are 0-based with an exclusive end, so start+1 and start+length are the 1-based
        // first and last residues: start 9 with length 4 gives 10 to 13. Reverse-strand hits list
        // them from high to low.
        int forwardStart = bestMatchResult.start + 1; // convert to 1 based
        int forwardEnd = bestMatchResult.start + bestMatchResult.length; // convert to 1 based
        builder.append("from ").append(viewer.getResidueName()).append(" ").append(bestMatchResult.reverseStrand ? forwardEnd : forwardStart).append(" ");
        builder.append("to ").append(viewer.getResidueName()).append(" ").append(bestMatchResult.reverseStrand ? forwardStart : forwardEnd).append(" ");
        builder.append("(").append(bestMatchResult.length).append(" ").append(bestMatchResult.length == 1 ? viewer.getResidueName() : viewer.getResidueNamePlural()).append(")");

        SequenceRegion region;
        if (bestMatchResult.reverseStrand) {
            // Reverse-strand hits get a residue range written from start+length-1 down to start-1;
            // for example, start 9 with length 4 gives 12 to 8.
            region = new SequenceRegion(bestMatchResult.sequenceIndex, bestMatchResult.sequenceIndex + 1, bestMatchResult.start + bestMatchResult.length - 1, bestMatchResult.start - 1);
        } else {
            region = new SequenceRegion(bestMatchResult.sequenceIndex, bestMatchResult.sequenceIndex + 1, bestMatchResult.start, bestMatchResult.start + bestMatchResult.length);
        }
        // The annotation index goes with the region; it is -1 for residue and name hits.
        RegionPairList pairs = new RegionPairList(Collections.singletonList(region), bestMatchResult.sequenceIndex, bestMatchResult.annotationIndex);
        viewer.selectionModel.setSelection(pairs, true, true);

        // Posted with invokeLater, so the text is set only after the events already on the Swing
        // event queue have been handled.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ViewerFindable.this.searcher.viewer.statusBar.setStatus(builder.toString());
            }
        });

        return true;
    }
}
