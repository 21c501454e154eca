/*
 * Registers the primer and probe plugin. It supplies its name and description, builds the shared
 * "Primers" menu entry, and returns the three annotation generators and the one document operation
 * that hang off that entry. initialize stores the user data directory in a static field for the
 * rest of the package and starts the existing-oligo cache. createCitationPanel builds the
 * read-only citation notice that options panels place above their controls.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOperation;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

public class PrimerDesignPlugin extends NordedexGeneiousPlugin {

    /**
     * Static and package-visible; it stays null until initialize has run.
     */
    static File dataDirectory;
    public String getName() {
        return "Primer and Probe Design";
    }

    public String getDescription() {
        return "Provides the ability to design and test primers and DNA probes";
    }

    public String getVersion() {
        return "4.7.5";
    }

    @Override
    public void initialize(File myPluginDataDirectory, File myDataDirectory) {
        // The superclass is initialized first; dataDirectory takes the second argument, not the
        // plugin-specific directory.
        super.initialize(myPluginDataDirectory, myDataDirectory);
        dataDirectory = myDataDirectory;
        //make sure that the oligo doc cache is started
        ExistingOligoCache.getOligoDocumentCache();
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    /**
     * One static parent entry is shared by every generator and operation below. Each wraps it with
     * createSubmenuActionOptions, so they all appear as items of this one submenu. The divider at
     * 0.49 falls after the design (0.44) and test (0.45) items.
     */
    private static GeneiousActionOptions primerActionOptions = new GeneiousActionOptions("Primers", "Design or Test PCR Primers and DNA Probes", IconUtilities.getIcons("primers16.png", "primers24.png")).setInPopupMenu(true, 0.24)
            .setInMainToolbar(true, 0.24)
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.14)
            .setProOnly(true).addSubmenuDivider(0.49);

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // New generator instances are built on each call, and all of them get the same parent
        // entry.
        return new SequenceAnnotationGenerator[]{
                new PrimerDesignAnnotationGenerator(primerActionOptions),
                new PrimerTestAnnotationGenerator(primerActionOptions),
                new PrimerCharacteristicAnnotationGenerator(primerActionOptions)
        };
    }

    public DocumentOperation[] getDocumentOperations() {
        // The PCR product extraction operation hangs off the same parent entry as the generators.
        return new DocumentOperation[] {
                new ExtractPcrProductOperation(primerActionOptions)
        };
    }

    /**
     * Returns a new component on each call, so each options panel gets its own instance.
     */
    public static JComponent createCitationPanel() {
        String citationString = "<font size=\"3\"><font color=\"gray\">";
        String message = "<html>" + GuiUtilities.getHtmlHead() +"<center><i>"+ citationString +"Primer design uses Primer3. Please cite </font><a href=\"http://frodo.wi.mit.edu/\">Primer3</a>" + citationString + " if you publish results" + "</font></font></i></center></html>";

        // The pane is not editable and is transparent, so the HTML reads like a label. The
        // hyperlink listener handles clicks on the link, and the 5-pixel bottom border separates
        // the notice from the controls below it.
        JTextPane component = new JTextPane();
        component.setContentType("text/html");
        component.setEditable(false);
        component.setOpaque(false);
        component.addHyperlinkListener(new DefaultHyperlinkListener());
        component.setText(message);
        component.setBorder(new EmptyBorder(0, 0, 5, 0));
        return component;
    }
}
