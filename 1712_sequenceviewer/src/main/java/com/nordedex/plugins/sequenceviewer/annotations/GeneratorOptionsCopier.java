package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.Map;

/**
 * Copies values from overridden options to "generated" options.
 */
class GeneratorOptionsCopier {
    /**
     * Holds the generator and the document set it builds options for.
     */
    private final AnnotatedPluginDocument[] documents;
    private final SequenceAnnotationGenerator generator;
    private final Options baseOptions;
    Options firstOptions;
    private Options secondOptions;
    String errorMessage;

    GeneratorOptionsCopier(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator generator, Options baseOptions) {
        this.documents = documents;
        this.generator = generator;
        this.baseOptions = baseOptions;
    }

    /**
     * Creates two independent sets of generated options: one to be edited later and one that stays
     * an untouched baseline for comparison.
     */
    Runnable prepareTask() {
        return new Runnable() {
            public void run() {
                try {
                    firstOptions = generateOptions();
                    secondOptions = generateOptions();
                } catch (DocumentOperationException e) {
                    // On failure the options stay null and the message is kept for the caller to
                    // show.
                    errorMessage = RealTimeAnnotationManager.getErrorMessage(e);
                }
            }
        };
    }

    /**
     * Copies back into the base options only those values the user changed in firstOptions, judged
     * against the untouched secondOptions.
     */
    Runnable applyTask() {
        return new Runnable() {
            public void run() {
                copyOverriddenValues(firstOptions, baseOptions, secondOptions);
            }
        };
    }

    private Options generateOptions() throws DocumentOperationException {
        Options options = generator.getOptions(documents, null, true);
        // The same object is the target and the comparison, so every value is overwritten from the
        // base options.
        copyOverriddenValues(baseOptions, options, options);
        return options;
    }
    void validateOptions() throws DocumentOperationException{
        String message = firstOptions == null ? null : firstOptions.verifyOptionsAreValid();
        if(message != null) throw new DocumentOperationException(message);
    }

    /**
     * Copies each option value of {@code fromOptions} into {@code toOptions} where the value in {@code toOptions}
     * still equals the value in {@code comparisonOptions}. Child options are handled recursively.
     * @param fromOptions The source of the copied values.
     * @param toOptions The target of the copied values
     * @param comparisonOptions The options that {@code toOptions} is compared to, to see if a value is still unchanged.
     */
    private void copyOverriddenValues(Options fromOptions, Options toOptions, Options comparisonOptions) {
        if (fromOptions == null || toOptions == null) {
            return;
        }

        for (Options.Option option : fromOptions.getOptions()) {
            // Selection grab options are skipped so they keep the values the generator gives them.
            if (!(option instanceof SequenceAnnotationGenerator.SelectionGrabOption)) {

                Object secondOption = toOptions.getValue(option.getName());
                Object firstDefaultOption = comparisonOptions.getValue(option.getName());

                if (secondOption == null) {
                    assert false : "No " + option.getName() + " in destination";
                    continue;
                }

                // A value is only replaced while the target still equals its comparison value, so
                // changes already made in the target survive.
                if(secondOption.equals(firstDefaultOption)) {

                    String valueAsString = fromOptions.getValueAsString(option.getName());
                    toOptions.setValue(option.getName(), valueAsString);
                }
            }
        }
        for (Map.Entry<String, Options> childEntry : fromOptions.getChildOptions().entrySet()) {
            // A child missing from the target comes back as null and is skipped by the null check
            // at the top.
            copyOverriddenValues(childEntry.getValue(), toOptions.getChildOptions().get(childEntry.getKey()), comparisonOptions.getChildOptions().get(childEntry.getKey()));
        }
    }
}
