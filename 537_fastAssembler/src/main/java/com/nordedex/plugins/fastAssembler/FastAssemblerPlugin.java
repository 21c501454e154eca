/*
 * Registers the assembler plugin's document operations and assemblers with the host application.
 * The extra document operations and ChloroplastAssembler are offered only when F.l() returns true.
 * FastDeNovoAssembly and both FastReferenceSequenceAssembly variants are always offered.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.util.ArrayList;
import java.util.List;

public class FastAssemblerPlugin extends NordedexGeneiousPlugin {

    /**
     * A non-negative contigSizeOverride takes precedence. Otherwise the builder's suggested
     * minimum size is used.
     */
    public static int getMinimumContigSizeOnDisk() {
        if(contigSizeOverride >= 0) {
            return contigSizeOverride;
        }
        return SequenceListOnDisk.Builder.getMinimumSuggestedContigSizeForCreatingContigsOnDisk();
    }

    /**
     * A value of -1 means no override. Any value of 0 or more replaces the suggestion. The field
     * is static, so it applies to every caller.
     */
    public static int contigSizeOverride = -1;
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
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> opts = new ArrayList<DocumentOperation>();
        // When F.l() is false, an empty array is returned and no document operations are
        // registered.
        if (F.l()) {
            opts.add(new FastReferenceSequenceAssemblyOperation());
            opts.add(new SimulatedReadCreator());
            opts.add(new CreateContigOnDiskOperation());
            opts.add(new PairedReadFetcher());
            opts.add(new ChloroplastOperation());
        }

        return opts.toArray(new DocumentOperation[opts.size()]);
    }

    @Override
    public Assembler[] getAssemblers() {
        List<Assembler> assemblers = new ArrayList<Assembler>();
        assemblers.add(new FastDeNovoAssembly());
        assemblers.add(new FastReferenceSequenceAssembly(false));
        assemblers.add(new FastReferenceSequenceAssembly(true));
        if (F.l()) {
            assemblers.add(new ChloroplastAssembler());
        }
        return assemblers.toArray(new Assembler[assemblers.size()]);
    }
}
