/*
 * Registers a COGs BLAST plugin with the host. It supplies one service, one document viewer and
 * one document type for COGs result documents. It also holds static tables that pair COG organism
 * codes with group names. Other code can reach the registered "Custom BLAST" service through a
 * static lookup.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.plugins.HasDatabases;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.io.File;

public class UniversalityPlugin extends NordedexGeneiousPlugin {
    /**
     * Looks the service up by its registered name and casts it to HasDatabases, so the cast throws
     * ClassCastException if the service found under that name does not implement that interface.
     */
    public static HasDatabases getCustomBlastService() {
        return (HasDatabases) PluginUtilities.getGeneiousService("Custom BLAST");
    }

    @Override
    public void initialize(File pluginDir, File dataDir) {
        super.initialize(pluginDir, dataDir);
    }

    // COG organism codes per group; each row matches the entry at the same index in GROUP_NAMES
    static final String[][] ORGANISM_CODES_BY_GROUP = {
            {"Afu", "Hbs", "Mac", "Mth", "Mja", "Mka", "Tac", "Tvo", "Pho", "Pab", "Pya", "Sso", "Ape"},
            {"Sce", "Spo", "Ecu"},
            {"Aae", "Tma", "Syn", "Nos", "Fnu", "Dra"},
            {"Cgl", "Mtu", "MtC", "Mle"},
            {"Cac", "Lla", "Spy", "Spn", "Sau", "Lin", "Bsu", "Bha", "Uur", "Mpu", "Mpn", "Mge"},
            {"Eco", "EcZ", "Ecs", "Ype", "Sty", "Buc", "Vch", "Pae", "Hin", "Pmu", "Xfa"},
            {"Nme", "NmA", "Rso", "Hpy", "jHp", "Cje"},
            {"Atu", "Sme", "Bme", "Mlo", "Ccr", "Rpr", "Rco"},
            {"Ctr", "Cpn", "Tpa", "Bbu"}};

    /**
     * There are nine names, one for each of the nine rows in ORGANISM_CODES_BY_GROUP, so index 0
     * pairs "Archaea" with the row starting "Afu".
     */
    static final String[] GROUP_NAMES = {"Archaea", "Eukaryota", "Bacteria", "Actinobacteria", "Gramplus", "gamma", "Proteobacteria", "alpha", "Chlam-Spir"};

    public String getName() {
        return "COGs BLAST";
    }

    public String getDescription() {
        return "BLAST your sequences against the COGs database.";
    }

    public String getVersion() {
        return "4.6.5";
    }

    /**
     * The maximum is given as a plain major number (4), while the minimum below is a string that
     * carries a minor part ("4.6").
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    /**
     * Each call builds a new CogsSuperService instance, and the same holds for the viewer and
     * document-type arrays below.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new CogsSuperService()};
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new CogsInfoDocumentViewer()};
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{new DocumentType("COGs Result Document", com.nordedex.plugins.universality.CogsInfoDocument.class, IconUtilities.getIcons("cogsDocument.png"))};
    }
}
