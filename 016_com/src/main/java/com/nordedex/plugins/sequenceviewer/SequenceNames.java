/*
 * Tracks the names of a viewer's sequences and the field and note edits made to them, and measures
 * the width of the name column. setDocuments fills a SparseList with names and resets pending
 * edits. getSequenceName falls back to the viewer's sequence store for entries it lacks, while
 * getName and getValue let a pending edit for the same field code win. applyEditsToDocument later
 * writes edited fields (except the name) and notes back to a document. measure sets maxWidth,
 * padding and nameBounds, which truncateName and getNameBounds read, so it must run before them.
 * Registered combo box models are told to refresh after field edits, moves and reorders.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.plugins.sequenceviewer.annotations.SparseList;
import com.nordedex.plugins.sequenceviewer.editing.ModifyFieldEdit;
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

/**
 * Name collection.
 * Maintains a collection of names as a {@link com.nordedex.plugins.sequenceviewer.annotations.SparseList}.
 */
public final class SequenceNames {

	/**
	 * Shared viewer state that supplies sequence counts, field values, options, fonts and the
	 * sequence store.
	 */
	private SequenceViewerState viewer;
    /**
     * Holds names only for documents that are not ImmutableSequence; null entries are resolved
     * through the sequence store in getSequenceName.
     */
    private SparseList<String> names;
	/**
	 * Keyed by name plus padding; measure clears it because the available width can change.
	 */
	private Map<String, String> truncatedCache = new HashMap<String, String>();

	/**
	 * Set by measure; stays false when the label row is hidden or there is nothing beside a single
	 * sequence to label.
	 */
	private boolean labelsEnabled = false;
	/**
	 * How far the widest untrimmed label exceeds maxWidth, in pixels; measure never leaves it
	 * negative.
	 */
	private int padding = 0;
	/**
	 * Pixel width of the name column after trimming each label to the viewer's maximum name width.
	 */
	private int maxWidth;
	/**
	 * Set by measure from a scan of nucleotide sequences; getLabel strips the reversed suffix only
	 * while it is true.
	 */
	private boolean anyReversed;

	public int getMaxWidth() {
		return maxWidth;
	}

    /**
     * The name field is editable only when the document allows setting sequence names and the
     * viewer is not read-only; with no document it is editable unless read-only.
     */
    public SequenceNames(SequenceViewerState viewer) {
        this.viewer = viewer;
        boolean nameIsEditable = true;
        if (viewer.hasDocument()) {
            nameIsEditable = viewer.getDocument().canSetSequenceNames();
        }
        if(viewer.isReadOnly()) {
            nameIsEditable = false;
        }
        nameDocumentField = DocumentField.createStringField("Name", "The name of the sequence", "name", true, nameIsEditable);
        nameField = new NameField(nameDocumentField);
    }

    /**
     * Fields a user can choose to show beside names, rebuilt by setDocuments with the description
     * field first; the name field itself is not in it. Also used to resolve field codes in
     * applyFieldEdits.
     */
    private List<NameField> nameFields = new ArrayList<NameField>();
    private final DocumentField nameDocumentField;
    private final NameField nameField;
    private final NameField descriptionField = new NameField(DocumentField.DESCRIPTION_FIELD);

    /**
     * Pending edits indexed by sequence; null means no edits yet. It is allocated at the first
     * edit and discarded by setDocuments.
     */
    private SequenceEdits[] edits;

    public NameField getNameField() {
        return nameField;
    }

    public NameField getDescriptionField() {
        return descriptionField;
    }

    /**
     * Returns the index of the sequence with the supplied name or -2 if there are no such sequences.
     */
    public int indexOfName(String name) {
        // -2 is used for "not found" because -1 already means the consensus row in this class. The
        // scan starts at the viewer's first sequence index and compares unedited names, so a name
        // changed only through an edit is not found.
        if (name == null) {
            return -2;
        }
        for (int i = viewer.getFirstSequenceIndex(); i < viewer.getSequenceCount(); i++) {
            if (name.equals(getSequenceName(i))) {
                return i;
            }
        }
        return -2;
    }

    /**
     * Per-sequence pending values keyed by field code, and notes keyed by note type code; a later
     * put with the same key replaces the earlier one.
     */
    private static class SequenceEdits {
        public Map<String, DocumentFieldAndValue> fieldValues = new HashMap<String, DocumentFieldAndValue>();
        public Map<String, DocumentNote> notes = new HashMap<String, DocumentNote>();
    }

    /**
     * Placeholder marking a value whose real DocumentField was not known when the edit was made;
     * applyFieldEdits recognises it by identity and looks the real field up by code.
     */
    private static final DocumentField unknownField = DocumentField.createStringField("UNKOWN_STRING_FIELD", "", "UNKOWN_STRING_FIELD");

    public void applyEdit(ModifyFieldEdit modifyFieldEdit) {
        // The edit carries only a field code, so the value is wrapped with the placeholder field.
        putFieldValue(modifyFieldEdit.sequenceIndex, modifyFieldEdit.fieldName, new DocumentFieldAndValue(unknownField, modifyFieldEdit.newValue));
    }

    public void setFieldValue(int sequenceIndex, DocumentFieldAndValue fieldAndValue) {
        putFieldValue(sequenceIndex, fieldAndValue.getField().getCode(), fieldAndValue);
    }

    private void putFieldValue(int sequenceIndex, String fieldName, DocumentFieldAndValue fieldAndValue) {
        // Locked sequences accept edits only to the name field; every other edit to them is
        // dropped without notifying the combo models.
        if(!nameField.getName().equals(fieldName) && viewer.isSequenceLocked(sequenceIndex)) {
            return;
        }
        getEdits(sequenceIndex).fieldValues.put(fieldName, fieldAndValue);
        fireNamesChanged();
    }

    /**
     * Unlike field edits, notes are stored even for locked sequences and no change is fired.
     */
    public void putNote(int sequenceIndex, DocumentNote note) {
        getEdits(sequenceIndex).notes.put(note.getNoteTypeCode(), note);
    }

    /**
     * The array is sized to the sequence count at the first edit, so sequenceIndex must be below
     * that count.
     */
    private SequenceEdits getEdits(int sequenceIndex) {
        if(edits == null) {
            edits = new SequenceEdits[viewer.getSequenceCount()];
        }
        if(edits[sequenceIndex] == null) {
            edits[sequenceIndex] = new SequenceEdits();
        }
        return edits[sequenceIndex];
    }

    /**
     * Returns the edited name, "Consensus" for index -1, or null when the sequence has no pending
     * name edit.
     */
    public String getStoredName(int i) {
        if(i == -1) {
            return "Consensus";
        }
        if(edits == null || edits[i] == null) {
            return null;
        }
        DocumentFieldAndValue nameFieldValAndVal = edits[i].fieldValues.get(nameDocumentField.getCode());
        if(nameFieldValAndVal == null) {
            return null;
        }
        return nameFieldValAndVal.getValue().toString();
    }

    /**
     * Reverses the current, possibly edited, name and records it as an ordinary name edit, so it
     * is allowed on locked sequences and refreshes the combo models.
     */
    public void reverseSequenceName(int index) {
        String reversedName = SequenceExtractionUtilities.getReversedSequenceName(getName(index));
        applyEdit(new ModifyFieldEdit(index, nameDocumentField.getCode(), reversedName));
    }

    /**
     * Saves any edits made to the supplied sequence to the document.
     *
     * @param document the document to apply the edits to
     * @param sequenceIndex the index of the document's sequence
     * @return true if any edits were made to the document
     */
    public boolean applyEditsToDocument(AnnotatedPluginDocument document, int sequenceIndex) {
        // With no edits at all the document is left untouched and false is returned.
        if(edits == null) {
            return false;
        }
        SequenceEdits edit = edits[sequenceIndex];
        boolean editsMade = false;
        if(edit != null) {
            if(applyFieldEdits(document, edit)) {
                editsMade = true;
            }
            if(applyNoteEdits(document, edit)) {
                editsMade = true;
            }
        }
        return editsMade;
    }

    /**
     * Placeholder-typed values are resolved by code, first against the document's extended
     * displayable fields and then against nameFields. Values that still cannot be resolved are
     * dropped and do not count as edits.
     */
    private boolean applyFieldEdits(AnnotatedPluginDocument document, SequenceEdits edit) {
        // Holds the name field's code, not a field and value pair.
        String nameFieldAndValue = nameDocumentField.getCode();

        boolean editsMade = false;
        for(Map.Entry<String, DocumentFieldAndValue> fieldValueEntry : edit.fieldValues.entrySet()) {
            if(fieldValueEntry.getKey().equals(nameFieldAndValue)) {
                // The name is not written to the document here.
                continue;
            }
            DocumentFieldAndValue fieldValue = fieldValueEntry.getValue();
            DocumentField documentField = fieldValue.getField();
            if(documentField == unknownField) {
                for(DocumentField field : document.getExtendedDisplayableFields()) {
                    if(field.getCode().equals(fieldValueEntry.getKey())) {
                        documentField = field;
                        break;
                    }
                }
                if(documentField == unknownField) {
                    for(NameField nameField : nameFields) {
                        if(nameField.getName().equals(fieldValueEntry.getKey())) {
                            documentField = nameField.getDocumentField();
                            break;
                        }
                    }
                }
            }
            if(documentField != unknownField) {
                document.setFieldValue(documentField, fieldValue.getValue());
                editsMade = true;
            }
        }
        return editsMade;
    }

    /**
     * Notes are fetched in editable form, all pending notes are set, and they are saved once;
     * returns false without touching the document when there are none.
     */
    private boolean applyNoteEdits(AnnotatedPluginDocument document, SequenceEdits edit) {
        Collection<DocumentNote> notesToSet = edit.notes.values();
        if(!notesToSet.isEmpty()) {
            AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
            for(DocumentNote note : notesToSet) {
                notes.setNote(note);
            }
            notes.saveNotes();
            return true;
        }
        return false;
    }

    /**
     * Option value whose name is the field code and whose label is the field name, used to pick
     * which field is shown beside sequence names.
     */
    public static class NameField extends Options.OptionValue {
        private final DocumentField documentField;

        public NameField(DocumentField documentField) {
            super(documentField.getCode(), documentField.getName(), getDescription(documentField));
            this.documentField = documentField;
        }

        /**
         * Shortens the description so that name plus description fit in 80 characters. For
         * example, a 10-character name and a 75-character description total 85, so the first 70
         * characters are kept and "..." is added. A name of 80 characters or more leaves only
         * "...".
         */
        public static String getDescription(DocumentField documentField) {
            String description = documentField.getDescription();
            int descriptionCutoff = 80;
            int nameLength = documentField.getName().length();
            if(description.length() + nameLength > descriptionCutoff) {
                description = description.substring(0, Math.max(0, descriptionCutoff - nameLength)) + "...";
            }
            return description;
        }

        public DocumentField getDocumentField() {
            return documentField;
        }
    }

    /**
     * Returns the live list that setDocuments rebuilds, not a copy.
     */
    public List<NameField> getNameFields() {
        return nameFields;
    }

    public void refresh() {
        fireNamesChanged();
    }

    /**
     * Builds the label from the show-names and show-field options. With both on, "seq1" and value
     * "Ab" give "seq1 (Ab)", and an empty value leaves "seq1". With only the field shown, a null
     * value gives "-". With both off the result is null.
     */
    private String getDisplayName(int index) {
        String label = null;
        if((Boolean)viewer.controls.properties.showNames.getValue()) {
            label = getName(index);
        }
        if((Boolean) viewer.controls.properties.showField.getValue()) {
            Object value = getValue(index, (NameField) viewer.controls.properties.fieldToShow.getValue());
            if (label != null) {
                if (value != null && value.toString().length() > 0) {
                    label += " (" + value.toString() + ')';
                }
            } else {
                if (value == null) {
                    label = "-";
                } else {
                    label = value.toString();
                }
            }

        }
        return label;
    }

    /**
     * Starts from the unedited sequence name when the requested field is this instance's name
     * field (compared by identity), otherwise from the viewer's stored field value. A pending edit
     * for the same field code then overrides either.
     */
    public Object getValue(int index, NameField nameField) {
        String fieldName = nameField.getName();
        Object value;
        if(nameField == this.nameField) {
            value = getSequenceName(index);
        } else {
            value = viewer.getFieldValue(index, fieldName);
        }
        if(edits != null && edits[index] != null) {
            DocumentFieldAndValue fieldAndValue = edits[index].fieldValues.get(fieldName);
            if(fieldAndValue != null) {
                value = fieldAndValue.getValue();
            }
        }
        return value;
    }

    /**
     * Discards every pending edit and rebuilds both the name list and the selectable field list
     * from the given documents.
     */
    void setDocuments(List<SequenceDocument> documents) {
        int numberOfSequences = documents.size();
        names = new SparseList<String>(numberOfSequences);
        edits = null;

        // Update the list of available fields
        nameFields.clear();
        nameFields.add(descriptionField);
        Set<DocumentField> addedFields = new HashSet<DocumentField>();
        for(int i=0; i<numberOfSequences; i++) {
            SequenceDocument document = documents.get(i);
            // Names of ImmutableSequence documents are not copied; getSequenceName reads them from
            // the sequence store when asked.
            if(!(document instanceof ImmutableSequence)) {
                names.set(i, document.getName());
            }
            // Fields are collected across all sequences; duplicates are skipped by DocumentField
            // equality, so the first sequence that has a field fixes its place in the list.
            List<DocumentField> docFields = viewer.getDisplayableFields2(i);
            if(docFields != null) {
                for(DocumentField docField : docFields) {
                    String code = docField.getCode();
                    if(code.equals("document_size") || code.equals(DocumentField.SEQUENCE_LENGTH.getCode())|| code.equals(
                            DocumentField.FIRST_SEQUENCE_RESIDUES.getCode())|| code.equals(DocumentField.NAME_FIELD.getCode()) || code.equals(DocumentField.DESCRIPTION_FIELD.getCode())) {
                        // Skip the size, length, residues, name and description fields
                        continue;
                    }
                    if(addedFields.contains(docField)) {
                        continue;
                    }
                    addedFields.add(docField);
                    nameFields.add(new NameField(docField));
                }
            }
        }
    }

    public void resetName(int seqNumber) {
        // Writes the unedited name back into the name list; pending edits are not cleared.
        names.set(seqNumber, getSequenceName(seqNumber));
    }

    /**
     * Relies on measure having set nameBounds. The available width is the name column width minus
     * the given padding, and each result is cached under the name and padding until the next
     * measure.
     */
    public String truncateName(String name, int padding) {
        String cacheKey = name + "_truncated_by_" + padding;
        String truncatedName = truncatedCache.get(cacheKey);
        if(truncatedName == null) {
            truncatedName = StringDimensionUtilities.trimToWidth(name, viewer.viewportModel.getSequenceNameFont(), (int)nameBounds.getWidth() - padding, 0, null);
            truncatedCache.put(cacheKey, truncatedName);
        }
        return truncatedName;
    }

    /**
     * Resolution order is consensus, then the explicitly stored name, then the sequence store;
     * pending edits are ignored here.
     */
    public String getSequenceName(int i) {
        if(i == -1) {
            return "Consensus";
        }
        String name = names.get(i);
        if(name != null) {
            return name;
        }
        ImmutableSequence sequence = viewer.sequenceStore.getSequence(i);
        if(sequence != null) {
            return sequence.getName();
        }

        assert(false);
        return null;
    }

    /**
     * A pending name edit takes precedence over the stored or sequence-store name.
     */
    public String getName(int i) {
        if(getStoredName(i) != null) {
            return getStoredName(i);
        }
        return getSequenceName(i);
    }

    /**
     * A sequence in the store answers from its own reversed flag; otherwise the name, including
     * any edit, is checked for the " (reversed)" suffix.
     */
    public boolean isReversed(int index) {
        ImmutableSequence sequence = viewer.sequenceStore.getSequence(index);
        if(sequence != null) {
            return sequence.isReversed();
        }
        String name = getName(index);
        return name.endsWith(" (reversed)");
    }

    /**
     * With forMeasurements, more than one sequence and sequence numbers switched on, a 1-based
     * number is prefixed: index 2 with label "abc" gives "3. abc", and an empty label gives "3".
     * The reversed suffix is then stripped when any sequence is reversed and labels are shown.
     */
    public String getLabel(int i, boolean forMeasurements) {
        if(i == -1) {
            return "Consensus";
        }
        String label;
        if(viewer.viewportModel.shouldShowAnyLabel()) {
            label = getDisplayName(i);
        } else {
            label = "";
        }

        if(forMeasurements && viewer.getSequenceCount() > 1 && (Boolean) viewer.controls.properties.showSequenceNumbers.getValue()){
            if(label.length() > 0) {
                label = "" + (i+1) + ". " + label;
            } else {
                label = "" + (i+1);
            }
        }

        if(isAnyReversed() && viewer.viewportModel.shouldShowAnyLabel() && label.endsWith(" (reversed)")) {
            label = label.substring(0, label.length() - " (reversed)".length());
        }
        return label;
    }

    public boolean isLabelsEnabled() {
        return labelsEnabled;
    }

    public int getPadding() {
        return padding;
    }

    /**
     * Recomputes labelsEnabled, anyReversed, maxWidth, padding, nameBounds and the name column
     * padding. It returns early, leaving the reset values, when the label row is hidden or when
     * there is only one sequence and no graph, complement or translation row to label.
     */
    public void measure() {
        final int maxNameWidth = this.viewer.stats.maximumSequenceNamePixelWidth;
        SequenceLayout display = this.viewer.viewportModel;
        ViewerPreferences stats = this.viewer.stats;
        SequenceGraphCollection viewModel = this.viewer.viewModel;
        final int length = this.viewer.getSequenceCount();

        // Invalidate the consensus when we remeasure.
        this.viewer.consensus.invalidate();

        final long millis = System.currentTimeMillis();
        maxWidth = 0;
        display.nameColumnPadding = 0;
        final List<List<SequenceGraph2>> groupedGraphs = viewModel.getGraphGroups();
        List<SequenceGraph2> allVisibleGraphs = new ArrayList<SequenceGraph2>();
        // Only the first graph of each group is considered; it counts when visible and either
        // unlocked or the preferences are restricted.
        if (((Boolean) this.viewer.controls.graphs.showGraphs.getValue()).booleanValue()) {
            for(List<SequenceGraph2> group : groupedGraphs) {
                SequenceGraph2 graph = (SequenceGraph2) group.get(0);
                if (graph.isVisible() && (!graph.isLocked() || stats.isRestricted())) {
                    allVisibleGraphs.add(graph);
                }
            }
        }
        // These are reset before the early returns so a hidden label row leaves labels disabled,
        // padding zero and an empty truncation cache.
        labelsEnabled = false;
        truncatedCache.clear();
        padding = 0;
        if (! display.shouldShowLabelRow()) {
            return;
        }
        if (length >= 2) {
            labelsEnabled = true;
        }
        if (allVisibleGraphs.size() >= 1) {
            labelsEnabled = true;
        }
        if (this.viewer.viewportModel.isComplementShown()) {
            labelsEnabled = true;
        }
        for(SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
            if(this.viewer.viewportModel.isTranslationShown(frame)) {
                labelsEnabled = true;
            }
        }
        if (!labelsEnabled) {
            return;//then stop measuring
        } else {
            labelsEnabled = true;
        }
        int n = 0;
        final Font font = display.getSequenceNameFont();
        int leftPadding = 0;
        int width;

        anyReversed = false;
        // Only nucleotide sequences are scanned; the loop stops at the first reversed sequence or
        // once index 10000 has been checked.
        if (this.viewer.isNucleotide()) {
            for (int index = 0; index < this.viewer.getSequenceCount(); ++index) {
                if(this.isReversed(index)) {
                    anyReversed = true;
                    break;
                }
                if (index >= 10000) {
                    break;
                }
            }
        }
        // leftPadding tracks the untrimmed label width plus its indent, while maxWidth uses the
        // label trimmed to the maximum name width.
        for (int index = 0; index < this.viewer.getSequenceCount(); ++index) {
            final int indent = this.viewer.sequencePainter.viewportModel.getSpaceCount(index);
            String name = this.getLabel(index, true);
            leftPadding = Math.max(leftPadding, StringDimensionUtilities.textWidth(name, font) + indent);
            width = StringDimensionUtilities.textWidth(StringDimensionUtilities.trimToWidth(name, font, maxNameWidth - indent, 0, null), font) + indent;
            maxWidth = Math.max(maxWidth, width);
            // n is tested before it is incremented, so rows 0 through 11 are measured; with more
            // than 11 sequences the loop stops there and the column takes the full maximum width.
            if(n++ > 10) {
                // only the first rows are measured; beyond that the maximum column width is assumed
                maxWidth = maxNameWidth;
                break;
            }
        }
        // The leading spaces in the complement and translation labels are measured as part of the
        // text.
        List<String> names = new ArrayList<String>();
        if(this.viewer.consensus.isShown()) {
            names.add("Consensus");
        }
        if(this.viewer.viewportModel.isComplementShown()) {
            names.add(" Complement");
        }
        for(SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
            if(this.viewer.viewportModel.isTranslationShown(frame)) {
                names.add(" " + frame.getNameDisplayedToLeftOfResidues());
            }
        }
        for(String name : names) {
            leftPadding = Math.max(leftPadding, StringDimensionUtilities.textWidth(name, font));
            width = StringDimensionUtilities.textWidth(StringDimensionUtilities.trimToWidth(name, font, maxNameWidth, 0, null), font);
            maxWidth = Math.max(maxWidth, width);
        }
        for (SequenceGraph2 graph : allVisibleGraphs) {
            final String name = graph.getLabel();
            final int indent = graph.getScaleBar().getScaleBarWidth();
            // A non-zero scale bar width gets a further 5 pixel gap before the label.
            int rightIndent = (indent > 0) ? (indent + 5) : indent;
            leftPadding = Math.max(leftPadding, StringDimensionUtilities.textWidth(name, font) + rightIndent);
            width = StringDimensionUtilities.textWidth(StringDimensionUtilities.trimToWidth(name, font, maxNameWidth - rightIndent, 0, null), font) + rightIndent;
            maxWidth = Math.max(maxWidth, width);
        }
        // For example, leftPadding 180 and maxWidth 150 give padding 30; if every label fits, the
        // negative difference is clamped to 0.
        this.padding = leftPadding - maxWidth;
        if (this.padding < 0) {
            this.padding = 0;
        }

        int titleNameHeight = (int) StringDimensionUtilities.getFontCharacterHeight(font);
        nameBounds = new Rectangle(0, 0, maxWidth, titleNameHeight);

        int horizontalPadding = 5;
        // Adds 5 pixels plus horizontalPadding to the column width, so a maxWidth of 150 gives
        // 160.
        display.nameColumnPadding = maxWidth + 5 + horizontalPadding;

        if (System.currentTimeMillis() - millis > 50L) {
            this.viewer.getClass();
        }

    }

    public boolean isAnyReversed() {
        return anyReversed;
    }

    /**
     * Null until measure runs past its early returns; getNameHeight and truncateName read it.
     */
    private Rectangle nameBounds;
	public Rectangle getNameBounds() {
		return nameBounds;
	}

	public int getNameHeight() {
		return nameBounds.height;
	}

    /**
     * Moves the block from..to by direction in both the names and the edits, then remaps each
     * combo selection. For example, with from 2, to 4 and direction -1, selection 3 becomes 2 and
     * selection 1, which the block jumps over, becomes 1 + 3 = 4.
     */
    public void moveItems(int from, int to, int direction) {
        names.move(from, to, direction);
        ArrayUtilities.move(edits, from, to, direction);

        for(NamesComboBoxModel comboBoxModel : comboBoxModels) {
            int selectedIndex = comboBoxModel.getSelectedIndex();

            int toSetIndex;
            if (selectedIndex >= from && selectedIndex <= to) {
                toSetIndex = selectedIndex + direction;
            } else if (direction < 0 && selectedIndex < from && selectedIndex >= from + direction) {
                toSetIndex = selectedIndex + (to - from + 1);
            } else if (direction > 0 && selectedIndex > to && selectedIndex <= to + direction) {
                toSetIndex = selectedIndex - (to - from + 1);
            } else {
                toSetIndex = selectedIndex;
            }
            comboBoxModel.setSelectedIndex(toSetIndex);
        }

        fireNamesChanged();
    }

    /**
     * reverseNewOrder is read as old index to new index, so each non-negative combo selection
     * follows its sequence to the new position.
     */
    public void reorderItems(int[] newOrder, int[] reverseNewOrder) {
        names.reorder(newOrder, reverseNewOrder);
        ArrayUtilities.reorder(edits, newOrder);

        for(NamesComboBoxModel comboBoxModel : comboBoxModels) {
            int selectedIndex = comboBoxModel.getSelectedIndex();
            if(selectedIndex >= 0) {
                comboBoxModel.setSelectedIndex(reverseNewOrder[selectedIndex]);
            }
        }

        fireNamesChanged();
    }

    public void removeName(int sequenceIndex) {
        names.setLength(sequenceIndex);
    }

    /**
     * Models add themselves here in their constructor; fireNamesChanged walks this list.
     */
    private WeakReferenceList<NamesComboBoxModel> comboBoxModels = new WeakReferenceList<NamesComboBoxModel>();

    private void fireNamesChanged() {
        for(NamesComboBoxModel comboBoxModel : comboBoxModels) {
            comboBoxModel.namesChanged();
        }
    }

    /**
     * Combo entry identified only by sequence index; toString looks up the current name, including
     * edits, each time it is displayed, and equality and hash use the index alone.
     */
    private class NameItem {
		private final int index;
		public NameItem(int index) {
			this.index = index;
		}

		public String toString() {
			return getName(index);
		}

		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			NameItem nameItem = (NameItem) o;

			if (index != nameItem.index) return false;

			return true;
		}

		public int hashCode() {
			return index;
		}
	}

	/**
	 * Combo Box Model for a combo box showing all the names.
	 */
	public class NamesComboBoxModel extends AbstractListModel implements ComboBoxModel {

		public int getSelectedIndex() {
			return selectedItem.index;
		}

		/**
		 * The counter stays raised while the selection is set and the change event fires, so
		 * listeners can use isProgrammaticallyUpdating to tell this apart from a user selection; a
		 * counter is used because namesChanged raises it again inside this call.
		 */
		public void setSelectedIndex(int toSetIndex) {
			isProgrammaticallyUpdating++;
			setSelectedItem(new NameItem(toSetIndex));
			namesChanged();
			isProgrammaticallyUpdating--;
		}

        /**
         * Starts with index 0 selected and registers the model so it receives later name changes.
         */
        public NamesComboBoxModel() {
            selectedItem = new NameItem(0);
            comboBoxModels.add(this);
        }

        private NameItem selectedItem = null;
		private int isProgrammaticallyUpdating = 0;

		/**
		 * Call to fire off a content changed event. Basically this means that all the names have changed and therefore
		 * the display needs to be updated.
		 */
		public void namesChanged() {
			// Reports the whole range 0 to size - 1 as changed; with no sequences the end index is
			// -1.
			isProgrammaticallyUpdating++;
			ListDataListener[] listDataListeners = getListDataListeners();
			for (ListDataListener listDataListener : listDataListeners) {
				listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize() - 1));
			}
			isProgrammaticallyUpdating--;
		}

		public boolean isProgrammaticallyUpdating() {
			return isProgrammaticallyUpdating > 0;
		}

		/**
		 * Accepts only NameItem values and fires no event itself.
		 */
		public void setSelectedItem(Object anItem) {
			selectedItem = (NameItem) anItem;
		}

		public Object getSelectedItem() {
			return selectedItem;
		}

		/**
		 * Read live from the viewer, so the size follows added or removed sequences without
		 * rebuilding the model.
		 */
		public int getSize() {
			return viewer.getSequenceCount();
		}

		/**
		 * A new item is built on each call; because equality is by index, it matches the selected
		 * item for the same sequence.
		 */
		public Object getElementAt(int index) {
			return new NameItem(index);
		}
	}

}
