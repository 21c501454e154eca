/*
 * Adds documents to Biologics, then assigns each result to the root's workspace service rather
 * than to this folder, and delegates document lookup and removal to the root service. Hidden
 * elements live only in a synchronized, insertion-ordered map in this instance, so they last only
 * as long as it does. It reports no folder ID for new documents.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.DatabaseServiceUtilities;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Folder service that keeps its hidden elements in memory and delegates
 * document lookup and removal to the root service.
 */
public class HiddenFolderService extends BaseCloudDatabaseService {
    private final String hiddenFolderName;
    private final String tempFolderId;
    /**
     * Supplies the workspace root assigned to added documents and receives the delegated lookup
     * and removal calls.
     */
    private final AbstractCloudRootService rootService;

    public HiddenFolderService(String hiddenFolderName,
                               String tempFolderId,
                               AbstractCloudRootService rootService) {
        this.hiddenFolderName = hiddenFolderName;
        this.tempFolderId = tempFolderId;
        this.rootService = rootService;
    }

    public String getHiddenFolderName() {
        return hiddenFolderName;
    }

    @Override
    public String getFolderName() {
        return getHiddenFolderName();
    }

    @Override
    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        return _addDocumentCopyWithProperties(document, progress, Collections.emptyMap(), null);
    }

    /**
     * A non-null URN selects the Geneious-managed reference path using that URN; null selects the
     * path where references are handled here. Either way the result's database is set to the
     * workspace root, so the document appears under the root, not this folder.
     */
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progress,
                                                                     Map<String, Object> properties,
                                                                     @Nullable URN urnToUseForAddedDocument) throws DatabaseServiceException {
        AnnotatedPluginDocument result;
        if (urnToUseForAddedDocument != null) {
            result = addDocumentWithReferencesManagedByGeneious(document, urnToUseForAddedDocument, null);
        } else {
            result = addDocumentToBiologicsManagingReferencesOurselves(document);
        }
        result.setDatabase(rootService.getWorkspaceRootService());
        return result;
    }

    @Override
    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument annotatedDocument, ProgressListener progress) throws DatabaseServiceException {
        // Both leading arguments to CloudApiUtilities.addDocument are null, and only the document
        // field of its result is returned; the call runs inside
        // DatabaseServiceUtilities.mapExceptions, as do the delegations below.
        return DatabaseServiceUtilities.mapExceptions(()->CloudApiUtilities.addDocument(null, null, annotatedDocument).document);
    }


    /**
     * @return Null - We don't differentiate the temp folder
     */
    @Override
    @Nullable
    public String getFolderIdForNewDocs() {
        return null;
    }

    @Override
    public boolean containsDocumentAnywhereWithinDatabase(URN documentURN) throws DatabaseServiceException {
        // The whole-database check is answered by the root service, not by anything stored in this
        // folder.
        return DatabaseServiceUtilities.mapExceptions(()-> rootService.containsDocumentAnywhereWithinDatabase(documentURN));
    }

    @Override
    protected void _removeDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException {
        DatabaseServiceUtilities.mapExceptions(()-> rootService.removeDocument(document));
    }

    // Hidden Geneious element methods *******************************************/

    private Map<String, Element> hiddenElements = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public String addHiddenElement(Element newElement, ProgressListener progress) throws DatabaseServiceException {
        // A new random UUID string becomes the name, and it is returned so the caller can later
        // fetch, update or remove the element.
        String id = UUID.randomUUID().toString();
        addHiddenElement(id, newElement, progress);
        return id;
    }

    @Override
    public void addHiddenElement(String name, Element newElement, ProgressListener progress) throws DatabaseServiceException {
        // put replaces any element already stored under the same name, so add and update behave
        // identically here.
        hiddenElements.put(name, newElement);
    }

    @Override
    public Element getHiddenElement(String elementName, ProgressListener progress) throws DatabaseServiceException {
        // An unknown name, or a name stored with a null element, throws DatabaseServiceException
        // naming it; for example, asking for "x" before it is added fails with "No element with
        // name x".
        Element element = hiddenElements.get(elementName);
        return Optional.ofNullable(element).orElseThrow(() -> new DatabaseServiceException("No element with name " + elementName, false));
    }

    @Override
    public String[] getHiddenElementNames() throws DatabaseServiceException {
        // The names are copied into a new array in insertion order, so later additions do not
        // change an array already returned.
        return hiddenElements.keySet().toArray(new String[0]);
    }

    @Override
    public void updateHiddenElement(String name, Element newElement, ProgressListener progress) throws DatabaseServiceException {
        hiddenElements.put(name, newElement);
    }

    @Override
    public void removeHiddenElement(String name) throws DatabaseServiceException {
        // Removing a name that is not present does nothing and raises no error.
        hiddenElements.remove(name);
    }
}
