/*
 * Pairs each annotation operation with a display label and the pipeline name it runs under; both
 * fields are set once by the constructor.
 */
package com.nordedex.plugins.cloud.operations;

/* Operations for annotation */
public enum PipelineOperation {

    ANTIBODY_ANNOTATOR("Antibody Annotator", "ngs"),
    NGS_ANTIBODY_ANNOTATOR("NGS Antibody Annotator", "ngs-antibody-annotator"),
    PEPTIDE_ANNOTATOR("Peptide Annotator", "peptide-annotator"),
    SINGLE_CELL_ANTIBODY_ANALYSIS("Single Cell Antibody Annotator","single-cell-antibody-analysis");

    final String label;
    /**
     * The pipeline name need not follow the label: ANTIBODY_ANNOTATOR maps to "ngs".
     */
    final String pipelineName;

    PipelineOperation(String label, String pipelineName) {
        this.label = label;
        this.pipelineName = pipelineName;
    }
}
