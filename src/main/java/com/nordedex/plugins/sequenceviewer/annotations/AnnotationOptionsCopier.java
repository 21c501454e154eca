/*
 * Copies option values between instances of a generator's options in two steps. The loader
 * runnable builds two option sets from the generator, each preset with the source values:
 * generatedOptions for editing, and destinationOptions as an untouched baseline. A failure is
 * recorded in errorMessage instead of being thrown. The applier then writes generatedOptions back
 * into sourceOptions, so it must run after the loader.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.Map;

/**
 * Utility class for copying options between instances of the same SequenceAnnotationGenerator
 */
class AnnotationOptionsCopier {
    private final AnnotatedPluginDocument[] documents;
    private final SequenceAnnotationGenerator generator;
    private final Options sourceOptions;

    Options generatedOptions;

    private Options destinationOptions;

    String errorMessage;

    AnnotationOptionsCopier(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator generator, Options sourceOptions) {
        this.documents = documents;
        this.generator = generator;
        this.sourceOptions = sourceOptions;
    }

    Runnable createLoader() {
        return new Runnable() {
            public void run() {
                try {
                    generatedOptions = generateOptions();
                    destinationOptions = generateOptions();
                } catch (DocumentOperationException e) {
                    errorMessage = ErrorMessages.getMessage(e);
                }
            }
        };
    }

    Runnable createApplier() {
        return new Runnable() {
            public void run() {
                copyMatchingValues(generatedOptions, sourceOptions, destinationOptions);
            }
        };
    }

    private Options generateOptions() throws DocumentOperationException {
        Options options = generator.getOptions(documents, null, true);
        // Passing the same object as target and baseline makes every comparison equal, so all
        // source values with a matching option are copied.
        copyMatchingValues(sourceOptions, options, options);
        return options;
    }

    void verifyOptions() throws DocumentOperationException {
        // This does nothing when the loader failed or has not run, because generatedOptions is
        // then null.
        String message = (generatedOptions == null) ? null : generatedOptions.verifyOptionsAreValid();
        if(message != null) {
            throw new DocumentOperationException(message);
        }
    }
    
    private void copyMatchingValues(Options from, Options to, Options unmodifiedTo) {
        if(from == null || to == null) {
            return;
        }
        for(Options.Option option : from.getOptions()) {
            // Selection-grab options are never copied.
            if(option instanceof SequenceAnnotationGenerator.SelectionGrabOption) {
                continue;
            }
            Object toValue = to.getValue(option.getName());
            Object unmodifiedToValue = unmodifiedTo.getValue(option.getName());
            if(toValue == null) {
                assert false : "No " + option.getName() + " in destination";
                continue;
            }
            // A target value is overwritten only while it still equals the baseline, and values
            // are transferred as strings through getValueAsString.
            if(toValue.equals(unmodifiedToValue)) {
                to.setValue(option.getName(), from.getValueAsString(option.getName()));
            }
        }

        // Recurses into child options by name; a child missing from the target arrives as null and
        // is skipped by the null check at the top.
        for(Map.Entry<String, Options> childOption : from.getChildOptions().entrySet()) {
            copyMatchingValues(childOption.getValue(),
                    to.getChildOptions().get(childOption.getKey()),
                    unmodifiedTo.getChildOptions().get(childOption.getKey()));
        }
    }
}
