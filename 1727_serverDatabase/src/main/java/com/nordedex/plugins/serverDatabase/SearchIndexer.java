/*
 * Builds the search index for documents in the database. For each document, its searchable field
 * values are normalised and grouped by the index table of their value type. They are then inserted
 * as rows keyed to the document's database id, while each field's definition is stored once in
 * search_field as XML. indexDocument handles one document on a connection the caller supplies.
 * reindex empties every index table, fetches all documents through the service with a
 * browse-everything query, and re-indexes them inside one transaction.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

class SearchIndexer {

    private final Logger log = Logger.getLogger(this.getClass().getName());

    /**
     * One table name per search field type, taken from its search field key. These are the same
     * keys indexDocument groups values under, and reindex clears each of them.
     */
    static final List<String> INDEXED_TABLES = Collections.unmodifiableList(new LinkedList<String>() {{
        for (SearchFieldType type : SearchFieldType.getAll()) {
            add(type.getSearchFieldKey());
        }
    }});
    private final ConnectionPool connectionSource;

    public SearchIndexer(ConnectionPool connectionSource) {
        this.connectionSource = connectionSource;
    }

    /**
     * Works in three steps: it groups normalised values by index table, stores any new field
     * definitions, and then inserts the values. The document must already have a row in
     * annotated_document; if it does not, field definitions are still stored but no values are
     * inserted. An IOException from reading the fields becomes a DatabaseServiceException.
     */
    void indexDocument(
            AnnotatedPluginDocument document,
            URN documentUrn,
            ManagedConnection c,
            ProgressListener progress
    ) throws SQLException, DatabaseServiceException {
        try {
            Map<DocumentField, List<Object>> fieldsAndValues = document.getSearchableFieldsAndValues();
            Set<DocumentField> fields = new HashSet<DocumentField>();
            Map<String, List<IndexEntry>> indexValues = new HashMap<String, List<IndexEntry>>();

            for (Map.Entry<DocumentField, List<Object>> entry : fieldsAndValues.entrySet()) {
                DocumentField field = entry.getKey();
                // The field is recorded before its type is checked, so even fields that cannot be
                // indexed get a search_field entry.
                fields.add(field);

                Class<?> fieldType = field.getValueType();
                final List<Object> values = entry.getValue();
                // Null when neither the declared value type nor the runtime class of the first
                // value maps to a search field type.
                final SearchFieldType searchFieldType = findFieldType(fieldType, values);
                if (searchFieldType == null) {
                    continue;   // We cannot index this field.
                }
                String indexTable = searchFieldType.getSearchFieldKey();
                // Fields whose values share a type share one list, so each table later gets a
                // single insert statement.
                List<IndexEntry> indexEntries = indexValues.get(indexTable);
                if (indexEntries == null) {
                    indexEntries = new ArrayList<IndexEntry>();
                    indexValues.put(indexTable, indexEntries);
                }


                for (Object value : values) {
                    // The document type value is split on commas and each part is normalised on
                    // its own. For example, a value "x,y" yields two index entries under the same
                    // field code.
                    if (field.equals(DocumentType.DOCUMENT_TYPE_FIELD)) // The document type value is a comma separated list
                    {
                        String val = ((String) value);
                        String[] parts = val.split(",");
                        for (String part : parts) {
                            Object normalisedValue = searchFieldType.normaliseValue(part);
                            // Values that normalise to null or to an empty string are left out of
                            // the index.
                            if (normalisedValue == null || normalisedValue.toString().equals("")) {
                                continue;
                            }
                            indexEntries.add(new IndexEntry(field.getCode(), normalisedValue));
                        }
                    } else {
                        Object normalisedValue = searchFieldType.normaliseValue(value);
                        if (normalisedValue == null || normalisedValue.toString().equals("")) {
                            continue;
                        }
                        indexEntries.add(new IndexEntry(field.getCode(), normalisedValue));
                    }
                }


            }

            // Prepared once and reused for every field of this document.
            StatementWrapper selectFieldStatement = c.prepareStatement("SELECT * FROM search_field WHERE code = ?");
            StatementWrapper addFieldStatement = c.prepareStatement("INSERT INTO search_field VALUES(?,?)");

            for (DocumentField field : fields) {
                storeSearchField(field, selectFieldStatement, addFieldStatement);
            }

            insertSearchValues(indexValues, c, documentUrn, progress);

        } catch (IOException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("Could not retrieve search fields and values of document " +
                    document.getName() + ", so it could not be indexed\n" + e.getMessage(), false);
        }

    }

    /**
     * Maps a URN to the document's numeric id. It returns null when the document has no row.
     */
    private static Integer findDocumentId(ManagedConnection c, URN documentUrn) throws SQLException {
        StatementWrapper stmt = c.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
        stmt.setParameter(1, documentUrn.toString());
        ResultSet resultSet = stmt.executeQuery();
        if (!resultSet.next()) {
            resultSet.close();
            return null;    // No such document
        }
        int documentId = resultSet.getInt("id");
        resultSet.close();
        return documentId;
    }

    private void insertSearchValues(
            Map<String, List<IndexEntry>> indexValues,
            ManagedConnection c,
            URN documentUrn,
            ProgressListener progress
    ) throws SQLException {

        // The total across all tables is the progress denominator, so progress runs from 0 to 1
        // over every row. For example, 3 entries in one table and 1 in another report 0.25, 0.5,
        // 0.75 and 1.0.
        int totalSize = 0;
        for (List<IndexEntry> values : indexValues.values()) {
            totalSize += values.size();
        }

        Integer documentId = findDocumentId(c, documentUrn);
        if (documentId == null) {
            return;
        }

        int done = 0;
        for (Map.Entry<String, List<IndexEntry>> entry : indexValues.entrySet()) {
            String tableName = entry.getKey();
            // One statement per table. The table name is a search field key from indexValues. The
            // document id is bound once as parameter 2 because it is the same for every row.
            StatementWrapper insertStatement = c.prepareStatement("INSERT INTO " + tableName + " VALUES(?,?,?,?)");
            insertStatement.setParameter(2, documentId);
            List<IndexEntry> values = entry.getValue();
            // Ids are allocated in one batch sized to this table's entries, and one is taken per
            // row. The columns are id, document id, field code and value.
            List<Integer> ids = connectionSource.allocateIds(tableName, values.size());
            Iterator<Integer> idInter = ids.iterator();
            for (IndexEntry value : values) {
                // Cancelling returns at once, and the rows inserted so far stay on the connection.
                if (progress.isCanceled()) {
                    return;
                }
                insertStatement.setParameter(1, idInter.next());
                insertStatement.setParameter(3, value.code);
                insertStatement.setParameter(4, value.value);

                insertStatement.executeUpdate();
                done++;
                progress.setProgress(((double) done) / totalSize);
            }
        }
    }


    /**
     * Tries the declared field type first and falls back to the class of the first value, logging
     * a warning at each failed step.
     */
    private SearchFieldType findFieldType(Class<?> fieldType, List<Object> values) {
        SearchFieldType searchFieldType = SearchFieldType.forJavaClass(fieldType);
        if (searchFieldType == null) {
            log.warning("Object of Document Field type " + fieldType.toString() +
                    " not known.  Will try to detect, but no guarantee that this field will be indexed");
            searchFieldType = SearchFieldType.forJavaClass(values.get(0).getClass());
            if (searchFieldType == null) {
                log.warning("Object type could not be detected, field not indexed");
                return null;
            }
        }
        return searchFieldType;
    }

    /**
     * Pairs a field code with one normalised value, waiting to be inserted into that value type's
     * table.
     */
    private static final class IndexEntry {
        final String code;
        final Object value;

        public IndexEntry(String code, Object value) {
            this.code = code;
            this.value = value;
        }
    }


    /**
     * Inserts the field's code and its XML definition only when no row with that code exists yet,
     * so repeated fields are stored once. The XML is pretty printed with text whitespace
     * preserved.
     */
    private void storeSearchField(
            DocumentField field,
            StatementWrapper selectFieldStatement,
            StatementWrapper addFieldStatement
    ) throws SQLException {
        selectFieldStatement.setParameter(1, field.getCode());
        ResultSet existingFieldRs = selectFieldStatement.executeQuery();

        if (!existingFieldRs.next()) {
            XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
            addFieldStatement.setParameter(1, field.getCode());
            addFieldStatement.setParameter(2, xmlOut.outputString(field.toXML()));
            addFieldStatement.executeUpdate();
        }
        existingFieldRs.close();
    }

    /**
     * A browse query with empty search text and includeSubfolders set to true, used to retrieve
     * every document. toXML returns null and fromXML ignores its input.
     */
    private static final Query ALL_DOCUMENTS_QUERY = new BasicSearchQuery() {
        @Override
        public Object getExtendedOptionValue(String key) {
            return "includeSubfolders".equals(key) ? Boolean.TRUE : null;
        }

        @Override
        public String getSearchText() {
            return "";
        }

        @Override
        public boolean isBrowse() {
            return true;
        }

        public Element toXML() {
            return null;
        }

        public void fromXML(Element element) throws XMLSerializationException {
        }
    };

    /**
     * Gives each document an equal share of the progress. It stops quietly at the first
     * cancellation seen before a document starts.
     */
    private void indexDocuments(
            ManagedConnection c,
            List<AnnotatedPluginDocument> documents,
            ProgressListener progress
    ) throws SQLException, DatabaseServiceException {
        int total = documents.size();
        CompositeProgressListener indexingProgress = new CompositeProgressListener(progress, total);
        int done = 0;
        for (AnnotatedPluginDocument document : documents) {
            if (indexingProgress.isCanceled()) {
                return;
            }
            // Incremented before building the label, so the label counts from 1, for example
            // "document 1 of 3".
            done++;
            indexingProgress.beginSubtask("Indexing " + document.getName() + " (document " + done + " of " + total + ")");
            indexDocument(document, document.getURN(), c, indexingProgress);
            indexingProgress.setComplete();
        }
    }

    /**
     * Progress is split across four phases: 5% for acquiring the connection, 5% for removing the
     * old index, 5% for retrieving documents and 85% for indexing. Failures are printed and shown
     * to the user instead of being thrown.
     */
    void reindex(WritableDatabaseService service, ProgressListener progress) {
        CompositeProgressListener indexingProgress = new CompositeProgressListener(progress, new double[]{0.05, 0.05, 0.05, 0.85});
        indexingProgress.beginSubtask("Acquiring connection");
        ManagedConnection c = null;
        try {
            c = connectionSource.getConnection();
            // The deletes and the new rows share one transaction, which is committed only after
            // all documents are indexed. An exception skips the commit.
            c.beginTransaction();

            indexingProgress.beginSubtask("Removing old index");
            for (String table : INDEXED_TABLES) {
                c.prepareStatement("DELETE FROM " + table).executeUpdate();
            }

            indexingProgress.beginSubtask("Retrieving documents to index");
            // Retrieval goes through the service, not this connection, and reports into the third
            // progress phase.
            List<AnnotatedPluginDocument> documents = service.retrieve(ALL_DOCUMENTS_QUERY, indexingProgress);

            indexingProgress.beginSubtask("Indexing " + documents.size() + " documents");
            indexDocuments(c, documents, indexingProgress);
            c.commitTransaction();
            indexingProgress.setComplete();
        } catch (SQLException e) {
            e.printStackTrace();
            ErrorUtilities.displayExceptionMessage("Failed to reindex the database", e);
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            ErrorUtilities.displayExceptionMessage("Failed to reindex the database", e);
        } finally {
            connectionSource.releaseConnection(c);
        }
    }


}
