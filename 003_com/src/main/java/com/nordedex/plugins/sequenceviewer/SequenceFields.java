/*
 * Holds, for each row of a sequence viewer, the document name, the label shown and any pending
 * edits to field values and notes, plus the width of the name column. The constructor decides
 * editability and calls setDocuments, which fills the per-row arrays and the list of label fields.
 * setSelectedOption then recomputes every label from the chosen field, the viewer's values and the
 * edits. Edits stay in memory until applyEdits writes them to a document. recalculateWidths sets
 * nameBounds and the layout's left inset, which truncateName and getHeight read. Registered combo
 * box models are refreshed whenever labels change.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.plugins.sequenceviewer.editing.FieldEdit;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.StringDimensionUtilities;

import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public final class SequenceFields {

    private SequenceViewer2 viewer;    

    public SequenceFields(SequenceViewer2 viewer, SequenceDocument[] documents) {        
        this.viewer = viewer;
        
        // Names are editable unless the sequence source refuses name changes or the viewer is
        // read-only.
        boolean canEdit = true;

        if (viewer.hasSequenceSource()) {
            canEdit = viewer.getSequenceSource().canSetSequenceNames();
        }

        if (viewer.isReadOnly() ) {
            canEdit = false;
        }
        
        nameField = DocumentField.createStringField("Name", "The name of the sequence", "name", true, canEdit);
        nameOption = new FieldOption(nameField);
        selectedOption = nameOption;
        // Field initializers such as fieldOptions run before this constructor body even though
        // they are written below it, so setDocuments finds the list ready. selectedOption must be
        // set first because setDocuments reapplies it.
        setDocuments(documents);
    }

    private List<FieldOption> fieldOptions = new ArrayList<FieldOption>();
    private final DocumentField nameField;
    private final FieldOption nameOption;
    private FieldOption selectedOption;
    /**
     * One slot per row, created lazily by editsFor; null means the row has no pending edits.
     */
    private NameEdits[] edits;

    public FieldOption getNameOption() {
        return nameOption;
    }

    public FieldOption getSelectedOption() {
        return selectedOption;
    }

    /**
     * Searches base names from the viewer's first row index onward and returns the first exact
     * match. -2 means no match or a null name, kept apart from -1, which other methods treat as
     * the consensus row.
     */
    public int indexOfName(String name) {
        if(name == null) {
            return -2;
        }
        for(int i=viewer.getFirstRowIndex(); i<viewer.getSequenceCount(); i++) {
            if(name.equals(getBaseName(i))) {
                return i;
            }
        }
        return -2;
    }

    /**
     * Row -1 counts as consensus because its display name is "Consensus". The comparison ignores
     * case, so a sequence whose label is any casing of consensus also matches.
     */
    public boolean isConsensusRow(int rowIndex) {
        String displayName = getDisplayName(rowIndex);
        if(displayName == null) {
            return false;
        }
        return displayName.equalsIgnoreCase("consensus");
    }

    /**
     * Pending edits of one row: field values keyed by field code and notes keyed by note type
     * code. A later edit of the same code replaces the earlier one.
     */
    private static class NameEdits {
        public Map<String, DocumentFieldAndValue> fieldValues = new HashMap<String,DocumentFieldAndValue>();
        public Map<String, DocumentNote> notes = new HashMap<String, DocumentNote>();        
    }

    public int getMaxNameWidth() {
        return maxNameWidth;
    }

    /**
     * Placeholder attached to edits that arrive with only a field code. applyFieldEdits recognises
     * it by identity and looks the real field up by code before writing.
     */
    private static final DocumentField unknownField = DocumentField.createStringField("UNKOWN_STRING_FIELD", "", "UNKOWN_STRING_FIELD");
    private Rectangle nameBounds;

    public void applyEdit(FieldEdit edit) {
        putFieldValueByCode(edit.row, edit.fieldCode, new DocumentFieldAndValue(unknownField, edit.value));
    }

    public void putFieldValue(int row, DocumentFieldAndValue value) {
        putFieldValueByCode(row, value.getField().getCode(), value);
    }

    /**
     * Storing an edit refreshes that row's label and notifies combo models at once. putNote,
     * unlike this, only records the note.
     */
    private void putFieldValueByCode(int row, String fieldCode, DocumentFieldAndValue value) {
        editsFor(row).fieldValues.put(fieldCode, value);
        updateDisplayName(row, true);
    }

    public void putNote(int row, DocumentNote note) {
        editsFor(row).notes.put(note.getNoteTypeCode(), note);
    }

    private NameEdits editsFor(int row) {
        if(edits[row] == null) {
            edits[row] = new NameEdits();
        }
        return edits[row];
    }

    /**
     * Returns the recorded edit of the name field, or null if there is none; row -1 always gives
     * "Consensus".
     */
    public String getEditedName(int rowIndex) {
        if(rowIndex == -1) {
            return "Consensus";
        }
        if(edits[rowIndex] != null) {
            DocumentFieldAndValue value = edits[rowIndex].fieldValues.get(nameField.getCode());
            if(value != null) {
                return value.getValue().toString();
            }
        }
        return null;
    }

    /**
     * The reversed name is derived from the label as displayed, which already includes any earlier
     * name edit, and is stored as a new name edit.
     */
    public void reverseName(int row) {
        String name = getDisplayName(row);
        String newName = SequenceExtractionUtilities.getReversedSequenceName(name);
        applyEdit(new FieldEdit(row, nameField.getCode(), newName));
    }

    /**
     * Writes the queued edits for one row to the given document; rows without edits are skipped.
     */
    public void applyEdits(AnnotatedPluginDocument doc, int index) {
        NameEdits rowEdits = edits[index];
        if(rowEdits != null) {
            applyFieldEdits(doc, rowEdits);
            applyNoteEdits(doc, rowEdits);
        }
    }

    private void applyFieldEdits(AnnotatedPluginDocument doc, NameEdits rowEdits) {
        String nameFieldCode = nameField.getCode();
        for(Map.Entry<String, DocumentFieldAndValue> entry : rowEdits.fieldValues.entrySet()) {
            String code = entry.getKey();
            // Name edits are not written by this method.
            if(code.equals(nameFieldCode)) {
                continue;
            }
            DocumentFieldAndValue fieldAndValue = entry.getValue();
            DocumentField field = fieldAndValue.getField();
            // An edit made through applyEdit has no real field. Its code is matched first against
            // the document's extended displayable fields and then against the offered field
            // options. If neither matches, the value is dropped.
            if(field == unknownField) {
                for(DocumentField valueField : doc.getExtendedDisplayableFields()) {
                    if(valueField.getCode().equals(code)) {
                        field = valueField;
                        break;
                    }
                }
                if(field == unknownField) {
                    for(SequenceFields.FieldOption option : fieldOptions) {
                        if(option.getCode2().equals(code)) {
                            field = option.getDocumentField();
                            break;
                        }
                    }
                }
            }
            if(field != unknownField) {
                doc.setFieldValue(field, fieldAndValue.getValue());
            }
        }
    }

    private void applyNoteEdits(AnnotatedPluginDocument doc, NameEdits rowEdits) {
        Collection<DocumentNote> notes = rowEdits.notes.values();
        if(!notes.isEmpty()) {
            // All notes are set on one notes object and saved together once, after the loop.
            AnnotatedPluginDocument.DocumentNotes documentNotes = doc.getDocumentNotes(true);
            for(DocumentNote note : notes) {
                documentNotes.setNote(note);
            }

            documentNotes.saveNotes();
        }
    }

    /**
     * Label choice wrapping a document field; toString returns the field name, so a combo box can
     * show it directly.
     */
    public static class FieldOption implements GComboBox.DescriptionProvider {

        private final DocumentField field;

        public FieldOption(DocumentField field) {
            this.field = field;
        }

        @Override
        public String toString() {
            return getName2();
        }

        public String getName2() {
            return field.getName();
        }

        /**
         * Keeps name plus description within 80 characters. With a 10-character name and a
         * 90-character description, 100 exceeds 80, so the first 70 characters are kept and "..."
         * is added. A name of 80 or more characters leaves only "...".
         */
        public String getDescription() {
            String description = field.getDescription();
            int maxLength = 80;
            int nameLength = getName2().length();
            if(description.length() + nameLength > maxLength) {
                //note: this doesn't try and break on whitespace
                description = description.substring(0, Math.max(0, maxLength - nameLength)) + "...";
            }
            return description;
        }

        public String getCode2() {
            return field.getCode();
        }

        public DocumentField getDocumentField() {
            return field;
        }
    }

    public List<FieldOption> getFieldOptions() {
        return fieldOptions;
    }

    /**
     * Every row's label is recomputed without notifying, then combo models are notified once.
     */
    public void setSelectedOption(FieldOption option) {
        this.selectedOption = option;
        for(int i=0; i<viewer.getSequenceCount(); i++) {
            updateDisplayName(i, false);
        }
        notifyComboBoxModels();
    }

    /**
     * When the name option is selected, the label is the base name. Otherwise it is the viewer's
     * value for the selected field, or "-" when there is none. A queued edit for that same field
     * code overrides either.
     */
    private void updateDisplayName(int sequenceIndex, boolean updateModels) {
        String fieldCode = selectedOption.getCode2();
        String newDisplayName;
        if(selectedOption == nameOption) {
            newDisplayName = names[sequenceIndex];
        }
        else {
            newDisplayName = viewer.getFieldValue(sequenceIndex, fieldCode);
            if(newDisplayName == null) {
                newDisplayName = "-";
            }
        }
        if(edits[sequenceIndex] != null) {
            DocumentFieldAndValue edit = edits[sequenceIndex].fieldValues.get(fieldCode);
            if(edit != null) {
                newDisplayName = edit.getValue().toString();
            }
        }
        displayNames[sequenceIndex] = newDisplayName;
        if(updateModels) {
            notifyComboBoxModels();
        }
    }

    private boolean namesCalculated = false;
    private String[] names;
    private String[] displayNames;

    private Map<String, String> truncatedCache = new HashMap<String, String>();

    /**
     * Replaces all per-row state, so pending edits made for the previous documents are discarded.
     * The option list is rebuilt with the name option first, then each field reported for any row,
     * added once in first-seen order.
     */
    void setDocuments(SequenceDocument[] documents) {
        names = new String[documents.length];
        displayNames = new String[documents.length];
        edits = new NameEdits[documents.length];
        fieldOptions.clear();
        fieldOptions.add(nameOption);
        Set<DocumentField> added = new HashSet<DocumentField>();
        for(int i=0; i<documents.length; i++) {
            names[i] = documents[i].getName();
            // A null document name is stored as an empty string, so labels and indexOfName never
            // see null.
            if(names[i] == null)
                names[i] = "";
            List<DocumentField> fields = viewer.getRowFields(i);
            if(fields != null) {
                for(DocumentField field : fields) {
                    String code = field.getCode();
                    // Size, length, first-residue and name fields are not offered as label
                    // choices.
                    if(code.equals("document_size")
                            || code.equals(DocumentField.SEQUENCE_LENGTH.getCode())
                            || code.equals(DocumentField.FIRST_SEQUENCE_RESIDUES.getCode())
                            || code.equals(DocumentField.NAME_FIELD.getCode())) {
                        continue;
                    }
                    if(added.contains(field)) {
                        continue;
                    }
                    added.add(field);
                    fieldOptions.add(new FieldOption(field));
                }
            }
            displayNames[i] = names[i];
        }
        // Reapplying the current option fills displayNames from the selected field and refreshes
        // combo models.
        setSelectedOption(selectedOption);
    }

    /**
     * nameBounds must have been set by recalculateWidths before this is called. Results are cached
     * per name and padding. recalculateWidths clears the cache because trimmed results depend on
     * the measured name column.
     */
    public String truncateName(String name, int extraRightPadding) {
        String key = name + "_truncated_by_" + extraRightPadding;
        String value = truncatedCache.get(key);
        if(value == null) {
            value = StringDimensionUtilities.trimToWidth(name, viewer.layout.getNameFont(), (int) nameBounds.getWidth() - extraRightPadding, 0, null);
            truncatedCache.put(key, value);
        }
        return value;
    }

    public String getBaseName(int row) {
        if(row == -1) {
            return "Consensus";
        }
        return names[row];
    }

    public String getDisplayName(int row) {
        if(getEditedName(row) != null) {
            return getEditedName(row);
        }
        return getBaseName(row);
    }

    /**
     * Numbers are added only when truncate is true, there is more than one sequence and the
     * preference is on; row 0 labelled abc becomes "1. abc". Row -1 is always "Consensus" with no
     * number.
     */
    public String getNumberedName(int row, boolean truncate) {
       if(row == -1) {
           return "Consensus";
       }
        String base = displayNames[row];
        if(truncate && viewer.getSequenceCount() > 1) {
            if(viewer.preferences.showSequenceNumbers) {
                base = "" + (row+1) + ". " + base;
            }
        }
        return base;
    }

    /**
     * Trimmed width of the widest measured label; extraWidth holds how much wider the widest
     * untrimmed label would be.
     */
    private int maxNameWidth;
    private boolean hasExtras = false;
    private int extraWidth = 0;

    public boolean hasExtras() {
        return hasExtras;
    }

    public int getExtraWidth() {
        return extraWidth;
    }

    /**
     * Resets the widths, leftInset and the truncation cache. It returns early, with leftInset 0,
     * when the layout is not spaced or when nothing besides a single sequence needs a label.
     * Otherwise it measures row labels and the consensus, complement, translation frame and graph
     * track labels, each trimmed to the preference maximum. From the widest it sets nameBounds and
     * the layout's left inset.
     */
    public void recalculateWidths() {
        int maxSequenceNameWidth = viewer.preferences.maxSequenceNameWidth;

        SequenceViewerLayout layout = viewer.layout;
        SequenceGraphManager graphManager = viewer.graphManager;
        final int sequenceCount = viewer.getSequenceCount();
        viewer.consensusOptions.refresh();
        long start = System.currentTimeMillis();
        maxNameWidth = 0;
        layout.leftInset = 0;
        List<List<SequenceGraphTrack>> graphGroups = graphManager.getGraphGroups();
        namesCalculated = true;
        List<SequenceGraphTrack> tracks = new ArrayList<SequenceGraphTrack>();
        // Only the first track of each group is considered, and only when it is visible and is
        // either not pro-only or the preferences report sandboxed.
        if(viewer.preferences.showGraphs) {
            for (List<SequenceGraphTrack> group : graphGroups) {
                SequenceGraphTrack track = group.get(0);
                if(track.isVisible() && (!track.isProOnly() || viewer.preferences.isSandboxed())) {
                    tracks.add(track);
                }
            }
        }
        hasExtras = false;
        truncatedCache.clear();
        extraWidth = 0;
        if(!layout.isSpaced()) {
            return;
        }
        if(sequenceCount >= 2) {
            hasExtras = true;
        }
        if(tracks.size() >= 1) {
            hasExtras = true;
        }
        if(viewer.layout.isTranslationActive()) {
            hasExtras = true;
        }
        for(SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
            if(viewer.layout.isFrameShown(frame)) {
                hasExtras = true;
            }
        }
        if(!hasExtras) {//don't go through all the names if they are not going to be used
            return;
        } else {
            hasExtras = true;
        }
        int cutoff = 0;
        Font nameFont = layout.getNameFont();
        int maxNumberedWidth = 0;
        for(int i = 0; i<viewer.getSequenceCount(); i++)
        {
            // A row with graphs reserves 18 pixels beside its name, so the name is trimmed to the
            // remaining width.
            int extra = viewer.rowState.graphs.hasGraphsInRow(i) ? 18 : 0;
            String s = getNumberedName(i, true);
            maxNumberedWidth = Math.max(maxNumberedWidth, StringDimensionUtilities.textWidth(s, nameFont) + extra);
            s = StringDimensionUtilities.trimToWidth(s, nameFont, maxSequenceNameWidth - extra, 0, null);
            int width = StringDimensionUtilities.textWidth(s, nameFont) + extra;
            maxNameWidth = Math.max(maxNameWidth, width);

            // cutoff is compared before it is incremented, so this fires on the twelfth row, after
            // that row is measured. With twelve or more rows, the name width becomes the
            // preference maximum instead of measuring the rest.
            if(cutoff++ > 10) {
                maxNameWidth = maxSequenceNameWidth;
                break;
            }
        }
        List<String> other = new ArrayList<String>();
        if(viewer.consensusOptions.isConsensusShown() ) {
            other.add("Consensus");
        }
        if(viewer.layout.isTranslationActive()) {
            other.add(" Complement");
        }
        for(SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
            if(viewer.layout.isFrameShown(frame)) {
                other.add(" " + frame.getNameDisplayedToLeftOfResidues());
            }
        }
        for(String s : other) {
            maxNumberedWidth = Math.max(maxNumberedWidth, StringDimensionUtilities.textWidth(s, nameFont));
            s = StringDimensionUtilities.trimToWidth(s, nameFont, maxSequenceNameWidth, 0, null);
            maxNameWidth = Math.max(maxNameWidth, StringDimensionUtilities.textWidth(s, nameFont));
        }
        for(SequenceGraphTrack track : tracks) {
            String s = track.getLabel();
            int extra = track.getGraph().getScaleBarWidth();
            if(extra > 0) {
                extra += 5; //5 is a magic number.  The room between the start of the name box and the scale bar
            }
            maxNumberedWidth = Math.max(maxNumberedWidth, StringDimensionUtilities.textWidth(s, nameFont) + extra);
            s = StringDimensionUtilities.trimToWidth(s, nameFont, maxSequenceNameWidth - extra, 0, null);
            int width = StringDimensionUtilities.textWidth(s, nameFont) + extra;
            maxNameWidth = Math.max(maxNameWidth, width);
        }
        // How far the widest untrimmed label exceeds the trimmed width, never negative. For an
        // untrimmed width of 240 and a trimmed width of 200 it is 40.
        extraWidth = maxNumberedWidth - maxNameWidth;
        if(extraWidth < 0) {
            extraWidth = 0;
        }
        int height = (int) StringDimensionUtilities.getFontCharacterHeight(nameFont);
        // nameBounds stays null until the first call that gets this far, and getHeight and
        // truncateName depend on it.
        nameBounds = new Rectangle(0, 0, maxNameWidth, height);
        // name width plus a 5 pixel margin on either side
        layout.leftInset = maxNameWidth + 5 + 5;
        long calcTime = System.currentTimeMillis() - start;
        if(calcTime > 50) {
            Logs.temp("took " + calcTime + " milliseconds to calculate sequence names lengths");
        }
    }

    public Rectangle getNameBounds() {
        return nameBounds;
    }

    public int getHeight() {
        return nameBounds.height;
    }

    /**
     * The three per-row arrays move together so names, labels and edits stay aligned with their
     * rows. Each combo model's selected row is then remapped. The remapping assumes the block
     * from..to shifts by distance and the rows it passes over shift the other way by the block
     * size.
     */
    public void moveNames(int from, int to, int distance) {
        ArrayUtilities.move(names, from, to, distance);
        ArrayUtilities.move(displayNames, from, to, distance);
        ArrayUtilities.move(edits, from, to, distance);
        for (NamesComboBoxModel model : comboModels) {
            int index = model.getSelectedIndex();
            int newIndex;
            if(index >= from && index <= to) {
                newIndex = index + distance;
            } else if(distance < 0 && index < from && index >= from + distance) {
                newIndex = index + (to - from + 1);
            } else if(distance > 0 && index > to && index <= to + distance) {
                newIndex = index - (to - from + 1);
            } else {
                newIndex = index;
            }
            model.setSelectedIndex(newIndex);
        }

        notifyComboBoxModels();
    }

    /**
     * List model over all rows whose items are NameIndex wrappers, so the combo box reads display
     * names live. Each new model registers itself for change notifications and starts with row 0
     * selected.
     */
    public class NamesComboBoxModel extends AbstractListModel implements ComboBoxModel {

        public int getSelectedIndex() {
            return selectedItem.index;
        }

        public void setSelectedIndex(int index) {
            // The counter is raised around the change so listeners can tell an update from this
            // code apart from a user choice. Because it is a counter, it stays positive through
            // the nested namesChanged call.
            isProgrammaticallyUpdating++;
            setSelectedItem(new NameIndex(index));
            namesChanged();
            isProgrammaticallyUpdating--;
        }

        private SequenceFields.NameIndex selectedItem = null;

        public NamesComboBoxModel() {
            selectedItem = new NameIndex(0);
            SequenceFields.this.comboModels.add(this);
        }

        public void namesChanged() {
            isProgrammaticallyUpdating++;
            for(ListDataListener listener : getListDataListeners()) {
                // With no sequences the event range is 0 to -1.
                listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize() - 1));
            }
            isProgrammaticallyUpdating--;
        }

        private int isProgrammaticallyUpdating = 0;
        public boolean isProgrammaticallyUpdating() {
            return isProgrammaticallyUpdating > 0;
        }

        /**
         * Callers must pass a NameIndex; any other object fails the cast.
         */
        public void setSelectedItem(Object obj) {
            selectedItem = (NameIndex)obj;
        }

        public Object getSelectedItem() {
            return selectedItem;
        }

        public int getSize() {
            return viewer.getSequenceCount();
        }

        public Object getElementAt(int index) {
            return new NameIndex(index);
        }
    }

    
    private WeakReferenceList<NamesComboBoxModel> comboModels = new WeakReferenceList<NamesComboBoxModel>();

    private void notifyComboBoxModels() {
        for(NamesComboBoxModel model : comboModels) {
            model.namesChanged();
        }
    }

    /**
     * Wraps a row index for the combo box. Equality and hash use only the index, so the fresh
     * wrappers returned by getElementAt match the selected item for the same row.
     */
    private class NameIndex {
        private final int index;

        public NameIndex(int index) {
            this.index = index;
        }

        @Override
        public String toString() {
            return getDisplayName(index);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            final SequenceFields.NameIndex nameIndex = (SequenceFields.NameIndex) obj;

            if (index != nameIndex.index) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return index;
        }
    }
}
