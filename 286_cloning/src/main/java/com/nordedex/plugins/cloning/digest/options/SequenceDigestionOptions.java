package com.nordedex.plugins.cloning.digest.options;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.Collections;
import java.util.Optional;

/**
 * Options for digesting a backbone, holding one child options page per cut method and a chooser
 * between them. Instances are made only through SequenceDigestionOptionsBuilder, because
 * chosenOption is set in build().
 */
public class SequenceDigestionOptions extends Options {

    private Option chosenOption;
    private AnnotatedPluginDocument document;

    private SequenceDigestionOptions() {
    }

    public Optional<CutWithRestrictionEnzymesOptions> getRestrictionEnzymesOptions() {
        return Optional.ofNullable((CutWithRestrictionEnzymesOptions)getChildOptions().get("CUT_WITH_RESTRICTION_ENZYMES"));
    }

    public Optional<IndexCutOptions> getRegionOptions() {
        return Optional.ofNullable((IndexCutOptions)getChildOptions().get("CUT_WITH_REGION"));
    }

    public Optional<CutByAnnotationOptions> getAnnotationOptions() {
        return Optional.ofNullable((CutByAnnotationOptions)getChildOptions().get("CUT_WITH_ANNOTATION"));
    }

    /**
     * Restores saved preferences first, except under tests, so that the chooser reflects the
     * user's last page. Restriction-enzyme cutting yields empty here, as does any chooser value
     * other than region or annotation.
     */
    public Optional<CutOptions> getSelectedCutOptions() {
        if (!TestGeneious.isRunningTest()) {
            restorePreferences(null, true);
        }
        // chosenOption is null unless build() has run, so calling this on an unbuilt instance
        // throws.
        String valueAsString = chosenOption.getValueAsString();
        if ("CUT_WITH_REGION".equals(valueAsString)) {
            return Optional.of((IndexCutOptions)getChildOptions().get("CUT_WITH_REGION"));
        } else if ("CUT_WITH_ANNOTATION".equals(valueAsString)) {
            return Optional.of((CutByAnnotationOptions)getChildOptions().get("CUT_WITH_ANNOTATION"));
        }
        return Optional.empty();
    }

    public AnnotatedPluginDocument getDocument() {
        return document;
    }

    /**
     * Passes the backbone on to every child page that was added, so each child works on the same
     * document as this one.
     */
    public void setDocument(AnnotatedPluginDocument document) {
        this.document = document;

        if (getRestrictionEnzymesOptions().isPresent()) {
            getRestrictionEnzymesOptions().get().setDocument(document);
        }

        if (getRegionOptions().isPresent()) {
            getRegionOptions().get().setDocument(document);
        }

        if (getAnnotationOptions().isPresent()) {
            getAnnotationOptions().get().setDocument(document);
        }
    }

    private void setChosenOption(Option chosenOption) {
        this.chosenOption = chosenOption;
    }

    public static class SequenceDigestionOptionsBuilder {
        /**
         * One instance is shared across all with* calls. The child pages must be added before
         * build(), because the chooser is created over the children present at that time.
         */
        SequenceDigestionOptions options = new SequenceDigestionOptions();

        public SequenceDigestionOptionsBuilder withRestrictionEnzymesOptions(CutWithRestrictionEnzymesOptions restrictionEnzymesOptions) {
            // Each with* method sets the child's icons before adding it, so the chooser buttons
            // show an icon per cut method.
            restrictionEnzymesOptions.setIcons(IconUtilities.getIconsFromPrefix("scissors"));
            options.addChildOptions("CUT_WITH_RESTRICTION_ENZYMES",
                    "Cut with Restriction Enzymes",
                    "Digest this backbone using a selected Restriction Enzyme",
                    restrictionEnzymesOptions);
            return this;
        }

        public SequenceDigestionOptionsBuilder withRegionOptions(IndexCutOptions regionOptions) {
            regionOptions.setIcons(IconUtilities.getIconsFromPrefix("selectRange"));
            options.addChildOptions("CUT_WITH_REGION",
                    "Select Range",
                    "Digest this backbone by specifying a range", regionOptions);
            return this;
        }

        public SequenceDigestionOptionsBuilder withAnnotationOptions(CutByAnnotationOptions annotationOptions) {
            annotationOptions.setIcons(IconUtilities.getIconsFromPrefix("annotation"));
            options.addChildOptions("CUT_WITH_ANNOTATION",
                    "Select Annotations",
                    "Digest this backbone by specifying an annotation", annotationOptions);
            return this;
        }

        public SequenceDigestionOptions build() {
            // The chooser must be added after all children so that it covers them.
            Option option = options.addChildOptionsPageChooser("digestBackboneOptionsChooser", "",
                Collections.<String>emptyList(), Options.PageChooserType.BUTTONS, false);
            options.setChosenOption(option);
            return options;
        }
    }
}
