package com.nordedex.geneious.publicapi.documents;

import java.util.Date;
import java.util.List;

/**
 * PluginDocument is a document resulting from the output of a plugin. Each different type of document your
 * plugin returns should be able to identify itself as a sub-class of PluginDocument.
 * <p>
 * The {@link XMLSerializable} must also be used so the document
 * can be saved and reloaded.
 *
 */
public interface PluginDocument extends XMLSerializable {
    /**
     * Gets the name of the document
     *
     * @return name of the document
     */
    public String getName();

    /**
     * Gets a URN that can be used to retrieve the PluginDocument.
     *
     * @return a unique identifier of the document
     */
    public URN getURN();

    /**
     * Gets the creation date of the document or null if it does not have one
     *
     * @return the creation date of the document or null if it does not have one.
     */
    public Date getCreationDate();


    /**
     * @return A description of the document
     */
    public String getDescription();

    /**
     * Provides a HTML rendering of the pluginDocument's contents.
     * For a text document this may just be the text enclosed in &lt;html&gt; tags.
     * @return An html representation of the document.
     */
    public String toHTML();
    
    /**
     * Marker interface for documents whose referenced documents are not loaded.
     */
    public interface ReferencedDocumentsNotLoaded {
    }
    
    /**
     * Marker interface for documents whose referenced documents are always loaded.
     */
    public interface ReferencedDocumentsAlwaysLoaded {

    }

    /**
     * Implemented by documents that can report how much memory they need once loaded.
     */
    public interface SizeRequiredToLoadIntoMemoryProvider {

        /**
         * @return The number of bytes needed to load this document into memory
         */
        long getSizeRequiredToLoadIntoMemory();
    }

    /**
     * A field for the modified date.
     */
    public static final DocumentField MODIFIED_DATE_FIELD =
            new DocumentField("Modified", "The date this document was last modified", "modified_date",
                    Date.class, false, true);

    /**
     * Implement this method to provide a list of fields that should be displayed as columns when
     * viewing lists of this PluginDocument.
     *
     * @return the list of DocumentFields that should be displayed in the columns for this type of document.
     */
    public List<DocumentField> getDisplayableFields();

    /**
     * Provides a value for any of the fields on a PluginDocument.
     *
     * @param fieldCode a short string identifying the field to retrieve a value for.
     * @return the value of the field associated with the field code given. Often this will be null.
     */
    public Object getFieldValue(String fieldCode);

    /**
     * Fields of an interface are implicitly public static final. Being a compile-time constant,
     * this value is copied into code that uses it, so changing it means recompiling that code too.
     */
    public static final String FILE_DATA_ATTRIBUTE_NAME = "xmlFileData";


}
