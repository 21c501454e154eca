/*
 * Registers a plugin whose document operations are four ClustalOperation instances, covering the
 * nucleotide and protein alphabets with the boolean flag both false and true, plus one entry built
 * by AlignmentUtilities.a. That entry gets the two false-flag instances again, each paired with
 * its alphabet.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.common.B;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Map;

/**
 * Geneious plugin providing alignment operations using ClustalW.
 */

public class ClustalPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "ClustalW";
    }

    @Override
    public String getDescription() {
        return "Builds alignments using ClustalW";
    }

    @Override
    public String getVersion() {
        return "11.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is an int, while the minimum below is a dotted string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // These two are kept in locals so that the very same objects go into the returned array
        // and into the alphabet-keyed maps passed below.
        ClustalOperation align = new ClustalOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        ClustalOperation genAlign = new ClustalOperation(SequenceDocument.Alphabet.PROTEIN, false);
        // The array holds five operations, the last built from the first two.
        return new DocumentOperation[] {
                align,
                genAlign,
                new ClustalOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true),
                new ClustalOperation(SequenceDocument.Alphabet.PROTEIN, true),
                // combined operation mapping each alphabet to its alignment operation
                AlignmentUtilities.a("Alignment - ClustalW",
                        StandardIcons.alignment.getIcons(),
                        "com.nordedex.plugins.clustal.ClustalOperation",
                        B.a(new Map[] {
                            B.a(SequenceDocument.Alphabet.NUCLEOTIDE, align),
                            B.a(SequenceDocument.Alphabet.PROTEIN, genAlign)
                        })
                )
        };
    }
}
