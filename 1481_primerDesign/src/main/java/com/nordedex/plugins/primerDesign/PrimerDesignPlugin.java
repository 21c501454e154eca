/*
 * Registers a plugin with the host application: it reports its name, description, version and API
 * range, and gives the host six sequence annotation generators and three document operations. Most
 * of these share one static action-options object, so they appear under a single "Primers" entry
 * in the popup menu, the main toolbar and the Tools menu. Initialization starts a background
 * thread after the superclass setup. A static helper builds an HTML citation pane.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.primerDesign.extension.AddExtensionGenerator;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOperation;
import com.nordedex.plugins.primerDesign.testing.TestingAnnotationGenerator;
import com.nordedex.utilities.ae;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

/**
 * This is the entry point for the PrimerDesign plugin.
 */
public class PrimerDesignPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Primer and Probe Design";
    }

    public String getDescription() {
        return "Provides the ability to design and test primers and DNA probes";
    }

    public String getVersion() {
        return "9.1.8";
    }

    @Override
    public void initialize(File pluginFile, File extractedFolder) {
        // The superclass setup runs first, so it finishes before the background thread starts. The
        // thread is never joined, so initialize returns before that thread's work is done.
        super.initialize(pluginFile, extractedFolder);
        // Initialization runs on a separate thread so it doesn't block the caller.
        new Thread("PrimerDesignInitialization") {
            @Override
            public void run() {
                com.nordedex.geneious.common.restrictionAnalysis.g.a();
                // E.a() runs only when ae.a() returns false, and only after g.a() has returned on
                // the same thread.
                if(!ae.a()) {
                    E.a();
                }
            }
        }.start();
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    /**
     * Built once when the class loads. It is shared by every generator and operation that receives
     * it below, so they are grouped together under the same Primers entry.
     */
    private static final GeneiousActionOptions actionOptions = (new GeneiousActionOptions("Primers", "Design or Test PCR Primers and DNA Probes",
            IconUtilities.getIcons("primers16.png", "primers24.png")))
            .setInPopupMenu(true, 0.24).setInMainToolbar(true, 0.24)
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.14)
            .setProOnly(true).addSubmenuDivider(0.49);

    /**
     * Two CharacteristicsAnnotationGenerator instances are returned: one with the shared options
     * and one constructed without them. MapPrimersAnnotationGenerator also takes no options.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
                new DesignAnnotationGenerator(actionOptions),
                new TestingAnnotationGenerator(actionOptions),
                new CharacteristicsAnnotationGenerator(actionOptions),
                new CharacteristicsAnnotationGenerator(),
                new AddExtensionGenerator(actionOptions),
                new MapPrimersAnnotationGenerator()
        };
    }

    /**
     * NewOligoOperation is the only operation here that is built without the shared options.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new ExtractPcrProductOperation(actionOptions),
                new ConvertToOligo(actionOptions),
                new NewOligoOperation()
        };
    }

    public static JComponent a() {
        // Prefix for small grey text, placed before both text runs of the citation.
        String spanFontSize = "<font size=\"3\"><font color=\"gray\">";
        JTextPane primer3Citation = GTextPane.createHtmlPane("<center><i>" + spanFontSize + "Primer design uses Primer3 2.3.4. " +
                "Please cite </font>" +
                "<a href=\"http://primer3.sourceforge.net/releases.php/\">Primer3</a>" +
                spanFontSize + " if you publish results" + "</font>" + "</font></i></center>");
        // Pads only the bottom edge, with five pixels of empty space below the pane.
        primer3Citation.setBorder(new EmptyBorder(0,0,5,0));
        return primer3Citation;
    }
}
