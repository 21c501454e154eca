/*
 * Runs the spreadsheet sequence importer end to end on small CSV files written to a temporary
 * folder, and checks the sequences it produces and the error it raises for a malformed row.
 * importSpreadsheet writes the file, fetches the plugin's first file importer and collects every
 * document the importer hands to its callback. The importer shows an options dialog, so a
 * background thread clicks OK in any visible dialog for the whole length of each import and is
 * interrupted once the import returns or throws.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SpreadsheetSequenceImporterPluginTest {

    /**
     * Gives each test a fresh directory, so the fixed file names used by the tests never collide
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        // The plugin API needs the test runtime to be set up once before any plugin class is
        // created.
        TestGeneious.initialize();
    }

    /**
     * Depth-first search of a component tree for the first button whose text is exactly the given
     * text, checking the component itself before its children; returns null when none matches.
     */
    private static AbstractButton findButton(Component component, String text) {
        if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
            return (AbstractButton) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                AbstractButton found = findButton(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Accepts the import options dialog with its default choices, as a user would. */
    private static Thread pressOkInDialogs() {
        Thread answerer = new Thread(() -> {
            // Polls every 50 ms until interrupted, so a dialog that opens late in the import is
            // still answered.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(50);
                    // Swing components must be touched on the event dispatch thread, so the scan
                    // and the click run there and this thread waits for them to finish.
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window window : Window.getWindows()) {
                            if (window instanceof JDialog && window.isShowing()) {
                                AbstractButton ok = findButton(window, "OK");
                                if (ok != null) {
                                    ok.doClick();
                                }
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    // Interruption is the only normal way out of the loop, whether it arrives
                    // during the sleep or during the wait.
                    return;
                } catch (Exception e) {
                    // Any other failure in the scan stops this thread with an unchecked exception
                    // rather than being ignored.
                    throw new RuntimeException(e);
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if an interrupt is somehow missed.
        answerer.setDaemon(true);
        answerer.start();
        return answerer;
    }

    private List<PluginDocument> importSpreadsheet(String fileName, String contents) throws Exception {
        File file = folder.newFile(fileName);
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        final List<PluginDocument> documents = new ArrayList<>();
        // The plugin's first importer is the one taken to read spreadsheets.
        DocumentFileImporter importer = new SpreadsheetSequenceImporterPlugin().getDocumentFileImporters()[0];
        Thread answerer = pressOkInDialogs();
        try {
            importer.importDocuments(file, new DocumentFileImporter.ImportCallback() {
                @Override
                public AnnotatedPluginDocument addDocument(PluginDocument document) {
                    documents.add(document);
                    return null;
                }

                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
                    // Annotated documents are unwrapped, so the list holds plain PluginDocuments
                    // from either overload, in the order they were added.
                    documents.add(annotatedPluginDocument.getDocumentOrNull());
                    return annotatedPluginDocument;
                }
            }, ProgressListener.EMPTY);
        } finally {
            // Stops the answering thread even when the import throws, so no clicker outlives the
            // test.
            answerer.interrupt();
        }
        return documents;
    }

    @Test
    public void csvRowsBecomeNamedSequences() throws Exception {
        // The header row supplies the column names; the quoted field keeps its comma, and each
        // doubled quote inside quotes reads as one quote, so the second description is: says "hi".
        List<PluginDocument> documents = importSpreadsheet("seqs.csv",
                "Name,Sequence,Description\n" +
                "first,ACGTACGT,\"plain, with comma\"\n" +
                "second,GGCCAATT,\"says \"\"hi\"\"\"\n");
        assertEquals(2, documents.size());
        SequenceDocument first = (SequenceDocument) documents.get(0);
        SequenceDocument second = (SequenceDocument) documents.get(1);
        // Residues of A, C, G and T are expected to produce nucleotide sequences.
        assertTrue(first instanceof NucleotideSequenceDocument);
        assertEquals("first", first.getName());
        assertEquals("ACGTACGT", first.getSequenceString());
        assertEquals("plain, with comma", first.getDescription());
        assertEquals("second", second.getName());
        assertEquals("GGCCAATT", second.getSequenceString());
        assertEquals("says \"hi\"", second.getDescription());
    }

    @Test
    public void rowWithMissingValueIsRejected() throws Exception {
        try {
            // The header counts as row 1 and has 2 values; "first,ACGT" is row 2, and "second" is
            // row 3 with only 1 value, which the expected message reports.
            importSpreadsheet("ragged.csv", "Name,Sequence\nfirst,ACGT\nsecond\n");
            fail("a row with fewer values than the first row should fail the import");
        } catch (DocumentImportException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Row 3 had the wrong number of arguments, expected 2 but got 1"));
        }
    }
}
