/*
 * Imports every row of one table in an archive's H2 database as documents, with subclasses
 * supplying row parsing and document creation. startImport runs in two phases: it first parses all
 * rows and loads the subset links of the parsed objects, then looks up each object's VNTIOBJECTS
 * record, moves its subsets into the shared SubsetCollector and calls importDocument. Rows that
 * fail in either phase are gathered by id, and their names are resolved only after finishImport
 * and exposed through getPrimaryNames, while finishImport errors become warnings exposed through
 * getTaxa. The constructor must succeed first, since it checks the table and fixes the row count
 * that drives weight and progress.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Imports a specific sub-database within a vector NTI archive file.
 */
public abstract class SubDatabaseImporter<T> implements ArchiveImportSource {

    protected final WritableDatabaseService database;
    protected final H2Connection connection;
    protected final String tableName;
    private final String subDatabaseName;
    /**
     * Counted once in the constructor, so rows added afterwards are neither weighted nor given
     * progress steps; zero makes startImport return at once.
     */
    private final int rowCount;

    /**
     * The same instance the import callback uses as its subset index, so subsets assigned here are
     * visible to the callback when documents are added.
     */
    private final SubsetCollector subsetCollector;
    /**
     * A list of object names in the sub database. Initially used for the records that failed to parse, but also used to store
     * object names if the document fields lookup fails later on.
     */
    private final List<String> objectNames;

    private final VntiDatabaseImportCallback importCallback;

    /**
     * Messages of finishImport failures, collected instead of failing the import.
     */
    private final List<String> warnings = new ArrayList<String>();

    /**
     * Passes a null callback so that the constructor builds its own collector and callback.
     */
    public SubDatabaseImporter(WritableDatabaseService database, H2Connection connection, String tableName, String subDatabaseName) throws DocumentImportException {
        this(database, connection, tableName, subDatabaseName, null);
    }

    SubDatabaseImporter(WritableDatabaseService database, H2Connection connection, String tableName, String subDatabaseName, VntiDatabaseImportCallback importCallback) throws DocumentImportException {
        this.database = database;
        this.connection = connection;
        this.tableName = tableName;
        this.subDatabaseName = subDatabaseName;

        // Runs before counting so that a missing table reports the sub-database name instead of a
        // generic SQL failure.
        checkTableExists();

        objectNames = new ArrayList<String>();

        try {
            rowCount = countRows(tableName);
        } catch (SQLException e) {
            throw new DocumentImportException("Failed to import subdatabase " + subDatabaseName, e);
        }

        // getName() already returns subDatabaseName here because that field is assigned above, so
        // the new callback is labelled with the sub-database name.
        if(importCallback == null) {
            subsetCollector = new SubsetCollector();
            importCallback = new VntiDatabaseImportCallback(database, getName(), subsetCollector);
        } else {
            // this is only used for the Test
            assert TestGeneious.isRunningTest();
            // The supplied callback's subset index must be a SubsetCollector, or this cast throws.
            subsetCollector = (SubsetCollector)importCallback.getSubsetIndex();
        }
        this.importCallback = importCallback;
    }

    /**
     * COUNT(*) yields a single row, so the loop keeps that one value; 0 is returned only if no row
     * comes back.
     */
    private int countRows(String tableName) throws SQLException {
        int rowCount = 0;
        try(PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM " + tableName); ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                rowCount = rs.getInt(1);
            }
        }
        return rowCount;
    }

    /**
     * Compares names exactly and case-sensitively against the TABLE_NAME column of SHOW TABLES,
     * stopping at the first match.
     */
    private void checkTableExists() throws DocumentImportException {
        boolean found = false;

        try(PreparedStatement statement = connection.prepareStatement("SHOW TABLES"); ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                if(tableName.equals(rs.getString("TABLE_NAME"))) {
                    found = true;
                    break;
                }
            }
        } catch (SQLException e) {
            throw new DocumentImportException("Failed to read database tables", e);
        }
        if(!found) {
            throw new DocumentImportException("SubDatabase does not exist: " + subDatabaseName);
        }
    }

    private PreparedStatement prepareSelectAll() throws SQLException {
        return connection.prepareStatement("SELECT * FROM " + tableName);
    }

    @Override
    public String getName() {
        return subDatabaseName;
    }

    /**
     * The row count is the weight, so a table with 200 rows gets twice the share of one with 100
     * rows.
     */
    @Override
    public double getWeight() {
        return rowCount;
    }

    /**
     * For each id, every NAME row found is appended, an id with no row adds nothing, and a query
     * error for one id adds a placeholder name instead; only a failure to prepare the statement
     * aborts.
     */
    private void loadObjectNames(Iterable<Integer> objectIds) throws DocumentImportException {
        try(PreparedStatement st = connection.prepareStatement("SELECT * FROM VNTIOBJECTS WHERE ID = ?")) {
            for(int objectId : objectIds) {
                try {
                    st.setInt(1, objectId);
                    try(ResultSet rs = st.executeQuery()) {
                        while(rs.next()) {
                            objectNames.add(rs.getString("NAME"));
                        }

                    }
                } catch(SQLException e) {
                    objectNames.add("(Unknown VNTI Object " + objectId + ")");
                }
            }
        } catch(SQLException e) {
            throw new DocumentImportException("Couldn't retrieve names for any failed files", e);
        }
    }

    @Override
    public List<String> getPrimaryNames() {
        // A read-only view, so it shows names added later by loadObjectNames.
        return Collections.unmodifiableList(objectNames);
    }

    @Override
    public List<String> getSecondaryNames() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getTaxa() {
        return Collections.unmodifiableList(warnings);
    }

    /**
     * Returns the object id paired with the parsed fields; a null value marks the row as failed,
     * and that id is then named in getPrimaryNames.
     */
    protected abstract Pair<Integer, T> parseRow(ResultSet row) throws SQLException;
    protected abstract void importDocument(T documentFields, VntiObjectRecord objectRecord, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener) throws SQLException, DocumentImportException;

    
    /**
     * Indexed by SUBSETID, with null in positions that have no subset row.
     */
    private final List<String> subsetNames = new ArrayList<String>();
    private final AtomicBoolean subsetsLoaded = new AtomicBoolean(false);
    /**
     * Subset names are read once across calls, guarded by the lock and flag; afterwards each
     * object id's links are queried and each linked subset name is added to the collector under
     * that id.
     */
    private void loadSubsetLinks(Collection<Integer> objectIds) throws SQLException {
        synchronized (subsetNames) {
            if(!subsetsLoaded.get()) {
                loadSubsetNames();
                subsetsLoaded.set(true);
            }
        }

        try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM OBJECT_SUBSET_LINKS WHERE VNTIOBJECTID = ?")) {
            for(Integer objectId : objectIds) {
                statement.setInt(1, objectId);
                try(ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        subsetCollector.addSubset(objectId, subsetNames.get(resultSet.getInt("SUBSETID")));
                    }
                }
            }
        }
    }

    /**
     * Pads the list with nulls until the id fits, e.g. ids 0 and 3 give [name0, null, null,
     * name3].
     */
    private void loadSubsetNames() throws SQLException {
        try(PreparedStatement statement = connection.prepareStatement("SELECT * FROM SUBSETS")) {
            try(ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    int id = resultSet.getInt("SUBSETID");
                    while (subsetNames.size() <= id) {
                        subsetNames.add(null);
                    }
                    subsetNames.set(id, resultSet.getString("NAME"));
                }
            }
        }
    }

    @Override
    public final void startImport(ProgressListener progressListener) throws DocumentImportException {
        // An empty table gets no progress updates, no callback use and no finishImport call.
        if(rowCount <= 0) {
            return;
        }
        // Share of the progress reserved for finishImport; the default of 0 gives the whole bar to
        // the row work.
        double finalStepWeight = getFinalStepWeight();
        assert(finalStepWeight >= 0 && finalStepWeight <= 1);

        CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, new double[] {1 - finalStepWeight, finalStepWeight});

        overallProgress.setMessage("Importing " + subDatabaseName);
        Set<Integer> failedRows = new HashSet<Integer>();
        // Two steps per row, one while parsing and one while importing, e.g. 5 rows give 10
        // subtasks.
        CompositeProgressListener progress = new CompositeProgressListener(overallProgress, rowCount * 2);
        DocumentFileImporter.ImportCallback callback = getImportCallback();

        // Keeps table order so documents import in row order; a repeated id replaces the earlier
        // fields.
        Map<Integer, T> objectRecords = new LinkedHashMap<Integer, T>();
        try(PreparedStatement statement = prepareSelectAll()) {
            progress.beginSubtask();
            // Stops reading early on cancellation; the check after the loop then turns that into a
            // Canceled exception.
            for(ResultSet rs = statement.executeQuery(); rs.next() && !progress.isCanceled();) {
                Pair<Integer, T> documentFields = parseRow(rs);
                if(documentFields.getValue() == null) {
                    failedRows.add(documentFields.getKey());
                } else {
                    objectRecords.put(documentFields.getKey(), documentFields.getValue());
                }
                progress.beginNextSubtask();
            }
            // Links are loaded only for rows that parsed, and before any import, so
            // assignSubsetsToDocument can find them.
            loadSubsetLinks(objectRecords.keySet());
        } catch (SQLException e) {
            throw wrapException(e);
        }


        if(progress.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }

        // One prepared statement is reused for every object lookup.
        try(PreparedStatement st = connection.prepareStatement("SELECT * FROM VNTIOBJECTS WHERE ID = ?")) {
            for(Map.Entry<Integer, T> entry : objectRecords.entrySet()) {
                if(progress.isCanceled()) {
                    throw new DocumentImportException.Canceled();
                }

                VntiObjectRecord objectRecord;
                try {
                    st.setInt(1, entry.getKey());
                    try (ResultSet rs = st.executeQuery()) {
                        // The result of next() is ignored; if no VNTIOBJECTS row matches, reading
                        // the columns throws SQLException per JDBC and the row is counted as
                        // failed.
                        rs.next();
                        objectRecord = VntiObjectRecord.fromResultSet(rs);
                    }

                    // Must precede importDocument so the callback can look subsets up by document
                    // name; a duplicate name throws here and marks this row failed.
                    subsetCollector.assignSubsetsToDocument(objectRecord, this.getName());
                    importDocument(entry.getValue(), objectRecord, callback, progress);

                    // The final subtask has no successor, so advancing is guarded.
                    if(progress.hasNextSubtask()) {
                        progress.beginNextSubtask();
                    }
                } catch (SQLException | DocumentImportException e) {
                    failedRows.add(entry.getKey());
                }
            }
        } catch (SQLException e) {
            throw new DocumentImportException("Failed to retrieve document fields for " + subDatabaseName, e);
        }

        overallProgress.beginNextSubtask();
        try {
            // A failure here becomes a warning so that documents already imported are kept.
            this.finishImport(overallProgress);
        } catch (DocumentImportException e) {
            warnings.add(e.getMessage());
        }

        // Ids that failed in either phase are named last.
        loadObjectNames(failedRows);
    }

    /* ************************ Implementation Overrideables *******************************/

    @Override
    public DocumentFileImporter.ImportCallback getImportCallback() {
        return importCallback;
    }

    /**
     * Subclasses may override and finish off an import here.
     * @param progressListener A listener for progress and cancellation.
     * @throws DocumentImportException if something goes wrong.
     */
    @Override
    public void finishImport(ProgressListener progressListener) throws DocumentImportException {

    }


    /**
     * Must lie between 0 and 1, as the assertion in startImport checks; subclasses raise it to
     * give finishImport a share of the progress.
     */
    protected double getFinalStepWeight() {
        return 0;
    }

    /* ************************ Static Helper Classes *******************************/

    static class VntiObjectRecord {
        final int id;
        final String name;
        final String description;
        final Date createDate;
        final String creator;
        final Date modifyDate;
        final String modifiedBy;
        final String comment;
        final String keywords;
        final boolean local;

        /**
         * fromResultSet uses the shorter constructor, so these three stay null unless the full
         * constructor is called.
         */
        final String attributeOne;
        final String attributeTwo;
        final String attributeThree;
        private VntiObjectRecord(int id, String name, String description, Date createDate, String creator, Date modifyDate, String modifiedBy, String comment, String keywords, boolean local) {
            this(id, name, description, createDate, creator, modifyDate, modifiedBy, comment, keywords, local, null, null, null);
        }
        private VntiObjectRecord(int id, String name, String description, Date createDate, String creator, Date modifyDate, String modifiedBy, String comment, String keywords, boolean local, String attributeOne, String attributeTwo, String attributeThree) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.createDate = createDate;
            this.creator = creator;
            this.modifyDate = modifyDate;
            this.modifiedBy = modifiedBy;
            this.comment = comment;
            this.keywords = keywords;
            this.local = local;
            this.attributeOne = attributeOne;
            this.attributeTwo = attributeTwo;
            this.attributeThree = attributeThree;
        }

        /**
         * Reads the current row of rs. One trailing period is dropped from the description, e.g.
         * "Plasmid map." becomes "Plasmid map", and local is true only when LOCALORFOREIGN equals
         * "Local" ignoring case, with null giving false.
         */
        static VntiObjectRecord fromResultSet(ResultSet rs) throws SQLException {
            int id = rs.getInt("ID");
            String name = rs.getString("NAME");
            String description = rs.getString("DESCRIPTION");
            if(description != null && description.endsWith(".")) {
                description = description.substring(0, description.length() - 1);
            }
            Date createDate = rs.getDate("CREATEDATE");
            String creator = rs.getString("CREATOR");
            Date modifyDate = rs.getDate("MODIFYDATE");
            String modifiedBy = rs.getString("MODIFIEDBY");
            String comment = rs.getString("COMMENT");
            String keywords = rs.getString("KEYWORDSTEXT");

            String localOrForeign = rs.getString("LOCALORFOREIGN");
            boolean local = localOrForeign != null && localOrForeign.equalsIgnoreCase("Local");

            return new VntiObjectRecord(id, name, description, createDate, creator, modifyDate, modifiedBy, comment, keywords, local);
        }
    }

    /**
     * Filled in two stages: subset names are first gathered by object id while rows are parsed,
     * and each list is later moved under the document's name, which is the key that the inherited
     * getSubsetNames looks up.
     */
    static class SubsetCollector extends SubsetIndex {
        final Map<Integer, List<String>> subsetsByObjectId = new LinkedHashMap<Integer, List<String>>();

        private void addSubset(Integer objectId, String name) {
            subsetsByObjectId.computeIfAbsent(objectId, objectId1 -> new ArrayList<>()).add(name);
        }
        
        /**
         * Only names that already received subsets are in the map, so a repeated name is rejected
         * only when an earlier document of that name had subsets. For example, with id 1 "pUC"
         * having subsets, a later id 2 "pUC" throws.
         */
        private void assignSubsetsToDocument(VntiObjectRecord objectRecord, String databaseName) throws DocumentImportException {
            
            if(subsetsByName.containsKey(objectRecord.name)) {
                throw new DocumentImportException("Multiple documents named '" + objectRecord.name + "' in sub-database " + databaseName + ".");
            }
            
            // Removing the list ensures each id's subsets are transferred at most once.
            List<String> subsets = subsetsByObjectId.remove(objectRecord.id);
            if(subsets != null) {
                subsetsByName.put(objectRecord.name, subsets);
            }
        }
        
    }

    /**
     * Uses the exception's toString as the message, so the exception class name appears in it.
     */
    protected DocumentImportException wrapException(Exception e) {
        return new DocumentImportException(e.toString(), e);
    }
}
