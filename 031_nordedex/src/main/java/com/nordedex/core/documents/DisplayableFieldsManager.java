/*
 * Keeps, for each document class name, the list of fields that can be displayed, and stores those
 * lists in a special repository area. The single instance loads the saved lists when it is
 * created. The first time a class is looked up, its standard fields are merged into its list;
 * these are the fields declared by a fresh instance plus the defaults. addDisplayableFields merges
 * in new fields, replacing any with the same code, and saves the class's list only if something
 * changed. The public methods lock on the class object; adding first takes the repository lock,
 * then the class lock.
 */
package com.nordedex.core.documents;

import com.nordedex.core.repository.LocalRepository;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class DisplayableFieldsManager {
    /**
     * Created eagerly when the class loads, so the saved definitions are loaded then; calling the
     * empty initialize method only forces this to happen.
     */
    private static DisplayableFieldsManager instance = new DisplayableFieldsManager();

    public static List addDisplayableFields(Class documentClass, List fields) {
        try {
            // Locks are taken in this order: repository lock, then this class. The
            // getDisplayableFields call afterwards takes only the class lock.
            synchronized (getRepository().getLock()) {
                synchronized (DisplayableFieldsManager.class) {
                    instance.internalAddDisplayableFields(documentClass, fields);
                }
            }
        } catch (RepositoryException e) {
            e.printStackTrace();
            ErrorUtilities.reportError("Failed to save document field definitions", e);
        }
        // Reached even after a repository failure, and returns whatever list is held in memory.
        return getDisplayableFields(documentClass);
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that changes it changes the
     * manager's state.
     */
    public static synchronized List getDisplayableFields(Class documentClass) {
        return instance.internalGetDisplayableFields(documentClass);
    }

    public static synchronized List getStandardDisplayableFields(Class documentClass) {
        return Collections.unmodifiableList(instance.internalGetStandardDisplayableFields(documentClass));
    }

    /**
     * Maps class name to a mutable list of Field objects, filled from the repository and by
     * merging.
     */
    private Map allFields;

    /**
     * Maps class name to an unmodifiable list of standard Field objects, computed once per class.
     */
    private Map allStandardFields;

    /**
     * Class names whose list has already had the standard fields merged in; lists loaded from the
     * repository still get this merge on their first lookup.
     */
    private Set initialisedFields;

    private static final String REPOSITORY_KEY = "displayableFields";

    private DisplayableFieldsManager() {
        allFields = new HashMap();
        allStandardFields = new HashMap();
        initialisedFields = new HashSet();
        loadFields();
    }

    private void internalAddDisplayableFields(Class documentClass, List fields) {
        String classname = documentClass.getName();
        boolean needToSave = addFields(fields, internalGetDisplayableFields(documentClass));
        if (needToSave) {
            Logs.logMessage("saving displayable fields for " + classname);
            saveFields(classname);
        }
    }

    /**
     * A field already contained in the list is skipped. Otherwise the first entry with the same
     * code is removed and the new field is appended at the end. Returns whether anything was
     * added, so that the caller knows whether to save.
     */
    private boolean addFields(List fieldsToAdd, List fieldsToAddTo) {
        boolean hasChanged = false;
        for (Object o : fieldsToAdd) {
            Field field = (Field)o;
            if (!fieldsToAddTo.contains(field)) {
                for (Object o2 : fieldsToAddTo) {
                    Field otherField = (Field)o2;
                    if (otherField.getCode().equals(field.getCode())) {
                        // The break stops the iteration as soon as the list has been changed.
                        fieldsToAddTo.remove(otherField);
                        break;
                    }
                }

                fieldsToAddTo.add(field);
                hasChanged = true;
            }
        }
        return hasChanged;
    }

    private List internalGetDisplayableFields(Class documentClass) {
        String classname = documentClass.getName();
        List fields = (List)allFields.get(classname);
        if (fields == null) {
            fields = new ArrayList();
            allFields.put(classname, fields);
        }
        // This merge does not save anything; the merged standard fields reach the repository only
        // when a later add calls saveFields.
        if (!initialisedFields.contains(classname)) {
            initialisedFields.add(classname);
            addFields(internalGetStandardDisplayableFields(documentClass), fields);
        }
        return fields;
    }

    private List internalGetStandardDisplayableFields(Class documentClass) {
        String classname = documentClass.getName();
        List result = (List)allStandardFields.get(classname);
        if (result == null) {
            result = Collections.unmodifiableList(getStandardDisplayableFieldsForClass(documentClass));
            allStandardFields.put(classname, result);
        }
        return result;
    }

    /**
     * A no-argument instance created by reflection supplies the class's own displayable fields. If
     * construction or the call fails, the error is printed and only the defaults from
     * DefaultDocumentFields are returned.
     */
    private static List getStandardDisplayableFieldsForClass(Class documentClass) {
        List result = new ArrayList();

        try {
            PluginDocument document = (PluginDocument)documentClass.newInstance();
            List list = document.getDisplayableFields();
            if (list != null) {
                for (Object o : list) {
                    DocumentField equivField = (DocumentField)o;
                    result.add(new Field(equivField));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (Object o : DefaultDocumentFields.getStandardFields(documentClass)) {
            DocumentField documentField = (DocumentField)o;
            result.add(new Field(documentField));
        }
        return result;
    }

    private static Repository getRepository() throws RepositoryException {
        return LocalRepository.getDefaultRepository().getSpecialRepository("displayableFields");
    }

    private void saveFields(String classname) {
        // Writes the class's whole current list, keyed by class name, not just the newly added
        // fields.
        Element element = DocumentSerializer.fieldDefinitionsToElement("displayableFields", (List)allFields.get(classname));
        try {
            getRepository().addSpecialRepositoryElement(classname, element);
        } catch (RepositoryException e) {
            e.printStackTrace();
            ErrorUtilities.reportError("Failed to save document field definitions", e);
        }
    }

    /**
     * A repository failure is reported and stops loading; classes read before the failure stay in
     * the map.
     */
    private void loadFields() {
        try {
            Repository r = getRepository();
            for (Object o : r.listSpecialRepositoryContents(Repository.SpecialContents.Named)) {
                String classname = (String)o;
                Element element = r.loadSpecialRepositoryElement(classname);
                List fields = DocumentSerializer.fieldDefinitionsFromElement(element);
                allFields.put(classname, fields);
            }
        } catch (RepositoryException e) {
            e.printStackTrace();
            ErrorUtilities.reportError("Failed to load document field definitions", e);
        }
    }

    public static void initialize() {
    }
}
