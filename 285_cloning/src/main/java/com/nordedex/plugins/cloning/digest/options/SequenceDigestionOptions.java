/*
 * Wraps up to three digestion pages (restriction enzymes, range, annotations) as child options
 * chosen by a button page chooser. The Builder adds the pages and then build() creates the chooser
 * and picks the starting page. setDocument passes the document to each page present.
 * getSelectedOptions returns the chosen page as a RangeOptions, or empty for any other page.
 */
package com.nordedex.plugins.cloning.digest.options;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.Collections;
import java.util.Optional;

public class SequenceDigestionOptions extends Options {
    private Option pageChooser;
    private AnnotatedPluginDocument document;

    /**
     * Only the Builder creates instances, so pageChooser is always set by build().
     */
    private SequenceDigestionOptions() {
        //use builder
    }

    /**
     * Each getter looks up its child by key and is empty when the Builder did not add that page.
     */
    public Optional<CutWithRestrictionEnzymesOptions> getRestrictionEnzymeOptions() {
        return Optional.ofNullable((CutWithRestrictionEnzymesOptions)getChildOptions().get("CUT_WITH_RESTRICTION_ENZYMES"));
    }

    public Optional<IndexCutOptions> getIndexCutOptions() {
        return Optional.ofNullable((IndexCutOptions)getChildOptions().get("CUT_WITH_REGION"));
    }

    public Optional<CutByAnnotationOptions> getAnnotationCutOptions() {
        return Optional.ofNullable((CutByAnnotationOptions)getChildOptions().get("CUT_WITH_ANNOTATION"));
    }

    public Optional<RangeOptions> getSelectedOptions() {
        // Outside tests and when p.m() is false, saved preferences are restored and each page's
        // own multiple-allowed flag is reapplied so its rows and buttons match it.
        if(!(TestGeneious.isRunningTest() || p.m())) {
            restorePreferences(null, true);
            getIndexCutOptions().ifPresent(indexCutOptions -> indexCutOptions.setMultipleAllowed(indexCutOptions.isMultipleAllowed()));
            getAnnotationCutOptions().ifPresent(cutByAnnotationOptions -> cutByAnnotationOptions.setMultipleAllowed(cutByAnnotationOptions.isMultipleAllowed()));
        }
        String pageName = pageChooser.getValueAsString();
        if("CUT_WITH_REGION".equals(pageName)) {
            // Optional.of throws a NullPointerException if the chosen key has no child.
            return Optional.of((IndexCutOptions)getChildOptions().get("CUT_WITH_REGION"));
        } else if("CUT_WITH_ANNOTATION".equals(pageName)) {
            return Optional.of((CutByAnnotationOptions)getChildOptions().get("CUT_WITH_ANNOTATION"));
        } else {
            return Optional.empty();
        }
    }

    public AnnotatedPluginDocument getDocument() {
        return document;
    }

    public void setDocument(AnnotatedPluginDocument document) {
        this.document = document;
        // The document goes to every page that is present, not just the one chosen.
        if(getRestrictionEnzymeOptions().isPresent()) {
            getRestrictionEnzymeOptions().get().setDocument(document);
        }
        if(getIndexCutOptions().isPresent()) {
            getIndexCutOptions().get().setDocument(document);
        }
        if(getAnnotationCutOptions().isPresent()) {
            getAnnotationCutOptions().get().setDocument(document);
        }
    }

    private void setPageChooser(Option pageChooser) {
        this.pageChooser = pageChooser;
    }

    public static class Builder {
        SequenceDigestionOptions options = new SequenceDigestionOptions();

        public Builder withRestrictionEnzymes(CutWithRestrictionEnzymesOptions restrictionEnzymeOptions) {
            restrictionEnzymeOptions.setIcons(IconUtilities.getIconsFromPrefix("scissors"));
            options.addChildOptions("CUT_WITH_RESTRICTION_ENZYMES", "Cut with Restriction Enzymes",
                    "Digest this backbone using a selected Restriction Enzyme", restrictionEnzymeOptions);
            return this;
        }

        public Builder withRegion(IndexCutOptions regionOptions) {
            regionOptions.setIcons(IconUtilities.getIconsFromPrefix("selectRange"));
            options.addChildOptions("CUT_WITH_REGION", "Select Range",
                    "Digest this backbone by specifying a range", regionOptions);
            return this;
        }

        public Builder withAnnotations(CutByAnnotationOptions annotationOptions) {
            annotationOptions.setIcons(IconUtilities.getIconsFromPrefix("annotation"));
            options.addChildOptions("CUT_WITH_ANNOTATION", "Select Annotations",
                    "Digest this backbone by specifying an annotation", annotationOptions);
            return this;
        }

        /**
         * Must be called after all with* calls, since the page chooser is built from the child
         * pages added so far.
         */
        public SequenceDigestionOptions build() {
            Option pageChooser = options.addChildOptionsPageChooser("digestBackboneOptionsChooser", "",
                    Collections.emptyList(), PageChooserType.BUTTONS, false);
            options.setPageChooser(pageChooser);
            // The annotation page wins if it has a matching annotation; otherwise the range page
            // is chosen when the selection should be used; else the chooser keeps its default.
            if(options.getAnnotationCutOptions().map(CutByAnnotationOptions::hasMatchingAnnotation).orElse(false)) {
                pageChooser.setValueFromString("CUT_WITH_ANNOTATION");
            } else if(options.getIndexCutOptions().map(IndexCutOptions::shouldUseSelection).orElse(false)){
                pageChooser.setValueFromString("CUT_WITH_REGION");
            }
            return options;
        }
    }
}
