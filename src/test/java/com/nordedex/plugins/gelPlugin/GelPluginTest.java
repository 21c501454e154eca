/*
 * Exercises the gel plugin end to end. Images are written as PNG files into a per-test temporary
 * folder and passed through the plugin's first file importer, and the resulting image documents
 * are checked for name, size, XML round trip and viewer behaviour. The viewer tests wrap documents
 * in annotated documents and ask the image or virtual-gel factories for a viewer. They then search
 * the viewer's Swing tree with the recursive find helpers and print into an off-screen 600 by 400
 * page. The virtual-gel tests need load to run and the event queue to drain before the panel named
 * GelPanel can be found.
 */
package com.nordedex.plugins.gelPlugin;

import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.FragmentDocument;
import com.nordedex.plugins.gelPlugin.gelAnalysis.GeneiousImage;
import com.nordedex.plugins.gelPlugin.gelAnalysis.ImageViewerFactory;
import com.nordedex.plugins.gelPlugin.gelAnalysis.MultiImageViewer;
import com.nordedex.plugins.gelPlugin.gelAnalysis.SingleImageViewer;
import com.nordedex.plugins.gelPlugin.virtualGel.VirtualGelDocumentViewer;
import com.nordedex.plugins.gelPlugin.virtualGel.VirtualGelDocumentViewerFactory;
import jebl.util.ProgressListener;
import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GelPluginTest {

    /**
     * The rule creates a fresh folder before each test and deletes it afterwards, so names such as
     * gel.png can repeat across tests; within one test, newFile fails if the name already exists.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs once before any test in the class, because every test below builds plugin, document or
     * viewer objects after TestGeneious.initialize has set up the environment.
     */
    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * A new BufferedImage has all pixels zero, so this writes a black image of exactly width by
     * height; the tests only check the dimensions that come back after import.
     */
    private File writePng(String name, int width, int height) throws Exception {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Collects every document the importer hands to either callback overload, in order. Annotated
     * ones are unwrapped with getDocumentOrNull, so the list holds whatever that returns, null
     * included, and the plain overload gives the importer null back.
     */
    private List<PluginDocument> importImage(File file) throws Exception {
        final List<PluginDocument> documents = new ArrayList<>();
        new GelPlugin().getDocumentFileImporters()[0].importDocuments(file, new DocumentFileImporter.ImportCallback() {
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
     * Writes, imports and casts the first result in one step, so it assumes the import yields at
     * least one document and that the first is a GeneiousImage.
     */
    private GeneiousImage image(String name, int width, int height) throws Exception {
        return (GeneiousImage) importImage(writePng(name, width, height)).get(0);
    }

    /**
     * Pre-order walk that adds the root and then each descendant that is an instance of type;
     * subclasses match too, so Container.class returns every container in the tree, root included.
     */
    private static <T extends Component> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    /**
     * Pre-order walk returning the first component whose simple class name equals the given text
     * exactly, or null if none does; the comparison ignores packages.
     */
    private static Component findByClassName(Component root, String simpleName) {
        if (root.getClass().getSimpleName().equals(simpleName)) {
            return root;
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                Component found = findByClassName(child, simpleName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Prints one page into a throwaway 600 by 400 image with the same page size and a null last
     * argument, and returns the printable's status; the graphics context is disposed even when
     * print throws.
     */
    private static int print(ExtendedPrintable printable, int pageIndex) throws Exception {
        BufferedImage page = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        try {
            return printable.print(g, new Dimension(600, 400), pageIndex, null);
        } finally {
            g.dispose();
        }
    }

    @Test
    public void imageFileImportsAsImageDocument() throws Exception {
        // The file name minus its .png extension becomes the document name, and the 3 by 2 size is
        // read back through an ImageIcon built from getImage.
        List<PluginDocument> documents = importImage(writePng("gel.png", 3, 2));
        assertEquals(1, documents.size());
        GeneiousImage image = (GeneiousImage) documents.get(0);
        assertEquals("gel", image.getName());
        ImageIcon loaded = new ImageIcon(image.getImage());
        assertEquals(3, loaded.getIconWidth());
        assertEquals(2, loaded.getIconHeight());
    }

    @Test
    public void autoDetectAcceptsGifHeaderAndRejectsText() throws Exception {
        DocumentFileImporter importer = new GelPlugin().getDocumentFileImporters()[0];
        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "hello gel".getBytes(StandardCharsets.UTF_8));
        // The same text file is rejected for "hello gel" and accepted for a GIF89a header, so the
        // outcome here follows the text passed as the second argument.
        assertEquals(DocumentFileImporter.AutoDetectStatus.REJECT_FILE, importer.tentativeAutoDetect(text, "hello gel"));
        assertEquals(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE, importer.tentativeAutoDetect(text, "GIF89a"));
    }

    @Test
    public void imageDocumentSurvivesXmlRoundTrip() throws Exception {
        GeneiousImage original = image("lanes.png", 5, 4);
        // Brightness 100 and contrast 200 are set before toXML so that the restore into a fresh
        // GeneiousImage can be checked for these settings as well as the name and the width of 5.
        original.setBrightness(100);
        original.setContrast(200);
        Element xml = original.toXML();
        GeneiousImage restored = new GeneiousImage();
        restored.fromXML(xml);
        assertEquals("lanes", restored.getName());
        assertEquals(100, restored.getBrightness());
        assertEquals(200, restored.getContrast());
        assertEquals(5, new ImageIcon(restored.getImage()).getIconWidth());
    }

    @Test
    public void singleImageViewerShowsZoomAndSliders() throws Exception {
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(image("one.png", 40, 20));
        DocumentViewer viewer = new ImageViewerFactory().createViewer(new AnnotatedPluginDocument[]{document});
        assertTrue(viewer instanceof SingleImageViewer);
        JComponent component = viewer.getComponent();
        assertEquals(1, find(component, ZoomPanel.class).size());
        assertEquals(3, find(component, JSlider.class).size()); // zoom, brightness and contrast
        // 0.5 matches taking the smaller of the two axis ratios: 400 / 800 = 0.5 against 600 / 600
        // = 1.
        assertEquals(0.5, ((SingleImageViewer) viewer).fitZoomLevel(new Dimension(800, 600), new Dimension(400, 600)), 1e-9);
        ExtendedPrintable printable = viewer.getExtendedPrintable();
        // A single image fits on one 600 by 400 page, so index 0 exists and index 1 reports
        // NO_SUCH_PAGE.
        assertEquals(Printable.PAGE_EXISTS, print(printable, 0));
        assertEquals(Printable.NO_SUCH_PAGE, print(printable, 1));
    }

    @Test
    public void multiImageViewerPutsTwoThumbnailsOnOnePage() throws Exception {
        AnnotatedPluginDocument first = DocumentUtilities.createAnnotatedPluginDocument(image("a.png", 30, 30));
        AnnotatedPluginDocument second = DocumentUtilities.createAnnotatedPluginDocument(image("b.png", 300, 100));
        DocumentViewer viewer = new ImageViewerFactory().createViewer(new AnnotatedPluginDocument[]{first, second});
        assertTrue(viewer instanceof MultiImageViewer);
        final JComponent component = viewer.getComponent();
        // Sizing and layout run on the event dispatch thread and the test waits for them to
        // finish. doLayout is called on every container, root included, so each thumbnail has a
        // position before getPagesRequired measures it.
        SwingUtilities.invokeAndWait(() -> {
            component.setSize(800, 600);
            component.validate();
            for (Container c : find(component, Container.class)) {
                c.doLayout();
            }
        });
        ExtendedPrintable printable = viewer.getExtendedPrintable();
        // 2 thumbnails of 175 on one row: 20 + 2 * 185 wide, 20 + 200 high
        assertEquals(1, printable.getPagesRequired(new Dimension(600, 400), null));
        assertEquals(Printable.PAGE_EXISTS, print(printable, 0));
    }

    /**
     * Wraps a nucleotide sequence with an empty description and the current time in an annotated
     * document.
     */
    private static AnnotatedPluginDocument sequence(String name, String residues) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, "", residues, new java.util.Date()));
    }

    /**
     * getComponent is called before load. The empty invokeAndWait then returns only after the
     * events queued ahead of it have run, including any that load posts to the event thread, and
     * only after that is the tree searched; the test fails if no GelPanel is there.
     */
    private static Component loadGel(VirtualGelDocumentViewer viewer) throws Exception {
        JComponent component = viewer.getComponent();
        viewer.load();
        SwingUtilities.invokeAndWait(() -> { });
        Component gelPanel = findByClassName(component, "GelPanel");
        assertNotNull(gelPanel);
        return gelPanel;
    }

    @Test
    public void virtualGelPutsLooseSequencesInOneLane() throws Exception {
        DocumentViewer viewer = new VirtualGelDocumentViewerFactory().createViewer(new AnnotatedPluginDocument[]{
                sequence("short", "ACGTACGTAC"), sequence("long", "ACGTACGTACGTACGTACGTACGTACGTAC")});
        assertTrue(viewer instanceof VirtualGelDocumentViewer);
        // A 10-base and a 30-base sequence with no other documents share a single lane, which
        // gives the 180 width worked out below.
        Component gelPanel = loadGel((VirtualGelDocumentViewer) viewer);
        // one lane next to the ladder: (1 + 1) * 60 + 20 + 40
        assertEquals(180, gelPanel.getPreferredSize().width);
        ExtendedPrintable printable = viewer.getExtendedPrintable();
        BufferedImage page = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        // The panel is sized to the page and painted into a throwaway image before the pages are
        // counted, so the label measurements from painting exist when getPagesRequired runs.
        gelPanel.setSize(600, 400);
        gelPanel.paint(g); // measures the ladder labels
        g.dispose();
        assertEquals(1, printable.getPagesRequired(new Dimension(600, 400), null));
        assertEquals(Printable.PAGE_EXISTS, print(printable, 0));
    }

    @Test
    public void fragmentDocumentGetsItsOwnLane() throws Exception {
        // Holds two length-only fragments (500 and 1200) and one fragment built from two enzyme
        // names with positions 100 and 400. Viewed with a plain sequence, the fragment document
        // takes a lane of its own, so the width is 240 against 180 for one lane.
        AnnotatedPluginDocument fragments = DocumentUtilities.createAnnotatedPluginDocument(new FragmentDocument("digest", "three fragments",
                Arrays.asList(new FragmentDocument.LengthOnlyFragment(500), new FragmentDocument.LengthOnlyFragment(1200),
                        new FragmentDocument.FragmentWithEnzymes("EcoRI", 100, "BamHI", 400))));
        DocumentViewer viewer = new VirtualGelDocumentViewerFactory().createViewer(new AnnotatedPluginDocument[]{
                fragments, sequence("plasmid", "ACGTACGTACGTACGTACGT")});
        assertNotNull(viewer);
        Component gelPanel = loadGel((VirtualGelDocumentViewer) viewer);
        // fragment lane and sequence lane: (2 + 1) * 60 + 20 + 40
        assertEquals(240, gelPanel.getPreferredSize().width);
    }

    @Test
    public void singleSequenceWithoutRestrictionSitesGetsNoGel() {
        // For one plain 8-base sequence the factory returns null instead of a viewer, so callers
        // must handle a missing viewer.
        assertNull(new VirtualGelDocumentViewerFactory().createViewer(new AnnotatedPluginDocument[]{sequence("alone", "ACGTACGT")}));
    }
}
