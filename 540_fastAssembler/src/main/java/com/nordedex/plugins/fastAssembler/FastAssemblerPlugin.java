/*
 * Registers the assemblers and document operations that the host application offers from this
 * plugin. The three main assemblers are always listed. The chloroplast assembler and every extra
 * document operation appear only when DevFeatures is enabled. A static override lets the contig
 * size used for on-disk contigs replace the builder's suggested minimum.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.DevFeatures;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.util.ArrayList;
import java.util.List;

public class FastAssemblerPlugin extends NordedexGeneiousPlugin {

    // When non-negative, used instead of the suggested minimum contig size for creating contigs on disk.
    public static int contigSizeOverride = -1;


    /**
     * An override of zero or more wins; for example, 500 gives 500. The default of -1 falls
     * through to the size suggested by SequenceListOnDisk.Builder.
     */
    public static int getContigSizeForDisk() {
        if (contigSizeOverride >= 0) {
            return contigSizeOverride;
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
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * With dev features off, this returns an empty array, so no operations are offered.
     */
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> ops = new ArrayList<>();

        if(DevFeatures.isEnabled()) {
            ops.add(new FastReferenceSequenceAssemblyOperation());
            ops.add(new SimulatedReadCreator());
            ops.add(new CreateContigOnDiskOperation());
            ops.add(new PairedReadFetcher());
            ops.add(new ChloroplastOperation());
        }

        return ops.toArray(new DocumentOperation[ops.size()]);
    }

    public Assembler[] getAssemblers() {
        List<Assembler> ops = new ArrayList<>();
        ops.add(new FastDeNovoAssembly());
        // The same assembler class is registered twice, once with false and once with true, giving
        // two separate entries.
        ops.add(new FastReferenceSequenceAssembly(false));
        ops.add(new FastReferenceSequenceAssembly(true));

        if(DevFeatures.isEnabled()) {
            ops.add(new ChloroplastAssembler());
        }


        return ops.toArray(new Assembler[ops.size()]);
    }
}
