/*
 * Shows the choice between gene-style and misc_feature annotations for a BED import and turns it
 * into the BedAnnotationReader used for the whole import. A hidden tophat flag, when set, takes
 * priority over the visible choice. The reader is built on first request and then kept, so later
 * changes to the options do not alter it.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.util.List;

public class BedImportOptions extends Options {
    private final RadioOption<OptionValue> annotationTypeOption;
    private final BooleanOption tophatOption;
    private static final OptionValue miscFeatureValue = new OptionValue(
            "miscFeature",
            "Other (misc_feature type)",
            "All features will be displayed as misc_feature annotations. For each feature, the main interval and thick interval will each have their own annotation, and a third annotation will be used for the blocks"
    );
    private static final OptionValue geneValue = new OptionValue(
            "gene", "Genes (gene, mRNA and CDS types)",
            "The main interval of each feature will appear as a gene annotation." +
            "If the feature contains blocks, these will appear as an mrna annotation, and the region overlapped both by the blocks and the thick interval will appear as a CDS annotation." +
            "If the feature contains a thick interval but no blocks, the thick interval will appear as a CDS annotation."
    );
    private static final OptionValue tophatValue = new OptionValue("isTophat", "");

    private BedAnnotationReader bedAnnotations;
    private final File fileToImport;

    /**
     * A reader passed here is used as given, and the options are never consulted for it.
     */
    public BedImportOptions(List<File> filesToImport, BedAnnotationReader annotations) {
        this(filesToImport);
        this.bedAnnotations = annotations;
    }

    public BedImportOptions(List<File> filesToImport) {
        // Only a single-file import passes its file on; with several files the misc_feature reader
        // gets null.
        fileToImport = filesToImport.size() == 1 ? filesToImport.get(0) : null;

        addLabel("What type of annotations are you importing?");
        // misc_feature is preselected.
        annotationTypeOption = addRadioOption("annotationType", "", new OptionValue[]{geneValue, miscFeatureValue}, miscFeatureValue, Alignment.VERTICAL_ALIGN);

        tophatOption = addBooleanOption("isTophat", "", false);
        tophatOption.setHidden();
        // Restored preferences do not apply to this hidden flag, so it stays false unless code
        // sets it.
        tophatOption.setRestorePreferenceApplies(false);
    }

    private OptionValue getSelectedValue() {
        if(tophatOption.getValue()) {
            return tophatValue;
        }
        return annotationTypeOption.getValue();
    }

    BedAnnotationReader getAnnotations() {
        if (bedAnnotations == null) {
            // Compared by identity, which works because the radio choices are these same static
            // OptionValue objects.
            if (getSelectedValue() == geneValue) {
                bedAnnotations = new TranscriptBedParser();
            } else if (getSelectedValue() == miscFeatureValue) {
                bedAnnotations = new CachingBedParser(fileToImport);
            } else {
                // Tophat format
                bedAnnotations = new JunctionBedParser();
            }
        }
        return bedAnnotations;
    }
}
