/*
 * Builds the off-target checking options panel and turns the user's choices into settings and a
 * checker. A checkbox enables the document chooser and each threshold field. Two change listeners
 * keep the mismatch thresholds consistent with one another. getOffsiteSettings reads the current
 * values on each call, while getOffsiteChecker builds its checker once from those settings and the
 * chosen documents and then reuses it.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.primerDesign.offsiteChecker.OffsiteChecker;
import com.nordedex.plugins.primerDesign.offsiteChecker.OffsiteSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class OffsiteOptions extends Options {
    /**
     * Master switch: every other option and label in this panel is added as its dependent, so they
     * are enabled only while it is ticked.
     */
    private final BooleanOption useOffTarget =  addBooleanOption("useOffTargetFolder", "Test against an off-target database:", false);

    private final IntegerOption maxOffTargetMismatches;
    private final IntegerOption threePrimeMismatches;
    private final IntegerOption threePrimeRegion;
    private final IntegerOption maxIgnoredMismatches;
    private final DocumentSelectionOption offTargetSelection;
    /**
     * Not final because getOffsiteChecker fills it after construction and then keeps it.
     */
    private OffsiteChecker offsiteChecker;
    private final IntegerOption maxAmpliconSize;


    public OffsiteOptions(Class<?> cl) {
        super((Class) cl);

        final java.util.List<DocumentField> fieldList = List.of(DocumentField.NAME_FIELD, DocumentField.SEQUENCE_LENGTH, DocumentField.SEQUENCE_COUNT);
        final Set<DocumentType> documentTypes = Set.of(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE, DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE, DocumentType.ALIGNMENT_TYPE);

        // Accepts nucleotide sequences, sequence lists and alignments, and starts empty. Multiple
        // selection is allowed below, even in the single-chooser style.
        offTargetSelection = addDocumentSelectionOption("offTargetSelectionOption", "", DocumentSelectionOption.FolderOrDocuments.EMPTY, documentTypes, null, "Nucleotide Sequences", fieldList, false, Collections.emptyList());
        offTargetSelection.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);

        useOffTarget.addDependent(offTargetSelection, true, true);
        final String description = "<html>Check for off-target binding to the selected sequence(s).<br>Note that if you have a dedicated database for this it currently will not update automatically.</html>";
        useOffTarget.setDescription(description);
        // While the checkbox itself is disabled, its value reads as false.
        useOffTarget.setDisabledValue(false);
        offTargetSelection.setDescription(description);

        // Each horizontal block lays out its fields and labels as one sentence-like row. The
        // labels are kept as Options so they can be made dependents further down.
        beginAlignHorizontally("Do not return primers that have:", false);
        maxOffTargetMismatches = addIntegerOption("mismatchesToUnintendedTargetsOption", "less than ", 2, 0, 99);
        final Option mismatchDependent = addLabel("mismatches to off-target, ");
        endAlignHorizontally();

        beginAlignHorizontally("", false);
        // Its maximum starts at the current total-mismatch value, 2 by default, and the listener
        // below keeps the two equal.
        threePrimeMismatches = addIntegerOption("threePrimeMismatchOption", "including", 2, 0, maxOffTargetMismatches.getValue());
        // Its minimum starts at the three-prime mismatch count, so with the defaults the region
        // can be no shorter than 2 bases.
        threePrimeRegion = addIntegerOption("threePrimeRegionOption", "mismatches within ", 5, threePrimeMismatches.getValue(), 99);
        final Option bpDependent = addLabel("bp from the 3' end.");
        endAlignHorizontally();

        beginAlignHorizontally("Accept primers that have:", false);

        maxIgnoredMismatches = addIntegerOption("maxMismatchesToIgnoreOption", "", 6, 0, 99);
        final Option mismatchToOffTarget = addLabel("or more mismatches to the off-target.");
        endAlignHorizontally();

        // Keeps three-prime mismatches no greater than total mismatches, and the three-prime
        // region no shorter than the three-prime mismatch count. For example, lowering the total
        // to 1 lowers the cap on three-prime mismatches to 1.
        maxOffTargetMismatches.addChangeListener(() -> threePrimeMismatches.setMaximum(maxOffTargetMismatches.getValue()));
        threePrimeMismatches.addChangeListener(() -> threePrimeRegion.setMinimum(threePrimeMismatches.getValue()));

        maxOffTargetMismatches.setDescription("Primers with more mismatches than indicated here are considered to be unlikely to bind to the off-target sequence(s).");
        threePrimeMismatches.setDescription("This value is a subset of the previous value and gives more weight to the location of the mismatches" +
                                                    " due to annealing chemistry.");
        threePrimeRegion.setDescription("This value indicates the location of the mismatches. Binding at the 3’ end is required" +
                                                         " for initial annealing to the template.");
        maxIgnoredMismatches.setDescription("Primers with equal or more mismatches than indicated here will not be considered as having an offsite regardless of other matching criteria.");
        maxOffTargetMismatches.setPreferredWidthForNumberOfDigits(2);
        threePrimeMismatches.setPreferredWidthForNumberOfDigits(2);
        threePrimeRegion.setPreferredWidthForNumberOfDigits(2);
        maxIgnoredMismatches.setPreferredWidthForNumberOfDigits(2);

        beginAlignHorizontally("Max off-target amplicon size:", false);
        // Default 4000, with a floor of 100 and no practical upper limit.
        maxAmpliconSize = addIntegerOption("maxOffTargetAmpliconSize", "", 4_000, 100, Integer.MAX_VALUE);
        maxAmpliconSize.setPreferredWidthForNumberOfDigits(4);
        maxAmpliconSize.setDescription("Off-target amplicon sizes larger than this value are ignored due to the decreasing efficiency of PCR as amplicon size increases.");
        endAlignHorizontally();


        // The labels are dependents too, so the whole row greys out together with its fields.
        useOffTarget.addDependent(maxOffTargetMismatches, true);
        useOffTarget.addDependent(mismatchDependent, true);
        useOffTarget.addDependent(threePrimeMismatches, true);
        useOffTarget.addDependent(threePrimeRegion, true);
        useOffTarget.addDependent(bpDependent, true);
        useOffTarget.addDependent(maxIgnoredMismatches, true);
        useOffTarget.addDependent(mismatchToOffTarget, true);
        useOffTarget.addDependent(maxAmpliconSize, true);

    }

    @Override
    public String getOptionsHelp() {
        return "<html>All primers are checked for multiple binding sites to your target sequence. Additionally, use these options" +
               " to design primers that will bind to your target sequence and not to the selected off-target sequence(s).<br><br>If " +
               "you are unsure of what settings to use, we suggest starting with the default settings. If your target sequence and " +
               "off-target sequence(s) are similar, we also recommend increasing the <i>Number of pairs to generate</i> to increase " +
               "the chances of returning primers that meet your criteria." +
               "<br><br>Read this <a href='https://help.example/articles/off-target-primers'>knowledge base article</a> to find out more details " +
               "about this tool, including how to test against whole genomes and how to design unique primers on alignments.</html>";
    }

    private int getMaxOffTargetMismatches() {
        return maxOffTargetMismatches.getValue();
    }

    private int getThreePrimeMismatches() {
        return threePrimeMismatches.getValue();
    }

    private int getThreePrimeRegion() {
        return threePrimeRegion.getValue();
    }

    private int getMaxIgnoredMismatches() {
        return maxIgnoredMismatches.getValue();
    }

    private int getMaxAmpliconSize() {
        return maxAmpliconSize.getValue();
    }

    /**
     * The argument order is max mismatches, three-prime region, three-prime mismatches, ignored
     * mismatches, amplicon size. The region comes before the mismatch count, unlike the field
     * order above.
     */
    public OffsiteSettings getOffsiteSettings() {
        return new OffsiteSettings(getMaxOffTargetMismatches(), getThreePrimeRegion(), getThreePrimeMismatches(), getMaxIgnoredMismatches(), getMaxAmpliconSize());
    }

    /**
     * Returns an empty list when the checkbox is off, so the checker is then built with no
     * off-target documents.
     */
    private List<AnnotatedPluginDocument> getOffTargetDocuments() {
        final java.util.List<AnnotatedPluginDocument> documents = new ArrayList<>();
        if (useOffTarget.getValue()){
            documents.addAll(offTargetSelection.getDocuments());
        }
        return documents;
    }

    /**
     * Built on the first call only; options changed afterwards do not reach the cached checker. If
     * construction throws DocumentOperationException, nothing is cached and the next call tries
     * again.
     */
    public OffsiteChecker getOffsiteChecker() throws DocumentOperationException {
        if (offsiteChecker == null) {
            this.offsiteChecker = new OffsiteChecker(getOffTargetDocuments(), getOffsiteSettings());
        }
        return offsiteChecker;
    }
    public boolean isOffTargetEnabled() {
        // Hidden options count as disabled
        return isVisible() ? useOffTarget.getValue() : false;
    }

}
