/*
 * Registers the primer and probe plugin with the host framework by supplying its name,
 * description, API range, a dependency on "Local Documents", and the annotation generators and
 * document operations it adds. On initialization it runs the base setup first, then loads shared
 * data either inline or on a named worker thread, depending on a utility flag. A static helper
 * builds an attribution panel.
 */
package com.nordedex.plugins.primerDesign;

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

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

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
        return "2026.0.2";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Runs before the loading below, so that work starts only once base initialization has
        // returned.
        super.initialize(pluginUserDirectory, pluginDirectory);

        //Preload restriction analysis data, either synchronously or on a background thread
        if (com.nordedex.utilities.Utils.b()) {
            com.nordedex.geneious.common.restrictionAnalysis.t.d();
        } else {
            // On this path initialize returns before loading finishes, so nothing may assume the
            // data is ready; the thread also makes a second call that the synchronous branch does
            // not.
            new Thread("PrimerDesignInitialization") {
                @Override
                public void run() {
                    com.nordedex.geneious.common.restrictionAnalysis.t.d();
                    z.a();
                }
            }.start();
        }
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The upper bound is an integer while the lower bound is a string, so the host receives
        // the range as two different types.
        return "4.202602";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new array of new instances is built on each call. CharacteristicsAnnotationGenerator
        // appears twice, once with the Primers menu options and once with its no-argument
        // constructor; MapPrimersAnnotationGenerator is the only other entry built without those
        // options.
        return new SequenceAnnotationGenerator[] {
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
        // Also rebuilt on each call; NewOligoOperation is the only operation created without the
        // Primers menu options.
        return new DocumentOperation[] {
                new ExtractPcrProductOperation(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new ConvertToOligo(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new NewOligoOperation()
        };
    }

    public static JComponent createAttributionComponent() {
        // Each call returns a new pane with centered, italic text at 90 percent size that credits
        // the primer design engine.
        JTextPane pane = GTextPane.createHtmlPane("<center><i>" +
                "<span style=\"font-size:90%;\">Primer design uses a modified version of <a href=\"https://sourceforge.net/projects/primer3/files/primer3/\">Primer3 2.3.7</a></span></i></center>");
        // Leaves five pixels of empty space below the text and none on the other sides.
        pane.setBorder(new EmptyBorder(0, 0, 5, 0));
        return pane;
    }

    @Override
    public List<String> getDependencies() {
        // Returns an immutable list with one entry, naming the single plugin this one requires.
        return Collections.singletonList("Local Documents");
    }
}
