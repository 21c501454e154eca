/*
 * Holds a generator's options for a set of documents while they are edited, and later writes the
 * edited values back onto a shared template. Run the load task first: it fetches the generator's
 * options twice, copies the template onto both copies, and keeps one as a fixed baseline. The
 * apply task then copies each edited value into the template only where the template still matches
 * that baseline, so changes made to the template in the meantime are kept. The tasks and the
 * validator share state through the options, refreshedOptions and errorMessage fields.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.Map;

class AnnotationOptionsTask {

    final private AnnotatedPluginDocument[] documents;
    final private SequenceAnnotationGenerator generator;
    final private Options templateOptions;
    /**
     * Edited copy, filled by the load task; it stays null if loading failed.
     */
    Options options;
    /**
     * Unedited baseline taken at load time, used by the apply task to tell whether the template
     * has changed since then.
     */
    private Options refreshedOptions;
    String errorMessage;

    AnnotationOptionsTask(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator generator, Options templateOptions) {
        this.documents = documents;
        this.generator = generator;
        this.templateOptions = templateOptions;
    }

    Runnable createLoadTask() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetching twice gives two independent copies with the same starting values,
                    // one to edit and one to compare against.
                    options = fetchOptions();
                    refreshedOptions = fetchOptions();
                } catch(DocumentOperationException e) {
                    // A failed load is recorded rather than thrown, so callers must check
                    // errorMessage before relying on options.
                    errorMessage = RealTimeAnnotationManager.getErrorMessage(e);
                }
            }
        };
    }

    Runnable createApplyTask() {
        return new Runnable() {
            @Override
            public void run() {
                propagateOptions(options, templateOptions, refreshedOptions);
            }
        };
    }

    private Options fetchOptions() throws DocumentOperationException {
        // Because the template is passed as its own comparison baseline, every value it holds is
        // copied onto the freshly fetched options.
        Options options = generator.getOptions(documents, null, true);
        propagateOptions(templateOptions, options, options);
        return options;
    }

    void validateOptions() throws DocumentOperationException {
        // Options that never loaded count as valid, so only a loaded set can make this throw.
        String validString = options == null ? null : options.verifyOptionsAreValid();
        if(validString != null) {
            throw new DocumentOperationException(validString);
        }
    }

    /**
     * Walks toCopy by option name and copies each value into destination where destination
     * currently equals compareAgainst, then recurses into child option sets matched by key. Values
     * are moved as strings through getValueAsString and setValue.
     */
    private void propagateOptions(Options toCopy, Options destination, Options compareAgainst) {
        if (toCopy == null || destination == null) {
            return;
        }
        Options prevOptions = compareAgainst;
        for (Options.Option old : toCopy.getOptions()) {
            // Selection-grab options are never copied in either direction.
            if (old instanceof SequenceAnnotationGenerator.SelectionGrabOption) {
                continue;
            }
            Object newVal = destination.getValue(old.getName());
            Object prevVal = prevOptions.getValue(old.getName());
            if (newVal == null) {
                assert false : "No "+old.getName()+" in destination";
            } else if (newVal.equals(prevVal)) {
                destination.setValue(old.getName(), toCopy.getValueAsString(old.getName()));
            }
        }
        for (Map.Entry<String, Options> childEntry : toCopy.getChildOptions().entrySet()) {
            propagateOptions(childEntry.getValue(), destination.getChildOptions().get(childEntry.getKey()), prevOptions.getChildOptions().get(childEntry.getKey()));
        }
    }

}
