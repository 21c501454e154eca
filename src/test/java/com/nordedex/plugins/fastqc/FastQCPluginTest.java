/*
 * Checks the FastQC plugin end to end on an in-memory read list. The first document operation runs
 * on the reads and returns the input document itself. The report is attached to that document as
 * additional XML under "fastQC". The test then turns that XML into standalone HTML and also opens
 * it in the first viewer factory. A second test builds a list without quality values and expects
 * the viewer to explain that no report exists. The texts helper flattens a Swing component tree
 * into strings, so the viewer's output can be searched without rendering it.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Runs the FastQC plugin's report operation with the installed FastQC (Debian package fastqc) and shows the report. */
public class FastQCPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        // Runs once before any test, because the plugin, the document utilities and the viewer
        // factories below all need the test platform to be set up first.
        TestGeneious.initialize();
    }

    /** A sequence list of 40 random 60-base reads with qualities 20..39. */
    private static AnnotatedPluginDocument readsWithQuality() {
        // The fixed seed gives the same bases and qualities on every run, so a report that differs
        // between runs points at the plugin rather than at the input.
        Random random = new Random(7);
        List<NucleotideSequenceDocument> reads = new ArrayList<NucleotideSequenceDocument>();
        for (int i = 0; i < 40; i++) {
            StringBuilder bases = new StringBuilder();
            int[] qualities = new int[60];
            for (int j = 0; j < 60; j++) {
                bases.append("ACGT".charAt(random.nextInt(4)));
                qualities[j] = 20 + random.nextInt(20);
            }
            // Only the per-base quality array and the length of 60 are given; the other two arrays
            // are null, so each read carries qualities and no trace.
            NucleotideGraph graph = DefaultNucleotideGraph.createNucleotideGraph(null, null, qualities, 60, 0);
            reads.add(new DefaultNucleotideGraphSequence("read" + i, "", bases, new Date(), graph));
        }
        DefaultSequenceListDocument list = DefaultSequenceListDocument.forNucleotideSequences(reads);
        // The list name matters: the report test later expects the HTML to mention "reads.fastq",
        // so this name is where that file name comes from.
        list.setName("reads");
        return DocumentUtilities.createAnnotatedPluginDocument(list);
    }

    /**
     * Walks the component tree depth first and appends the text of every text component and label,
     * in tree order, to the list passed in. A label is also a Container, so its children are
     * searched as well. The same list is returned so a caller can join it directly.
     */
    private static List<String> texts(Component component, List<String> into) {
        if (component instanceof JTextComponent) {
            into.add(((JTextComponent) component).getText());
        } else if (component instanceof JLabel) {
            into.add(((JLabel) component).getText());
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                texts(child, into);
            }
        }
        return into;
    }

    @Test
    public void reportOperationStoresFastQcReportThatTheViewerShows() throws Exception {
        AnnotatedPluginDocument reads = readsWithQuality();
        DocumentOperation operation = new FastQCPlugin().getDocumentOperations()[0];
        // Options are passed as null, so the operation has to run with its defaults.
        // ProgressListener.EMPTY means nothing reports progress.
        List<AnnotatedPluginDocument> results = operation.performOperation(new AnnotatedPluginDocument[]{reads}, ProgressListener.EMPTY, null);
        // The result must be exactly the input document, in a one-element list. The report is
        // stored on the reads rather than returned as a new document.
        assertEquals(Collections.singletonList(reads), results);

        // The report has to be readable from the document's additional XML under the key "fastQC"
        // after the operation returns; the viewer below reads it from there.
        Element report = reads.getAdditionalXml("fastQC", false);
        assertNotNull(report);
        // Builds HTML straight from the stored element, apart from any viewer. The two section and
        // file-name checks show the XML holds the full FastQC output.
        String html = new FastQcReportHtml().buildStandaloneHtml(report);
        assertTrue(html.contains("Per base sequence quality"));
        assertTrue(html.contains("reads.fastq"));

        // A fresh plugin instance is used, so the viewer can only find the report through the
        // document and not through state left in the first plugin object.
        DocumentViewer viewer = new FastQCPlugin().getDocumentViewerFactories()[0].createViewer(new AnnotatedPluginDocument[]{reads});
        JComponent component = viewer.getComponent();
        assertNotNull(component);
        // "Basic Statistics" must appear somewhere in the viewer's labels or text components,
        // which shows the stored report, not only an error message, reached the screen.
        assertTrue(String.join("\n", texts(component, new ArrayList<String>())).contains("Basic Statistics"));
    }

    @Test
    public void viewerExplainsThatReadsWithoutQualityGetNoReport() throws Exception {
        List<NucleotideSequenceDocument> sequences = new ArrayList<NucleotideSequenceDocument>();
        // Plain nucleotide sequences have no quality values, unlike the graph sequences built by
        // readsWithQuality.
        sequences.add(new DefaultNucleotideSequence("one", "ACGTACGTAC"));
        sequences.add(new DefaultNucleotideSequence("two", "GGCCGGCCAA"));
        AnnotatedPluginDocument list = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(sequences));

        DocumentViewer viewer = new FastQCPlugin().getDocumentViewerFactories()[0].createViewer(new AnnotatedPluginDocument[]{list});
        String shown = String.join("\n", texts(viewer.getComponent(), new ArrayList<String>()));
        // The collected text is passed as the failure message, so a failing run shows what the
        // viewer displayed instead.
        assertTrue(shown, shown.contains("None of the reads in this list have quality information."));
    }
}
