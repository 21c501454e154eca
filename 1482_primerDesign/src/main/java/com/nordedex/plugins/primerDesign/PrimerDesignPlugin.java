/*
 * Registers the primer and probe design features with the host application: the plugin's name,
 * description and version, the range of plugin API versions it accepts, and the sequence
 * annotation generators and document operations it contributes, most of them placed in the primers
 * menu. Initialization first runs the base plugin setup and then starts background work on its own
 * thread. A static helper builds the Primer3 credit line that primer design views can show.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.restrictionAnalysis.q;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.primerDesign.extension.AddExtensionGenerator;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOperation;
import com.nordedex.plugins.primerDesign.testing.AddPrimersAnnotationGenerator;
import com.nordedex.plugins.primerDesign.testing.SearchPrimersAnnotationGenerator;
import com.nordedex.plugins.primerDesign.testing.TestPrimersAnnotationGenerator;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

@SuppressWarnings({"SameReturnValue", "UnusedDeclaration"})
public class PrimerDesignPlugin extends NordedexGeneiousPlugin {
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
        return "2020.0.5";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The base plugin setup runs before the background thread is started, so that thread
        // starts only once the setup has finished.
        super.initialize(pluginUserDirectory, pluginDirectory);

        // The work runs on a separate named thread, so initialize returns without waiting for it.
        new Thread("PrimerDesignInitialization") {
            @Override
            public void run() {
                // Initialize restriction analysis in the background
                q.b();

                // The call on C is skipped whenever Utils.b() returns true.
                if(!Utils.b()) {
                    C.a();
                }
            }
        }.start();
    }

    // Together with the minimum below, this bounds the plugin API versions the host may load this
    // plugin under.
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new array is built on each call. CharacteristicsAnnotationGenerator appears twice,
        // once with the primers menu options and once with the no-argument constructor.
        return new SequenceAnnotationGenerator[]{
                new DesignAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new CharacteristicsAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new CharacteristicsAnnotationGenerator(),
                new AddExtensionGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new MapPrimersAnnotationGenerator(),
                new TestPrimersAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new SearchPrimersAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new AddPrimersAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS)
        };
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // NewOligoOperation is the only entry constructed without the primers menu options.
        return new DocumentOperation[] {
                new ExtractPcrProductOperation(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new ConvertToOligo(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new NewOligoOperation()
        };
    }

    /**
     * Gets the standard credit text for Primer3
     * @return a text pane configured to display the Primer3 credit for views that use Primer3.
     */
    public static JComponent getPrimer3CreditComponent() {
        // The HTML centres the credit in small gray italics and links the Primer3 name to the
        // project's download page.
        JTextPane pane = GTextPane.createHtmlPane("<center><i>" + "<span style=\"font-size:90%; color:gray\">" +
                "Primer design uses a modified version of " + "<a href=\"" + "https://sourceforge.net/projects/primer3/files/primer3/" + "\">Primer3 " +
                "2.3.7" + "</a></span></i></center>");
        // Only the bottom inset is non-zero, leaving five pixels between the credit and whatever
        // follows it.
        pane.setBorder(new EmptyBorder(0, 0, 5, 0));
        return pane;
    }

    @Override
    public List<String> getDependencies() {
        // The single declared dependency is the plugin named "Local Documents", returned as a
        // one-element immutable list.
        return Collections.singletonList("Local Documents");
    }
}
