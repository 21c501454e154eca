/*
 * Moves the sequence viewer's selection to the next or previous annotation whose name matches a
 * search string, ignoring case, and counts or tests for such matches. The actions built here pass
 * a name to goToAnnotation: either the selected annotation's name, the last name searched or a
 * fixed type name. goToAnnotation reaches findMatch, which walks the rows in range through
 * scanRow. Each candidate is placed relative to a start point from getSearchStart using
 * annotationOrder. The selection model is both read, to find the start point, and written, when a
 * match is found. lastSearchText is the only state kept between calls.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.geneious.plugins.NordedexAction;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.KeyStroke;

public class AnnotationNavigator {

    private final SequenceViewerController sequenceViewer;

    public AnnotationNavigator(SequenceViewerController sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
    }

    /**
     * Orders annotations by start, then by end, then by sequence index. When annotations are shown,
     * ties are then broken by primary-layout left trim index and secondary-layout right trim index,
     * and finally by order index.
     */
    private final Comparator<AnnotationRecord2> annotationOrder = new Comparator<AnnotationRecord2>() {
        public int compare(AnnotationRecord2 e1, AnnotationRecord2 e2) {
            if (e1 == e2) {
                return 0;
            }
            if (e1.getStart() < e2.getStart()) {
                return -1;
            }
            if (e1.getStart() > e2.getStart()) {
                return 1;
            }
            if (e1.getEnd() < e2.getEnd()) {
                return -1;
            }
            if (e1.getEnd() > e2.getEnd()) {
                return 1;
            }
            // The sequence-index difference is kept as the pending result and is used as is when
            // annotations are hidden or when the layout tie-breaks below leave it unchanged.
            int i = e1.getSequenceIndex() - e2.getSequenceIndex();
            if(sequenceViewer.controls.annotations.showAnnotations.getValue()) {
                if (i == 0) {
                    final int c1 = e1.getLeftTrimIndex(), c2 = e2.getLeftTrimIndex();
                    // Only the leftTrim step runs on the primary layout; a record with a negative
                    // index sorts after one with a nonnegative index, and if both are negative
                    // this step is skipped.
                    if (c1 >= 0 && c2 >= 0) {
                        final AnnotationIndex2 layout = sequenceViewer.annotationManager.getPrimaryLayout(e1.getSequenceIndex());
                        i = layout.indexOf(c1) - layout.indexOf(c2);
                    } else if(c1 >= 0) {
                        return -1;
                    } else if(c2 >= 0) {
                        return 1;
                    }
                }
                // Reached only when still tied, either because the primary layout positions match
                // or because both left trim indexes are negative.
                if (i == 0) {
                    final int d1 = e1.getRightTrimIndex(), d2 = e2.getRightTrimIndex();
                    if (d1 >= 0 && d2 >= 0) {
                        final AnnotationIndex2 layout = sequenceViewer.annotationManager.getSecondaryLayout(e1.getSequenceIndex());
                        i = layout.indexOf(d1) - layout.indexOf(d2);
                    } else if(d1 >= 0) {
                        return -1;
                    } else if(d2 >= 0) {
                        return 1;
                    }
                }
            }
            if (i == 0) {
                // Break the tie using the order index.
                i = e1.getOrderIndex() - e2.getOrderIndex();
            }
            return i;
        }
    };

    /**
     * The two shortcuts share the T key with the platform menu mask; holding Shift as well selects
     * the backward direction.
     */
    public static final GeneiousActionOptions nextSameTypeOptions =
            new GeneiousActionOptions("Go to next annotation of same type")
                    .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_T, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions prevSameTypeOptions =
            new GeneiousActionOptions("Go to previous annotation of same type")
                    .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_T, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK));

    /**
     * Set by every goToAnnotation call with a non-null name, even one that finds nothing, so the
     * shortcut actions can repeat a type search after the selection is cleared.
     */
    private String lastSearchText = null;

    /**
     * A selected annotation's name wins over the remembered text; with neither present this gives
     * null, and goToAnnotation then does nothing.
     */
    private String currentSearchText() {
        final AnnotationRecord2 selected = sequenceViewer.selectionModel.getAnnotation();
        if (selected != null) {
            return selected.getName();
        }
        return lastSearchText;
    }

    public final GeneiousAction nextAction = new GeneiousAction(nextSameTypeOptions) {
        public void actionPerformed(ActionEvent e) {
            goToAnnotation(currentSearchText(), true, false);
        }
    };

    public final GeneiousAction prevAction = new GeneiousAction(prevSameTypeOptions) {
        public void actionPerformed(ActionEvent e) {
            goToAnnotation(currentSearchText(), false, false);
        }
    };

    public GeneiousAction createPrevTypeAction(final AnnotationManager.AnnotationTypeState type) {
        // The tooltip quotes the shortcut of the same-type action, because once this button has
        // selected an annotation of the type, that shortcut repeats the search from it.
        final String s = "Go to previous " + type + " annotation (" +
                GuiUtilities.getStringForKeyStroke(prevSameTypeOptions.getShortcut()) +
                " to repeat) (Shift-click to go to the first " + type + " annotation)";
        return new NordedexAction(new GeneiousActionOptions("", s,
                                    IconUtilities.getIcons("prevAnnotation16.png"))) {
            public void actionDone(ActionEvent e) {
                // With Shift held, wantFirst is true; going backward, scanRow then keeps the
                // earliest match before the start point, which is the first annotation of the
                // type.
                goToAnnotation(type.typeName, false, isShiftClick(e));
            }
        };
    }

    public GeneiousAction createNextTypeAction(final AnnotationManager.AnnotationTypeState type) {
        final String s = "Go to next " + type + " annotation (" +
                GuiUtilities.getStringForKeyStroke(nextSameTypeOptions.getShortcut()) +
                " to repeat) (Shift-click to go to the last " + type + " annotation)";
        return new NordedexAction(new GeneiousActionOptions("", s,
                                    IconUtilities.getIcons("nextAnnotation16.png"))) {
            public void actionDone(ActionEvent e) {
                // With Shift held, going forward, scanRow keeps the latest match after the start
                // point, which is the last annotation of the type.
                goToAnnotation(type.typeName, true, isShiftClick(e));
            }
        };
    }

    private static boolean isShiftClick(ActionEvent event) {
        return (event.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    }

    /**
     * Returns the record that matches are ordered against: the selected annotation if there is
     * one, otherwise a placeholder built from the selection interval or from a position just
     * outside the visible residues.
     */
    private AnnotationRecord2 getSearchStart(boolean forward) {
        // current annotation *is* where to start
        final AnnotationRecord2 selected = sequenceViewer.selectionModel.getAnnotation();
        if(selected != null) return selected;

        Interval intvl;
        if(!sequenceViewer.selectionModel.hasSelection()) {
            if(forward) {
                // Before initialization there is no visible range, so a forward search starts from
                // position -1 and a backward one from Integer.MAX_VALUE - 1, which lets the first
                // move reach the ends of the sequence.
                if(!sequenceViewer.initialized)
                    intvl = new Interval(-1);
                else
                    intvl = new Interval(sequenceViewer.getStartResidue() - 1);
            } else {
                if(!sequenceViewer.initialized)
                    intvl = new Interval(Integer.MAX_VALUE - 1);
                else
                    intvl = new Interval(sequenceViewer.getEndResidue() + 1);
            }
        } else {
            // selection exists
            intvl = sequenceViewer.selectionModel.getSelectionInterval();
        }

        // The placeholder annotation only supplies an interval to annotationOrder; it is never
        // added to the viewer.
        final SequenceAnnotation annotation = new SequenceAnnotation("fakeSelection", "fakeSelection", new SequenceAnnotationInterval[] {
                new SequenceAnnotationInterval(intvl)
        });
        return new AnnotationRecord2(annotation, -1, -1, null, null);
    }

    private AnnotationRecord2 findMatch(final String s, final boolean forward, final boolean wantFirst,
                                        final AtomicInteger count) {
        final boolean allowAll = true;
        if (!allowAll && sequenceViewer.annotationManager.getVisibleAnnotationCount() == 0) {
            return null;
        }

        final AnnotationRecord2 selected = sequenceViewer.selectionModel.getAnnotation();
        // A single sequence index of -1 or higher limits the scan to that one row; any smaller
        // value scans every row. For example, -2 with four sequences scans rows 0 to 3.
        final int singleIndex = sequenceViewer.annotationManager.getSingleSequenceIndex();
        final int start = singleIndex >= -1 ? singleIndex : 0;
        final int end = singleIndex >= -1 ? singleIndex : sequenceViewer.getSequenceCount() - 1;

        AnnotationRecord2 best = null;

        // row -1 is also scanned when the start offset is -1
        if (sequenceViewer.getStartOffset() == -1) {
            best = scanRow(s, forward, wantFirst, count, selected, best, -1, allowAll);
        }

        // Check all the annotations on all the sequences in range
        for (int row = start; row <= end; ++row) {
            best = scanRow(s, forward, wantFirst, count, selected, best, row, allowAll);
        }

        return best;
    }

    /**
     * best is passed in and returned so that one running choice spans all rows; the method adds
     * matches from this row to it and returns it unchanged when nothing here qualifies.
     */
    private AnnotationRecord2 scanRow(final String s, final boolean forward, final boolean wantFirst, final AtomicInteger count, final AnnotationRecord2 selected, AnnotationRecord2 best, final int row, final boolean allowAll) {
        final int annotationCount = sequenceViewer.annotationManager.countAnnotations(row, true);
        if (annotationCount == 0) {
            return best;
        }

        // Worked out per row; within a single findMatch call it depends only on the selection and
        // the viewer, not on the row.
        final AnnotationRecord2 searchStart = getSearchStart(forward);

        int matched = 0;
        for (int col = 0; col < annotationCount; ++col) {
            final AnnotationRecord2 candidate = sequenceViewer.annotationManager.getAnnotation(row, col);
            // A candidate must have at least one qualifier, must not be the selected record
            // itself, and must have the search name, ignoring case.
            if (!candidate.getQualifiers().isEmpty() && selected != candidate &&
                (allowAll || candidate.getLeftTrimIndex() >= 0 || candidate.getRightTrimIndex() >= 0) &&
                s.equalsIgnoreCase(candidate.getName())) {
                if(forward) {
                    if(!isAfter(candidate, searchStart))
                        continue;
                    ++matched;
                    // Forward with wantFirst false, a candidate replaces best unless it lies after
                    // best, so the nearest following match wins. With wantFirst true, the furthest
                    // match wins. Candidates that compare equal to best replace it.
                    if(best != null && (!wantFirst && isAfter(candidate, best) || wantFirst && isBefore(candidate, best)))
                        continue;
                } else {
                    // Backward mirrors the forward case: only matches strictly before the start
                    // point are counted, and the nearest one is kept unless wantFirst asks for the
                    // earliest.
                    if(!isBefore(candidate, searchStart))
                        continue;
                    ++matched;
                    if(best != null && (!wantFirst && isBefore(candidate, best) || wantFirst && isAfter(candidate, best)))
                        continue;
                }
                best = candidate;
            }
        }
        // matched counts every match on the correct side of the start point, not only the one kept
        // as best, which gives countAnnotations its total.
        if(matched > 0 && count != null) {
            count.addAndGet(matched);
        }
        return best;
    }

    private boolean isBefore(final AnnotationRecord2 e1, final AnnotationRecord2 e2) {
        return annotationOrder.compare(e1, e2) < 0;
    }

    private boolean isAfter(final AnnotationRecord2 e1, final AnnotationRecord2 e2) {
        return annotationOrder.compare(e1, e2) > 0;
    }

    /** Selects the next or previous annotation with the given name. No change occurs if there is no matching annotation. */
    public void goToAnnotation(String searchText, boolean forward, boolean wantFirst) {
        if (searchText == null) {
            return;
        }
        lastSearchText = searchText;
        // No counter is passed because only the chosen match is needed here.
        AnnotationRecord2 found = findMatch(searchText, forward, wantFirst, null);
        if (found != null) {
            // The selection is built from the found record by the selection model, and after that
            // the selected annotation becomes the start point for the next call.
            sequenceViewer.selectionModel.select(sequenceViewer.selectionModel.getSelectionFor(found), true, true);
        }
    }

    public int countAnnotations(final String s, final boolean forward) {
        final AtomicInteger count = new AtomicInteger(0);
        // Uses wantFirst false, but the total does not depend on it: it counts every same-name
        // annotation on the chosen side of the current start point across the scanned rows.
        findMatch(s, forward, false, count);
        return count.get();
    }

    public boolean hasAnnotation(final String s, final boolean forward) {
        // True exactly when at least one same-name annotation lies in the given direction from the
        // current start point.
        return findMatch(s, forward, false, null) != null;
    }
}
