/*
 * Checks the tutorial plugin's importer, exporter, document type and both viewers, using a small
 * zipped tutorial built in a temporary folder. cellsTutorial writes two HTML pages, a summary, a
 * tiny PNG and a FASTA file into a zip, and importFile passes it to the plugin's first importer,
 * collecting each document the importer adds. Most tests then take the last imported document as
 * the tutorial and export it, round-trip it through XML or open it in a viewer. A zip with no HTML
 * pages must be rejected with a DocumentImportException.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TutorialPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * A blank 2 by 2 image encoded as PNG; since the image is always the same, tests compare
     * stored image bytes against a fresh call.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Entries are written in the map's iteration order, which for a HashMap is not the order of
     * the put calls.
     */
    private File zip(String name, Map<String, byte[]> entries) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * The zip name gives the tutorial its name, and the first line of summary.txt is expected to
     * become its description.
     */
    private File cellsTutorial() throws Exception {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        entries.put("index.html", "<html><body><h1>Cells</h1>\n<a href=\"two.html\">next</a></body></html>".getBytes(StandardCharsets.UTF_8));
        entries.put("two.html", "<html><body>Page two</body></html>".getBytes(StandardCharsets.UTF_8));
        entries.put("summary.txt", "All about cells\nsecond line".getBytes(StandardCharsets.UTF_8));
        entries.put("cell.png", png());
        entries.put("seq.fasta", ">s1\nACGTACGT\n".getBytes(StandardCharsets.UTF_8));
        return zip("Cells.tutorial.zip", entries);
    }

    private static List<PluginDocument> importFile(File file) throws Exception {
        final List<PluginDocument> documents = new ArrayList<PluginDocument>();
        new TutorialPlugin().getDocumentFileImporters()[0].importDocuments(file, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                documents.add(document);
                // Plain documents are wrapped and returned as annotated documents, and the
                // importer may go on to look those up, as the URN check later does.
                return DocumentUtilities.createAnnotatedPluginDocument(document);
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
                documents.add(annotatedPluginDocument.getDocumentOrNull());
                return annotatedPluginDocument;
            }
        }, ProgressListener.EMPTY);
        return documents;
    }

    private TutorialPluginDocument importCells() throws Exception {
        List<PluginDocument> documents = importFile(cellsTutorial());
        // The tutorial is expected to be added after the documents it contains, so it is the last
        // one in the list.
        return (TutorialPluginDocument) documents.get(documents.size() - 1);
    }

    @Test
    public void tutorialZipBecomesTutorialAndItsDocuments() throws Exception {
        List<PluginDocument> documents = importFile(cellsTutorial());
        // Only the sequence from the FASTA file and the tutorial itself are expected; the pages,
        // image and summary stay inside the tutorial.
        assertEquals(2, documents.size());
        assertEquals("ACGTACGT", ((SequenceDocument) documents.get(0)).getSequenceString());
        TutorialPluginDocument tutorial = (TutorialPluginDocument) documents.get(1);
        assertEquals("Cells", tutorial.getName());
        assertEquals("All about cells", tutorial.getDescription());
        List<String> pageNames = new ArrayList<String>();
        for (int i = 0; i < tutorial.getPageCount(); i++) {
            pageNames.add(tutorial.getPage(i).getName());
        }
        // The stored tutorial has both HTML pages plus a generated page named "index", which is
        // appended after them.
        assertEquals(Arrays.asList("index.html", "two.html", "index"), pageNames);   // the stored document gains the generated index
        // The start page is still the zip's own index.html, not the generated index.
        assertEquals("index.html", tutorial.getPage(tutorial.getIndexPage()).getName());
        // The newline between the heading and the link in the source page is expected to read as a
        // single space.
        assertTrue(tutorial.getPage(tutorial.getIndexPage()).getHtml().contains("<h1>Cells</h1> <a href"));
        assertArrayEquals(new String[]{"cell.png"}, tutorial.getImageNames());
        // The sequence imported from seq.fasta must be reachable from the tutorial by its entry
        // name.
        assertNotNull(tutorial.getDocumentUrn("seq.fasta"));
    }

    @Test
    public void zipWithoutPagesIsRejected() throws Exception {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        entries.put("summary.txt", "nothing".getBytes(StandardCharsets.UTF_8));
        try {
            importFile(zip("Empty.tutorial.zip", entries));
            fail("expected a DocumentImportException");
        } catch (DocumentImportException e) {
            assertTrue(e.getMessage().contains("does not contain any HTML documents"));
        }
    }

    @Test
    public void exportWritesPagesImagesAndSummary() throws Exception {
        TutorialPluginDocument tutorial = importCells();
        File out = new File(folder.getRoot(), "out.tutorial.zip");
        new TutorialPlugin().getDocumentFileExporters()[0].export(out, new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(tutorial)}, ProgressListener.EMPTY, null);
        try (ZipFile zip = new ZipFile(out)) {
            // Pages and summary are read back as ISO-8859-1, which matches the ASCII written for
            // all of these files.
            assertEquals("<html><body>Page two</body></html>", new String(zip.getInputStream(zip.getEntry("two.html")).readAllBytes(), StandardCharsets.ISO_8859_1));
            assertArrayEquals(png(), zip.getInputStream(zip.getEntry("cell.png")).readAllBytes());
            // Only the first summary line, kept as the description, is expected back in
            // summary.txt.
            assertEquals("All about cells", new String(zip.getInputStream(zip.getEntry("summary.txt")).readAllBytes(), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void documentTypeRoundTripsThroughXmlWithGeneratedIndex() throws Exception {
        DocumentType type = new TutorialPlugin().getDocumentTypes()[0];
        TutorialPluginDocument tutorial = importCells();
        Element xml = tutorial.toXML();
        // The document type's class is built with its no-argument constructor and then filled from
        // the XML, so both must work together.
        TutorialPluginDocument copy = (TutorialPluginDocument) type.classOfDocument.getDeclaredConstructor().newInstance();
        copy.fromXML(xml);
        assertEquals("Cells", copy.getName());
        assertEquals("All about cells", copy.getDescription());
        // The generated index survives the round trip as the third page.
        assertEquals(3, copy.getPageCount());   // the two pages and the generated index
        assertEquals("index", copy.getPage(2).getName());
        // The generated index links to every other page and to the contained sequence file, each
        // link text being its entry name.
        assertTrue(copy.getPage(2).getHtml().contains("<a href=\"two.html\">two.html</a>"));
        assertTrue(copy.getPage(2).getHtml().contains("<a href=\"seq.fasta\">seq.fasta</a>"));
        // Image bytes are restored into the copy's temporary directory unchanged.
        assertArrayEquals(png(), java.nio.file.Files.readAllBytes(new File(copy.getTempDir(), "cell.png").toPath()));
    }

    /**
     * Depth-first, pre-order search for the first component of the given type, checking the
     * component itself before its children; returns null when nothing matches.
     */
    private static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void viewerShowsTheStartPageAndFollowsPageLinks() throws Exception {
        TutorialPluginDocument tutorial = importCells();
        DocumentViewer viewer = new TutorialDocumentViewerFactory().createViewer(new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(tutorial)});
        JComponent component = viewer.getComponent();
        JEditorPane editor = find(component, JEditorPane.class);
        assertTrue(editor.getText().contains("Cells"));
        TutorialDocumentPanel panel = find(component, TutorialDocumentPanel.class);
        // Moving to another page puts the previous one on the history, so going back becomes
        // possible and the viewer's action provider offers a back action.
        panel.setCurrentPage("two.html");
        assertTrue(editor.getText().contains("Page two"));
        assertTrue(panel.canGoBack());
        assertNotNull(viewer.getActionProvider().getBackAction());
    }

    @Test
    public void blankViewerShowsTheSummary() throws Exception {
        TutorialPluginDocument tutorial = importCells();
        DocumentViewer viewer = new BlankTutorialDocumentViewerFactory().createViewer(new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(tutorial)});
        List<String> texts = new ArrayList<String>();
        collectTexts(viewer.getComponent(), texts);
        // Whitespace is collapsed before matching, so the summary is found even if the viewer
        // breaks or reflows its text.
        assertTrue(texts.toString(), texts.toString().replaceAll("\\s+", " ").contains("All about cells"));
    }

    /**
     * Collects the text of every label and text component in the tree, in pre-order; because those
     * are Containers as well, their children are searched too.
     */
    private static void collectTexts(Component component, List<String> texts) {
        if (component instanceof javax.swing.JLabel) {
            texts.add(((javax.swing.JLabel) component).getText());
        } else if (component instanceof javax.swing.text.JTextComponent) {
            texts.add(((javax.swing.text.JTextComponent) component).getText());
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collectTexts(child, texts);
            }
        }
    }
}
