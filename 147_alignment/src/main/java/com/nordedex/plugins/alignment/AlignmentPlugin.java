/*
 * Registers the alignment plugin's operations, annotation generators and viewer factory with the
 * host program. getDocumentOperations builds four AlignmentOperation variants, nucleotide and
 * protein each with the other-sequence-type flag off and on. It adds a legacy operation that maps
 * each alphabet to its flag-off instance, then profile alignment and assembly. Extra operations
 * and a repeat-finding generator are added only when the program is not running from a
 * distribution.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.alignment.assembly.AssemblyOperation;
import com.nordedex.plugins.alignment.assembly.AssemblyReportDocumentViewerFactory;
import com.nordedex.plugins.alignment.assembly.fast.FastReferenceSequenceAssemblyOperation;
import com.nordedex.plugins.alignment.trimannotations.TrimAnnotationGenerator;
import com.nordedex.utilities.AlignmentUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plugin providing pairwise and multiple sequence alignment operations.
 */
public class AlignmentPlugin extends NordedexGeneiousPlugin {

    /**
     * Loaded on the first call to getDocumentOperations and reused after that.
     */
    private Icons alignmentIcon = null;

    public String getName() {
        return "Sequence Alignment";
    }

    public String getDescription() {
        return "Provides pairwise and multiple sequence alignment algorithms";
    }

    public String getVersion() {
        return "4.7.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    @SuppressWarnings({"unchecked"})
    public DocumentOperation[] getDocumentOperations() {
        if(alignmentIcon == null){
            alignmentIcon = StandardIcons.alignment.getIcons();
        }
        // Kept in variables because the same two instances are both listed as operations and
        // mapped by alphabet inside the legacy operation.
        AlignmentOperation nucleotide = new AlignmentOperation(alignmentIcon, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        AlignmentOperation protein = new AlignmentOperation(alignmentIcon, SequenceDocument.Alphabet.PROTEIN, false);

        List<DocumentOperation> result = new ArrayList<DocumentOperation>();
        // The order of construction sets menu order through the static counter in
        // AlignmentOperation: on the first call the four alignment variants get 0.35, 0.351, 0.352
        // and 0.353, and any later call continues upward from there.
        result.addAll(Arrays.asList(new DocumentOperation[]{
                nucleotide,
                protein,
                new AlignmentOperation(alignmentIcon, SequenceDocument.Alphabet.NUCLEOTIDE, true),
                new AlignmentOperation(alignmentIcon, SequenceDocument.Alphabet.PROTEIN, true),
                AlignmentUtilities.getLegacyOperation(
                        "Geneious Alignment", "Geneious_Alignment",
                        Maps.map(
                                Maps.p(SequenceDocument.Alphabet.NUCLEOTIDE, nucleotide),
                                Maps.p(SequenceDocument.Alphabet.PROTEIN, protein)
                        )
                ),
                new ProfileAlignmentOperation(alignmentIcon),
                new AssemblyOperation()
        }));
        // These two operations are offered only when the program is not running from a
        // distribution.
        if(!com.nordedex.geneious.common.Program.isRunningFromADistribution()) {
            result.add(new FastReferenceSequenceAssemblyOperation());
            result.add(new SimulatatedReadCreator());
        }
        return result.toArray(new DocumentOperation[result.size()]);
    }

    /**
     * Returns the sequence annotation generators provided by this plugin
     * @return array of sequence annotation generators
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Trim annotations are always provided; repeat finding is added under the same
        // distribution check as the extra operations.
        List<SequenceAnnotationGenerator> result = new ArrayList<SequenceAnnotationGenerator>();

        result.add(new TrimAnnotationGenerator(true));
        if(!com.nordedex.geneious.common.Program.isRunningFromADistribution()) {
            result.add(new RepeatFindingAnnotationGenerator());
        }
        return result.toArray(new SequenceAnnotationGenerator[result.size()]);
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The assembly report viewer is the only viewer factory this plugin supplies.
        return new DocumentViewerFactory[]{
                new AssemblyReportDocumentViewerFactory()
        };
    }


}
