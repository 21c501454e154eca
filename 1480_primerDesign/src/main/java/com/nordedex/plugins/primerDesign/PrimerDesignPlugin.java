/*
 * Registers a plugin with the host application: it supplies display metadata and a supported API
 * range, hands the host its sequence annotation generators and document operations, and declares
 * one dependency. Initialization either runs a setup call on the calling thread or moves that
 * call, followed by a second one, onto a background thread. A static helper builds a small
 * centered HTML notice component.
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
        return "2027.0.1";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        // When Utils.b() is true the setup call runs synchronously and z.a() is not called;
        // otherwise both run in that order on a separate named thread, so initialize can return
        // before they finish.
        if(Utils.b()) {
            com.nordedex.geneious.common.restrictionAnalysis.t.d();
        } else {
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
        // The maximum is a bare major number, while the minimum is a string carrying a finer value
        // after the same major number 4.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new array of fresh instances is built on every call. Most receive the primers menu
        // options; CharacteristicsAnnotationGenerator appears twice, once with those options and
        // once with its no-argument constructor.
        return new SequenceAnnotationGenerator[] {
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
        // Two of the three operations are bound to the primers menu options; NewOligoOperation
        // uses its default constructor.
        return new DocumentOperation[] {
                new ExtractPcrProductOperation(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new ConvertToOligo(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new NewOligoOperation()
        };
    }

    public static JComponent createPrimer3Notice() {
        JTextPane pane = GTextPane.createHtmlPane("<center><i>" + "<span style=\"font-size:90%;\">" + "Primer design uses a modified version of <a href=\"https://sourceforge.net/projects/primer3/files/primer3/\">Primer3 2.3.7</a></span></i></center>");
        // Only the bottom gets padding, five pixels, separating the notice from whatever is placed
        // beneath it.
        pane.setBorder(new EmptyBorder(0,0,5,0));
        return pane;
    }

    @Override
    public List<String> getDependencies() {
        // singletonList gives an immutable one-element list, so callers cannot add further
        // dependencies to it.
        return Collections.singletonList("Local Documents");
    }
}
