/*
 * Registers the assembler plugin with the host. getAssemblers always offers three assemblers and,
 * only in developer mode, a chloroplast assembler. getDocumentOperations offers five operations
 * only in developer mode and otherwise returns an empty array. getContigSize gives a shared size
 * that a static override can replace.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.DeveloperMode;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.util.ArrayList;
import java.util.List;

public class FastAssemblerPlugin extends NordedexGeneiousPlugin {

    /**
     * Any value of 0 or more replaces the library-suggested size in getContigSize. Negative
     * values, including the initial -1, leave the suggestion in force.
     */
    public static int contigSizeOverride = -1;

    /**
     * Returns the override when set, otherwise the minimum contig size that
     * SequenceListOnDisk.Builder suggests for creating contigs on disk.
     */
    public static int getContigSize() {
        if (contigSizeOverride >=0) {
            return contigSizeOverride;
        }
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
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> ret = new ArrayList<DocumentOperation>();
        // Outside developer mode no document operations are registered at all.
        if(DeveloperMode.isEnabled()) {
            ret.add(new FastReferenceSequenceAssemblyOperation());
            ret.add(new SimulatedReadCreator());
            ret.add(new CreateContigOnDiskOperation());
            ret.add(new PairedReadFetcher());
            ret.add(new ChloroplastOperation());
        }
        return ret.toArray(new DocumentOperation[ret.size()]);
    }

    @Override
    public Assembler[] getAssemblers() {
        List<Assembler> ret = new ArrayList<Assembler>();
        // De novo and both reference-sequence modes are always offered. The boolean passed to
        // FastReferenceSequenceAssembly distinguishes the two modes.
        ret.add(new FastDeNovoAssembly());
        ret.add(new FastReferenceSequenceAssembly(false));
        ret.add(new FastReferenceSequenceAssembly(true));
        if(DeveloperMode.isEnabled()) {
            ret.add(new ChloroplastAssembler());
        }
        return ret.toArray(new Assembler[ret.size()]);
    }



}
