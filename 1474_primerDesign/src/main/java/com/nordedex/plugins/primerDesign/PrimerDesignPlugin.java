/*
 * Plugin entry point for primer and probe design: it supplies the name, description, version and
 * supported API range. It also creates the sequence annotation generators and the document
 * operation. initialize stores the plugin directory in a static field and sets up restriction
 * analysis, and it runs the primer design initializer only when the environment check fails. Every
 * generator and operation receives the same static GeneiousActionOptions, so they all appear under
 * a single "Primers" action in the popup menu, main toolbar and Tools menu.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionAnalysisInitializer;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.primerDesign.extension.AddExtensionGenerator;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOperation;
import com.nordedex.utilities.EnvironmentCheck;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

public class PrimerDesignPlugin extends NordedexGeneiousPlugin {
    /**
     * Null until initialize runs; shared by the whole class because it is static.
     */
    static File pluginDirectory;

    public String getName() {
        return "Primer and Probe Design";
    }

    public String getDescription() {
        return "Provides the ability to design and test primers and DNA probes";
    }


    public String getVersion() {
        return "5.5.4";
    }


    @Override
    public void initialize(File pluginFile, File pluginDirectory) {
        // The superclass runs first so its own setup is done before the static directory is
        // recorded.
        super.initialize(pluginFile, pluginDirectory);
        PrimerDesignPlugin.pluginDirectory = pluginDirectory;

        RestrictionAnalysisInitializer.initialize();
        // PrimerDesignInitializer runs only when EnvironmentCheck.passes() returns false.
        if (!EnvironmentCheck.passes()) PrimerDesignInitializer.initialize();
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }



    /**
     * A single instance is shared by every generator and operation, so all of them group under the
     * same Primers entry; it is marked pro-only.
     */
    private static GeneiousActionOptions primerActionOptions = new GeneiousActionOptions("Primers", "Design or Test PCR Primers and DNA Probes", IconUtilities.getIcons("primers16.png", "primers24.png")).
            setInPopupMenu(true, 0.24).
            setInMainToolbar(true, 0.24).
            setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.14).
            setProOnly(true).
            addSubmenuDivider(0.49);

    /**
     * Fresh generator instances are built on each call; the array order is design, test,
     * characterise, convert to oligo, add extension.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        SequenceAnnotationGenerator designAnnotationGenerator = new PrimerDesignAnnotationGenerator(primerActionOptions);
        SequenceAnnotationGenerator testAnnotationGenerator = new PrimerTestAnnotationGenerator(primerActionOptions);
        SequenceAnnotationGenerator characterisePrimersGenerator = new PrimerCharacteristicAnnotationGenerator(primerActionOptions);
        SequenceAnnotationGenerator makeOligoGenerator = new ConverToOligo(primerActionOptions);
        SequenceAnnotationGenerator makeExtensionGenerator  = new AddExtensionGenerator(primerActionOptions);
        return new SequenceAnnotationGenerator[] {designAnnotationGenerator,  testAnnotationGenerator, characterisePrimersGenerator, makeOligoGenerator, makeExtensionGenerator};
    }

    public DocumentOperation[] getDocumentOperations() {
        DocumentOperation extractSequenceOperation = new ExtractPcrProductOperation(primerActionOptions);

        return new DocumentOperation[]{extractSequenceOperation};
    }


    /**
     * Builds a non-editable, transparent HTML pane that greys out the Primer3 citation text.
     * DefaultHyperlinkListener handles clicks on the link, and there is a 5-pixel bottom margin.
     */
    public static JComponent createCitationPanel() {
        String hrefOpen = "<font size=\"3\"><font color=\"gray\">";
        String primer3Refs = "<html>" + GuiUtilities.getHtmlHead() +
                "<center><i>" + hrefOpen + "Primer design uses Primer3." +
                " Please cite </font><a href=\"http://frodo.wi.mit.edu/\">Primer3</a>" + hrefOpen +
                " if you publish results" + "</font></font></i></center>" +
                  "</html>";
        JTextPane html = new JTextPane();
        html.setContentType("text/html");
        html.setEditable(false);
        html.setOpaque(false);
        html.addHyperlinkListener(new DefaultHyperlinkListener());
        html.setText(primer3Refs);
        html.setBorder(new EmptyBorder(0,0,5,0));
        return html;
    }
}
