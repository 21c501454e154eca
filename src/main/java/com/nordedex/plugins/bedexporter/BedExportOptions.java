/*
 * Holds the exporter's two switches. One writes a FASTA file per sequence and is on by default
 * except when headless; the other replaces scores outside 0 to 1000 with 0 and is on by default.
 * The exporter reads both through the package-private getters.
 */
package com.nordedex.plugins.bedexporter;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;

public class BedExportOptions extends Options {

    private final BooleanOption exportFasta;
    private final BooleanOption constrainScore;

    public BedExportOptions(){
        exportFasta = addBooleanOption("exportSequenceDocuments", "Export sequence documents in FASTA format", !Geneious.isHeadless());
        constrainScore = addBooleanOption("constrainScore", "Constrain score to legal values (0 - 1000)", true);
    }

    boolean getExportFasta(){
        return exportFasta.getValue();
    }

    boolean getConstrainScore(){
        return constrainScore.getValue();
    }
    public void setExportFasta(boolean value) {
        exportFasta.setValue(value);
    }

    public void setConstrainScore(boolean value){
        constrainScore.setValue(value);
    }
}
