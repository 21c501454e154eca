/*
 * Runs against a started test program, set up once per class by TestGeneious.initialize, and
 * checks the start-up wiring. Every non-comment line of the plugin class list must name a class
 * that builds with its no-argument constructor and reports a name, version and authors. The loaded
 * agents plugin must put its first action under the View menu. A FASTA file imported through
 * PluginUtilities must become one sequence list. The command line must stop when there is no
 * licence.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.application.cli.GeneiousCli;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.standard.agents.AgentPlugin;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StartAndCommandLineTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    @Test
    public void everyClassInTheStartListIsAPluginThatTheManagerAccepts() throws Exception {
        Set<String> listed = new HashSet<>();
        // The list is read as a class-path resource located relative to PluginManager. Each line
        // that does not start with "#" is taken whole as a fully qualified class name. The line
        // itself is the assertion message, so a failure names the class.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PluginManager.class.getResourceAsStream("/plugin-classes.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("#")) {
                    GeneiousPlugin plugin = (GeneiousPlugin) Class.forName(line).getDeclaredConstructor().newInstance();
                    assertTrue(line, plugin.getName() != null && plugin.getVersion() != null && plugin.getAuthors() != null);
                    listed.add(line);
                }
            }
        }
        // Besides every entry being valid, the list must include the local database plugin.
        assertTrue(listed.contains("com.nordedex.plugins.local.LocalDatabasePlugin"));
    }

    @Test
    public void loadedAgentPluginOffersTheAgentsActionInTheViewMenu() {
        // The loop returns at the first AgentPlugin it finds, so only that plugin's first document
        // action is checked. Reaching the end of the loop means no such plugin is loaded.
        for (GeneiousPlugin plugin : PluginManager.getLoadedPlugins()) {
            if (plugin instanceof AgentPlugin) {
                GeneiousActionOptions options = plugin.getDocumentActions()[0].getActionOptions();
                assertEquals("Agents", options.getName());
                assertEquals(GeneiousActionOptions.MainMenu.View, options.getMainMenuLocation());
                return;
            }
        }
        fail("the agents plugin is not loaded");
    }

    @Test
    public void fastaFileImportsThroughTheProgramsOwnImportPath() throws Exception {
        File file = File.createTempFile("two", ".fasta");
        file.deleteOnExit();
        Files.write(file.toPath(), ">first\nACGTACGT\n>second\nGGCCA\n".getBytes(StandardCharsets.UTF_8));
        List<AnnotatedPluginDocument> documents = PluginUtilities.importDocuments(file, ProgressListener.EMPTY);
        // Two FASTA records, of eight and five bases, are expected back as one document that holds
        // both nucleotide sequences in file order.
        assertEquals(1, documents.size());
        SequenceListDocument list = (SequenceListDocument) documents.get(0).getDocument();
        assertEquals(2, list.getNucleotideSequences().size());
        assertEquals("ACGTACGT", list.getNucleotideSequences().get(0).getSequenceString());
    }

    @Test
    public void commandLineRefusesWithoutALicence() {
        try {
            // The arguments name an operation and an input file. The test expects
            // IllegalStateException with this exact licence message, and any other outcome fails.
            GeneiousCli.runCli(new String[]{"cli", "-i", "Generate_Consensus", "in.fasta"});
            fail("ran without a licence");
        } catch (IllegalStateException e) {
            assertEquals("An active license is required for command line use.", e.getMessage());
        }
    }
}
