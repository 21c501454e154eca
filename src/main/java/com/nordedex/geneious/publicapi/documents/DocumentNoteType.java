package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * A DocumentNoteType is the definition of a set of values that you can store in a DocumentNote.  The DocumentNote just
 * stores the values for each field.  Think of this like a table, where DocumentNoteType is the schema of the table, defining
 * the columns in the table.  The DocumentNote represents a single row in the table.
 * <p/>
 * To create a DocumentNoteType use {@link com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities#createNewNoteType}.<br>
 * To get an existing DocumentNoteType use {@link com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities#getNoteType(String)}.<br>
 * or {@link com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities#getAllNoteTypes()} for all note types defined in the database.<br>
 * To create a DocumentNote of this type (one that you can attach to an AnnotatedPluginDocument) call {@link #createDocumentNote()}.
 */
public interface DocumentNoteType {
    /**
     * @return a unique code that defines this note
     */
    String getCode();

    /**
     * @return the human-readable name of this note
     */
    String getName();

    /**
     * @return the human-readable description of this note
     */
    String getDescription();

    /**
     * Whether this DocumentNoteType is visible or hidden.  Hidden notes can be configured to not be snown by default (see
     * {@link #setDefaultVisibleInTable(boolean)}) to declutter the UI, but the user can still choose to show them.
     *
     * This is useful for notes that are internal to a plugin and you don't want to clutter the UI with a column to show these notes.
     *
     * @return whether this column should be visible or hidden in lists of DocumentNotes
     */
    boolean isVisible();

    /**
     * Tells Geneious whether this note type should be visible or hidden in lists of notes.  This note will always
     * show in the detailed note view of an AnnotatedPluginDocument.
     *
     * This is useful for reducing clutter in the note table by hiding notes that are only meant to be used by a plugin or for back-end calculations.
     *
     * @param visible true if the note should be visible. false if it is hidden
     */
    void setVisible(boolean visible);

    /**
     * @return true if this note should be displayed by default in the table view
     */
    boolean isDefaultVisibleInTable();

    /**
     * Change whether this column is shown by default in the table view
     * @param defaultVisibleInTable true if this note should be displayed by default in the table view. false otherwise
     */
    void setDefaultVisibleInTable(boolean defaultVisibleInTable);

    /**
     * Get all the fields that are part of this note type.
     *
     * @return a List of DocumentNoteFields
     */
    List<DocumentNoteField> getFields();

    /**
     *  Get a field with a specific code
     *
     * @param fieldCode the code of the field to return
     * @return the field in this note type with the specified code.  Will be null if a field with that code does not exist.
     */
    DocumentNoteField getField(String fieldCode);

    /**
     * Sets the human-readable name of this DocumentNoteType.  The changes are not persisted until this note is passed to
     * {@link DocumentNoteUtilities#setNoteType}
     *
     * @param name the new human-readable name of this DocumentNoteType
     */
    void setName(String name);

    /**
     * Sets the human-readable description of this DocumentNoteType.  The changes are not persisted until this note is passed to
     * {@link DocumentNoteUtilities#setNoteType}
     *
     * @param description the new human-readable description of this DocumentNoteType
     */
    void setDescription(String description);

    /**
     * Sets an existing field with the same code OR adds the field.  Updates are not persisted until this DocumentNoteType is passed to 
     * {@link DocumentNoteUtilities#setNoteType}
     *
     * @param field the field to update or add
     */
    void setField(DocumentNoteField field);

    /**
     * Remove a field with a specific code.  Changes are not persisted until this DocumentNoteType is passed to
     * {@link DocumentNoteUtilities#setNoteType}
     *
     * @param fieldCode The code of the field to remove
     */
    void removeField(String fieldCode);

    /**
     * Create a DocumentNote of this type.  Will only return non-null if {@link #isStoredInConnectedNonLocalDatbase()} is true.
     *
     * @return a DocumentNote of this type or null if one cannot be created.
     */
    DocumentNote createDocumentNote();

    /**
     *
     * @return the date this note was last modified in epoch time format
     */
    long getModifiedDate();

    /**
     * @return true if the note is stored in a connected database.
     */
    boolean isStoredInConnectedNonLocalDatbase();
}
