package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Static methods for creating, finding, selecting and naming documents. The work is done by an
 * {@link Implementation} that the program installs at start-up with {@link #setImplementation}.
 */
public class DocumentUtilities {

    private static Implementation implementation;

    private DocumentUtilities() {
    }

    /**
     * What the program supplies; the static methods of the same names delegate to it.
     */
    public interface Implementation {
        AnnotatedPluginDocument getDocumentByURN(URN urn);

        AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument, ProgressListener progressListener);

        AnnotatedPluginDocument createAnnotatedPluginDocument(Element xml, ElementProvider pluginDocProvider, String assigner) throws XMLSerializationException;

        AnnotatedPluginDocument createAnnotatedPluginDocument(Element xml, ElementProvider pluginDocProvider, URN assignThisURN) throws XMLSerializationException;

        List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> documents, boolean selectDocumentsImmediately, List<AnnotatedPluginDocument> currentOperationDocuments);

        List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> documents, boolean selectGeneratedDocuments, List<AnnotatedPluginDocument> currentOperationDocuments, WritableDatabaseService destinationDatabase);

        AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument document, boolean duplicateReferences);

        AnnotatedPluginDocument duplicateDocumentThrowingDocumentOperationExceptionOnFailure(AnnotatedPluginDocument document, boolean duplicateReferencedDocs) throws DocumentOperationException;

        boolean goToDocuments(List<URN> urns, SequenceSelection selection);

        void unselectDocuments(boolean onlyIfNoChangesYet);

        List<AnnotatedPluginDocument> getSelectedDocuments();

        void openDocumentsInNewWindow(List<AnnotatedPluginDocument> documents);
    }

    /**
     * @return every document field that can be displayed for any kind of document, each once
     */
    public static List<DocumentField> getAllDisplayableFields() {
        return com.nordedex.core.documents.DisplayableFieldsManager.getAllFields();
    }

    public static void setImplementation(Implementation implementation) {
        DocumentUtilities.implementation = implementation;
    }

    /**
     * @return the document with this URN from any connected writable database, or null if none has it.
     *         May do network I/O, so should not be called on the Swing thread.
     */
    public static AnnotatedPluginDocument getDocumentByURN(URN urn) {
        return implementation.getDocumentByURN(urn);
    }

    /**
     * Looks up each URN with {@link #getDocumentByURN}.
     *
     * @param throwExceptionIfNotFound if true, a URN that cannot be found is an error; otherwise it is skipped
     * @return the documents found, in the order of the URNs
     * @throws DocumentOperationException if a URN cannot be found and throwExceptionIfNotFound is true
     */
    public static List<AnnotatedPluginDocument> getDocumentsByURN(List<URN> urns, boolean throwExceptionIfNotFound) throws DocumentOperationException {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>(urns.size());
        for (URN urn : urns) {
            AnnotatedPluginDocument document = getDocumentByURN(urn);
            if (document != null) {
                documents.add(document);
            } else if (throwExceptionIfNotFound) {
                throw new DocumentOperationException("Could not find the document " + urn + ". It may have been deleted.");
            }
        }
        return documents;
    }

    /**
     * Wraps a plugin document in a new (not yet saved) annotated document.
     */
    public static AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument) {
        return createAnnotatedPluginDocument(pluginDocument, ProgressListener.EMPTY);
    }

    /**
     * Wraps a plugin document in a new (not yet saved) annotated document.
     *
     * @return the new document, or null if cancelled through the progress listener
     */
    public static AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument, ProgressListener progressListener) {
        return implementation.createAnnotatedPluginDocument(pluginDocument, progressListener);
    }

    /**
     * Wraps each plugin document with {@link #createAnnotatedPluginDocument(PluginDocument)}.
     */
    public static List<AnnotatedPluginDocument> createAnnotatedPluginDocuments(List<? extends PluginDocument> pluginDocuments) {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>(pluginDocuments.size());
        for (PluginDocument pluginDocument : pluginDocuments) {
            documents.add(createAnnotatedPluginDocument(pluginDocument));
        }
        return documents;
    }

    /**
     * Wraps each plugin document with {@link #createAnnotatedPluginDocument(PluginDocument)}.
     */
    public static List<AnnotatedPluginDocument> createAnnotatedPluginDocuments(PluginDocument... pluginDocuments) {
        return createAnnotatedPluginDocuments(Arrays.asList(pluginDocuments));
    }

    /**
     * Creates an annotated document from its XML, giving it a new URN with the given assigner.
     *
     * @param pluginDocProvider supplies the plugin document's XML when it is needed
     */
    public static AnnotatedPluginDocument createAnnotatedPluginDocument(Element xml, ElementProvider pluginDocProvider, String assigner) throws XMLSerializationException {
        return implementation.createAnnotatedPluginDocument(xml, pluginDocProvider, assigner);
    }

    /**
     * Creates an annotated document from its XML with the given URN (or the URN in the XML if null).
     *
     * @param pluginDocProvider supplies the plugin document's XML when it is needed
     */
    public static AnnotatedPluginDocument createAnnotatedPluginDocument(Element xml, ElementProvider pluginDocProvider, URN assignThisURN) throws XMLSerializationException {
        return implementation.createAnnotatedPluginDocument(xml, pluginDocProvider, assignThisURN);
    }

    /**
     * @return the annotated document that holds the given plugin document (as loaded from it), or null
     *         if the plugin document was not loaded from an annotated document.
     */
    public static AnnotatedPluginDocument getAnnotatedPluginDocumentThatContains(PluginDocument pluginDocument) {
        // A plugin document loaded by an annotated document is a proxy that calls back into it.
        Object proxyTarget = com.nordedex.core.documents.DocumentProxyFactory.getTarget(pluginDocument);
        if (proxyTarget instanceof AnnotatedPluginDocument) {
            return (AnnotatedPluginDocument) proxyTarget;
        }
        // Plugin documents loaded by an annotated document answer getAnnotatedPluginDocument().
        try {
            Method method = pluginDocument.getClass().getMethod("getAnnotatedPluginDocument");
            if (!AnnotatedPluginDocument.class.isAssignableFrom(method.getReturnType())) {
                return null;
            }
            return (AnnotatedPluginDocument) method.invoke(pluginDocument);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Adds generated documents to the results destination.
     *
     * @param currentOperationDocuments the documents the operation was run on
     * @return the documents as added
     */
    public static List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> documents, boolean selectDocumentsImmediately, List<AnnotatedPluginDocument> currentOperationDocuments) {
        return implementation.addAndReturnGeneratedDocuments(documents, selectDocumentsImmediately, currentOperationDocuments);
    }

    /**
     * Adds one generated document to the results destination; it comes from no operation's input documents.
     *
     * @return the document as added
     */
    public static AnnotatedPluginDocument addGeneratedDocument(AnnotatedPluginDocument document, boolean selectDocumentImmediately) {
        List<AnnotatedPluginDocument> added = addAndReturnGeneratedDocuments(Collections.singletonList(document), selectDocumentImmediately, Collections.<AnnotatedPluginDocument>emptyList());
        return added.isEmpty() ? null : added.get(0);
    }

    /**
     * Adds generated documents to the results destination; they come from no operation's input documents.
     */
    public static void addGeneratedDocuments(List<AnnotatedPluginDocument> documents, boolean selectDocumentsImmediately) {
        addAndReturnGeneratedDocuments(documents, selectDocumentsImmediately, Collections.<AnnotatedPluginDocument>emptyList());
    }

    /**
     * Adds generated documents to the given database (or the results destination if null).
     *
     * @return the documents as added
     */
    public static List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> documents, boolean selectGeneratedDocuments, List<AnnotatedPluginDocument> currentOperationDocuments, WritableDatabaseService destinationDatabase) {
        return implementation.addAndReturnGeneratedDocuments(documents, selectGeneratedDocuments, currentOperationDocuments, destinationDatabase);
    }

    /**
     * @return a copy of the document with a new URN, or null if it could not be copied
     */
    public static AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument document, boolean duplicateReferencedDocuments) {
        return implementation.duplicateDocument(document, duplicateReferencedDocuments);
    }

    /**
     * Like {@link #duplicateDocument} but reporting a failure as an exception.
     */
    public static AnnotatedPluginDocument duplicateDocumentThrowingDocumentOperationExceptionOnFailure(AnnotatedPluginDocument document, boolean duplicateReferencedDocuments) throws DocumentOperationException {
        return implementation.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(document, duplicateReferencedDocuments);
    }

    /**
     * @return the documents selected in the main window.
     */
    public static List<AnnotatedPluginDocument> getSelectedDocuments() {
        return implementation.getSelectedDocuments();
    }

    /**
     * Opens the documents together in a window of their own.
     */
    public static void openDocumentsInNewWindow(List<AnnotatedPluginDocument> documents) {
        implementation.openDocumentsInNewWindow(documents);
    }

    /**
     * Selects the document in the main window, switching to its folder.
     *
     * @return false if it could not be selected
     */
    public static boolean selectDocument(URN urn) {
        return selectDocuments(Collections.singletonList(urn));
    }

    /**
     * Selects the documents in the main window, switching to their folder.
     *
     * @return false if they could not be selected
     */
    public static boolean selectDocuments(List<URN> urns) {
        return implementation.goToDocuments(urns, null);
    }

    /**
     * Clears the document selection in the main window.
     */
    public static void unselectDocuments() {
        implementation.unselectDocuments(false);
    }

    /**
     * @return the name, or the name with " (2)", " (3)", ... appended if a document in the selected
     *         folder already has it.
     */
    public static String getUniqueNameForDocument(String name) {
        GeneiousService service = ServiceUtilities.getSelectedService();
        if (!(service instanceof WritableDatabaseService)) {
            return name;
        }
        try {
            return getUniqueNameForDocument(name, (WritableDatabaseService) service, Collections.<String>emptySet());
        } catch (DatabaseServiceException e) {
            return name;
        }
    }

    /**
     * @param usedNames names that count as taken as well as those of the documents in the destination
     * @return the name, or the name with " (2)", " (3)", ... appended if it is already taken.
     */
    public static String getUniqueNameForDocument(String name, WritableDatabaseService destination, Set<String> usedNames) throws DatabaseServiceException {
        final Set<String> takenNames = new HashSet<String>(usedNames);
        if (destination != null) {
            destination.retrieve(Query.Factory.createBrowseQuery(), new RetrieveCallback() {
                protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                    takenNames.add(document.getName());
                }

                protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                    takenNames.add(document.getName());
                }
            }, new URN[0]);
        }
        String uniqueName = name;
        for (int number = 2; takenNames.contains(uniqueName); number++) {
            uniqueName = name + " (" + number + ")";
        }
        return uniqueName;
    }

    /**
     * Records in a plugin document's XML that some of its data is held in a file, by setting the
     * {@link PluginDocument#FILE_DATA_ATTRIBUTE_NAME} attribute to the file's path. The database the
     * document is saved in takes care of storing the file.
     *
     * @param empty true if the file holds no data (it then need not exist when read back)
     */
    public static void pluginDocumentFileDataToXml(Element element, File file, boolean empty) {
        element.setAttribute(PluginDocument.FILE_DATA_ATTRIBUTE_NAME, file.getPath());
    }

    /**
     * Reads back the file recorded by {@link #pluginDocumentFileDataToXml}.
     *
     * @param optional true if the element need not refer to a file
     * @param empty    true if the file holds no data, so need not exist
     * @return the file, or null if optional and the element refers to none
     * @throws XMLSerializationException if the element refers to no file (and not optional) or
     *                                   the file is missing (and not empty)
     */
    public static File pluginDocumentFileDataFromXml(Element element, boolean optional, boolean empty) throws XMLSerializationException {
        String path = element.getAttributeValue(PluginDocument.FILE_DATA_ATTRIBUTE_NAME);
        if (path == null) {
            if (optional) {
                return null;
            }
            throw new XMLSerializationException("No file data in element " + element.getName());
        }
        File file = new File(path);
        if (!empty && !file.exists()) {
            throw new XMLSerializationException("File data " + path + " does not exist");
        }
        return file;
    }
}
