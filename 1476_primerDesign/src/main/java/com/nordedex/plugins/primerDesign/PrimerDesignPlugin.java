/*
 * Registers a plugin that gives the host application its primer and probe annotation generators
 * and document operations. The host calls initialize with its directories, then asks for the
 * generator and operation arrays, the dependency list and the API version bounds. Setup work
 * either runs t.d() on the calling thread or hands t.d() and then z.a() to a background thread.
 * createPrimer3CreditComponent is a static helper that builds a credit panel for any caller.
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
import com.nordedex.utilities.Utils;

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
        return "2027.0.2";
    }

    @Override
    public void initialize(File pluginUserDirectory, final File pluginDirectory) {
        // The base setup runs before either branch below.
        super.initialize(pluginUserDirectory, pluginDirectory);

        // When Utils.b() is true, t.d() runs on the calling thread and initialize returns only
        // after it finishes; z.a() is not called on this path.
        if (Utils.b()) {
            com.nordedex.geneious.common.restrictionAnalysis.t.d();
        } else {
            // Initialize on a background thread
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
        // The upper bound is an int, while the lower bound below is a string with a finer-grained
        // version.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new array is built on each call, so each caller gets fresh generator instances.
        // CharacteristicsAnnotationGenerator appears twice: once with the primers menu options and
        // once with its no-argument constructor.
        return new SequenceAnnotationGenerator[]{
                new DesignAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new CharacteristicsAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new CharacteristicsAnnotationGenerator(),
                new AddExtensionGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new MapPrimersAnnotationGenerator(),
                new TestPrimersAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new SearchPrimersAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new AddPrimersAnnotationGenerator(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
        };
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // NewOligoOperation is the only operation built without the primers menu options.
        return new DocumentOperation[]{
                new ExtractPcrProductOperation(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new ConvertToOligo(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new NewOligoOperation()
        };
    }

    public static JComponent createPrimer3CreditComponent() {
        // Builds an HTML pane with centred, italic text at 90% size and a hyperlink.
        JTextPane primer3Credit = GTextPane.createHtmlPane(
                "<center><i>" +
                        "<span style=\"font-size:90%;\">" +
                        "Primer design uses a modified version of <a " +
                        "href=\"https://sourceforge.net/projects/primer3/files/primer3/\">Primer3" +
                        " 2.3.7</a></span></i></center>");
        // EmptyBorder takes top, left, bottom, right, so this adds 5 pixels of space below only.
        primer3Credit.setBorder(new EmptyBorder(0, 0, 5, 0));
        return primer3Credit;
    }

    @Override
    public List<String> getDependencies() {
        // The singleton list cannot be modified and names exactly one required plugin.
        return Collections.singletonList("Local Documents");
    }
}
