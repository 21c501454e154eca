/*
 * Builds a list of sort entries, each pairing a label with an ascending comparator over sequence
 * indices and a derived descending one. The constructor picks which entries exist from what the
 * viewer holds: alignment, contig, nucleotide data, reversed names and name fields.
 * createSortItems turns these entries, plus a fresh column-residue entry for alignments, into menu
 * items. Each item's action runs several state checks and then applies a SortAction through the
 * viewer's editing support. SortAction picks a direction, runs any preparation task, sorts,
 * records the comparator in currentComparator and runs any after-sort task. currentComparator is
 * shared state: it decides which direction the next click on the same entry uses, and which item
 * shows a sort icon.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.NucleotideCounter;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerNames;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerQueryCentricControls;
import com.nordedex.plugins.sequenceviewer.editing.EditingAction;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import jebl.util.ProgressListener;

/**
 * Builds the sequence viewer's Sort menu and applies the chosen sort order to the viewer's sequences.
 */
public class SequenceSortMenu {
    private SequenceViewerManager viewer;
    /**
     * The comparator used by the last sort, matched by identity against each entry's two
     * comparators; null means no order is marked, so the next click uses the entry's preferred
     * direction.
     */
    private Comparator<Integer> currentComparator;


    /**
     * Entries are appended in a fixed order, and the menu lists them in that order; key providers
     * read the viewer's state each time they compare, not at construction.
     */
    public SequenceSortMenu(final SequenceViewerManager viewer) {
        this.viewer = viewer;
        addEntry("By Name", false, new SortKeyProvider() {
            public Comparable valueAt(int seqIndex) {
                // Lower-casing means names that differ only in case give equal keys.
                return viewer.names.getEffectiveName(seqIndex).toLowerCase();
            }
        });
        addEntry(viewer.isAlignment() ? "By Alignment Length" : "By Length", true, new SortKeyProvider() {
            public Comparable valueAt(int seqIndex) {
                // Key is length minus offset minus gaps, e.g. length 120, offset 10 and 15 gaps
                // give 95; descending-first puts the longest first on the first click.
                return viewer.residues.getLength(seqIndex) - viewer.residues.getOffset(seqIndex) - viewer.residues.getGapCount(seqIndex);
            }
        });

        if (viewer.isAlignment()) { // contigs only get this sort when they have fewer than 10000 sequences
            if(!viewer.isContig() || viewer.getSequenceCount() < 10000) {
                addEntry("By # Differences To Reference Sequence", true, new SortKeyProvider() {
                    public Comparable valueAt(int i) {
                        // Without a reference sequence every index gets key 0, so all sequences
                        // compare equal.
                        if (!viewer.referenceSequence.isPresent()) {
                            return 0;
                        }

                        //the reference sequence itself gets the highest value, pinning it to the top of the list
                        int requesterIndex = viewer.referenceSequence.getIndex();
                        if(requesterIndex == i) {
                            return Integer.MAX_VALUE;
                        }

                        SequenceCharSequence requester = viewer.residues.getSequence(requesterIndex);
                        SequenceCharSequence sequence = viewer.residues.getSequence(i);

                        // Only columns where both sequences are past their leading gaps and before
                        // their trailing gaps are compared; if those ranges don't overlap, start
                        // >= end and the count stays zero.
                        int start = Math.max(requester.getLeadingGapsLength(), sequence.getLeadingGapsLength());
                        int end = Math.min(requester.getTrailingGapsStartIndex(), sequence.getTrailingGapsStartIndex());
                        // Example: 3 differences give MAX_VALUE - 4 and 0 differences give
                        // MAX_VALUE - 1, so with descending-first the reference comes first, then
                        // the fewest differences.
                        int differences = 0;
                        for (int j = start; j < end; j++) {
                            if (viewer.residues.getResidue(requesterIndex, j) != viewer.residues.getResidue(i, j)) {
                                ++differences;
                            }
                        }
                        //pin Integer.MAX_VALUE at top, and Integer.MAX_VALUE - 1 below it
                        return Integer.MAX_VALUE - 1 - differences;
                    }
                });
            }
        }

        if (viewer.isNucleotide() && viewer.getSequenceCount() > 1) {
            // This entry needs per-sequence values computed before sorting, so it is built
            // directly, with computeGcTask as preparation and clearGcTask to drop the array
            // afterwards.
            GcComparator gcComparator = new GcComparator(viewer);
            sortEntries.add(new SortEntry("By %GC", gcComparator, false, gcComparator.computeGcTask, gcComparator.clearGcTask));
        }
        if (viewer.isAlignment()) {
            addEntry("By Position", false, new SortKeyProvider() {
                public Comparable valueAt(int i) {
                    return viewer.residues.getOffset(i);
                }
            });
        }

        if (viewer.isContig() || viewer.names.isAnyReversed()) {
            addEntry("By Read Direction", false, new SortKeyProvider() {
                public Comparable valueAt(int i) {
                    // Boolean keys order false before true, so on the first click sequences that
                    // are not reversed come first.
                    return viewer.names.isReversed(i);
                }
            });
        }

        assert viewer.names != null;
        if (viewer.names == null) {
            return;
        }
        for (final SequenceViewerNames.NameField field : viewer.names.getNameFields()) {
            // Date fields start descending, so the newest values come first on the first click.
            boolean descending = field.getDocumentField().getValueType() == Date.class;
            addEntry("By " + field.getLabel(), descending, new Comparator<Integer>() {
                public int compare(Integer index1, Integer index2) {
                    Object a = viewer.names.getFieldValue(index1, field);
                    Object b = viewer.names.getFieldValue(index2, field);
                    // Nulls sort after every non-null value in ascending order, e.g. null against
                    // 5 returns 1.
                    if (a == null && b == null) {
                        return 0;
                    }
                    if (a == null) {
                        return 1;
                    }
                    if (b == null) {
                        return -1;
                    }
                    // Values of different classes are treated as equal, since compareTo between
                    // mismatched types can throw ClassCastException.
                    if (a.getClass() != b.getClass()) {
                        return 0;   // not much we can do here
                    }
                    if (a instanceof Comparable && b instanceof Comparable) {
                        return compareValues((Comparable)a, (Comparable)b);
                    }
                    // not much we can do again
                    return compareValues(a.toString().toLowerCase(), b.toString().toLowerCase());
                }
            });
        }
    }

    /**
     * Compares indices by precomputed GC percentage; gcValues exists only between computeGcTask
     * and clearGcTask, so compare works only between those two calls.
     */
    private static class GcComparator implements Comparator<Integer> {
        private SequenceViewerManager viewer;
        private double[] gcValues;

        public GcComparator(SequenceViewerManager viewer) {
            this.viewer = viewer;
        }

        public int compare(Integer o1, Integer o2) {
            // signum maps the difference to -1, 0 or 1; casting the raw difference instead would
            // turn 0.4 into 0 and treat the two values as equal.
            return (int) Math.signum(gcValues[o1] - gcValues[o2]);
        }

        private static double gcPercent(SequenceCharSequence sequence) {
            return new NucleotideCounter(sequence).getPercentGC();
        }

        public RunnableWithProgress computeGcTask = new RunnableWithProgress() {
            public Object run(ProgressListener monitor) {
                int count = viewer.getSequenceCount();
                gcValues = new double[count];
                for (int i = 0; i < count; i++) {
                    // When setProgress returns true the task stops, and later entries keep their
                    // default 0.0.
                    if (monitor.setProgress(i, count)) {
                        return null;
                    }
                    gcValues[i] = gcPercent(viewer.residues.getSequence(i));
                }
                return null;
            }
        };

        public Runnable clearGcTask = new Runnable() {
            public void run() {
                gcValues = null;
            }
        };
    }

    /**
     * Clears the recorded order, so no item is marked and the next sort of any entry starts in its
     * preferred direction.
     */
    public void resetSortOrder() {
        this.currentComparator = null;
    }

    /**
     * descendingFirst picks the comparator the first click uses; a repeat click on the same entry
     * uses the other one.
     */
    private class SortEntry {
        final String label;
        final Comparator<Integer> ascendingComparator;
        private final boolean descendingFirst;
        final Comparator<Integer> descendingComparator;
        final RunnableWithProgress prepareTask;
        final Runnable afterSortTask;

        private SortEntry(String label, final Comparator<Integer> ascendingComparator, boolean descendingFirst, RunnableWithProgress prepareTask, Runnable afterSortTask) {
            this.prepareTask = prepareTask;
            this.afterSortTask = afterSortTask;
            this.label = label;
            this.ascendingComparator = ascendingComparator;
            this.descendingFirst = descendingFirst;
            // The descending comparator negates the ascending result; it is a separate object, so
            // identity checks against currentComparator can tell the two directions apart.
            descendingComparator = new Comparator<Integer>() {
                public int compare(Integer o1, Integer o2) {
                    return -ascendingComparator.compare(o1, o2);
                }
            };
        }
    }

    private final List<SortEntry> sortEntries = new ArrayList<SortEntry>();

    private void addEntry(String label, boolean descendingFirst, Comparator<Integer> comparator) {
        sortEntries.add(new SortEntry(label, comparator, descendingFirst, null, null));
    }

    private void addEntry(String label, boolean descendingFirst, final SortKeyProvider keyProvider) {
        addEntry(label, descendingFirst, comparatorFor(keyProvider));
    }

    /**
     * Keys are fetched again on every comparison, so costly keys, such as the reference difference
     * count, are recomputed for each pair compared.
     */
    private Comparator<Integer> comparatorFor(final SortKeyProvider valueComparer) {
        return new Comparator<Integer>() {
            public int compare(Integer seqIndex1, Integer seqIndex2) {
                Comparable value1 = valueComparer.valueAt(seqIndex1);
                Comparable value2 = valueComparer.valueAt(seqIndex2);
                return compareValues(value1, value2);
            }
        };
    }

    /**
     * Two Strings go to StringComparison.compareStrings; any other pair uses natural compareTo,
     * which expects both keys to be mutually comparable.
     */
    private static int compareValues(Comparable value1, Comparable value2) {
        if (value1 instanceof String && (value2 instanceof String)) {
            return com.strings.ordering.StringComparison.compareStrings((String)value1, (String)value2);
        } else {
            //noinspection unchecked
            return value1.compareTo(value2);
        }
    }

    private interface SortKeyProvider {
        public Comparable valueAt(int seqIndex);
    }


    /**
     * Uses the selected column when exactly one column is selected, otherwise the scroll offset;
     * e.g. a selection of 42..42 gives 42.
     */
    private int selectedColumn() {
        Interval intSelection = viewer.selectionManager.getSelectionInterval();
        return intSelection.getLength() == 1 ? intSelection.getMin() : viewer.scrollHandler.getScrollOffset();
    }

    public JMenu buildSortMenu() {
        JMenu sortMenu = new JMenu("Sort");
        sortMenu.setToolTipText(viewer.controls.advancedOptions.getAdvancedSettingsHint());
        sortMenu.setIcon(StandardIcons.sort.getIcons().getIcon16());

        for (JMenuItem createdItem : createSortItems()) {
            sortMenu.add(createdItem);
        }

        return sortMenu;
    }

    /**
     * Builds fresh items on each call; for alignments a column entry is put first, using the
     * column current at build time, and its comparators are new objects on each call.
     */
    public List<JMenuItem> createSortItems() {
        List<JMenuItem> items = new ArrayList<JMenuItem>();
        List<SortEntry> allEntries = new ArrayList<SortEntry>();
        if (viewer.isAlignment()) {
            final int column = selectedColumn();
            final Runnable selectColumn = new Runnable() {
                public void run() {
                    SelectedRegion selectedRegion = new SelectedRegion(0, viewer.getSequenceCount(), column, column + 1);
                    viewer.selectionManager.setSelectedRegions(new SelectedRegion[]{selectedRegion});
                }
            };
            SortKeyProvider sortKeyProvider = new SortKeyProvider() {
                public Comparable valueAt(int seqIndex) {
                    int position = column;
                    // The column is clamped into 0..maxLength-1; if the max length is 0 the clamp
                    // leaves -1, and every sequence gets key 0.
                    if (position < 0) {
                        position = 0;
                    }
                    if (position >= viewer.getMaxSequenceLength()) {
                        position = viewer.getMaxSequenceLength() - 1;
                    }
                    if(position < 0) {
                        return 0;
                    } else {
                        char residue = viewer.residues.getResidue(seqIndex, position);
                        // '-' is replaced by '[' so that gaps sort after A-Z, since '[' follows
                        // 'Z' in character order while '-' comes before the letters.
                        if(residue == '-') {
                            residue = '[';
                        }
                        return residue;
                    }
                }
            };
            // The label is 1-based, so internal column 0 reads Column 1; selectColumn runs after
            // the sort to select that column across all rows.
            allEntries.add(new SortEntry("By " + viewer.getUnitsPluralCapitalised() + " in Column " + (column + 1), comparatorFor(sortKeyProvider), false, null, selectColumn));
        }
        allEntries.addAll(sortEntries);
        for (final SortEntry sortEntry : allEntries) {
            GeneiousAction action = new GeneiousAction(sortEntry.label) {
                public void actionPerformed(ActionEvent e) {
                    // Each check stops before anything changes; only when all checks pass is the
                    // sort applied as an undoable edit through applyEdit.
                    if (!viewer.editing.confirmEditing(false)) {
                        return;
                    }

                    if (viewer.queryCentricControls.isHidingGaps()) {
                        Dialogs.showMessageDialog("<html><b>Sequences cannot be sorted when hiding gaps in the alignment reference sequence.</b><br><br> " + SequenceViewerQueryCentricControls.getAdvancedSettingsHint() + "</html>", "Can't Sort");
                        return;
                    }
                    if (viewer.layout.isVerticallyCompressedContig()) {
                        Dialogs.showMessageDialog("<html><b>Sequences cannot be sorted when 'Vertically compress  Contig' is on.</b><br><br>" + SequenceViewerQueryCentricControls.getAdvancedSettingsHint() + "</html>", "Can't Sort");
                        return;
                    }
                    if (viewer.sequenceTree.hasTree()) {
                        Dialogs.showMessageDialog("Sequences cannot be sorted when they have a tree associated with them.", "Can't Sort");
                        return;
                    }
                    if (viewer.editing.isReparsing() && !viewer.editing.checkSortAllowed(false, false, false, false, false, false, true, false)) {
                        return;
                    }

                    final SortAction sortAction = new SortAction(sortEntry);
                    viewer.editing.applyEdit(sortAction);
                }
            };
            JMenuItem item = new ProOnlyComponents.MenuItem(action);
            // Identity comparison marks the item whose comparator produced the current order with
            // an ascending or descending icon.
            if(currentComparator == sortEntry.ascendingComparator) {
                item.setIcon(StandardIcons.sortAscending.getIcons().getOriginalIcon());
            } else if(currentComparator == sortEntry.descendingComparator) {
                item.setIcon(StandardIcons.sortDescending.getIcons().getOriginalIcon());
            }
            items.add(item);
        }

        return items;
    }

    public void clearSortOrder() {
        currentComparator = null;
    }

    private class SortAction extends EditingAction {
        private final SortEntry entry;

        private SortAction(SortEntry entry) {
            this.entry = entry;
        }

        public String toString() {
            return "sort: " + entry.label;
        }

        @Override
        public EditingAction apply(SequenceViewerManager viewer, boolean saving, boolean fireUndoableEditHappened) {
            // The first click uses the preferred direction; if that comparator is already current,
            // the opposite one is used, so repeated clicks alternate, e.g. for length: descending,
            // then ascending, then descending.
            Comparator<Integer> sortRequest = entry.descendingFirst ? entry.descendingComparator : entry.ascendingComparator;
            if (currentComparator == sortRequest) {
                sortRequest = entry.descendingFirst ? entry.ascendingComparator : entry.descendingComparator;
            }
            if (entry.prepareTask != null) {
                // Preparation runs before sorting so that values such as GC percentages exist when
                // the comparator reads them.
                viewer.sequenceLoader.runTask("Calculating...", false, false, entry.prepareTask);
            }
            viewer.sortSequences(sortRequest);
            // Recorded after sorting so the next click and the menu icons reflect this order.
            currentComparator = sortRequest;
            if (saving && viewer.editing.isReparsing()) {
                viewer.editing.refreshAfterEdit();
                viewer.editing.notifyEdited();
            }
            // Runs last, e.g. to clear the GC values or to select the sorted column.
            if (entry.afterSortTask != null) {
                entry.afterSortTask.run();
            }
            return null;
        }

    }
}
