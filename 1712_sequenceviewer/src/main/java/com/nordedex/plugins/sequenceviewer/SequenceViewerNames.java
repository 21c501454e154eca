/*
 * Keeps the names shown beside each sequence row: it caches names read from the sequence
 * documents, holds pending per-sequence field-value and note edits, builds row labels, measures
 * the name panel and backs the name combo boxes. rebuildNames fills nameCache and the list of
 * selectable name fields. getSequenceName reads that cache before falling back to the document,
 * getEffectiveName puts a pending name edit ahead of it, and getLabel adds a selected field value
 * and a row number. recalculateWidths measures those labels to set nameWidth, overflowWidth,
 * bounds and the layout offset. Pending edits are stored by row index and written back by
 * applyEdits or applyEditsToDocument; row moves and reorders shift the cache, the edits and the
 * combo selections together.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logging.Logging;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.annotations.IndexedValues;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.editing.ModifyField;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.ArrayIndexUtilities;
import com.nordedex.utilities.TextMetrics;
import com.nordedex.utilities.Utils;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Handles all names for the Sequence Viewer including reversed names and names in an editable field
 * 
 */
public final class SequenceViewerNames {
    /** The Consensus Sequence name. */
    public static final String consensusLabel = "Consensus";

    /** Label of the complement row. */
    public static final String complementPrefix = " Complement";

    /**
     * Shared source of sequence count, layout, canvas, option controls and residues; almost every
     * method here reads from it.
     */
    private SequenceViewerManager manager;

    /**
     * Cache of sequence names of all of the actual sequence documents - does not contain consensus or complementary
     * sequences.
     */
    private IndexedValues<String> nameCache;

    /**
     * Cache for sequence names that have been truncated to fit known available space.
     * <p/>
     * The key will be made up of the unmodified name, plus some other characters (e.g. truncated by 10 pixels)
     */
    private Map<String, String> truncatedCache = new HashMap<String, String>();

    /**
     * True if name panels must be displayed. Depends on: - whether more than one sequence, - whether visible graph
     * tracks, - if sequence name labels are displayed - if annotation names are displayed
     */
    private boolean nameLayoutNeeded = false;

    /** Width of thing that's bigger than the name panel */
    private int overflowWidth = 0;

    /** Width of the name panel */
    private int nameWidth;

    /**
     * Row index each new combo model selects until told otherwise.
     */
    private static final int defaultIndex = 0;

    /**
     * Set to true only by recalculateWidths when a checked nucleotide row is reversed; getLabel
     * reads it to strip the " (reversed)" suffix.
     */
    private boolean anyReversed;

    /**
     * Assigned by recalculateWidths only when the name layout is needed, so truncateName and
     * getHeight depend on a prior recalculateWidths that reached the end.
     */
    private Rectangle bounds;

    /**
     * Rebuilt by rebuildNames with the description option first; resolveField also searches it to
     * map an edit key back to a DocumentField.
     */
    private List<NameField> nameFields = new ArrayList<NameField>();
    /**
     * Synthetic string field whose code keys every pending name edit in SequenceEdits; its
     * editability is decided in the constructor.
     */
    private final DocumentField sequenceNameField;
    private final NameField sequenceNameOption;
    private final NameField descriptionOption = new NameField(DocumentField.DESCRIPTION_FIELD);

    /**
     * Pending edits, indexed by sequence index.
     */
    private SequenceEdits[] edits;

    /**
     * Returns the option to use to choose which field to display as the sequence name
     *
     * @return the default name field option
     */
    public NameField getSequenceNameOption() {
        return sequenceNameOption;
    }

    public NameField getDescriptionOption() {
        return descriptionOption;
    }

    public int getNameWidth() {
        return nameWidth;
    }

    public SequenceViewerNames(SequenceViewerManager manager) {
        this.manager = manager;
        // Names are editable by default; alignments defer to what their alignment field allows.
        boolean canSetNames = true;
        if(manager.isAlignmentView()) {
            canSetNames = manager.getAlignmentDocumentField().canSetSequenceNames();
        }
        // Checked after the alignment case, so an alignment list is never editable even if its
        // alignment field would allow names.
        if(manager.isAlignmentList()) {
            canSetNames = false;
        }
        sequenceNameField = DocumentField.createStringField("Sequence Name", "The name of the sequence", "name", true, canSetNames);
        sequenceNameOption = new NameField(sequenceNameField);
    }

    /**
     * Looks for a sequence by the given name. Search caseSensitive or otherwise, return the index or -2 if the sequence
     * is not found.
     *
     * @param sequence      The name of the sequence to look for
     * @param caseSensitive Perform the search caseSensitive or otherwise
     * @return The index of the sequence in this view, or -2 if it can't be found
     */
    public int indexOfVisibleSequenceName(String sequence, boolean caseSensitive) {
        // Returns -2 rather than -1 because -1 denotes the consensus row elsewhere in this class;
        // the null check also keeps namesMatch from dereferencing null.
        if (sequence == null) return -2;

        // The scan starts at the manager's minimum sequence number, which may include the
        // consensus row, and compares cached or document names, not pending edited names.
        for (int i = manager.getMinimumSequenceNumber(); i < manager.getSequenceCount(); i++) {
            if (namesMatch(sequence, getSequenceName(i), caseSensitive)) {
                return i;
            }
        }
        return -2;
    }

    /**
     * Looks for a sequence by the given name. Only checks against the actual backing document - no consensus or
     * complements etc.
     *
     * @param sequence      The name of the sequence to look for
     * @param caseSensitive Perform the search caseSensitive or otherwise
     * @return The index of the sequence in the source document, or -1 if the sequence can't be found
     */
    public int indexOfSequenceName(String sequence, boolean caseSensitive) {
        // With no current sequence the visible-row search is used instead, so a miss on this path
        // returns -2 rather than -1.
        if (manager.getCurrentSequenceIndex() == -1) {
            return manager.names.indexOfVisibleSequenceName(sequence, caseSensitive);
        }
        List<SequenceDocument> helpers = manager.getSequenceListSource();
        for (int i = 0; i < helpers.size(); i++) {
            SequenceDocument helper = helpers.get(i);
            boolean nameMatches = caseSensitive ? helper.getName().equals(sequence) : helper.getName().equalsIgnoreCase(sequence);
            if (nameMatches) return i;
        }
        return -1;
    }

    /**
     * Says if the sequence with this name is the consensus sequence.
     *
     * @param index index of sequence
     * @return false if the name is not known
     */
    public boolean isConsensus(int index) {
        // Uses the effective name, so a pending name edit of "consensus" in any case also counts
        // as the consensus row.
        String name = getEffectiveName(index);
        if (name == null) return false;
        return name.equalsIgnoreCase(consensusLabel);
    }

    private boolean namesMatch(String s1, String s2, boolean caseSensitive) {
        // s1 must be non-null; the callers check for null before calling.
        return caseSensitive ? s1.equals(s2) : s1.equalsIgnoreCase(s2);
    }

    /**
     * Stores pending changes to field values and notes of one sequence.
     */
    private static class SequenceEdits {
        /**
         * Keyed by field code (or the ModifyField's field name); insertion order is kept so
         * write-back follows edit order, and a later edit to the same key replaces the earlier
         * one.
         */
        public Map<String, DocumentFieldAndValue> fieldValues = new LinkedHashMap<String, DocumentFieldAndValue>();
        /**
         * Keyed by note type code, so only the latest pending note of each type is kept.
         */
        public Map<String, DocumentNote> notes = new LinkedHashMap<String, DocumentNote>();
    }

    /**
     * Placeholder for edits whose real DocumentField is not known when stored; resolveField swaps
     * it for a matching field at write-back time, and drops the edit if none matches.
     */
    private static final DocumentField unknownField = DocumentField.createStringField("UNKOWN_STRING_FIELD", "", "UNKOWN_STRING_FIELD");

    public static final String documentSizeKey = "document_size";

    /**
     * Only the raw value is known here, so the field is marked with the placeholder and resolved
     * later by its key.
     */
    public void putEdit(ModifyField e) {
        putFieldValueByCode(e.sequenceIndex, e.fieldName, new DocumentFieldAndValue(unknownField, e.fieldValue));
    }

    public void putFieldValue(int index, DocumentFieldAndValue field) {
        putFieldValueByCode(index, field.getField().getCode(), field);
    }

    /**
     * Replaces any earlier edit under the same code and notifies combo models so shown names
     * refresh.
     */
    private void putFieldValueByCode(int index, String fieldCode, DocumentFieldAndValue field) {
        getEdits(index).fieldValues.put(fieldCode, field);
        fireNamesChanged();
    }

    public void putNote(int index, DocumentNote note) {
        // Unlike field edits, storing a note sends no update to the combo models.
        getEdits(index).notes.put(note.getNoteTypeCode(), note);
    }

    /**
     * The array is created lazily, sized to the sequence count at the first edit, and is not
     * resized afterwards; index must lie within that size.
     */
    private SequenceEdits getEdits(int index) {
        if (edits == null) {
            edits = new SequenceEdits[manager.getSequenceCount()];
        }
        if (edits[index] == null) {
            edits[index] = new SequenceEdits();
        }
        return edits[index];
    }

    public String getEditedName(int sequenceIndex) {
        // The consensus row answers before the array is touched; null means no pending name edit,
        // which lets getEffectiveName fall back to the stored name.
        if (sequenceIndex == -1) return consensusLabel;
        if (edits == null || edits[sequenceIndex] == null) {
            return null;
        }
        DocumentFieldAndValue e = edits[sequenceIndex].fieldValues.get(sequenceNameField.getCode());
        if (e != null) return e.getValue().toString();

        return null;
    }

    public boolean hasEdits(int sequenceIndex) {
        // True once an edits holder exists for the row, even if it holds no entries.
        return edits != null && edits[sequenceIndex] != null;
    }

    public void reverseSequence(int index) {
        // Starts from the effective name, so a second reversal builds on the first pending name;
        // isReversed later checks for the " (reversed)" suffix on that name.
        String reversedSequenceName = SequenceExtractionUtilities.getReversedSequenceName(getEffectiveName(index));
        putEdit(new ModifyField(index, sequenceNameField.getCode(), reversedSequenceName));
    }

    /**
     * Writes one row's pending field edits into its referenced document, then its notes; returns
     * without doing anything when there are no edits, no reference or no edits for that row.
     * Pending edits are not cleared here.
     */
    public void applyEdits(SequenceAlignmentDocument.ReferencedSequence referencedSequence, final int sequenceIndex, DocumentSaveQueue documentSaveQueue) {
        if (edits == null) return;

        if (referencedSequence == null) return;

        SequenceEdits e = edits[sequenceIndex];
        if (e == null) return;

        applyEditsToReferenced(referencedSequence, e, documentSaveQueue);
        // A save of notes changes the referenced document, so it is queued as unsaved; field edits
        // queue themselves inside applyEditsToReferenced.
        if (saveNotes(referencedSequence, e, false)) {
            documentSaveQueue.addUnsaved(referencedSequence.getReferencedDocument());
        }
    }


    /**
     * Writes pending field edits into the alignment document at the row's display index, passing
     * includeNonModifiable through, then saves pending notes on the referenced document with
     * locked-document saving allowed. Name edits are skipped.
     */
    public void applyEditsToDocument(SequenceAlignmentDocument sequenceAlignmentDocument, int sequenceIndex, boolean includeNonModifiable) {
        int displayIndex = manager.getDisplayIndex(sequenceIndex);

        String nameFieldCode = sequenceNameField.getCode();
        if (edits == null) return;
        SequenceEdits edit = edits[sequenceIndex];
        if (edit == null) return;

        for (Map.Entry<String, DocumentFieldAndValue> fieldValue : edit.fieldValues.entrySet()) {
            String fieldName = fieldValue.getKey();
            if (fieldName.equals(nameFieldCode)) continue;
            DocumentFieldAndValue fieldAndValue = fieldValue.getValue();
            // Placeholder fields are matched against this alignment row's displayable fields.
            DocumentField field = resolveField(fieldAndValue.getField(), fieldName, sequenceAlignmentDocument.getSequence(displayIndex).getDisplayableFields());
            if (field != null) {
                sequenceAlignmentDocument.setFieldValue(displayIndex, field, fieldAndValue.getValue(), includeNonModifiable);
            }
        }

        AnnotatedPluginDocument referencedDocument = sequenceAlignmentDocument.getReferencedDocument(displayIndex);
        if (referencedDocument == null) return;

        // saveNotes rejects list entries, so notes are only saved when the reference is a whole
        // document; -1 marks it as not a list entry.
        if (!DocumentType.isSequenceList(referencedDocument)) {
            saveNotes(new SequenceAlignmentDocument.ReferencedSequence(referencedDocument, -1), edit, true);
        }
    }

    /**
     * Applies pending field edits either to one entry of a sequence list document or to a
     * standalone referenced document, queuing the changed document for saving. Name edits are
     * skipped in both branches.
     */
    private void applyEditsToReferenced(SequenceAlignmentDocument.ReferencedSequence referencedSequence, SequenceEdits edit, DocumentSaveQueue documentSaveQueue) {
        String nameFieldCode = sequenceNameField.getCode();

        AnnotatedPluginDocument referencedDocument = referencedSequence.getReferencedDocument();
        int indexInSequenceListDocument = referencedSequence.getIndexInSequenceListDocument();
        boolean isSequenceListEntry = indexInSequenceListDocument >= 0;

        // A non-negative list index must match a sequence list document and -1 a plain one; for
        // example index 3 on a plain sequence document throws.
        if (isSequenceListEntry != DocumentType.isSequenceList(referencedDocument)) {
            throw new IllegalStateException("referencedSequence=" + referencedSequence + " but document type is " + referencedDocument.getDocumentClass());
        }

        // For each non-name edit the list is loaded, and the edit is skipped when the list is not
        // loaded, not an ExtendedEditableSequenceListDocument, or shorter than the entry index.
        if (isSequenceListEntry) {
            for (Map.Entry<String, DocumentFieldAndValue> fieldValue : edit.fieldValues.entrySet()) {
        	    // in sequence name edits, fieldValue.getKey() is the
        	    // nameFieldCode; otherwise the original field's code.
        	    String fieldCode = fieldValue.getKey();

                if (fieldCode.equals(nameFieldCode)) continue;
                AnnotatedPluginDocument annotatedPluginDocument = referencedSequence.getReferencedDocument();

                SequenceListDocument sequenceListDocument = (SequenceListDocument) annotatedPluginDocument.getDocumentOrNull();
                if (sequenceListDocument == null) continue;

                if (!(sequenceListDocument instanceof ExtendedEditableSequenceListDocument)) {
                    continue;
                }
                // Nucleotide or amino acid entries are chosen by the viewer's type, so the entry
                // index refers to that list.
                List<? extends SequenceDocument> sequences = manager.isNucleotide() ? sequenceListDocument.getNucleotideSequences() : sequenceListDocument.getAminoAcidSequences();
                if (indexInSequenceListDocument >= sequences.size()) {
                    continue;
                }
                SequenceDocument sequence = sequences.get(indexInSequenceListDocument);
                // The value is set by raw code without resolveField; entries that are not
                // AbstractPluginDocument are skipped without an error.
                if (sequence instanceof AbstractPluginDocument) {
                    ((AbstractPluginDocument) sequence).setFieldValue(fieldCode, fieldValue.getValue().getValue());
                    // The changed entry is put back through replace so the list document records
                    // the change before it is recorded as saved.
                    ExtendedEditableSequenceListDocument listDocument = (ExtendedEditableSequenceListDocument) sequenceListDocument;
                    if (manager.isNucleotide()) {
                        listDocument.replaceNucleotideSequence(indexInSequenceListDocument, (NucleotideSequenceDocument) sequence);
                    } else {
                        listDocument.replaceAminoAcidSequence(indexInSequenceListDocument, (AminoAcidSequenceDocument) sequence);
                    }
                    documentSaveQueue.recordSaved(annotatedPluginDocument, (PluginDocument) sequenceListDocument);
                }
            }
        } else {
            for (Map.Entry<String, DocumentFieldAndValue> fieldValue : edit.fieldValues.entrySet()) {
                String fieldName = fieldValue.getKey();
                if (fieldName.equals(nameFieldCode)) continue;
                DocumentFieldAndValue fieldAndValue = fieldValue.getValue();
                // Placeholder fields are matched against the annotated document's extended
                // displayable fields; unmatched edits are dropped.
                DocumentField field = resolveField(fieldAndValue.getField(), fieldName, referencedDocument.getExtendedDisplayableFields());
                if (field != null) {
                    referencedDocument.setFieldValue(field, fieldAndValue.getValue());
                    documentSaveQueue.addUnsaved(referencedDocument);
                }
            }
        }
    }

    /**
     * Returns a known field unchanged; for the placeholder, looks first for a field whose code
     * equals fieldName, then for a NameField whose name equals it, and returns null when neither
     * matches.
     */
    private DocumentField resolveField(final DocumentField field, String fieldName, List<DocumentField> fieldsToSearch) {
        DocumentField documentField = field;
        if (documentField == unknownField) {
            if (fieldsToSearch != null) {
                for (DocumentField displayableField : fieldsToSearch) {
                    if (displayableField.getCode().equals(fieldName)) {
                        documentField = displayableField;
                        break;
                    }
                }
            }
            if (documentField == unknownField) {
                for (NameField nameField : nameFields) {
                    if (nameField.getName().equals(fieldName)) {
                        documentField = nameField.getDocumentField();
                        break;
                    }
                }
            }
        } else {
            return documentField;
        }
        return documentField == unknownField ? null : documentField;
    }

    /**
     * Returns false when no notes are pending; otherwise sets every pending note on the referenced
     * document, saves them and returns true. Pending notes stay stored afterwards.
     */
    private boolean saveNotes(SequenceAlignmentDocument.ReferencedSequence referencedSequence, SequenceEdits edit, boolean allowLockedDocumentSave) {
        Collection<DocumentNote> notes = edit.notes.values();
        if (notes.isEmpty()) return false;

        // Notes can only belong to a whole document, so a list-entry reference throws with details
        // of the viewer and document class.
        if (referencedSequence.getIndexInSequenceListDocument() >= 0) {
            throw new IllegalStateException("Shouldn't have been able to edit notes for a sequence list " + notes.iterator().next()
                    + " on " + manager.toDetailedDebugString() + " for " + (referencedSequence.getReferencedDocument() != null ? referencedSequence.getReferencedDocument().getDocumentClass() : "null"));
        }
        AnnotatedPluginDocument.DocumentNotes documentNotes = referencedSequence.getReferencedDocument().getDocumentNotes(true);

        for (DocumentNote note : notes) {
            documentNotes.setNote(note);
        }
        documentNotes.saveNotes(true, allowLockedDocumentSave);
        return true;
    }

    /**
     * Option value wrapping a DocumentField, built from its code, name and a shortened description
     * used as the tooltip.
     */
    public static class NameField extends Options.OptionValue {
        private final DocumentField documentField;

        public NameField(DocumentField documentField) {
            super(documentField.getCode(), documentField.getName(), buildTooltip(documentField));
            this.documentField = documentField;
        }


        /**
         * Keeps name plus description within 80 characters before adding "...": a 10-character
         * name with a 100-character description keeps 70 characters, giving 73. A name of 80 or
         * more characters leaves only "...", and a null description gives an empty tooltip.
         */
        public static String buildTooltip(DocumentField documentField) {
            String description = documentField.getDescription();
            if (description == null) return "";
            int maxTooltipLength = 80;

            int nameLength = documentField.getName().length();
            if (description.length() + nameLength > maxTooltipLength) {
                description = description.substring(0, Math.max(0, maxTooltipLength - nameLength)) + "...";
            }
            return description;
        }

        public DocumentField getDocumentField() {
            return documentField;
        }
    }

    /**
     * Live list that rebuildNames clears and refills; callers see later rebuilds.
     */
    public List<NameField> getNameFields() {
        return nameFields;
    }

    public void refresh() {
        fireNamesChanged();
    }

    private String getDisplayName(int index) {
        // The display name is the sequence name followed by the selected field's value in brackets
        // If neither the name nor the field is displayed then null is returned
        String displayName = null;
        if ((Boolean) manager.controls.nameOptions.showSequenceName.getValue()) {
            displayName = getEffectiveName(index);
        }

        if ((Boolean) manager.controls.nameOptions.showField.getValue()) {
            NameField nameField = (NameField) manager.controls.nameOptions.displayedField.getValue();
            Object fieldValue = getFieldValue(index, nameField);

            // Values starting with "<html>" in any case have their markup stripped so the plain
            // text is shown.
            if (fieldValue != null && fieldValue.toString().toLowerCase().startsWith("<html>")) {
                fieldValue = Utils.stripHtml(fieldValue.toString());
            }

            // With both parts on, name "abc" and value "x" give "abc (x)"; an empty value adds no
            // brackets, and with the name hidden a null value shows "-".
            if (displayName != null) {
                if (fieldValue != null && fieldValue.toString().length() > 0)
                    displayName += " (" + fieldValue + ")";
            } else {
                displayName = fieldValue == null ? "-" : fieldValue.toString();
            }
        }

        return displayName;
    }

    /**
     * Takes the sequence name option from getSequenceName and other fields from the manager, then
     * lets a pending edit stored under the same name override either.
     */
    public Object getFieldValue(int index, NameField nameField) {
        String fieldName = nameField.getName();
        Object value;
        if(nameField == sequenceNameOption) {
            value = getSequenceName(index);
        }
        else {
            value = manager.getFieldValue2(index, fieldName);
        }

        // apply edits
        if (edits != null && edits[index] != null) {
            DocumentFieldAndValue fieldAndValue = edits[index].fieldValues.get(fieldName);
            if (fieldAndValue != null) value = fieldAndValue.getValue();
        }
        return value;
    }

    /**
     * Resets the name cache to the helper count, discards pending edits for a new document, and
     * rebuilds nameFields from each row's displayable fields whose code is not standard and not
     * already added.
     */
    void rebuildNames(List<SequenceDocument> helpers, boolean isNewDocument) {
        int length = helpers.size();
        nameCache = new IndexedValues<String>(length);

        if(isNewDocument) {
            edits = null;
        }

        nameFields.clear();
        nameFields.add(descriptionOption);

        Set<String> fieldsAddedSet = new HashSet<String>();
        // Standard field codes are seeded first so they never get their own NameField.
        for(DocumentField field : (List<DocumentField>) (List) DocumentField.ALL_STANDARD_FIELDS) {
            fieldsAddedSet.add(field.getCode());
        }
        SequenceListSummary summary = manager.getSequenceListSummary();
        for (int i = 0; i < length; i++) {
            SequenceDocument sequence = helpers.get(i);

            // Only names of non-immutable sequences without a list summary are cached; the rest
            // are looked up by getSequenceName on demand.
            if (summary == null && !(sequence instanceof ImmutableSequence)) {
                nameCache.set(i, sequence.getName());
            }
            List<DocumentField> displayableFields = manager.getDisplayableFields2(i);
            if (displayableFields != null) {
                for (DocumentField displayableField : displayableFields) {
                    String code = displayableField.getCode();
                    if (code.equals(DocumentField.NAME_FIELD.getCode()) || code.equals(DocumentField.DESCRIPTION_FIELD.getCode()))  {
                        continue;
                    }

                    if (!fieldsAddedSet.contains(displayableField.getCode())) {

                        fieldsAddedSet.add(displayableField.getCode());
                        nameFields.add(new NameField(displayableField));
                    }
                }
            }
            // The check runs after row i is processed, so with a summary rows 0 through 11 are
            // examined.
            if(summary != null && i > 10) {
                return; // with a summary, only the first sequences are examined
            }
        }
    }

    public void refreshName(int index) {
        // Stores what getSequenceName returns: the cached entry when one exists, else the
        // document's name.
        nameCache.set(index, getSequenceName(index));
    }

    /**
     * Results are cached per name and truncateBy and the cache is emptied by recalculateWidths;
     * with bounds 120 px wide and truncateBy 10 the name is trimmed to 110 px in the letter font.
     */
    public String truncateName(String name, int truncateBy) {
        
        String key = name + "_truncated_by_" + truncateBy;
        String value = truncatedCache.get(key);
        if(value == null) {
            Font labelFont = manager.layout.getLetterFont();
            value = manager.canvas.trimToWidth(name, labelFont, (int)bounds.getWidth() - truncateBy, 0);
            truncatedCache.put(key, value);
        }
        return value;
    }

    public String getSequenceName(int sequenceIndex) {
        // The consensus row has a fixed label; other rows use the cache, then for immutable
        // originals the residues' immutable copy, then the original document's name. Pending edits
        // are not applied.
        if (sequenceIndex == -1) return consensusLabel;
        String result = nameCache.get(sequenceIndex);
        if (result != null) {
            return result;
        }

        SequenceDocument sequence = manager.getOriginalSequence(sequenceIndex);
        if (sequence instanceof ImmutableSequence) {
            ImmutableSequence imm = manager.residues.getImmutableSequence(sequenceIndex);
            if (imm != null) {
                return imm.getName();
            }
        }
        return sequence.getName();
    }

    public String getEffectiveName(int sequenceIndex) {
        // A pending name edit wins over the stored name.
        if (getEditedName(sequenceIndex) != null) return getEditedName(sequenceIndex);
        return getSequenceName(sequenceIndex);
    }

    /**
     * @param sequenceIndex
     * @return True if the sequence at sequenceIndex is reversed. Reverses do not have their names changed by default, but
     *         do store a copy that must be the original with sequence.isReversed() true rather than the reversed version
     *         with sequence.isReversed() == false
     */
    public boolean isReversed(int sequenceIndex) {
        // Immutable rows with no name edit use their reversed flag; otherwise, including after any
        // name edit, the " (reversed)" name suffix decides.
        ImmutableSequence immutable = manager.residues.getImmutableSequence(sequenceIndex);
        if (immutable != null && manager.getOriginalSequence(sequenceIndex) instanceof ImmutableSequence && getEditedName(sequenceIndex) == null) {
            return immutable.isReversed();
        }
        return getEffectiveName(sequenceIndex).endsWith(" (reversed)");
    }

    /**
     * Returns the label used for the given sequence index plus any additional information.
     *
     * @param sequenceIndex
     * @param originalDocumentsIndex - if true then the label is prefixed with the sequence number when numbering is enabled
     * @return the label used for the index specified plus any additional information
     */
    public String getLabel(int sequenceIndex, boolean originalDocumentsIndex) {
        // The consensus row skips display names and numbering.
        if (sequenceIndex == -1) {
            return consensusLabel;
        }

        String label;
        if (manager.layout.isShowingNameLabels()) label = getDisplayName(sequenceIndex);
        else label = "";

        // Numbers are 1-based and shown only for more than one sequence with the option on; from
        // 10000 they are comma-grouped, and an empty label shows the number alone.
        if (originalDocumentsIndex && manager.getSequenceCount() > 1 && (Boolean) manager.controls.nameOptions.showNumbers.getValue()) {
            String numberString;
            int displayDocumentIndex = sequenceIndex + 1;
            if (displayDocumentIndex >= 10000) {
                numberString = StringUtilities.commaFormat(displayDocumentIndex);
            } else {
                numberString = displayDocumentIndex + "";
            }
            if (label.length() > 0) {
                label = numberString + ". " + label;
            } else {
                label = numberString;
            }
        }

        // The suffix is checked after numbering, which only adds a prefix, so it is still at the
        // end of the label.
        if(isAnyReversed() && manager.layout.isShowingNameLabels()) {
            if (label.endsWith(" (reversed)")) {
                label = label.substring(0, label.length() - " (reversed)".length());
            }
        }

        // Caps the label at 10000 characters.
        label = StringUtilities.trimToLength(label, 10000, true);

        return label;
    }

    public boolean isNameLayoutNeeded() {
        return nameLayoutNeeded;
    }

    public int getOverflowWidth() {
        return overflowWidth;
    }

    /**
     * Recalculates the width of the name panel
     */
    public void recalculateWidths() {
        // Name options are refreshed and the consensus updated first so labels and special rows
        // are measured in their current state.
        manager.controls.nameOptions.refresh();

        int maxNameWidth = manager.baseTranslation.nameWidthLimit;
        CanvasLayout lay = manager.layout;

        BaseTranslation t = manager.baseTranslation;

        SortTracksCommand sort = manager.graphs;

        int rowCount = manager.getSequenceCount();

        manager.consensus.update();

        long t1 = System.currentTimeMillis();

        // Width, offset, layout flag, truncation cache and overflow are reset before the early
        // returns, so a disabled name panel leaves a width and offset of 0.
        nameWidth = 0;
        lay.extraOffset = 0;

        List<List<AnnotationGraph>> groups = sort.getGraphGroups();

        List<AnnotationGraph> trackGraphs = new ArrayList<AnnotationGraph>();
        if ((Boolean) manager.controls.graphOptions.showGraphs.getValue()) {
            for (List<AnnotationGraph> group : groups) {
                AnnotationGraph graph = group.get(0);
                // Only the first graph of each group is considered, and graphs needing translation
                // count only while translation is enabled.
                if (graph.isVisible() && (!graph.requiresTranslation() || t.isEnabled())) {
                    trackGraphs.add(graph);
                }
            }
        }


        nameLayoutNeeded = false;
        truncatedCache.clear();

        overflowWidth = 0;

        if (!lay.isNamePanelEnabled()) {
            return;
        }

        // Any one of these conditions turns the name panel on: two or more rows, a sequence list,
        // a visible graph track, more than one enabled name option, or an annotation track list on
        // row 0.
        if (rowCount >= 2) {
            nameLayoutNeeded = true;
        }

        if (manager.isSequenceListDocument(false)) {
            nameLayoutNeeded = true;
        }

        if (trackGraphs.size() >= 1) {
            nameLayoutNeeded = true;
        }

        if (manager.controls.nameOptions.getEnabledCount(true) > 1) {
            nameLayoutNeeded = true;
        }

        if (manager.annotations.getTrackList(0) != null) {
            nameLayoutNeeded = true;
        }

        if (!nameLayoutNeeded) return;

        Font font = lay.getLetterFont();
        int maxWidth = 0;

        if (manager.isNucleotide()) {
            // Scans from row 0 and stops at the first reversed row or after row 500, so at most
            // 501 rows are checked.
            for (int i = 0; i < manager.getSequenceCount(); i++) {
                if (isReversed(i)) {
                    anyReversed = true;
                    break;
                } else if (i >= 500) {
                    // only the first sequences are checked
                    break;
                }
            }
        }

        for (int i = manager.getMinimumSequenceNumber(); i < manager.getSequenceCount(); i++) {
            int indentPixels = manager.painterState.indentation.getIndent(i);
            String label = getLabel(i, true);
            // maxWidth tracks untrimmed label widths for the overflow; nameWidth tracks widths
            // trimmed to the limit.
            maxWidth = Math.max(maxWidth, manager.canvas.textWidth(label, font) + indentPixels);

            label = manager.canvas.trimToWidth(label, font, maxNameWidth - indentPixels, 0);
            int currSeqWidth = manager.canvas.textWidth(label, font) + indentPixels;
            nameWidth = Math.max(nameWidth, currSeqWidth);

            // With more than 10 rows, after row 5 the width jumps to the limit and i is set to
            // count-5, so the track-list lookup below reads that row and the loop then goes on
            // with the last four rows; for 100 rows, labels of rows up to 5 and 96 to 99 are
            // measured.
            if (i == 5 && manager.getSequenceCount() > 10) {
                nameWidth = maxNameWidth;
                i = (manager.getSequenceCount() - 5);
            }
            AnnotationTrackList trackList = manager.annotations.getTrackList(i);
            if (trackList != null) {
                for (SequenceViewerAnnotationTrack track : trackList.getTracks()) {
                    int width = manager.painterState.trackLabels.getLabelWidth(track, font);
                    int minimumWidth = manager.painterState.trackLabels.getMinimumLabelWidth(track, font);
                    maxWidth = Math.max(maxWidth, width);
                    nameWidth = Math.max(nameWidth, Math.min(width, maxNameWidth));
                    // A track's minimum label width wins even when it exceeds the name width
                    // limit.
                    if (nameWidth < minimumWidth) {
                        nameWidth = minimumWidth;
                    }
                }
            }
        }

        List<String> specialRows = new ArrayList<String>();

        if (manager.consensus.isVisible()) specialRows.add(consensusLabel);
        if (manager.layout.isShowingComplement()) specialRows.add(complementPrefix);

        // Each shown translation frame adds a label row whose width is measured like consensus and
        // complement.
        for (SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
            if (manager.layout.isShowingTranslation(frame)) {
                specialRows.add(" " + frame.getNameDisplayedToLeftOfResidues());
            }
        }

        for (String specialRow : specialRows) {
            maxWidth = Math.max(maxWidth, manager.canvas.textWidth(specialRow, font));
            String label = manager.canvas.trimToWidth(specialRow, font, maxNameWidth, 0);
            int width = manager.canvas.textWidth(label, font);
            nameWidth = Math.max(nameWidth, width);
        }

        for (AnnotationGraph graph : trackGraphs) {
            String label = graph.getName();

            int indentPixels = graph.getScale().getScaleBarWidth();
            if (indentPixels > 0) {
                // The 5 px keeps the label clear of the graph's scale bar.
                indentPixels += 5; //to move it away from the scale bar
            }

            maxWidth = Math.max(maxWidth, manager.canvas.textWidth(label, font) + indentPixels);

            label = manager.canvas.trimToWidth(label, font, maxNameWidth - indentPixels, 0);
            int currSeqWidth = manager.canvas.textWidth(label, font) + indentPixels;
            nameWidth = Math.max(nameWidth, currSeqWidth);
        }

        // Width the longest untrimmed label needs beyond the panel, floored at 0; a 300 px label
        // with a 200 px panel gives 100.
        overflowWidth = maxWidth - nameWidth;
        if (overflowWidth < 0) overflowWidth = 0;

        // Height covers the whole layout; getHeight and truncateName read these bounds.
        bounds = new Rectangle(0, 0, nameWidth, lay.getTotalHeight());

        // Create the space between the names and the
        // sequence - fixed at 5
        lay.extraOffset = nameWidth + 5 + 5;

        long t2 = System.currentTimeMillis();

        // Slow measurements, over half the manager's timeout, are logged.
        if (t2 - t1 > manager.timeoutMillis / 2) {
            Logging.log("took " + (t2 - t1) + " milliseconds to calculate sequence names lengths");
        }
    }

    /**
     * Measures one name plus its row indent and only ever raises overflowWidth, repainting when it
     * does; with nameWidth 150 and a 200 px name indented 10, an overflow of 40 becomes 60.
     * nameWidth itself is left alone.
     */
    public void updateNameWidth(int indexOfSeq, String name) {

        int indentPixels = manager.painterState.indentation.getIndent(indexOfSeq);
        int maxWidth = TextMetrics.getStringWidth(name, manager.layout.getLetterFont(), (Graphics2D) manager.canvas.getGraphics())
                + indentPixels;
        int diffNameWidth = maxWidth - nameWidth;
        if (diffNameWidth > overflowWidth) {
            overflowWidth = diffNameWidth;
            manager.repaintCanvas();
        }
    }

    public boolean isAnyReversed() {
    	return anyReversed;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public int getHeight() {
        return bounds.height;
    }

    public void onRowsMoved(int startRow, int endRow, int direction) {
        // Cache and edits are shifted together so both stay aligned with row indexes.
        nameCache.shift(startRow, endRow, direction);
        ArrayIndexUtilities.shift(edits, startRow, endRow, direction);

        // Rows in the moved block shift by direction, and rows it passes over move the other way
        // by the block size: moving rows 3 to 4 down by 2 turns a selection of 4 into 6 and a
        // selection of 6 into 4.
        for (NamesComboBoxModel model : comboModels) {
            int selectedIndex = model.getSelectedIndex();
            if (selectedIndex >= startRow && selectedIndex <= endRow) {
                selectedIndex += direction;
            } else if (direction < 0 && selectedIndex < startRow && selectedIndex >= startRow+direction) {
                selectedIndex += (endRow - startRow + 1);
            } else if (direction > 0 && selectedIndex > endRow && selectedIndex <= endRow+direction) {
                selectedIndex -= (endRow - startRow + 1);
            }
            model.setSelectedIndex(selectedIndex);
        }
        fireNamesChanged();
    }

    public void onRowsReordered(int[] oldIndices, int[] newIndices) {
        // newIndices is indexed by old position; a selection of -1 is kept as it is.
        nameCache.reorder(oldIndices, newIndices);
        ArrayIndexUtilities.reorder(edits, oldIndices);

        for (NamesComboBoxModel model : comboModels) {
            int selectedIndex = model.getSelectedIndex();
            if (selectedIndex >= 0) {
                selectedIndex = newIndices[selectedIndex];
                model.setSelectedIndex(selectedIndex);
            }
        }
        fireNamesChanged();
    }

    public void removeName(int index) {
        // Only the name cache is resized; pending edits and combo selections are left as they are.
        nameCache.resize(index);
    }

    public boolean startsWithConsensus() {
        // Compares row 0's stored name, ignoring pending edits.
        return getSequenceName(0).equalsIgnoreCase(consensusLabel);
    }

    public NamesComboBoxModel createComboBoxModel() {
        // The new model registers itself in comboModels, so later name changes reach it.
        return new NamesComboBoxModel();
    }

    private WeakReferenceList<NamesComboBoxModel> comboModels = new WeakReferenceList<NamesComboBoxModel>();

    private void fireNamesChanged() {
        for (NamesComboBoxModel model : comboModels) {
            model.namesChanged();
        }
    }

    /**
     * Combo model listing one item per row, labelled by its effective name at display time; size
     * tracks the sequence count.
     */
    public class NamesComboBoxModel extends AbstractListModel implements ComboBoxModel {

        private NameIndexItem selectedItem = null;

        /**
         * Counter rather than flag so nested programmatic updates, such as setSelectedIndex
         * calling namesChanged, keep it positive until the outermost one returns.
         */
        private int isProgrammaticallyUpdating = 0;

        public int getSelectedIndex() {
            return selectedItem.index;
        }

        public void setSelectedIndex(int selectedIndex) {
            isProgrammaticallyUpdating++;
            setSelectedItem(new NameIndexItem(selectedIndex));
            namesChanged();
            isProgrammaticallyUpdating--;
        }

        public NamesComboBoxModel() {
            selectedItem = new NameIndexItem(defaultIndex);
            comboModels.add(this);
        }

        public void namesChanged() {
            isProgrammaticallyUpdating++;
            ListDataListener[] ls = getListDataListeners();
            for(ListDataListener listener : ls) {
                // Reports every row as changed; with zero rows the range is 0 to -1.
                listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize() - 1));
            }
            isProgrammaticallyUpdating--;
        }

        public boolean isProgrammaticallyUpdating() {
            return isProgrammaticallyUpdating > 0;
        }

        public void setSelectedItem(Object anItem) {
            // Fires no events; the item must be a NameIndexItem or the cast fails.
            selectedItem = (NameIndexItem) anItem;
        }

        public Object getSelectedItem() {
            return selectedItem;
        }

        public int getSize() {
            return manager.getSequenceCount();
        }

        public Object getElementAt(int index) {
            // A fresh item each call; equality by index lets the combo box match it against the
            // selected item.
            return new NameIndexItem(index);
        }

    }

    /**
     * Row reference whose identity is the index alone; toString reads the effective name each
     * time, so renames show without new items.
     */
    private class NameIndexItem {
        private final int index;

        public NameIndexItem(int index) {
            this.index = index;
        }

        /**
         * For display
         */
        public String toString() {
            return getEffectiveName(index);
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NameIndexItem that = (NameIndexItem) o;

            if (index != that.index) return false;

            return true;
        }

        public int hashCode() {
            return index;
        }
    }
}
