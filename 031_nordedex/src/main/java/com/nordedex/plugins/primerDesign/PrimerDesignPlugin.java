/*
 * Registers the primer and probe design plugin. It reports its name, description, version and
 * supported API range, keeps the plugin data directory, and supplies three annotation generators.
 * All three generators receive one shared "Primers" action, so their own entries appear as submenu
 * items under that single popup, toolbar and Tools menu entry, which is marked pro only.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.io.File;

public class PrimerDesignPlugin extends NordedexGeneiousPlugin {

    /**
     * Static and package-visible so other classes in this package can reach the data directory. It
     * stays null until initialize runs.
     */
    static File pluginDataDirectory;

    public String getName() {
        return "Primer and Probe Design";
    }

    public String getDescription() {
        return "Provides the ability to design and test primers and DNA probes";
    }

    public String getVersion() {
        return "4.6.5";
    }

    public void initialize(File applicationDataDirectory, File pluginDataDirectory) {
        // Superclass initialization runs first, and then the directory is kept for this package.
        super.initialize(applicationDataDirectory, pluginDataDirectory);
        PrimerDesignPlugin.pluginDataDirectory = pluginDataDirectory;
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Chained setters place the shared parent entry in the popup menu, the main toolbar and
        // the Tools main menu, and mark it pro only.
        GeneiousActionOptions options = new GeneiousActionOptions("Primers", "Design or Test PCR Primers and DNA Probes", IconUtilities.getIcons("primer16.png", "primer24.png"))
                .setInPopupMenu(true, 0.24).setInMainToolbar(true, 0.24).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.14).setProOnly(true);
        return new SequenceAnnotationGenerator[]{
                new PrimerDesignAnnotationGenerator(options),
                new PrimerTestAnnotationGenerator(options),
                new PrimerCharacteristicAnnotationGenerator(options)
        };


    }

}
