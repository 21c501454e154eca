package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.nucleus.DocumentAndId;
import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.nordedex.plugins.geneiouscloud.utils.DatabaseServiceUtilities;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Database Service base class that contains some common methods and DatabaseService requirements that Web Database Services have.
 *
 */
public abstract class BaseCloudDatabaseService extends WritableDatabaseService {

    /**
     * The caller picks the document's ID ahead of time through the URN. The server must store the
     * document under that same ID, or this throws IllegalStateException.
     */
    protected AnnotatedPluginDocument addDocumentWithReferencesManagedByGeneious(
            AnnotatedPluginDocument document,
            URN urnToUseForAddedDocument,
            String parentFolderId
    ) throws DatabaseServiceException {
        String maybeCloudId = NucleusGeneiousDataModelConnector.getCloudIdFromUrn(urnToUseForAddedDocument);
        if(maybeCloudId == null) {
            throw new DatabaseServiceException("Only Nucleus Cloud URNs can be supplied to this method.", false);
        }
        DocumentAndId docAndId = DatabaseServiceUtilities.mapExceptions(() -> CloudApiUtilities.addDocument(
                maybeCloudId,
                parentFolderId,
                document
        ));
        String serverReturnedId = docAndId.id;
        // A different returned ID would leave the caller's URN pointing at nothing, so this fails
        // here instead of returning the document.
        if(!serverReturnedId.equals(maybeCloudId)) {
            throw new IllegalStateException("For some reason, the server returned a different ID (" + serverReturnedId + ") than the one we requested (" + maybeCloudId + ")");
        }
        return docAndId.document;
    }

    /**
     * This method requires a bit of explanation.
     * It is used for the special case of reference type fields in a document. By default Geneious does not handle
     * these automatically from WebDatabases such as ours. This is a convenience method for handling that case.
     *
     * This method takes an {@code AnnotatedPluginDocument}, and walks through its fields and turns them from references
     * using normal Geneious references (which will be managed automatically by Geneious) into references of the URN of
     * their document that are saved with the document (which Geneious does not manage).
     *
     * It then assigns the document an identifier and saves it to this service, and returns the server-saved copy in the
     * form of a returned AnnotatedPluginDocument. You should always use the AnnotatedPluginDocument returned by this method
     * after calling this method.
     *
     * If you're not sure whether or not your document falls into this category, chances are it doesn't.
     *
     * @param document The document to save.
     * @return The document as stored on the server.
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException If an error occurs while adding the document.
     */
    protected AnnotatedPluginDocument addDocumentToBiologicsManagingReferencesOurselves(final AnnotatedPluginDocument document) throws DatabaseServiceException {
        // The ID is created on the client before the upload, so that references can be rewritten
        // against the final URN before anything is sent.
        URN urn = createUrnForDocumentSoonToBeAdded();
        String cloudId = NucleusGeneiousDataModelConnector.getCloudIdFromUrn(urn);

        AtomicReference<Element> returnedPluginDocumentElement = new AtomicReference<>();
        // The provider ignores its argument and always returns the current XML of the original
        // document.
        ElementProvider provider = ignored -> document.getPluginDocumentXml(ProgressListener.EMPTY);

        // Upload the copy with its references rewritten, never the original document.
        AnnotatedPluginDocument documentCopy = duplicateDocumentAndDealWithReferencedDocuments(
                document,
                provider,
                returnedPluginDocumentElement,
                urn
        );


        // New documents go to the subclass's chosen folder, which may be null.
        DocumentAndId docAndId = DatabaseServiceUtilities.mapExceptions(() -> CloudApiUtilities.addDocument(
                cloudId,
                getFolderIdForNewDocs(),
                documentCopy
        ));


        // This is the stored copy, which is neither the input document nor documentCopy.
        return docAndId.document;
    }

    @Nullable
    public abstract String getFolderIdForNewDocs();

    /**
     * Every URN is minted by CloudApiUtilities, so getCloudIdFromUrn can read its cloud ID.
     */
    protected URN createUrnForThisDatabase() {
        return CloudApiUtilities.createUrn();
    }

    /////// UNSUPPORTED METHODS ARE BELOW ///////


    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument annotatedPluginDocument, ProgressListener progressListener) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument annotatedPluginDocument, ProgressListener progressListener) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    protected void _removeDocument(AnnotatedPluginDocument annotatedPluginDocument, ProgressListener progressListener) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    protected boolean _moveDocument(AnnotatedPluginDocument annotatedPluginDocument, ProgressListener progressListener) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public boolean saveDocument(AnnotatedPluginDocument annotatedPluginDocument, boolean isRoot, ProgressListener progressListener) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public WritableDatabaseService createChildFolder(String childName) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public boolean canMoveTo(WritableDatabaseService destination) {
        throw new UnsupportedOperationException();
    }

    public void moveTo(WritableDatabaseService destination) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public String getFolderName() {
        throw new UnsupportedOperationException();
    }

    protected String getRootUniqueId() {
        throw new UnsupportedOperationException();
    }

    public void removeChildFolder(String folderName) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public void renameFolder(String newName) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    protected Icons _getIcons() {
        throw new UnsupportedOperationException();
    }

    protected String _getHelp() {
        throw new UnsupportedOperationException();
    }

    protected void _retrieve(URN[] urns, RetrieveCallback retrieveCallback) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    protected void _retrieve(Query query, RetrieveCallback retrieveCallback, URN[] urns) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public int getDocumentCount(boolean recursive) {
        throw new UnsupportedOperationException();
    }

    protected WritableDatabaseService _getHiddenFolder(String folderName, boolean isPerUserFolder) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public String addHiddenElement(Element element, ProgressListener progressListener) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public void addHiddenElement(String elementName, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public Element getHiddenElement(String elementName, ProgressListener progressListener) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public void updateHiddenElement(String elementName, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public void removeHiddenElement(String elementName) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    public QueryField[] getSearchFields() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public String getDescription() {
        throw new UnsupportedOperationException();
    }

}
