/*
 * Imports restriction enzymes from an H2 table. For each row, parseRow builds a q from the
 * recognition string, the palindromic flag and two cleavage points. For each imported object,
 * importEnzyme looks up the object's name in VNTIOBJECTS by id, combines it with the parsed value,
 * and passes a one-enzyme EnzymeSetDocument to the callback it receives. getImportCallback hands
 * out a shared aggregating callback, and finishImport passes that callback's combined document to
 * the superclass callback at the end.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.q;
import com.nordedex.geneious.common.restrictionAnalysis.s;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import jebl.util.ProgressListener;

public class EnzymeImporter extends SubDatabaseImporter<q> {
    /**
     * Shared aggregating callback: getImportCallback returns it, and finishImport reads its
     * combined result once.
     */
    private final EnzymeAggregatingCallback enzymeCallback = new EnzymeAggregatingCallback();

    public EnzymeImporter(
            WritableDatabaseService dbService,
            H2Connection database,
            String folderName,
            String tableName) throws DocumentImportException {
        super(dbService, database, folderName, tableName);
    }

    @Override
    protected Pair<Integer, q> parseRow(ResultSet resultSet) throws SQLException {
        // Read before the try, so a failure here propagates; a failure in one of the later column
        // reads instead yields a pair holding a null enzyme.
        int id = resultSet.getInt("ID");
        try {
            final String recognitionString = resultSet.getString("RECOGNITIONSTRING");
            final boolean isPalindromic = resultSet.getBoolean("ISPALINDROMIC");
            // The recognition string's length is passed along with both cleavage points and the
            // flag, so a six-letter site passes 6.
            CutPosition cutPosition = CutPositionFactory.create(resultSet.getInt("CLEAVAGEPOINT"), resultSet.getInt("COMPLEMENTARYCLEAVAGEPOINT"), isPalindromic, recognitionString.length());
            q enzyme = new q(
                    new s(recognitionString),
                    Collections.singletonList(cutPosition)
            );
            return new Pair<Integer, q>(id, enzyme);
        } catch (SQLException e) {
            return new Pair<Integer, q>(id, null);
        }
    }

    @Override
    protected void importEnzyme(
            q site,
            SubDatabaseImporter.VntiObjectRecord objectToImport,
            DocumentFileImporter.ImportCallback callback,
            ProgressListener progressListener) throws SQLException, DocumentImportException {
        // Null when no VNTIOBJECTS row has this id.
        final String enzymeName = lookupEnzymeName(objectToImport.id, connection);
        final RestrictionEnzyme enzyme;

        try {
            enzyme = RestrictionEnzyme.a(enzymeName, site.f());
        } catch (DocumentOperationException e) {
            // The DocumentOperationException is rethrown through the inherited wrapException, so
            // callers only see the declared exception types.
            throw wrapException(e);
        }
        callback.addDocument(
            DocumentUtilities.createAnnotatedPluginDocument(
                new EnzymeSetDocument(Collections.singleton(enzyme), "")
            )
        );

    }

    @Override
    public DocumentFileImporter.ImportCallback getImportCallback() {
        return enzymeCallback;
    }

    @Override
    protected double getFinalStepWeight() {
        // 5%
        return 0.05;
    }

    @Override
    public void finishImport(ProgressListener progressListener) throws DocumentImportException {
        // The combined document goes to the superclass callback, so this must run after every
        // enzyme has reached enzymeCallback.
        super.getImportCallback().addDocument(enzymeCallback.getAggregatedDocument());
    }

    private static String lookupEnzymeName(int enzymeObjectId, H2Connection database) throws SQLException {
        String result = null;
        // Try-with-resources closes the statement and the result set even when the query throws.
        try (
            PreparedStatement statement = database.prepareStatement("SELECT NAME FROM VNTIOBJECTS WHERE ID = ?")
        ) {
            statement.setInt(1, enzymeObjectId);
            try(ResultSet resultSet = statement.executeQuery()) {
                // If several rows share the id, the loop keeps the last name read.
                while(resultSet.next()) {
                    result = resultSet.getString(1);
                }
            }
        }
        return result;
    }
}
