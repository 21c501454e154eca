package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.List;

/**
 * WorkflowElement is a step of a Workflow. It is stored as a workflowElement child through
 * XMLSerializer, so a subclass must round-trip through XML.
 */
public abstract class WorkflowElement implements XMLSerializable {
    /**
     * The core of the workflow.  Given a set of input docs, this should process them and produce
     * and return the new set of docs/sequence selections
     * @param context the context for running
     * @return the new docs and selections
     * @throws DocumentOperationException if there is a problem running the element
     */
    public abstract List<f> run(L context) throws DocumentOperationException;

    /**
     * Create the options for this element given the environment of the current workflow.
     * @param workflowInput The documents that will initially be input into the workflow.
     * @param id The unique id of the workflow.  Use this in the constructor of 'Options'.
     * @return The options for this element
     * @throws DocumentOperationException if there is a problem creating the options
     */
    public abstract Options createOptions(List<AnnotatedPluginDocument> workflowInput, String id) throws DocumentOperationException;

    /**
     * Create the default options for this step
     * @return the options
     * @throws DocumentOperationException if there is a problem creating the options
     */
    public abstract Options createDefaultOptions() throws DocumentOperationException;

    /**
     * Set the options on the workflow element.
     * @param options the options to use
     */
    public abstract void setOptions(Options options);

    /**
     * @return a copy of this workflow element
     */
    public abstract WorkflowElement copy();

    /**
     * Get the name of this workflow element.  This will be displayed in the user interface.
     * @return The human readable name for this Workflow Element
     */
    public abstract String getName();

    /**
     * Get a human readable description of this workflow Element.
     * @return The human readable description for this Workflow Element
     */
    public abstract String getDescription();

    /**
     * Get a variable name for this workflow element
     * @return The variable name for this Workflow Element
     */
    public abstract String getTypeName();

    /**
     * Get the icon for this step
     * @return the icon
     */
    public abstract Icons getIcon();

    /**
     * @return True if this operation can be sanely applied to a set of documents of arbitrary size.
     */
    public abstract boolean isBatchable();

    /**
     * @return True if this workflow step acts as a simple pass through for all inputs.
     */
    public boolean isPassThrough() {
        return false;
    }

    public int mapIndex(int index) {
        return index;
    }

    /**
     * Zero passes this step's output on to the next step. With s > 0 the runner instead passes on
     * the output of the element s positions earlier, or the workflow input when s equals this
     * step's index plus one. This step's own output stays in the history.
     */
    public int getStepsBack() {
        return 0;
    }

    /**
     * Determines documents that are not to be present in the final results. Any documents returned in this list will
     * be removed regardless of whether they were output by any of the workflow steps
     * @param originalDocuments the initial documents that were passed into the workflow
     * @param stepOptions the options for the current workflow step
     * @return the documents that will be excluded from the final workflow results
     */
    public List<AnnotatedPluginDocument> getExcludedDocuments(List<AnnotatedPluginDocument> originalDocuments, Options stepOptions) {
        // The runner calls this for every element before any element runs, always with the
        // workflow's original input. The default excludes nothing.
        return Collections.emptyList();
    }
}
