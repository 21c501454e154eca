package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiFileUtils;
import com.nordedex.plugins.primerDesign.TmOptions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class OligoImportCallbackParser extends DatabaseTable<String> {
    private final boolean includeTm;
    private final TmOptions tmOptions;

    public OligoImportCallbackParser(WritableDatabaseService callback, DatabaseConnection database, String vdbName, String sequenceName, boolean findMeltingTemp, TmOptions tmOptions) throws DocumentImportException {
        super(callback, database, vdbName, sequenceName);
        this.includeTm = findMeltingTemp;
        this.tmOptions = tmOptions;
    }

    OligoImportCallbackParser(WritableDatabaseService callback, DatabaseConnection database, String vdbName, String sequenceName, boolean findMeltingTemp, TmOptions tmOptions, VntiDatabaseImportCallback importCallback) throws DocumentImportException {
        super(callback, database, vdbName, sequenceName, importCallback);
        this.includeTm = findMeltingTemp;
        this.tmOptions = tmOptions;
    }

    /**
     * Read a row from the {@link java.sql.ResultSet}. The values returned will be passed to
     * {@link #importOligo(String, DatabaseTable.MoleculeRecord, DocumentFileImporter.ImportCallback, jebl.util.ProgressListener)}.
     *
     * @param rs the ResultSet to read from
     * @return the row id and its sequence, with a null sequence if it could not be read
     * @throws java.sql.SQLException if the row id cannot be read
     */
    @Override
    protected Pair<Integer, String> readRow(ResultSet rs) throws SQLException {
        int id = rs.getInt("ID");
        String sequence;
        try {
            sequence = rs.getString("SEQUENCE");
            // A null SEQUENCE value throws here, a NullPointerException rather than SQLException,
            // and so is not caught.
            sequence = sequence.replaceAll("\\s", "");
        } catch (SQLException ex) {
            // An unreadable sequence column gives a null sequence but keeps the row id.
            sequence = null;
        }
        return new Pair<Integer, String>(id, sequence);
    }

    /**
     * Imports a single oligo.
     *
     * @param ref        whatever was returned by {@link #readRow(java.sql.ResultSet)}
     * @param o          the molecule record of the oligo
     * @param callback   the callback the document is added to
     * @param progressListener the progress listener
     */
    @Override
    protected void importOligo(String ref, MoleculeRecord o, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener) throws DocumentImportException {
        OligoSequenceDocument doc = new OligoSequenceDocument(o.name, o.description, ref, o.creationDate);
        try {
            // Primer annotation, and a melting temperature when includeTm is set, applies only
            // below 100 bases.
            if (OligoArchiveParser.countBases(ref) < 100) {
                // Only oligos shorter than 100 bases are annotated as primers
                OligoArchiveParser.annotateOligo(
                        doc,
                        OligoArchiveParser.Type.Primer,
                        includeTm,
                        tmOptions);
            }
        } catch (DocumentOperationException e) {
            throw new DocumentImportException("Failed to import oligo sequence "+o.name, e);
        }
        // A null comment gives no notes instead of an empty note.
        List<DocumentNote> notes = o.comment == null ? Collections.<DocumentNote>emptyList() : Collections.singletonList(VectorNtiFileUtils.createNote("Comment", o.comment));
        callback.addDocument(VectorNtiFileUtils.createDocument(doc, o.modifiedDate, notes, Collections.emptyMap()));
    }
}
