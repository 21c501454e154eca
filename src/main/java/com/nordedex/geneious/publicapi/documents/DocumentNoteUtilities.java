package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * Static front end that passes every call to one Implementation, installed through
 * setImplementation2.
 */
public final class DocumentNoteUtilities {

    private DocumentNoteUtilities() {
    }

    /**
     * Get a DocumenNoteType by its unique code
     * @param code the code of the DocumentNoteType
     * @return the DocumentNoteType with the specified code or null if it does not exist
     */
    public static DocumentNoteType getNoteType(String code) {
        // Fails fast with IllegalStateException rather than a NullPointerException when no
        // implementation is installed.
        checkImplementation();
        return implementation.getNoteType(code);
    }

    /**
     * @return all existing DocumentNoteTypes
     */
    public static List<DocumentNoteType> getAllNoteTypes() {
        checkImplementation();
        return implementation.getAllNoteTypes();
    }

    /**
     * Creates a new DocumentNoteType
     * @param code a unique code for this DocumentNoteType
     * @param name the human-readable name of this DocumentNoteType (simply for display)
     * @param description a human-readable description of this DocumentNoteType (simply for display)
     * @param fields the {@link DocumentNoteField fields} that will make up this DocumentNote.
     * @param visible the initial visibility of the column in tables
     * @return the new DocumentNoteType that has been created and persisted in the database
     */
    public static DocumentNoteType createNewNoteType(String code, String name, String description, List<DocumentNoteField> fields, boolean visible) {
        checkImplementation();
        // The returned type is already persisted, so there is no need to call setNoteType after
        // creating it.
        return implementation.createNewNoteType(code, name, description, fields, visible);    
    }

    /**
     * Persists changes to a DocumentNoteType.
     * This means any changes to a note will be applied to all existing DocumentNote's created from that note.
     * For example any new fields added to this note type will be immediately added to all existing notes
     * and any fields you have removed from this note type from existing documents.
     * <p>
     * It also persists any changes in the modification date back to the database
     * @param type the DocumentNoteType to persist
     */
    public static void setNoteType(DocumentNoteType type) {
        checkImplementation();
        // Persistence only happens here; setters on DocumentNoteType alone change nothing stored.
        implementation.setNoteType(type);
    }

    private static void checkImplementation() {
        if(implementation == null) {
            // The two literals join without a space, so the message reads "running(or".
            throw new IllegalStateException("DocumentNoteUtilities can only be called when Geneious is running" +
                    "(or you may be able to use ApplicationInitializer.initialize(), " +
                    "or call setImplementation() yourself).");
        }
    }

    // The implementation can be set only once
    static void setImplementation2(Implementation implementation) {
        // A second call throws, even with the same instance, so the implementation cannot be
        // swapped after installation.
        if(DocumentNoteUtilities.implementation != null) {
            throw new IllegalStateException("implementation can be set only once.");
        }
        DocumentNoteUtilities.implementation = implementation;
    }

    /**
     * Stays null until setImplementation2 is called; until then every public method throws.
     */
    private static Implementation implementation = null;

    interface Implementation {
        DocumentNoteType getNoteType(String code);

        List<DocumentNoteType> getAllNoteTypes();

        DocumentNoteType createNewNoteType(String code, String name, String description, List<DocumentNoteField> fields, boolean visible);

        void setNoteType(DocumentNoteType type);
    }
}
