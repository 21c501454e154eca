/*
 * Builds and drives a combo box that picks one sequence of an ordered sequence list, or the first
 * "All Sequences" entry, for the controller to show. Combo item i stands for controller sequence
 * index i - 1, so item 0 maps to -1, meaning all sequences. The choice is stored in the document
 * collection, and getInitialSequenceIndex reads it back when the viewer opens. suppressEventsDepth
 * counts programmatic updates in progress: while it is positive, combo events are ignored and item
 * labels show "-". Choosing "All Sequences" first loads every document under a progress dialog and
 * aborts the switch if loading is cancelled or fails.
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class SequenceViewerSequenceSelector {
    private static final String SELECTOR_ELEMENT_NAME = "sequenceListSelector";
    private static final String SEQUENCE_INDEX_ATTRIBUTE = "sequenceIndex";

    SequenceViewerController manager;
    GComboBox comboBox;
    /**
     * A counter rather than a flag, so nested suppressions stay active until the outermost one
     * ends.
     */
    int suppressEventsDepth = 0;
    private NamesComboBoxModel comboBoxModel;


    public SequenceViewerSequenceSelector(SequenceViewerController manager) {
        this.manager = manager;
    }

    public GComboBox createComboBox() {
        // Unordered documents get no selector; comboBox and comboBoxModel then stay null, and
        // syncComboBoxSelection and updateSequenceCount check for that.
        if(!manager.isOrdered()) {
            return null;
        }

        comboBoxModel = new NamesComboBoxModel(countSequences());

        comboBox = new GComboBox(comboBoxModel);
        // Starts on the first item, then moves to the item for the controller's current sequence.
        comboBox.setSelectedItem(comboBoxModel.getElementAt(0));
        comboBox.setMaximumSize(comboBox.getPreferredSize());
        syncComboBoxSelection();
        comboBox.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Programmatic selection changes end here; user changes are handled later
                        // through invokeLater.
                        if(suppressEventsDepth > 0) {
                            return;
                        }
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the viewer may have been disposed or a
                                // suppressed update may have begun before the queued task runs.
                                if(suppressEventsDepth > 0 || manager.isDisposed()) {
                                    return;
                                }
                                selectSequence(comboBox.getSelectedIndex(), true);
                            }
                        });
                    }
                });
        comboBox.setToolTipText("Select sequence to view");
        return comboBox;
    }



    public GComboBox getComboBox() {
        return comboBox;
    }

    private int countSequences() {
        int sequences = manager.getSequenceCount();
        // When a sequence list source exists, its size overrides the controller's sequence count.
        if(manager.getSequenceListSource() != null) {
            sequences = manager.getSequenceListSource().size();
        }
        return sequences;
    }

    private class NamesComboBoxModel extends AbstractListModel implements ComboBoxModel {
        private Object selectedItem;
        private int itemCount;
        private String lastItemText;

        private NamesComboBoxModel(int sequences) {
            setItemCountForSequenceCount(sequences);
        }

        @Override
        public int getSize() {
            return itemCount;
        }

        @Override
        public Object getElementAt(int index) {
            // When the list is capped, the last row is a disabled "too many" entry instead of a
            // sequence.
            if(index == itemCount -1 && lastItemText != null) {
                return new TooManyItem(lastItemText);
            }
            else {
                // A new item is created on each call; SequenceItem compares by index, so the combo
                // box still matches it to the selected item.
                return new SequenceItem(index - 1);
            }
        }

        @Override
        public void setSelectedItem(Object anItem) {
            if(!GeneralUtilities.safeEquals(selectedItem, anItem)) {
                selectedItem = anItem;
            }
        }

        @Override
        public Object getSelectedItem() {
            return selectedItem;
        }

        private void setItemCountForSequenceCount(int sequences) {
            int maxSequences = getMaxSequences();
            if(sequences > maxSequences) {
                // With a cap of 5000 and 7000 sequences there are 5002 rows: "All Sequences", 5000
                // sequences and the "too many" row. With 30 sequences there are 31 rows.
                itemCount = maxSequences + 2;
                lastItemText = "Too many sequences (" + StringUtilities.commaFormat(sequences) + ")";
            }
            else {
                itemCount = sequences + 1;
                lastItemText = null;
            }
        }

        public void setSequenceCount(int newSequenceCount) {
            int oldItemCount = itemCount;
            setItemCountForSequenceCount(newSequenceCount);
            // Only the change in row count is announced: going from 31 to 21 rows fires removal of
            // rows 21 to 30.
            if(oldItemCount > itemCount) {
                fireIntervalRemoved(this, itemCount, oldItemCount - 1);
            }
            else if(itemCount > oldItemCount) {
                fireIntervalAdded(this, oldItemCount, itemCount - 1);
            }

        }
    }


    private static int getMaxSequences() {
        // A user preference, defaulting to 5000 when it is not set.
        return UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesInSequenceSelector", 5000);
    }


    /** Select the sequence at index
     * the first item is 0
     * the second item is 1
     * etc
     * @param index the index to select
     */
    public boolean selectSequence(int index, boolean showErrorIfTooManySequences) {
        // The requested item is already showing, so nothing changes and the result is false.
        if(index == manager.getCurrentSequenceIndex() + 1) {
            return false;
        }
        // Item numbers above the cap, such as the "too many" row at cap + 1, cannot be selected.
        if (index > getMaxSequences()) return false;
        // Holds loaded documents for the duration of this selection and is reset before returning.
        final DocumentCache2 cache = new DocumentCache2();
        if(index == 0) {
            final List documents = manager.getSequenceListSource();
            final AtomicReference<XMLSerializationException> loadError = new AtomicReference<XMLSerializationException>();
            RunnableWithProgress<Boolean> loadDocumentsRunnable = new RunnableWithProgress<Boolean>() {

                public Boolean loadDocuments(ProgressListener progressListener) {
                    int loadCount = documents.size();
                    for (int i = 0; i < loadCount; i++) {
                        // A cancelled progress dialog ends loading with false; a serialization
                        // error is stored and ends loading with null.
                        if(progressListener.setProgress(i, loadCount)) {
                            return false;
                        }
                        try {
                            cache.getDocument(documents, i);
                        }
                        catch (XMLSerializationException e) {
                            loadError.set(e);
                            return null;
                        }
                    }
                    return true;
                }

                @Override
                public Boolean run(ProgressListener progressListener) {
                    return loadDocuments(progressListener);
                }
            };
            Boolean success = manager.sequenceLoader.runWithProgress("Loading Sequences", true, false, loadDocumentsRunnable);
            // On cancel or failure the combo box returns to the current sequence, the stored error
            // is shown only if the caller asked for errors, and no switch happens.
            if(success == null || !success) {
                syncComboBoxSelection();
                XMLSerializationException loadErrorCopy = loadError.get();
                if(loadErrorCopy != null && showErrorIfTooManySequences) {
                    ErrorUtilities.showError(loadErrorCopy, "Can't show all sequences", Dialogs.DialogIcon.INFORMATION);
                }
                return false;
            }
        }
        // Suppressed while the controller switches sequences, so combo updates during the switch
        // do not start another selection.
        suppressEventsDepth++;
        boolean sequenceLoaded = false;
        int internalIndex = index - 1;
        Utils.checkSwingThread();
        if (internalIndex != manager.getCurrentSequenceIndex()) {
            // Stores the controller index, not the combo item number, so getInitialSequenceIndex
            // can restore it.
            Element e = new Element(SELECTOR_ELEMENT_NAME).setAttribute(SEQUENCE_INDEX_ATTRIBUTE, internalIndex + "");
            manager.documentCollection.putElement(e, SELECTOR_ELEMENT_NAME);
            sequenceLoaded = manager.selectSequence(internalIndex);
        }
        suppressEventsDepth--;
        // When no sequence was loaded, the combo box goes back to the item the controller is still
        // showing.
        if(!sequenceLoaded) {
            syncComboBoxSelection();
        }
        cache.reset();
        return sequenceLoaded;
    }

    public void syncComboBoxSelection() {
        if(comboBox != null) {
            int index = manager.getCurrentSequenceIndex() + 1;
            suppressEventsDepth++;
            comboBox.setSelectedIndex(index);
            suppressEventsDepth--;
        }
    }

    public void updateSequenceCount() {
        if(comboBoxModel != null) {
            comboBoxModel.setSequenceCount(countSequences());
        }
    }


    private static class TooManyItem implements GComboBox.EnabledStateProvider {
        private String text;

        private TooManyItem(String text) {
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

    private class SequenceItem {
        int sequenceIndex;

        private SequenceItem(int sequenceIndex) {
            this.sequenceIndex = sequenceIndex;
        }

        @Override
        public String toString() {
            if(sequenceIndex == -1) {
                return "All Sequences";
            }
            // Labels show "-" during a suppressed update instead of looking up names.
            if(suppressEventsDepth > 0) {
                return "-";
            }
            String name;
            // While a single sequence is shown, names come from the source list; with all
            // sequences shown they come from the controller's names.
            if(manager.getCurrentSequenceIndex() >= 0) {
                name = ((SequenceDocument) manager.getSequenceListSource().get(sequenceIndex)).getName();
            }
            else {
                name = manager.names.getName(sequenceIndex);
            }
            // Numbers are 1-based: index 4 shows as "5: name" with the name cut to 20 characters.
            // Above 1000 sequences the label is plain text; otherwise it is HTML with a gray
            // number.
            if(manager.getSequenceCount(false) > 1000) {
                return (sequenceIndex+1) + ": " + StringUtilities.trimToLength(name, 20, true);
            }
            else {
                return "<html><font color=gray>" + (sequenceIndex+1) + ":</font>&nbsp;"
                        + StringUtilities.trimToLength(name, 20, true).replace(" ", "&nbsp;") +
                "</html>";
            }
        }

        @SuppressWarnings({ "RedundantIfStatement" })
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SequenceItem that = (SequenceItem)o;

            if (sequenceIndex != that.sequenceIndex) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return sequenceIndex;
        }
    }

    public static int getInitialSequenceIndex(SequenceViewerController manager, AnnotatedPluginDocument document, int numberOfResiduesToLoadAllSequences) {
        Element e = manager.documentCollection.getElement(SELECTOR_ELEMENT_NAME);
        if(e != null) {
            // A stored index at or above the cap falls back to 0, the first sequence.
            int sequenceIndex = Integer.parseInt(e.getAttributeValue(SEQUENCE_INDEX_ATTRIBUTE));
            if (sequenceIndex >= getMaxSequences()) {
                sequenceIndex = 0;
            }
            return sequenceIndex;
        }
        else {
            Object maxLength = document.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
            // With no stored choice, documents whose maximum sequence length reaches the threshold
            // open on the first sequence (0), and shorter or unknown ones show all sequences (-1).
            // With a threshold of 100000, a length of 250000 gives 0.
            if(maxLength instanceof Integer && ((Integer)maxLength).intValue() >= numberOfResiduesToLoadAllSequences) {
                return 0;
            }
            else {
                return -1;
            }
        }
    }

}
