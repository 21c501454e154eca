/*
 * Filename filter for workflow files that accepts any name containing the extension string,
 * ignoring letter case and the directory.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.utilities.FileUtils;

import java.io.File;

class WorkflowFileFilter implements FileUtils.NamedFilenameFilter {
    final WorkflowManager$6 owner;


    WorkflowFileFilter(final WorkflowManager$6 owner) {
        this.owner = owner;
    }

    public String getDescription() {
        return "Geneious Workflows";
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.toLowerCase().contains(".geneiousWorkflow".toLowerCase());
    }
}
