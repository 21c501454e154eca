package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.application.cli.GeneiousCli;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.standard.agents.AgentPlugin;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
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
        assertTrue(listed.contains("com.nordedex.plugins.local.LocalDatabasePlugin"));
    }

    @Test
    public void loadedAgentPluginOffersTheAgentsActionInTheViewMenu() {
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
    public void commandLineRefusesWithoutALicence() {
        try {
            GeneiousCli.runCli(new String[]{"cli", "-i", "Generate_Consensus", "in.fasta"});
            fail("ran without a licence");
        } catch (IllegalStateException e) {
            assertEquals("An active license is required for command line use.", e.getMessage());
        }
    }
}
