/*
 * Registers a plugin that offers BLAST searches against the COGs database, a viewer for the result
 * documents and a document type for them. Each getter returns a newly built array that the host
 * reads. A lookup helper fetches a separately registered BLAST service by name. Two parallel
 * tables group species codes under named taxonomic groups.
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

    /**
     * Looks up the service registered under "Custom BLAST" and casts it to c; a service of another
     * type throws ClassCastException, while a null lookup result comes back as null.
     */
    public static c getCustomBlastService() {
    	return (c) PluginUtilities.getGeneiousService("Custom BLAST");
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
    	super.initialize(pluginUserDirectory, pluginDirectory);
    }

    /**
     * Row i lists the species codes of the group named GROUP_NAMES[i], so both arrays must keep
     * the same nine-entry length and order; for example "Sce" sits in row 1, which pairs with
     * "Eukaryota".
     */
    final static String[][] SPECIES_CODES_BY_GROUP = {
		    {"Afu", "Hbs", "Mac", "Mth", "Mja", "Mka", "Tac", "Tvo", "Pho", "Pab", "Pya", "Sso", "Ape",},

		    {"Sce", "Spo", "Ecu",},

		    {"Aae", "Tma", "Syn",  "Nos", "Fnu", "Dra",},

		    {"Cgl", "Mtu", "MtC", "Mle",},

		    {"Cac", "Lla",  "Spy",  "Spn", "Sau", "Lin", "Bsu", "Bha", "Uur", "Mpu", "Mpn", "Mge",},

            {"Eco", "EcZ", "Ecs", "Ype", "Sty", "Buc", "Vch", "Pae", "Hin", "Pmu", "Xfa"},

            {"Nme", "NmA", "Rso", "Hpy", "jHp", "Cje",},

		    {"Atu", "Sme", "Bme", "Mlo", "Ccr", "Rpr", "Rco",},

			{"Ctr", "Cpn", "Tpa", "Bbu",},
    };
    final static String[] GROUP_NAMES = { "Archaea", "Eukaryota", "Bacteria", "Actinobacteria", "Gramplus", "gamma", "Proteobacteria", "alpha", "Chlam-Spir" };

	/**
     * @return a more human readable name for your plugin
     */
    public String getName() {
        return "COGs BLAST";
    }

    /**
     * @return an explanation of what your plugin does
     */
    public String getDescription() {
        return "BLAST your sequences against the COGs database.";
    }

    public String getVersion() {
        return "2027.0.0";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    /**
     * Every call builds a new CogsSuperService rather than reusing one instance.
     */
    public GeneiousService[] getServices(){
    	return new GeneiousService[] {
    		new CogsSuperService()
		};
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
            // Every call builds a new CogsInfoDocumentViewer.
            return new DocumentViewerFactory[] {
                    new CogsInfoDocumentViewer(),
            };
     }

    public DocumentType[] getDocumentTypes() {
            // Binds CogsInfoDocument to its display name and to the icon loaded from
            // cogsDocument.png.
            return new DocumentType[] {
                    new DocumentType("COGs Result Document", CogsInfoDocument.class, IconUtilities.getIcons("cogsDocument.png")),
            };
    }

	/**
     * @return The authors of your plugin
     */
    public String getAuthors() {
        return "Example Labs";
    }

    /**
     * @return help for your plugin, or null if there is none
     */
    public String getHelp() {
        return null;
    }

}
