/*
 * Registers the fast assembler with the host plugin framework, providing a de novo assembler and a
 * reference assembler, plus three extra document operations outside the restricted edition. It
 * also holds the minimum contig size, which can be overridden.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.util.ArrayList;
import java.util.List;

public class FastAssemblerPlugin extends NordedexGeneiousPlugin {
    /**
     * A negative value means no override, so the library's suggested size is used.
     */
    public static int minContigSize = -1;

    /**
     * Returns the override when it is 0 or more; otherwise returns the size the on-disk sequence
     * list builder suggests for creating contigs on disk.
     */
    public static int getMinContigSize() {
        if (minContigSize >= 0) {
            return minContigSize;
        }
        return SequenceListOnDisk.Builder.getMinimumSuggestedContigSizeForCreatingContigsOnDisk();
    }

    public String getName() {
        return "Geneious Assembler";
    }

    public String getDescription() {
        return "Geneious Assembler";
    }

    public String getHelp() {
        return "Geneious Assembler";
    }

    public String getVersion() {
        return "5.5.9";
    }

    public String getMinimumApiVersion() {
        return "4.59";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> ops = new ArrayList<DocumentOperation>();
        // In the restricted edition none of the three operations are added, so an empty array is
        // returned.
        if (!com.nordedex.geneious.common.EditionCheck.isRestricted()) {
            ops.add(new FastReferenceSequenceAssemblyOperation());
            ops.add(new SimulatedReadCreator());
            ops.add(new CreateContigOnDiskOperation());
        }
        return ops.toArray(new DocumentOperation[ops.size()]);
    }

    @Override
    public Assembler[] getAssemblers() {
        return new Assembler[]{new FastDeNovoAssembly(), new FastReferenceSequenceAssembly()};
    }
}
