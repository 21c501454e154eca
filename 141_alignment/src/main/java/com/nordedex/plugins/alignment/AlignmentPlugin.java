/*
 * Registers the sequence alignment plugin with the host application and supplies its menu
 * operations, its sequence annotation generator and its assembly report viewer factory. The host
 * calls the getters; each call to getDocumentOperations or getDocumentViewerFactories builds fresh
 * operation and factory instances. The alignment icon is the only state kept between calls.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.alignment.trimannotations.TrimAnnotationGenerator;

public class AlignmentPlugin extends NordedexGeneiousPlugin {

    /**
     * Loaded on the first getDocumentOperations call and then reused, so both alignment operations
     * share one icon instance.
     */
    private Icons alignmentIcon = null;

    public String getName() {
        return "Sequence Alignment";
    }

    public String getDescription() {
        return "Provides pairwise and multiple sequence alignment algorithms";
    }

    public String getVersion() {
        return "4.6.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    /**
     * Reference sequence assembly is offered only when not running from a distribution, so a
     * distribution build gets three operations and any other build gets four.
     */
    public DocumentOperation[] getDocumentOperations() {
        if (alignmentIcon == null) alignmentIcon = StandardIcons.alignment.getIcons();
        DocumentOperation standardAlign = new AlignmentOperation(alignmentIcon);
        DocumentOperation alignTwoAlignments = new ProfileAlignmentOperation(alignmentIcon);


        AssemblyOperation assemblyOperation = new AssemblyOperation();
        ReferenceSequenceAssemblyOperation referenceSequenceAssemblyOperation = new ReferenceSequenceAssemblyOperation();

        if (Program.isRunningFromADistribution()) {
            return new DocumentOperation[]{standardAlign, alignTwoAlignments, assemblyOperation};
        } else {
            return new DocumentOperation[]{standardAlign, alignTwoAlignments, assemblyOperation, referenceSequenceAssemblyOperation};
        }
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new generator is created on each call with the flag set to true.
        return new SequenceAnnotationGenerator[] {
                new TrimAnnotationGenerator(true)
        };
    }
    
    public DocumentViewerFactory[] getDocumentViewerFactories() {
       return new DocumentViewerFactory[] {
               new AssemblyReportDocumentViewerFactory()
       };
    }
}
