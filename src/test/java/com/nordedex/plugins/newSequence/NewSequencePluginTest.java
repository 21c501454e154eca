/*
 * Drives the New Sequence action. The action opens the dialog, which the test finds among the
 * visible windows on the event thread before calling createNewSequence directly. The new document
 * is then found by its default name in the default local destination, which checks the residues,
 * the circular flag, the description and the organism field.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import java.awt.Window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class NewSequencePluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Runs with an empty selection. Scanning windows inside invokeAndWait also waits for events
     * queued earlier; the last visible matching window wins, and the result is null if none is
     * visible.
     */
    private static NewSequencePlugin.NewSequenceDialog openDialog(NewSequencePlugin plugin) throws Exception {
        plugin.getDocumentActions()[0].actionPerformed(new AnnotatedPluginDocument[0]);
        final NewSequencePlugin.NewSequenceDialog[] dialog = new NewSequencePlugin.NewSequenceDialog[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window window : Window.getWindows()) {
                    if (window instanceof NewSequencePlugin.NewSequenceDialog && window.isVisible()) {
                        dialog[0] = (NewSequencePlugin.NewSequenceDialog) window;
                    }
                }
            }
        });
        return dialog[0];
    }

    @Test
    public void actionOpensTheDialogWhichCreatesACircularSequence() throws Exception {
        NewSequencePlugin.NewSequenceDialog dialog = openDialog(new NewSequencePlugin());
        assertNotNull("the New Sequence dialog is shown", dialog);
        assertEquals("New Sequence", dialog.getTitle());
        JCheckBox circular = new JCheckBox("Circular", true);
        // The ticked check box makes the sequence circular, which isCircular checks below. The
        // created document gets the default name "New nucleotide sequence", which the lookup
        // searches for.
        dialog.createNewSequence(NewSequencePlugin.NewSequenceType.Nucleotide, new StringBuilder("ACGTACGGTA"), "", "", circular, "E. coli", ProgressListener.EMPTY);
        dialog.dispose();

        AnnotatedPluginDocument created = null;
        // Browses every document in the default destination and keeps the last one with the
        // default name, then reads the organism from the annotated field rather than from the
        // sequence.
        for (AnnotatedPluginDocument document : ClipboardAccess.getDefaultDestination().retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY)) {
            if (document.getName().equals("New nucleotide sequence")) {
                created = document;
            }
        }
        assertNotNull("the new sequence is saved to the local database", created);
        NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) created.getDocument();
        assertEquals("ACGTACGGTA", sequence.getSequenceString());
        assertTrue(sequence.isCircular());
        assertEquals("A new nucleotide sequence entered manually", sequence.getDescription());
        assertEquals("E. coli", created.getFieldValue(DocumentField.ORGANISM_FIELD));
    }
}
