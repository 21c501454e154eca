package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Holds the field list for each document class, keyed by class name, and stores user additions in
 * a hidden folder of the local database. All public entry points are synchronized on the class.
 */
public class DisplayableFieldsManager {
    private static DisplayableFieldsManager instance = new DisplayableFieldsManager();

    /**
     * Add fields to display, merging them with the fields already registered for the class.
     *
     * @param documentClass the class to register the fields for
     * @param fields        the fields to add
     * @return the fields for the specified class which now includes the new fields
     */
    public static synchronized List<Field> addDisplayableFields(Class<? extends PluginDocument> documentClass, List<Field> fields) {
        instance.internalAddDisplayableFields(documentClass, fields);
        return getDisplayableFields(documentClass);

    }

    /**
     * Returns :the extra fields registered for this document class
     */
    public static synchronized List<Field> getDisplayableFields(Class<? extends PluginDocument> documentClass) {
        // Callers get a read-only view, but it is backed by the live list, so later additions show
        // through it.
        return Collections.unmodifiableList(instance.internalGetDisplayableFields(documentClass));

    }

    /**
     * Gets the default displayable fields for this document class.
     *
     * @param documentClass the class to get the fields for
     * @return a list containing the default fields for documents of this class
     */
    public static synchronized List<Field> getStandardDisplayableFields(Class<? extends PluginDocument> documentClass) {
        return Collections.unmodifiableList(instance.internalGetStandardDisplayableFields(documentClass));
    }

    private DisplayableFieldsManager() {
        loadFields();
    }

    private Map<String, List<Field>> allFields = new HashMap<String, List<Field>>();
    private Map<String, List<Field>> allStandardFields = new HashMap<String, List<Field>>();
    private Set<String> initialisedFields = new HashSet<String>();


    private void internalAddDisplayableFields(Class<? extends PluginDocument> documentClass, List<Field> fields) {
        List<Field> newFields = discardBadDocumentFields(fields);

        String className = documentClass.getName();
        // Saves only when something changed, so repeat registrations do not write to the database.
        if (addFields(newFields, internalGetDisplayableFields(documentClass))) {
            Logs.temp("saving displayable fields for " + className);
            saveFields(className);
        }
    }

    /**
     * Adds the fields in <code>newFields</code> to <code>existingFields</code> if they do not already exist.
     * @param newFields
     * @param existingFields
     * @return true if fields were added, false otherwise
     */
    private boolean addFields(List<Field> newFields, List<Field> existingFields) {
        boolean fieldAdded = false;
        for (Field newField : newFields) {
            if (!existingFields.contains(newField)) {
                for (Iterator<Field> iterator = existingFields.iterator(); iterator.hasNext(); ) {
                    Field existingField = (Field) iterator.next();

                    if(existingField.getCode().equals(newField.getCode())) {
                        iterator.remove();
                        break;
                    }
                }
                existingFields.add(newField);
                fieldAdded = true;
            }
        }
        return fieldAdded;
    }

    private List<Field> internalGetDisplayableFields(Class<? extends PluginDocument> documentClass) {
        String className = documentClass.getName();
        List<Field> fields = allFields.get(className);
        if (fields == null) {
            fields = new ArrayList<Field>();
            allFields.put(className, fields);
        }
        // Ensure the "extra" fields map is up to date i.e. all standard fields exist
        if(!initialisedFields.contains(className)) {
            initialisedFields.add(className);
            List<Field> standardFields = internalGetStandardDisplayableFields(documentClass);
            addFields(standardFields, fields);
        }
        return fields;
    }

    /**
     * Gets the default displayable fields. If the <code>documentClass</code> has not already been registered then this
     * method will register it.
     */
    private List<Field> internalGetStandardDisplayableFields(Class<? extends PluginDocument> documentClass) {
        String className = documentClass.getName();
        List<Field> fields = allStandardFields.get(className);
        if(fields == null) {
            // Computed once per class and cached as a read-only list.
            fields = Collections.unmodifiableList(getStandardDisplayableFieldsForClass(documentClass));
            allStandardFields.put(className, fields);
        }
        return fields;
    }

    private static boolean discardBadDocumentField(Field field) {
        //We must not show fields with the name MODIFIED_DATE_FIELD because the default field is shown as the modified date field.
        // So a field of the same name with a different code can't be set.
        return field.getName().equalsIgnoreCase(PluginDocument.MODIFIED_DATE_FIELD.getName());
    }

    private static List<Field> discardBadDocumentFields(List<Field> fields) {
        List<Field> result = new ArrayList<Field>();
        for (Field field : fields) {
            if(!discardBadDocumentField(field)) {
                result.add(field);
            }
        }
        return result;
    }

    private static List<Field> getStandardDisplayableFieldsForClass(Class<? extends PluginDocument> documentClass) {
        List<Field> standardFields  = new ArrayList<Field>();
        try {
            // Needs a public no-argument constructor; classes without one get only the default
            // fields.
            PluginDocument pluginDocument = documentClass.newInstance();
            List<DocumentField> documentFields = pluginDocument.getDisplayableFields();
            if(documentFields != null) {
                for(DocumentField documentField : documentFields) {
                    Field field = new Field(documentField);
                    if(discardBadDocumentField(field)) {
                        continue;
                    }
                    standardFields.add(field);
                }
            }
        } catch (Exception ignore) {
            // If the class cannot be instantiated, only the default fields below are used
        }

        for(DocumentField standardField : DefaultDocumentFields.getStandardFields(documentClass)) {
            standardFields.add(new Field(standardField));
        }
        return standardFields;
    }

    private static WritableDatabaseService getDatabase() throws DatabaseServiceException {
        WritableDatabaseService primaryDatabase = PrivateApiUtilities.getPrimaryLocalDatabaseService();
        return primaryDatabase != null ? primaryDatabase.getHiddenFolder(REPOSITORY_KEY, false) : null;
    }

    private void saveFields(String className) {
        // The element is built now, on the calling thread, while the lock is held; only the
        // database write is deferred.
        final Element element = DocumentSerializer.fieldDefinitionsToElement(REPOSITORY_KEY, allFields.get(className));
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                try {
                    WritableDatabaseService database = getDatabase();
                    if(database!=null) {
                        database.addHiddenElement(className, element, ProgressListener.EMPTY);

                    }
                } catch(DatabaseServiceException e) {
                    e.printStackTrace();
                    ErrorUtilities.displayExceptionMessage("Failed to save document field definitions", e);
                }
            }
        });
    }

    private static final String REPOSITORY_KEY = "displayableFields";

    private void loadFields() {
        try {
            WritableDatabaseService database = getDatabase();
            // With no local database, fields live only in memory for this session.
            if(database == null) return;
            for(String elementName : database.getHiddenElementNames()) {
                Element element = database.getHiddenElement(elementName, ProgressListener.EMPTY);
                List<Field> fields = DocumentSerializer.fieldDefinitionsFromElement(element);
                fields = discardBadDocumentFields(fields);
                allFields.put(elementName, fields);
            }
        } catch(DatabaseServiceException e) {
            e.printStackTrace();
            ErrorUtilities.displayExceptionMessage("Failed to load document field definitions", e);
        }
    }

    /**
     * Calling this forces class loading, which creates the instance and loads saved fields; the
     * body is meant to be empty.
     */
    public static void initialize() {
    }

    private Map<String, Field> registeredFields = new HashMap<String, Field>();

    /**
     * Registers a field definition so that it can later be found by its code with {@link #getField(String)}.
     */
    public static synchronized void registerField(Field field) {
        instance.registeredFields.put(field.getCode(), field);
    }

    /**
     * @return the field with this code: a registered one, else one displayed for any document class; null if none
     */
    public static synchronized Field getField(String code) {
        Field field = instance.registeredFields.get(code);
        if (field != null) {
            return field;
        }
        for (List<Field> fields : instance.allFields.values()) {
            field = Field.getField(fields, code);
            if (field != null) {
                return field;
            }
        }
        for (List<Field> fields : instance.allStandardFields.values()) {
            field = Field.getField(fields, code);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    /**
     * @return every field known for any document class (registered, added or standard), each code once
     */
    public static synchronized List<DocumentField> getAllFields() {
        Map<String, DocumentField> byCode = new java.util.LinkedHashMap<String, DocumentField>();
        for (DocumentField always : new DocumentField[]{DocumentField.NAME_FIELD, DocumentField.DESCRIPTION_FIELD, DocumentField.CREATED_FIELD}) byCode.put(always.getCode(), always); // shown for every document
        List<List<Field>> lists = new ArrayList<List<Field>>(instance.allStandardFields.values());
        lists.addAll(instance.allFields.values());
        lists.add(new ArrayList<Field>(instance.registeredFields.values()));
        for (List<Field> fields : lists) {
            for (Field field : fields) {
                if (!byCode.containsKey(field.getCode())) {
                    byCode.put(field.getCode(), field.asDocumentField());
                }
            }
        }
        return new ArrayList<DocumentField>(byCode.values());
    }

    /**
     * Removes the fields with the given codes from those displayed for the class, and saves the change.
     */
    public static synchronized void removeDisplayableFields(Class<? extends PluginDocument> documentClass, List<String> fieldCodes) {
        List<Field> fields = instance.internalGetDisplayableFields(documentClass);
        boolean removed = false;
        for (Iterator<Field> iterator = fields.iterator(); iterator.hasNext(); ) {
            if (fieldCodes.contains(iterator.next().getCode())) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            instance.saveFields(documentClass.getName());
        }
    }

    /**
     * Loads the field definitions again from the local database, e.g. after it has changed.
     */
    public static synchronized void reload() {
        instance = new DisplayableFieldsManager();
    }
}
