/*
 * Represents the two UniVec vector databases bundled as class resources, which are set up through
 * the Custom BLAST service when first needed. isSetUp treats the on-disk .nt copy as current only
 * if its byte length equals that of the bundled resource; otherwise it deletes the copy's files.
 * ensureIsSetUp reuses a current copy or sets one up from the resource, and returns the matching
 * DatabaseService, which runLocalBlastn passes to VectorTrimmer.trimVectors.
 * ensureIfSetupExistsItIsCurrent runs that refresh for both databases and hides any failure.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.plugins.c;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.m;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public enum UnivecVectorDatabase implements VectorDatabase {
    /**
     * Arguments are the tooltip, the label shown in the options, and the resource name with
     * correct casing.
     */
    UniVec("Recommended when the result will be inspected manually", "UniVec (High sensitivity)", "UniVec"),
    UniVec_core("Recommended for automated pipelines", "UniVec_Core (Few false positives)", "UniVec_Core");

    private final String tooltip;
    private final String use;
    private final String caseCorrectName;

    UnivecVectorDatabase(String description, String use, String caseCorrectName) {
        this.tooltip = description;
        this.use = use;
        this.caseCorrectName = caseCorrectName;
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getUse() {
        return use;
    }

    /**
     * Files on disk carry the constant name, e.g. "UniVec_core.nt".
     */
    String fileName() {
        return name();
    }

    /**
     * Service lookups use a space instead of the underscore, e.g. "UniVec core"; listDatabases
     * compares service display names against this value to avoid listing a UniVec database twice.
     */
    String databaseNameForCustomBlast() {
        return name().replace("_", " ");
    }

    @Override
    public String displayName() {
        return name();
    }

    @Override
    public String toString() {
        return displayName();
    }

    /**
     * Returns the existing service when the disk copy is current and the service is found;
     * otherwise it falls through and sets the database up from the bundled resource.
     */
    DatabaseService ensureIsSetUp() throws DatabaseServiceException {
        if (isSetUp()) {
            DatabaseService blastService = VectorTrimmer.getBlastService(databaseNameForCustomBlast());
            if (blastService != null) return blastService;
        }

        c customBlast = (c)BlastServiceLocator.getInstance().getBlastService();
        if (customBlast == null) {
            throw new DatabaseServiceException(BlastServiceLocator.getInstance().getServiceName() + " service not found.  Perhaps the NCBI plugin is disabled?", false);
        }

        File resource = getFileFromResources();
        Utils.b();
        // Passes fileName(), the resource's absolute path and the nucleotide type to customBlast.
        // The fixed 500 ms pause comes before the service is looked up again.
        customBlast.a(fileName(), resource.getAbsolutePath(), SequenceType.NUCLEOTIDE, ProgressListener.EMPTY);
        ThreadUtilities.sleep(500);

        DatabaseService vectorService = VectorTrimmer.getBlastService(databaseNameForCustomBlast());
        if (vectorService == null) {
            throw new DatabaseServiceException(BlastServiceLocator.getInstance().getServiceName() + " blastn service not found", false);
        }

        // Repeats the length comparison on the new copy; a mismatch here also deletes its files
        // again before the exception is thrown.
        if (!isSetUp()) {
            throw new DatabaseServiceException("Failed to set up database " + displayName(), false);
        }
        return vectorService;
    }

    /**
     * Resolved relative to VectorAnnotationGenerator by caseCorrectName; only its length is used
     * for the currency test.
     */
    private File getFileFromResources() {
        return FileUtilities.getResourceForClass(VectorAnnotationGenerator.class, caseCorrectName);
    }

    @Override
    public boolean isSetUp() {
        // Returns false without touching the disk when m.a().a() is false or no Custom BLAST
        // service is registered.
        if (!m.a().a()) return false;
        c customBlast = (c) BlastServiceLocator.getInstance().getBlastService();
        if (customBlast == null) return false;
        // The file checked is "<directory from customBlast.a()>/data/<fileName()>.nt", e.g.
        // data/UniVec.nt.
        File databaseDirectory = new File(customBlast.a(), "data");
        File databaseFile = new File(databaseDirectory, fileName() + ".nt");
        if (!databaseFile.exists()) return false;
        // Currency is judged by byte length alone; any other length counts as outdated.
        if (databaseFile.length() == getFileFromResources().length()) return true;
        // Outdated copy: remove its files so it gets set up again
        File[] extraFiles = databaseDirectory.listFiles();
        // listFiles returns null when the directory cannot be listed; the empty array then skips
        // the deletion.
        if (extraFiles == null) extraFiles = new File[0];
        for (File file : extraFiles) {
            // The trailing dot keeps the two databases apart: the prefix "UniVec." matches
            // UniVec.nt but not UniVec_core.nt. Every file carrying this prefix is removed, so
            // calling isSetUp can delete files as a side effect.
            if (file.getName().startsWith(fileName() + ".")) {
                //noinspection ResultOfMethodCallIgnored
                FileUtilities.deleteFileOrDirectory(file, true);
            }
        }
        return false;
    }

    /**
     * Calls requireSetUp first, so nothing is set up when the check fails. Both exception types
     * are swallowed, so callers never learn whether the refresh succeeded.
     */
    public static void ensureIfSetupExistsItIsCurrent() {
        try {
            //calling this will throw an exception if blastn service does not exist.
            BlastServiceLocator.getInstance().requireSetUp();
            for (UnivecVectorDatabase database : UnivecVectorDatabase.values()) {
                database.ensureIsSetUp();
            }
        } catch (DatabaseServiceException e) {
            //ignored. Means we can't set up so just do nothing.
        } catch(DocumentOperationException e) {
            //ignored. Means we can't set up so just do nothing.
        }
    }

    /**
     * The setup check runs before ensureIsSetUp, so a failed check raises the
     * DocumentOperationException before any files are created.
     */
    public List<List<SequenceAnnotation>> runLocalBlastn(List<AnnotatedPluginDocument> queries, List<? extends SequenceDocument> firstTrimmed, VectorScreeningOptions vectorScreeningOptions, ProgressListener progressListener) throws DocumentOperationException, DatabaseServiceException {
        BlastServiceLocator.getInstance().requireSetUp();
        DatabaseService database = this.ensureIsSetUp();
        return VectorTrimmer.trimVectors(database, queries, firstTrimmed, vectorScreeningOptions, progressListener);
    }

    @Override
    public String getName() {
        // The constant name is the key stored in the option value and matched by findByName.
        return name();
    }
}
