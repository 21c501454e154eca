/*
 * Registers the MUSCLE alignment operations with Geneious and records the plugin directory it was
 * initialized with. getDocumentOperations builds a nucleotide and a protein operation for each
 * value of MuscleOperation's boolean flag, plus a legacy operation that maps each alphabet to one
 * of the instances created with false.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.utilities.AlignmentUtilities;

import java.io.File;
import java.util.Map;

public class MusclePlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Muscle alignment";
    }

    public String getDescription() {
        return "MUSCLE: Multiple sequence comparison by log-expectation";
    }

    public String getVersion() {
        return "4.7.5";
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Holds the directory passed to initialize; it stays null until initialize has run.
     */
    static File pluginDirectory;


    @Override
    public void initialize(File applicationFile, File pluginDirectory) {
        super.initialize(applicationFile, pluginDirectory);
        // Stored statically so that code without a plugin instance can read it.
        MusclePlugin.pluginDirectory = pluginDirectory;
    }


    public DocumentOperation[] getDocumentOperations() {

        // These two instances are kept in variables so that the legacy operation's alphabet map
        // refers to the same objects as the array.
        MuscleOperation muscleOp = new MuscleOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        MuscleOperation proteinOp = new MuscleOperation(SequenceDocument.Alphabet.PROTEIN, false);
        // Returns five operations: nucleotide and protein with false, then with true, then the
        // legacy operation.
        return new DocumentOperation[]{
                        muscleOp,
                        proteinOp,
                        new MuscleOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true),
                        new MuscleOperation(SequenceDocument.Alphabet.PROTEIN, true),
                        AlignmentUtilities.getLegacyOperation("MUSCLE",
                                "com.nordedex.plugins.muscle.MuscleOperation",
                                Maps.map(new Map[]{Maps.p(SequenceDocument.Alphabet.NUCLEOTIDE, muscleOp),
                                        Maps.p(SequenceDocument.Alphabet.PROTEIN, proteinOp)}))
        };
    }


}
