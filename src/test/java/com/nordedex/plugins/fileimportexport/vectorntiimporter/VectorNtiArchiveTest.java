/*
 * Tests VectorNtiImporterPlugin's archive importer and its database import operation on small
 * archives written into a temporary folder. archiveImporter finds the importer by unique id, and
 * importWith gathers every document it adds. The ligation test stores each imported document in
 * the default destination database so it gets a URN. It then follows pD's parent operation record
 * back to pA and replays the recorded PointLigation to rebuild pD. The database operation is the
 * plugin's first document operation, and its options are built through reflection. TestGeneious is
 * initialized once, before any test.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.pointligation.PointLigationOperation;
import com.nordedex.plugins.pointligation.PointLigationOptions;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Vector NTI archive importer and database import operation of {@link VectorNtiImporterPlugin}.
 */
public class VectorNtiArchiveTest {

    /** Two molecule records: a circular DNA (its sequence in two lines) and a protein. */
    private static final String MOLECULE_ARCHIVE =
            "Vector NTI molecule archive\n" +
            "212\n" +
            "25|pA\n" +
            "34|first plasmid\n" +
            "29|0\n" +
            "27|0\n" +
            "209|ACGTACGTAA\n" +
            "209|CCGG\n" +
            "210\n" +
            "212\n" +
            "25|pB\n" +
            "29|2\n" +
            "27|1\n" +
            "209|MKLV\n" +
            "210\n" +
            "0\n";

    /** One molecule record in the single-record form: a header line, the record ended by tag 24. */
    private static final String SINGLE_MOLECULE =
            "@212@\n" +
            "25|pC\n" +
            "34|a linear fragment\n" +
            "29|0\n" +
            "27|1\n" +
            "209|GATTACA\n" +
            "24\n";

    /**
     * Each test gets a fresh folder, so fixed archive names never clash.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Writes the contents as UTF-8 into a new file of the folder. newFile throws if the name
     * already exists in this test's folder.
     */
    private File write(String name, String contents) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Finds the importer by its unique id vntiArchive rather than by position. If none matches,
     * the AssertionError fails the calling test.
     */
    private static DocumentFileImporter archiveImporter() {
        for (DocumentFileImporter importer : new VectorNtiImporterPlugin().getDocumentFileImporters()) {
            if ("vntiArchive".equals(importer.getUniqueId())) {
                return importer;
            }
        }
        throw new AssertionError("the plugin has no archive importer");
    }

    /**
     * Gathers the plain document of each addition in the order added. Import errors propagate, so
     * callers can catch DocumentImportException.
     */
    private static List<PluginDocument> importWith(DocumentFileImporter importer, File file) throws Exception {
        final List<PluginDocument> documents = new ArrayList<>();
        importer.importDocuments(file, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                documents.add(document);
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
                documents.add(annotatedPluginDocument.getDocumentOrNull());
                return annotatedPluginDocument;
            }
        }, ProgressListener.EMPTY);
        return documents;
    }

    /**
     * Expects the two records in file order. pA's two sequence lines are joined in order,
     * ACGTACGTAA plus CCGG, giving 14 bases. pA must be a circular nucleotide sequence and pB a
     * linear amino acid sequence.
     */
    private static void checkMolecules(List<? extends PluginDocument> documents) {
        assertEquals(2, documents.size());
        SequenceDocument dna = (SequenceDocument) documents.get(0);
        assertTrue(dna instanceof NucleotideSequenceDocument);
        assertEquals("pA", dna.getName());
        assertEquals("ACGTACGTAACCGG", dna.getSequenceString());
        assertTrue(dna.isCircular());
        SequenceDocument protein = (SequenceDocument) documents.get(1);
        assertTrue(protein instanceof AminoAcidSequenceDocument);
        assertEquals("pB", protein.getName());
        assertEquals("MKLV", protein.getSequenceString());
        assertFalse(protein.isCircular());
    }

    @Test
    public void moleculeArchiveBecomesSequences() throws Exception {
        checkMolecules(importWith(archiveImporter(), write("molecules.ma4", MOLECULE_ARCHIVE)));
    }

    @Test
    public void fileOfNoArchiveTypeIsRefused() throws Exception {
        try {
            // The text matches no archive form, so the import must throw with exactly the message
            // Unknown file type.
            importWith(archiveImporter(), write("notes.txt", "just some notes\n"));
            fail("a file that is no archive was imported");
        } catch (DocumentImportException e) {
            assertEquals("Unknown file type", e.getMessage());
        }
    }

    /** pD is bases 5 to 12 of pA, as its ligation record (tag 47) says. */
    private static final String PARENT_AND_DESCENDANT =
            "Vector NTI molecule archive\n" +
            "212\n" +
            "25|pA\n" +
            "29|0\n" +
            "27|1\n" +
            "209|AAAACCCCGGGGTTTT\n" +
            "210\n" +
            "212\n" +
            "25|pD\n" +
            "29|0\n" +
            "27|1\n" +
            "209|CCCCGGGG\n" +
            "47\n" +
            "70|pA\n" +
            "72\n" +
            "75|8\n" +
            "76|1\n" +
            "77|8\n" +
            "78|5\n" +
            "79|12\n" +
            "84\n" +
            "91|2\n" +
            "50\n" +
            "85\n" +
            "91|2\n" +
            "50\n" +
            "50\n" +
            "210\n" +
            "0\n";

    @Test
    public void descendantInArchiveIsLinkedToItsParent() throws Exception {
        // Documents are copied into this database so that they get URNs for getDocumentByURN and
        // for the parent link.
        final WritableDatabaseService database = ClipboardAccess.getDefaultDestination();
        // Keyed by name, so a later document with the same name would replace an earlier one.
        final Map<String, AnnotatedPluginDocument> stored = new HashMap<>();
        archiveImporter().importDocuments(write("related.ma4", PARENT_AND_DESCENDANT), new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // Wraps the plain document and delegates, so both overloads store documents the
                // same way.
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                try {
                    // The stored copy, not the argument, is returned to the importer.
                    AnnotatedPluginDocument copy = database.addDocumentCopy(document, ProgressListener.EMPTY);
                    stored.put(copy.getName(), copy);
                    return copy;
                } catch (Exception e) {
                    // addDocument cannot throw checked exceptions, so a storage failure is
                    // rethrown as an AssertionError to fail the test.
                    throw new AssertionError(e);
                }
            }
        }, ProgressListener.EMPTY);
        // If pA was never added, get returns null and the test fails here with a
        // NullPointerException.
        URN parent = stored.get("pA").getURN();
        // The parent link is read from pD's stored copy.
        URN recordUrn = DocumentUtilities.getDocumentByURN(stored.get("pD").getURN()).getParentOperationRecord();
        assertNotNull("the descendant was not linked to its parent", recordUrn);
        OperationRecordDocument record = (OperationRecordDocument) DocumentUtilities.getDocumentByURN(recordUrn).getDocument();
        // The record's inputs must be exactly pA's URN and nothing else.
        assertEquals(Collections.singletonList(parent), record.getInputDocuments());
        assertEquals("PointLigation", record.getOperationId());
        // The stored options rebuild the descendant from its parent.
        PointLigationOptions options = new PointLigationOptions(record.getOptionsForRecreatingDescendants());
        // Replays the operation with pA as its only input. Bases 5 to 8 of AAAACCCCGGGGTTTT are
        // CCCC and bases 9 to 12 are GGGG, so the rebuilt sequence is CCCCGGGG.
        List<AnnotatedPluginDocument> rebuilt = new PointLigationOperation("test", "test").performOperation(
                new AnnotatedPluginDocument[]{DocumentUtilities.getDocumentByURN(parent)}, ProgressListener.EMPTY, options);
        assertEquals("CCCCGGGG", ((SequenceDocument) rebuilt.get(0).getDocument()).getSequenceString());
        assertEquals("pD", rebuilt.get(0).getName());
    }

    private static DocumentOperation databaseImport() {
        // The operation is taken by position, and the id check makes the test fail here if the
        // first operation is a different one.
        DocumentOperation operation = new VectorNtiImporterPlugin().getDocumentOperations()[0];
        assertEquals("Vector NTI Database Importer", operation.getUniqueId());
        return operation;
    }

    @Test
    public void databaseImportOfOneArchiveFileReturnsItsDocuments() throws Exception {
        DocumentOperation operation = databaseImport();
        // The options need a writable folder; tests have no selected folder, so they are made for the local database.
        Class<?> optionsClass = Class.forName(operation.getClass().getName() + "$DatabaseImportOptions");
        Constructor<?> constructor = optionsClass.getDeclaredConstructor(GeneiousService.class);
        constructor.setAccessible(true);
        Options options = (Options) constructor.newInstance(ClipboardAccess.getDefaultDestination());
        File archive = write("single.ma4", SINGLE_MOLECULE);
        // The location option takes the archive's absolute path.
        options.getOption("location").setValue(archive.getAbsolutePath());
        // No input documents are passed, so the archive is read from the location option.
        List<AnnotatedPluginDocument> results = operation.performOperation(new AnnotatedPluginDocument[0], ProgressListener.EMPTY, options);
        // SINGLE_MOLECULE holds one record, so exactly one document comes back, carrying that
        // record's name, description and sequence.
        assertEquals(1, results.size());
        SequenceDocument sequence = (SequenceDocument) results.get(0).getDocument();
        assertTrue(sequence instanceof NucleotideSequenceDocument);
        assertEquals("pC", sequence.getName());
        assertEquals("a linear fragment", sequence.getDescription());
        assertEquals("GATTACA", sequence.getSequenceString());
        assertFalse(sequence.isCircular());
    }

    @Test
    public void databaseImportNeedsASelectedFolder() {
        try {
            // With no selected folder, getOptions must throw, and the message must start with
            // Please select a folder.
            databaseImport().getOptions(new AnnotatedPluginDocument[0]);
            fail("options were made without a folder to import into");
        } catch (DocumentOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Please select a folder"));
        }
    }
}
