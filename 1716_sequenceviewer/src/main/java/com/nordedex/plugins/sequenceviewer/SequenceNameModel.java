/*
 * Keeps the per-row naming and label state for a sequence viewer. It resolves each row's name from
 * a cached document name, a pending edit or the underlying sequence, and builds the text label
 * drawn beside each row. Field edits and notes wait in a lazily created array of per-row maps
 * until applyRowToDocument writes them to a document, resolving bare field codes against that
 * document's displayable fields or the collected field options. setDocuments must run first, since
 * it creates the name cache that name lookups, moves and removals use, and recalculateWidths sets
 * the bounds that getTruncatedName and getHeight read.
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
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.plugins.sequenceviewer.annotations.IndexedList;
import com.nordedex.plugins.sequenceviewer.editing.SequenceEdit;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.TextUtilities;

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
 * Each instance serves the one viewer passed to its constructor and reads that viewer's options,
 * view settings, layout and sequences directly.
 */
public final class SequenceNameModel{

    private SequenceViewer model;
    /**
     * Row names copied from documents that are not ImmutableSequence; a null entry makes
     * getSequenceName fall back to the document or sequence. Null until setDocuments runs.
     */
    private IndexedList<String> nameCache;
    /**
     * Keyed by name plus pixel reduction, and cleared on every recalculateWidths because the
     * result depends on the current font and bounds.
     */
    private Map<String, String> truncatedCache = new HashMap<String, String>();
    private boolean hasLabels = false;
    /**
     * How far the widest full-length label exceeds maxWidth, in pixels and never below zero;
     * updateWidthForName can raise it later.
     */
    private int labelWidth = 0;
    /**
     * Set by recalculateWidths from a scan of the leading rows; getLabel uses it to decide whether
     * to strip the reversed suffix.
     */
    private boolean anyReversed;
    /**
     * Widest label after truncation to the viewer's maximum label width, in pixels; this is what
     * sizes the label area.
     */
    private int maxWidth;

    public int getMaxWidth() {
        return maxWidth;
    }

    /**
     * Names are editable only when the sequence list (if there is one) allows setting names and
     * the viewer is not read-only.
     */
    public SequenceNameModel(SequenceViewer model) {
        this.model = model;
        boolean nameIsEditable = true;
        if(model.hasSequenceList()) {
            nameIsEditable &= model.getSequenceList().canSetSequenceNames();
        }
        if(model.isReadOnly()) {
            nameIsEditable = false;
        }
        // Its code is the key under which name edits are stored in each Row, and nameOption
        // exposes the same code as its name.
        nameField = DocumentField.createStringField("Name", "The name of the sequence", "name", true, nameIsEditable);
        nameOption = new NameField(nameField);
    }
    /**
     * Rebuilt by setDocuments, with the description option always at index 0.
     */
    private List<NameField> fieldOptions = new ArrayList<NameField>();
    private final DocumentField nameField;
    private final NameField nameOption;
    private final NameField descriptionOption = new NameField(DocumentField.DESCRIPTION_FIELD);

    /**
     * Get the option which represents the name field.
     * @return The name field option.
     */
    public NameField getNameOption() {
        return nameOption;
    }

    /**
     * Get the option which represents the description field.
     * @return The description field option.
     */
    public NameField getDescriptionOption() {
        return descriptionOption;
    }

    /**
     * Linear search that returns the first matching row, so duplicate names resolve to the lowest
     * index. A miss or a null name gives -2, which stays distinct from -1, the index the name
     * methods treat as the consensus row.
     */
    public int indexOfName(String name) {
        if(name == null) {
            return -2;
        }
        for (int row = model.getFirstRowIndex(); row < model.getRowCount(); row++) {
            if (name.equals(getSequenceName(row))) {
                return row;
            }
        }
        return -2;
    }

    /**
     * Pending per-row changes: field values keyed by field code and notes keyed by note type code,
     * so a later put with the same key replaces the earlier one.
     */
    private static class Row {
        public Map<String, DocumentFieldAndValue> fieldValues = new HashMap<String, DocumentFieldAndValue>();
        public Map<String, DocumentNote> notes = new HashMap<String, DocumentNote>();
    }

    /**
     * Created on the first write, sized to the row count at that moment; an entry stays null until
     * its row is edited or given a note.
     */
    private Row[] rows;
    /**
     * Null until recalculateWidths gets past its checks for whether labels are shown.
     */
    private Rectangle bounds;

    /**
     * An edit carries only a field code, so the value is wrapped with the placeholder field;
     * applyFields later swaps in the real field when it can resolve the code.
     */
    public void applyEdit(SequenceEdit edit) {
        putFieldValue(edit.row, edit.fieldCode, new DocumentFieldAndValue(unknownField, edit.value));
    }

    public void setFieldValue(int row, DocumentFieldAndValue fieldValue) {
        putFieldValue(row, fieldValue.getField().getCode(), fieldValue);
    }

    /**
     * On a locked row every field is refused except the name field, whose code equals nameOption's
     * name. Each accepted value notifies the combo models.
     */
    private void putFieldValue(int row, String code, DocumentFieldAndValue value) {
        if(!nameOption.getName().equals(code) && model.isRowLocked(row)) {
            return;
        }
        getRow(row).fieldValues.put(code, value);
        notifyNamesChanged();
    }

    /**
     * Unlike field values, notes skip the lock check and send no combo notification.
     */
    public void addNote(int row, DocumentNote note) {
        getRow(row).notes.put(note.getNoteTypeCode(), note);
    }

    /**
     * The array keeps its first size, so row must be below the row count that held when it was
     * created.
     */
    private Row getRow(int row) {
        if(rows == null) {
            rows = new Row[model.getRowCount()];
        }
        if(rows[row] == null) {
            rows[row] = new Row();
        }
        return rows[row];
    }

    /**
     * Marker compared by identity in applyFields to spot values whose real field is not yet known.
     */
    private static final DocumentField unknownField = DocumentField.createStringField("UNKOWN_STRING_FIELD", "", "UNKOWN_STRING_FIELD");

    /**
     * Returns only a pending name edit, or null when the row has none; -1 yields the fixed
     * consensus label.
     */
    public String getStoredName(int contigRow) {
        if(contigRow == -1) {
            return "Consensus";
        }
        if(rows != null && rows[contigRow] != null) {
            DocumentFieldAndValue documentFieldAndValue = rows[contigRow].fieldValues.get(nameField.getCode());
            if(documentFieldAndValue != null) {
                return documentFieldAndValue.getValue().toString();
            }
        }
        return null;
    }

    /**
     * Built from the current display name, so a row reversed twice works on the name stored by the
     * first call. It goes through applyEdit with the name code, so the row lock does not block it.
     */
    public void reverseName(int row) {
        String newName = SequenceExtractionUtilities.getReversedSequenceName(getDisplayName(row));
        String code = nameField.getCode();
        SequenceEdit edit = new SequenceEdit(row, code, newName);
        applyEdit(edit);
    }

    /**
     * @param adoc
     * @param row
     * @return true iff the document was changed
     */
    public boolean applyRowToDocument(AnnotatedPluginDocument adoc, int row) {
        // No row has ever been edited, so there is nothing to write.
        if(rows == null) {
            return false;
        }
        Row rowIngo = rows[row];
        boolean changed = false;
        if(rowIngo != null) {
            if(applyFields(adoc, rowIngo)) {
                changed = true;
            }
            if(applyNotes(adoc, rowIngo)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Writes every pending value except the name, which this method never sets. A value whose code
     * matches neither a displayable field of the document nor any field option is dropped and does
     * not count as a change.
     */
    private boolean applyFields(AnnotatedPluginDocument adoc, Row row) {
        String nameFieldCode = nameField.getCode();
        boolean changed = false;
        for (Map.Entry<String, DocumentFieldAndValue> fieldAndValue : row.fieldValues.entrySet()) {
            String fieldCode = fieldAndValue.getKey();
            if(fieldCode.equals(nameFieldCode)) {
                continue;
            }
            DocumentFieldAndValue value = fieldAndValue.getValue();
            DocumentField field = value.getField();
            if(field == unknownField) {

                // First choice is the target document's own field with the same code, since that
                // is the field the document displays.
                List<DocumentField> fields = adoc.getExtendedDisplayableFields();
                for (DocumentField newField : fields) {
                    if(newField.getCode().equals(fieldCode)) {
                        field = newField;
                        break;
                    }
                }
                if(field == unknownField) {
                    // NameField names are field codes (see its constructor), so this matches an
                    // option collected from any row by setDocuments.
                    for (NameField option : fieldOptions) {
                        if(option.getName().equals(fieldCode)) {
                            field = option.getField();
                            break;
                        }
                    }
                }

            }
            if(field != unknownField) {
                adoc.setFieldValue(field, value.getValue());
                changed = true;
            }

        }
        return changed;
    }

    /**
     * Sets all pending notes and then saves once; returns true whenever there was at least one
     * note, whether or not it differed from what the document held.
     */
    private boolean applyNotes(AnnotatedPluginDocument adoc, Row row) {
        Collection<DocumentNote> notes = row.notes.values();
        if(!notes.isEmpty()) {
            AnnotatedPluginDocument.DocumentNotes documentNotes = adoc.getDocumentNotes(true);
            for (DocumentNote documentNote : notes) {
                documentNotes.setNote(documentNote);
            }
            documentNotes.saveNotes();
            return true;
        }
        return false;
    }

    /**
     * An option value whose name is the field's code, whose label is the field's name, and whose
     * description is cut to fit beside that label.
     */
    public static class NameField extends Options.OptionValue{
        private final DocumentField field;

        public NameField(DocumentField docField) {
            super(docField.getCode(), docField.getName(), truncatedDescription(docField));
            this.field = docField;
        }

        /**
         * Name length plus description is capped at 80 characters. For example, a 10-character
         * name with a 75-character description gives 85 > 80, so the first 70 characters are kept
         * and "..." is appended. A name of 80 characters or more leaves only "...". A null
         * description gives the empty string.
         */
        public static String truncatedDescription(DocumentField docField) {
            final String description = docField.getDescription();
            if(description == null) {
                return "";
            }
            int maxLength = 80;
            int length = docField.getName().length();
            if(description.length() + length > maxLength) {
                return  description.substring(0, Math.max(0, maxLength - length)) + "...";
            }
            return description;
        }

        public DocumentField getField() {
            return field;
        }
    }

    /**
     * Gets a list of all fields that have at least one value. The list will not contain duplicates.
     *
     * @return the field options
     */
    public List<NameField> getFieldOptions() {
        // Returns the live list itself, which setDocuments clears and refills in place.
        return fieldOptions;
    }

    public void refreshComboBoxes() {
        notifyNamesChanged();
    }


    /**
     * With both options on, the result is the name plus the value in parentheses, the value being
     * omitted when null or empty. With only the field option on, it is the value, or "-" when
     * null. With neither on, it is null.
     */
    private String getRowLabel(int row) {
        String rowLabel = null;
        if((Boolean) model.options.nameOptions.showNameOption.getValue()) {
            rowLabel = getDisplayName(row);
        }
        if((Boolean) model.options.nameOptions.showFieldOption.getValue()) {
            NameField field = (NameField) model.options.nameOptions.fieldOption.getValue();
            Object value = getValueFor(row, field);
            if(rowLabel != null) {
                if(value != null && value.toString().length() > 0) {
                    rowLabel += " (" + value.toString() + ")";
                }
            }
            else {
                // An empty non-null value shows as an empty label; only null becomes "-".
                if(value == null) {
                    rowLabel = "-";
                }
                else {
                    rowLabel = value.toString();
                }
            }
        }
        return rowLabel;
    }

    /**
     * A stored edit under the option's code overrides the viewer's value, so a pending rename also
     * wins over getSequenceName for the name option.
     */
    public Object getValueFor(int row, NameField field) {
        String code = field.getName();
        Object value;
        if(field == nameOption) {
            value = getSequenceName(row);
        }
        else {
            value = model.getFieldValue(row, code);
        }

        if(rows != null && rows[row] != null) {
            DocumentFieldAndValue dfv = rows[row].fieldValues.get(code);
            if(dfv != null) {
                value = dfv.getValue();
            }
        }
        return value;
    }


    /**
     * Recreates the name cache at the new size. With clearRows false, pending edits stay attached
     * to their row indices.
     */
    void setDocuments(List<SequenceDocument> docs, boolean clearRows) {
        int length = docs.size();
        nameCache = new IndexedList<String>(length);
        if(clearRows) {
            rows = null;
        }
        fieldOptions.clear();
        fieldOptions.add(descriptionOption);

        Set<DocumentField> duplicatesCheck = new HashSet<DocumentField>();

        // For a viewer with a parent this stops early, leaving the name cache empty and only the
        // description option, so names come from the document fallbacks.
        if(model.getParentViewer() != null) {
            return;
        }
        for (int row = 0; row < length; row++) {
            SequenceDocument doc = docs.get(row);

            // ImmutableSequence rows are left uncached so getSequenceName asks the sequence
            // object, whose name can differ from the document's.
            if(!(doc instanceof ImmutableSequence)) {
                nameCache.set(row, doc.getName());
            }

            List<DocumentField> fields = model.getDisplayableFields(row);
            if(fields != null) {
                for (DocumentField field : fields) {
                    String code = field.getCode();
                    // Size, length, leading residues, name and description are not offered;
                    // description is already first in the list.
                    if(code.equals("document_size")) {
                        continue;
                    }
                    if(code.equals(DocumentField.SEQUENCE_LENGTH.getCode()) || code.equals(DocumentField.FIRST_SEQUENCE_RESIDUES.getCode())) {
                        continue;
                    }

                    if(code.equals(DocumentField.NAME_FIELD.getCode())) {
                        continue;
                    }
                    if(code.equals(DocumentField.DESCRIPTION_FIELD.getCode())) {
                        continue;
                    }
                    // Set membership uses DocumentField equality, so a field shown by many rows is
                    // added once, in order of first appearance.
                    if(duplicatesCheck.contains(field)) {
                        continue;
                    }
                    duplicatesCheck.add(field);
                    fieldOptions.add(new NameField(field));
                }

            }
        }
    }

    /**
     * Caches whatever getSequenceName resolves now, which for an uncached row fixes the fallback
     * name in place. This ignores any stored name edit.
     */
    public void refreshName(int row) {
        nameCache.set(row, getSequenceName(row));
    }

    /**
     * @param name the name to truncate (if necessary)
     * @param widthToTruncate
     * @return the name truncated by the specified number of pixels
     */
    public String getTruncatedName(String name, int widthToTruncate) {
        final String cacheKey = name + "_truncated_by_" + widthToTruncate;
        String cachedResult = truncatedCache.get(cacheKey);
        if(cachedResult == null) {
            String truncatedName = TextUtilities.truncate(name, model.viewSettings.getFont(), (int)bounds.getWidth() - widthToTruncate, 0, null);
            truncatedCache.put(cacheKey, truncatedName);
            return truncatedName;
        }
        else {
            return cachedResult;
        }
    }

    /**
     * Lookup order: the consensus label for -1, then the cached document name, then the sequence
     * object for ImmutableSequence rows, then the document's own name.
     */
    public String getSequenceName(int contigRow) {
        if(contigRow == -1) {
            return "Consensus";
        }
        String name = nameCache.get(contigRow);
        if(name != null) {
            return name;
        }

        SequenceDocument doc = model.getSequenceDocument(contigRow);
        if(doc instanceof ImmutableSequence) {
            ImmutableSequence asSeq  = model.sequences.getSequence(contigRow);
            if(asSeq != null) {
                return asSeq.getName();
            }
        }
        return doc.getName();
    }

    /**
     * A pending name edit takes priority over every source getSequenceName uses.
     */
    public String getDisplayName(int row) {
        String storedName = getStoredName(row);
        if(storedName != null) {
            return storedName;
        }
        return getSequenceName(row);
    }

    /**
     * The sequence's own reversed flag is used only for an ImmutableSequence row that has no
     * stored name. Otherwise the suffix is checked, so a name produced by reverseName counts as
     * reversed.
     */
    public boolean isReversed(int contigRow) {
        ImmutableSequence asSeq  = model.sequences.getSequence(contigRow);

        if(asSeq != null && model.getSequenceDocument(contigRow) instanceof ImmutableSequence && getStoredName(contigRow) == null) {
            return asSeq.isReversed();
        }
        else {
            return getDisplayName(contigRow).endsWith(" (reversed)");
        }
    }

    /**
     * Row numbers are one-based and appear only with more than one row and the row-number option
     * on. For example, index 12344 becomes "12,345. " plus the label, while index 8 becomes "9. "
     * plus the label.
     */
    public String getLabel(int contigRowIncludingConsensus, boolean includeRowNumber) {
        if (contigRowIncludingConsensus == -1) {
            return "Consensus";
        }

        String rowLabel = model.viewSettings.isShowingNames() ? getRowLabel(contigRowIncludingConsensus) : "";

        if (includeRowNumber && model.getRowCount() > 1 && (Boolean) model.options.nameOptions.showRowNumbersOption.getValue()) {

            String order;
            int rowNumber = contigRowIncludingConsensus + 1;
            if (rowNumber >= 10000) {
                order = StringUtilities.commaFormat(rowNumber);
            } else {
                order = rowNumber + "";
            }
            if (rowLabel.length() > 0) {
                rowLabel = order + ". " + rowLabel;
            } else {
                rowLabel = order;
            }
        }

        // Once any row is reversed, the suffix is stripped from every label while names are shown.
        if (isAnyReversed() && model.viewSettings.isShowingNames()) {
            if (rowLabel.endsWith(" (reversed)")) {
                rowLabel = rowLabel.substring(0, rowLabel.length() - " (reversed)".length());
            }
        }

        return rowLabel;
    }

    /**
     * @return true if row labels should be shown
     */
    public boolean getHasLabels() {
        return hasLabels;
    }


    /**
     * @return The width in pixels of row labels
     */
    public int getLabelWidth() {
        return labelWidth;
    }

    /**
     * Recomputes label widths and bounds from the current options, fonts, rows and graph tracks;
     * the viewer's option gives the pixel cap for a truncated label.
     */
    public void recalculateWidths() {
        model.options.nameOptions.refresh();

        int maxWidth = this.model.viewerOptions.maxLabelWidth;
        ViewSettings viewSettings = this.model.viewSettings;
        ViewerOptions viewerOptions = this.model.viewerOptions;
        TrackList trackRows = this.model.trackList;
        int contigRowsToShow = this.model.getRowCount();
        this.model.consensusModel.refresh();
        long startTime = System.currentTimeMillis();
        // Widths are reset before the early returns, so hidden labels leave a zero-width label
        // area.
        this.maxWidth = 0;
        viewSettings.labelAreaWidth = 0;

        List rows = trackRows.getRows();
        List<SequenceRow> seqRows = new ArrayList<SequenceRow>();

        if((Boolean) model.options.graphOptions.showGraphNamesOption.getValue()) {
            for (Object rowList : rows) {
                // Only the first row of each track row list is considered, and it must be visible
                // and either non-empty or allowed to be empty.
                SequenceRow seqRow = (SequenceRow) ((List<?>) rowList).get(0);
                if(seqRow.isVisible() && (!seqRow.isEmpty() || viewerOptions.showEmptyRows())) {
                    seqRows.add(seqRow);
                }
            }
        }
        // Everything derived from the previous measurement is discarded here, including cached
        // truncations.
        hasLabels = false;
        truncatedCache.clear();
        labelWidth = 0;


        //First work out whether we need to show the labels
        if(!viewSettings.isShowingLabels()) {
            return;
        }

        // Labels are needed for two or more rows, any graph name, the complement row or any shown
        // translation frame.
        if(contigRowsToShow >= 2) {
            hasLabels = true;
        }

        if(seqRows.size() >= 1) {
            hasLabels = true;
        }

        if(this.model.viewSettings.isShowingComplement()) {
            hasLabels = true;
        }

        for(SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
            if(this.model.viewSettings.isShowingTranslation(frame)) {
                hasLabels = true;
            }
        }
        if(!hasLabels) {
            return;
        }

        hasLabels = true;

        Font font = viewSettings.getFont();
        boolean hasConsensus = model.consensusModel.isShowing();
        int labelWidth = 0;

        anyReversed = false;

        // The scan stops after row 500, so at most 501 rows (indices 0 to 500) are checked for
        // reversal.
        if(model.canHaveReversedRows()) {
            for (int row = 0; row < model.getRowCount(); row++) {
                if(isReversed(row)) {
                    anyReversed = true;
                    break;
                }
                if(row >= 500) {
                    break;
                }
            }

        }


        // labelWidth tracks full label widths, while this.maxWidth tracks widths after truncation
        // to the cap, both including the row's indent. With 100 rows, rows 0 to 5 are measured,
        // maxWidth is pinned to the cap, and the loop resumes at row 96 (set to 95, then
        // incremented), measuring 96 to 99.
        for (int row = 0; row < model.getRowCount(); row++) {
            int indent = this.model.layout.indents.getIndent(row);
            String rowName = getLabel(row, true);
            labelWidth = Math.max(labelWidth, indent + TextUtilities.getStringWidth(rowName, font));
            int width = indent + TextUtilities.getStringWidth(TextUtilities.truncate(rowName, font, maxWidth - indent, 0, null), font);
            this.maxWidth = Math.max(this.maxWidth, width);
            if (row == 5 && model.getRowCount() > 10) {
                //with many rows, only a few at the top and the bottom are measured
                this.maxWidth = maxWidth;
                row = model.getRowCount() - 5;
            }
        }

        // Complement and translation labels start with a space, which is part of their measured
        // width.
        List<String> specialRows = new ArrayList<String>();
        if (hasConsensus) {
            specialRows.add("Consensus");
        }
        if (this.model.viewSettings.isShowingComplement()) {
            specialRows.add(" Complement");
        }
        for(SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
            if(this.model.viewSettings.isShowingTranslation(frame)) {
                specialRows.add(" " + frame.getNameDisplayedToLeftOfResidues());
            }
        }
        for (String rowName : specialRows) {
            labelWidth = Math.max(labelWidth, TextUtilities.getStringWidth(rowName, font));
            int width = TextUtilities.getStringWidth(TextUtilities.truncate(rowName, font, maxWidth, 0, null), font);
            this.maxWidth = Math.max(this.maxWidth, width);
        }

        for (SequenceRow row : seqRows) {
            String rowName = row.getName();
            // A graph with a scale bar is indented by the bar width plus a 5-pixel gap.
            int indent = row.getGraph().getScaleBarWidth();
            if (indent > 0) {
                indent += 5;
            }
            labelWidth = Math.max(labelWidth, indent + TextUtilities.getStringWidth(rowName, font));
            int width = indent + TextUtilities.getStringWidth(TextUtilities.truncate(rowName, font, maxWidth - indent, 0, null), font);
            this.maxWidth = Math.max(this.maxWidth, width);
        }

        // Keeps only the excess of the widest untruncated label over the truncated maximum.
        this.labelWidth = labelWidth - this.maxWidth;
        if(this.labelWidth < 0) {
            this.labelWidth = 0;
        }

        int height = (int) TextUtilities.getLineHeight(font);
        bounds = new Rectangle(0, 0, this.maxWidth, height);

        // The label area is the truncated maximum plus 5 pixels of padding on each side.
        viewSettings.labelAreaWidth = this.maxWidth + 5 + 5;

        long endTime = System.currentTimeMillis();
        if (endTime - startTime > 50) {
        }
    }

    /**
     * Only ever grows labelWidth, using the same measure (indent plus text width minus maxWidth);
     * a growth triggers a viewer layout update.
     */
    public void updateWidthForName(int row, String name) {
        int indent = this.model.layout.indents.getIndent(row);
        int maxWidth = indent + TextUtilities.getStringWidth(name, this.model.viewSettings.getFont()) - this.maxWidth;
        if (maxWidth > this.labelWidth) {
            labelWidth = maxWidth;
            this.model.updateLayout();
        }
    }

    public boolean isAnyReversed() {
        return anyReversed;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    /**
     * Requires recalculateWidths to have created bounds.
     */
    public int getHeight() {
        return bounds.height;
    }

    /**
     * Moves rows startRow to endRow by noToMoveBy and remaps combo selections. For example, moving
     * 2..4 by +2 puts the block at 4..6; a selection at 3 becomes 5, one at 5 becomes 2 (5-4+2-1),
     * one at 6 becomes 3, and one at 1 stays. Moving 2..4 by -1 sends a selection at 1 to 4.
     */
    public void moveRows(int startRow, int endRow, int noToMoveBy) {
        nameCache.move(startRow, endRow, noToMoveBy);
        ArrayUtilities.moveElements(rows, startRow, endRow, noToMoveBy);
        for (NamesComboBoxModel member : comboModels) {
            int index = member.getSelectedIndex();
            int newIndex;
            if (index >= startRow && index <= endRow) {
                newIndex = index + noToMoveBy;
            } else if (noToMoveBy < 0 && index < startRow && index >= startRow + noToMoveBy) {
                newIndex = index + endRow - startRow + 1;
            } else if (noToMoveBy > 0 && index > endRow && index <= endRow + noToMoveBy) {
                newIndex = index - endRow + startRow - 1;
            } else {
                newIndex = index;
            }
            member.setSelectedIndex(newIndex);
        }
        notifyNamesChanged();
    }

    /**
     * The name cache and stored rows follow the old-to-new mapping; each non-negative combo
     * selection is replaced by newToOldRows at that index.
     */
    public void reorderRows(int[] oldToNewRows, int[] newToOldRows) {
        nameCache.reorder(oldToNewRows, newToOldRows);
        ArrayUtilities.reorder(rows, oldToNewRows);
        for (NamesComboBoxModel member : comboModels) {
            int index = member.getSelectedIndex();
            if (index >= 0) {
                member.setSelectedIndex(newToOldRows[index]);
            }
        }
        notifyNamesChanged();
    }

    /**
     * Only the name cache drops the entry; stored edits and combo selections are not touched here.
     */
    public void removeRow(int row) {
        nameCache.remove(row);
    }

    /**
     * A combo list whose items stand for row indices and show display names. Creating one
     * registers it for name-change notifications.
     */
    public class NamesComboBoxModel extends AbstractListModel implements ComboBoxModel {
        private ItemRef selectedItem = null;

        public int getSelectedIndex() {
            return selectedItem.index;
        }

        /**
         * The counter is raised while the selection and listeners change, so listeners can ask
         * isProgrammaticallyUpdating whether the change came from code.
         */
        public void setSelectedIndex(int index) {
            isProgrammaticallyUpdating++;
            setSelectedItem(new ItemRef(index));
            namesChanged();
            isProgrammaticallyUpdating--;
            
        }

        public NamesComboBoxModel() {
            selectedItem = new ItemRef(0);
            comboModels.add(this);
        }

        public void namesChanged() {
            isProgrammaticallyUpdating++;
            ListDataListener[] listeners = getListDataListeners();
            for (ListDataListener listener : listeners) {
                // Each listener is told that the whole range changed, since any name may have been
                // renamed.
                listener.contentsChanged(new ListDataEvent(this, 0, 0, getSize()-1));
            }
            isProgrammaticallyUpdating--;
        }

        /**
         * A counter rather than a flag, so the nested namesChanged call inside setSelectedIndex
         * does not end the programmatic state early.
         */
        private int isProgrammaticallyUpdating = 0;

        public boolean isProgrammaticallyUpdating() {
            return isProgrammaticallyUpdating > 0;
        }

        /**
         * Accepts only ItemRef values; anything else fails the cast with a ClassCastException.
         */
        public void setSelectedItem(Object anItem) {
            selectedItem = (ItemRef) anItem;
        }

        public Object getSelectedItem() {
            return selectedItem;
        }

        public int getSize() {
            return SequenceNameModel.this.model.getRowCount();
        }

        /**
         * A fresh object each call; matching against the selection relies on ItemRef equality by
         * index.
         */
        public Object getElementAt(int contigRow) {
            return new ItemRef(contigRow);
        }
    }
    //Avoid expensive toString()
    private class ItemRef{
        /**
         * Row index this item stands for; equals and hashCode use nothing else, and toString
         * resolves the display name at the moment it is called.
         */
        private final int index;

        public ItemRef(int index) {
            this.index = index;
        }

        public String toString(){
            return getDisplayName(index);
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ItemRef itemRef = (ItemRef) o;

            if (index != itemRef.index) return false;

            return true;
        }

        public int hashCode() {
            return index;
        }
    }

    /**
     * Weak references, so registering here does not keep a combo model alive after its owner drops
     * it.
     */
    private WeakReferenceList<NamesComboBoxModel> comboModels = new WeakReferenceList<NamesComboBoxModel>();
    /**
     * Every live combo model refires a full contents-changed event.
     */
    private void notifyNamesChanged() {
        for (NamesComboBoxModel comboModel : comboModels) {
            comboModel.namesChanged();
        }

    }

}
