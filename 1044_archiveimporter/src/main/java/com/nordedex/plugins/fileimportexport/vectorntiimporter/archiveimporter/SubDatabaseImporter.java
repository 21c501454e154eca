/*
 * Imports every row of one table from a VNTI database connection. The constructor checks that the
 * table exists and counts its rows. importAll then reads each row through the subclass's parseRow,
 * loads subset links, fetches the matching VNTIOBJECTS record and passes each parsed value to
 * importObject. Rows whose parsed value is null, or whose import fails, are collected by ID and
 * turned into names at the end, which getObjectNames returns. The DocumentSubsetIndex is also the
 * group map inside the import callback, and it links object IDs, then document names, to subset
 * names.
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
 * Imports a sub-database (eg: VNTI table) from a VNTI database
 *
 */
public abstract class SubDatabaseImporter<T> implements DatabaseImporter {
    protected final WritableDatabaseService database;
    protected final DatabaseConnection connection;
    protected final String tableName;
    private final String subDatabaseName;
    /**
     * Row count taken once at construction. A value of zero or less makes importAll return
     * immediately.
     */
    private final int objectCount;
    private final DocumentSubsetIndex subsetIndex;
    /**
     * Names of objects that were skipped or failed in importAll. It is filled by loadObjectNames
     * at the end of importAll and stays empty before then.
     */
    private final List<String> objectNames;
    private final VntiDatabaseImportCallback importCallback;
    /**
     * Holds messages from a failing finishImport, kept as warnings instead of aborting the import.
     */
    private final List<String> warnings = new ArrayList<String>();

    /**
     * Creates a new importer for this sub-database.
     * @param database The database to import into
     * @param connection The connection to the access database
     * @param tableName The name of the table that data will be imported from
     * @param subDatabaseName The name to display to the user when this sub-database is being imported
     * @throws DocumentImportException if there is a problem creating the importer
     */
    public SubDatabaseImporter(WritableDatabaseService database, DatabaseConnection connection, String tableName, String subDatabaseName) throws DocumentImportException {
        this(database, connection, tableName, subDatabaseName, null);
    }

    SubDatabaseImporter(WritableDatabaseService database, DatabaseConnection connection, String tableName, String subDatabaseName, VntiDatabaseImportCallback importCallback) throws DocumentImportException {
        this.database = database;
        this.connection = connection;
        this.tableName = tableName;
        this.subDatabaseName = subDatabaseName;

        // This call reads tableName and subDatabaseName, so both must be assigned first. A missing
        // table then fails with the sub-database name before any row is counted.
        checkTableExists();

        objectNames = new ArrayList<String>();
        try {
            objectCount = countRows(tableName);
        } catch (SQLException e) {
            throw new DocumentImportException("Failed to import subdatabase " + subDatabaseName, e);
        }

        // Without a supplied callback, a new subset index is built and wrapped in a new callback.
        // A supplied callback is allowed only under tests, as the assertion states, and must carry
        // a DocumentSubsetIndex as its group map or the cast fails.
        if (importCallback == null) {
            subsetIndex = new DocumentSubsetIndex();
            importCallback = new VntiDatabaseImportCallback(database, getSubDatabaseName(), subsetIndex);
        } else {
            assert TestGeneious.isRunningTest();
            subsetIndex = (DocumentSubsetIndex)importCallback.getNameGroupMap();
        }
        this.importCallback = importCallback;
    }

    private int countRows(String tableName) throws SQLException {
        // JDBC cannot bind a table name as a parameter, so the name is concatenated into the SQL.
        try(PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM " + tableName)) {
            int count = 0;
            try(ResultSet set = statement.executeQuery()) {
                // If the query returns no row, the count stays 0.
                while(set.next()) {
                    count = set.getInt(1);
                }
            }
            return count;
        }
    }

    private void checkTableExists() throws DocumentImportException {
        boolean found = false;
        try (PreparedStatement statement = connection.prepareStatement("SHOW TABLES")) {
            try (ResultSet set = statement.executeQuery()) {
                while (set.next()) {
                    // Matching is exact and case-sensitive against the TABLE_NAME column of the
                    // SHOW TABLES result.
                    if (tableName.equals(set.getString("TABLE_NAME"))) {
                        found = true;
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            throw new DocumentImportException("Failed to read database tables", e);
        }
        if (!found) {
            throw new DocumentImportException("SubDatabase does not exist: " + subDatabaseName);
        }
    }

    private PreparedStatement prepareSelectAll() throws SQLException {
        return connection.prepareStatement("SELECT * FROM "+tableName);
    }

    @Override
    public String getSubDatabaseName() {
        return subDatabaseName;
    }

    @Override
    public double getObjectCount() {
        return objectCount;
    }

    /**
     * Queries the VNTIOBJECTS table to load the names for all the given IDs
     * @param ids the IDs
     * @throws DocumentImportException if the query fails
     */
    private void loadObjectNames(Iterable<Integer> ids) throws DocumentImportException {
        // One prepared statement is reused for every ID. An ID with no matching row adds nothing,
        // and an ID with several rows adds each name.
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM VNTIOBJECTS WHERE ID = ?")) {
            for (Integer id : ids) {
                try {
                    statement.setInt(1, id);
                    try (ResultSet set = statement.executeQuery()) {
                        while (set.next()) {
                            objectNames.add(set.getString("NAME"));
                        }
                    }
                }
                catch (SQLException e) { // If we have trouble loading the VNTIOBJECT from the object table we add in a placeholder
                    objectNames.add("(Unknown VNTI Object " + id + ")");
                }
            }
        } catch (SQLException e) {
            // Only a failure to prepare or close the statement reaches this point, because per-ID
            // query errors are handled inside the loop.
            throw new DocumentImportException("Couldn't retrieve names for any failed files", e);
        }
    }

    @Override
    public List<String> getObjectNames() {
        return Collections.unmodifiableList(objectNames);
    }

    @Override
    public List<String> getIgnoredNames() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getWarnings() {
        return Collections.unmodifiableList(warnings);
    }

    protected abstract Pair<Integer, T> parseRow(ResultSet row) throws SQLException;

    protected abstract void importObject(T object, VntiObjectRecord vntiObjectRecord, DocumentFileImporter.ImportCallback callback, ProgressListener progress) throws SQLException, DocumentImportException;

    private final List<String> subsetNames = new ArrayList<String>();
    private final AtomicBoolean subsetsLoaded = new AtomicBoolean(false);

    /**
     * Loads all the subset links for all the given IDs
     * @param intCollection the Ids to be loaded
     * @throws SQLException if any error occurs
     */
    private void loadSubsetLinks(Collection<Integer> intCollection) throws SQLException {
        // The lock and the flag make SUBSETS load at most once per importer after a successful
        // load. Later calls reuse subsetNames, and a load that throws leaves the flag unset.
        synchronized(subsetNames) {
            if (!subsetsLoaded.get()) {
                loadSubsets();
                subsetsLoaded.set(true);
            }
        }

        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM OBJECT_SUBSET_LINKS WHERE VNTIOBJECTID = ?")) {
                for (Integer i : intCollection) {
                    statement.setInt(1, i);
                    try (ResultSet set = statement.executeQuery()) {
                        while (set.next()) {
                            // SUBSETID indexes directly into subsetNames as filled by loadSubsets.
                            // An ID that falls in a gap of that list gives a null subset name.
                            subsetIndex.addSubset(i, subsetNames.get(set.getInt("SUBSETID")));
                        }
                    }
                }
        }
    }

    private void loadSubsets() throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM SUBSETS")) {
            try (ResultSet set = statement.executeQuery()) {
                while (set.next()) {
                    int subsetId = set.getInt("SUBSETID");
                    // subsetNames is a sparse list indexed by SUBSETID, padded with nulls before
                    // each set. For example, IDs 0 and 3 give [name0, null, null, name3].
                    while (subsetNames.size() <= subsetId) {
                        subsetNames.add(null);
                    }
                    subsetNames.set(subsetId, set.getString("NAME"));
                }
            }
        }
    }

    @Override
    public final void importAll(ProgressListener progress) throws DocumentImportException {
        // An empty table skips everything, including finishImport and name loading.
        if (objectCount <= 0) {
            return;
        }
        // Progress is split so the row pass gets 1 minus the weight and finishImport gets the
        // weight. With the default weight of 0, the row pass gets the whole bar.
        double importWeight = getImportWeight();
        assert importWeight>=0.0 && importWeight <=1.0;
        CompositeProgressListener fullProgress = new CompositeProgressListener(progress, 1.0-importWeight, importWeight);

        fullProgress.setMessage("Importing " + subDatabaseName);
        Set<Integer> objectIds = new HashSet<Integer>();

        // Twice the row count leaves one step per row read and one step per object imported.
        CompositeProgressListener objectLoadProgress = new CompositeProgressListener(fullProgress, objectCount * 2);

        DocumentFileImporter.ImportCallback importCallback = getImportCallback();
        // Holds only rows that parsed to a value, keyed by row ID in read order. Rows whose parsed
        // value is null go to objectIds and are reported by name later.
        Map<Integer, T> subsets = new LinkedHashMap<Integer, T>();
        try (PreparedStatement statement = prepareSelectAll()) {
            objectLoadProgress.beginSubtask();
            ResultSet set = statement.executeQuery();
            // Cancellation stops reading rows early. It is reported as Canceled only after the
            // statement has closed.
            while (set.next() && !objectLoadProgress.isCanceled()) {
                Pair<Integer, T> result = parseRow(set);
                if (result.getValue() == null) {
                    objectIds.add(result.getKey());
                }
                else {
                    subsets.put(result.getKey(), result.getValue());
                }
                objectLoadProgress.beginNextSubtask();
            }
            // Subset links are loaded for the parsed IDs before any document is registered, so
            // that registerDocument can move them onto document names.
            loadSubsetLinks(subsets.keySet());
        }
        catch (SQLException e) {
            throw wrapException(e);
        }

        if (objectLoadProgress.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }

        try (PreparedStatement objectStatement = connection.prepareStatement("SELECT * FROM VNTIOBJECTS WHERE ID = ?")) {
            for (Map.Entry<Integer, T> entry : subsets.entrySet()) {
                if (objectLoadProgress.isCanceled()) {
                    throw new DocumentImportException.Canceled();
                }
                try {
                    objectStatement.setInt(1, entry.getKey());
                    VntiObjectRecord objectRecord;
                    try(ResultSet set = objectStatement.executeQuery()) {
                        set.next();
                        objectRecord = VntiObjectRecord.fromResultSet(set);
                    }
                    // Registration comes before importObject, so a duplicate name rejects the
                    // object before anything of it is imported.
                    subsetIndex.registerDocument(objectRecord, getSubDatabaseName());
                    importObject(entry.getValue(), objectRecord, importCallback, objectLoadProgress);
                    // The check avoids stepping past the last of the objectCount * 2 subtasks.
                    if(objectLoadProgress.hasNextSubtask()) {
                        objectLoadProgress.beginNextSubtask();
                    }
                }
                catch(SQLException | DocumentImportException e) {
                    objectIds.add(entry.getKey());
                }
            }
        } catch (SQLException e) {
            throw new DocumentImportException("Failed to retrieve document fields for "+subDatabaseName, e);
        }

        // Moves the parent listener onto the finishImport share set from getImportWeight.
        fullProgress.beginNextSubtask();

        try {
            finishImport(fullProgress);
        } catch(DocumentImportException e) {
            warnings.add(e.getMessage());
        }

        // Names are resolved last, after finishImport, for IDs with a null parse result or a
        // failed import.
        loadObjectNames(objectIds);
    }

    @Override
    public DocumentFileImporter.ImportCallback getImportCallback() {
        return importCallback;
    }

    /**
     * Immutable snapshot of one VNTIOBJECTS row. The three auxiliary fields are null whenever the
     * record is built by fromResultSet.
     */
    static class VntiObjectRecord {
        final int id;
        final String name;
        final String description;
        final Date createDate;
        final String creator;
        final Date modifyDate;
        final String modifiedBy;
        final String comment;
        final String keywordsText;
        final boolean local;

        final String auxiliaryOne;
        final String auxiliaryTwo;
        final String auxiliaryThree;

        private VntiObjectRecord(int id, String name, String description, Date createDate, String creator, Date modifyDate, String modifiedBy, String comment, String keywordsText, boolean local) {
            this(id, name, description, createDate, creator, modifyDate, modifiedBy, comment, keywordsText, local, null, null, null);
        }

        private VntiObjectRecord(int id, String name, String description, Date createDate, String creator, Date modifyDate, String modifiedBy, String comment, String keywordsText, boolean local, String auxiliaryOne, String auxiliaryTwo, String auxiliaryThree) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.createDate = createDate;
            this.creator = creator;
            this.modifyDate = modifyDate;
            this.modifiedBy = modifiedBy;
            this.comment = comment;
            this.keywordsText = keywordsText;
            this.local = local;
            this.auxiliaryOne = auxiliaryOne;
            this.auxiliaryTwo = auxiliaryTwo;
            this.auxiliaryThree = auxiliaryThree;
        }

        static VntiObjectRecord fromResultSet(ResultSet set) throws SQLException {
            int id = set.getInt("ID");
            String name = set.getString("NAME");
            String description = set.getString("DESCRIPTION");
            // Exactly one trailing period is removed, so "Plasmid." becomes "Plasmid" and "x.."
            // becomes "x.".
            if(description != null && description.endsWith(".")) {
                description = description.substring(0, description.length()-1);
            }
            Date createDate = set.getDate("CREATEDATE");
            String creator = set.getString("CREATOR");
            Date modifyDate = set.getDate("MODIFYDATE");
            String modifiedBy = set.getString("MODIFIEDBY");
            String comment = set.getString("COMMENT");
            String keywordsText = set.getString("KEYWORDSTEXT");
            String localOrForeign = set.getString("LOCALORFOREIGN");
            // local is true only when LOCALORFOREIGN equals "Local" ignoring case. A null or any
            // other value gives false.
            boolean local = localOrForeign != null && localOrForeign.equalsIgnoreCase("Local");

            return new VntiObjectRecord(id, name, description, createDate, creator, modifyDate, modifiedBy, comment, keywordsText, local);
        }
    }

    @Override
    public void finishImport(ProgressListener progress) throws DocumentImportException {
        // Do nothing by default
    }

    /**
     * Return a value between 0 and 1 indicating the proportion of time that this importer should spend on importing
     * remaining documents once {@link #importAll(jebl.util.ProgressListener)} has been called.
     * @return A value between 0 and 1
     */
    protected double getImportWeight() {
        // The default of 0 gives all progress to the row pass.
        return 0.0;
    }

    /**
     * Subset index shared with the import callback. addSubset collects subset names per object ID,
     * and registerDocument moves an object's list into the inherited groups map under its document
     * name.
     */
    static class DocumentSubsetIndex extends NameGroupMap {
        final Map<Integer, List<String>> objectSubsets = new LinkedHashMap<Integer, List<String>>();

        private void addSubset(Integer objectId, String subset) {
            objectSubsets.computeIfAbsent(objectId, key -> new ArrayList<String>()).add(subset);
        }

        private void registerDocument(VntiObjectRecord objectRecord, String subDatabaseName) throws DocumentImportException {
            // Only names already added to groups count as taken. A document without subset links
            // is never added, so its name does not block a later document.
            if(groups.containsKey(objectRecord.name)) {
                throw new DocumentImportException("Multiple documents named '"+objectRecord.name+"' in sub-database "+subDatabaseName+".");
            }
            // remove is used rather than get, so each ID's list is handed over once and the
            // pending map shrinks as documents register.
            List<String> subsets = objectSubsets.remove(objectRecord.id);
            if(subsets != null) {
                groups.put(objectRecord.name, subsets);
            }
        }
    }

    /**
     * The message is the exception's toString, so it carries both the exception's class name and
     * its message.
     */
    protected DocumentImportException wrapException(Exception e) {
        return new DocumentImportException(e.toString(), e);
    }
}
