/*
 * Tells the host application about the alignment plugin: its name, description, version and
 * supported API range, plus the operations, annotation generators and viewer factories it
 * contributes. The host collects these through the getters. getDocumentOperations loads the
 * alignment icons into the icons field on its first call and reuses them afterwards. It includes
 * the binning-parameter operation only when a user preference allows it, and the repeat-finding
 * generator is offered only outside release builds.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.alignment.assembly.AssemblyOperation;
import com.nordedex.plugins.alignment.assembly.AssemblyReportDocumentViewerFactory;
import com.nordedex.plugins.alignment.binning.SetBinningParametersOperation;
import com.nordedex.plugins.alignment.trimannotations.TrimAnnotationGenerator;

import java.util.ArrayList;
import java.util.prefs.Preferences;

public class AlignmentPlugin extends NordedexGeneiousPlugin{
    @Override
    public String getName() {
        return "Sequence Alignment";
    }

    @Override
    public String getDescription() {
        return "Provides pairwise and multiple sequence alignment algorithms";
    }

    @Override
    public String getVersion() {
        return "5.4.6";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        if(icons == null) {
            icons = StandardIcons.alignment.getIcons();
        }
        java.util.List<DocumentOperation> menuItems = new ArrayList<DocumentOperation>();
        menuItems.add(new ProfileAlignmentOperation(icons));
        menuItems.add(new AssemblyOperation());
        // The preference is read on every call, so a change takes effect the next time the
        // operations are requested.
        if(usesAdvancedBinning()) {
            menuItems.add(new SetBinningParametersOperation());
        }
        menuItems.add(new SetReadDirectionOperation());
        return menuItems.toArray(new DocumentOperation[menuItems.size()]);
    }

    private static boolean usesAdvancedBinning() {
        // This flag only supplies the fallback used when the "advancedBinning" key has never been
        // stored under the preference node for the package of the Geneious class.
        boolean defaultValue = com.nordedex.geneious.common.privateapi.PrivateApiFlags.isAdvancedDefault();
        return Preferences.userNodeForPackage(Geneious.class).getBoolean("advancedBinning", defaultValue);
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is given as a whole major number, while the minimum is a dotted
        // string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.46";
    }

    
    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[]{new GeneiousAlignmentOperation()};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        java.util.List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        generators.add(new TrimAnnotationGenerator(true));
        // The repeat finder is labelled as development-only, so it is registered only in
        // non-release builds.
        if(!BuildInfo.isReleaseBuild()) {
            generators.add(new RepeatFindingAnnotationGenerator());
        }
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new AssemblyReportDocumentViewerFactory()
                };
    }

     /**
      * This is a lazily filled cache shared by every later call to getDocumentOperations; it stays
      * null until the first call.
      */
     private Icons icons = null;
 }
