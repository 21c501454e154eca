package com.nordedex.plugins.microsats;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.JComponent;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MicrosatsPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static int[][] values() {
        return new int[][]{{0, 2, 4, 6, 8, 10, 12, 14}, {100, 2000, 4000, 2000, 100, 50, 20, 10}};
    }

    @Test
    public void importWithoutTheBatchExtractProgramFails() throws Exception {
        DocumentFileImporter importer = new MicrosatsPlugin().getDocumentFileImporters()[0];
        File file = folder.newFile("trace.fsa");
        Files.write(file.toPath(), "ABIF\u0000\u0065".getBytes("ISO-8859-1"));
        assertEquals(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE, importer.tentativeAutoDetect(file, "ABIF\u0000\u0065"));
        try {
            importer.importDocuments(file, new DocumentFileImporter.ImportCallback() {
                public AnnotatedPluginDocument addDocument(PluginDocument document) {
                    fail("no document expected");
                    return null;
                }

                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                    fail("no document expected");
                    return null;
                }
            }, ProgressListener.EMPTY);
            fail("expected a DocumentImportException");
        } catch (DocumentImportException e) {
            assertEquals("Could not locate the BatchExtract executable.", e.getMessage());
        }
    }

    @Test
    public void documentTypeSurvivesXml() throws Exception {
        assertEquals(MicrosatsDocument.class, new MicrosatsPlugin().getDocumentTypes()[0].classOfDocument);
        MicrosatsDocument copy = XMLSerializer.clone(new MicrosatsDocument("trace", values()));
        assertEquals("trace", copy.getName());
        assertArrayEquals(values()[1], copy.getValues()[1]);
    }

    @Test
    public void viewerDrawsTheTraces() throws Exception {
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(new MicrosatsDocument("trace", values()));
        DocumentViewer viewer = new MicrosatsPlugin().getDocumentViewerFactories()[0].createViewer(new AnnotatedPluginDocument[]{document});
        assertNotNull(viewer.getComponent());
        MicrosatGraphPanel graph = (MicrosatGraphPanel) viewer.getPrintableComponent();
        assertEquals(8, graph.getLength());
        graph.setZoom(2);
        graph.setScale(0.05);
        assertEquals(16, graph.getPreferredSize().width);
        graph.setSize(30, 300);
        BufferedImage image = new BufferedImage(30, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, 30, 300);
        graph.paintComponent(g);
        g.dispose();
        int colored = 0;
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 300; y++) {
                if (image.getRGB(x, y) != Color.white.getRGB()) {
                    colored++;
                }
            }
        }
        assertTrue("the trace is drawn", colored > 20);
    }
}
