/*
 * Registers the assembler plugin with the host application, supplying its name, version and API
 * range, its document operations and its assemblers. Four document operations are offered only
 * when com.nordedex.geneious.common.f.d() returns true; otherwise an empty array is returned. Two
 * assemblers are always provided. The minimum contig size comes from minContigSizeOverride when
 * that is zero or more, and otherwise from the on-disk sequence list builder's suggested value, so
 * the default of -1 defers to the library.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.util.ArrayList;
import java.util.List;

public class FastAssemblerPlugin extends NordedexGeneiousPlugin {

    public FastAssemblerPlugin() {
        super();
    }

    public static int minContigSizeOverride = -1;

    public static int getMinContigSize() {
        if(minContigSizeOverride>=0) {
            return minContigSizeOverride;
        }
        else {
            return SequenceListOnDisk.Builder.getMinimumSuggestedContigSizeForCreatingContigsOnDisk();
        }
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
        return "8.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * @return the DocumentOperations provided by this plugin
     */
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        if(com.nordedex.geneious.common.f.d()) {
            operations.add(new FastReferenceSequenceAssemblyOperation());
            operations.add(new SimulatedReadCreator());
            operations.add(new CreateContigOnDiskOperation());
            operations.add(new PairedReadFetcher());
        }

        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    /**
     * @return the assemblers provided by this plugin
     */
    public Assembler[] getAssemblers() {
        return new Assembler[]{
                new FastDeNovoAssembly(),
                new FastReferenceSequenceAssembly()};
    }
}
