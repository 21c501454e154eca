/*
 * Declares a plugin for the host application: its name, description, version string, supported API
 * range and the one plugin it depends on, plus the sequence annotation generators and document
 * operations it contributes. The host calls initialize with the plugin's directories. The base
 * class sets up first, then a one-time setup runs either inline or on a background thread. A
 * static helper builds the credits pane shown to users.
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
        return "2026.1.5";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The base-class setup must finish before the plugin's own setup below, so keep this call
        // first.
        super.initialize(pluginUserDirectory, pluginDirectory);

        //Initialise synchronously when Utils.b() holds, otherwise on a background thread
        if(Utils.b()) {
            com.nordedex.geneious.common.restrictionAnalysis.t.d();
        }
        else {
            // On this path initialize returns without waiting for the thread. Inside run, z.a()
            // starts only after t.d() returns, and z.a() is called only on this path.
            final Thread enzymeInitThread = new Thread("PrimerDesignInitialization") {
                @Override
                public void run() {
                    com.nordedex.geneious.common.restrictionAnalysis.t.d();
                    z.a();
                }
            };
            enzymeInitThread.start();
        }
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds new instances. CharacteristicsAnnotationGenerator is registered twice,
        // once with the primers menu options and once with its no-argument constructor.
        // MapPrimersAnnotationGenerator also takes no options.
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
        // A fresh array is built on every call. NewOligoOperation is the only entry here created
        // without the primers menu options.
        return new DocumentOperation[] {
                new ExtractPcrProductOperation(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new ConvertToOligo(GeneiousActionOptions.PRIMERS_MENU_ACTION_OPTIONS),
                new NewOligoOperation(),
        };
    }

    /**
     * Being static, this can be called without a plugin instance. It returns an HTML pane with
     * centered, italic text at 90% font size that contains a link.
     */
    public static JComponent getCreditsComponent() {
        JTextPane pane = GTextPane.createHtmlPane(
                "<center>" +
                "<i>" +
                "<span style=\"font-size:90%;\">" +
                "Primer design uses a modified version of <a href=\"https://sourceforge.net/projects/primer3/files/primer3/\">Primer3 2.3.7</a>" +
                "</span>" +
                "</i>" +
                "</center>"
        );
        // EmptyBorder takes top, left, bottom and right insets, so this adds only 5 pixels of
        // padding below the text.
        pane.setBorder(new EmptyBorder(0, 0, 5, 0));
        return pane;
    }

    @Override
    public List<String> getDependencies() {
        // singletonList returns an immutable one-element list, so callers cannot add to or change
        // it.
        return Collections.singletonList("Local Documents");
    }
}
