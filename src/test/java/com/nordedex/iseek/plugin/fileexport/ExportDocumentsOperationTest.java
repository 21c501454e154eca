/*
 * Against a started test program, checks that the export operations can be looked up by unique id,
 * and that Export Consensus, which in turn drives the export operation, writes a FASTA file. The
 * second test runs the operation on the test thread while a daemon thread plays the user. Every
 * 200 ms that thread moves to the Swing event thread, finds each showing dialog, and either fills
 * in the file chooser or clicks the default button. It records the dialogs it answered in a shared
 * list, which the assertions read after the thread is interrupted.
 */
package com.nordedex.iseek.plugin.fileexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.exportConsensus.ExportConsensusPlugin;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The program's export operations are registered with the first file exporter, so operations that look them up by
 * id (Export Consensus, the parent/descendant viewer's export) find them.
 */
public class ExportDocumentsOperationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    @Test
    public void exportOperationsAreFoundByUniqueId() {
        DocumentOperation export = PluginUtilities.getDocumentOperation("ExportDocuments");
        assertNotNull(export);
        assertEquals("ExportDocuments", export.getUniqueId());
        assertTrue(export.getSelectionSignatures().length > 0);
        // The variant that also exports related documents must be registered under its own id as
        // well.
        assertNotNull(PluginUtilities.getDocumentOperation("ExportDocumentsWithRelations"));
    }

    /**
     * Export Consensus makes the consensus, then runs "ExportDocuments": its save dialog is answered with a FASTA file,
     * and the data-loss warning and the FASTA options are accepted.
     */
    @Test
    public void exportConsensusWritesTheConsensusFile() throws Exception {
        File file = new File(folder.getRoot(), "consensus.fasta");
        DocumentOperation operation = new ExportConsensusPlugin().getDocumentOperations()[0];
        // The alignment holds two identical "ACGT" reads, so the consensus, and therefore the
        // written FASTA text, should contain "ACGT".
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument("aln",
                new DefaultNucleotideSequence("a", "ACGT"), new DefaultNucleotideSequence("b", "ACGT")))};
        Options options = operation.getOptions(documents);
        // Each entry is a dialog title followed by the choice made, so a failure message shows
        // which dialogs appeared and how each was answered.
        List<String> answered = new ArrayList<String>();
        // The answering thread must already be running before performOperation, which is expected
        // to show dialogs while it runs.
        Thread user = answerDialogs(file, answered);
        try {
            List<AnnotatedPluginDocument> result = operation.performOperation(documents, ProgressListener.EMPTY, options);
            // The operation is expected to write the file itself and return no new documents.
            assertTrue(result.isEmpty());
        } finally {
            // Interrupting in finally ends the polling loop even when the operation throws.
            // Because the thread is a daemon, it also cannot keep the JVM alive.
            user.interrupt();
        }
        // This entry shows that the FASTA filter was found and selected in the dialog titled
        // "Select Export Location".
        assertTrue(answered.toString(), answered.contains("Select Export Location: FASTA (*.fasta)"));
        assertTrue("no file written; dialogs answered: " + answered, file.isFile());
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith(">"));
        assertTrue(text, text.contains("ACGT"));
        // Once the export has finished, no leftover ".part" file should sit beside the result.
        assertFalse(new File(folder.getRoot(), "consensus.fasta.part").exists());
    }

    /**
     * Plays the user: in the export file chooser picks the FASTA type and the given file; in any other dialog presses
     * its default button (the missing-image notices of a test run are left alone).
     */
    private static Thread answerDialogs(final File file, final List<String> answered) {
        // The thread polls instead of listening for windows. Each pass sleeps 200 ms, then scans
        // for dialogs on the event thread through invokeAndWait. Swing components are therefore
        // touched only there, and the next pass cannot start until this one ends.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        Thread.sleep(200);
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                // Every showing JDialog is checked on every pass, so a dialog that
                                // is still open on the next pass is answered again.
                                for (Window window : Window.getWindows()) {
                                    if (window instanceof JDialog && window.isShowing()) {
                                        answer((JDialog) window, file, answered);
                                    }
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // the operation has finished
                } catch (Exception e) {
                    // Any other failure, such as an exception thrown inside the Swing task, ends
                    // the thread with an unchecked exception. The test then sees it only as
                    // missing answers or a missing file.
                    throw new RuntimeException(e);
                }
            }
        }, "export dialog answers");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void answer(JDialog dialog, File file, List<String> answered) {
        // A file chooser takes priority over the default button. The search walks the whole
        // component tree, so a chooser nested in panels is still found.
        JFileChooser chooser = find(dialog, JFileChooser.class);
        if (chooser != null) {
            // Every filter is checked, and the last one whose description starts with "FASTA (" is
            // kept. If none matches, the current filter stays, and the recorded description shows
            // which one that was.
            for (FileFilter filter : chooser.getChoosableFileFilters()) {
                if (filter.getDescription().startsWith("FASTA (")) {
                    chooser.setFileFilter(filter);
                }
            }
            answered.add(dialog.getTitle() + ": " + chooser.getFileFilter().getDescription());
            chooser.setSelectedFile(file);
            // Approving after setting the selected file acts like pressing the chooser's approve
            // button with that file.
            chooser.approveSelection();
            return;
        }
        JButton button = dialog.getRootPane().getDefaultButton();
        // Dialogs without a default button are left open, and so are "Missing Image" notices. Only
        // the remaining dialogs are clicked and recorded.
        if (button != null && !"Missing Image".equals(dialog.getTitle())) {
            answered.add(dialog.getTitle() + ": " + button.getText());
            button.doClick();
        }
    }

    /**
     * Searches depth first and returns the first match, testing the component itself before its
     * children. Returns null when nothing in the tree matches.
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
}
