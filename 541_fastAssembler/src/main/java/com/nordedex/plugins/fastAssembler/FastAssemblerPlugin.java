/*
 * Registers the fast assembler with the host plugin framework. It offers a de novo assembler and
 * two reference-sequence assemblers, built with false and true. Its extra document operations are
 * returned only when developer features are enabled. It also holds a static override for the
 * minimum contig size used when contigs are created on disk.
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
     * A non-negative override wins, so 0 is a valid override; any negative value, including the -1
     * default, defers to the on-disk list builder's suggested size.
     */
    public static int getMinContigSize() {
        if (minContigSizeOverride >= 0) {
            return minContigSizeOverride;
        } else {
            return SequenceListOnDisk.Builder.getMinimumSuggestedContigSizeForCreatingContigsOnDisk();
        }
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
        return "9.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    public DocumentOperation[] getDocumentOperations() {

        List<DocumentOperation> ops = new ArrayList<DocumentOperation>();
        // Outside developer mode the returned array is empty, not null.
        if (com.nordedex.geneious.common.DeveloperFeatures.isEnabled()) {
            ops.add(new FastReferenceSequenceAssemblyOperation());
            ops.add(new SimulatedReadCreator());
            ops.add(new CreateContigOnDiskOperation());
            ops.add(new PairedReadFetcher());
        }
        return ops.toArray(new DocumentOperation[ops.size()]);
    }


    @Override
    public Assembler[] getAssemblers() {
        return new Assembler[] {new FastDeNovoAssembly(), new FastReferenceSequenceAssembly(false), new FastReferenceSequenceAssembly(true)};

    }


    public static int minContigSizeOverride = -1;

}
