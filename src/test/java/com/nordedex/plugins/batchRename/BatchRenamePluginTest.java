/*
 * Drives the batch rename operation end to end, including its confirmation dialog, by running a
 * background thread that clicks a named button in any showing dialog. Each test builds sequence
 * documents with a name and a description, and sets the prepend options when a prefix is given. It
 * then runs the operation while the answering thread is active; the thread is interrupted in
 * finally once the operation returns. Results are read back as document names: duplicate
 * descriptions get numbers, an alignment's referenced sequences are renamed but the alignment is
 * not, and cancelling leaves the names alone.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class BatchRenamePluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static AnnotatedPluginDocument sequence(String name, String description, String residues) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, description, residues, new Date()));
    }

    /**
     * Depth-first search of the component tree for the first button whose text equals the given
     * text exactly; returns null if none matches.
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

    /** Answers each confirmation dialog the operation shows with the given button, as a user would. */
    private static Thread answerDialogs(final String button) {
        Thread answerer = new Thread(new Runnable() {
            public void run() {
                // Polls every 50 ms until interrupted; an interrupt during sleep or invokeAndWait
                // ends the thread through the InterruptedException branch, while any other failure
                // is rethrown and also ends it.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(50);
                        // The window scan and the click run on the event thread, where Swing
                        // components are meant to be touched.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                for (Window window : Window.getWindows()) {
                                    if (window instanceof JDialog && window.isShowing()) {
                                        AbstractButton found = findButton(window, button);
                                        if (found != null) {
                                            // Every showing dialog with a matching button is
                                            // answered on each pass, so repeated confirmations are
                                            // also answered.
                                            found.doClick();
                                        }
                                    }
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if it is somehow not interrupted.
        answerer.setDaemon(true);
        answerer.start();
        return answerer;
    }

    private static void rename(String answer, AnnotatedPluginDocument[] documents, String prefix) throws Exception {
        DocumentOperation operation = new BatchRenamePlugin().getDocumentOperations()[0];
        Options options = operation.getOptions(documents);
        // With no prefix the prepend options keep their defaults.
        if (prefix != null) {
            options.setValue("prepend", true);
            options.setValue("prependText", prefix);
        }
        // The answerer starts before performOperation, because the operation may wait on its
        // dialog until a button is clicked.
        Thread answerer = answerDialogs(answer);
        try {
            operation.performOperation(documents, ProgressListener.EMPTY, options);
        } finally {
            // Stops the polling even when the operation throws.
            answerer.interrupt();
        }
    }

    private static List<String> names(AnnotatedPluginDocument[] documents) {
        List<String> names = new ArrayList<String>();
        for (AnnotatedPluginDocument document : documents) {
            names.add(document.getName());
        }
        return names;
    }

    @Test
    public void documentsAreRenamedFromTheirDescriptionWithUniqueNumbers() throws Exception {
        AnnotatedPluginDocument[] documents = {sequence("s1", "alpha", "ACGT"), sequence("s2", "alpha", "ACGA"), sequence("s3", "beta", "ACGG")};
        rename("Continue", documents, "x_");
        // Two documents share the description alpha, so they get 1 and 2 in input order; beta is
        // unique and gets no number; all three get the x_ prefix.
        assertEquals(java.util.Arrays.asList("x_alpha 1", "x_alpha 2", "x_beta"), names(documents));
    }

    @Test
    public void sequencesReferencedByAnAlignmentAreRenamed() throws Exception {
        AnnotatedPluginDocument[] sequences = {sequence("s1", "one", "ACGT"), sequence("s2", "two", "ACT")};
        SequenceDocument[] unaligned = {(SequenceDocument) sequences[0].getDocument(), (SequenceDocument) sequences[1].getDocument()};
        // The alignment refers back to the two sequence documents, and only the alignment is
        // passed to the operation.
        AnnotatedPluginDocument alignment = DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultAlignmentDocument(unaligned, sequences, new CharSequence[]{"ACGT", "AC-T"}, null, null, "aln"));
        rename("Continue", new AnnotatedPluginDocument[]{alignment}, null);
        assertEquals(java.util.Arrays.asList("one", "two"), names(sequences));
        assertEquals("aln", alignment.getName());
    }

    @Test
    public void cancellingTheConfirmationKeepsTheNames() throws Exception {
        AnnotatedPluginDocument[] documents = {sequence("s1", "alpha", "ACGT")};
        rename("Cancel", documents, null);
        // Clicking Cancel leaves s1 as it was instead of renaming it to alpha.
        assertEquals(java.util.Arrays.asList("s1"), names(documents));
    }
}
