/*
 * Builds the Sort menu of the sequence viewer and runs the chosen sort as an editing action
 * performed by the editing model. The constructor registers fixed sort options. Each option is an
 * ascending comparator over sequence indices, plus a flag saying whether its first use sorts
 * descending. createSortItems copies these options, adds a per-column residue option for
 * alignments, and wraps each option in a menu item. Choosing an item builds a SortAction, which
 * sorts the viewer and records the comparator it used in currentComparator. That field decides the
 * arrow icon shown next time, and whether choosing the same option again flips the direction.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.sequenceviewer.SequenceNames;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.editing.EditingAction;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class SortMenu {
    
    private SequenceViewerController sequenceViewer;
    /**
     * The comparator applied by the last sort, compared by reference against each option's
     * ascending and descending instances. When null, no item shows an arrow and the next sort
     * starts in the option's default direction.
     */
    private Comparator<Integer> currentComparator;

    public SortMenu(final SequenceViewerController sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
        // Names are lower-cased so that the order ignores case.
        addSort("By Name", false, new KeyExtractor<String>() {
            public String key(int seq) {
                return sequenceViewer.sequenceNames.getName(seq).toLowerCase();
            }
        });

        // Length leaves out leading and trailing gaps, so it counts only the span from the first
        // to the last residue. The reversed flag puts the longest sequence first on the first
        // click.
        addSort(sequenceViewer.isAlignment() ? "By Alignment Length" : "By Length", true, new KeyExtractor<Integer>() {
            public Integer key(int seq) {
                return sequenceViewer.sequenceStore.getTotalLength(seq) - sequenceViewer.sequenceStore.getLeadingGaps(seq) - sequenceViewer.sequenceStore.getTrailingGaps(seq);
            }
        });

        if(sequenceViewer.isAlignment()) {
            // Position is the number of leading gaps, so sequences that start earlier in the
            // alignment come first.
            addSort("By Position", false, new KeyExtractor<Integer>() {
                public Integer key(int seq) {
                    return sequenceViewer.sequenceStore.getLeadingGaps(seq);
                }
            });
        }

        for(final SequenceNames.NameField field : sequenceViewer.sequenceNames.getNameFields()) {
            // Date-valued fields start descending, so the most recent date comes first on the
            // first click.
            boolean reverse = field.getDocumentField().getValueType() == Date.class;
            addSort("By " + field.getLabel(), reverse, new Comparator<Integer>() {
                public int compare(Integer o1, Integer o2) {
                    Object f1 = sequenceViewer.sequenceNames.getValue(o1, field);
                    Object f2 = sequenceViewer.sequenceNames.getValue(o2, field);

                    // In ascending order, missing values sort after present ones. Values of
                    // different classes count as equal, since they cannot be compared with each
                    // other.
                    if(f1 == null && f2== null) {
                        return 0;
                    }
                    if(f1 == null) {
                        return 1;
                    }
                    if(f2 == null) {
                        return -1;
                    }

                    if(f1.getClass() != f2.getClass()) {
                        return 0;
                    }

                    if(f1 instanceof Comparable) {
                        return ((Comparable)f1).compareTo(f2);
                    }
                    //treat as string
                    return f1.toString().toLowerCase().compareTo(f2.toString().toLowerCase());
                }
            });
        }

    }

    /**
     * Forgets the last sort, so no item shows an arrow and the next sort of any option uses its
     * default direction.
     */
    public void resetCurrentComparator() {
        this.currentComparator = null;
    }

    /**
     * Maps a sequence index to the key it is sorted by; comparatorFor turns it into an index
     * comparator.
     */
    private interface KeyExtractor<K extends Comparable> {
        public K key(int seq);
    }

    /**
     * One menu entry: the ascending comparator, a descending one that negates it, and an optional
     * action run after sorting. Direction is detected by reference equality with
     * currentComparator, so each option keeps these same two instances for its whole lifetime.
     */
    private class SortOption {
        final String label;
        final Comparator<Integer> ascending;
        private final boolean reversed;
        final Comparator<Integer> descending;
        final Runnable onSorted;

        private SortOption(String label, Comparator<Integer> ascending, boolean reversed, Runnable onSorted) {
            this.onSorted = onSorted;
            this.label = label;
            this.ascending = ascending;
            this.reversed = reversed;
            descending = new Comparator<Integer>() {
                public int compare(Integer o1, Integer o2) {
                    return -ascending.compare(o1, o2);
                }
            };
        }
    }

    private final List<SortOption> sortOptions = new ArrayList<SortOption>();

    private void addSort(String label, final boolean reversed, Comparator<Integer> comparator) {
        // Fixed options have no after-sort action.
        sortOptions.add(new SortOption(label, comparator, reversed, null));
    }


    private void addSort(String label, final boolean reversed, KeyExtractor<?> extractor) {
        addSort(label, reversed, comparatorFor(extractor));
    }

    /**
     * Keys are recomputed on every comparison and are not cached.
     */
    private Comparator<Integer> comparatorFor(final KeyExtractor<?> extractor) {
        return new Comparator<Integer>() {
            public int compare(Integer o1, Integer o2) {
                return extractor.key(o1).compareTo(extractor.key(o2));
            }
        };
    }

    /**
     * A selection exactly one column wide picks that column; otherwise the viewer's current column
     * is used.
     */
    private int getSortColumn() {
        Interval currentSelection = sequenceViewer.selectionModel.getSelectedColumnRange();
        if(currentSelection.getLength() == 1) {
            return currentSelection.getMin();
        }
        return sequenceViewer.viewRefresher.getCurrentColumn();
    }

    public JMenu createSortMenu() {

        JMenu sortMenu = new JMenu("Sort");
        sortMenu.setToolTipText(sequenceViewer.controls.general.getSortSequencesTooltip());
        sortMenu.setIcon(StandardIcons.sort.getIcons().getIcon16());
        for(JMenuItem item : createSortItems()) {
            sortMenu.add(item);
        }
        sortMenu.setEnabled(canSort());
        return sortMenu;
    }

    public List<JMenuItem> createSortItems() {
        List<JMenuItem> items = new ArrayList<JMenuItem>();
        // A fresh copy is taken so that the per-column option added below never accumulates in the
        // shared sortOptions list across calls.
        final List<SortOption> options = new ArrayList<SortOption>(sortOptions);

        if(sequenceViewer.isAlignment()) {
            
            // The column is fixed when the menu is built, not when the item is chosen.
            final int column = getSortColumn();
            // After sorting, the sorted column is selected across every sequence: rows 0 to the
            // sequence count, columns column to column + 1.
            Runnable selectAction = new Runnable() {
                public void run() {
                    sequenceViewer.selectionModel.setSelectedRegions(new SelectedRegion[] {new SelectedRegion(0, sequenceViewer.getSequenceCount(), column, column + 1)});
                }
            };
            KeyExtractor<Character> extractor = new KeyExtractor<Character>() {
                public Character key(int seq) {
                    // Clamps the column into 0 to getGapOffset() - 1; for example, column 150 with
                    // a gap offset of 120 reads column 119. If the offset is 0 or less, no column
                    // is valid and character 0 is returned, which sorts before every other
                    // character.
                    int c = column;
                    if(c < 0) {
                        c = 0;
                    }
                    if(c >= sequenceViewer.getGapOffset()) {
                        c = sequenceViewer.getGapOffset()-1;
                    }
                    if(c < 0) {
                        return 0;
                    }

                    char r = sequenceViewer.sequenceStore.getResidue(seq, c);
                    // Gaps become '[', which follows the upper-case letters A to Z in character
                    // order, so gaps sort after those residues.
                    if(r == '-') {
                        r = '[';
                    }
                    return r;
                }
            };
            // The label shows the column one-based, so column index 9 reads as Column 10.
            SortOption option = new SortOption("By " + sequenceViewer.getResidueUnitsTitle() +" in Column " + (column+1), comparatorFor(extractor), false, selectAction);
            options.add(option);
        }

        for(final SortOption sequenceSorter: options) {
            GeneiousAction action = new GeneiousAction(sequenceSorter.label) {
                public void actionPerformed(ActionEvent e) {

                    // Sorting is refused while gaps of the reference sequence are hidden.
                    if(sequenceViewer.queryControls.isHideGaps()) {
                        Dialogs.showMessageDialog("Sorry, but you can't sort sequences when hiding gaps in " +
                                                  "the alignment reference sequence. Try turning that setting off first under the \"Advanced/Layout\" settings.",
                                                  "Can't Sort");
                        return;
                    }

                    SortAction sortAction = new SortAction(sequenceSorter);

                    // Running the sort through the editing model, and not sorting directly, makes
                    // it one of that model's performed actions.
                    sequenceViewer.editingModel.performAction(sortAction);
                }
            };
            JMenuItem item = new ProOnlyComponents.MenuItem(action);
            // Icons are matched by reference, so only the option whose comparator instance was
            // last applied gets an arrow.
            if(currentComparator == sequenceSorter.ascending) {
                item.setIcon(StandardIcons.sortAscending.getIcons().getOriginalIcon());
            }
            else if(currentComparator == sequenceSorter.descending) {
                item.setIcon(StandardIcons.sortDescending.getIcons().getOriginalIcon());
            }
            // Items are also enabled one by one, because createSortItems is public and can be used
            // without createSortMenu.
            item.setEnabled(canSort());
            items.add(item);
        }
        return items;
    }

    private class SortAction extends EditingAction {

        private final SortOption option;

        private SortAction(SortOption option) {
            this.option = option;
        }
        @Override
        public String toString() {
            return option.label;
        }

        @Override
        public EditingAction apply(SequenceViewerController sv, boolean updateChangeCount, boolean isRedo) {
            // Reversed options default to descending. If the last applied comparator is that same
            // default, the opposite one is used, so choosing By Length twice gives longest first
            // and then shortest first.
            Comparator<Integer> ordering = option.reversed ? option.descending : option.ascending;
            // applying the same sort again flips the direction
            if(currentComparator == ordering) {
                ordering = option.reversed ? option.ascending : option.descending;
            }
            sv.sortSequences(ordering);
            currentComparator = ordering;
            // The document is marked changed only when the caller asks for it and the editing
            // model agrees.
            if(updateChangeCount && sv.editingModel.shouldMarkChanged()) {
                sv.editingModel.markChanged();
            }

            // For the column option, this reselects the sorted column after the rows have moved.
            if(option.onSorted != null) {
                option.onSorted.run();
            }
            return null;
        }
    }


    /**
     * Sorting is off while the viewport is updating or the sequence mapper is busy.
     */
    private boolean canSort() {
        return !sequenceViewer.viewportModel.isUpdating() && !sequenceViewer.sequenceMapper.isBusy();
    }

    /**
     * Has the same effect as resetCurrentComparator.
     */
    public void clearCurrentComparator() {
        currentComparator = null;
    }
}
