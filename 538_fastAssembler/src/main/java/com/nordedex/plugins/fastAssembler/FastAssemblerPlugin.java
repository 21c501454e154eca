/*
 * Registers this plugin's assemblers and document operations with the host, and supplies the
 * minimum contig size used elsewhere in the plugin. The de novo assembler and both reference
 * assembler entries are always offered. The chloroplast assembler and all six document operations
 * appear only when DevelopmentMode is enabled. A static field can override the builder's suggested
 * contig size.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.DevelopmentMode;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.util.ArrayList;
import java.util.List;

public class FastAssemblerPlugin extends NordedexGeneiousPlugin {



    /**
     * Any value of zero or more, zero included, is returned as-is by getMinimumContigSize; the
     * default -1, or any other negative value, means no override.
     */
    public static int minContigSizeOverride = -1;
    public static int getMinimumContigSize() {
        if(minContigSizeOverride >= 0) {
            return minContigSizeOverride;
        }
        // With no override in place, the size comes from the on-disk sequence list builder's
        // suggestion.
        return SequenceListOnDisk.Builder.getMinimumSuggestedContigSizeForCreatingContigsOnDisk();
    }

    @Override
    public String getName() {
        return "Geneious Assembler";
    }

    @Override
    public String getDescription() {
        return "Geneious Assembler";
    }

    @Override
    public String getHelp() {
        return "Geneious Assembler";
    }

    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // With development mode off this list stays empty, so the host receives a zero-length
        // array rather than null.
        List<DocumentOperation> result = new ArrayList<DocumentOperation>();
        if(DevelopmentMode.isEnabled()) {
            result.add(new FastReferenceSequenceAssemblyOperation());
            result.add(new SimulatedReadCreator());
            result.add(new SimulatedReadCreatorByDuplicationWithSmallChanges());
            result.add(new CreateContigOnDiskOperation());
            result.add(new PairedReadFetcher());
            result.add(new ChloroplastOperation());
        }
        return result.toArray(new DocumentOperation[result.size()]);
    }

    @Override
    public Assembler[] getAssemblers() {
        List<Assembler> result = new ArrayList<Assembler>();
        result.add(new FastDeNovoAssembly());
        // The same assembler class is registered twice, once with false and once with true, which
        // gives two separate entries.
        result.add(new FastReferenceSequenceAssembly(false));
        result.add(new FastReferenceSequenceAssembly(true));
        if(DevelopmentMode.isEnabled()) {
            result.add(new ChloroplastAssembler());
        }
        return result.toArray(new Assembler[result.size()]);
    }
}
