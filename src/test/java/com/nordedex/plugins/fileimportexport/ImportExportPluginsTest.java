package com.nordedex.plugins.fileimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ImportExportPluginsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private List<PluginDocument> importWith(GeneiousPlugin plugin, String fileName, String contents) throws Exception {
        File file = folder.newFile(fileName);
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        final List<PluginDocument> documents = new ArrayList<>();
        DocumentFileImporter importer = plugin.getDocumentFileImporters()[0];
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

    @Test
    public void fastaFileBecomesSequences() throws Exception {
        List<PluginDocument> documents = importWith(new com.nordedex.plugins.FastaImporter.FastaImportExportPlugin(), "two.fasta", ">one\nACGTAC\n>two\nGGC\n");
        assertEquals(2, documents.size());
        assertEquals("ACGTAC", ((SequenceDocument) documents.get(0)).getSequenceString());
    }
}
