/*
 * Builds the sort choices for one sequence viewer and turns them into menu items that sort the
 * viewer's sequences through an editing action. The constructor registers fixed options as
 * SortOption entries: a comparator over sequence indices, its negated form, an optional task run
 * before sorting and an optional action run after it. createSortItems adds a per-column option for
 * alignments on each call. Choosing an item runs guard checks, then SortAction picks the
 * direction, sorts and stores the comparator in activeComparator. That stored comparator later
 * marks the matching item with an arrow and makes a repeated choice flip the direction.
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
import com.nordedex.plugins.sequenceviewer.SequenceViewerNames;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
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
 * Used to create sort menus in the sequence viewer
 */
public class SequenceSortMenu {

    /**
     * Used for menu building and the column option; the constructor's sort keys capture the
     * context parameter directly instead.
     */
    private SequenceViewerContext viewer;

    public SequenceSortMenu(final SequenceViewerContext context) {
        viewer = context;

        // Lowercasing makes case irrelevant; the lowercased strings then go through the String
        // branch of compareValues.
        addSortByKey("By Name", false, new SortKey() {
            public Comparable valueAt(int index) {
                return context.names.getDisplayName(index).toLowerCase();
            }
        });
        // Length without end gaps, e.g. length 100 with 10 leading and 5 trailing gaps gives 85;
        // descending, so the longest sequences come first by default.
        addSortByKey(context.isAlignment() ? "By Alignment Length" : "By Length", true, new SortKey() {
            public Comparable valueAt(int index) {
                return context.sequences.getLength(index) - context.sequences.getLeadingGaps(index) - context.sequences.getTrailingGaps(index);
            }
        });
        // Only for alignments, and for contigs only below 10000 sequences, because every
        // comparison recomputes two difference counts by scanning columns.
        if(context.isAlignment() && (!context.isContig() || context.getSequenceCount() < 10000)) {
            addSortByKey("By # Differences To Reference Sequence", true, new SortKey() {
                public Comparable valueAt(int index) {
                    // With no reference every key is 0, so all sequences compare equal.
                    if(!context.referenceSequence.isSet()) {
                        return 0;
                    }
                    int referenceSequence = context.referenceSequence.getIndex();
                    if(referenceSequence == index) {
                        // Every other key is at most MAX_VALUE - 1, so with the descending default
                        // the reference sorts first.
                        return Integer.MAX_VALUE;
                    }
                    SequenceCharSequence referenceSequenceCharSequence = context.sequences.getSequence(referenceSequence);
                    SequenceCharSequence thisSequence = context.sequences.getSequence(index);

                    // Only the overlap where neither sequence is in its end gaps is compared, e.g.
                    // leading gaps 3 and 5 with trailing gaps starting at 90 and 80 scans columns
                    // 5 to 79.
                    int firstIndex = Math.max(referenceSequenceCharSequence.getLeadingGapsLength(), thisSequence.getLeadingGapsLength());
                    int lastIndex = Math.min(referenceSequenceCharSequence.getTrailingGapsStartIndex(), thisSequence.getTrailingGapsStartIndex());

                    // Fewer differences give a larger key, e.g. 2 differences gives MAX_VALUE - 3
                    // and sorts above 7 differences at MAX_VALUE - 8 in descending order.
                    int differences = 0;

                    for(int i=firstIndex; i < lastIndex; i++) {
                        if(context.sequences.getChar(referenceSequence, i) != context.sequences.getChar(index, i)) {
                            differences++;
                        }
                    }

                    // Make sure the reference sequence still comes out at the top even if it has the most differences
                    return Integer.MAX_VALUE - 1 - differences;
                }
            });
        }

        // GC values are cached before sorting, so this option carries computeTask to fill the
        // cache and clearTask, run after the sort, to drop it.
        if(context.isNucleotide() && context.getSequenceCount() > 1) {
            GcContentComparator gcCompare = new GcContentComparator(context);
            sortOptions.add(new SortOption("By %GC", gcCompare, false, gcCompare.computeTask, gcCompare.clearTask));
        }

        if(context.isAlignment()) {
            // The leading gap count is the start column, so the ascending default puts the
            // earliest starting sequences first.
            addSortByKey("By Position", false, new SortKey() {
                public Comparable valueAt(int index) {
                    return context.sequences.getLeadingGaps(index);
                }
            });
        }

        // The options below read names, so they are skipped when there are none.
        if(context.names == null) {
            return;
        }

        if(context.isContig() || context.names.hasReadDirections()) {
            addSortByKey("By Read Direction", false, new SortKey() {
                public Comparable valueAt(int index) {
                    return context.names.getReadDirection(index);
                }
            });
        }

        for (final SequenceViewerNames.NameField  field : context.names.getNameFields()) {
            // Date fields default to descending, putting the latest dates first.
            boolean descending = field.getField().getValueType() == Date.class;
            addSort("By " + field.getLabel(), descending, new Comparator<Integer>(){
                public int compare(Integer a, Integer b) {
                    Object aField = context.names.getFieldValue(a, field);
                    Object bField = context.names.getFieldValue(b, field);
                    // In the forward order, missing values sort after present ones.
                    if(aField == null && bField == null) {
                        return 0;
                    }
                    if(aField == null) {
                        return 1;
                    }
                    if(bField == null) {
                        return -1;
                    }
                    // Values of different classes compare as equal instead of being cast.
                    if(aField.getClass() != bField.getClass()) {
                        // They must both be of the same type
                        return 0;
                    }
                    if (aField instanceof Comparable && bField instanceof Comparable) {
                        return compareValues((Comparable)aField, (Comparable)bField);
                    }
                    // Values that are not Comparable are ordered by their lowercased text.
                    return compareValues(aField.toString().toLowerCase(), bField.toString().toLowerCase());
                }
            });
        }
    }

    /**
     * Orders indices by cached GC percentage; compare needs computeTask to have run first, because
     * gcValues is null before that and after clearTask.
     */
    private static class GcContentComparator implements Comparator<Integer> {
        private SequenceViewerContext viewer;
        private double[] gcValues;

        public GcContentComparator(SequenceViewerContext viewer) {
            this.viewer = viewer;
        }

        /**
         * When setProgress returns true the loop stops early, and the remaining entries keep the
         * default 0.0.
         */
        public RunnableWithProgress computeTask = new RunnableWithProgress() {
            public Object run(ProgressListener progressListener) {
                int numSequences = viewer.getSequenceCount();
                gcValues = new double[numSequences];
                for(int i=0; i < numSequences; i++) {
                    if(progressListener.setProgress(i, numSequences)) {
                        return null;
                    }
                    gcValues[i] = percentGc(viewer.sequences.getSequence(i));
                }
                return null;
            }
        };

        public Runnable clearTask = new Runnable() {
            public void run() {
                gcValues = null;
            }
        };

        public int compare(Integer o1, Integer o2) {
            // signum turns the double difference into -1, 0 or 1; a direct int cast would
            // truncate, e.g. 45.2 - 45.6 = -0.4 would become 0 instead of -1.
            return (int) Math.signum(gcValues[o1] - gcValues[o2]);
        }

        private static double percentGc(SequenceCharSequence sequence) {
            return new NucleotideCounter(sequence).getPercentGC();
        }
    }

    /**
     * With no active comparator, no item shows an arrow and the next choice of any option uses its
     * default direction.
     */
    public void resetSortOrder() {
        activeComparator = null;
    }

    /**
     * activeComparator is matched by identity against these two comparator objects, so they are
     * built once per option and reused.
     */
    @SuppressWarnings({"unchecked"})
    private class SortOption {
        final String label;
        final Comparator<Integer> comparator;
        private final boolean descending;
        final Comparator<Integer> reverseComparator;
        final RunnableWithProgress sortTask;
        final Runnable afterSortAction;

        private SortOption(String label, Comparator<Integer> comparator, boolean descending, RunnableWithProgress sortTask, Runnable afterSortAction) {
            this.sortTask = sortTask;
            this.afterSortAction = afterSortAction;
            this.label = label;
            this.comparator = comparator;
            this.descending = descending;
            // Negates the forward result to sort in the opposite direction.
            this.reverseComparator = new Comparator<Integer>(){
                public int compare(Integer o1, Integer o2) {
                    return -comparator.compare(o1, o2);
                }
            };
        }
    }

    /**
     * Field initializers run before the constructor body, so this list exists when the constructor
     * fills it; registration order becomes menu order after the column option.
     */
    private final List<SortOption> sortOptions = new ArrayList<SortOption>();

    /**
     * Plain options have no task before the sort and no action after it.
     */
    private void addSort(String label, boolean descending, Comparator<Integer> comparator) {
        sortOptions.add(new SortOption(label, comparator, descending, null, null));
    }

    /**
     * Adapts a per-index key into a comparator of indices through toComparator.
     */
    private void addSortByKey(String label, boolean descending, final SortKey key) {
        addSort(label, descending, toComparator(key));
    }

    private Comparator<Integer> toComparator(final SortKey key) {
        return new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return compareValues(key.valueAt(a), key.valueAt(b));
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Comparable aValue, Comparable bValue) {
        if (aValue instanceof String && bValue instanceof String) {
            return com.strings.natural.NaturalOrder.compare((String)aValue, (String)bValue);
        }
        return aValue.compareTo(bValue);
    }

    private interface SortKey {
        Comparable valueAt(int index);
    }

    /**
     * A single selected column wins; otherwise the cursor column is used, which the column key
     * clamps into range anyway.
     */
    private int selectedColumn() {
        Interval selectedColumns = viewer.selection.getSelectedColumns();
        if (selectedColumns.getLength() == 1) {
            return selectedColumns.getMin();
        }
        return viewer.cursor.getColumn();
    }

    /**
     * Rebuilt on each call, so the arrow icons reflect the current activeComparator.
     */
    public JMenu createSortMenu() {
        JMenu sortMenu = new JMenu("Sort");
        sortMenu.setToolTipText(viewer.toolTips.sort.getText());
        sortMenu.setIcon(StandardIcons.sort.getIcons().getIcon16());
        for (JMenuItem item : createSortItems()) {
            sortMenu.add(item);
        }
        return sortMenu;
    }
    public List<JMenuItem> createSortItems() {

        List<JMenuItem> menuItems = new ArrayList<JMenuItem>();
        List<SortOption> allOptions = new ArrayList<SortOption>();
        if(viewer.isAlignment()) {
            // The column is fixed when the items are built, and the follow-up action reselects
            // that column across all sequences after sorting.
            final int column = selectedColumn();
            Runnable afterSortAction = new Runnable() {
                public void run() {
                    viewer.selection.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(0, viewer.getSequenceCount(), column, column+1)});
                }
            };
            SortKey byColumnSort = new SortKey() {
                public Comparable valueAt(int index) {
                    // Clamps the column into the alignment, e.g. column 120 in a 100-column
                    // alignment becomes 99; for an empty alignment the clamped value is -1 and
                    // every key becomes 0.
                    int columnToUse = column;
                    if(columnToUse < 0) {
                        columnToUse = 0;
                    }
                    if(columnToUse >= viewer.getAlignmentLength()) {
                        columnToUse = viewer.getAlignmentLength() - 1;
                    }
                    if(columnToUse < 0) {
                        return 0;
                    }
                    char c = viewer.sequences.getChar(index, columnToUse);
                    // '[' follows 'Z' in character order, so gaps sort after uppercase residues.
                    if(c == '-') {
                        c = '[';
                    }
                    return c;
                }
            };
            // Shown 1-based; its comparator is new on each build, so it never matches an earlier
            // activeComparator.
            allOptions.add(new SortOption("By " + viewer.getResidueName() + " in Column " + (column+1), toComparator(byColumnSort), false, null, afterSortAction));
        }
        allOptions.addAll(sortOptions);

        for(final SortOption sortOption : allOptions) {
            GeneiousAction action = new GeneiousAction(sortOption.label) {
                public void actionPerformed(ActionEvent e) {
                    // Each failing guard returns before any sorting: edit permission, hidden
                    // reference gaps, vertical compression, an attached tree, then confirmation of
                    // a pending edit.
                    if(!viewer.editor.checkCanEdit(false)) {
                        return;
                    }
                    if (viewer.gapHiding.isHidingReferenceGaps()) {
                        Dialogs.showMessageDialog("<html><b>Sequences cannot be sorted when hiding gaps in the alignment reference sequence.</b>" +
                                "<br><br> " + SequenceViewerQueryCentricControls.getTurnOffInstructions() + "</html>", "Can't Sort");
                        return;
                    }
                    if(viewer.contigOptions.isVerticallyCompressed()) {
                        Dialogs.showMessageDialog("<html><b>Sequences cannot be sorted when 'Vertically compress  Contig' is on.</b>" +
                                            "<br><br>" + SequenceViewerQueryCentricControls.getTurnOffInstructions() + "</html>", "Can't Sort");
                        return;
                    }
                    if(viewer.treeOptions.hasTree()) {
                        Dialogs.showMessageDialog("Sequences cannot be sorted when they have a tree associated with them.", "Can't Sort");
                        return;
                    }
                    if(viewer.editor.isEditing() && !viewer.editor.confirmEdit(false, false, false, false, false, false, false, true, false)) {
                        return;
                    }
                    SortAction action = new SortAction(sortOption);
                    viewer.editor.perform(action);
                }
            };
            JMenuItem menuItem = new ProOnlyComponents.MenuItem(action);
            // Identity checks against the active comparator decide which arrow, if any, marks this
            // option.
            if(activeComparator == sortOption.comparator) {
                menuItem.setIcon(StandardIcons.sortAscending.getIcons().getIcon(9));
            }
            else if(activeComparator == sortOption.reverseComparator) {
                menuItem.setIcon(StandardIcons.sortDescending.getIcons().getIcon(9));
            }
            menuItems.add(menuItem);
        }
        return menuItems;
    }

    /**
     * Has the same effect as resetSortOrder.
     */
    public void clearSortOrder() {
        activeComparator = null;
    }

    private Comparator<Integer> activeComparator;

    /**
     * Sorts through the viewer's editing mechanism and records the comparator used so the menu and
     * later toggles see it.
     */
    private class SortAction extends EditingAction {

        private final SortOption sortOption;

        private SortAction(SortOption sortOption) {
            this.sortOption = sortOption;
        }

        public String toString() {
            return "sort: " + sortOption.label;
        }

        @Override
        @SuppressWarnings("unchecked")
        public EditingAction apply2(SequenceViewerContext context, boolean createUndo, boolean updateBackgroundData) {
            // The default direction comes from descending; choosing the same option again flips
            // it, e.g. By Length first uses reverseComparator (longest first), then comparator.
            Comparator<Integer> comparatorToUse = sortOption.descending ? sortOption.reverseComparator : sortOption.comparator;
            if(activeComparator == comparatorToUse) {
                comparatorToUse = sortOption.descending ? sortOption.comparator : sortOption.reverseComparator;
            }
            // The precompute task must finish before sorting, because the GC comparator reads the
            // values it fills.
            if(sortOption.sortTask != null) {
                context.progressRunner.runWithProgress("Calculating...", false, false, sortOption.sortTask);
            }
            // Recorded after sorting, so the next menu build and the next choice of this option
            // see this direction.
            context.sortSequences(comparatorToUse);
            activeComparator = comparatorToUse;
            // The layout and display are refreshed only when an undo is being created while
            // editing.
            if(createUndo && context.editor.isEditing()) {
                context.editor.refreshLayout();
                context.editor.refreshDisplay();
            }

            // Runs after the sort, e.g. dropping the GC cache or reselecting the sorted column.
            if(sortOption.afterSortAction != null) {
                sortOption.afterSortAction.run();
            }

            return null;
        }
    }
}
