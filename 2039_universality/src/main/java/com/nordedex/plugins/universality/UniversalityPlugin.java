/*
 * Plugin entry point: provides one COGs database service, one result viewer and one result
 * document type, and holds the species group tables that Cog and its HTML output index by group
 * number. getCustomBlastService looks up the service registered as Custom BLAST, which
 * CogsDatabase uses for its data directory and readiness check.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.plugins.c;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.io.File;

public class UniversalityPlugin extends GeneiousPlugin {
    public static final String COGS_LOCATION_KEY = "cogslocation";

    public static c getCustomBlastService() {
        // The lookup result is cast to c; CogsDatabase treats a null return as the service being
        // absent.
        return (c)PluginUtilities.getGeneiousService("Custom BLAST");
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
    }

    /**
     * Row i lists the species keys of group i and lines up with GROUP_NAMES[i], so the nine rows
     * and nine names must stay in the same order. For example, Cog.findGroup on a hit filed under
     * Sce finds that key in row 1 and returns 1, which GROUP_NAMES shows as Eukaryota.
     */
    final static String[][] GROUP_MEMBERS = new String[][]{
            {
                "Afu", "Hbs", "Mac", "Mth", "Mja", "Mka", "Tac", "Tvo", "Pho", "Pab", "Pya", "Sso", "Ape"
            },{
                "Sce", "Spo", "Ecu"
            },{
                "Aae", "Tma", "Syn", "Nos", "Fnu", "Dra"
            },{
                "Cgl", "Mtu", "MtC", "Mle"
            },{
                "Cac", "Lla", "Spy", "Spn", "Sau", "Lin", "Bsu", "Bha", "Uur", "Mpu", "Mpn", "Mge"
            },{
                "Eco", "EcZ", "Ecs", "Ype", "Sty", "Buc", "Vch", "Pae", "Hin", "Pmu", "Xfa"
            },{
                "Nme", "NmA", "Rso", "Hpy", "jHp", "Cje"
            },{
                "Atu", "Sme", "Bme", "Mlo", "Ccr", "Rpr", "Rco"
            },{
                "Ctr", "Cpn", "Tpa", "Bbu"
    }};

    final static String[] GROUP_NAMES = {"Archaea", "Eukaryota", "Bacteria", "Actinobacteria", "Gramplus", "gamma", "Proteobacteria", "alpha", "Chlam-Spir"};

    @Override
    public String getName() {
        return "COGs BLAST";
    }

    public String getDescription() {
        return "BLAST your sequences against the COGs database.";
    }

    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    /**
     * Each call builds a new service instance.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[]{
            new CogsSuperService(),
        };
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
            new CogsInfoDocumentViewer(),
        };
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
            new DocumentType("COGs Result Document", CogsInfoDocument.class, IconUtilities.getIcons("cogsDocument.png"))
        };
    }

    public String getAuthors() {
        return "Nordedex";
    }

    public String getHelp() {
        return null;
    }
}
