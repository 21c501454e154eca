/*
 * Adapts one server-side folder, identified by a fixed folder id, to the shared database accessor,
 * the folder cache and the XML builder held by a DatabaseAccount. Most methods pass this folder's
 * id, and often the account's user id or client id, straight to the accessor. Some also add local
 * work: parsing XML rows into query fields, re-serialising elements before storage, fixing cached
 * documents after a folder deletion, and timing saves in the log. Deleting contents first walks
 * the child folder services recursively, checking roles and collecting strong references. Only
 * then does it ask the accessor for a deletion summary and update cached documents.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ClientInfo;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.InMemoryElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

final public class FolderDatabaseOps {
    public static final String METADATA_TABLE = "metadata";
    static final String INDEXING_QUEUE_TABLE = "indexing_queue";
    static final String NEXT_TABLE_ID_TABLE = "next_table_id";
    static final String ANNOTATED_DOCUMENT_TABLE = "annotated_document";
    static final String DOCUMENT_READ_TABLE = "document_read";
    static final String FOLDER_TABLE = "folder";
    static final String HIDDEN_FOLDER_TO_USER_TABLE = "hidden_folder_to_user";

    static final String GROUP_TABLE = "g_group";
    static final String ROLE_TABLE = "g_role";
    static final String USER_TABLE = "g_user";
    static final String USER_GROUP_ROLE_TABLE = "g_user_group_role";
    static final String SPECIAL_ELEMENT_TABLE = "special_element";
    static final String SEARCH_FIELD_TABLE = "search_field";
    static final String ADDITIONAL_DOCUMENT_XML_TABLE = "additional_document_xml";
    static final String DOCUMENT_FILE_DATA_TABLE = "document_file_data";
    static final String FOLDER_VIEW_TABLE = "folder_view";
    static final String DOCUMENT_TO_FILE_DATA_TABLE = "document_to_file_data";
    static final String ADDITIONAL_XML_TIMESTAMP_TABLE = "additional_xml_timestamp";

    /**
     * Holds the twelve core table constants listed first, followed by one table per search field
     * type. The double-brace initialiser fills an anonymous ArrayList subclass, which is then
     * wrapped so callers cannot modify it.
     */
    static final List<String> ALL_TABLE_NAMES = Collections.unmodifiableList(new ArrayList<String>() {{
        addAll(Arrays.asList(METADATA_TABLE, NEXT_TABLE_ID_TABLE, ANNOTATED_DOCUMENT_TABLE, DOCUMENT_READ_TABLE,
                FOLDER_TABLE, HIDDEN_FOLDER_TO_USER_TABLE, GROUP_TABLE, ROLE_TABLE, USER_TABLE, USER_GROUP_ROLE_TABLE,
                SPECIAL_ELEMENT_TABLE, SEARCH_FIELD_TABLE));
        for (SearchFieldType t : SearchFieldType.all()) {
            add(t.getTableName());
        }
    }});

    /**
     * Display name and kind are mutable through setters, while folderId is fixed for the life of
     * the object and is sent with nearly every accessor call.
     */
    private String name;
    private int kind;
    private final int folderId;
    private final Logger LOG = Logger.getLogger(ServerDatabasePlugin.class.getName());
    /**
     * Supplies the accessor, XML builder, folder cache, current user id and root database service
     * used by every operation here.
     */
    private DatabaseAccount context;

    public FolderDatabaseOps(DatabaseAccount context, String name, int kind, int folderId) {
        this.context = context;
        this.name = name;
        this.kind = kind;
        this.folderId = folderId;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    int getFolderId() {
        return folderId;
    }

    int getKind() {
        return kind;
    }

    void setKind(int kind) {
        this.kind = kind;
    }

    /**
     * Creates a child under this folder, passing this folder's id as the parent and -1 where the
     * other lookup passes a user id.
     */
    FolderRecord addFolder(String name, int kind) throws DatabaseServiceException {
        return context.accessor.createFolder(folderId, name, kind, true, false, -1);
    }

    /**
     * Unlike addFolder, this ignores this object's folder id and passes fixed arguments, with the
     * create flag and user id coming from the caller.
     */
    FolderRecord findFolder(String name, boolean create, int userId) throws DatabaseServiceException {
        return context.accessor.createFolder(1, name, 2, false, create, userId);
    }

    /**
     * Passes this folder's id and the given key to the accessor's renameFolder.
     */
    void removeValue(String key) throws DatabaseServiceException {
        context.accessor.renameFolder(folderId, key);
    }

    /**
     * The role checks in collectReferencedDocuments run before the accessor is called, so a single
     * read-only or inaccessible subfolder aborts the deletion with nothing changed. Cached copies
     * are looked up across every folder that was scanned plus two hidden folders. Removed
     * documents are detached from any database, while retained ones are re-pointed at the root
     * service. Either way the URN is then evicted from the cache.
     */
    DeletionSummary deleteContents(ServerDatabaseService databaseService) throws IncorrectRoleException, DatabaseServiceException {
        Map<Integer, Set<URN>> references = collectReferencedDocuments(databaseService);
        DeletionSummary toDelete = context.accessor.getVisibleDocuments(folderId, databaseService.getFolderId(), references);
        Set<Integer> folderIds = new HashSet<Integer>(references.keySet());
        // The hidden folders are added because cached copies of documents may live there rather
        // than in the scanned folder tree.
        for (String folderName : new String[]{"documentsOnlyReferenced", "hidden_folder_for_folder_view_documents"}) {
            folderIds.add(((ServerDatabaseService) context.getDatabaseService().getHiddenFolder(folderName, false)).getFolderId());
        }
        for (URN urn : toDelete.removedUrns) {
            // The loop keeps only the first non-null hit. HashSet iteration order decides which
            // folder's copy wins when several folders cache the same URN.
            AnnotatedPluginDocument cachedDoc = null;
            for (Integer id : folderIds) {
                if (cachedDoc == null) {
                    cachedDoc = context.getFolderCache().getDocument(id, urn);
                }
            }
            if (cachedDoc != null) {
                cachedDoc.setDatabase(null);
            }
            context.getFolderCache().remove(urn);
        }

        for (URN urn : toDelete.retainedUrns.keySet()) {
            AnnotatedPluginDocument cachedDoc = null;
            for (Integer id : folderIds) {
                if (cachedDoc == null) {
                    cachedDoc = context.getFolderCache().getDocument(id, urn);
                }
            }
            if (cachedDoc != null) {
                cachedDoc.setDatabase(context.getDatabaseService());
            }
            context.getFolderCache().remove(urn);
        }
        return toDelete;
    }

    /**
     * Returns a map from each folder id in the subtree, this folder included, to the URNs strongly
     * referenced by documents directly in that folder.
     */
    private static Map<Integer, Set<URN>> collectReferencedDocuments(ServerDatabaseService toDelete) throws DatabaseServiceException, IncorrectRoleException {
        Map<Integer, Set<URN>> references = new HashMap<Integer, Set<URN>>();
        collectReferencedDocumentsInto(toDelete, references);
        return references;
    }

    /**
     * Works depth first, so every descendant is checked and recorded before this folder's own
     * documents are browsed. Only child services are role-checked; the folder passed at the top of
     * the recursion is not.
     */
    private static void collectReferencedDocumentsInto(ServerDatabaseService toDelete, Map<Integer, Set<URN>> references) throws DatabaseServiceException, IncorrectRoleException {
        for (GeneiousService childService : toDelete.getChildServices()) {
            if (childService instanceof NoAccessServerDatabaseService) {
                throw new IncorrectRoleException("Cannot delete folder " + childService.getName() + ", you do not have the correct role in this folders group");
            }
            ServerDatabaseService serverDatabaseService = (ServerDatabaseService) childService;
            if (serverDatabaseService.isReadOnly()) {
                throw new IncorrectRoleException(childService.getName() + " is read only");
            }
            collectReferencedDocumentsInto(serverDatabaseService, references);
        }

        Set<URN> referencedDocs = new HashSet<URN>();
        // A browse query over the folder returns all of its documents, and each document's strong
        // references are merged into one set per folder.
        for (AnnotatedPluginDocument document : toDelete.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY)) {
            referencedDocs.addAll(document.getStronglyReferencedDocuments());
        }
        references.put(toDelete.getFolderId(), referencedDocs);
    }

    void moveFolder(ServerDatabaseService folderService, ServerDatabaseService databaseService) throws DatabaseServiceException {
        context.accessor.moveFolder(folderId, folderService.getFolderId(), databaseService.getFolderId());
    }

    List<FolderRecord> listFolders(int kind) throws DatabaseServiceException {
        return context.accessor.getFolders(kind);
    }

    FolderRecord getFolder(String key, boolean forceRefresh, int userId) throws DatabaseServiceException {
        return context.accessor.getOrCreateFolder(key, forceRefresh, userId);
    }

    String[] getAllFolderNames() throws DatabaseServiceException {
        return context.accessor.getGroupNames();
    }

    /**
     * Forwards the ids with the account's user id to the accessor's getFolderCounts and returns
     * its map unchanged.
     */
    Map<Integer, Integer> mapDocumentIds(Collection<Integer> docIds) throws DatabaseServiceException {
        return context.accessor.getFolderCounts(docIds, context.getUserId());
    }

    /**
     * The element is reparsed before storage, and the reparsed copy is the one returned with the
     * save timestamp. Callers therefore hold exactly what a later read would rebuild, not the
     * possibly attached original.
     */
    public Pair<Element, Timestamp> saveElement(String elementName, Element e, ProgressListener progressListener) throws DatabaseServiceException {
        e = reparseElement(e);
        return new Pair<Element, Timestamp>(e, context.accessor.saveXmlElement(folderId, elementName, e, progressListener));
    }

    /**
     * Round-trips the element through the pretty-printing outputter and the account's builder. The
     * result is a fresh root element with no parent, formatted as it will appear when read back.
     * Both JDOM and IO failures surface as the same non-fatal service error.
     */
    private Element reparseElement(Element e) throws DatabaseServiceException {
        try {
            return context.xmlBuilder.build(new StringReader(createXmlOutputter().outputString(e))).getRootElement();
        } catch (JDOMException e1) {
            throw new DatabaseServiceException(e1, "Failed to write hidden element XML: " + e1.getMessage(), false);
        } catch (IOException e1) {
            throw new DatabaseServiceException(e1, "Failed to write hidden element XML: " + e1.getMessage(), false);
        }
    }

    /**
     * A null stream from the accessor means there is no such element and yields null rather than
     * an error. The stream is decoded as UTF-8 and closed in every case, including parse failure.
     */
    Element getSpecialElement(String name) throws DatabaseServiceException {
        InputStream stream = context.accessor.openDocumentStream(folderId, name);
        if (stream == null) {
            return null;
        }
        try {
            return context.xmlBuilder.build(new InputStreamReader(stream, "UTF-8")).getRootElement();
        } catch (JDOMException e) {
            throw new DatabaseServiceException(e, "xml for special element " + name + " was not well formed:" + e.getMessage(), false);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Problem reading " + name, false);
        } finally {
            GeneralUtilities.attemptClose(stream);
        }
    }

    String[] listSpecialElementNames() throws DatabaseServiceException {
        return context.accessor.getFieldNames(folderId);
    }

    /**
     * Reparses like saveElement, so the returned element matches the stored XML and is paired with
     * the accessor's timestamp.
     */
    Pair<Element, Timestamp> saveSpecialElement(Element elementToSave, String name) throws DatabaseServiceException {
        elementToSave = reparseElement(elementToSave);
        return new Pair<Element, Timestamp>(elementToSave, context.accessor.saveElement(folderId, elementToSave, name));
    }

    boolean hasSpecialElement(String key) throws DatabaseServiceException {
        return context.accessor.hasMetaData(folderId, key);
    }

    /**
     * Each stored property value is XML for one document field. A row that fails to parse or
     * deserialise is logged and skipped, and the remaining rows are still processed.
     */
    QueryField[] getSearchFields() throws DatabaseServiceException {
        List<QueryField> queryFields = new NullIgnoringList<QueryField>();
        boolean containsAll = false;
        // The version recorded when the index was last rebuilt decides which fields are offered.
        // When no such metadata exists, the fixed version string below is assumed.
        String serverVersion = context.accessor.getMetaData2("versionWhenIndexRebuilt");
        if (serverVersion == null) {
            serverVersion = "11.0.5";
        }
        for (Map.Entry<String, String> entry : context.accessor.getProperties().entrySet()) {
            try {
                QueryField field = toQueryField(context.xmlBuilder.build(new StringReader(entry.getValue())).getRootElement());
                // This flag is set before the searchability filter. A stored ALL field that is not
                // yet searchable is therefore dropped and still stops the default ALL field from
                // being appended.
                containsAll |= field.field.equals(DocumentField.ALL);
                // Under tests every parsed field is offered regardless of the index version.
                if (TestGeneious.isRunningTest() || field.field.isSearchableYet(serverVersion)) {
                    queryFields.add(field);
                }
            } catch (IOException e) {
                LOG.warning("Could not read search field xml for " + entry.getKey());
            } catch (JDOMException e) {
                LOG.warning("Xml not well formed for seach field " + entry.getKey());
            } catch (XMLSerializationException e) {
                LOG.warning("Xml for " + entry.getKey() + "was not valid for a document field");
            }
        }
        // Guarantees an ALL field exists, with contains and not-contains conditions, appended
        // after all stored fields.
        if (!containsAll) {
            queryFields.add(new QueryField(DocumentField.ALL, Condition.CONTAINS, Condition.NOT_CONTAINS));
        }
        return queryFields.toArray(new QueryField[queryFields.size()]);
    }

    /**
     * Chooses the conditions offered for a field from its value type. For example, an enumerated
     * string field gets EQUAL and NOT_EQUAL, and a free string gets CONTAINS and NOT_CONTAINS. Any
     * type not matched below gets only CONTAINS.
     */
    private QueryField toQueryField(Element rootElement) throws XMLSerializationException {
        QueryField field;
        if (rootElement == null) {
            field = null;
        } else {
            DocumentField documentField = new DocumentField();
            documentField.fromXML(rootElement);
            // use the shared document type field instance for fields with its code
            if (documentField.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
                documentField = DocumentType.DOCUMENT_TYPE_FIELD;
            }
            SearchFieldType valueType = SearchFieldType.forValueType(documentField.getValueType());
            Condition[] conditions;
            if (valueType == SearchFieldType.STRING) {
                if (documentField.isEnumeratedField()) { // set of fixed string values
                    conditions = new Condition[]{Condition.EQUAL, Condition.NOT_EQUAL};
                } else { // free string value
                    conditions = new Condition[]{Condition.CONTAINS, Condition.NOT_CONTAINS};
                }
            } else if (valueType == SearchFieldType.DATE) {
                conditions = new Condition[]{
                        Condition.EQUAL,
                        Condition.IN_RANGE,
                        Condition.DATE_AFTER_OR_ON,
                        Condition.DATE_BEFORE_OR_ON,
                };
            } else if (valueType == SearchFieldType.INTEGER || valueType == SearchFieldType.LONG) {
                conditions = new Condition[]{
                        Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO,
                        Condition.EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO,
                        Condition.GREATER_THAN, Condition.IN_RANGE
                };
            } else if (valueType == SearchFieldType.FLOAT || valueType == SearchFieldType.DOUBLE) {
                // Floating types add APPROXIMATELY_EQUAL to the integer set, so they get seven
                // conditions against six.
                conditions = new Condition[]{
                        Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO,
                        Condition.EQUAL, Condition.APPROXIMATELY_EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO,
                        Condition.GREATER_THAN, Condition.IN_RANGE
                };
            } else if (valueType == SearchFieldType.BOOLEAN) {
                conditions = new Condition[]{Condition.EQUAL};
            } else {
                conditions = new Condition[] { Condition.CONTAINS };
            }
            field = new QueryField(documentField, conditions);
        }
        return field;
    }

    /**
     * Groups a single URN and returns the only key of the result. No match, or a URN that maps to
     * more than one key, gives null.
     */
    Integer getDocumentId(URN next) throws DatabaseServiceException {
        Map<Integer, List<URN>> byFolder = groupUrnsById(Collections.singletonList(next));
        Set<Integer> integers = byFolder.keySet();
        if (integers.size() == 1) {
            return integers.iterator().next();
        } else {
            return null;
        }
    }

    Map<Integer, List<URN>> groupUrnsById(List<URN> urnsToQuery) throws DatabaseServiceException {
        return context.accessor.groupUrnsByFolder(urnsToQuery);

    }

    /**
     * The new id is taken from the accessor's getDocumentCount. duplicateAndCache fills xmlRef as
     * an output parameter, and the save data below reads it afterwards.
     */
    AddedDocument addDocument(ServerDatabaseService folder, AnnotatedPluginDocument doc, ProgressListener progressListener, URN newLocation) throws DatabaseServiceException {
        long current = System.currentTimeMillis();

        int docId = context.accessor.getDocumentCount();

        LOG.finer("Took " + (System.currentTimeMillis() - current) + "ms to get new doc ID from database");
        AtomicReference<Element> xmlRef = new AtomicReference<Element>(null);

        AnnotatedPluginDocument newDoc = folder.duplicateAndCache(doc, xmlRef, PluginDocumentXmlProvider.create(context.accessor, docId), newLocation);
        // When kind is 2 the copy belongs to the root database service, otherwise to the target
        // folder. The same test feeds the required version calculation.
        if (kind == 2)
            newDoc.setDatabase(context.getDatabaseService());
        else
            newDoc.setDatabase(folder);

        Geneious.MajorVersion version = CompatibilityVersions.getRequiredVersion(context.accessor, doc, true, kind == 2);
        DocumentSaveData data = new DocumentSaveData(newDoc, xmlRef.get(), context.accessor, version);
        Timestamp accessTimeStamp = context.accessor.saveDocumentChanges(docId, folderId, data, progressListener, context.getUserId());
        // Elapsed time is measured from the method start, so it includes the id lookup already
        // logged above.
        LOG.fine("Took " + (System.currentTimeMillis() - current) + " ms to add new document " + newDoc.getName() + " (" + data.identifier + ") to database");
        // A null access timestamp from the accessor is reported to the caller as null instead of
        // an AddedDocument.
        if (accessTimeStamp != null) {
            return new AddedDocument(accessTimeStamp, newDoc);
        } else {
            return null;
        }
    }

    /**
     * Returns the accessor's getDocumentRecord result for this folder and URN. The timing log sits
     * in finally, so it is written even when the call throws.
     */
    DeletionSummary removeDocument(AnnotatedPluginDocument doc) throws DatabaseServiceException {
        long current = System.currentTimeMillis();
        try {
            DeletionSummary accessTimeStamp = context.accessor.getDocumentRecord(folderId, doc.getURN());
            return accessTimeStamp;
        } finally {
            LOG.fine("Took " + (System.currentTimeMillis() - current) + " to remove document " + doc.getName() + " (" + doc.getURN() + ") from database");
        }
    }

    Timestamp moveDocument(ServerDatabaseService previousLocation, AnnotatedPluginDocument originalDocument, ProgressListener progressListener) throws DatabaseServiceException {
        return context.accessor.updateDocument(previousLocation.getFolderId(), folderId, originalDocument.getURN(), progressListener);
    }

    /**
     * For a change request the version check is run with its second flag false. The save itself
     * goes through the accessor's queryDocuments with this folder and the current user.
     */
    SaveResult saveDocument(AnnotatedPluginDocument doc, boolean isChangeRequest, ProgressListener progressListener) throws DatabaseServiceException {
        long current = System.currentTimeMillis();
        try {
            Geneious.MajorVersion version = CompatibilityVersions.getRequiredVersion(context.accessor, doc, !isChangeRequest, kind == 2);
            DocumentSaveData documentSaveData = new DocumentSaveData(doc, context.accessor, isChangeRequest, version);
            return context.accessor.queryDocuments(folderId, documentSaveData, isChangeRequest, progressListener, context.getUserId());
        } finally {
            LOG.fine("Took " + (System.currentTimeMillis() - current) + "ms to save document " + doc.getName() + "(" + doc.getURN() + ")");
        }
    }

    /**
     * An empty URN list returns at once without contacting the accessor. Otherwise a single
     * conversion failure is printed and rethrown, discarding documents already converted.
     */
    List<AddedDocument> getDocuments(List<URN> urn, Cancelable cancelable) throws DatabaseServiceException {
        List<AddedDocument> result = new ArrayList<AddedDocument>();
        if (urn.size() == 0) {
            return result;
        }

        for (RetrievedDocument retrievedDocument : context.accessor.fetchDocuments(urn, context.getUserId(), cancelable)) {
            try {
                result.add(AddedDocument.fromRetrieved(context.accessor, retrievedDocument, null));
            } catch (DatabaseServiceException e) {
                e.printStackTrace();
                throw e;
            }
        }
        return result;
    }

    List<URN> findDocumentUrns(List<Integer> folders, URN[] searchUrns, Query query, Cancelable cancelable) throws DatabaseServiceException {
        return context.accessor.searchDocuments(folders, searchUrns, query, cancelable);
    }

    /**
     * The current user id is sent only for change requests and -1 otherwise, together with this
     * client's id.
     */
    Timestamp saveAdditionalXml(URN docUrn, Map<String, ElementProvider> additionalXmlSnapshot, boolean isChangeRequest, ProgressListener listener) throws DatabaseServiceException {
        long oldTime = System.currentTimeMillis();
        try {
            return context.accessor.saveDocument(docUrn, additionalXmlSnapshot, isChangeRequest ? context.getUserId() : -1, ClientInfo.getClientId(), listener);
        } finally {
            // The conditional logs 0 for an empty map, the same value size() would give.
            LOG.fine("Took " + (System.currentTimeMillis() - oldTime) + " to save " + (additionalXmlSnapshot.isEmpty() ? 0 : additionalXmlSnapshot.size()) + " additional XML values");
        }
    }

    /**
     * Progress is split 20% for fetching the streams and 80% for parsing. The parsing share is
     * divided equally among the returned entries. For example, with four entries each one moves
     * progress by 20% of the total.
     */
    AdditionalXmlResult<String, ElementProvider> loadAdditionalXml(URN urn, List<String> identifiers, boolean strongRead, ProgressListener progressListener) throws DatabaseServiceException {
        Map<String, ElementProvider> resultElements = new HashMap<String, ElementProvider>();
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 0.2, 0.8);
        progress.beginSubtask();
        long s = System.currentTimeMillis();
        AdditionalXmlResult<String, FileData> result = context.accessor.fetchXmlElements(urn, identifiers, progress, strongRead ? context.getUserId() : -1, ClientInfo.getClientId());
        Map<String, FileData> xmlStreamsByIdentifier = result.getValues();
        LOG.finest("Took " + (System.currentTimeMillis() - s) + " ms to query for additional document xml streams");
        s = System.currentTimeMillis();
        progress.beginSubtask();
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, xmlStreamsByIdentifier.size());
        for (Map.Entry<String, FileData> entry : xmlStreamsByIdentifier.entrySet()) {
            subProgress.beginSubtask();
            FileData fileData = entry.getValue();
            // A single missing stream makes the whole call return null. The partial map is
            // discarded instead of returning the other elements.
            if (fileData == null) {
                return null;
            }
            Element rootElement = readXml(fileData, subProgress);
            resultElements.put(entry.getKey(), new InMemoryElementProvider(rootElement));
        }
        LOG.finest("Took " + (System.currentTimeMillis() - s) + " ms to build additional document xml elements from streams");
        // The timestamp comes from the fetch step, not from parsing, so it reflects when the
        // streams were queried.
        return new AdditionalXmlResult<String, ElementProvider>(result.getTimestamp(), resultElements);
    }

    /**
     * Wraps the raw stream so bytes read advance the listener against the known length, decodes it
     * as UTF-8 and passes that length to the builder. The reader, and with it the stream, is
     * closed whether parsing succeeds or fails.
     */
    Element readXml(FileData fd, ProgressListener progressListener) throws DatabaseServiceException {
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(new ProgressInputStream(progressListener, fd.stream, fd.length), "UTF-8");
            return context.xmlBuilder.build(isr, fd.length).getRootElement();
        } catch (JDOMException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            GeneralUtilities.attemptClose(isr);
        }
    }

    List<String> listDocumentNames(boolean ordered, ProgressListener progressListener) throws DatabaseServiceException {
        // The user id is forwarded only when ordered is true, otherwise -1, along with this
        // client's id.
        return context.accessor.listDocumentIds(progressListener, ordered ? context.getUserId() : -1, ClientInfo.getClientId());
    }

    /**
     * Passes this folder's id, the URN and the listener to the accessor's deleteDocument.
     */
    public void refreshDocument(URN doc, ProgressListener dummy) throws DatabaseServiceException {
        context.accessor.deleteDocument(folderId, doc, dummy);
    }

    URN getFolderUrn() throws DatabaseServiceException {
        return context.accessor.getUrn(folderId);
    }

    public static XMLOutputter createXmlOutputter() {
        return new XMLOutputter(createPrettyFormat());
    }

    /**
     * Pretty printing indents elements, but PRESERVE text mode leaves text content whitespace
     * unchanged. UTF-8 matches the encoding the readers above decode with.
     */
    public static Format createPrettyFormat() {
        return Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE).setEncoding("UTF-8");
    }
}
