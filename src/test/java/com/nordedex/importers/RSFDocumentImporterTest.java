/*
 * Writes RSF text to a temporary file, runs the importer on it and collects the documents it hands
 * back. The tests show how the importer chooses its output. Sequences of different lengths come
 * back as separate sequence documents, with their feature lines turned into annotations. Sequences
 * of equal length come back as one alignment. Text without the rich-sequence header is refused.
 */
package com.nordedex.importers;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import jebl.util.ProgressListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RSFDocumentImporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    /**
     * TemporaryFolder.newFile fails if the name already exists, so this helper can run only once
     * per test. The rule gives each test method a fresh folder.
     */
    private List<PluginDocument> importFile(String contents) throws Exception {
        File file = folder.newFile("test.rsf");
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        final List<PluginDocument> documents = new ArrayList<>();
        // Only plain PluginDocuments are recorded. The annotated-document overload hands its
        // argument back without recording it, so a test sees only what the importer adds through
        // the first overload.
        new RSFDocumentImporter().importDocuments(file, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                documents.add(document);
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
                return annotatedPluginDocument;
            }
        }, ProgressListener.EMPTY);
        return documents;
    }

    @Test
    public void sequencesOfUnequalLengthBecomeSequencesWithTheirFeatures() throws Exception {
        // The first record has six residues and a feature spanning 2 to 5. In the second, "AC~T"
        // has its "~" dropped to give "ACT". The lengths 6 and 3 differ, so two separate documents
        // are expected.
        List<PluginDocument> documents = importFile("!!RICH_SEQUENCE 1.0\n..\n"
                + "{\nname  first\ntype  DNA\nfeature 1 2 3 4 5 gene\n FT gene 2 5 my gene\nsequence\n  ACGTAC\n}\n"
                + "{\nname  second\ntype  DNA\nsequence\n  AC~T\n}\n");
        assertEquals(2, documents.size());
        SequenceDocument first = (SequenceDocument) documents.get(0);
        assertEquals("ACGTAC", first.getSequenceString());
        SequenceAnnotation gene = first.getSequenceAnnotations().get(0);
        assertEquals("gene", gene.getType());
        assertEquals(2, gene.getIntervals().get(0).getMinimumIndex());
        assertEquals(5, gene.getIntervals().get(0).getMaximumIndex());
        assertEquals("ACT", ((SequenceDocument) documents.get(1)).getSequenceString());
    }

    @Test
    public void sequencesOfEqualLengthBecomeAnAlignment() throws Exception {
        // "MKV." and "MKVL" both have four characters, so the two protein records are expected as
        // one alignment of two sequences.
        List<PluginDocument> documents = importFile("!!RICH_SEQUENCE 1.0\n..\n"
                + "{\nname  a\ntype  PROTEIN\nsequence\n  MKV.\n}\n{\nname  b\ntype  PROTEIN\nsequence\n  MKVL\n}\n");
        assertEquals(1, documents.size());
        assertTrue(documents.get(0) instanceof DefaultAlignmentDocument);
        assertEquals(2, ((DefaultAlignmentDocument) documents.get(0)).getNumberOfSequences());
    }

    @Test(expected = DocumentImportException.class)
    public void refusesAFileWithoutTheHeader() throws Exception {
        importFile(">fasta\nACGT\n");
    }
}
