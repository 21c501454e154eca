package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.utilities.SettingsFlusher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

import unnamed.Log;

/**
 * Provides means for managing standard fields.
 */
public class DisplayableFieldRegistry {
    /**
     * Registers a list of displayable field for the given class of {@link PluginDocument}.  If this is
     * the first time this has been called for a particular {@link PluginDocument}, a list of standard fields will be
     * used, including the specified fields.
     * @param clazz the class of PluginDocument for which the fields should be registered
     * @param fields the list of fields to register.
     * @return the list of registered fields.
     */
    @SuppressWarnings({"unchecked"})
    public static synchronized List<Field> registerDisplayableFields(Class<? extends PluginDocument> clazz, List<Field> fields) {
        instance.mergeDisplayableFields((Class<? extends PluginDocument>) clazz, fields);
        return getDisplayableFields2(clazz);
    }

    public static synchronized void registerField(Field field) {
        registerDisplayableFields(DummyGeneralPluginDocument.class, Collections.singletonList(field));
    }

    private static final class DummyGeneralPluginDocument extends AbstractPluginDocument {
        public String getName() {
            return null;
        }

        public String getDescription() {
            return null;
        }


        public String toHTML() {
            return null;
        }
    }

    public static synchronized List<Field> getDisplayableFields2(Class<? extends PluginDocument> clazz) {
        return Collections.unmodifiableList(instance.loadDisplayableFields(clazz));
    }

    public static synchronized List<Field> getAllFields(Class<? extends PluginDocument> clazz) {
        return Collections.unmodifiableList(instance.getDefaultFields(clazz));
    }

    public static synchronized Field getFieldByCode(String code) {
        return instance.getFieldByCode2(code);
    }

    private static DisplayableFieldRegistry instance = new DisplayableFieldRegistry();

    /**
     * Maps are keyed by class name, not by Class, so fields saved under a name can be matched to a
     * class loaded later.
     */
    private Map<String, List<Field>> displayedFieldsByClass = new HashMap<String, List<Field>>();
    private Map<String, List<Field>> defaultFieldsByClass = new HashMap<String, List<Field>>();
    private Map<String, Field> fieldsByCode = new HashMap<String, Field>();
    private Set<String> loadedClassNames = new HashSet<String>();

    private static final String HIDDEN_FOLDER_NAME = "displayableFields";

    /**
     * Saved fields are indexed first, then the standard fields overwrite any saved entries with
     * the same code.
     */
    private DisplayableFieldRegistry() {
        loadSavedFields();
        List<DocumentField> defaultFields = DocumentField.ALL_STANDARD_FIELDS;
        for (DocumentField field : defaultFields) {
            fieldsByCode.put(field.getCode(), new Field(field));
        }
    }

    /**
     * Registers a list of displayable fields for the given class of {@link PluginDocument}. If this is the first time
     * this has been called for the provided {@link PluginDocument}class, a list of standard fields will be used,
     * including the specified fields.
     *
     * @param documentClass
     *            The class of PluginDocument for which the fields should be registered.
     * @param fields
     *            The list of fields to register.
     */
    private void mergeDisplayableFields(Class<? extends PluginDocument> documentClass, List<Field> fields) {
        // The modified date field is never registered for display.
        List<Field> fieldsWithoutModifiedDate = withoutModifiedDateField(fields);
        String className = documentClass.getName();
        List<Field> registeredFields = loadDisplayableFields(documentClass);
        // Storage is written only when a new or changed field was added, not on every
        // registration.
        boolean saveAdditionalFields = addMissingFields(fieldsWithoutModifiedDate, registeredFields);
        if(saveAdditionalFields) {
            Log.log("saving displayable fields for "+className);
            saveFields(className);
        }
        indexFields(fieldsWithoutModifiedDate);
    }

    /**
     * Adds each field that is not already equal to a registered one, replacing a registered field
     * with the same code in place and returning whether anything changed. Example: registered
     * [a1], incoming [a2] with code a gives [a2] and true.
     */
    private boolean addMissingFields(List<Field> fields, List<Field> registeredFields) {
        boolean hasNewFields = false;
        for (Field field : fields) {
            if (!registeredFields.contains(field)) {
                for (Field registeredField : registeredFields) {
                    if(registeredField.getCode().equals(field.getCode())) {
                        registeredFields.remove(registeredField);
                        break;
                    }
                }
                registeredFields.add(field);
                hasNewFields = true;
            }
        }
        return hasNewFields;
    }

    /**
     * Retrieves the list of the currently registered fields for the given type of document, adding the default
     * fields of that type the first time it is loaded.
     *
     * @param cls
     *            The class of document whose fields will be retrieved
     * @return The editable list of fields which have been registered for a given document class.
     */
    private List<Field> loadDisplayableFields(Class<? extends PluginDocument> cls) {
        String className = cls.getName();

        List<Field> fields = displayedFieldsByClass.get(className);
        if (fields == null) {
            fields = new ArrayList<Field>();
            displayedFieldsByClass.put(className, fields);
            // Indexing the empty list indexes nothing; fields added later through addMissingFields
            // are not put in fieldsByCode by this call.
            indexFields(fields);
        }
        // Defaults are merged once per class name per registry, including for lists loaded from
        // storage, so defaults added later also reach saved lists.
        if (!loadedClassNames.contains(className)) {
            loadedClassNames.add(className);
            List<Field> defaultFields = getDefaultFields(cls);
            // The result of this merge is not saved, so defaults are added again in memory on each
            // start.
            addMissingFields(defaultFields, fields);
        }
        return fields;
    }

    private List<Field> getDefaultFields(Class<? extends PluginDocument> cls) {
        String className = cls.getName();
        List<Field> defaultFields = defaultFieldsByClass.get(className);
        if (defaultFields == null) {
            defaultFields = Collections.unmodifiableList(computeDefaultFields(cls));
            defaultFieldsByClass.put(className, defaultFields);
        }
        return defaultFields;
    }

    private static boolean isModifiedDateField(Field field) {
        return field.getName().equalsIgnoreCase(PluginDocument.MODIFIED_DATE_FIELD.getName());
    }

    private static List<Field> withoutModifiedDateField(List<Field> fields) {
        List<Field> result = new ArrayList<Field>();
        for (Field field : fields) {
            if (!isModifiedDateField(field)) {
                result.add(field);
            }
        }
        return result;
    }

    private static List<Field> computeDefaultFields(Class<? extends PluginDocument> cls) {
        List<Field> result = new ArrayList<Field>();

        try {
            // Needs a public no-argument constructor; if construction fails, only the fields from
            // DocumentFieldHelper are used.
            PluginDocument pluginDocument = cls.newInstance();
            result = new ArrayList<Field>();
            List<DocumentField> displayableFields = pluginDocument.getDisplayableFields();
            if (displayableFields != null) {
                for (DocumentField documentField : displayableFields) {
                    Field field = new Field(documentField);
                    if (!isModifiedDateField(field)) {
                        result.add(field);
                    }
                }
            }
        } catch (Exception ignore) {
        }

        for (DocumentField documentField : DocumentFieldHelper.getDocumentFields(cls)) {
            result.add(new Field(documentField));
        }
        return result;
    }

    private static WritableDatabaseService openFieldStore() throws DatabaseServiceException {
        WritableDatabaseService dbService = ClipboardAccess.getLocalDatabase();
        if (dbService != null) {
            return dbService.getHiddenFolder(HIDDEN_FOLDER_NAME, false);
        }
        return null;
    }

    private void saveFields(final String name) {
        // The XML is built now on the caller's thread while the lock is held; only the write runs
        // later through SettingsFlusher.
        final Element element = FieldXmlSerializer.toElement(HIDDEN_FOLDER_NAME, displayedFieldsByClass.get(name));
        SettingsFlusher.schedule(new Runnable() {
            public void run() {
                try {
                    WritableDatabaseService parent = openFieldStore();
                    if (parent != null) {
                        parent.addHiddenElement(name, element, ProgressListener.EMPTY);
                    }
                } catch (DatabaseServiceException dbx) {
                    dbx.printStackTrace();
                    ErrorReporter.report("Failed to save document field definitions", dbx);
                }
            }
        });
    }

    private void loadSavedFields() {
        try {
            WritableDatabaseService parent = openFieldStore();
            // With no local database, nothing is loaded and every class starts with its defaults.
            if (parent == null) {
                return;
            }
            for (String name : parent.getHiddenElementNames()) {
                Element element = parent.getHiddenElement(name, ProgressListener.EMPTY);
                List<Field> savedFields = FieldXmlSerializer.fromElement(element);
                savedFields = withoutModifiedDateField(savedFields);
                displayedFieldsByClass.put(name, savedFields);
                indexFields(savedFields);
            }
        } catch (DatabaseServiceException dbx) {
            dbx.printStackTrace();
            ErrorReporter.report("Failed to load document field definitions", dbx);
        }
    }

    private void indexFields(List<Field> fields) {
        for (Field field : fields) {
            fieldsByCode.put(field.getCode(), field);
        }
    }

    private Field getFieldByCode2(String code) {
        return fieldsByCode.get(code);
    }

    //ignore, just for ensuring static initialization
    public static void preload() {

    }

    /**
     * Drops everything held in memory and reloads saved fields from storage.
     */
    public static void resetInstance() {
        instance = new DisplayableFieldRegistry();
    }
}
