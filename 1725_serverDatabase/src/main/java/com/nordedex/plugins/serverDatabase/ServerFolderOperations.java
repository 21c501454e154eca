/*
 * Wraps a RemoteDatabase owner and forwards folder, document, special-element and search-field
 * operations to owner.connector, passing this folder's databaseId to many calls and
 * owner.getLoadedCount() where a load count is taken. Beyond forwarding, it parses XML read from
 * the server into JDOM elements and builds QueryFields with the conditions suited to each field's
 * value type. On folder deletion it walks the subtree to collect referenced document URNs, then
 * detaches or reattaches the cached documents that the server reports as deleted or updated.
 * Static members list the schema's table names and build the pretty-printing XML format.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ClientContext;
import com.nordedex.geneious.privateApi.NullIgnoringList;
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
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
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

/**
 * Provides an API to the relevant server operations of a database folder
 */
public final class ServerFolderOperations {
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
     * Built once at class load: the twelve fixed tables named below plus one search-field name for
     * each SearchFieldType.allTypes() entry. The indexing queue, additional XML, file data, folder
     * view and XML timestamp constants are not in this list.
     */
    static final List<String> TABLE_NAMES = Collections.unmodifiableList(new ArrayList<String>() {{
        addAll(Arrays.asList(
                METADATA_TABLE,
                NEXT_TABLE_ID_TABLE,
                ANNOTATED_DOCUMENT_TABLE,
                DOCUMENT_READ_TABLE,
                FOLDER_TABLE,
                HIDDEN_FOLDER_TO_USER_TABLE,
                GROUP_TABLE,
                ROLE_TABLE,
                USER_TABLE,
                USER_GROUP_ROLE_TABLE,
                SPECIAL_ELEMENT_TABLE,
                SEARCH_FIELD_TABLE
        ));
        for(SearchFieldType fieldType : SearchFieldType.allTypes()) {
            add(fieldType.getSearchFieldName());
        }
    }});

    private String name;
    private int rootId;
    private final int databaseId;

    /**
     * Logs under the plugin class's name, so these messages follow that logger's level settings.
     */
    private final Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());

    /**
     * Every server call goes through owner.connector; owner also supplies the service, folder
     * tree, XML builder and loaded count.
     */
    private RemoteDatabase owner;


    public ServerFolderOperations(RemoteDatabase owner, String name, int rootId, int databaseId) {
        this.owner = owner;
        this.name = name;
        this.rootId = rootId;
        this.databaseId = databaseId;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    int getDatabaseId() {
        return databaseId;
    }

    int getRootId() {
        return rootId;
    }

    /**
     * addDocument reads rootId, so changing it affects where documents added later are attached.
     */
    void setRootId(int rootId) {
        this.rootId = rootId;
    }

    DatabaseRecord fetchQueryResult(String separator, int maxSize) throws DatabaseServiceException {
        return owner.connector.queryRecords(databaseId, separator, maxSize, true, false, -1);
    }

    DatabaseRecord fetchSortedResult(String name, boolean ascending, int maxSize) throws DatabaseServiceException {
        return owner.connector.queryRecords(1, name, 2, false, ascending, maxSize);
    }

    void deleteSpecialElement(String specialElement) throws DatabaseServiceException {
        owner.connector.setRecordName(databaseId, specialElement);
    }

    /**
     * References are collected first, so a child folder without access, or a read-only one, aborts
     * with IncorrectRoleException before the server is asked to delete anything. The returned
     * DeletionResult then drives the local cache: each deleted URN's cached document loses its
     * database, each updated URN's document is reattached to the owner's service, and both kinds
     * are evicted from the folder tree.
     */
    DeletionResult deleteFolder(ServerDatabaseService toDelete) throws IncorrectRoleException,DatabaseServiceException {
        Map<Integer, Set<URN>> folderIdToUrns = collectChildReferences(toDelete);
        DeletionResult result = owner.connector.fetchUrnGroups(databaseId, toDelete.getFolderId(), folderIdToUrns);
        //if records are deleted, we must alert the tree

        Set<Integer> validParentIds = new HashSet<Integer>(folderIdToUrns.keySet());
        // The hidden folder is added so that documents held only there are also found; the result
        // of getHiddenFolder is cast, so it must be a ServerDatabaseService.
        validParentIds.add(((ServerDatabaseService)owner.getService().getHiddenFolder("documentsOnlyReferenced", false)).getFolderId());
        for(URN deleted : result.deletedUrns) {
            AnnotatedPluginDocument doc = null;
            // The lookup stops once a folder yields the document, and the set's iteration order
            // decides which folder is asked first; a URN found in no folder is still evicted.
            for(Integer id : validParentIds) {
                if(doc == null) {
                    doc = owner.getFolderTree().getDocument(id, deleted);
                }
            }
            if(doc != null) {
                //remove
                doc.setDatabase(null);
            }
            owner.getFolderTree().evictDocument(deleted);
        }
        for(URN reindexed : result.updatedUrns.keySet()) {
            AnnotatedPluginDocument doc = null;
            for(Integer id : validParentIds) {
                if(doc == null) {
                    doc = owner.getFolderTree().getDocument(id, reindexed);
                }
            }
            if(doc != null) {
                //replace
                doc.setDatabase(owner.getService());
            }
            owner.getFolderTree().evictDocument(reindexed);
        }
        return result;
    }

    private static Map<Integer, Set<URN>> collectChildReferences(ServerDatabaseService toDelete) throws DatabaseServiceException, IncorrectRoleException {
        Map<Integer, Set<URN>> ids = new HashMap<Integer, Set<URN>>();
        collectChildDocumentRefs(toDelete, ids);
        return ids;
    }

    /**
     * Works depth-first, checking and recording child folders before this one, so the map gets an
     * entry for every folder in the subtree, empty sets included. Each folder is browsed in full
     * and the strongly referenced URNs of all its documents are gathered.
     */
    private static void collectChildDocumentRefs(ServerDatabaseService toDelete, Map<Integer, Set<URN>> map) throws DatabaseServiceException, IncorrectRoleException {
        for(GeneiousService s : toDelete.getChildServices()) {
            if(s instanceof NoAccessServerDatabaseService) {
                throw new IncorrectRoleException("Cannot delete folder " + s.getName() + ", you do not have the correct role in this folders group");
            }
            ServerDatabaseService sdbs = (ServerDatabaseService)s;
            if(sdbs.isReadOnly()) {
                throw new IncorrectRoleException(s.getName() + " is read only");
            }
            collectChildDocumentRefs(sdbs, map);
        }
        Set<URN> urns = new HashSet<URN>();
        for(AnnotatedPluginDocument doc : toDelete.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY)) {
             urns.addAll(doc.getStronglyReferencedDocuments());
        }
        map.put(toDelete.getFolderId(), urns);
    }

    void moveFolder(ServerDatabaseService toMove, ServerDatabaseService target) throws DatabaseServiceException {
        owner.connector.updateLinks(databaseId, toMove.getFolderId(), target.getFolderId());
    }

    List<DatabaseRecord> listRecords(int folderId) throws DatabaseServiceException {
        return owner.connector.getRecordList(folderId);
    }

    DatabaseRecord getRecord(String id, boolean isMetadata, int folderId) throws DatabaseServiceException {
        return owner.connector.findRecordByName(id, isMetadata, folderId);
    }

    String[] getTableNames() throws DatabaseServiceException {
        return owner.connector.listDatabaseNames();
    }

    Map<Integer, Integer> getDocumentCounts(Collection<Integer> folderIds) throws DatabaseServiceException {
        return owner.connector.countByIds(folderIds, owner.getLoadedCount());
    }

    public Timestamp saveSpecialElement(String tableName, Element xml, ProgressListener pl) throws DatabaseServiceException {
        return owner.connector.saveXmlWithName(databaseId, tableName, xml, pl);
    }

    /**
     * A null stream means nothing is stored under that name, and null is returned. The stream is
     * decoded as UTF-8 and closed in every case; parse and read failures become
     * DatabaseServiceException naming the directory.
     */
    Element loadSpecialElement(String directory) throws DatabaseServiceException {
        InputStream is = owner.connector.openDataStream(databaseId, directory);
        if(is == null) {
            return null;
        }
        try {
            return owner.xmlBuilder.build(new InputStreamReader(is, "UTF-8")).getRootElement();
        }catch(JDOMException ex) {
            throw new DatabaseServiceException(ex, "xml for special element " + directory + " was not well formed:" + ex.getMessage(), false);
        }
        catch(IOException ex) {
            throw new DatabaseServiceException(ex, "Problem reading " + directory, false);
        }finally {
            GeneralUtilities.attemptClose(is);
        }
    }

    String[] getSpecialElementNames() throws DatabaseServiceException {
        return owner.connector.listFieldsOf(databaseId);
    }

    /**
     * Saves this xml under a directory
     * @param path the xml to save
     * @param directory name to store the xml under, equivalent to filename for a file system
     */
    Timestamp updateSpecialElement(Element path, String directory) throws DatabaseServiceException {
        return owner.connector.saveXml(databaseId, path, directory);
    }

    /**
     * Check for the presence of special elements
     * @param path name of the special element to check for
     * @return true if the special element exists
     */
    boolean hasSpecialElement(String path) throws DatabaseServiceException {
        return owner.connector.hasData(databaseId, path);
    }

    /**
     * Each property value holds one field's XML; an entry that cannot be read, parsed or turned
     * into a DocumentField is logged and skipped, so one bad entry does not fail the whole array.
     * createQueryField returns null for a null element, and that result is added to the
     * NullIgnoringList.
     */
    QueryField[] getSearchFields() throws DatabaseServiceException {
        List<QueryField> rtn = new NullIgnoringList<QueryField>();
        for (Map.Entry<String, String> config : owner.connector.getProperties().entrySet()) {
            try {
                rtn.add(createQueryField(owner.xmlBuilder.build(new StringReader(config.getValue())).getRootElement()));
            }catch(IOException ex) {
                logger.warning("Could not read search field xml for " + config.getKey());
            }catch(JDOMException ex) {
                logger.warning("Xml not well formed for seach field " + config.getKey());
            }catch(XMLSerializationException ex) {
                logger.warning("Xml for " + config.getKey() + "was not valid for a document field");
            }
        }
        return rtn.toArray(new QueryField[rtn.size()]);
    }

    /**
     * Enumerated strings match by equality and other strings by containment. Dates match by
     * equality, range or bounds, numbers by comparison and range, with approximate equality only
     * for DOUBLE and FLOAT. Booleans match by equality and any other type by containment.
     */
    private QueryField createQueryField(Element e) throws XMLSerializationException {
        if(e != null) {
            DocumentField field = new DocumentField();
            field.fromXML(e);
            //the document type field is replaced by the global instance so it is recognised as such
            if(field.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
                field = DocumentType.DOCUMENT_TYPE_FIELD;
            }
            // The type lookup runs after the swap, so a document type field takes its conditions
            // from the global instance's value type.
            SearchFieldType type = SearchFieldType.fromJavaClass(field.getValueType());
            Condition[] conditions;
            if(type == SearchFieldType.STRING) {
                if(field.isEnumeratedField()) {
                   conditions = new Condition[] {Condition.EQUAL, Condition.NOT_EQUAL};
                }else {
                    conditions = new Condition[] {Condition.CONTAINS, Condition.NOT_CONTAINS};
                }
            }else if(type == SearchFieldType.DATE) {
                conditions = new Condition[] {Condition.EQUAL,Condition.IN_RANGE,Condition.DATE_AFTER_OR_ON, Condition.DATE_BEFORE_OR_ON};
            }else if(type == SearchFieldType.INTEGER || type == SearchFieldType.LONG) {
                conditions = new Condition[] {Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL,
                        Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN,Condition.IN_RANGE};
            }else if(type == SearchFieldType.DOUBLE || type == SearchFieldType.FLOAT) {
                conditions = new Condition[] {Condition.LESS_THAN, Condition.LESS_THAN_OR_EQUAL_TO, Condition.EQUAL,
                        Condition.APPROXIMATELY_EQUAL, Condition.GREATER_THAN_OR_EQUAL_TO, Condition.GREATER_THAN, Condition.IN_RANGE};
            }else if(type == SearchFieldType.BOOLEAN) {
                conditions = new Condition[] {Condition.EQUAL};
            }else {
                conditions = new Condition[] {Condition.CONTAINS};
            }
            return new QueryField(field,conditions);
        }
        return null;
    }

    //get document ID of a specified URN on the DB server this instance represents
    Integer getDocumentId(URN urn) throws DatabaseServiceException {
        Map<Integer, List<URN>> idsByUrn = getDocumentIdsByUrn(Collections.singletonList(urn));
        Set<Integer> ids = idsByUrn.keySet();

        if (ids.size() == 1) {
            return ids.iterator().next();
        } else {
            return null;
        }
    }

    //Get document IDs for all of a given list of URNs
    Map<Integer, List<URN>> getDocumentIdsByUrn(List<URN> urns) throws DatabaseServiceException {
        return owner.connector.mapUrnsToIds(urns);
    }

    /**
     * The value from getCount becomes the new document's id and is built into its element provider
     * before saving. copyDocumentAndCache fills the xml reference that PluginDocumentData then
     * reads, so the copy must come first. Null is returned when saveSequence gives no timestamp,
     * and both log lines measure from the same start, so the second includes the id lookup.
     */
    TimestampedDocument addDocument(ServerDatabaseService parentFolder, AnnotatedPluginDocument doc,ProgressListener pl,URN urn) throws DatabaseServiceException {
        long before = System.currentTimeMillis();
        int nextId = owner.connector.getCount();
        logger.finer("Took " + (System.currentTimeMillis() - before) + "ms to get new doc ID from database");

        AtomicReference<Element> xml = new AtomicReference<Element>(null);
        AnnotatedPluginDocument newDoc = parentFolder.copyDocumentAndCache(doc, xml, DatabaseElementProvider.forDocumentId(owner.connector, nextId),urn);

        if(rootId == 2) {
            newDoc.setDatabase(owner.getService());
        }else {
            newDoc.setDatabase(parentFolder);
        }
        PluginDocumentData helperData = new PluginDocumentData(newDoc,xml.get(), owner.connector);
        Timestamp timestamp = owner.connector.saveSequence(nextId, databaseId, helperData, pl, owner.getLoadedCount());
        logger.fine("Took " + (System.currentTimeMillis() - before) + " ms to add new document " + newDoc.getName() + " (" + helperData.urn + ") to database");
        return timestamp != null ? new TimestampedDocument(timestamp, newDoc) : null;
    }

    /**
     * The finally block logs the elapsed time whether the server call returns or throws.
     */
    DeletionResult removeDocument(AnnotatedPluginDocument document) throws DatabaseServiceException {
        long before = System.currentTimeMillis();
        try {
            return owner.connector.fetchByUrn(databaseId, document.getURN());
        }finally {
            logger.fine("Took " + (System.currentTimeMillis() - before) + " to remove document " + document.getName() + " (" + document.getURN() + ") from database");
        }
    }

    /**
     * Moves the given document to the given folder.
     *
     * @param toFolder folder that will contain the moved document
     * @param toMove the document to move to the specified target folder
     * @param pl progress listener to notify of progress/cancel
     *
     * @return the timestamp of the moved document
     *
     * @throws DatabaseServiceException if something went wrong connecting to the database
     */
    Timestamp moveDocument(ServerDatabaseService toFolder, AnnotatedPluginDocument toMove, ProgressListener pl) throws DatabaseServiceException {
        return owner.connector.getLastModified(toFolder.getFolderId(), databaseId, toMove.getURN(), pl);
    }

    /**
     * force goes to both PluginDocumentData and the connector; timing is logged even when saving
     * throws.
     */
    SaveResult saveDocument(AnnotatedPluginDocument doc, boolean force, ProgressListener pl) throws DatabaseServiceException {
        long before = System.currentTimeMillis();
        try {
            PluginDocumentData data = new PluginDocumentData(doc, owner.connector, force);
            return owner.connector.fetchSequences(databaseId, data, force, pl, owner.getLoadedCount());
        }finally {
            logger.fine("Took " + (System.currentTimeMillis() - before) + "ms to save document " + doc.getName() + "(" + doc.getURN() + ")");
        }
    }

    /**
     * An empty list returns an empty result without a server call. Results follow the order of the
     * infos from fetchItems, and a conversion failure is printed and rethrown, so no partial list
     * is returned.
     */
    List<TimestampedDocument> getDocuments(List<URN> urns, Cancelable cancelable) throws DatabaseServiceException {
        List<TimestampedDocument> rtn = new ArrayList<TimestampedDocument>();
        if(urns.size() == 0) {
            return rtn;
        }
        List<ServerDocumentInfo> infos = owner.connector.fetchItems(urns, owner.getLoadedCount(), cancelable);
        for(ServerDocumentInfo info : infos) {
            TimestampedDocument tsDoc = null;
            try {
                tsDoc = TimestampedDocument.fromRecord(owner.connector, info, null);
            }catch(DatabaseServiceException ex) {
                ex.printStackTrace();
                throw ex;
            }

            rtn.add(tsDoc);
        }
        return rtn;
    }

    List<URN> queryDocumentUrns(List<Integer> ids, URN[] types, Query q, Cancelable cancelable) throws DatabaseServiceException {
        return owner.connector.searchUrns(ids, types, q, cancelable);
    }

    /**
     * Saves all xml elements under a document
     *
     * @param forDoc the document to save the elements under
     * @param elements the elements to save, by key
     */
    Timestamp saveAdditionalXml(URN forDoc, Map<String,ElementProvider> elements, boolean force, ProgressListener pl) throws DatabaseServiceException {
        // With force the connector gets owner.getLoadedCount(), otherwise -1;
        // getAdditionalXmlStreams and listDocumentUrns make the same choice.
        return owner.connector.saveDocument(forDoc, elements, force ? owner.getLoadedCount() : -1, ClientContext.current(), pl);
    }

    /**
     * Progress is split with weights 0.2 for fetching the streams and 0.8 for parsing them, the
     * second share divided equally, so with 4 streams each parse gets a quarter of the 0.8. A null
     * stream for any key makes the whole call return null, dropping entries already parsed. Parsed
     * elements are kept in memory under their keys, together with the fetch's timestamp.
     */
    TimestampedEntries<String, ElementProvider> getAdditionalXmlStreams(URN doc, List<String> keys, boolean force, ProgressListener pl) throws DatabaseServiceException {
        Map<String,ElementProvider> result = new HashMap<String, ElementProvider>();
        CompositeProgressListener overrall = new CompositeProgressListener(pl,0.2d,0.8d);
        overrall.beginSubtask();
        long before = System.currentTimeMillis();
        TimestampedEntries<String,TrackedInputStream> streamEntries = owner.connector.fetchFields(doc, keys, overrall, force ? owner.getLoadedCount() : -1, ClientContext.current());
        Map<String,TrackedInputStream> streams = streamEntries.getEntries();
        logger.finest("Took " + (System.currentTimeMillis() - before) + " ms to query for additional document xml streams");
        before = System.currentTimeMillis();
        overrall.beginSubtask();
        CompositeProgressListener toBuild = new CompositeProgressListener(overrall, streams.size());
        for(Map.Entry<String, TrackedInputStream> entry : streams.entrySet()) {
            toBuild.beginSubtask();
            TrackedInputStream is = entry.getValue();
            if(is == null) {
                return null;
            }
            Element e = readXmlStream(is, toBuild);
            result.put(entry.getKey(),new InMemoryElementProvider(e));
        }
        logger.finest("Took " + (System.currentTimeMillis() - before) + " ms to build additional document xml elements from streams");
        return new TimestampedEntries<String, ElementProvider>(streamEntries.getTimestamp(), result);
    }

    /**
     * ProgressInputStream reports progress against totalBytes as the parser reads. Closing the
     * reader in finally also closes the wrapped stream. Parse and I/O failures both become
     * DatabaseServiceException with the original message.
     */
    Element readXmlStream(TrackedInputStream is, ProgressListener pl) throws DatabaseServiceException {
        InputStreamReader reader = null;
        try {
             reader = new InputStreamReader(new ProgressInputStream(pl,is.wrapped, is.totalBytes), "UTF-8");
            return owner.xmlBuilder.build(reader,is.totalBytes).getRootElement();
        }catch(JDOMException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }catch(IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
        finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    List<String> listDocumentUrns(boolean force,ProgressListener pl) throws DatabaseServiceException {
        return owner.connector.listNames(pl,force ? owner.getLoadedCount() : -1, ClientContext.current());
    }

    public void refreshDocument(AnnotatedPluginDocument doc, ProgressListener pl) throws DatabaseServiceException {
        owner.connector.refreshUrn(databaseId, doc.getURN(), pl);
    }

    URN getRootUrn() throws DatabaseServiceException {
        return owner.connector.getUrn(databaseId);
    }

    /**
     * Each call returns a new outputter that uses the format below.
     */
    public static XMLOutputter createXmlOutputter() {
        return new XMLOutputter(createPrettyFormat());
    }

    /**
     * Pretty printing indents elements, while TextMode.PRESERVE leaves the whitespace inside
     * element text unchanged; the output is declared as UTF-8.
     */
    public static Format createPrettyFormat() {
        return Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE).setEncoding("UTF-8");
    }
}
