/*
 * Registers a Geneious plugin for primer and probe design. It supplies fixed name, description and
 * version strings, an API version range, and a dependency on the Local Documents plugin. It also
 * returns the sequence annotation generators and document operations it contributes.
 * Initialization first runs the superclass setup, then either calls t.d() on the calling thread or
 * starts a background thread that calls t.d() and then z.a(). A static helper builds a small HTML
 * citation pane for dialogs to embed.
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

/**
 * PrimerDesignPlugin is the plugin part
 * which provides users with the ability to make their own primers.
 */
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
        return "2025.2.2";
    }

    @Override
    public void initialize(File pluginUserDir, File pluginInternalDir) {
        // Base-class initialization runs first, so the plugin directories are handled before any
        // further setup starts.
        super.initialize(pluginUserDir, pluginInternalDir);
        // When Utils.b() is true, t.d() runs synchronously and z.a() is never called; otherwise
        // both calls run on a separate thread so initialize returns without waiting.
        if(Utils.b()) {
            com.nordedex.geneious.common.restrictionAnalysis.t.d();
        } else {
            // initialize in a background thread
            Thread thread = new Thread("PrimerDesignInitialization") {
                @Override
                public void run() {
                    // Within the thread, t.d() always completes before z.a() starts.
                    com.nordedex.geneious.common.restrictionAnalysis.t.d();
                    z.a();
                }
            };
            // The thread is started but never joined, so callers of initialize cannot assume
            // either call has finished when it returns.
            thread.start();
        }
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new array and new generator instances are built on each call.
        // CharacteristicsAnnotationGenerator is registered twice, once with the primers menu
        // options and once through its no-argument constructor.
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
        // ExtractPcrProductOperation and ConvertToOligo are placed under the primers menu options,
        // while NewOligoOperation uses its default constructor.
        return new DocumentOperation[]{
                new ExtractPcrProductOperation(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new ConvertToOligo(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new NewOligoOperation()
        };
    }




    /**
     * Each call creates a new pane, with a 5-pixel empty border below the centered italic text.
     */
    public static JComponent createCitationPane() {
        JTextPane pane = GTextPane.createHtmlPane("<center><i>" +
                "<span style=\"font-size:90%;\">" +
                "Primer design uses a modified version of <a href=\"" +
                "https://sourceforge.net/projects/primer3/files/primer3/" +
                "\">Primer3 " + "2.3.7" + "</a></span>" +
                "</i></center>");
        pane.setBorder(new EmptyBorder(0, 0, 5, 0));
        return pane;
    }

    @Override
    public List<String> getDependencies() {
        // Collections.singletonList returns an immutable list, so callers cannot add dependencies
        // to it.
        return Collections.singletonList("Local Documents");
    }
}
