/*
 * Registers a Geneious plugin for designing and testing primers and DNA probes. It reports its
 * name, description, version and supported API range, and gives the host arrays of sequence
 * annotation generators and document operations, most of them tied to the primers menu. initialize
 * runs the superclass setup on the calling thread, then hands further startup work to a background
 * thread. A static helper builds a small HTML attribution pane.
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
        return "2021.0.1";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        // The rest of startup runs on a named background thread, so initialize returns at once.
        // Nothing here waits for that thread, so other code can't assume its work has finished.
        new Thread("PrimerDesignInitialization") {
            @Override
            public void run() {
                q.d();
                // The second call is made only when Utils.b() returns false.
                if(!Utils.b()) {
                    C.a();
                }
            }
        }.start();
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is an int major version, while the lower bound is a string with a
        // finer-grained version.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new array and new generator objects are built on each call.
        // CharacteristicsAnnotationGenerator is registered twice, once with the primers menu
        // options and once with its no-argument constructor.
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
        // Each call builds new instances. NewOligoOperation is the only one created without the
        // primers menu options.
        return new DocumentOperation[]{
                new ExtractPcrProductOperation(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new ConvertToOligo(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new NewOligoOperation(),
        };
    }

    public static JComponent createAttributionComponent() {
        // Each call returns a new pane whose HTML is centered, italic, gray text at ninety percent
        // size.
        JTextPane attribution = GTextPane.createHtmlPane("<center><i>" +
                "<span style=\"font-size:90%; color:gray\">" +
                "Primer design uses a modified version of <a href=\"" + "https://sourceforge.net/projects/primer3/files/primer3/" + "\">Primer3 " + "2.3.7" + "</a></span></i></center>");
        // Adds a five-pixel bottom margin and no margin on the other sides.
        attribution.setBorder(new EmptyBorder(0,0,5,0));
        return attribution;
    }

    @Override
    public List<String> getDependencies() {
        return Collections.singletonList("Local Documents");
    }
}
