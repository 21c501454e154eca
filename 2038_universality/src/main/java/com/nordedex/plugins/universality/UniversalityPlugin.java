/*
 * Registers the COGs BLAST plugin with Geneious: one service, one document viewer factory and the
 * CogsInfoDocument type. It also holds the species-group tables that Cog and its renderers index
 * by a group number.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.plugins.g;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.io.File;

public class UniversalityPlugin extends NordedexGeneiousPlugin {

    public static final String COGS_LOCATION_KEY = "cogslocation";

    /**
     * Looks the service up by its registered name and casts the result; a missing service yields
     * null, and a service of another type throws ClassCastException.
     */
    public static g getCustomBlastService() {
        return (g) PluginUtilities.getGeneiousService("Custom BLAST");
    }


    /**
     * Adds nothing beyond the superclass initialization.
     */
    @Override
    public void initialize(File pluginDirectory, File userDirectory) {
        super.initialize(pluginDirectory, userDirectory);
    }

    /**
     * Row i lists the species codes of group i and must line up with GROUP_NAMES[i]. A Cog whose
     * group is 1 bolds Sce, Spo and Ecu and is labelled Eukaryota. There are nine rows, so valid
     * group indexes are 0 to 8.
     */
    static final String[][] GROUP_SPECIES = new String[][]{
            new String[]{"Afu", "Hbs", "Mac", "Mth", "Mja", "Mka", "Tac", "Tvo", "Pho", "Pab", "Pya", "Sso", "Ape"},//Archaea
            new String[]{"Sce", "Spo", "Ecu"},//Eukaryota
            new String[]{"Aae", "Tma", "Syn", "Nos", "Fnu", "Dra"},//species 3 - Bacteria
            new String[]{"Cgl", "Mtu", "MtC", "Mle"},//species 4 - Actinobacteria
            new String[]{"Cac", "Lla", "Spy", "Spn", "Sau", "Lin", "Bsu", "Bha", "Uur", "Mpu", "Mpn", "Mge"},//species 5 - Gramplus
            new String[]{"Eco", "EcZ", "Ecs", "Ype", "Sty", "Buc", "Vch", "Pae", "Hin", "Pmu", "Xfa"},//species 6 -gamma
            new String[]{"Nme", "NmA", "Rso", "Hpy", "jHp", "Cje"},//species 7 Proteobacteria
            new String[]{"Atu", "Sme", "Bme", "Mlo", "Ccr", "Rpr", "Rco"},//Alpha
            new String[]{"Ctr", "Cpn", "Tpa", "Bbu"}//species 9 chlam-spir
    };

    /**
     * Display names, parallel by index to GROUP_SPECIES, so both arrays must keep the same length
     * and order.
     */
    static final String[] GROUP_NAMES = {
            "Archaea",
            "Eukaryota",
            "Bacteria",
            "Actinobacteria",
            "Gramplus",
            "gamma",
            "Proteobacteria",
            "alpha",
            "Chlam-Spir"
    };

    public String getName() {
        return "COGs BLAST";
    }

    public String getDescription() {
        return "BLAST your sequences against the COGs database.";
    }

    public String getVersion() {
        return "6.0.6";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.606";
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new CogsSuperService()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new CogsInfoDocumentViewer()};
    }

    /**
     * Links the CogsInfoDocument class to the result document type and its icon file.
     */
    @Override
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[] {
                new DocumentType("COGs Result Document", CogsInfoDocument.class, IconUtilities.getIcons("cogsDocument.png"))
        };
    }
}
