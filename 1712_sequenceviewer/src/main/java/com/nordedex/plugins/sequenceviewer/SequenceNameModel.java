/*
 * Keeps the labels shown beside each row of a sequence viewer. It caches row names, holds user
 * edits to fields and notes for each row until they are written back into alignment, sequence list
 * or sequence documents, and measures how wide the name column must be. A row's name resolves in
 * layers: the consensus label for row -1, then a custom name edit, then a cached name, then the
 * document's own name. Combo box models created here register themselves and are refreshed
 * whenever stored values or the row order change. rebuildFieldColumns must run before name lookups
 * because it creates the names list, and recalculateWidths must run before anything reads bounds.
 */
package com.nordedex.plugins.sequenceviewer;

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
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRowSet;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.ShiftableList;
import com.nordedex.plugins.sequenceviewer.editing.FieldEdit;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.HtmlUtilities;

import java.awt.Font;
import java.awt.Graphics2D;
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

public final class SequenceNameModel
{
  /**
   * Fixed labels measured in recalculateWidths alongside row names; the complement label's leading
   * space is part of the measured text.
   */
  public static final String CONSENSUS_LABEL = "Consensus";
  public static final String COMPLEMENT_LABEL = " Complement";
  /**
   * Pixel width of the name column. Every recalculateWidths call resets it to 0, and it stays 0
   * when names are hidden or no labels are needed.
   */
  private int nameWidth;

  private SequenceViewer2 viewer;

  private static final int zeroIndex = 0;

    /**
     * Cached sequence name per row, recreated with one slot per document by rebuildFieldColumns. A
     * null slot makes getSequenceName fall back to the row's document, and shiftRows, reorderRows
     * and removeRow keep the slots aligned with rows.
     */
    private ShiftableList<String> names;


  /**
   * Keyed by input text plus truncation width. The results depend on bounds and the font, so
   * recalculateWidths clears the cache whenever it remeasures.
   */
  private Map<String, String> truncatedCache = new HashMap<String, String>();


  /**
   * The new model registers itself in models from its instance initializer, so it receives every
   * later namesChanged notification.
   */
  public NamesComboBoxModel createComboBoxModel() {
      return new NamesComboBoxModel();
  }

  /**
   * Every combo box model created by this class; fireNamesChanged, shiftRows and reorderRows walk
   * this list.
   */
  private WeakReferenceList<NamesComboBoxModel> models = new WeakReferenceList();


  /**
   * Combo box entry that stores only a row index. toString asks getDisplayName each time, so a
   * rename shows without rebuilding entries. Equality and hash use the index alone, so the fresh
   * items made by getElementAt still match the selected item.
   */
  private class SequenceIndexItem {
      private final int index;

      public SequenceIndexItem(int index) {
          this.index = index;
      }

      public String toString() {
          return getDisplayName(index);
      }

      public boolean equals(Object o) {
          if (this == o) return true;
          if (o == null || getClass() != o.getClass()) return false;

          final SequenceIndexItem that = (SequenceIndexItem) o;

          if (index != that.index) return false;

          return true;
      }

      public int hashCode() {
          return index;
      }
  }

  /**
   * Lists every viewer row; getSize reads viewer.getRowCount on each call, so there is no separate
   * item list to keep in step. Selection starts at row 0.
   */
  public class NamesComboBoxModel extends AbstractListModel implements ComboBoxModel {
      private SequenceIndexItem selectedItem = null;
      /**
       * A counter rather than a boolean, because setSelectedIndex raises it and then calls
       * namesChanged, which raises it again (1, then 2). A flag would be cleared by the inner call
       * while the outer update is still running.
       */
      private int isProgrammaticallyUpdating = 0;

      public int getSelectedIndex() {
          return selectedItem.index;
      }

      /**
       * The index is not range-checked, and listeners are notified through namesChanged while
       * isProgrammaticallyUpdating still reports true.
       */
      public void setSelectedIndex(int rowIndex) {
          isProgrammaticallyUpdating++;
          setSelectedItem(new SequenceIndexItem(rowIndex));

          namesChanged();
          isProgrammaticallyUpdating--;
      }

      {
          selectedItem = new SequenceIndexItem(0);
          models.add(this);
      }

      public void namesChanged() {
          isProgrammaticallyUpdating++;
          ListDataListener[] listDataListeners = getListDataListeners();
          for(ListDataListener listener : listDataListeners) {
            // The event spans the whole list, from 0 to getSize()-1, so with no rows the end index
            // is -1.
            listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, zeroIndex, getSize()-1));
          }
          isProgrammaticallyUpdating--;
      }

      public boolean isProgrammaticallyUpdating() {
          return isProgrammaticallyUpdating > 0;
      }

      public void setSelectedItem(Object o) {
        // Anything other than a SequenceIndexItem throws ClassCastException here. A null is
        // stored, and getSelectedIndex then throws NullPointerException.
        selectedItem = (SequenceIndexItem) o;
      }

      public Object getSelectedItem() {
        return selectedItem;
      }

      public int getSize() {
        return viewer.getRowCount();
      }

      public Object getElementAt(int index) {
        return new SequenceIndexItem(index);
      }
    }


    //<editor-fold desc="Fields Model">

    public static class NameField extends Options.OptionValue {
        private final DocumentField field;

        /**
         * The option's name is the field code, which getFieldValue and findMatchingField later
         * compare against. The label is the field name and the tooltip comes from describeField.
         */
        public NameField(DocumentField field) {
            super(field.getCode(), field.getName(), describeField(field));
            this.field = field;
        }

        /**
         * Returns "" when there is no description. Otherwise it trims the description so that name
         * plus tooltip stay near 80 characters: with a 10-character name and a 90-character
         * description, the total is 100, so the first 70 characters are kept and "..." is
         * appended.
         */
        public static String describeField(DocumentField field) {
            String tooltip = field.getDescription();
            if(tooltip == null) {
                return "";
            }
            int maxLength = 80;
            int nameLength = field.getName().length();
            int totalLength = nameLength + tooltip.length();
            if(totalLength > maxLength) {
                tooltip = tooltip.substring(0, Math.max(0, maxLength - nameLength)) + "...";
            }
            return tooltip;
        }

        public DocumentField getDocumentField() {
            return field;
        }
    }

    public NameField getNameColumn() {
        return nameColumn;
    }

    public NameField getDescriptionColumn() {
        return descriptionColumn;
    }

    public List<NameField> getFieldColumns() {
        return fieldColumns;
    }

    /**
     * Rebuilt by rebuildFieldColumns. The description column always comes first, followed by one
     * column per new field code in the order documents first show it.
     */
    private List<NameField> fieldColumns = new ArrayList<NameField>();

    /**
     * Its code is the key under which custom names are stored in fieldValues, and the
     * field-pushing methods skip it. The constructor decides whether it is editable.
     */
    private final DocumentField nameField;
    private final NameField nameColumn;

    private final NameField descriptionColumn = new NameField(DocumentField.DESCRIPTION_FIELD);

    //</editor-fold>

    //<editor-fold desc="Per-row storage code">

    /**
     * Contains all the stored values for a given row.
     */
    private static class FieldValues {
        /**
         * Later edits or notes with the same field code or note type code replace earlier ones.
         */
        public Map<String, DocumentFieldAndValue> fieldValuesByCode = new HashMap<String, DocumentFieldAndValue>();
        public Map<String, DocumentNote> notesByCode = new HashMap<String, DocumentNote>();
    }

    /**
     * Null until the first edit or note arrives; a rebuild with isReload set resets it to null.
     * Entries stay null for rows that were never edited.
     */
    private FieldValues[] fieldValues;

    /**
     * Sentinel for edits that carry only a field code. findMatchingField recognises it by identity
     * and resolves the real field when edits are saved.
     */
    private static final DocumentField unknownField = DocumentField.createStringField("UNKOWN_STRING_FIELD", "", "UNKOWN_STRING_FIELD");

    /**
     * Records a field edit for later saving into the document.
     * @param edit A record of the change.
     */
    public void applyFieldEdit(FieldEdit edit) {
        // Edits arriving this way carry only a code and a value, so they are wrapped with the
        // unknownField sentinel.
        putFieldValue(edit.row, edit.fieldCode, new DocumentFieldAndValue(unknownField, edit.value));
    }

    /**
     * Keyed by the field's own code, so findMatchingField later returns that field directly.
     */
    public void setFieldValue2(int row, DocumentFieldAndValue field) {
        putFieldValue(row, field.getField().getCode(), field);
    }

    private void putFieldValue(int row, String fieldCode, DocumentFieldAndValue value) {
        getOrCreateValues(row).fieldValuesByCode.put(fieldCode, value);
        // Combo box labels can depend on the name field or on the shown field value, so every
        // stored edit refreshes them.
        fireNamesChanged();
    }

    /**
     * Unlike field edits, notes trigger no combo box refresh.
     */
    public void setNote(int row, DocumentNote note) {
        getOrCreateValues(row).notesByCode.put(note.getNoteTypeCode(), note);
    }

    /**
     * The array is sized to the row count when it is first created. row must be below that size,
     * or array indexing throws.
     */
    private FieldValues getOrCreateValues(int row) {
        if(fieldValues == null) {
            fieldValues = new FieldValues[viewer.getRowCount()];
        }
        if(fieldValues[row] == null) {
            fieldValues[row] = new FieldValues();
        }
        return fieldValues[row];
    }

    /**
     * Returns the value of the name field edit as text, or null when the row has no such edit.
     */
    public String getCustomName(int row){
        if(row == -1){
            return CONSENSUS_LABEL;
        }
        if(fieldValues != null && fieldValues[row] != null) {
            DocumentFieldAndValue customName = fieldValues[row].fieldValuesByCode.get(nameField.getCode());
            if(customName != null) {
                return customName.getValue().toString();
            }
        }
        return null;
    }

    /**
     * Returns true iff field values or notes have been set for a given row
     * @param row the row to check
     * @return true if values have been set
     */
    public boolean hasValues(int row) {
        return fieldValues != null && fieldValues[row] != null;
    }

    public void applyReversedName(int row) {
        // Starts from the display name, so an existing custom name, not the document name, is what
        // gets marked reversed.
        String reversedSequenceName = SequenceExtractionUtilities.getReversedSequenceName(getDisplayName(row)); //getDisplayName or getSequenceName?
        applyFieldEdit(new FieldEdit(row, nameField.getCode(), reversedSequenceName));
    }

    //</editor-fold>

    /**
     * Saves changes to fields into the underlying document.
     * @param referencedSequence the document reference to save changes into. If this is in a sequence list document it
     *                           is assumed that the size/indexes of the sequence list document have not changed after
     *                           this model was constructed
     * @param pluginRowIndex the user-visible row index to read field values and notes from
     * @param changeRecorder records the change to the referenced document
     */
    public void applyEdits(SequenceAlignmentDocument.ReferencedSequence referencedSequence, int pluginRowIndex, ChangeRecorder changeRecorder) {
        // Does nothing when there is no reference or nothing was edited. Fields are written before
        // notes, and applyNotes throws if a sequence-list reference has pending notes.
        if(referencedSequence == null || fieldValues == null) {
            return;
        }
        FieldValues values = fieldValues[pluginRowIndex];
        if(values != null) {
            applyFieldsToReference(referencedSequence, values, changeRecorder);
            applyNotes(referencedSequence, values);
        }
    }

    /**
     * This doesn't affect the viewer, it just pushes the changes back in to the document.
     * @param document the alignment document to save changes into
     * @param pluginRowIndex the user-visible row index to read field values and notes from
     */
    public void pushFieldsToDocument(SequenceAlignmentDocument document, int pluginRowIndex, boolean pushNotes) {
        // Maps the visible row to its document index, writes every stored edit except the name,
        // and ignores edits whose field cannot be matched. pushNotes is passed through to
        // setFieldValue. Notes are written only when the referenced document is a standalone
        // sequence.
        final int refRowIndex = viewer.getDocumentIndex(pluginRowIndex);
        final String nameFieldCode = nameField.getCode();

        if(fieldValues == null) {
            return;
        }
        FieldValues values = fieldValues[pluginRowIndex];
        if(values != null) {
            for(Map.Entry<String, DocumentFieldAndValue> pair : values.fieldValuesByCode.entrySet()) {
                String fieldCode = pair.getKey();
                if(fieldCode.equals(nameFieldCode)) {
                    continue;
                }
                DocumentFieldAndValue field = pair.getValue();
                // Candidates are the displayable fields of the alignment's sequence at the
                // document index.
                DocumentField existingField = findMatchingField(field.getField(), fieldCode, document.getSequence(refRowIndex).getDisplayableFields());
                if(existingField != null) {
                    document.setFieldValue(refRowIndex, existingField, field.getValue(), pushNotes);
                }
            }

            AnnotatedPluginDocument referencedDocument = document.getReferencedDocument(refRowIndex);
            if(referencedDocument == null)
                return;

            // A -1 list index marks a standalone document, which is what applyNotes requires.
            if(!DocumentType.isSequenceList(referencedDocument)) {
                applyNotes(new SequenceAlignmentDocument.ReferencedSequence(referencedDocument, -1), values);
            }
        }
    }

    /**
     * Writes stored edits, except the name, into a referenced document. A sequence list is edited
     * through the contained sequence and then has that sequence replaced; a plain sequence is
     * edited directly.
     */
    private void applyFieldsToReference(SequenceAlignmentDocument.ReferencedSequence referencedSequence, FieldValues values, ChangeRecorder changeRecorder) {
        final String nameFieldCode = nameField.getCode();

        AnnotatedPluginDocument referencedDocument = referencedSequence.getReferencedDocument();
        int indexInSequenceListDocument = referencedSequence.getIndexInSequenceListDocument();
        boolean inSequenceList = indexInSequenceListDocument >= 0;
        // The reference must agree with the document type: a list index of 0 or more means a
        // sequence list, and -1 means a single sequence. A mismatch throws IllegalStateException.
        if(inSequenceList != DocumentType.isSequenceList(referencedDocument)) {
            throw new IllegalStateException("referencedSequence="+referencedSequence+" but document type is "+referencedDocument.getDocumentClass());
        }

        if(inSequenceList) { // The document is a sequence list, push changes into broken out sequence and replace it.
            for(Map.Entry<String, DocumentFieldAndValue> pair : values.fieldValuesByCode.entrySet()) {
                String fieldCode = pair.getKey();
                if(fieldCode.equals(nameFieldCode)) {
                    continue;
                }
                AnnotatedPluginDocument referencedDoc = referencedSequence.getReferencedDocument();
                // Runs once per edited field. It reads the nucleotide or amino acid list depending
                // on the viewer, sets the field by its raw code (no findMatchingField lookup),
                // replaces the sequence and records the change. An out-of-range index, a
                // non-editable list or a sequence that is not an AbstractPluginDocument is skipped
                // without error.
                SequenceListDocument listDoc = (SequenceListDocument)referencedDoc.getDocumentOrNull();
                if(listDoc != null && listDoc instanceof ExtendedEditableSequenceListDocument) {
                    List sequences = viewer.isNucleotide() ? listDoc.getNucleotideSequences() : listDoc.getAminoAcidSequences();
                    if(indexInSequenceListDocument < sequences.size()) {
                        SequenceDocument sequenceDocument = (SequenceDocument)sequences.get(indexInSequenceListDocument);
                        if(sequenceDocument instanceof AbstractPluginDocument) {

                            AbstractPluginDocument pluginDocument = (AbstractPluginDocument)sequenceDocument;
                            pluginDocument.setFieldValue(fieldCode, pair.getValue().getValue());

                            ExtendedEditableSequenceListDocument sequenceListDocument = (ExtendedEditableSequenceListDocument)listDoc;
                            if(viewer.isNucleotide()) {
                                sequenceListDocument.replaceNucleotideSequence(indexInSequenceListDocument, (NucleotideSequenceDocument)pluginDocument);
                            }
                            else {
                                sequenceListDocument.replaceAminoAcidSequence(indexInSequenceListDocument, (AminoAcidSequenceDocument)pluginDocument);
                            }
                            changeRecorder.record(referencedDoc, (PluginDocument)listDoc);
                        }
                    }
                }

            }
        }
        else {   // it is a sequence document, edit it directly
            for(Map.Entry<String, DocumentFieldAndValue> pair : values.fieldValuesByCode.entrySet()) {
                String fieldCode = pair.getKey();
                if(fieldCode.equals(nameFieldCode)) {
                    continue;
                }
                DocumentFieldAndValue field = pair.getValue();
                // Matched against the document's extended displayable fields. A change is recorded
                // for each field actually set.
                DocumentField existingField = findMatchingField(field.getField(), fieldCode, referencedDocument.getExtendedDisplayableFields());
                if(existingField != null) {
                    referencedDocument.setFieldValue(existingField, field.getValue());
                    changeRecorder.record(referencedDocument);
                }
            }
        }
    }

    /**
     * A field that is not the sentinel is returned as-is. For the sentinel, it looks first for a
     * candidate with the same code, then for a column whose option name equals the code. If
     * neither matches it returns null, so the caller skips that edit.
     */
    private DocumentField findMatchingField(DocumentField field, String code, List<DocumentField> possibleFields) {
        if(field == unknownField) {
            //field could not be determined when it was created, find it
            if(possibleFields != null) {
                for(DocumentField candidateField : possibleFields) {
                    if(candidateField.getCode().equals(code)) {
                        field = candidateField;
                        break;
                    }
                }
            }

            if(field == unknownField){  // if it already matched don't bother looking
                for (NameField nameField : fieldColumns) {
                    if (nameField.getName().equals(code)) {
                        field = nameField.getDocumentField();
                        break;
                    }
                }
            }
            if(field == unknownField) {
                field = null;
            }
        }
        if(field == unknownField) {
            field = null;
        }
        return field;
    }

    /**
     * With no stored notes it returns before any check, so a sequence-list reference only throws
     * when it actually has notes. All notes are set on the document's note set and then saved in
     * one call.
     */
    private void applyNotes(SequenceAlignmentDocument.ReferencedSequence referencedSequence, FieldValues values) {
        Collection<DocumentNote> notes = values.notesByCode.values();
        if(notes.isEmpty()) {
            return;
        }
        if(referencedSequence.getIndexInSequenceListDocument() >= 0) {
            throw new IllegalStateException("Shouldn't have been able to edit notes for a sequence list "+notes.iterator().next()+" on "+viewer.getSequenceListName()+" for "+(referencedSequence.getReferencedDocument() != null ? referencedSequence.getReferencedDocument().getDocumentClass() : "null"));
        }
        AnnotatedPluginDocument.DocumentNotes alreadySavedNotes = referencedSequence.getReferencedDocument().getDocumentNotes(true);
        for(DocumentNote note : notes) {
            alreadySavedNotes.setNote(note);
        }
        alreadySavedNotes.saveNotes();
    }

    public static final String DOCUMENT_SIZE_FIELD_CODE = "document_size";

    /**
     * The base value is the row's sequence name for the name column, or the viewer's row value for
     * other columns. A stored edit under the column's code overrides either, which is how the name
     * column comes to show a custom name.
     */
    public Object getFieldValue(int row, NameField column) {
        String fieldCode = column.getName();
        Object value = null;
        if(column == nameColumn) {
            value = getSequenceName(row);
        }
        else {
            value = viewer.getRowValue(row, fieldCode);
        }
        // check field for edits

        if(fieldValues != null && fieldValues[row] != null) {
            DocumentFieldAndValue edit = fieldValues[row].fieldValuesByCode.get(fieldCode);
            if(edit != null) {
                value = edit.getValue();
            }
        }
        return value;
    }



    /**
     * Replaces the names list. isReload also discards all stored edits. Hidden field codes seed
     * the seen set, so those fields never become columns. Name and description are skipped because
     * they have dedicated columns. Names are cached only when there is no summary and the document
     * is not an ImmutableSequence.
     */
    void rebuildFieldColumns(List<SequenceDocument> documents, boolean isReload) {
        int numDocs = documents.size();
        this.names = new ShiftableList<String>(numDocs);

        if(isReload) {
            fieldValues = null;
        }
        fieldColumns.clear();
        fieldColumns.add(descriptionColumn);
        Set<String> fieldCodes = new HashSet<String>();
        for(DocumentField field : (List<DocumentField>) (List) com.nordedex.geneious.common.CommonFields.HIDDEN_FIELDS) {
            fieldCodes.add(field.getCode());
        }
        SequenceListSummary summary = viewer.getSummary();
        for(int i=0; i<numDocs; i++) {
            SequenceDocument document = documents.get(i);

            if(summary == null && !(document instanceof ImmutableSequence)) {
                names.set(i, document.getName());
            }

            List<DocumentField> displayableFields = viewer.getDisplayableFields(i);
            if(displayableFields != null) {
                for(DocumentField field : displayableFields) {
                    String code = field.getCode();
                    if(code.equals(DocumentField.NAME_FIELD.getCode()) || code.equals(DocumentField.DESCRIPTION_FIELD.getCode())) {
                        continue;
                    }
                    if(!fieldCodes.contains(field.getCode())) {
                        fieldCodes.add(field.getCode());
                        fieldColumns.add(new NameField(field));
                    }
                }
            }
            // With a summary, scanning stops after index 11, so at most 12 documents add columns.
            if(summary != null && i > 10) {
                return;
            }
        }


    }

    /**
     * Without a reference row (-1), the lookup is delegated to viewer.models. Otherwise the
     * viewer's documents are scanned in order by document name. Returns -1 when nothing matches.
     */
    public int indexOfDocumentName(String name, boolean caseSensitive) {
        if (viewer.getReferenceIndex() == -1) {
            return viewer.models.indexOfName(name, caseSensitive);
        } else {
            List<SequenceDocument> documents = viewer.getDocuments();
            for (int i = 0; i < documents.size(); i++) {
                SequenceDocument sequenceDocument = documents.get(i);
                if (caseSensitive) {
                    if (sequenceDocument.getName().equals(name)) {
                        return i;
                    }
                } else {
                    if (sequenceDocument.getName().equalsIgnoreCase(name)) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * Returns the first row whose sequence name matches, or -2 if there is none.
     */
    public int indexOfSequenceName(String name, boolean caseSensitive) {
        // Scans from the viewer's first row index and compares sequence names, ignoring custom
        // names. Returns -2 for a null name or when nothing matches.
        if (name == null) {
            return -2;
        }
        for (int row = viewer.getFirstRowIndex(); row < viewer.getRowCount(); row++) {
            if (namesMatch(name, getSequenceName(row), caseSensitive)) {
                return row;
            }
        }
        return -2;
    }

    private boolean namesMatch(String name, String otherName, boolean caseSensitive) {
        return caseSensitive ? name.equals(otherName) : name.equalsIgnoreCase(otherName);
    }

    public boolean isConsensusRow(int row) {
        // Uses the display name, so a custom name of "consensus" in any case also counts. Row -1
        // matches through the consensus label.
        String displayName = getDisplayName(row);
        if (displayName == null) {
            return false;
        }
        return displayName.equalsIgnoreCase("consensus");
    }

    public void updateNameValue(int index)
    {
        // getSequenceName returns the cached slot when it is set, so this only fills an empty slot
        // from the document.
        names.set(index, getSequenceName(index));

    }
    public String truncateToWidth(String input, int truncationWidth) {
        // Example key: "seqA_truncated_by_20". The available width is the bounds width minus
        // truncationWidth, so bounds must already be set by recalculateWidths.
        String key = input+"_truncated_by_"+truncationWidth;
        String result = truncatedCache.get(key);
        if(result != null) {
            return result;
        }
        Font font = viewer.viewOptions.getFont();
        result = viewer.textMetrics.trimToWidth(input, font, (int) bounds.getWidth() - truncationWidth, 0);

        truncatedCache.put(key, result);
        return result;
    }

    public String getSequenceName(int index)
    {
        // Row -1 is the consensus row, which has no entry in names.
        if (index == -1){
            return CONSENSUS_LABEL;

        }
        String nullSafeName = names.get(index);
        if (nullSafeName != null) {
           return nullSafeName;
        }
        else {
            SequenceDocument doc = viewer.getSequenceDocument(index);
            // For ImmutableSequence rows, the name from sequenceSource is preferred. If the source
            // returns null, it falls back to the document name.
            if(doc instanceof ImmutableSequence) {
                ImmutableSequence is = viewer.sequenceSource.getSequence(index);
                if(is != null) {
                    return is.getName();
                }
            }
            return doc.getName();
        }
    }

    public String getDisplayName(int index)
    {
        // A custom name edit takes precedence over the sequence name.
        if (getCustomName(index) != null) {
            return getCustomName(index);
        } else {
            return getSequenceName(index);
        }
    }

    public boolean isReversed(int index){

        // The sequence's own reversed flag is trusted only for ImmutableSequence rows without a
        // custom name. Every other row is reversed when its display name ends with " (reversed)".
        ImmutableSequence is = viewer.sequenceSource.getSequence(index);
        if(is != null) {
            SequenceDocument doc = viewer.getSequenceDocument(index);
            if(doc instanceof ImmutableSequence && getCustomName(index) == null) {
                return is.isReversed();
            }
        }
        return getDisplayName(index).endsWith(" (reversed)");

    }


    /**
     * Adds a one-based index prefix when isFromModel is set, the viewer has more than one row and
     * the index option is on. Row 4 labelled "abc" becomes "5. abc", and from 10000 on the number
     * is comma-formatted. When any row is reversed and names are shown, the " (reversed)" suffix
     * is dropped, so "5. abc (reversed)" becomes "5. abc". The result is capped at 10000
     * characters.
     */
    public String getNumberedLabel(int index, boolean isFromModel) {
        if (index == -1) {
            return CONSENSUS_LABEL;
        }
        String label;
        if (viewer.viewOptions.isShowNameText())
            label = getLabelText(index);
        else
            label = "";
        if (isFromModel && viewer.getRowCount() > 1 && ((Boolean)viewer.displayOptions.nameOptions.showIndex.getValue()).booleanValue()) {
            String prefix = new Integer(index + 1).toString();
            if (index + 1 >= 10000) {
                prefix = StringUtilities.commaFormat(index + 1);
            }
            if (label.length() > 0) {

                label = prefix + ". " + label;


            } else {
                label = prefix;
            }
        }
        if (isContainsReversed() && viewer.viewOptions.isShowNameText()) {
            if (label.endsWith(" (reversed)")) {
                label = label.substring(0, label.length() - " (reversed)".length());
            }
        }
        return StringUtilities.trimToLength(label, 10000, true);
    }

    //<editor-fold desc="Width stuff">


    private String getLabelText(int index) {
        // Combines the enabled parts. Name and field value give "name (value)", with an empty or
        // missing value omitted. A field value alone shows "-" when missing. Field values that
        // start with <html> in any case are stripped to plain text. Returns null when neither
        // option is on.
        String answer = null;


        if (((Boolean)viewer.displayOptions.nameOptions.showSequenceName.getValue()).booleanValue()) {
            answer = getDisplayName(index);
        }

        if(((Boolean)viewer.displayOptions.nameOptions.showFieldValue.getValue()).booleanValue()) {
            Object value = getFieldValue(index, (NameField) viewer.displayOptions.nameOptions.fieldOption.getValue());
           if(value != null) {
               if (value.toString().toLowerCase().startsWith("<html>")) {
                   value = HtmlUtilities.stripHtml(value.toString());
               }

           }
            if (answer != null) {
                if (value != null && value.toString().length() > 0) {
                    answer += " (" + value.toString() + ")";
                }
            } else {
            if (value == null) {
                value = "-";
            }
            answer = value.toString();
            }
        }


            return answer;

    }

    /**
     * Whether the name column is shown
     */
    private boolean labelsShown = false;

    /**
     * How far the widest untruncated label exceeds nameWidth, never negative. widenForName can
     * raise it between recalculations.
     */
    private int overflowWidth = 0;

    /**
     * Returns how much wider the widest untruncated name is than the name width
     */
    public int getOverflowWidth() {
        return overflowWidth;
    }

    public void notifyNamesChanged() {
        fireNamesChanged();
    }

    /**
     * Resets the width state and, when names are shown and labels are needed, measures row labels,
     * annotation track labels, special row labels and graph labels. For each label, the untrimmed
     * width feeds idealWidth, while the width trimmed to maxWidth feeds nameWidth. It then sets
     * overflowWidth, bounds and vo.contentWidth.
     */
    public void recalculateWidths() {
        viewer.displayOptions.nameOptions.refresh();
        int maxWidth = viewer.viewSettings.maxWidth;
        ViewOptions vo = viewer.viewOptions;
        ViewSettings vs = viewer.viewSettings;
        RowList rowList = viewer.rowList;
        int rowCount = viewer.getRowCount();
        viewer.consensus.reset();
        long t = System.currentTimeMillis();
        nameWidth = 0;
        vo.contentWidth = 0;
        List<List> rawGraphs = rowList.getRows();
        List<GraphType> shownGraphs = new ArrayList<GraphType>();
        if(((Boolean)viewer.displayOptions.viewOptions.showGraphs.getValue()).booleanValue()) {
            for(List list : rawGraphs) {
                GraphType graph = (GraphType) list.get(0);
                // A graph counts if it is shown, and either is not hidden or the view is filtered.
                if(graph.isShown() && (!graph.isHidden() || vs.isFiltered())) {
                    shownGraphs.add(graph);
                }
            }
        }

        // These are reset before the early returns, so hidden names leave no labels, no overflow
        // and an empty cache.
        labelsShown = false;
        truncatedCache.clear();
        overflowWidth = 0;

        if (!vo.isShowNames())
        {
            return;
        }
        // Labels are needed for two or more rows, active filters, a shown graph, more than one
        // name field or annotation tracks on row 0. Otherwise it returns with nameWidth still 0.
        if (rowCount >= 2)
        {
            labelsShown = true;
        }
        if (viewer.hasFilters(false)) {
            labelsShown = true;

        }

        if (shownGraphs.size() >= 1) {
            labelsShown = true;

        }

        if (viewer.displayOptions.nameOptions.countNameFields(true) > 1) {
            labelsShown = true;
        }
        if (viewer.annotationRows.getRowSet(0) != null) {
            labelsShown = true;
        }

        if (!labelsShown) {
            return;
        }

        //<editor-fold desc="Row Width">
        Font font = vo.getFont();
        int idealWidth = 0;
        // For nucleotides, containsReversed is set when any of the first 501 rows (indexes 0 to
        // 500) is reversed.
        if(viewer.isNucleotide()) {

            for (int i = 0; i < viewer.getRowCount(); i++) {
                if (isReversed(i)) {
                    containsReversed = true;
                    break;
                }
                if(i >= 500) {
                    break;
                }
            }
        }

        // Each label's width includes the row indent, and the label is trimmed to maxWidth minus
        // that indent, so trimmed widths stay within maxWidth.
        for (int row = 0; row < viewer.getRowCount(); row++) {
            int indent = viewer.layout.rowIndents.getIndent(row);
            String label = getNumberedLabel(row, true);
            int labelWidth= viewer.textMetrics.textWidth(label, font) + indent;
            idealWidth = Math.max(idealWidth, labelWidth);

            String trimmedLabel = viewer.textMetrics.trimToWidth(label, font, maxWidth-indent, 0);
            int trimmedWidth = viewer.textMetrics.textWidth(trimmedLabel, font) + indent;

            nameWidth = Math.max(nameWidth, trimmedWidth);
            // With 100 rows, labels of rows 0–5 and 96–99 are measured, along with annotation
            // tracks of rows 0–4, 95 and 96–99. Forcing nameWidth to maxWidth makes the skipped
            // rows irrelevant to the result.
            if (row == 5) {
                if (viewer.getRowCount() > 10) {
                    // only measure the first and last few rows of long lists
                    nameWidth = maxWidth;
                    row = viewer.getRowCount() - 5;
                }
            }
            // A track's left width counts toward idealWidth and widens nameWidth up to maxWidth.
            // Its right width widens nameWidth with no cap.
            AnnotationRowSet rows = viewer.annotationRows.getRowSet(row);
            if (rows != null) {
                for (AnnotationTrack track : rows.getTracks() ) {
                    int trackLeftWidth = viewer.layout.annotationMetrics.getLeftWidth(track, font);
                    int trackRightWidth = viewer.layout.annotationMetrics.getRightWidth(track, font);
                    idealWidth = Math.max(idealWidth, trackLeftWidth);
                    nameWidth = Math.max(nameWidth, Math.min(trackLeftWidth, maxWidth));
                    if (nameWidth < trackRightWidth) {
                        nameWidth  = trackRightWidth;
                    }
                }
            }

        }
        //</editor-fold>

        //<editor-fold desc="Consensus labels">
        List<String> specialLabels = new ArrayList<String>();
        // Consensus, complement and each shown translation frame get their own label rows. These
        // are measured with no indent, and frame names carry a leading space.
        if (viewer.consensus.isShown()) {
            specialLabels.add(CONSENSUS_LABEL);
        }
        if (viewer.viewOptions.isShowComplement()) {
            specialLabels.add(COMPLEMENT_LABEL);
        }
        for(SequenceViewerTranslationFrame translationFrame : SequenceViewerTranslationFrame.values()) {
            if(viewer.viewOptions.isShowTranslation(translationFrame)) {
                specialLabels.add(" " + translationFrame.getNameDisplayedToLeftOfResidues());
            }
        }

        for (String label : specialLabels) {
            idealWidth = Math.max(idealWidth, viewer.textMetrics.textWidth(label, font));
            String trimmedLabel = viewer.textMetrics.trimToWidth(label, font, maxWidth, 0);
            int trimmedWidth = viewer.textMetrics.textWidth(trimmedLabel, font);
            nameWidth = Math.max(nameWidth, trimmedWidth);
        }
        //</editor-fold>

        //<editor-fold desc="Graphs">
        for (GraphType graph : shownGraphs) {
            // A nonzero scale bar adds 5 pixels of spacing before the label: a 30-pixel bar gives
            // a 35-pixel indent, and the label is trimmed to maxWidth minus 35.
            String label = graph.getLabel();
            int scaleBarWidth = graph.getScaleBar().getScaleBarWidth();
            if(scaleBarWidth > 0){
                scaleBarWidth += 5;
            }
            int indent = scaleBarWidth;
            idealWidth = Math.max(idealWidth, viewer.textMetrics.textWidth(label, font) + indent);
            String trimmedLabel = viewer.textMetrics.trimToWidth(label, font, maxWidth-indent, 0);
            int trimmedWidth = viewer.textMetrics.textWidth(trimmedLabel, font) + indent;

            nameWidth = Math.max(nameWidth, trimmedWidth);
        }
        //</editor-fold>
        overflowWidth = idealWidth - nameWidth;
        if (overflowWidth < 0) {
            overflowWidth = 0;
        }
        // The bounds are one text line high and nameWidth wide; truncateToWidth and getHeight read
        // them.
        int height = (int) com.nordedex.utilities.FontUtilities.getLineHeight(font);
        bounds = new Rectangle(0, 0, nameWidth, height);
        // name width plus left and right margins
        vo.contentWidth = nameWidth + 5 + 5;

        if (System.currentTimeMillis() - t > 50) {
        }

    }

    /**
     * Only raises overflowWidth and invalidates rows; nameWidth is left unchanged. With nameWidth
     * 120, overflow 10 and a measured width of 150, needToAdd is 30, so overflow becomes 30. A
     * narrower name changes nothing.
     */
    public void widenForName(int row, String name) {
        int indent = viewer.layout.rowIndents.getIndent(row);
        Graphics2D g = (Graphics2D) viewer.textMetrics.getGraphics();

        int width =   com.nordedex.utilities.FontUtilities.getTextWidth(name, viewer.viewOptions.getFont(), g) + indent;
        int needToAdd = width - nameWidth;
        if(needToAdd > overflowWidth) {
            overflowWidth = needToAdd;
            viewer.invalidateRows();
        }
    }

    /**
     * Set by recalculateWidths and read by getNumberedLabel to strip the reversed suffix.
     */
    private boolean containsReversed;

    public boolean isContainsReversed() {
        return containsReversed;
    }

    public int getNameWidth()
    {
        return nameWidth;
    }

    /**
     * Null until recalculateWidths gets past its label checks.
     */
    private Rectangle bounds;
    public Rectangle getBounds() {
        return bounds;
    }

    public int getHeight() {
        return bounds.height;
    }

    //</editor-fold>

    //<editor-fold desc="model stuff">

    private void fireNamesChanged() {
        // Refreshes every registered combo box model.
        for(NamesComboBoxModel model : models) {
            model.namesChanged();
        }
    }

    public boolean isLabelsShown() {
        return labelsShown;
    }


    //<editor-fold desc="order bindings">
    /**
     * Moves the rows from start to end (inclusive) by shift, along with their stored names,
     * field values and combo box selections.
     * @param start first row to move
     * @param end last row to move
     * @param shift number of rows to move by
     */
    public void shiftRows(int start, int end, int shift)
    {
        // names and fieldValues move first; selections are remapped afterwards.
        names.shift(start, end, shift);

        com.nordedex.utilities.ArrayUtilities.shiftElements(fieldValues, start, end, shift);

        
        // A selection inside the block moves by shift, and rows the block passes over move the
        // opposite way by the block length. With start 2, end 3 and shift -1, a selected row 1
        // becomes 3. With shift +2, a selected row 5 becomes 3.
        for (NamesComboBoxModel model : models) {
            int selIndex = model.getSelectedIndex();
            if (selIndex >= start && selIndex <= end) {
                selIndex = selIndex + shift;
            } else if (shift < 0) {
                if (selIndex < start) {
                  if (selIndex >= (start+shift)) {
                      selIndex = selIndex + (end - start + 1);
                  }
                }
            } else if (shift > 0) {
                if (selIndex > end) {
                  if (selIndex <= (end+shift)) {
                      selIndex = selIndex - (end - start + 1);
                  }
                }
            }

            model.setSelectedIndex(selIndex);
        }

        fireNamesChanged();

    }

    public void reorderRows(int[] oldOrdering, int[] newOrdering) {
        names.reorder(oldOrdering, newOrdering);
          // fieldValues is reordered from oldOrdering, while each selection maps through
          // newOrdering by its old index. Negative selections are left as they are.
          com.nordedex.utilities.ArrayUtilities.reorderElements(fieldValues, oldOrdering);
        for(NamesComboBoxModel model : models) {
            int i = model.getSelectedIndex();
            if (i >= 0) {
                model.setSelectedIndex(newOrdering[i]);
            }
        }

        fireNamesChanged();
    }

    public void removeRow(int index) {
      // Only the names slot is removed; stored field values and combo selections are not touched
      // here.
      names.remove(index);
    }

    //</editor-fold>

    public boolean hasConsensusFirst() {
        // Compares row 0's sequence name, ignoring custom names, with the consensus label
        // regardless of case.
        return getSequenceName(0).equalsIgnoreCase(CONSENSUS_LABEL);
    }

    /**
     * Decides whether the name field is editable. An editable viewer takes its document's
     * canSetSequenceNames answer, a read-only viewer forces false, and any other viewer leaves it
     * true. The result is passed as the final argument when the name field is created.
     */
    public SequenceNameModel(final SequenceViewer2 viewer) {
        this.viewer = viewer;
        boolean gotEditableDoc = true;
        if (viewer.isEditable()) {
            gotEditableDoc = viewer.getEditableDocument().canSetSequenceNames();

        }

        if (viewer.isReadOnly()) {
            gotEditableDoc = false;
        }

        nameField = DocumentField.createStringField("Name", "The name of the sequence", "name", true, gotEditableDoc);
        nameColumn = new NameField(nameField);
    }

    //</editor-fold>

}
