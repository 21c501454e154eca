/*
 * Registers the alignment plugin's metadata and the operations, annotation generators and viewer
 * factory it contributes. Each getter builds new instances on every call; only the alignment icon
 * set is kept in a field and handed to the profile alignment operation. The list of document
 * operations depends on a user preference, and the list of annotation generators depends on the
 * result of f.a().
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.f;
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

public class AlignmentPlugin extends NordedexGeneiousPlugin {
    /**
     * Stays null until the first getDocumentOperations call loads it, then is reused on later
     * calls.
     */
    private Icons alignmentIcons = null;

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
        return "5.4.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The icons are loaded lazily, so the standard icon set is only read once operations are
        // first requested.
        if (alignmentIcons == null)
            alignmentIcons = StandardIcons.alignment.getIcons();

        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        operations.add(new ProfileAlignmentOperation(alignmentIcons));

        operations.add(new AssemblyOperation());

        // The binning operation is offered only when the "advancedBinning" preference under the
        // Geneious class's user node is true; when the key was never stored, the default comes
        // from a.d().
        if(Preferences.userNodeForPackage(Geneious.class).getBoolean("advancedBinning", com.nordedex.geneious.common.privateapi.a.d())) {
            operations.add(new SetBinningParametersOperation());
        }
        operations.add(new SetReadDirectionOperation());

        // The returned order follows insertion: profile alignment, assembly, optional binning,
        // then read direction.
        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        // Exactly one alignment algorithm is contributed, and a fresh instance is created per
        // call.
        return new AlignmentOperation[] { new GeneiousAlignmentOperation() }; 
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        generators.add(new TrimAnnotationGenerator(true));
        // The trim generator is always present, while the repeat finder is added only when f.a()
        // returns false.
        if (!f.a()) {
            generators.add(new RepeatFindingAnnotationGenerator());
        }
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] { new AssemblyReportDocumentViewerFactory() };
    }
}
