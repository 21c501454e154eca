/*
 * Declares the operations a server database connection offers: record lookup and renaming, saving
 * documents, sequences and XML, reading field data and raw data streams, URN mapping and
 * searching, and id counting. Every method except getConfig, getServerName, clearCache, setOption
 * and flush declares DatabaseServiceException. Calls that may run long take a ProgressListener or
 * a Cancelable so callers can report progress or stop.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import org.jdom.Element;

public interface ServerDatabaseApi
{
    DatabaseService2 getConfig();

    String getServerName();

    ServerRecord queryRecords(int id, String name, int type, boolean firstOption, boolean secondOption, int flags) throws DatabaseServiceException;

    void updateLinks(int id, int firstValue, int secondValue) throws DatabaseServiceException;

    /**
     * The only method that also declares IncorrectRoleException, which callers must handle apart
     * from DatabaseServiceException.
     */
    DeletionResult fetchUrnGroups(int id, int type, Map<Integer, Set<URN>> urnsById) throws IncorrectRoleException, DatabaseServiceException;

    String[] listDatabaseNames() throws DatabaseServiceException;

    List<ServerRecord> getRecordList(int id) throws DatabaseServiceException;

    ServerRecord findRecordByName(String name, boolean option, int id) throws DatabaseServiceException;

    void setRecordName(int id, String name) throws DatabaseServiceException;

    /**
     * The save-style methods further down also return a Timestamp, for the caller to keep
     * alongside the data it saved.
     */
    Timestamp getLastModified(int id, int type, URN urn, ProgressListener progress) throws DatabaseServiceException;

    DeletionResult fetchByUrn(int id, URN urn) throws DatabaseServiceException;

    List<ServerDocumentInfo> fetchItems(List<URN> urns, int id, Cancelable cancelable) throws DatabaseServiceException;

    SaveResult fetchSequences(int id, PluginDocumentData data, boolean option, ProgressListener progress, int flags) throws DatabaseServiceException;

    /**
     * Elements arrive as ElementProvider values keyed by name, together with the URN they belong
     * to.
     */
    Timestamp saveDocument(URN urn, Map<String, ElementProvider> elements, int id, String name, ProgressListener progress) throws DatabaseServiceException;

    /**
     * The returned entries are typed by field name, so callers look up each requested name in the
     * result.
     */
    TimestampedEntries<String, FieldData> fetchFields(URN urn, List<String> fieldNames, ProgressListener progress, int id, String name) throws DatabaseServiceException;

    List<String> listNames(ProgressListener progress, int id, String name) throws DatabaseServiceException;

    String getServerVersion() throws DatabaseServiceException;

    Timestamp saveXml(int recordId, Element xml, String fieldFilter) throws DatabaseServiceException;

    Timestamp saveXmlWithName(int recordId, String entryName, Element xml, ProgressListener listener) throws DatabaseServiceException;

    String[] listFieldsOf(int recordId) throws DatabaseServiceException;

    /**
     * Gives back a raw InputStream for the given record and URN string; the caller closes it when
     * done reading.
     */
    InputStream openDataStream(int recordId, String dbUrn) throws DatabaseServiceException;
    
    boolean hasData(int recordId, String dbUrn) throws DatabaseServiceException;

    URN getUrn(int recordId) throws DatabaseServiceException;

    void refreshUrn(int recordId, URN urn, ProgressListener progress) throws DatabaseServiceException;

    int getCount() throws DatabaseServiceException;

    Timestamp saveSequence(int col, int id, PluginDocumentData sd, ProgressListener progress, int flags)
            throws DatabaseServiceException;

    Map<Integer, List<URN>> mapUrnsToIds(List<URN> urns) throws DatabaseServiceException;

    /**
     * Takes both a list of integer entries and an array of URNs along with the Query; the
     * Cancelable lets a caller stop the search.
     */
    List<URN> searchUrns(List<Integer> entries, URN[] urns, Query aQuery, Cancelable cancel)
            throws DatabaseServiceException;

    Map<String, String> getProperties() throws DatabaseServiceException;

    /**
     * Both count methods take a Collection of ids and return a map keyed by those ids.
     */
    Map<Integer, Integer> countByIds(Collection<Integer> ids, int flags) throws DatabaseServiceException;

    Map<Integer, Integer> mapIds(Collection<Integer> ids) throws DatabaseServiceException;

    List<IndexedDocumentRow> listByTime(int id, long ut) throws DatabaseServiceException;

    List<DocumentRecord> listRange(int start, int end) throws DatabaseServiceException;

    List<SpecialElement> listChildren(int id) throws DatabaseServiceException;

    List<SpecialElement> listAll() throws DatabaseServiceException;

    EntryRecord getEntry(int id) throws DatabaseServiceException;

    /**
     * FieldData can be fetched by boxed Integer id, by name or by int index.
     */
    FieldData getById(Integer id) throws DatabaseServiceException;

    FieldData getByName(String name) throws DatabaseServiceException;

    List<Integer> filterIds(List<Integer> ids) throws DatabaseServiceException;

    FieldData getByIndex(int index) throws DatabaseServiceException;

    /**
     * clearCache, setOption and flush declare no checked exceptions, so they can be called without
     * exception handling.
     */
    void clearCache();

    String resolveName(String name) throws DatabaseServiceException;

    void renameRecord(String name, String replacement) throws DatabaseServiceException;

    /**
     * Takes one SearchSettings.SearchOption together with an int flag.
     */
    void setOption(SearchSettings.SearchOption option, int flag);

    void flush();

    int getIdCount(Integer id) throws DatabaseServiceException;

}
