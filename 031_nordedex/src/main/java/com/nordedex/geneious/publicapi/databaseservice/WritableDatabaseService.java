package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Color;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A destination that documents can be saved to in Geneious. A WritableDatabaseService can be a sub-folder of another
 * WritableDatabaseService (its parent) or act as a root database.
 * <p/>
 * WritableDatabaseServices can also store hidden elements and "hidden folders" which are not visible unless accessed directly.
 * <p/>
 * Note that most public methods in this class are final. The sub-class should implement _ methods (e.g. _addDocumentCopy needs to be implemented
 * while addDocumentCopy is not). Any pre/post processing is done in the public methods.
 * <p/>
 * I.e. public final methods (e.g. addDocumentCopy) do post/pre-processing, then call the sub-class _ method (e.g. _addDocumentCopy).
 */
public abstract class WritableDatabaseService extends DatabaseService {
    /**
     * User name from the system properties, or "unknown" if it is empty or cannot be read; used as
     * the URN assigner unless a subclass overrides getAssignerForCreatingUrn.
     */
    private static final String defaultAssigner;

    static {
        String username = null;
        try {
            username = System.getProperty("user.name");
        } catch (AccessControlException e) {
            // ignore
        }
        if(username == null || username.length() == 0) {
            username = "unknown";
        }
        defaultAssigner = username;
    }

    /**
     * The icon cache is cleared whenever the icons change, so getIcons rebuilds the overlay from
     * the current state.
     */
    protected WritableDatabaseService() {
        addGeneiousServiceListener(new GeneiousServiceListener() {
            public void setMessage(String message) {
            }

            public void statusChanged(ServiceStatus newStatus) {
            }

            public void nameChanged() {
            }

            public void serviceTreeLabelChanged() {
            }

            public void childServiceAdded(GeneiousService service) {
            }

            public void childServiceRemoved(GeneiousService service) {
            }

            public void iconsChanged() {
                cachedIcons = null;
            }
        });
    }

    /**
     * Add a deep copy of the input document to this database. The input document can be from the local file system or an
     * instance of an existing copy in this database.
     * <p/>
     * Note that flat plugin documents must be annotated by the time they reach this function.
     *
     * @param sourceDocument The document to add to the database - must be valid and must have a local document (not a file) available
     * @param progressListener allows reporting of progress whilst the document is copied and also supports cancellation
     * @return the newly added document copy
     */
    public final AnnotatedPluginDocument addDocumentCopy(AnnotatedPluginDocument sourceDocument, ProgressListener progressListener) throws DatabaseServiceException {
        return addDocumentCopyWithProperties(sourceDocument, progressListener, null);
    }

    protected abstract AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument sourceDocument, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * subclasses can override this if they want the assigner to be different.
     * @return the assigner of new URNs.  When combined with an internally generated UUID, must be unique
     */
    protected String getAssignerForCreatingUrn() {
        return defaultAssigner;
    }

    /**
     * Each folder creates its own set, but only the database root's set is ever used, so all
     * folders of one database share a single set of pending URNs.
     */
    private Set<URN> pendingUrns = Collections.synchronizedSet(new LinkedHashSet<URN>());

    private Set<URN> getPendingUrns() {
        return getDatabaseRoot().pendingUrns;
    }

    private boolean isPendingUrn(URN urn) {
        Set<URN> pendingUrns = getPendingUrns();
        return pendingUrns.contains(urn);
    }

    private void removePendingUrn(URN urn) {
        Set<URN> pendingUrns = getPendingUrns();
        pendingUrns.remove(urn);
    }

    /**
     * Creates a URN for a document that is about to be added to the database. The URN stays pending (in the list kept
     * by the database root) until a document is created with it by duplicateDocumentAndDealWithReferencedDocuments.
     * @return the new URN
     */
    public URN createUrnForDocumentSoonToBeAdded() {
        URN urn = generateUrn();
        getPendingUrns().add(urn);
        return urn;
    }

    private URN generateUrn() {
        return URN.generateUniqueLocalURN(getAssignerForCreatingUrn());
    }

    /**
     * This creates a copy of the given document that has the URN specified in the registry, a local service of null, and a user assigner.
     * This method also deals with referenced documents of the document being copied; it will set all documents referenced by the new document
     * as referenced only documents and assign URN's to any weakly referenced documents.  If any referenced documents are already in the database,
     * they will be referenced by the given document instead to save disk space.
     * No modification checks will be made.
     * @param blankElementProvider The blank element provider to use when copying the document
     * @param xmlElement A reference which will be set to the xmlElement of the document being copied (this is an optimization to allow the extracted XML for the document, the one extracted from the document is a version which has the URN used in the XML fixed up specially to match the one in the file)
     */
    @Deprecated
    protected final AnnotatedPluginDocument duplicateDocumentAndDealWithReferencedDocuments(AnnotatedPluginDocument apd, final ElementProvider blankElementProvider, AtomicReference<Element> xmlElement) throws DatabaseServiceException {
        return duplicateDocumentAndDealWithReferencedDocuments(apd, blankElementProvider, xmlElement, null);
    }

    /**
     * This creates a copy of the given document that has the URN specified in the registry, a local service of null, and a user assigner.
     * This method also deals with referenced documents of the document being copied; it will set all documents referenced by the new document
     * as referenced only documents and assign URN's to any weakly referenced documents.  If any referenced documents are already in the database,
     * they will be referenced by the given document instead to save disk space.
     * No modification checks will be made.
     * @param blankElementProvider The blank element provider to use when copying the document
     * @param xmlElement A reference which will be set to the xmlElement of the document being copied (this is an optimization to allow the extracted XML for the document, the one extracted from the document is a version which has the URN used in the XML fixed up specially to match the one in the file)
     * @param urn The URN to give the copy of the document.
     * @see #createUrnForDocumentSoonToBeAdded()
     */
    protected final AnnotatedPluginDocument duplicateDocumentAndDealWithReferencedDocuments(AnnotatedPluginDocument apd, final ElementProvider blankElementProvider, AtomicReference<Element> xmlElement, URN urn) throws DatabaseServiceException {
        // A null URN means the caller does not care which URN is used. A non-null URN must still
        // be pending in the root's set, so each pending URN can be used at most once.
        if(urn == null) {
            //this indicates that whoever called us is not concerned with the URN
            urn = generateUrn();
        } else {
            //this indicates the caller did something special to generate the URN, let's verify it:
            if(!getPendingUrns().contains(urn)) {
                throw new IllegalArgumentException("Either URN " + urn + " was not created using createUrnForDocumentSoonToBeAdded or it has already been used");
            }
        }
        // Stays false while the copy is being built, so the element provider serves the
        // already-loaded source XML; once set, later loads go to blankElementProvider and the
        // source element can be released.
        final AtomicBoolean flag = new AtomicBoolean(false);
        final Element sourceElement;
        try {
            sourceElement = apd.getPluginDocumentXml(ProgressListener.EMPTY);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Can't load source document when adding document: " + e.getMessage(), false);
        }
        final AtomicReference<Element> xmlRef = new AtomicReference<Element>(sourceElement);
                ElementProvider elementProvider = new ElementProvider() {
                    public Element getElement(ProgressListener progressListener) throws IOException {
                        if (!flag.get())
                            return xmlRef.get();
                        return blankElementProvider.getElement(progressListener);
                    }
                };
        Element element = apd.toXMLExcludingInternalPluginDocument();
        AnnotatedPluginDocument newDoc;
        try {
            newDoc = DocumentUtilities.createAnnotatedPluginDocument(element, elementProvider, urn);
        } catch (XMLSerializationException e) {
            throw new RuntimeException("Should not happen since we just created the XML above.");
        }
        Map<URN, URN> referenceMap = new HashMap<URN, URN>();
        // Strongly referenced documents not already in this database are copied in as
        // referenced-only documents, and the reference is remapped to the copy's URN. References
        // that cannot be resolved locally are left unchanged.
        for (URN referencedDocURN : newDoc.getStronglyReferencedDocuments()) {
            if (!containsDocumentAnywhereWithinDatabase(referencedDocURN)) {
                AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(referencedDocURN);
                if(document != null) {
                    AnnotatedPluginDocument copiedDoc = addReferencedOnlyDocumentCopy(document, ProgressListener.EMPTY);
                    referenceMap.put(referencedDocURN, copiedDoc.getURN());
                }
            }
        }
        // Weakly referenced documents are not copied; they only get a fresh URN here. Pending URNs
        // are skipped because they already belong to documents about to be added to this database.
        for (URN referencedDocURN : newDoc.getWeaklyReferencedDocuments()) {
            if (!containsDocumentAnywhereWithinDatabase(referencedDocURN) && !isPendingUrn(referencedDocURN)) {
                URN newURN = generateUrn();
                referenceMap.put(referencedDocURN, newURN);
            }
        }
        newDoc.changeReferencedDocumentURNs(referenceMap);

        // Order matters: the flag must flip before xmlRef is cleared, otherwise a concurrent
        // getElement could see flag still false and return the null reference.
        flag.set(true);
        xmlElement.set(sourceElement);
        // Drops this method's hold on the source XML; the caller still receives it through
        // xmlElement, and later loads come from blankElementProvider.
        xmlRef.set(null);
        // The URN is consumed only once the document exists; it is removed even when it was
        // freshly generated above, which is a no-op on the set.
        removePendingUrn(urn);
        return newDoc;
    }

    private void copyAdditionalXml(AnnotatedPluginDocument source, AnnotatedPluginDocument destination) throws DatabaseServiceException {
        try {
            Map<String, ElementProvider> toAdd;
            // Shared additional XML is copied first, then local XML. Each pass asks for every key
            // that might exist and copies whatever the source returns.
            for (boolean addLocal : new boolean[]{false, true}) {
                toAdd = source.getAdditionalXml(source.getPotentialAdditionalXmlKeys(addLocal), addLocal, ProgressListener.EMPTY);
                destination.setAdditionalXml(toAdd, addLocal, ProgressListener.EMPTY);
            }
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Failed to load additional XML associated with document " + source.getName(), false);
        }
    }

    /**
     * Same as addDocumentCopy except that the document will be added in a hidden referenced document location (where it cannot
     * be viewed by the user but can be accessed by other documents).
     *
     * @param sourceDocument The document to add to the database
     * @param progressListener allows reporting of progress whilst the document is copied and also supports cancellation
     * @return the newly added document copy
     * @throws DatabaseServiceException if.... stuff goes wrong
     */
    private AnnotatedPluginDocument addReferencedOnlyDocumentCopy(AnnotatedPluginDocument sourceDocument, ProgressListener progressListener) throws DatabaseServiceException {
        AnnotatedPluginDocument returnedDoc = _addReferencedOnlyDocumentCopy(sourceDocument, progressListener);
        return returnedDoc;
    }

    protected abstract AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument sourceDocument, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Given a Geneious service compatible plugin document, removes it from this database service.
     *
     * @param document         The plugin document to be removed from this database service
     * @param progressListener allows reporting of progress whilst the document is removed
     */
    public final void removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        if (isReadOnly()) {
            throw new DatabaseServiceException("This service is read only", false);
        }
        try {
            // Marks the document as possibly being deleted for the actions provider while the
            // subclass removes it. The finally block clears the mark even if _removeDocument
            // throws.
            WritableDatabaseServiceActionsProvider.setPossiblyDeletingDocument(document, true);
            _removeDocument(document, progressListener);
        } finally {
            WritableDatabaseServiceActionsProvider.setPossiblyDeletingDocument(document, false);
        }
        // After removal the document must have either no database or the database root, which
        // stands for the referenced-only location. Any other folder breaks the contract.
        DatabaseService newLocation = document.getDatabase();
        if(newLocation instanceof WritableDatabaseService) {
            WritableDatabaseService writableDatabaseService = (WritableDatabaseService)newLocation;
            boolean isReferencedOnly = writableDatabaseService.getDatabaseRoot() == writableDatabaseService;
            if(!isReferencedOnly) {
                throw new IllegalStateException("Removing a document should either clear its database or set it to the database root if it was moved to the referenced only document location. Database=" + getUniqueID() + " newLocationWritableService=" + writableDatabaseService.getUniqueID());
            }
        }
    }

    protected abstract void _removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Moves a document to this database service from a different folder of the same database.
     *
     * @param document The document to be moved
     * @return the result of {@link #_moveDocument}
     * @throws DatabaseServiceException if this service is read only or the document is not somewhere in this database
     */
    public final boolean moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        if (isReadOnly()) {
            throw new DatabaseServiceException("The destination service is read only", false);
        }
        if (!containsDocumentAnywhereWithinDatabase(document.getURN())) {
            throw new DatabaseServiceException("Can't move document " + document.getURN() + ". It must be somewhere in this database already", false);
        }
        // Captured before the move so listeners can be told where the document came from.
        DatabaseService oldService = document.getDatabase();

        boolean result = _moveDocument(document, progressListener);

        // Enforces the _moveDocument contract. Listeners are notified only after the new location
        // has been checked.
        if (document.getDatabase() != this) {
            DatabaseService location = document.getDatabase();
            String destinationServiceID = location != null ? location.getUniqueID() : "[null]";
            throw new IllegalStateException("The WritableDatabaseService implementation must set the new location of the document to this database. Got '" + destinationServiceID + "' but expected '" + getUniqueID() + "'");
        }

        for (DatabaseServiceListener databaseServiceListener : getDatabaseServiceListeners()) {
            databaseServiceListener.documentMoved(document, oldService);
        }
        return result;
    }

    /**
     * Implementations must set the location of the moved document to this database.
     */
    protected abstract boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Save the document into this database. The user will have modified this document from within Geneious.
     * Note that flat plugin documents must be annotated by the time they reach this function.
     *
     * @param document         The document to be saved from within Geneious.

     * @param progressListener allows reporting of progress whilst the document is saved
     * @return true if the document was saved in this database
     */
    public abstract boolean saveDocument(AnnotatedPluginDocument document, boolean canOverwrite, ProgressListener progressListener) throws DatabaseServiceException;


    /**
     * Saves the specified additional per document xml for the document with the specified URN.
     *
     * @param doc              The document to which this additional per document xml is associate with.
     * @param key              The key that the xml can be found with. If the key already exists in the database then the xml associated with that key will be replaced.
     * @param local            If the xml should be stored locally. This should only be set to true if the xml has values that are specific to this machines Geneious instance (for things like selections etc.)
     * @param element          The XML of the document to add, use null where you wish to remove existing XML at that key location
     * @param progressListener allows reporting of progress whilst the document is saved
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *          if there is an issue saving the additional xml
     */
    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument doc, String key, boolean local, Element element, ProgressListener progressListener) throws DatabaseServiceException {

        // Avoids infinite recursion: the map overload calls back into this single-key overload, so
        // this one only delegates if a subclass declares the map overload. If neither overload is
        // overridden, the service reports the feature as not implemented.
        if (hasDeclaredMethod(getClass(), WritableDatabaseService.class, "saveAdditionalPerDocumentXml", AnnotatedPluginDocument.class, boolean.class, Map.class, ProgressListener.class))
            saveAdditionalPerDocumentXml(doc, local, Collections.singletonMap(key, new ElementProvider() {
                public Element getElement(ProgressListener progressListener) throws IOException {
                    return element;
                }
            }), progressListener);
        else
            throw new DatabaseServiceException("saveAdditionalPerDocumentXml is not implemented by database service " + getClass().getName(), false);
    }

    /**
     * @see #saveAdditionalPerDocumentXml(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument,
     * String, boolean, org.jdom.Element, jebl.util.ProgressListener)
     */
    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument doc, boolean local, Map<String, ElementProvider> providers, ProgressListener progressListener) throws DatabaseServiceException {
        // Progress is split evenly across the entries, and each entry is split again into loading
        // its element and saving it. A null provider saves null, which removes the XML at that
        // key.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, providers.size());

        for (Map.Entry<String, ElementProvider> entry : providers.entrySet()){
            composite.beginSubtask();
            try{
                CompositeProgressListener sub = new CompositeProgressListener(composite, 2);
                sub.beginSubtask();

                ElementProvider elementProvider = entry.getValue();
                Element element = elementProvider == null ? null : elementProvider.getElement(sub);

                sub.beginSubtask();
                saveAdditionalPerDocumentXml(doc, entry.getKey(), local, element, sub);
            }catch(IOException ex){
                throw new DatabaseServiceException(ex, ex.getMessage(), false);
            }
        }
    }

    /**
     * Gets the additional xml for the specified document at the specified key
     *
     * @param document         The document for which you want the additional xml stored at the specified key.
     * @param key              The key where the additional xml is found.
     * @param local            If the xml should be stored locally. This should only be set to true if the xml has values that are specific to this machines Geneious instance (for things like selections etc.)
     * @param progressListener allows reporting of progress as the XML is obtained
     * @return the element of additional per document xml for the document with the specified key
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *          if something go wrong trying to get the xml specified.
     */
    public Element getAdditionalPerDocumentXml(AnnotatedPluginDocument document, String key, boolean local, ProgressListener progressListener) throws DatabaseServiceException {

        // Same recursion guard as the save methods: this single-key overload and the list overload
        // each delegate to the other, so only a subclass override of the list overload makes this
        // path usable.
        if (hasDeclaredMethod(getClass(), WritableDatabaseService.class, "getAdditionalPerDocumentXml", AnnotatedPluginDocument.class, List.class, boolean.class, ProgressListener.class)) {
            // The two subtasks are weighted 25% for the lookup and 75% for loading the element.
            CompositeProgressListener index = new CompositeProgressListener(progressListener, new double[]{0.25, 0.75});

            index.beginSubtask();
            ElementProvider elementProvider = getAdditionalPerDocumentXml(document, Collections.singletonList(key), local, progressListener).get(key);

            index.beginSubtask();
            try {
                return elementProvider == null ? null : elementProvider.getElement(progressListener);
            } catch (IOException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }
        else
            throw new DatabaseServiceException("getAdditionalPerDocumentXml is not implemented by database service " + getClass().getName(), false);
    }

    /**
     * @see #getAdditionalPerDocumentXml(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument,
     * String, boolean, jebl.util.ProgressListener)
     */
    public Map<String, ElementProvider> getAdditionalPerDocumentXml(final AnnotatedPluginDocument document, List<String> keys, final boolean local, ProgressListener progressListener) throws DatabaseServiceException {
        // Keys that have no XML are left out of the returned map, so a missing key and an absent
        // entry look the same to the caller.
        Map<String, ElementProvider> toReturn = new HashMap<String,ElementProvider>(keys.size());
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, keys.size());
        for (final String key : keys){
            composite.beginSubtask();
            Element element = getAdditionalPerDocumentXml(document, key, local, progressListener);
            if (element != null) {
                // The loaded element is held only softly. If it is garbage collected, it is
                // fetched again from the database, and any failure is rethrown as an IOException.
                final SoftReference<Element> softRef = new SoftReference<Element>(element);
                toReturn.put(key, new ElementProvider() {
                    public Element getElement(ProgressListener progressListener) throws IOException {
                        Element toReturn = softRef.get();
                        if(toReturn == null) {
                            try {
                                toReturn = getAdditionalPerDocumentXml(document, key, local, progressListener);
                            } catch (DatabaseServiceException e) {
                                IOException ioException = new IOException(e.getMessage());
                                ioException.initCause(e);
                                throw ioException;
                            }
                        }
                        return toReturn;
                    }
                });
            }
        }
        return toReturn;
    }

    /**
     * Will return a list of additional XML keys.
     * @param local If the list of local additional keys is requested.
     * @param progressListener allows reporting of progress if XML keys are obtained remotely
     * @return the list of additional per document XML keys.
     * @throws DatabaseServiceException if something go wrong trying to get the keys of the XML.
     */
    public List<String> getAdditionalPerDocumentXmlKeys(boolean local, ProgressListener progressListener) throws DatabaseServiceException {
        throw new DatabaseServiceException("getAdditionalPerDocumentXmlKeys is not implemented by database service " + getClass().getName(), false);
    }

    public abstract WritableDatabaseService createChildFolder(String folderName) throws DatabaseServiceException;

    public abstract boolean canMoveTo(WritableDatabaseService destination);

    public abstract void moveTo(WritableDatabaseService destination) throws DatabaseServiceException;

    public abstract boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException;

    public abstract WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException;

    /**
     * Get direct child service of this service with the given uniqueID
     *
     * @param uniqueID uniqueID of the desired child service. This may either be a direct child or may include
     * previous elements of a path if the desired service is not a direct child. Child folders
     * are separated by '/'
     * @return child service with given uniqueID. May return null if a child with the given ID is not found
     */
    public final WritableDatabaseService getChildService(String uniqueID) {
        // Example: "a/b/c" looks up child "a", then asks it for "b/c". A slash at index 0 is not
        // treated as a separator, so the whole string is taken as one name.
        String subfolderPath = null;
        String dirName = uniqueID;
        int index = uniqueID.indexOf('/');
        if (index > 0) {
            subfolderPath = uniqueID.substring(index + 1);
            dirName = uniqueID.substring(0, index);
        }

        // An exact name match is tried before a case-insensitive one, so an exact match always
        // wins when two children differ only in case.
        List<GeneiousService> childServices = getChildServices();
        for (GeneiousService child : childServices) {
            if (child instanceof WritableDatabaseService) {
                WritableDatabaseService folder = (WritableDatabaseService) child;
                if (dirName.equals(folder.getFolderName())) {
                    //noinspection ConstantConditions
                    if(subfolderPath != null) {
                        return folder.getChildService(subfolderPath);
                    }
                    return folder;
                }
            }
        }
        for (GeneiousService child : childServices) {
            if (child instanceof WritableDatabaseService) {
                WritableDatabaseService folder = (WritableDatabaseService) child;
                if (dirName.equalsIgnoreCase(folder.getFolderName())) {
                    //noinspection ConstantConditions
                    if(subfolderPath != null) {
                        return folder.getChildService(subfolderPath);
                    }
                    return folder;
                }
            }
        }
        return null;
    }


    @Override
    public final String getUniqueID() {
        // The ID is the path of folder names from the root's own ID, e.g. root ID plus "/a/b". A
        // folder removed from its parent reports "(Deleted)/name" instead.
        GeneiousService parentService = getParentService();
        if (parentService instanceof WritableDatabaseService) {
            return ((WritableDatabaseService) parentService).getUniqueID() + "/" + getFolderName();
        } else if (parentService == null && wasDeleted) {
            return "(Deleted)/" + getFolderName();
        }
        return getRootUniqueId();
    }

    public abstract String getFolderName();

    protected abstract String getRootUniqueId();

    /**
     * Retrieves the document specified by the given URN
     *
     * @param targetURN of the document to be retrieved
     * @return the annotated plugin document corresponding to the given URN, or null if not found
     * @throws DatabaseServiceException if anything goes wrong
     */
    public final AnnotatedPluginDocument getDocument(URN targetURN) throws DatabaseServiceException {
        URN[] urnArray = new URN[]{targetURN};


        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        RetrieveCallback callback = new RetrieveCallback() {

            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                throw new UnsupportedOperationException("should not happen - the WritableDatabaseService retrieve implementation never calls this");
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                documents.add(document);

            }
        };
        try {
            // Retrieval goes through the wrapping retrieve, so adjusters and the location check
            // also apply to single-document lookups.
            retrieve(urnArray, callback);
        } catch (DatabaseServiceException e) {
            throw new DatabaseServiceException(e, "", false);
        }
        // No result gives null; more than one result for a single URN breaks the
        // one-document-per-URN rule and is treated as an error.
        if (documents.size() == 1) {
            return documents.get(0);
        } else if (documents.size() > 1) {
            throw new RuntimeException("Database " + getName() + " returned " + documents.size() + " documents with URN " + targetURN);
        }
        return null;
    }

    /**
     * Sets whether the properties of this folder may be changed, e.g. whether its parent may remove it.
     * @param assignment true to allow changes
     */
    public final void setAllowChangingFolderProperties(boolean assignment) {
        changingFolderPropertiesAllowed = assignment;
    }

    private boolean changingFolderPropertiesAllowed = true;

    protected final boolean allowChangingFolderProperties() {
        return changingFolderPropertiesAllowed;
    }

    /**
     * @param folderName name of the child folder
     * @return false if there is no such child folder or it does not allow changing its properties, otherwise the result of {@link #_canRemoveChildFolder(String)}
     */
    public final boolean canRemoveChildFolder(String folderName) {
        WritableDatabaseService childService = getChildService(folderName);
        if(childService == null) {
            return false;
        }
        // The child's own flag is checked before the subclass hook is consulted.
        if(!childService.allowChangingFolderProperties()) {
            return false;
        }
        return _canRemoveChildFolder(folderName);
    }

    /**
     * Subclasses may override this to prevent a child folder from being removed.
     * @param folderName name of the child folder
     * @return true if the child folder may be removed
     */
    protected boolean _canRemoveChildFolder(String folderName) {
        return true;
    }

    /**
     * @return the topmost WritableDatabaseService above this one, or this service if its parent is not a WritableDatabaseService
     */
    public final WritableDatabaseService getDatabaseRoot() {
        // Recursion stops at the first parent that is not a WritableDatabaseService, so a folder
        // without such a parent is its own root.
        GeneiousService parentService = getParentService();
        if(parentService instanceof WritableDatabaseService) {
            WritableDatabaseService parentDatabase = (WritableDatabaseService) parentService;
            return parentDatabase.getDatabaseRoot();
        }
        return this;
    }

    public abstract void removeChildFolder(String folderName) throws DatabaseServiceException;

    public void removeChildFolder(String folderName, ProgressListener progressListener) throws DatabaseServiceException {
        removeChildFolder(folderName);
    }

    public abstract void renameFolder(String newName) throws DatabaseServiceException;

    public final void addAdditionalAction(GeneiousAction action) {
        additionalActions.add(action);
        for (DatabaseServiceListener databaseServiceListener : getDatabaseServiceListeners()) {
            databaseServiceListener.actionsChanged();
        }
    }

    public final void removeAdditionalAction(GeneiousAction action) {
        additionalActions.remove(action);
        for (DatabaseServiceListener databaseServiceListener : getDatabaseServiceListeners()) {
            databaseServiceListener.actionsChanged();
        }
    }

    @Override
    public final List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        // Order: the subclass's own actions first, then actions added at runtime, then the shared
        // provider's actions.
        ArrayList<GeneiousAction> result = new ArrayList<GeneiousAction>();
        result.addAll(_getActionsEnabledWhenServiceSelected());
        result.addAll(additionalActions);
        result.addAll(WritableDatabaseServiceActionsProvider.getActionsForService(this));
        return result;
    }

    /**
     * @return The actions to enable when this service is selected
     */
    protected List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        return new ArrayList<GeneiousAction>();
    }

    //implement in a subclass to get this service to override its icon
    protected abstract Icons _getIcons();

    private final List<GeneiousAction> additionalActions = new ArrayList<GeneiousAction>();

    private Icons cachedIcons = null;
    private List<Icons> overlayIcons = new ArrayList<Icons>();

    @Override
    public final Icons getIcons() {
        // The cache is dropped whenever overlays change or iconsChanged fires. The read-only
        // padlock is added only when the cache is rebuilt, so a change in isReadOnly shows only
        // after the cache has been cleared.
        if (cachedIcons != null) {
            return cachedIcons;
        }
        List<Icons> iconsList = new ArrayList<Icons>(overlayIcons);
        if (isReadOnly()) {
            iconsList.add(IconUtilities.getIcons("padlock16_overlay.png"));
        }
        cachedIcons = new OverlayIcons(_getIcons(), iconsList.toArray(new Icons[iconsList.size()]));
        return cachedIcons;
    }

    /**
     * Adds icons to be overlaid on the icons of this database service.
     * @param icons the icons to overlay
     */
    public final void addOverlayIcons(Icons icons) {
        cachedIcons = null;
        overlayIcons.add(icons);
        if(getGeneiousServiceListener() != null) {
            getGeneiousServiceListener().iconsChanged();
        }
    }

    public final void removeOverlayIcons(Icons icons) {
        cachedIcons = null;
        overlayIcons.remove(icons);
        if(getGeneiousServiceListener() != null) {
            getGeneiousServiceListener().iconsChanged();
        }
    }

    private final List<String> additionalHelp = new ArrayList<String>();

    public final void addAdditionalHelp(String help) {
        additionalHelp.add(help);
    }

    public final void removeAdditionalHelp(String help) {
        additionalHelp.remove(help);
    }

    /**
     * @return The help to be displayed in the help panel when this sevice is clicked on.
     */
    @Override
    public final String getHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append(_getHelp());
        for (String s : additionalHelp) {
            sb.append(s);
        }
        return sb.toString();
    }

    protected abstract String _getHelp();

    @Override
    public final void addDatabaseServiceListener(DatabaseServiceListener listener) {
        super.addDatabaseServiceListener(listener);
    }

    @Override
    public final void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        super.removeDatabaseServiceListener(listener);
    }

    /**
     * Don't override this method!
     * @return
     */
    @Override
    protected final List<DatabaseServiceListener> getDatabaseServiceListeners() {
        return super.getDatabaseServiceListeners();
    }

    private final List<SearchResultPropertiesAdjuster> searchResultAdjusters = new ArrayList<SearchResultPropertiesAdjuster>();

    public static final String KEY_SEARCH_TYPE = "searchType";
    public final static String KEY_SEARCH_SUBFOLDERS = "includeSubfolders";

    private static final String FOLDER_COLOR_KEY = "folderColor";

    /**
     * Adds a search result properties adjuster to this service.
     * @param adjuster The adjuster to add
     */
    public final void addSearchResultPropertiesAdjuster(SearchResultPropertiesAdjuster adjuster) {
        synchronized (searchResultAdjusters) {
            searchResultAdjusters.add(adjuster);
        }
        for(DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.browsableContentsChanged();
        }
    }

    /**
     * Removes a result properties adjuster.
     * @param adjuster The adjuster to remove
     */
    public final void removeSearchResultPropertiesAdjuster(SearchResultPropertiesAdjuster adjuster) {
        synchronized (searchResultAdjusters) {
            searchResultAdjusters.remove(adjuster);
        }
        for(DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.browsableContentsChanged();
        }
    }

    /**
     * A snapshot is taken so adjusters added or removed during a retrieval do not affect it, and
     * the loop runs without holding the lock.
     */
    private SearchResultPropertiesAdjuster createSearchResultAdjuster() {
        final List<SearchResultPropertiesAdjuster> snapshot;
        synchronized (searchResultAdjusters) {
            snapshot = new ArrayList<SearchResultPropertiesAdjuster>(searchResultAdjusters);
        }
        return new SearchResultPropertiesAdjuster() {
            @Override
            public void adjustProperties(AnnotatedPluginDocument document, Map<String, Object> returnedResultProperties) {
                for(SearchResultPropertiesAdjuster adjuster : snapshot) {
                    adjuster.adjustProperties(document, returnedResultProperties);
                }
            }

            @Override
            public void adjustPropertyFields(List<DocumentField> fields) {
                for(SearchResultPropertiesAdjuster adjuster : snapshot) {
                    adjuster.adjustPropertyFields(fields);
                }
            }
        };
    }

    /**
     * @param documents list of documents that the user wants added referenced only to this database service
     * @param callback to add/remove documents back to the user
     */
    protected void _retrieve(AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] fieldsToFilterBy) throws DatabaseServiceException {
        // By default the documents are passed to the superclass retrieve, bypassing this class's
        // final override so the callback is not wrapped a second time.
        super.retrieve(documents, callback, fieldsToFilterBy);
    }

    /**
     * Retrieves the documents with the given URNs.
     * @param urns array of document URN's
     * @param callback to add/remove documents back to the user
     */
    protected abstract void _retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException;

    /**
     * Do the work of a query.
     *
     * @param queryTerms all the information you need to run a query.
     * @param callback   which should be used by the database to add new documents found by this query.
     * @param resultFieldsToInclude a list of fields to include in the search results i.e. the fields added to search results via RetrieveCallback.setPropertyFields
     */
    protected abstract void _retrieve(Query queryTerms, RetrieveCallback callback, URN[] resultFieldsToInclude) throws DatabaseServiceException;

    /**
     * Calls {@link #_retrieve(AnnotatedPluginDocument[], RetrieveCallback, com.nordedex.geneious.publicapi.documents.URN[])}, passing
     * the results through the adjusters added via {@link #addSearchResultPropertiesAdjuster(com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService.SearchResultPropertiesAdjuster)}
     *
     * @param documents list of documents that the user wants added referenced only to this database service
     * @param callback  to add/remove documents back to the user
     * @throws DatabaseServiceException
     */
    @Override
    public final void retrieve(AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] fieldsToFilterBy) throws DatabaseServiceException {
        _retrieve(documents, wrapCallback(callback), fieldsToFilterBy);
    }

    /**
     * Calls {@link #_retrieve(URN[], RetrieveCallback)}, passing the results through the adjusters added via
     * {@link #addSearchResultPropertiesAdjuster(com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService.SearchResultPropertiesAdjuster)}
     *
     * @param callback  to add/remove documents back to the user
     * @throws DatabaseServiceException
     */
    @Override
    public final void retrieve(URN[] retrieveURNs, RetrieveCallback callback) throws DatabaseServiceException {
        _retrieve(retrieveURNs, wrapCallback(callback));
    }

    /**
     * Calls {@link #_retrieve(Query, RetrieveCallback, URN[])}, passing the results through the adjusters added via
     * {@link #addSearchResultPropertiesAdjuster(com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService.SearchResultPropertiesAdjuster)}
     *
     * @param query     that a query should be run on
     * @param callback  should be used by the callback for keeping track of your results
     * @throws DatabaseServiceException if something goes wrong running this query
     */
    @Override
    public final void retrieve(Query query, RetrieveCallback callback, URN[] fieldsToInclude) throws DatabaseServiceException {
        _retrieve(query, wrapCallback(callback), fieldsToInclude);
    }

    /**
     * A new adjuster snapshot is taken for each retrieve call.
     */
    private RetrieveCallback wrapCallback(RetrieveCallback callback) {
        return new RetrieveCallbackWrapper(this, callback, createSearchResultAdjuster());
    }

    /**
     * A callback wrapper that checks the location of returned documents and calls an adjuster before passing them on to another retrieve callback.
     */

    private static class RetrieveCallbackWrapper extends RetrieveCallback {
        private WritableDatabaseService databaseService;
        private RetrieveCallback callback;
        private SearchResultPropertiesAdjuster adjuster;

        public RetrieveCallbackWrapper(WritableDatabaseService databaseService, RetrieveCallback callback, SearchResultPropertiesAdjuster adjuster) {
            super(callback);
            this.databaseService = databaseService;
            this.callback = callback;
            this.adjuster = adjuster;
        }

        @Override
        protected boolean _isCanceled() {
            return callback.isCanceled();
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
            _add(annotatedDocument, searchResultProperties);
        }

        /**
         * @param database database - used for friendly warnings
         * @param document the returned document whose location is checked
         */
        static void ensureDatabaseLocation(WritableDatabaseService database, AnnotatedPluginDocument document) {
            // A missing location is tolerated only while the document is still in the database:
            // the check polls every 100 ms for up to 10 s. After that it fails, unless this
            // service has no parent.
            if(document.getDatabase() == null) {
                GeneralUtilities.println("WARNING: Document %s returned from database %s has no location. This should only happen if the document is getting simultaneously deleted in another thread or being moved to another folder.", document.getName(), database.getUniqueID());
                try {
                    if(database.containsDocumentAnywhereWithinDatabase(document.getURN())) {
                        long start = System.currentTimeMillis();
                        while(document.getDatabase() == null && System.currentTimeMillis() < start + 10000) {
                            ThreadUtilities.sleep(100);
                        }
                        if(document.getDatabase() == null) {
                            if(database.getParentService() != null) {
                                throw new IllegalStateException("Documents returned from a WritableDatabaseService must have their database set (root database if in referenced only documents). Document=" + document.getName());
                            }
                        }
                        GeneralUtilities.println("WARNING: Document %s returned from database %s now has a location", document.getName(), database.getUniqueID());
                    }
                } catch (DatabaseServiceException e) {
                    throw new IllegalStateException("Documents returned from a WritableDatabaseService must have their database set (root database if in referenced only documents). Document=" + document.getName(), e);
                }

            }
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            ensureDatabaseLocation(databaseService, document);
            // The maps and lists are copied so the adjusters never change the collections the
            // implementation passed in.
            Map<String, Object> sanitizedProperties = new HashMap<String, Object>(searchResultProperties);
            adjuster.adjustProperties(document, sanitizedProperties);
            callback.add(document, sanitizedProperties);
        }
        
        @Override
        public void setPropertyFields(List<DocumentField> fields, DocumentField mainField) {
            List<DocumentField> sanitizedFields = new ArrayList<DocumentField>(fields);
            adjuster.adjustPropertyFields(sanitizedFields);
            callback.setPropertyFields(sanitizedFields, mainField);
        }

        @Override
        public void remove(AnnotatedPluginDocument document) {
            callback.remove(document);
        }

    }

    /**
     * An adjuster should be fired whenever results are returned from this {@link WritableDatabaseService}. All search
     * results returned from this database service are then passed through the adjuster first before the
     * {@link com.nordedex.geneious.publicapi.databaseservice.DatabaseService.RetrieveCallback} callback
     * is fired.
     *
     */
    public interface SearchResultPropertiesAdjuster {
        void adjustProperties(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties);
        void adjustPropertyFields(List<DocumentField> fields);
    }

    public boolean isReadOnly() {
        return false;
    }

    public abstract int getDocumentCount(boolean includeSubfolders);

    /**
     *
     *
     * @return The search options this database service requires from users when doing a database search.
     */
    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean forAdvancedSearch) {
        return _getExtendedSearchOptions(forAdvancedSearch);
    }

    /**
     * Advanced search offers only the subfolder checkbox; the plain search also offers the text or
     * similarity option.
     */
    public static ExtendedSearchOption[] _getExtendedSearchOptions(boolean forAdvancedSearch) {
        if (forAdvancedSearch) {
            return new ExtendedSearchOption[]{new CheckboxSearchOption(KEY_SEARCH_SUBFOLDERS, "Include Subfolders", true)};
        }
        return new ExtendedSearchOption[]{
                new CheckboxSearchOption(KEY_SEARCH_SUBFOLDERS, "Include Subfolders", true),
                new TextOrSimilaritySearchOption(KEY_SEARCH_TYPE)};
    }

    public boolean isLocal() {
        return true;
    }

    protected abstract WritableDatabaseService _getHiddenFolder(String key, boolean createIfRequired) throws DatabaseServiceException;
    
    /**
     * @param key database service key
     * @param createIfRequired Create if required. Will return null if this does not exist and createIfRequired is false
     * @return A hidden database service (i.e. one that is not visible to end users of Geneious) which can be used for storing
     *         additional information over and above what databases allow. E.g. tagging.
     */
    public final WritableDatabaseService getHiddenFolder(String key, boolean createIfRequired) throws DatabaseServiceException {
        // The hidden folder's parentService field is set by reflection to the database root. This
        // makes getDatabaseRoot, and therefore the shared pending-URN set, resolve to this
        // database, even though the folder is never added to the visible tree.
        WritableDatabaseService hiddenFolder = _getHiddenFolder(key, createIfRequired);
        if(hiddenFolder != null) {
            try {
                Field field = GeneiousService.class.getDeclaredField("parentService");
                field.setAccessible(true);
                field.set(hiddenFolder, getDatabaseRoot());
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return hiddenFolder;
    }

    /**
     * @return The keys under which database hidden folders are stored
     */
    public abstract String[] getHiddenFolderNames() throws DatabaseServiceException;

    /**
     * Adds a generic element (for storing hidden information) which is not associated with a specific document.
     *
     * @param element the element to add
     * @return the name of the element
     */
    public abstract String addHiddenElement(Element element, ProgressListener progressListener) throws DatabaseServiceException;

    public abstract void addHiddenElement(String name, Element element, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Returns an element with the specified name
     *
     * @param name element name
     * @return the Element with the given name
     */
    public abstract Element getHiddenElement(String name, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Returns the names of all generic elements in this service
     *
     * @return all generic element names
     */
    public abstract String[] getHiddenElementNames() throws DatabaseServiceException;

    /**
     * Updates the gereric element specified by name with the given element
     *
     * @param name name of generic element to update with given element
     * @param newElement new Element contents
     * @param progressListener for reporting progress
     * @throws DatabaseServiceException if there is an error
     */
    public abstract void updateHiddenElement(String name, Element newElement, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Removes a hidden element based on its name.
     *
     * @param elementName the name of the element which identifies the generic element to be removed
     */
    public abstract void removeHiddenElement(String elementName) throws DatabaseServiceException;

    /**
     * Creates a folder of this database service which can be used to display information in the folder when it is clicked on.
     * @param folderName The name of the folder to create
     * @param document The document which will be displayed when the folder is clicked on.
     * @return the new folder
     * @throws DatabaseServiceException if not supported by this database service
     */
    public WritableDatabaseService createFolderViewFolder(String folderName, AnnotatedPluginDocument document) throws DatabaseServiceException {
        throw new DatabaseServiceException("createFolderViewFolder not supported", false);
    }

    /**
     * Sets the document that will appear when the folder is selected.
     *
     * @param document The document to display when the folder is selected.
     * @param progressListener For reporting status within the database service
     * @throws DatabaseServiceException If this is not provided by the database service implementation, or if it is for some reason not possible
     * to change the folder view document
     */
    public void setFolderViewDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        throw new DatabaseServiceException("setFolderViewDocument not supported", false);
    }

    /**
     * Client side method for retrieve the document to display in the database service's web page view panel
     * @return the folder view document, or null if there is none
     * @throws DatabaseServiceException
     */
    public final AnnotatedPluginDocument getFolderViewDocument() throws DatabaseServiceException {
        AnnotatedPluginDocument document = _getFolderViewDocument();
        if(document != null) {
            // Only a warning here; ensureDatabaseLocation then waits for a missing location or
            // throws.
            if(document.getDatabase() != this) {
                GeneralUtilities.println("The WritableDatabaseService implementation must set the location of the document to this database. This message should only appear if the document or folder has been moved or deleted");
            }
            RetrieveCallbackWrapper.ensureDatabaseLocation(this, document);
        }
        return document;
    }

    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException {
        return null;
    }

    /**
     * Adds a copy of a document, passing additional search result properties for the copy to the database service.
     *
     * @param annotatedDocument The document to add
     * @param progressListener Progress listener for responding to cancel and reporting progress
     * @param toAdd Additional search result properties to add to this document
     * @return the newly added document copy
     * @throws DatabaseServiceException
     * @see #addDocumentCopy(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument,
     * jebl.util.ProgressListener)
     */
    public final AnnotatedPluginDocument addDocumentCopyWithProperties(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener, Map<String, Object> toAdd) throws DatabaseServiceException {
        return addDocumentCopyWithProperties(annotatedDocument, progressListener, toAdd, null);
    }

    public final AnnotatedPluginDocument addDocumentCopyWithProperties(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener, Map<String, Object> toAdd, URN addWithThisURN) throws DatabaseServiceException {
        if (isReadOnly()) {
            throw new DatabaseServiceException("This service is read only", false);
        }
        // The checks run before listeners hear of the add, so a rejected document produces no
        // documentCopyAboutToBeAdded event.
        String validate = annotatedDocument.confirmDocumentValid();
        if (validate != null) {
            throw new DatabaseServiceException("Document is not valid: " + validate, false);
        }
        if(annotatedDocument.isDeletedFromWritableDatabaseService()) {
            throw new DatabaseServiceException("The document '" + annotatedDocument.getName() + "' has been deleted, so a copy of it can no longer be made", false);
        }

        for (DatabaseServiceListener databaseServiceListener : getDatabaseServiceListeners()) {
            databaseServiceListener.documentCopyAboutToBeAdded(annotatedDocument);
        }

        // If saving the history fails, the error is only printed and the copy still goes ahead.
        try {
            annotatedDocument.getDocumentHistory().save();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AnnotatedPluginDocument addedDocument;
        // The properties path is used only when extra properties or a fixed URN were given;
        // otherwise the plain _addDocumentCopy is used.
        if(toAdd != null || addWithThisURN != null) {
            addedDocument = _addDocumentCopyWithProperties(annotatedDocument, progressListener, toAdd, addWithThisURN);
        }
        else {
            addedDocument = _addDocumentCopy(annotatedDocument, progressListener);
        }
        // A null result is acceptable only on cancellation, and then it is reported as an
        // exception.
        if (addedDocument == null) {
            if(progressListener.isCanceled()) {
                throw new DatabaseServiceException("Cancelled", false);
            }
            throw new IllegalStateException("Database must not return null from addDocumentCopy");
        }

        // The result must be a distinct object with a different URN from the source, otherwise it
        // is rejected.
        if (annotatedDocument == addedDocument) {
            throw new RuntimeException("A WritableDatabaseService must create a copy of the given document");
        }
        if (annotatedDocument.getURN().equals(addedDocument.getURN())) {
            throw new RuntimeException("the returned document must have a unique URN");
        }

        // Additional XML is copied after the document has been added, because it is stored against
        // the new document.
        copyAdditionalXml(annotatedDocument, addedDocument);
        return addedDocument;
    }

    /**
     * Optional method to which you can implement this service with such that the client can pass additional properties
     * when adding a document. See {@link #addDocumentCopyWithProperties(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument, jebl.util.ProgressListener, Map,URN)}
     *
     * @param document
     * @param progressListener
     * @param toAdd
     * @throws DatabaseServiceException
     */
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener, Map<String, Object> toAdd) throws DatabaseServiceException {
        // These two overloads call each other. Each delegates only if a subclass declares the
        // other, which stops endless recursion when neither is overridden.
        if (hasDeclaredMethod(getClass(), WritableDatabaseService.class, "_addDocumentCopyWithProperties", AnnotatedPluginDocument.class, ProgressListener.class, Map.class, URN.class)) {
            return _addDocumentCopyWithProperties(document, progressListener, toAdd, null);
        }
        else
            throw new DatabaseServiceException("_addDocumentCopyWithProperties not supported", false);
    }

    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener, Map<String, Object> toAdd, URN addWithThisURN) throws DatabaseServiceException {
        if (hasDeclaredMethod(getClass(), WritableDatabaseService.class, "_addDocumentCopyWithProperties", AnnotatedPluginDocument.class, ProgressListener.class, Map.class)) {
            return _addDocumentCopyWithProperties(document, progressListener, toAdd);
        }
        else
            throw new DatabaseServiceException("_addDocumentCopyWithProperties not supported", false);
    }

    public void waitForSearchIndexingToComplete() {
        // does nothing by default
    }

    // true if a class between clazz (inclusive) and classToStopAt (exclusive) declares the given method
    private static boolean hasDeclaredMethod(Class<?> clazz, Class<?> classToStopAt, String methodName, Class<?>... parameterTypes) {
        // Walks up from the runtime class and stops before classToStopAt, so only subclass
        // declarations count. The stop class must be a superclass of clazz, or the walk reaches
        // null and fails.
        while(clazz != classToStopAt) {
            try {
                clazz.getDeclaredMethod(methodName, parameterTypes);
                return true;
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            }
        }
        return false;
    }

    public Object getLock() {
        return this;
    }

    private Color color = null;

    public Color getColor(boolean fromDatabase) {
        if(fromDatabase) {
            // Reading from the database may block, so this must not run on the Swing event thread.
            assert !SwingUtilities.isEventDispatchThread();
            try {
                Element hiddenElement = getHiddenElement(FOLDER_COLOR_KEY, ProgressListener.EMPTY);
                if(hiddenElement != null) {
                    String text = hiddenElement.getText();
                    try {
                        // The colour is stored as the decimal text of getRGB, e.g. "-65536". Text
                        // that is not a number clears the cached colour, and a database error
                        // leaves the previous value in place.
                        Integer colorValue = Integer.parseInt(text);
                        color = new Color(colorValue);
                    } catch (NumberFormatException e) {
                        color = null;
                    }
                }
            } catch (DatabaseServiceException e) {
            }
        }
        // A folder with no colour of its own inherits its parent's cached colour without another
        // database read.
        if(color == null && getParentService() instanceof WritableDatabaseService) {
            return ((WritableDatabaseService)getParentService()).getColor(false);
        } else {
            return color;
        }
    }

    public void setColor(Color color) {
        this.color = color;
        try {
            if(color != null) {
                Element colorElement = new Element("color");
                // Written as decimal text so that getColor's Integer.parseInt can read it back.
                colorElement.setText("" + color.getRGB());
                addHiddenElement(FOLDER_COLOR_KEY, colorElement, ProgressListener.EMPTY);
            } else {
                removeHiddenElement(FOLDER_COLOR_KEY);
            }
        } catch (DatabaseServiceException e) {
            // Save failures are reported to the user only while the application is not shutting
            // down.
            if(!hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Failed to save color: " + e.getMessage());
            }
        }
        getGeneiousServiceListener().nameChanged();
    }
    private boolean wasDeleted = false;


    @Override
    protected void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);
        GeneiousService parentService = getParentService();
        if(parentService != null) {
            final AtomicReference<GeneiousServiceListener> listenerRef = new AtomicReference<GeneiousServiceListener>();
            // This listener sits on the parent and removes itself after the first
            // childServiceRemoved event for any child, not only this folder. It marks this folder
            // deleted only when the removed child is this one.
            GeneiousServiceListener deletionListener = new GeneiousServiceListener() {
                public void statusChanged(ServiceStatus newStatus) {
                }

                public void nameChanged() {
                }

                public void serviceTreeLabelChanged() {
                }

                public void iconsChanged() {
                }

                public void childServiceAdded(GeneiousService service) {
                }

                public void childServiceRemoved(GeneiousService service) {
                    if(service == WritableDatabaseService.this) {
                        wasDeleted = true;
                    }
                    WritableDatabaseService.this.removeGeneiousServiceListener(listenerRef.get());
                }

                public void setMessage(String message) {
                }
            };
            listenerRef.set(deletionListener);
            parentService.addGeneiousServiceListener(deletionListener);
        }
    }
}
