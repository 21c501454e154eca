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
 * A database that can be added to and deleted from by the user, and organised into folders.
 *
 */
public abstract class WritableDatabaseService extends DatabaseService {

    private static final String userName;

    static {
        // System.getProperty can throw AccessControlException under a security manager, so the
        // user name is read defensively and never leaves this block null.
        String random = null;
        try {
            random = System.getProperty("user.name");
        } catch (AccessControlException e) {
            //user name is not guaranteed to be available in sandbox
        }
        // An empty user name is treated like a missing one, so the URN assigner is never an empty
        // string.
        if(random == null || random.length() == 0) {
            random = "unknown";            
        }
        userName = random;
    }

    protected WritableDatabaseService() {
        // clear the cached icons whenever the icons of this service change
        addGeneiousServiceListener(new GeneiousServiceListener() {
            public void statusChanged(GeneiousService.ServiceStatus newStatus) {

            }

            public void nameChanged() {

            }

            public void serviceTreeLabelChanged() {

            }

            public void iconsChanged() {
                iconsCache = null;
            }

            public void childServiceAdded(GeneiousService service) {

            }

            public void setMessage(String message) {

            }

            public void childServiceRemoved(GeneiousService service) {

            }
        });
    }

    /**
     * Add a document to this {@link WritableDatabaseService}.  The service should make a copy of the document.  It must not add
     * the given <code>document</code> but a new one with a new unique {@link URN}
     * <p/>
     * This method will be called on a background thread.
     *
     * @param document the document to copy
     * @param progressListener for progress updates. Some implementations can't be cancelled
     * @throws DatabaseServiceException if something goes wrong. This can be thrown if the service is read only.
     */
    public final AnnotatedPluginDocument addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // A null properties map selects _addDocumentCopy rather than
        // _addDocumentCopyWithProperties.
        return addDocumentCopyWithProperties(document, progressListener, null);
    }

    /**
     * Add a copy of a document to this database service. There must not be two documents with the same signature in this service. Subclasses must create a document with a NEW unique urn, they must not set the document note directly. This document should not be "referenced only". You can set referencedOnly for any referenced documents by calling {@link DocumentUtilities#addGlobalDocument(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument)}.
     * <p/>
     * References to documents in documentToCopy's attached documents are fixed when the document is retrieved. These may reference documents that are not in this service. If the referenced documents are not already in this service then they should be added as hidden documents, otherwise the index would be wrong and the document would not be findable in Geneious!
     * <p/>
     * In addition to documentToCopy's {@link Element#getText() text} and its additional {@link Attribute Attributes} you should also copy any associated extra XML.
     *
     * @param documentToCopy the document to copy. do not set any of it's fields to a different instance as this may not be thread safe. Rather copy them to a new document instance and then set the field on that.
     * @param progressListener if cancelled then throw an {@link DatabaseServiceException} with the wrapped exception set to {@link jebl.util.CompoundProgressListener#ProgressCanceledException}
     * @return a new immutable document.
     * @throws DatabaseServiceException if the service is readonly or some other error occurred while storing the document in the database
     */
    protected abstract AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument documentToCopy, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Subclasses may override this to change the assigner part of URNs created in
     * duplicateDocumentAndDealWithReferencedDocuments.
     */
    protected String getAssignerForCreatingUrn() {
        return userName;
    }

    /**
     * Creates a new copy of a document with a new urn. Referenced documents that are not already anywhere within this database
     * are added as referenced only copies and the references in the new document are changed to point at those copies.
     * Until this method returns, the new document's plugin document xml is provided from the source document; afterwards it is
     * provided by <code>elementProvider</code>.
     *
     * @param document the document to duplicate
     * @param elementProvider provides the plugin document xml of the new document once this method has returned
     * @param pluginDocumentXml set to the plugin document xml of the source document
     * @return the new document
     * @throws DatabaseServiceException if the source document could not be loaded or a referenced document could not be copied
     */
    protected final AnnotatedPluginDocument duplicateDocumentAndDealWithReferencedDocuments(AnnotatedPluginDocument document, final ElementProvider elementProvider, AtomicReference<Element> pluginDocumentXml) throws DatabaseServiceException {
        try {
            // Shared with the anonymous provider below and read on every getElement call, so the
            // switch at the end of this method is seen by the provider whichever thread calls it.
            final AtomicBoolean useElementProvider = new AtomicBoolean(false);
            Element sourceXml;
            try {
                sourceXml = document.getPluginDocumentXml(ProgressListener.EMPTY);
            } catch (IOException e) {
                throw new DatabaseServiceException(e, "Can't load source document when adding document: " + e.getMessage(), false);
            }
            final AtomicReference<Element> sourceXmlReference = new AtomicReference<Element>(sourceXml);
            ElementProvider provider = new ElementProvider() {
                public Element getElement(ProgressListener progressListener) throws IOException {
                    if (!useElementProvider.get()) {
                        return sourceXmlReference.get();
                    }
                    return elementProvider.getElement(progressListener);
                }
            };
            Element xml = document.toXMLExcludingInternalPluginDocument();
            AnnotatedPluginDocument newDocument;
            try {
                // The new document is created with a URN assigned by getAssignerForCreatingUrn(),
                // which is the system user name by default.
                newDocument = DocumentUtilities.createAnnotatedPluginDocument(xml, provider, getAssignerForCreatingUrn());
            } catch (XMLSerializationException e) {
                // The XML was produced by toXMLExcludingInternalPluginDocument just above, so a
                // serialization failure here is treated as a programming error rather than a
                // database error.
                throw new RuntimeException("Should not happen since we just created the XML above.");
            }
            Set<URN> referencedDocuments = newDocument.getReferencedDocuments();
            Map<URN, URN> changedUrns = new HashMap<URN, URN>();
            // A referenced document already somewhere in this database, hidden folders included,
            // keeps its URN. Only references to documents outside this database are copied in and
            // remapped.
            for (URN urn : referencedDocuments) {
                if (containsDocumentAnywhereWithinDatabase(urn)) {
                    continue;
                }
                AnnotatedPluginDocument referencedDocument = DocumentUtilities.getDocumentByURN(urn);
                // A reference that can't be resolved to a loaded document is left unchanged rather
                // than failing the whole copy.
                if (referencedDocument != null) {
                    changedUrns.put(urn, addReferencedOnlyCopy(referencedDocument, ProgressListener.EMPTY).getURN());
                }
            }
            // An empty map is passed through unchanged when every reference was already inside
            // this database or none could be resolved.
            newDocument.changeReferencedDocumentURNs(changedUrns);
            // Until this point the new document's XML comes from the source document. Switching to
            // elementProvider only after the referenced URNs have been remapped means the new
            // document never reads from an elementProvider the subclass has not yet filled.
            useElementProvider.set(true);
            // Hands the source XML to the caller, who is expected to store it so that
            // elementProvider can supply it from now on.
            pluginDocumentXml.set(sourceXml);
            // Drops the provider's hold on the source XML so it can be garbage collected; the
            // provider no longer reads it once useElementProvider is true.
            sourceXmlReference.set(null);
            return newDocument;
        } catch (Throwable t) {
            // Rethrows whatever was thrown unchanged, so DatabaseServiceException and runtime
            // exceptions reach the caller as-is instead of being wrapped in a new exception.
            throw sneakyThrow(t);
        }
    }

    /**
     * Adds a referenced only copy of a document using {@link #_addReferencedOnlyDocumentCopy} and copies the
     * additional xml of the document to the new copy.
     *
     * @param document  The document to copy.
     * @param progressListener   The progress listener.
     * @return the new copy.
     */
    private AnnotatedPluginDocument addReferencedOnlyCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // The copy is made without any visible location; the additional XML is then copied across
        // to it, just as for normal copies.
        AnnotatedPluginDocument newCopy = _addReferencedOnlyDocumentCopy(document, progressListener);
        copyAdditionalXml(document, newCopy);
        return newCopy;
    }

    /**
     * Add a referenced only copy of a document to this database service (sub-class). There must not be two documents with the same signature in this service. Subclasses must create a document with a NEW unique urn, they must not set the document note directly.
     *
     * Subclasses must add the new document copy to its hidden locaiton.  No readonly databases will be queried by Geneious searches for documents.
     *
     * @param documentToCopy the document to copy. do not set any of it's fields to a different instance as this may not be thread safe. Rather copy them to a new document instance and then set the field on that.
     * @param progressListener if cancelled then throw an {@link DatabaseServiceException} with the wrapped exception set to {@link jebl.util.CompoundProgressListener#ProgressCanceledException}            
     * @throws DatabaseServiceException if the service is read only or some other error occurred while storing the document in the database
     */
    protected abstract AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument documentToCopy, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * completely remove a document from the database. This method must not just clear the documents database but must also
     * <code>document.setDatabaseService(null)</code>
     *
     * @param document the document to remove
     * @param progressListener for progress
     * @throws DatabaseServiceException if the document cannot be removed
     */
    public final void removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // Refuses the removal before the subclass is called, so a read-only service never reaches
        // _removeDocument.
        if (isReadOnly()) {
            throw new DatabaseServiceException("This service is read only", false);
        }
        _removeDocument(document, progressListener);

        // After removal the document's database must be either null or the root of a writable
        // database, the latter when it was moved to the referenced-only location. Any other
        // writable folder is a broken implementation and throws.
        DatabaseService newLocation = document.getDatabase();
        // A non-writable database or null passes this check without further tests.
        if(newLocation instanceof WritableDatabaseService) {
            WritableDatabaseService newLocationWritableService = (WritableDatabaseService)newLocation;
            if(!(newLocationWritableService.getDatabaseRoot() == newLocationWritableService)) {
                throw new IllegalStateException("Removing a document should either clear its database or set it to the database root if it was moved to the referenced only document location. " +
                        "Database="+getUniqueID()+" newLocationWritableService="+newLocationWritableService.getUniqueID());
            }
        }
    }

    /**
     * completely remove a document from the database. This method should not just clear the documents database but must also
     * <code>document.setDatabaseService(null)</code>.  The document can instead be set to the database root if the document was moved to the referenced only document location.
     *
     * If an implementation uses {@link #_addReferencedOnlyDocumentCopy(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument, jebl.util.ProgressListener)}
     * to store referenced only copies then this method should be overriden to make sure that any previously added referenced documents in the
     * hidden folder are also deleted.
     * @param document the document to remove
     * @param progressListener for progress
     * @throws DatabaseServiceException if the document cannot be removed
     */
    protected abstract void _removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Moves a document from another WritableDatabaseService. This method must set the document's database service to 'this'
     * <p/>
     * Document URN must not change.
     *
     * @param document         The document to move
     * @param progressListener For progress. Each moved document counts as one unit of work
     * @return true if the document was successfully moved. false indicates that the document could not be moved, but it will not cause an error. This can occur if you are moving the document to where it already resides.
     * @throws DatabaseServiceException if the document cannot be moved
     */
    public final boolean moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        if (isReadOnly()) {
            throw new DatabaseServiceException("The destination service is read only", false);
        }
        // Only documents already somewhere in this database, hidden folders included, can be
        // moved, so moves never cross between databases.
        if(!containsDocumentAnywhereWithinDatabase(document.getURN())) {
            throw new DatabaseServiceException("Can't move document " + document.getURN() + ". It must be somewhere in this database already", false);
        }

        // Captured before the move so listeners are told where the document came from.
        DatabaseService originalDatabase = document.getDatabase();
        boolean success = _moveDocument(document, progressListener);
        // Checked even when _moveDocument returns false: the document must end up with this
        // service as its location either way, or the call throws before any listener is notified.
        if (document.getDatabase() != this) {
            final DatabaseService newLocation = document.getDatabase();
            String id = newLocation != null ? newLocation.getUniqueID() : "[null]";
            throw new IllegalStateException("The WritableDatabaseService implementation must set the new location of the document to this database. "
                + "Got '" + id +"' but expected '" + getUniqueID() + "'");
        }

        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.documentMoved(document, originalDatabase);
        }
        return success;
    }

    /**
     * Moves a document from another WritableDatabaseService. This method must set the document's database service to 'this'
     * <p/>
     * Document URN must not change.
     *
     * @param document         The document to move
     * @param progressListener For progress. Each moved document counts as one unit of work
     * @return true if the document was successfully moved. false indicates that the document could not be moved, but it will not cause an error. This can occur if you are moving the document to where it already resides.
     * @throws DatabaseServiceException if the document cannot be moved
     */
    protected abstract boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Save a modified document back to the Database.
     *
     * @param document     The document to save
     * @param saveAsRevision true if the save should create a new document revision. If false then the original document's urn should be kept and its document revision number incremented.
     * @param progressListener The progress listener
     * @return false if the document can't be saved (if cancelled for example). This returns true on success. This MUST throw an exception if anything else fails.
     * @throws DatabaseServiceException If anything else fails. The message from this must be suitable for presenting to the user in the UI.
     */
    public abstract boolean saveDocument(AnnotatedPluginDocument document, boolean saveAsRevision, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Save additional xml for a document already stored in this service. The implementation should save the additional xml in such away that it can be loaded by this implementation.
     *
     * @param document       the document to associate the xml with
     * @param key            the key for the xml. the key should contain only letters and numbers
     * @param hidden true if this additional xml should be hidden from the user in the ui. Hidden elements are also ignored for searching
     * @param element        the xml
     * @param progressListener for progress
     * @throws DatabaseServiceException if the additional xml could not be saved
     */
    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, String key, boolean hidden, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        // Default for services that store no per-document XML. Because copyAdditionalXml calls
        // this for every key, copying a document that has any additional XML into such a service
        // fails.
        throw new DatabaseServiceException("saveAdditionalPerDocumentXml is not implemented by database service " + getClass().getName(), false);
    }

    /**
     * @param document the document associated with the additional xml
     * @param key      the key
     * @param hidden true if this is one of the original hidden additional elements associated with this document
     * @param pl for progress
     * @return the additional xml previously saved with the given document and key. returns null if no xml was previously stored with this key
     * @throws DatabaseServiceException if the xml could not be retrieved for a different reason than it is missing
     */
    public Element getAdditionalPerDocumentXml(AnnotatedPluginDocument document, String key, boolean hidden, ProgressListener pl) throws DatabaseServiceException {
        throw new DatabaseServiceException("getAdditionalPerDocumentXml is not implemented by database service " + getClass().getName(), false);
    }

    /**
     * @param hidden true if this is one of the original hidden additional elements associated with this document
     * @param pl for progress
     * @return a list of keys for additional xml stored with the given document
     * @throws DatabaseServiceException if the xml could not be retrieved
     */
    public List<String> getAdditionalPerDocumentXmlKeys(boolean hidden, ProgressListener pl) throws DatabaseServiceException {
        throw new DatabaseServiceException("getAdditionalPerDocumentXmlKeys is not implemented by database service " + getClass().getName(), false);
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
     * Create a child folder of this WritableDatabaseService
     *
     * @param folderName the name of the new folder
     * @return the new folder (must be a WritableDatabaseService)
     * @throws DatabaseServiceException if the new folder cannot be created
     */
    public abstract WritableDatabaseService createChildFolder(String folderName) throws DatabaseServiceException;

    public abstract boolean canMoveTo(WritableDatabaseService destination);

    /**
     * Move the entire service
     *
     * @param destination The destination service. This will itself be a WritableDatabaseService (i.e. it can have only
     *                    sub-folders and data, not results of a Search)
     */
    public abstract void moveTo(WritableDatabaseService destination) throws DatabaseServiceException;

    /**
     * Checks whether a document with the same urn already exists anywhere within this database (including hidden folders).
     *
     * @param urn urn of document to check
     * @return true if the document exists, false otherwise
     */
    public abstract boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException;

    /**
     * Gets the location of a document in the database. It must return this database or {@link #getDatabaseRoot()}. HIdden or referenced only locations should not be returned
     * @param urn urn of document to check
     * @return The location if the document exists or null otherwise
     * @throws DatabaseServiceException if there was an error obtaining that information
     */
    public abstract WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException;

    /**
     * @param name the name of the child service
     * @return the child service within this service with the given name. If the name is for a sub-sub folder then pass it in using forward slashes (NOT the OS path separator or name text separator) as path separators.
     *         Returns null if the service is not found
     */
    public final WritableDatabaseService getChildService(String name) {
        String remainingPathIfAny = null;
        int index = name.indexOf('/');
        // Splits off only the first path segment; the rest is resolved recursively in the matching
        // child. An index of 0, meaning a leading slash, is not treated as a separator, so the
        // whole string is compared as one name.
        if (index > 0) {
            remainingPathIfAny = name.substring(index + 1);
            name = name.substring(0, index);
        }
        List<GeneiousService> childServices = getChildServices();
        // An exact, case-sensitive match is tried first over all children. Only if none matches is
        // the case-insensitive pass below tried, so "Data" still prefers a folder named exactly
        // "Data" over one named "data".
        for (GeneiousService childService : childServices) {
            if (childService instanceof WritableDatabaseService) {
                WritableDatabaseService storeChild = (WritableDatabaseService) childService;
                if (name.equals(storeChild.getFolderName())) {
                    if (remainingPathIfAny == null) {
                        return storeChild;
                    } else {
                        return storeChild.getChildService(remainingPathIfAny);
                    }
                }
            }
        }
        for (GeneiousService childService : childServices) {
            if (childService instanceof WritableDatabaseService) {
                WritableDatabaseService storeChild = (WritableDatabaseService) childService;
                if (name.equalsIgnoreCase(storeChild.getFolderName())) {
                    if (remainingPathIfAny == null) {
                        return storeChild;
                    } else {
                        return storeChild.getChildService(remainingPathIfAny);
                    }
                }
            }
        }
        // Also reached when a later path segment is not found, because the recursive call's null
        // is returned directly.
        return null;
    }

    /**
     * @return a unique identifier
     */
    @Override
    public final String getUniqueID() {
        // The ID is the chain of folder names below the root ID, joined with '/'. For example a
        // folder "b" inside "a" under root ID "R" gives "R/a/b". This is why getFolderName must
        // not contain '/'.
        GeneiousService parent = getParentService();
        if (parent instanceof WritableDatabaseService) {
            return parent.getUniqueID() + "/" + getFolderName();
        } else if (parent == null && serviceDeleted) {
            return "(Deleted)/" + getFolderName();
        } else {
            return getRootUniqueId();
        }
    }

    /**
     * @return the name of this service to use in file path. This should not contain the '/' character, which is used as a path separator
     * in {@link #getUniqueID()}.
     */
    public abstract String getFolderName();

    /**
     * @return a unique identifier for the root of the database tree. This <b>must</b> contain a unique part and a part that can be easily identified later, such as a uri.
     */
    protected abstract String getRootUniqueId();

    /**
     * Fetches a document from a writable database. If you need to ask a database for a document you probably want to use this method.
     *
     * @param urn the urn of the document to fetch
     * @return the document fetched from this service. null if the document is not found in this database
     * @throws DatabaseServiceException if there was an error loading the document but the document exists in this database.
     */
    public final AnnotatedPluginDocument getDocument(URN urn) throws DatabaseServiceException {

        //todo: This method assumes this service is fast and synchronous which isn't necessarily the case
        //The retrieve callback may throw the exception or go ahead for as long as it likes.
        URN[] urns = {urn};
        // Collects results through a callback so a single URN lookup can reuse the retrieve path,
        // including the wrapping in wrapCallback that applies the search result adjusters.
        final List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        RetrieveCallback callback = new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> properties) {
                throw new UnsupportedOperationException("should not happen - the WritableDatabaseService retrieve implementation never calls this");
            }

            @Override
            protected void _add(AnnotatedPluginDocument annotatedPluginDocument, Map<String, Object> properties) {
                docs.add(annotatedPluginDocument);
            }
        };
        try {
            this.retrieve(urns, callback);
            // No result means not found and returns null. More than one result for one URN breaks
            // the unique-URN rule and is reported as a runtime error, not a database error.
            if (docs.size() == 1) {
                return docs.get(0);
            } else if (docs.size() > 1) {
                throw new RuntimeException("Database " + getName() + " returned " + docs.size() + " documents with URN " + urn);
            }
            return null;
        } catch (DatabaseServiceException e) {
            // The cause is kept as the wrapped exception; the new exception's own message is
            // empty.
            throw new DatabaseServiceException(e, "", false);
        }
    }

    /**
     * Subclasses can call this method to prevent folders in this database service from being deleted, renamed or assigned a color.
     * This is useful for libraries which wish to enforce the hierarchy of a {@link WritableDatabaseService}, but should generally not be necessary.
     * Setting this to false after folders have been created will have undefined results and probably annoy your users.
     * Defaults to true.
     *
     * @param allow If false then this service and its folders cannot be deleted, renamed or assigned a color.
     * @see #_canRemoveChildFolder(String)
     * @see #removeChildFolder(String)
     * @see #renameFolder(String)
     */
    public final void setAllowChangingFolderProperties(boolean allow) {
        this.allowFolderPropertyChanges = allow;
    }

    /**
     * Defaults to true; only canRemoveChildFolder in this class consults it, and it checks the
     * child's flag, not this service's.
     */
    private boolean allowFolderPropertyChanges = true;

    protected final boolean allowChangingFolderProperties() {
        return allowFolderPropertyChanges;
    }

    /**
     * A child folder can be removed if it exists, allows changing its folder properties and
     * {@link #_canRemoveChildFolder(String)} returns true.
     *
     * @param childFolderName A String representing one of this services {@link #getChildServices() child services}
     * @return Whether the folder can be removed
     * @see #removeChildFolder(String)
     * @see #setAllowChangingFolderProperties(boolean)
     */
    public final boolean canRemoveChildFolder(String childFolderName) {
        // The name may be a slash-separated path, resolved as in getChildService. A missing folder
        // returns false before the subclass is asked.
        WritableDatabaseService child = getChildService(childFolderName);
        if(child == null) {
            return false;
        }
        if(!child.allowChangingFolderProperties()) {
            return false;
        }
        return _canRemoveChildFolder(childFolderName);
    }

    /**
     *
     * Subclasses can override this method to prevent folders from being removed.
     * @param childFolderName The folder name to ask for permission to remove
     * @return Whether the folder can be removed
     */
    protected boolean _canRemoveChildFolder(String childFolderName) {
        return true;
    }

    public final WritableDatabaseService getDatabaseRoot() {
        GeneiousService parent = getParentService();
        // Walks up the parent chain while parents are writable; the first service without a
        // writable parent is the root, which may be this service itself.
        return parent instanceof WritableDatabaseService ? ((WritableDatabaseService)parent).getDatabaseRoot() : this;
    }

    /**
     * Delete a top level folder of this service
     *
     * @param childFolderName a String representing one of this services {@link #getChildServices() child services}
     * @throws DatabaseServiceException if the folder cannot be removed
     */
    public abstract void removeChildFolder(String childFolderName) throws DatabaseServiceException;

    /**
     * Delete a top level folder of this service. Implementors should override this method to show feedback to the user.
     * @param childFolderName a String representing one of this services {@link #getChildServices() child services}
     * @param progressListener for progress feedback to the user
     * @throws DatabaseServiceException if the folder cannot be removed
     */
    public void removeChildFolder(String childFolderName, ProgressListener progressListener) throws DatabaseServiceException {
        // by default delegates to the variant without progress
        removeChildFolder(childFolderName);
    }

    /**
     * Rename this service
     *
     * @param newName the new name for this service
     * @throws DatabaseServiceException if the folder cannot be renamed
     */
    public abstract void renameFolder(String newName) throws DatabaseServiceException;

    /**
     * Add an additional {@link GeneiousAction}, which will be shown when the user right clicks on an instance of the service.
     * These {@link GeneiousAction}s are <i>in addition</i> to the ones returned by {@link #_getActionsEnabledWhenServiceSelected()}
     * and {@link WritableDatabaseServiceActionsProvider}.
     *
     * @param action the action to be added
     * @see #removeAdditionalAction(com.nordedex.geneious.publicapi.plugin.GeneiousAction)
     * @see #getActionsEnabledWhenServiceSelected()
     */
    public final void addAdditionalAction(GeneiousAction action) {
        additionalActions.add(action);
        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.actionsChanged();
        }
    }

    /**
     * Should be called if an {@link GeneiousAction} added with {@link #addAdditionalAction(com.nordedex.geneious.publicapi.plugin.GeneiousAction)}
     * needs to be removed from the tree.  If the action was not previously added, this method will do nothing.
     * @param action the action to remove
     * @see #addAdditionalAction(com.nordedex.geneious.publicapi.plugin.GeneiousAction)
     */
    public final void removeAdditionalAction(GeneiousAction action) {
        additionalActions.remove(action);
        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.actionsChanged();
        }
    }

    @Override
    public final List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        // Order is the subclass actions, then the actions added through addAdditionalAction, then
        // the default provider actions. The subclass list is copied first, so the list it returned
        // is never changed here.
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>(_getActionsEnabledWhenServiceSelected());
        actions.addAll(additionalActions);
        actions.addAll(WritableDatabaseServiceActionsProvider.a(this));
        return actions;
    }

    /**
     * Supported to add actions when the service is selected.  This method will be combined with
     * default actions returned from {@link com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActionsProvider}
     *
     * @return A list of {@link GeneiousAction}s this service should have.  Additional actions and the default actions will be added to this list.
     */
    protected List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        return new ArrayList<GeneiousAction>();
    }

    /**
     * @return the default icons for this service.  Subclasses should not override this method but instead override {@link #_getIcons} if they want to customize
     * their icons. This means that they get the overlay icons applied to the default icons as well.
     */
    @Override
    public final Icons getIcons() {
        // Cached until an overlay is added or removed or the icons-changed listener fires. The
        // read-only padlock is decided at build time, so a later change in isReadOnly() is not
        // shown until the cache is cleared.
        if (iconsCache != null) {
            return iconsCache;
        }
        // Copied so that adding the padlock overlay does not change the stored overlay list.
        List<Icons> overlay = new ArrayList<Icons>(overlayIcons);
        if(isReadOnly()) {
            overlay.add(IconUtilities.getIcons("padlock16_overlay.png"));
        }
        iconsCache = new OverlayIcons(_getIcons(), overlay.toArray(new Icons[overlay.size()]));
        return iconsCache;
    }

    /**
     * Subclasses should override this method to provide the default icons for this service
     *
     * @return the default icons for this service
     */
    protected abstract Icons _getIcons();

    private final List<GeneiousAction> additionalActions = new ArrayList<GeneiousAction>();
    private Icons iconsCache = null;
    private List<Icons> overlayIcons = new ArrayList<Icons>();

    /**
     * Adds an additional set of Icons that represent a state of the service that is:
     * <li>Temporary</li>
     * <li>Not represented by the user <i>adding</i> an overlay (such as the "read only" state which is shown automatically)</li>
     * These icons will be overlaid over the icon returned by {@link #getIcons()}
     *
     * @param icons the overlay {@link com.nordedex.geneious.publicapi.plugin.Icons} for this doucment
     * @see #removeOverlayIcons(com.nordedex.geneious.publicapi.plugin.Icons)
     */
    public final void addOverlayIcons(Icons icons) {
        // The cache is cleared before the list changes and before listeners are told, so a
        // listener that calls getIcons() sees the new overlay.
        iconsCache = null;
        overlayIcons.add(icons);
        if (getGeneiousServiceListener() != null) {
            getGeneiousServiceListener().iconsChanged();
        }
    }

    /**
     * Should be called if an {@link Icons} added with {@link #addOverlayIcons(com.nordedex.geneious.publicapi.plugin.Icons)}
     * needs to be removed from the tree.  If the icons was not previously added, this method will do nothing.
     * @param icons the icons to remove
     * @see #addOverlayIcons(com.nordedex.geneious.publicapi.plugin.Icons)
     */
    public final void removeOverlayIcons(Icons icons) {
        iconsCache = null;
        overlayIcons.remove(icons);
        if (getGeneiousServiceListener() != null) {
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

    @Override
    public final String getHelp() {
        // Additional help strings are appended directly after the subclass help with no separator,
        // in the order they were added.
        StringBuilder fullHelp = new StringBuilder();
        fullHelp.append(_getHelp());
        for (String help : additionalHelp) {
            fullHelp.append(help);
        }
        return fullHelp.toString();
    }

    /**
     * Subclasses should override this method to provide help documentation for their {@link WritableDatabaseService}.  Help
     * docs will end up in the help menu item when the service is selected
     *
     * @return Detailed help for this store.  May include html.
     */
    protected abstract String _getHelp();

    /**
     * Re-exposed so that implementing clients can call this method to register listeners for events on this {@link com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService}.
     * When the method is implemented think of it as
     * <br/><code>{@link DatabaseService#addDatabaseServiceListener(DatabaseServiceListener)}</code>
     *
     * @param listener the listener to add
     */
    public final void addDatabaseServiceListener(DatabaseServiceListener listener) {
        super.addDatabaseServiceListener(listener);
    }

    /**
     * Re-exposed so that implementing clients can call this method to remove listeners for events on this {@link com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService}.
     * When the method is implemented think of it as
     * <br/><code>{@link DatabaseService#removeDatabaseServiceListener(DatabaseServiceListener)}</code>
     *
     * @param listener the listener to remove
     */
    public final void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        super.removeDatabaseServiceListener(listener);
    }

    /**
     * @return a copy of the current listeners. Kept in sync with calls to {@link #addDatabaseServiceListener(com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener)} and {@link #removeDatabaseServiceListener(com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener)}
     */
    @Override
    protected final List<DatabaseServiceListener> getDatabaseServiceListeners() {
        return super.getDatabaseServiceListeners();
    }

    private final List<SearchResultPropertiesAdjuster> searchResultAdjusters = new ArrayList<SearchResultPropertiesAdjuster>();

    public static final String KEY_SEARCH_TYPE = "searchType";

    public static final String KEY_SEARCH_SUBFOLDERS = "includeSubfolders";

    /**
     * Add a adjuster which is called whenever this service returns search results.  This gives plugins a chance to add/remove/change document properties after a search.
     *
     * @param adjuster The adjuster to add.
     * @see #removeSearchResultPropertiesAdjuster(SearchResultPropertiesAdjuster)
     */
    public final void addSearchResultPropertiesAdjuster(SearchResultPropertiesAdjuster adjuster) {
        // The adjuster list is guarded because retrieves may run on other threads. Listeners are
        // notified outside the lock so that their callbacks can't deadlock on it.
        synchronized (searchResultAdjusters) {
            searchResultAdjusters.add(adjuster);
        }

        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.browsableContentsChanged();
        }
    }

    /**
     * Removes an adjuster if it exists, doing nothing if it does not or has already been removed.
     * @param adjuster The adjuster to remove
     * @see #addSearchResultPropertiesAdjuster(SearchResultPropertiesAdjuster)
     */
    public final void removeSearchResultPropertiesAdjuster(SearchResultPropertiesAdjuster adjuster) {
        synchronized (searchResultAdjusters) {
            searchResultAdjusters.remove(adjuster);
        }

        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.browsableContentsChanged();
        }
    }

    private SearchResultPropertiesAdjuster createPropertiesAdjuster() {
        // A snapshot is taken so that one retrieve uses a fixed set of adjusters even if adjusters
        // are added or removed while it runs, and the lock is not held while they run.
        final List<SearchResultPropertiesAdjuster> adjusters;
        synchronized (searchResultAdjusters) {
            adjusters = new ArrayList<SearchResultPropertiesAdjuster>(searchResultAdjusters);
        }

        return new SearchResultPropertiesAdjuster() {
            public void adjustProperties(AnnotatedPluginDocument document, Map<String, Object> properties) {
                for (SearchResultPropertiesAdjuster adjuster : adjusters) {
                    adjuster.adjustProperties(document, properties);
                }
            }

            public void adjustPropertyFields(List<DocumentField> propertyFields) {
                for (SearchResultPropertiesAdjuster adjuster : adjusters) {
                    adjuster.adjustPropertyFields(propertyFields);
                }
            }
        };
    }

    /**
     * By default delegates to {@link DatabaseService#retrieve(AnnotatedPluginDocument[], RetrieveCallback, URN[])}.
     *
     * @throws DatabaseServiceException if database access fails
     */
    protected void _retrieve(AnnotatedPluginDocument[] annotatedDocuments, RetrieveCallback callback, URN[] fieldsToLoad) throws DatabaseServiceException {
        super.retrieve(annotatedDocuments, callback, fieldsToLoad);
    }

    /**
     * Find the documents with the given urns.
     *
     * @param urns    The urns to retrieve.
     * @param callback for adding the retrieved documents
     * @throws jebl.util.ProgressListener.ProgressCanceledException
     *          if processing has been cancelled'
     * @throws DatabaseServiceException
     *          if database access fails'
     */
    protected abstract void _retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException;

    /**
     * Query this storage using a {@link Query} object
     *
     * @param query    the query that should be used to fetch documents
     * @param callback for adding the retrieved documents
     * @param fieldsToLoad
     *                 document properties that should be retrieved from the database.
     * @throws jebl.util.ProgressListener.ProgressCanceledException
     *          if processing has been cancelled'
     * @throws DatabaseServiceException
     *          if database access fails'
     */
    protected abstract void _retrieve(Query query, RetrieveCallback callback, URN[] fieldsToLoad) throws DatabaseServiceException;

    @Override
    public final void retrieve(AnnotatedPluginDocument[] annotatedDocuments, RetrieveCallback callback, URN[] fieldsToLoad) throws DatabaseServiceException {
        _retrieve(annotatedDocuments, wrapCallback(callback), fieldsToLoad);
    }

    @Override
    public final void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        _retrieve(urns, wrapCallback(callback));
    }

    @Override
    public final void retrieve(Query query, RetrieveCallback callback, URN[] fieldsToLoad) throws DatabaseServiceException {
        _retrieve(query, wrapCallback(callback), fieldsToLoad);
    }

    private RetrieveCallback wrapCallback(RetrieveCallback callback) {
        // A fresh adjuster snapshot is taken for every retrieve call.
        return new RetrieveCallbackWrapper(this, callback, createPropertiesAdjuster());
    }

    private static class RetrieveCallbackWrapper extends RetrieveCallback {

        private WritableDatabaseService service;
        private RetrieveCallback callback;
        private SearchResultPropertiesAdjuster adjuster;

        public RetrieveCallbackWrapper(WritableDatabaseService service, RetrieveCallback callback, SearchResultPropertiesAdjuster adjuster) {
            super(callback);
            this.service = service;
            this.callback = callback;
            this.adjuster = adjuster;
        }

        @Override
        protected boolean _isCanceled() {
            return callback.isCanceled();
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> properties) {
            // A plain document is wrapped so that it goes through the same location check and
            // property adjustment as annotated ones.
            _add(DocumentUtilities.createAnnotatedPluginDocument(document), properties);
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
            // A document with no location is tolerated only while it is being moved or deleted
            // elsewhere. If the service still holds it, the wrapper polls every 100 ms for up to
            // 10 seconds and throws if no location is set by then. If the service no longer holds
            // it, the document is passed on without a location.
            if (document.getDatabase() == null) {
                GeneralUtilities.println("WARNING: Document " + document.getName() + " returned from database " + service.getUniqueID() + " has no location. This should only happen if the document is getting simultaneously deleted in another thread or being moved to another folder.");
                try {
                    if (service.containsDocumentAnywhereWithinDatabase(document.getURN())) {
                        // The document is somewhere within this service, so wait up to 10 seconds for its location to be set
                        long waitStartTime = System.currentTimeMillis();
                        while(document.getDatabase() == null && System.currentTimeMillis() < waitStartTime + 10000) {
                            ThreadUtilities.sleep(100);
                        }
                        if(document.getDatabase() == null) {
                            throw new IllegalStateException("Documents returned from a WritableDatabaseService must have their database set (root database if in referenced only documents). Document="+document.getName());
                        }
                        GeneralUtilities.println("WARNING: Document " + document.getName() + " returned from database " + service.getUniqueID() + " now has a location");
                    }
                }
                catch (DatabaseServiceException e) {
                    throw new IllegalStateException("Documents returned from a WritableDatabaseService must have their database set (root database if in referenced only documents). Document="+document.getName(), e);
                }
            }

            // Adjusters work on a copy, so the implementation's map is never modified.
            Map<String, Object> newProperties = new HashMap<String, Object>(properties);
            adjuster.adjustProperties(document, newProperties);

            callback.add(document, newProperties);
        }

        @Override
        public void setPropertyFields(List<DocumentField> fields, DocumentField fieldToLoad) {
            // Copied for the same reason: the implementation's field list is left as it was.
            List<DocumentField> newFields = new ArrayList<DocumentField>(fields);
            adjuster.adjustPropertyFields(newFields);
            callback.setPropertyFields(newFields, fieldToLoad);
        }

        @Override
        public void remove(AnnotatedPluginDocument document) {
            callback.remove(document);
        }
    }


    /**
     * Allows adjusting of {@link WritableDatabaseService WritableDatabaseServices'} search results.
     *
     * @see #addSearchResultPropertiesAdjuster(SearchResultPropertiesAdjuster)
     * @see #removeSearchResultPropertiesAdjuster(SearchResultPropertiesAdjuster)
     */
    public interface SearchResultPropertiesAdjuster {

        /**
         * Called after a search on a {@link WritableDatabaseService} returns a document.  This method should
         * modify the <code>properties</code> map
         *
         * @param document The search result
         * @param properties The properties.  Modify these in place to change the properties of the search result
         */
        void adjustProperties(AnnotatedPluginDocument document, Map<String, Object> properties);

        /**
         * Called whenever the implementing clients calls RetrieveCallback#setPropertyFields(List, DocumentField)
         * on a callback passed into {@link #_retrieve(com.nordedex.geneious.publicapi.documents.URN[], com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback)}
         * or {@link #_retrieve(com.nordedex.geneious.publicapi.databaseservice.Query, com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback, com.nordedex.geneious.publicapi.documents.URN[])}.
         * This method should make any changes to the list in place
         *
         * @param propertyFields the property fields
         */
        void adjustPropertyFields(List<DocumentField> propertyFields);
    }

    /**
     * If true then this {@link WritableDatabaseService} can not be added to or deleted from.
     *
     * @return If true then new files cannot be added to this folder and files within cannot be removed
     */
    public boolean isReadOnly() {
        return false;
    }

    /**
     * @param recursive If true then documents in any child or grandchild folders should also be
     *                  counted.  If false, they should not.
     * @return the total documents within this service, possibly recursively
     */
    public abstract int getDocumentCount(boolean recursive);

    /**
     * A folder search offers only the subfolders checkbox, which defaults to true. A database
     * search adds the search-type option under KEY_SEARCH_TYPE.
     */
    public static ExtendedSearchOption[] _getExtendedSearchOptions(boolean folderSearch) {
        if(folderSearch) {
            return new ExtendedSearchOption[]{new CheckboxSearchOption(KEY_SEARCH_SUBFOLDERS, "Include Subfolders", true)};
        } else {
            return new ExtendedSearchOption[]{
                new CheckboxSearchOption(KEY_SEARCH_SUBFOLDERS, "Include Subfolders", true),
                new TextOrSimilaritySearchOption(KEY_SEARCH_TYPE)
        };
        }

    }

    /**
     * Subclasses should override this method to return any extra search options their database service has.
     * @param folderSearch true when the user searches a folder, false when a database service is searched.
     * @return search options to use when browsing/searching the database.
     * @see #KEY_SEARCH_TYPE
     */
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean folderSearch) {
        return _getExtendedSearchOptions(folderSearch);
    }

    /**
     * By default we consider all {@link WritableDatabaseService WritableDatabaseServices}
     * to be local.  If your service is indeed remote, please override this to return false.
     *
     * @return Whether the service can be accessed locally.
     */
    public boolean isLocal() {
        return true;
    }

    /**
     * @param folderPathName  The path and name of the folder.
     * @param createIfMissing Whether the folder should be created if it doesn't already exist.
     * @return The folder with the given path from this root folder (may be a deep path). The folder will be a hidden folder. It must implement {@link #getUniqueID()} properly.
     *         Returns null if the hidden folder does not exist.
     */
    protected abstract WritableDatabaseService _getHiddenFolder(String folderPathName, boolean createIfMissing) throws DatabaseServiceException;

    /**
     * @param folderPathName  The path and name of the folder.
     * @param createIfMissing Whether the folder should be created if it doesn't already exist.
     * @return The folder with the given path within this service (may be a deep path). Its parent is set to the {@link #getDatabaseRoot() database root}.
     *         Returns null if the hidden folder does not exist.
     * @throws DatabaseServiceException if the folder cannot be obtained
     */
    public final WritableDatabaseService getHiddenFolder(String folderPathName, boolean createIfMissing) throws DatabaseServiceException {
        WritableDatabaseService folder = _getHiddenFolder(folderPathName, createIfMissing);
        if(folder != null) {
            try {
                // Set the folder's parent to the database root
                Field parentField = GeneiousService.class.getDeclaredField("parentService");
                parentField.setAccessible(true);
                parentField.set(folder, getDatabaseRoot());
            }
            catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
            catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

        }
        return folder;
    }

    /**
     * Returns the names of the hidden folders in this database service.
     */
    public abstract String[] getHiddenFolderNames() throws DatabaseServiceException;

    /**
     * Saves the specified element in the hidden area of the database service. The additional Xml can be retrieved
     * later by calling {@link #getHiddenElement(String, ProgressListener)}.
     *
     * @param xml Additional xml to save
     * @param pi  The progress
     * @return The key for this element
     * @throws DatabaseServiceException if the xml cannot be stored
     */
    public abstract String addHiddenElement(Element xml, ProgressListener pi) throws DatabaseServiceException;

    /**
     * Retrieves additional xml previously stored in the hidden area of this database service
     *
     * @param key the key
     * @param pi  The progress
     * @return the xml stored with the given key. Note: changing the xml will not change the values stored in the database.
     * @throws DatabaseServiceException if the xml either could not be found for the given key or if the xml could not be retrieved for some other reason
     * @see #addHiddenElement(String, Element, ProgressListener)
     */
    public abstract Element getHiddenElement(String key, ProgressListener pi) throws DatabaseServiceException;

    /**
     * @return a list of names of the additional elements stored with this service
     * @throws DatabaseServiceException if the list of additional elements cannot be obtained
     * @see #addHiddenElement(org.jdom.Element,jebl.util.ProgressListener)
     * @see #getHiddenElement(String,jebl.util.ProgressListener)
     */
    public abstract String[] getHiddenElementNames() throws DatabaseServiceException;

    /**
     * Saves the specified element in the hidden area of the database service. The additional Xml can be retrieved
     * later by calling {@link #getHiddenElement(String, ProgressListener)}.
     *
     * @param key      the key to use to save the document
     * @param xml Additional xml to save
     * @param pi  The progress
     * @throws DatabaseServiceException if the xml cannot be stored
     */
    public abstract void addHiddenElement(String key, Element xml, ProgressListener pi) throws DatabaseServiceException;

    /**
     * Updates the element for the specified key. If no such key can be found should throw
     * a DatabaseServiceException.
     *
     * @param key      the key to use to save the document
     * @param element  Additional xml to save.
     * @param pi       The progress
     * @throws DatabaseServiceException if the xml cannot be stored, or there was no existing xml for the specified key.
     */
    public abstract void updateHiddenElement(String key, Element element, ProgressListener pi) throws DatabaseServiceException;

    /**
     * Removes the hidden element the specified key.
     *
     * @param key the key for the xml
     * @throws DatabaseServiceException if the xml cannot be removed
     */
    public abstract void removeHiddenElement(String key) throws DatabaseServiceException;

    /**
     * Creates a folder view folder. You should override this method to make folder views appear in the tree.
     * By default this is not supported.
     *
     * @param name     the name of the folder
     * @param document The folder view document.
     * @throws DatabaseServiceException if the folder cannot be created
     */
    public WritableDatabaseService createFolderViewFolder(String name, AnnotatedPluginDocument document) throws DatabaseServiceException {
        throw new DatabaseServiceException("createFolderViewFolder not supported", false);
    }

    /**
     * This saves the document as the folder view document. The contents of the folder will be defined by the contents of this document.
     * By default this is not supported.
     * @param documentToCopy The saved search.
     * @param progressListener To show the user that the save is taking place.
     * @throws DatabaseServiceException if the document could not be saved
     */
    public void setFolderViewDocument(AnnotatedPluginDocument documentToCopy, ProgressListener progressListener) throws DatabaseServiceException {
        throw new DatabaseServiceException("setFolderViewDocument not supported", false);
    }

    /**
     * This retrieves the document used to define the search contents of a folder.
     * This method calls {@link #_getFolderViewDocument()} and checks that the location of the returned document is this {@link WritableDatabaseService}.
     * Implementors of this method should instead override {@link #_getFolderViewDocument()} and then return the correct document.
     *
     * Subclass implementations of {@link #_getFolderViewDocument()} should set the database of the returned
     * {@link AnnotatedPluginDocument} to this, otherwise an {@link IllegalStateException} will be thrown.
     *
     * @return the document the contains the properties used to set up the folder.
     * @throws DatabaseServiceException if the document could not be obtained
     * @see #setFolderViewDocument(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument, ProgressListener);
     */
    public final AnnotatedPluginDocument getFolderViewDocument() throws DatabaseServiceException {
        AnnotatedPluginDocument toReturn = _getFolderViewDocument();
        // A null result, meaning this is not a folder view folder, passes through. A non-null
        // document must already be located in this service.
        if(toReturn != null && toReturn.getDatabase() != this) {
            throw new IllegalStateException("The WritableDatabaseService implementation must set the location of the document to this database");
        }
        return toReturn;
    }

    /**
     * Subclasses should override this method to retrieve the document used to define the contents of a folder view folder or return null if not. The existing document should be returned so that extra meta data set by the user can also be retrieved.
     *
     * By default this method returns null.
     *
     * @return the document the contains the properties used to set up the folder. The location of the returned document should be set to this database as it will be checked in {@link #getFolderViewDocument()}
     * @throws DatabaseServiceException if the document could not be obtained
     * @see #setFolderViewDocument(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument, ProgressListener);
     */
    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException {
        return null;
    }

    public final AnnotatedPluginDocument addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener, Map<String, Object> properties) throws DatabaseServiceException {
        if (isReadOnly()) {
            throw new DatabaseServiceException("This service is read only", false);
        }
        // The checks run in order: read-only, validity, then deletion. All of them happen before
        // listeners are told a copy is about to be added, so a refused copy sends no notification.
        String invalid = document.confirmDocumentValid();
        if (invalid != null) {
            throw new DatabaseServiceException("Document is not valid: " + invalid, false);
        }
        if (document.isDeletedFromWritableDatabaseService()) {
            throw new DatabaseServiceException("The document '" + document.getName() + "' has been deleted, so a copy of it can no longer be made", false);
        }

        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.documentCopyAboutToBeAdded(document);
        }

        // Force the document's history to save before it is copied.
        try {
            // The history is saved before the copy so that the subclass copies it in its current
            // state; a failure to save is printed and does not stop the copy.
            document.getDocumentHistory().save();
        } catch (IOException e) {
            // the copy goes ahead anyway
            e.printStackTrace();
        }

        AnnotatedPluginDocument newCopy;
        if (properties == null) {
            newCopy = _addDocumentCopy(document, progressListener);
        } else {
            newCopy = _addDocumentCopyWithProperties(document, progressListener, properties);
        }
        // A null copy is reported as a cancellation only if the listener was cancelled; otherwise
        // returning null breaks the contract and throws.
        if (newCopy == null) {
            if (progressListener.isCanceled()) {
                throw new DatabaseServiceException("Cancelled", false);
            } else {
                throw new IllegalStateException("Database must not return null from addDocumentCopy");
            }
        }
        // The contract requires a new instance with a new URN; returning the same document or
        // reusing its URN is rejected here.
        if (document == newCopy) {
            throw new RuntimeException("A WritableDatabaseService must create a copy of the given document");
        }
        if (document.getURN().equals(newCopy.getURN())) {
            throw new RuntimeException("the returned document must have a unique URN");
        }

        // Runs after the copy exists, because the extra XML is saved against the new document in
        // this service.
        copyAdditionalXml(document, newCopy);
        return newCopy;
    }

    //Subclasses that support adding documents with properties should override this.
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener, Map<String, Object> properties) throws DatabaseServiceException {
        throw new DatabaseServiceException("_addDocumentCopyWithProperties not supported", false);
    }

    private void copyAdditionalXml(AnnotatedPluginDocument oldDocument, AnnotatedPluginDocument newDocument) throws DatabaseServiceException {
        try {
            // Visible keys are copied before hidden ones, each with its own hidden flag so the
            // split is kept in the copy.
            List<String> visible = oldDocument.getPotentialAdditionalXmlKeys(false);
            for (String key : visible) {
                Element xml = oldDocument.getAdditionalXml(key, false);
                saveAdditionalPerDocumentXml(newDocument, key, false, xml, ProgressListener.EMPTY);
            }
            List<String> hidden = oldDocument.getPotentialAdditionalXmlKeys(true);
            for (String key : hidden) {
                Element xml = oldDocument.getAdditionalXml(key, true);
                saveAdditionalPerDocumentXml(newDocument, key, true, xml, ProgressListener.EMPTY);
            }
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Failed to load additional XML associated with document " + oldDocument.getName(), false);
        }
    }


    public void waitForSearchIndexingToComplete() {
        // by default don't do anything
    }

    /**
     * @return false while documents added to this service are still being indexed for searching.
     * Services without a search index of their own are always complete.
     */
    public boolean isSearchIndexingComplete() {
        return true;
    }

    /**
     * Rebuilds the search index of this service. Services without a search index of their own
     * have nothing to rebuild.
     */
    public void recreateSearchIndex() {
    }

    /**
     * @return the strings that have a special meaning in search queries of this service (none by default)
     */
    public List<String> getSpecialQuerySymbols() {
        return Collections.emptyList();
    }

    /**
     * @return true if this and the other service are folders of the same database
     */
    public boolean isSameRootService(WritableDatabaseService other) {
        return other != null && getDatabaseRoot() == other.getDatabaseRoot();
    }

    /**
     * @return whether the documents of this service may be edited; by default when it is not read only
     */
    public boolean canEditDocuments() {
        return !isReadOnly();
    }

    /**
     * @return whether subfolders may be added to, moved into or removed from this service; by
     * default when it is not read only
     */
    public boolean canModifySubFolders() {
        return !isReadOnly();
    }

    /**
     * @return whether documents in this service can refer to other documents (by URN) in the same
     * database, as {@link #duplicateDocumentAndDealWithReferencedDocuments} keeps them
     */
    public boolean supportsReferencesBetweenDocuments() {
        return true;
    }

    /**
     * Creates a URN for a document that is about to be added to this database, e.g. so other
     * documents can refer to it before it is added.
     */
    public URN createUrnForDocumentSoonToBeAdded() {
        return URN.generateUniqueLocalURN(getAssignerForCreatingUrn());
    }

    public Object getLock() {
        return this;
    }

    private Color color = null;

    public Color getColor(boolean getFromDatabase) {
        if(getFromDatabase) {
            // Reading from the database is blocking and must not be done on the Swing event
            // thread; this is checked only when assertions are enabled.
            assert !SwingUtilities.isEventDispatchThread();
            try {
                // An error reading the stored color leaves the cached color as it was. A stored
                // value that can't be parsed as an integer clears it.
                Element colorHiddenXml = getHiddenElement("folderColor", ProgressListener.EMPTY);
                if(colorHiddenXml != null) {
                    String colorText = colorHiddenXml.getText();
                    try {
                        // The stored text is a decimal packed RGB value as written by setColor,
                        // for example -65536 for opaque red. The Color(int) constructor ignores
                        // the alpha byte, so the color read back is always opaque.
                        Integer colorNum = Integer.parseInt(colorText);
                        color = new Color(colorNum);
                    } catch (NumberFormatException e) {
                        // not a valid color value
                        color = null;
                    }
                }
            }
            catch (DatabaseServiceException e) {
                // not set
            }
        }
        // A folder with no color of its own inherits its nearest colored writable ancestor's
        // cached color, without reading the database again.
        if(color == null && getParentService() instanceof WritableDatabaseService) {
            return ((WritableDatabaseService)getParentService()).getColor(false);
        }
        return color;
    }

    public void setColor(Color color) {
        // The field changes even if saving fails below, so the color stays shown in this session
        // but is not stored.
        this.color = color;
        try {
            if(color != null) {
                Element element = new Element("color");
                element.setText(""+color.getRGB());
                addHiddenElement("folderColor", element, ProgressListener.EMPTY);
            }
            else {
                removeHiddenElement("folderColor");
            }
        }
        catch (DatabaseServiceException ex) {
            // Save failures during shutdown are dropped so no dialog appears while the application
            // is closing.
            if(!hasShutdownOrStartedShuttingDown()) {
                ex.printStackTrace();
                Dialogs.showMessageDialog("Failed to save color: " + ex.getMessage());
            }
        }
        getGeneiousServiceListener().nameChanged();
    }

    private boolean serviceDeleted = false;

    /**
     * @return true once this folder has been removed from its parent
     */
    public boolean isDeleted() {
        return serviceDeleted;
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);
        final GeneiousService parentService = getParentService();
        if (parentService != null) {
            // The reference lets the listener refer to itself, because it is created before it can
            // be stored.
            final AtomicReference<GeneiousServiceListener> l = new AtomicReference<GeneiousServiceListener>();
            GeneiousServiceListener listener1 = new GeneiousServiceListener() {
                public void statusChanged(GeneiousService.ServiceStatus newStatus) {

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
                    // Removing this service from its parent marks it deleted, which changes
                    // getUniqueID to the "(Deleted)/" form once it has no parent.
                    if (service == WritableDatabaseService.this) {
                        serviceDeleted = true;
                    }
                    // Runs on the first child removed from the parent, whichever child it is, so
                    // only one removal is ever seen. It calls removal on this service, but the
                    // listener was registered on the parent.
                    WritableDatabaseService.this.removeGeneiousServiceListener(l.get());
                }

                public void setMessage(String message) {

                }
            };
            l.set(listener1);
            parentService.addGeneiousServiceListener(l.get());
        }            
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so any Throwable, checked or not, leaves
        // this method unchanged and undeclared. Callers write "throw sneakyThrow(t)" only so the
        // compiler sees the statement end; the returned RuntimeException is never produced.
        throw (T) thrown;
    }

    /**
     * An empty folder that holds no documents, child folders or hidden data. It stands in where a
     * WritableDatabaseService is needed but no real storage is behind it; subclasses override what they support.
     */
    public static class DummyService extends WritableDatabaseService {
        private final String name;
        private final String rootUniqueId;
        private final Icons icons;

        public DummyService(String name, String rootUniqueId, Icons icons) {
            this.name = name;
            this.rootUniqueId = rootUniqueId;
            this.icons = icons;
        }

        private DatabaseServiceException unsupported() {
            return new DatabaseServiceException(name + " does not support this operation", false);
        }

        @Override
        protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument documentToCopy, ProgressListener progressListener) throws DatabaseServiceException {
            throw unsupported();
        }

        @Override
        protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument documentToCopy, ProgressListener progressListener) throws DatabaseServiceException {
            throw unsupported();
        }

        @Override
        protected void _removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
            throw unsupported();
        }

        @Override
        protected boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
            throw unsupported();
        }

        @Override
        public boolean saveDocument(AnnotatedPluginDocument document, boolean saveAsRevision, ProgressListener progressListener) throws DatabaseServiceException {
            throw unsupported();
        }

        @Override
        public WritableDatabaseService createChildFolder(String folderName) throws DatabaseServiceException {
            throw unsupported();
        }

        @Override
        public boolean canMoveTo(WritableDatabaseService destination) {
            return false;
        }

        @Override
        public void moveTo(WritableDatabaseService destination) throws DatabaseServiceException {
            throw unsupported();
        }

        @Override
        public boolean containsDocumentAnywhereWithinDatabase(URN urn) {
            return false;
        }

        @Override
        public WritableDatabaseService getDocumentLocation(URN urn) {
            return null;
        }

        @Override
        public String getFolderName() {
            return name;
        }

        @Override
        protected String getRootUniqueId() {
            return rootUniqueId;
        }

        @Override
        public void removeChildFolder(String childFolderName) throws DatabaseServiceException {
            throw unsupported();
        }

        @Override
        public void renameFolder(String newName) throws DatabaseServiceException {
            throw unsupported();
        }

        @Override
        protected Icons _getIcons() {
            return icons;
        }

        @Override
        protected String _getHelp() {
            return null;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return name;
        }

        @Override
        protected void _retrieve(URN[] urns, RetrieveCallback callback) {
        }

        @Override
        protected void _retrieve(Query query, RetrieveCallback callback, URN[] fieldsToLoad) {
        }

        @Override
        public int getDocumentCount(boolean recursive) {
            return 0;
        }

        @Override
        public QueryField[] getSearchFields() {
            return new QueryField[0];
        }

        @Override
        protected WritableDatabaseService _getHiddenFolder(String folderPathName, boolean createIfMissing) throws DatabaseServiceException {
            throw unsupported();
        }

        @Override
        public String[] getHiddenFolderNames() {
            return new String[0];
        }

        @Override
        public String addHiddenElement(Element xml, ProgressListener pi) throws DatabaseServiceException {
            throw unsupported();
        }

        @Override
        public Element getHiddenElement(String key, ProgressListener pi) {
            return null;
        }

        @Override
        public String[] getHiddenElementNames() {
            return new String[0];
        }

        @Override
        public void addHiddenElement(String key, Element xml, ProgressListener pi) throws DatabaseServiceException {
            throw unsupported();
        }

        @Override
        public void updateHiddenElement(String key, Element element, ProgressListener pi) throws DatabaseServiceException {
            throw unsupported();
        }

        @Override
        public void removeHiddenElement(String key) throws DatabaseServiceException {
            throw unsupported();
        }
    }
}
