/*
 * Runs the viewer's Find command. The search text is matched against each sequence's residues, and
 * for nucleotides also against their reverse complement, as well as against sequence names and
 * against annotation qualifiers, descriptions and types. Each sequence gives at most one
 * candidate: the nearest match past the current selection in the search direction. The candidates
 * are then reduced to one winner across sequences. The winner is reported on the manager's status
 * bar and becomes the new selection, while a failed search only sets "Not found.". All state is
 * read from and written back to the manager passed to the constructor.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.Findable.FindOptions;

import java.util.List;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.Utils;

public class SequenceViewerFindable {
    private Findable finder = new Findable() {
        public boolean find(FindOptions options) {
            // The selection is read once, before anything changes it, so every start position is
            // relative to the selection that existed when the search began.
            SequenceViewerSelectionState initialState = manager.selection.getState();

            String text = options.getText();
            boolean treatAsSequence = true;

            // the search text is only matched against residues if every non-whitespace char is a valid residue
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);

                // Only spaces and tabs are skipped; any other whitespace, such as a newline, must
                // itself be a valid residue or the text is not treated as a sequence.
                if (c != ' '  &&  c != '\t') {
                    if (manager.isProtein())
                        treatAsSequence = treatAsSequence  &&  AminoAcids.getState(c) != null;
                    else
                        treatAsSequence = treatAsSequence  &&  Nucleotides.getState(c) != null;
                }
            }

            String query = null;
            String queryComp = null;
            if (treatAsSequence) {
                // Spaces and tabs are removed and the text is lowercased, so "ac gt" searches for
                // "acgt" against residues that are lowercased the same way.
                query = text.toLowerCase().replace(" ", "").replace("\t", "");

                boolean isProtein = manager.isProtein();
                // Proteins have no complement, so queryComp stays null and only the forward query
                // is tried; for nucleotides the reverse-complemented query is lowercased to match
                // the residues.
                queryComp = isProtein? null :
                    Utils.reverseComplementWithGaps(query).toLowerCase();
            }

            int sequenceCount = manager.getSequenceCount();
            boolean forwards = options.isForwards();

            // These hold the best match so far across all sequences. A sequence of -1 means
            // nothing has been found yet, and an annotation of -1 means the match is in the
            // residues or the name.
            int extremeAnnotation = -1;
            int extremeSequence = -1;
            int extremeResidue = -1;
            int extremeLength = -1;
            
            for (int i = 0; i < sequenceCount; i++) {
                int start = initialState.getStartResidue();
                
                // Forwards, sequences after the focus search from the selection's start residue,
                // while the focus and earlier sequences search from one past it, so the current
                // match is not found again; backwards mirrors this with one before. Example: with
                // focus 2 and start 10 forwards, sequence 3 starts at 10 and sequences 0 to 2
                // start at 11.
                start = forwards ?
                    (i > initialState.getFocusSequence()? start : start + 1) :
                    (i < initialState.getFocusSequence()? start : start - 1);

                // A from-start search ignores the selection and begins at residue 0 or, backwards,
                // at manager.length - 1.
                if (options.isFromStart())
                    start = forwards? 0 : manager.length - 1;
                
                String residues = manager.sequenceStrings.getSequenceString(i).toLowerCase();
                int index = -1;
                int length = -1;
                
                if (forwards) {
                    if (query != null) {
                        index = residues.indexOf(query, start);
                        length = query.length();
                    }

                    if (queryComp != null) {
                        int i2 = residues.indexOf(queryComp, start);

                        // Forwards keeps whichever strand's match begins earlier; the backward
                        // branch keeps whichever begins later.
                        if (index < 0  ||  i2 >= 0  &&  i2 < index)
                            index = i2;
                    }

                    // a matching sequence name selects the whole sequence
                    if (start == 0  &&  index != 0  &&  containsText(manager.sequenceList.getSequenceName(i), options)) {
                        index = 0;
                        length = residues.length();
                    }
                } else {
                    if (query != null) {
                        // lastIndexOf finds the last occurrence that begins at or before start.
                        index = residues.lastIndexOf(query, start);
                        length = query.length();
                    }

                    if (queryComp != null) {
                        int i2 = residues.lastIndexOf(queryComp, start);

                        if (index < 0  ||  i2 >= 0  &&  i2 > index)
                            index = i2;
                    }

                    // Backwards, a name match is used only when neither strand matched, and, as in
                    // the forward case, only when start is exactly 0.
                    if (start == 0  &&  index == -1  &&  containsText(manager.sequenceList.getSequenceName(i), options)) {
                        index = 0;
                        length = residues.length();
                    }
                }

                int annotation = -1;
                List<SequenceAnnotationWrapper> anns = manager.annotationLists.getAnnotations(i);
                
                for (int j = 0; j < anns.size(); j++) {
                    SequenceAnnotationWrapper ann = anns.get(j);

                    // Frozen annotations are never matched, and neither is any annotation when
                    // annotation search is off or its type is not searchable.
                    if (ann.isFrozen())
                        continue;

                    String type = ann.getType();

                    if (!manager.searchSettings.searchAnnotations  ||  !manager.annotationLists.isTypeSearchable(type))
                        continue;

                    // The annotation's span is the union of its intervals, converted from 1-based
                    // positions to 0-based. Example: intervals 20→5 and 30→25 give annStart 4,
                    // annEnd 29 and annLength 26.
                    int annStart = Integer.MAX_VALUE;
                    int annEnd = Integer.MIN_VALUE;

                    for (SequenceAnnotationInterval inter: ann.getIntervals()) {
                        int t = Math.min(inter.getFrom(), inter.getTo()) - 1;
                        int t2 = Math.max(inter.getFrom(), inter.getTo()) - 1;

                        annStart = Math.min(annStart, t);
                        annEnd = Math.max(annEnd, t2);
                    }

                    // Only the annotation's start is tested against the search start, so an
                    // annotation that begins before start is skipped even if it extends past it.
                    boolean use = forwards? annStart >= start : annStart <= start;
                    
                    if (use) {
                        int annLength = annEnd - annStart + 1;

                        boolean match = false;

                        // The raw search text, not the residue query, is tested against every
                        // qualifier name and value, the description and the type, and a single hit
                        // is enough.
                        for (SequenceAnnotationQualifier q: ann.getQualifiers()) {
                            if (containsText(q.getName(), options))
                                match = true;

                            if (containsText(q.getValue(), options))
                                match = true;
                        }

                        if (containsText(ann.getDescription(), options))
                            match = true;

                        if (containsText(ann.getType(), options))
                            match = true;

                        if (match) {
                            if (forwards) {
                                // An annotation replaces the residue match when it starts at or
                                // before it forwards, or at or after it backwards. On equal starts
                                // the annotation wins, and among annotations with equal starts the
                                // later one in the list wins.
                                if (index < 0  ||  annStart <= index) {
                                    index = annStart;
                                    length = annLength;
                                    annotation = j;
                                }
                            } else {
                                if (index < 0  ||  annStart >= index) {
                                    index = annStart;
                                    length = annLength;
                                    annotation = j;
                                }
                            }
                        }
                    }
                }

                // Across sequences, forwards keeps the lowest residue index and, on a tie, the
                // lower sequence; backwards keeps the highest index and, on a tie, the higher
                // sequence.
                if (index >= 0) {
                    if (extremeSequence >= 0) {
                        if (forwards) {
                            if (index < extremeResidue  ||  index == extremeResidue  &&  i < extremeSequence) {
                                extremeSequence = i;
                                extremeResidue = index;
                                extremeLength = length;
                                extremeAnnotation = annotation;
                            }
                        } else {
                            if (index > extremeResidue  ||  index == extremeResidue  &&  i > extremeSequence) {
                                extremeSequence = i;
                                extremeResidue = index;
                                extremeLength = length;
                                extremeAnnotation = annotation;
                            }
                        }
                    } else {
                        extremeSequence = i;
                        extremeResidue = index;
                        extremeLength = length;
                        extremeAnnotation = annotation;
                    }
                }
            }

            if (extremeSequence < 0) {
                manager.statusBar.setStatus("Not found.");
                return false;
            } else {
                StringBuilder buffer = new StringBuilder();

                buffer.append("Found ");

                // The annotation's description is named only when the winner came from an
                // annotation, and the sequence name only when there is more than one sequence.
                if (extremeAnnotation >= 0) {
                    SequenceAnnotationWrapper ann = manager.annotationLists.getAnnotation(extremeSequence, extremeAnnotation);
                    buffer.append("annotation ");
                    buffer.append("'").append(ann.getDescription()).append("' ");
                }

                if (sequenceCount > 1) {
                    buffer.append("in sequence ");
                    buffer.append("'").append(manager.sequenceList.getSequenceName(extremeSequence)).append("' ");
                }

                // Positions are shown 1-based and inclusive: a match at index 4 of length 3 reads
                // "from residue 5 to residue 7 (3 residues)".
                buffer.append("from residue ").append(extremeResidue + 1).append(" ");
                buffer.append("to residue ").append(extremeResidue + extremeLength).append(" ");
                buffer.append("(").append(extremeLength).append(extremeLength == 1? " residue" : " residues").append(")");

                manager.statusBar.setStatus(buffer.toString());
                
                // The new selection uses the found sequence for all three sequence arguments and
                // runs from the match start to start plus length; it also carries the annotation
                // index, which is -1 for residue or name matches.
                SequenceViewerSelectionState state =
                    new SequenceViewerSelectionState(
                        extremeSequence, extremeSequence, extremeResidue, extremeResidue + extremeLength, extremeSequence, extremeAnnotation);

                manager.selection.setState(state, true, true);

                return true;
            }
        }
    };

    private SequenceViewerManager manager;

    public SequenceViewerFindable(SequenceViewerManager manager) {
        this.manager = manager;
    }

    public Findable getFinder() {
        return finder;
    }

    /**
     * A plain substring test of the full search text, spaces included. Null text never matches,
     * and without case sensitivity both sides are lowercased first.
     */
    private static boolean containsText(String text, FindOptions options) {
        if (text == null)
            return false;

        String s = options.getText();

        if (!options.isCaseSensitive()) {
            s = s.toLowerCase();
            text = text.toLowerCase();
        }

        return text.indexOf(s) >= 0;
    }

}
