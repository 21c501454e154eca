/*
 * Drives a combo box that shows and changes the viewer's current sequence. Item 0 stands for all
 * sequences and item k for sequence k - 1; beyond a preference limit the list ends with a disabled
 * item reporting the total. Choosing an item saves the sequence index in the viewer's settings and
 * asks the viewer to select it, first loading every sequence with progress when item 0 is picked.
 * getInitialIndex reads that saved index back, and the updating counter marks selection changes in
 * progress.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.RunnableWithProgress;
import com.nordedex.geneious.common.ErrorDialogs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.SwingThreadUtilities;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A jcombobox based sequence selector
 */
public class SequenceSelector {
    SequenceViewer2 viewer;

    GComboBox comboBox;

    /**
     * Greater than zero while the selection is being changed or synced; SequenceItem labels then
     * read "-".
     */
    int updating = 0;
    private NamesComboBoxModel model;

    public SequenceSelector(SequenceViewer2 viewer) {
        this.viewer = viewer;
    }

    /**
     * Creates a new combo box for sequence selection. If this viewer doesn't
     * contain sequences this method does nothing and returns null.
     *
     * @return the newly created combo box, or null if this viewer doesn't contain sequences
     */
    public GComboBox createComboBox() {
        if(!viewer.hasSequences()) {
            return null;
        }
        model = new NamesComboBoxModel(getSequenceCount());
        comboBox = new GComboBox(model);
        comboBox.setSelectedItem(model.getElementAt(0));
        comboBox.setMaximumSize(comboBox.getPreferredSize());
        syncSelection(); // must add listener after calling syncSelection to avoid being notified
        comboBox.addActionListener(new SelectionListener(this));
        return comboBox;
    }

    /**
     * The combo box widget for displaying and selecting the current sequence. Null if the sequence viewer has no
     * sequences.
     *
     * @return  the combo box to use to expose this viewer's current sequence to users
     */
    public GComboBox getComboBox() {
        return comboBox;
    }

    /**
     * The size of the loaded sequence list, when there is one, overrides the viewer's reported
     * count.
     */
    private int getSequenceCount() {
        int sequenceCount = viewer.getSequenceCount();
        if (viewer.getSequences()!=null) {
            sequenceCount = viewer.getSequences().size();
        }
        return sequenceCount;
    }

    /**
     * Items are created on demand rather than stored; SequenceItem equality by index lets a fresh
     * item match the selection.
     */
    private class NamesComboBoxModel extends AbstractListModel implements ComboBoxModel {
        private Object selectedItem;
        private int itemCount;
        private String lastItemText;

        private NamesComboBoxModel(int sequenceCount) {
            setItemCountForSequenceCount(sequenceCount);
        }

        @Override
        public int getSize() {
            return itemCount;
        }

        @Override
        public Object getElementAt(int index) {
            // With 7000 sequences and a limit of 5000 there are 5002 items: 0 for all sequences, 1
            // to 5000 for sequences 0 to 4999, and 5001 for the disabled notice.
            if (index == itemCount - 1 && lastItemText != null) {
                return new TooManySequencesItem(lastItemText);
            }

            return new SequenceItem(index - 1);
        }

        @Override
        public void setSelectedItem(Object anItem) {
            if(!GeneralUtilities.safeEquals(selectedItem, anItem)) {
                selectedItem = anItem; // no change event is fired here
            }
        }

        @Override
        public Object getSelectedItem() {
            return selectedItem;
        }

        /**
         * There is one extra item for all sequences; past the limit only the first maxSequences
         * sequences get items, plus one notice item.
         */
        private void setItemCountForSequenceCount(int sequenceCount) {
            int maxSequences = getMaxSequences();
            if (sequenceCount > maxSequences) {
                itemCount = maxSequences + 2;
                lastItemText = "Too many sequences ("+ StringUtilities.commaFormat(sequenceCount) + ")";
            }
            else {
                itemCount = sequenceCount + 1;
                lastItemText = null;
            }
        }

        /**
         * Fires a range event for the items gained or lost: going from 10 to 7 sequences shrinks
         * 11 items to 8 and reports 8 to 10 as removed.
         */
        public void setSequenceCount(int sequenceCount) {
            int oldItemCount = itemCount;
            setItemCountForSequenceCount(sequenceCount);
            if(oldItemCount > itemCount) {
                fireIntervalRemoved(this, itemCount, oldItemCount - 1);
            }
            else if(itemCount > oldItemCount) {
                fireIntervalAdded(this, oldItemCount, itemCount - 1);
            }
        }
    }

    /**
     * Limit read from user preferences, 5000 when not set.
     */
    private static int getMaxSequences() {
        return UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesInSequenceSelector", 5000);
    }

    /**
     * newIndex is a combo item index; returns true only when the viewer's selection actually
     * changed.
     */
    public boolean selectIndex(int newIndex, boolean showErrors) {
        if (newIndex == viewer.getCurrentSequenceIndex() + 1) {
            return false; // the clicked index is the same as the current index
        }
        // Rejects indexes past the limit, which includes the disabled notice item.
        if (newIndex > getMaxSequences()) {
            return false;
        }

        SequenceLoader loader = new SequenceLoader();

        // Item 0 needs every sequence loaded first; the task returns false when the user cancels,
        // null when a sequence fails to deserialize, and true when all have loaded.
        if (newIndex == 0) {
            final List sequences = viewer.getSequences();
            final AtomicReference<XMLSerializationException> failure = new AtomicReference<XMLSerializationException>();

            RunnableWithProgress<Boolean> loadTask = new RunnableWithProgress<Boolean>() {
                public Boolean loadSequences(ProgressListener progress) {
                    int max = sequences.size();
                    for (int i = 0; i < max; i++) {
                        if (progress.setProgress(i, max)) {
                            // abort
                            return false;
                        }
                        try {
                            loader.loadSequence(sequences, i);
                        } catch (XMLSerializationException xmlse) {
                            failure.set(xmlse);
                            return null;
                        }
                    }
                    return true;
                }

                @Override
                public Boolean run(ProgressListener progress) {
                    return loadSequences(progress);
                }
            };
            Boolean success = viewer.progressRunner.runWithProgress("Loading Sequences", true, false, loadTask);
            // On cancel or failure the combo box goes back to the current sequence, and only a
            // deserialization error is shown.
            if (success == null || !success) {
                syncSelection();
                XMLSerializationException xmlse = failure.get();
                if (xmlse != null && showErrors) {
                    ErrorDialogs.show(xmlse, true, "Can't show all sequences", Dialogs.DialogIcon.INFORMATION);
                }
                return false;
            }
        }

        // While the counter is raised, item labels read "-" instead of querying sequence names.
        updating++;
        int newSequenceIndex = newIndex - 1;
        SwingThreadUtilities.assertInSwingThread();
        boolean changed;
        if (newSequenceIndex != viewer.getCurrentSequenceIndex()) {
            // Saves the sequence index, -1 for all sequences, so getInitialIndex can restore it.
            Element saveme = new Element(ELEMENT_NAME).setAttribute(INDEX_ATTRIBUTE_NAME, "" + (newSequenceIndex));
            viewer.settings.saveElement(saveme, ELEMENT_NAME);
            changed = viewer.selectSequence(newSequenceIndex);
        }
        else {
            changed = false;
        }
        updating--;
        if (!changed) {
            syncSelection(); // making sure that the combo box displays the right selection
        }
        loader.finish();
        return changed;
    }

    /**
     * Selects item current index + 1, so the all-sequences state (-1) shows item 0.
     */
    public void syncSelection() {
        if (comboBox != null) {
            int index = viewer.getCurrentSequenceIndex() + 1;
            updating++;
            comboBox.setSelectedIndex(index);
            updating--;
        }
    }

    private static final String ELEMENT_NAME = "sequenceListSelector";
    private static final String INDEX_ATTRIBUTE_NAME = "sequenceIndex";

    /**
     * Refreshes the item count after sequences are added or removed; does nothing before
     * createComboBox.
     */
    public void updateSequenceCount() {
        if(model != null) {
            model.setSequenceCount(getSequenceCount());
        }
    }


    /**
     * Disabled last item showing the too-many-sequences text.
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
     * Index -1 is the all-sequences item; other values are sequence indexes.
     */
    private class SequenceItem {
        int index;

        private SequenceItem(int index) {
            this.index = index;
        }

        @Override
        public String toString() {
            if (index == -1) {
                return "All Sequences";
            }
            if (updating > 0) {
                return "-";
            }
            String name;
            // With a single sequence shown, names come from the loaded sequence list; otherwise
            // they come from the viewer's sequenceNames.
            if (viewer.getCurrentSequenceIndex() >= 0) {
                name = ((SequenceDocument) viewer.getSequences().get(index)).getName();
            } else {
                name = viewer.sequenceNames.getName(index);
            }
            // Above 1000 sequences the label is plain text; otherwise it is HTML with the number
            // in gray and spaces made non-breaking. Names are trimmed to 20 characters in both
            // cases.
            if (viewer.getNumberOfSequences(false) > 1000) {
                return (index + 1) + ": " + StringUtilities.trimToLength(name, 20, true);
            } else {
                return "<html><font color=gray>" + (index + 1) + ":</font>&nbsp;" + StringUtilities.trimToLength(name, 20, true).replace(" ", "&nbsp;") + "</html>";
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SequenceItem that = (SequenceItem)o;
            if (index != that.index)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            return index;
        }
    }

    /**
     * Returns a sequence index, with -1 meaning all sequences. A saved choice wins but becomes 0
     * when at or past the limit; otherwise the result is 0 if the document's maximum sequence
     * length is an Integer of at least minLength, else -1. A saved element must carry a numeric
     * index attribute, or Integer.valueOf throws NumberFormatException.
     */
    public static int getInitialIndex(SequenceViewer2 viewer, AnnotatedPluginDocument doc, int minLength) {
        Element saved = viewer.settings.getElement(ELEMENT_NAME);
        if (saved != null) {
            int index = Integer.valueOf(saved.getAttributeValue(INDEX_ATTRIBUTE_NAME)).intValue();
            if (index >= getMaxSequences()) {
                index = 0;
            }
            return index;
        }
        Object value = doc.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
        if (value instanceof Integer && ((Integer)value).intValue() >= minLength) {
            return 0;
        } else {
            return -1;
        }
    }
}
