/*
 * Registers the alignment services with the host application. Each getter builds new instances of
 * operations, annotation generators and viewer factories on every call. Document operations and
 * annotation generators are collected in lists whose contents depend on a user preference and on
 * feature restrictions. Only the icon set for profile alignment is cached between calls.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.FeatureRestrictions;
import com.nordedex.geneious.common.privateapi.PrivateSettings;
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
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Provides the pairwise, multiple and profile alignment operations, assembly,
 * and the related annotation generators and viewers.
 */
public class AlignmentPlugin extends NordedexGeneiousPlugin {

    /**
     * @return The human-readable name of this plugin.
     */
    public String getName() {
        return "Sequence Alignment";
    }

    /**
     * @return The human-readable description of this plugin.
     */
    public String getDescription() {
        return "Provides pairwise and multiple sequence alignment algorithms";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }
    
    /**
     * @return The version of this plugin.
     */
    public String getVersion() {
        return "5.5.4";
    }

    // loaded on first use and reused afterwards
    private Icons icons = null;
    /**
     * The icon set is fetched from StandardIcons on the first call and held in the icons field;
     * every call still creates new operation objects.
     */
    public DocumentOperation[] getDocumentOperations() {
        if (icons == null) {
            icons = StandardIcons.alignment.getIcons();
        }

        // The order of the adds below sets the order of the returned array.
        List<DocumentOperation> ret = new ArrayList<DocumentOperation>();
        ret.add(new ProfileAlignmentOperation(icons));
        ret.add(new AssemblyOperation());
        // The binning operation is offered only when the "advancedBinning" preference in the user
        // node for Geneious's package is true. When that key is absent, the default comes from
        // PrivateSettings.isAdvancedByDefault(). The preference is read again on each call.
        if(Preferences.userNodeForPackage(Geneious.class).getBoolean("advancedBinning", PrivateSettings.isAdvancedByDefault())) {
            ret.add(new SetBinningParametersOperation());    
        }        
        ret.add(new SetReadDirectionOperation());
        return ret.toArray(new DocumentOperation[ret.size()]);
    }

    public AlignmentOperation[] getAlignmentOperations() {
        return  new AlignmentOperation[]{new GeneiousAlignmentOperation()};
    }

    /**
     * The trim generator is always included. The repeat finder is added only when
     * FeatureRestrictions reports no restriction, so the array holds one or two entries.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        generators.add(new TrimAnnotationGenerator(true));
        if (!FeatureRestrictions.isRestricted()) {
            generators.add(new RepeatFindingAnnotationGenerator());
        }
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {new AssemblyReportDocumentViewerFactory()};
    }
}
