/*
 * Lists the cloud pipelines that can be launched. Each has a menu label and a pipeline name
 * checked against the server, while the constant's own name is sent as the operationID.
 */
package com.nordedex.plugins.cloud.operations;

public enum PipelineOperation {
    ANTIBODY_ANNOTATOR("Antibody Annotator", "ngs"),
    NGS_ANTIBODY_ANNOTATOR("NGS Antibody Annotator", "ngs-antibody-annotator"),
    PEPTIDE_ANNOTATOR("Peptide Annotator", "peptide-annotator"),
    SINGLE_CELL_ANTIBODY_ANALYSIS("Single Cell Antibody Annotator", "single-cell-antibody-analysis")
    ;

    String label;
    String pipelineName;

    private PipelineOperation(String label, String pipelineName) {
        this.label = label;
        this.pipelineName = pipelineName;
    }
}
