/*
 * Provides a drop-down for choosing which sequence the viewer shows, or all of them, when the
 * manager reports a large sequence list. The combo box uses a lazy model that builds an item for
 * an index on request rather than storing names. View index 0 is "All Sequences" and view index n
 * is sequence n-1. When the count is over a preference limit, one disabled row is added at the
 * end. Choosing an item calls selectSequence, which may first load every document under a progress
 * dialog, then saves the index as edit state and asks the manager to switch;
 * getInitialSequenceIndex reads that saved state back.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class SequenceViewerSequenceSelector {

    /**
     * Used both as the element name and as the save key for edit state; getInitialSequenceIndex
     * loads with the same key, so the two must stay in step.
     */
    private static final String SEQUENCE_LIST_SELECTOR_KEY = "sequenceListSelector";
    private static final String SEQUENCE_INDEX_ATTRIBUTE = "sequenceIndex";
    SequenceViewerManager manager;
    GComboBox comboBox;
    /**
     * A nesting counter, not a flag: selectSequence and updateComboBoxSelection each raise and
     * lower it, and while it is above zero every sequence item renders as "-" instead of looking
     * up a name.
     */
    int suppressChanges = 0;
    /**
     * Null until createComboBox builds it for a large list; until then refreshSequenceCount does
     * nothing.
     */
    private NamesComboBoxModel model;

    public SequenceViewerSequenceSelector(SequenceViewerManager manager) {
        this.manager = manager;
    }

    /**
     * Returns null, leaving comboBox and model unset, unless the manager reports a large sequence
     * list, so callers must handle null.
     */
    public GComboBox createComboBox() {
        if(!manager.isLargeSequenceList()) {
            return null;
        }
        this.model = new NamesComboBoxModel(getSequenceCount());
        this.comboBox = new GComboBox(model) {
            @Override
            public Dimension getPreferredSize() {
                // Width stays at 150 pixels whatever the item text; only the height comes from the
                // default calculation.
                return new Dimension(150, super.getPreferredSize().height);
            }
        };
        // A fixed prototype lets Swing size the box and the drop-down rows from one string instead
        // of measuring every item, which would build a name for each of possibly thousands of
        // sequences.
        String prototype = "Dummy Value";
        comboBox.setPrototypeDisplayValue(prototype);
        comboBox.setPrototypeCellValueForItemHeightInDropDownList(prototype);
        // Row 0 is selected first, then updateComboBoxSelection moves the box to the manager's
        // current sequence; both happen before the listener is added, so neither calls
        // selectSequence.
        comboBox.setSelectedItem(model.getElementAt(0));
        comboBox.setMaximumSize(comboBox.getPreferredSize());
        updateComboBoxSelection();
        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object selectedObject = comboBox.getSelectedItem();

                // Only a SequenceItem triggers a switch, so the disabled notice row is ignored;
                // item index -1 (All Sequences) becomes view index 0. The count is refreshed after
                // every action, so the list follows changes in the translated sequence list.
                if(selectedObject instanceof SequenceItem) {
                    int selectedIndex = ((SequenceItem)selectedObject).index;
                    selectSequence(selectedIndex + 1, true);
                }
                refreshSequenceCount();
            }
        });
        comboBox.setToolTipText("Select sequence to view");
        return comboBox;
    }

    public GComboBox getComboBox() {
        return comboBox;
    }

    private int getSequenceCount() {
        // The translated list's size takes precedence over the manager's own count whenever that
        // list exists.
        int count = manager.getSequenceCount();
        if (manager.getTranslatedSequences() != null) {
            count = manager.getTranslatedSequences().size();
        }
        return count;
    }

    private class NamesComboBoxModel extends AbstractListModel implements ComboBoxModel{
        private Object selectedItem;
        private int itemCount;
        private String lastItemText;

        private NamesComboBoxModel(int sequenceCount) {
            setItemCountForSequenceCount(sequenceCount);
        }

        public int getSize() {
            return itemCount;
        }

        public Object getElementAt(int index) {
            // With a limit of 5000 and 6000 sequences, itemCount is 5002: indices 0..5000 give
            // SequenceItems -1..4999, and index 5001 is the disabled notice showing the formatted
            // count.
            if(index == itemCount - 1 && lastItemText != null) {
                return new TooManySequencesItem(lastItemText);
            }

            // A new item is built on each call; SequenceItem.equals compares only the index, so
            // these copies still match the stored selected item.
            return new SequenceItem(index - 1);
        }

        public void setSelectedItem(Object anItem) {
            if(!GeneralUtilities.safeEquals(selectedItem, anItem)) {
                selectedItem = anItem;
            }
        }

        public Object getSelectedItem() {
            return selectedItem;
        }

        private void setItemCountForSequenceCount(int sequenceCount) {
            int maxSequences = getMaxSequenceCount();
            if(sequenceCount > maxSequences) {
                // The +2 covers the All Sequences row and the trailing notice row; in the other
                // branch, +1 covers only All Sequences.
                itemCount = maxSequences + 2;
                lastItemText = "Too many sequences ("  + StringUtilities.commaFormat(sequenceCount) + ")";
            }
            else {
                itemCount = sequenceCount + 1;
                lastItemText = null;
            }
        }

        public void setSequenceCount(int sequenceCount) {
            int oldItemCount = itemCount;
            setItemCountForSequenceCount(sequenceCount);
            // Only the changed tail is reported. Going from 11 items to 8 fires removal of 8..10,
            // and going from 8 to 11 fires addition of 8..10.
            if(oldItemCount > itemCount) {
                fireIntervalRemoved(this, itemCount, oldItemCount - 1);
            }
            else if(itemCount > oldItemCount) {
                fireIntervalAdded(this, oldItemCount, itemCount - 1);
            }
        }
    }

    private static int getMaxSequenceCount() {
        // Read from preferences, 5000 when absent; the same limit caps the model, selectSequence
        // and the restored initial index.
        return UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesInSequenceSelector", 5000);
    }

    /**
     * Takes a view index (sequence index + 1, or 0 for all sequences) and returns what
     * switchSequence reports about repainting. It returns false with no switch when the index is
     * already selected, is past the limit, or the load of all sequences is cancelled or fails.
     */
    public boolean selectSequence(int selectedViewIndex, boolean showErrorIfNecessary) {
        if (selectedViewIndex == manager.getSelectedSequenceIndex()+1) {//view indices are offset by one from sequence indices
            return false;
        }
        // Rejects the disabled notice row and anything past it: with a limit of 5000, the highest
        // accepted view index is 5000.
        if(selectedViewIndex > getMaxSequenceCount()) {
            return false;
        }

        // Shared by the loader and the later switch; the early returns skip the final touch call.
        final DocumentTracker tracker = new DocumentTracker();

        // Showing all sequences needs every document loaded first, which runs as a cancellable
        // task with progress.
        if(selectedViewIndex == 0) {
            final List<SequenceDocument> items = manager.getTranslatedSequences();
            final AtomicReference<XMLSerializationException> failure = new AtomicReference<XMLSerializationException>();
            RunnableWithProgress<Boolean> loader = new RunnableWithProgress<Boolean>() {
                public Boolean run(ProgressListener progress) {
                    int sequenceCount = items.size();
                    for(int i = 0; i < sequenceCount; i++) {
                        // A true result from setProgress ends the loop with false; a serialization
                        // failure is stored and yields null, so after the run, failure being set
                        // tells a failure from a cancel.
                        if(progress.setProgress(i, sequenceCount)) {
                            return false;
                        }
                        try {
                            tracker.getDocumentAt(items, i);
                        }
                        catch (XMLSerializationException e) {
                            failure.set(e);
                            return null;
                        }
                    }
                    return true;
                }
            };

            Boolean success = manager.progressRunner.runWithProgress("Loading Sequences", true, false, loader);

            // On cancel or failure, the combo box is put back to the manager's current sequence.
            // The dialog appears only for a stored failure, never for a cancel, and only when the
            // caller asked for it.
            if(success == null || !success) {
                updateComboBoxSelection();
                XMLSerializationException exception = failure.get();
                if(exception != null && showErrorIfNecessary) {
                    ErrorUtilities.showError(exception, "Can't show all sequences", Dialogs.DialogIcon.INFORMATION);
                }
                return false;
            }
        }

        // Raised before switching so items render "-" during the switch; the decrement below must
        // always balance it.
        suppressChanges++;
        boolean shouldRepaint = false;
        int selectedSequenceIndex = selectedViewIndex-1;
        Utils.checkEventThread();
        if (selectedSequenceIndex != manager.getSelectedSequenceIndex()) {
            // Saves the chosen sequence index (-1 for all) as edit state, which
            // getInitialSequenceIndex later reads back.
            Element editState = new Element(SEQUENCE_LIST_SELECTOR_KEY).setAttribute(
                    SEQUENCE_INDEX_ATTRIBUTE, "" + selectedSequenceIndex);
            manager.utilities.save(editState, SEQUENCE_LIST_SELECTOR_KEY);
            shouldRepaint = manager.switchSequence(selectedSequenceIndex);

        }
        suppressChanges--;
        // When the switch reports no repaint, the box is resynchronised with whatever the manager
        // now has selected.
        if (!shouldRepaint) {
            updateComboBoxSelection();
        }
        tracker.touch();
        return shouldRepaint;
    }

    public void updateComboBoxSelection() {
        if(comboBox != null) {
            // Converts a sequence index to a combo index by adding one, so -1 (all sequences)
            // becomes row 0; the counter keeps items showing "-" while the selection is set.
            int sequenceIndex = manager.getSelectedSequenceIndex();
            int comboBoxIndex = sequenceIndex + 1;
            suppressChanges++;
            comboBox.setSelectedIndex(comboBoxIndex);
            suppressChanges--;
        }
    }

    public void refreshSequenceCount() {
        if(model != null) {
            model.setSequenceCount(getSequenceCount());
        }
    }

    /**
     * Disabled last row shown when the sequence count exceeds the limit; it carries only its text.
     */
    private static class TooManySequencesItem implements GComboBox.EnabledStateProvider {
        private String text;

        private TooManySequencesItem(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        public boolean isEnabled() {
            return false;
        }
    }

    /**
     * index is a sequence index, with -1 meaning all sequences; the view index is index + 1.
     */
    private class SequenceItem implements GComboBox.AlternativeDropDownTextProvider {
        @Override
        public String getDropDownText(boolean expanded) {
            return getDisplayText(true, expanded);
        }

        int index;

        private SequenceItem(int index) {
            this.index = index;
        }

        @Override
        public String toString() {
            return getDisplayText(false, false);
        }

        public String getDisplayText(boolean forDropDown, boolean expanded) {

            if (index == -1) {
                return "All Sequences"; 
            }
            if(suppressChanges > 0) {
                return "-";
            }

            String name;
            // With a single sequence selected, the name comes from the translated sequence list;
            // with all sequences shown, it comes from the manager's name lookup.
            if(manager.getSelectedSequenceIndex() >= 0) {
                name = manager.getTranslatedSequences().get(index).getName();
            }
            else {
                name = manager.sequenceNames.getName(index);
            }


            // Names are cut to 100 characters in the drop-down and 20 in the closed box. Gray HTML
            // numbering with non-breaking spaces is used only when not expanded and at most 1000
            // sequences are visible. Numbers are 1-based, so index 4 shows as "5: name".
            int maxLength = forDropDown ? 100 : 20;
            if(!expanded && manager.getVisibleSequenceCount(false) <= 1000) {
                return "<html><font color=gray>" + (index+1) + ":</font>&nbsp;" + StringUtilities.trimToLength(name, maxLength, true).replace(" ", "&nbsp;") + "</html>";
            }
            else {
                return (index+1) + ": " + StringUtilities.trimToLength(name, maxLength, true);
            }
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash use only index, which lets freshly built items match one another.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SequenceItem that = (SequenceItem) o;

            if (index != that.index) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return index;
        }
    }

    /**
     * Returns a sequence index, with -1 meaning all sequences. A saved index wins, but it is reset
     * to 0 once it reaches the limit: a saved 5000 with a limit of 5000 gives 0. Integer.parseInt
     * throws if the attribute is absent or not numeric. With nothing saved, a document whose
     * maximum sequence length is at least translationThreshold starts on the first sequence;
     * anything else, including a missing or non-Integer field, starts on all sequences.
     */
    public static int getInitialSequenceIndex(SequenceViewerManager manager, AnnotatedPluginDocument initialDocument, int translationThreshold) {
        Element state = manager.utilities.load(SEQUENCE_LIST_SELECTOR_KEY);
        if(state != null ) {
            int index = Integer.parseInt(state.getAttributeValue(SEQUENCE_INDEX_ATTRIBUTE));
            if(index >= getMaxSequenceCount()) {
                index = 0;
            }
            return index;
        }
        else {
            Object value = initialDocument.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
            if(value instanceof Integer && (Integer)value >= translationThreshold) {
                return 0;
            }
            else {
                return -1;
            }
        }
    }

}
