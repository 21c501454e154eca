/*
 * Registers the assembler plugin with the host: it supplies two assemblers and, depending on one
 * host check, three document operations. It also holds a static override for the minimum contig
 * size used when building contigs on disk.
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
     * -1 means no override; any value of 0 or more replaces the builder's suggested minimum.
     */
    public static int minContigSizeOverride = -1;

    public static int getMinContigSizeForOnDisk() {
        if (minContigSizeOverride >= 0) {
            return minContigSizeOverride;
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
        return "6.0.6";
    }

    public String getMinimumApiVersion() {
        return "4.606";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The three operations are added only when that check returns false; otherwise the array is
     * empty.
     */
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> result = new ArrayList<>();
        if (!com.nordedex.geneious.common.f.a()) {
            result.add(new FastReferenceSequenceAssemblyOperation());
            result.add(new SimulatedReadCreator());
            result.add(new CreateContigOnDiskOperation());
        }
        return (DocumentOperation[]) result.toArray(new DocumentOperation[result.size()]);
    }

    /**
     * Both assemblers are always offered, whatever the operation check returns.
     */
    public Assembler[] getAssemblers() {
        return new Assembler[]{new FastDeNovoAssembly(), new FastReferenceSequenceAssembly()};
    }
}
