/*
 * Names and describes the report operation for the menus, with the document-image icon, and makes
 * it available to workflows.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

public class FastQCOperationOptions extends GeneiousActionOptions {
    private static final String NAME = "FastQC Report";
    /**
     * HTML shown as the action's description; its last sentence states the all-reads-have-quality
     * rule that the selection signature enforces.
     */
    public static final String DESCRIPTION = "<html><b>Produces and displays a quality control report using the FastQC analysis tool</b> <a href=\"https://www.bioinformatics.babraham.ac.uk/projects/fastqc/\">(https://www.bioinformatics.babraham.ac.uk/projects/fastqc/)</a>. <br/>It runs on any nucleotide sequence list where all of the sequences have read quality.</html>";

    /**
     * Package-private; FastQCOperation.getActionOptions builds a new instance on each call and
     * flags it pro-only.
     */
    FastQCOperationOptions() {
        super(NAME, DESCRIPTION, StandardIcons.documentImage.getIcons(), null);
    }

    @Override
    public boolean isAvailableToWorkflows() {
        return true;
    }

}
