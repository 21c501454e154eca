/*
 * Plugin entry point for primer and probe design. It exposes five annotation generators and one
 * document operation, each built with the same static parent action, and supplies the citation
 * panel shown in option dialogs. initialize records the guest data directory and prepares
 * restriction analysis; outside headless runs it also prepares the oligo search cache.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionAnalysisSetup;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.primerDesign.extension.AddExtensionGenerator;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOperation;
import com.nordedex.utilities.RuntimeEnvironment;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

public class PrimerDesignPlugin extends NordedexGeneiousPlugin {

    /**
     * Guest private data directory recorded in initialize; it stays null until the plugin is
     * initialized.
     */
    static File pluginDirectory;

    @Override
    public String getName() {
        return "Primer and Probe Design";
    }

    @Override
    public String getDescription() {
        return "Provides the ability to design and test primers and DNA probes";
    }

    @Override
    public String getVersion() {
        return "5.5.7";
    }


    @Override
    public void initialize(File applicationPrivateDataDirectory, File guestPrivateDataDirectory) {
        // The base initialization runs first, before this plugin's own setup.
        super.initialize(applicationPrivateDataDirectory, guestPrivateDataDirectory);
        pluginDirectory = guestPrivateDataDirectory;
        RestrictionAnalysisSetup.initialize();
        // The oligo search cache is fetched only when a display is available; headless runs skip
        // it.
        if(!RuntimeEnvironment.isHeadless()) {
            OligoSearchCacheHolder.getOligoSearchCache();
        }
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.57";
    }

    /**
     * Shared parent for every action this plugin registers: popup weight 0.24, shown in the main
     * toolbar, placed in the Tools menu at weight 0.14, pro-only, with a submenu divider at weight
     * 0.49.
     */
    private static GeneiousActionOptions primerActionOptions =
            new GeneiousActionOptions("Primers", "Design or Test PCR Primers and DNA Probes",
                    IconUtilities.getIcons("primers16.png", "primers24.png")).
                    setInPopupMenu(true, 0.24).setInMainToolbar(true, 0.24).
                    setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.14).
                    setProOnly(true).addSubmenuDivider(0.49);


    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each generator receives the same parent instance, which each of them uses to build its
        // own submenu entry.
        return new SequenceAnnotationGenerator[] {
                new PrimerDesignAnnotationGenerator(primerActionOptions),
                new PrimerTestAnnotationGenerator(primerActionOptions),
                new PrimerCharacteristicAnnotationGenerator(primerActionOptions),
                new ConverToOligo(primerActionOptions),
                new AddExtensionGenerator(primerActionOptions)
        };
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new ExtractPcrProductOperation(primerActionOptions),
        };
    }

    /**
     * Builds a read-only, transparent HTML pane that shows the citation in small gray italics. A
     * hyperlink listener is attached for the embedded link, and the 5 px bottom border spaces the
     * pane from what sits below it.
     */
    public static JComponent createCitationPanel() {
        String colouredText = "<font size=\"3\"><font color=\"gray\">";
        final String citation = "<html>"+ GuiUtilities.getHtmlHead() +
                "<center><i>" + colouredText + "Primer design uses Primer3. Please cite </font><a href=\"http://frodo.wi.mit.edu/\">Primer3</a>"+ colouredText +
                " if you publish results" +
                "</font></font></i></center></html>";

        JTextPane details = new JTextPane();
        details.setContentType("text/html");
        details.setEditable(false);
        details.setOpaque(false);
        details.addHyperlinkListener(new DefaultHyperlinkListener());
        details.setText(citation);
        details.setBorder(new EmptyBorder(0, 0, 5, 0));
        return details;
    }
}
