/*
 * Registers this plugin's assemblers and document operations with the host and reports the minimum
 * contig size that assemblers use. The document operations, and one of the assemblers, are listed
 * only when F.l() returns true. The contig size comes from a mutable static override, or from the
 * on-disk sequence list builder's suggestion when no override is set.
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
    
    /** Allows the minimum assembler contig size to be overridden from the default which is
     * SequenceListOnDisk.Builder.getMinimumSuggestedContigSizeForCreatingContigsOnDisk().
     * A negative value means no override.
     */
    public static int minimumContigSizeOverride = -1;

    /** Gets the minimum contig size that an assembler will produce. */
    public static int getMinimumContigSize() {
        // Zero counts as an override, so a value of 0 yields 0 while -1 falls through to the
        // builder's suggested size.
        if(minimumContigSizeOverride >= 0) {
            return minimumContigSizeOverride;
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
        return "2026.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202601";
    }

    /**
     * The maximum is a bare major number, while the minimum above is a version string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> documentOperations = new ArrayList<>();
        // When F.l() is false the list stays empty and an empty array is returned, never null.
        if(F.l()) {
            documentOperations.add(new FastReferenceSequenceAssemblyOperation());
            documentOperations.add(new SimulatedReadCreator());
            documentOperations.add(new SimulatedReadCreatorByDuplicationWithSmallChanges());
            documentOperations.add(new CreateContigOnDiskOperation());
            documentOperations.add(new PairedReadFetcher());
            documentOperations.add(new ChloroplastOperation());
        }
        return documentOperations.toArray(new DocumentOperation[documentOperations.size()]);
    }

    public Assembler[] getAssemblers() {
        List<Assembler> assemblerList = new ArrayList<>();
        assemblerList.add(new FastDeNovoAssembly());
        // Two instances of the same assembler class, told apart only by the constructor flag.
        assemblerList.add(new FastReferenceSequenceAssembly(false));
        assemblerList.add(new FastReferenceSequenceAssembly(true));

        // The result therefore holds three assemblers, or four when F.l() is true.
        if(F.l()) {
            assemblerList.add(new ChloroplastAssembler());
        }
        return assemblerList.toArray(new Assembler[assemblerList.size()]);
    }
}
