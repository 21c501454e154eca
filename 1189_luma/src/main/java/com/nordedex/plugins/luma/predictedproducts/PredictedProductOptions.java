/*
 * Builds the predicted-product dialog, with three strategy pages in a tabbed chooser next to a
 * genetic code chooser: translate between two annotations, translate from an annotation to a stop
 * codon, or auto-detect products from product-subtype CDS annotations. The constructor collects
 * valid annotations from the input documents to fill the first two pages. A listener on the
 * chooser keeps the genetic code disabled while auto-detection is selected. getResults hands the
 * documents and the chosen code to the selected page, which returns the extracted regions. When
 * auto-detection cannot be offered, its page is either disabled or, on an older or unidentified
 * host version, rejected when the options are validated.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ConcatenatedList;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.luma.LumaOptionsUtils;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/** Options, and corresponding execution method, for a dialog of options for building predicted products. */
public class PredictedProductOptions extends Options {
    public static final String STRATEGY_FROM_TO = "fromAndToAnnotations";
    public static final String STRATEGY_FROM_TO_STOP = "fromAnnotationToStopCodon";
    public static final String STRATEGY_AUTODETECT = "autoDetectProducts";
    public static final String STRATEGY_CHOOSER_NAME= "predictedProductStrategy";
    /**
     * Held in a field so the chooser listener and getGeneticCode can reach it; when restored from
     * XML it is looked up under the name "geneticCode".
     */
    private final ComboBoxOption<GeneticCodeOption> geneticCodeOption;
    /**
     * Set when auto-detection should be unavailable but the host version cannot disable the page;
     * verifyOptionsAreValid then refuses the auto-detect choice instead.
     */
    private boolean showErrorIfAutoDetectIsSelected = false;

    public PredictedProductOptions(AnnotatedPluginDocument[] documents,
                                   boolean defaultToAutoDetectProducts,
                                   boolean disableAutodetectStrategyIfNoAnnotations) throws DocumentOperationException {
        beginAlignHorizontally("", false);

        /* The genetic code chooser is disabled while the auto-detect products strategy is selected. */
        this.geneticCodeOption = LumaOptionsUtils.addGeneticCodeOption(this);
        endAlignHorizontally();

        // Annotations are de-duplicated by case-insensitive name, so the types list is drawn only
        // from the annotations that survive that step.
        Set<SequenceAnnotation> visibleAnnotations = extractAllVisibleAnnotations(documents);
        List<String> names = visibleAnnotations.stream().map(SequenceAnnotation::getName).distinct().sorted().collect(Collectors.toList());
        List<String> types = visibleAnnotations.stream().map(SequenceAnnotation::getType).distinct().sorted().collect(Collectors.toList());

        boolean hasAnnotations = !visibleAnnotations.isEmpty();

        ExtractionByFromAndToAnnotationsOptions fromAndToOptions = new ExtractionByFromAndToAnnotationsOptions(names, types);
        ExtractionByAnnotationToStopCodonOptions toStopCodonOptions = new ExtractionByAnnotationToStopCodonOptions(names, types);
        AutoDetectProductOptions autoDetectOptions = new AutoDetectProductOptions();

        addChildOptions(STRATEGY_FROM_TO, "From \u2b62 To", "Translate between selected annotations", fromAndToOptions);
        addChildOptions(STRATEGY_FROM_TO_STOP, "From \u2b62 stop codon", "Translate from selected annotation to next stop codon", toStopCodonOptions);
        addChildOptions(STRATEGY_AUTODETECT, "Auto-detect products", "Use CDS annotations with \"product\" Subtype qualifier", autoDetectOptions);
        // the default value is set by setChooserDefault below
        Option<OptionValue, ?> strategyChooser = addChildOptionsPageChooser(
                STRATEGY_CHOOSER_NAME, "", Collections.emptyList(), PageChooserType.TABBED_PANE, false);

        // Both annotation-based pages are filled from the collected names and types, so they are
        // disabled when no valid annotation was found.
        fromAndToOptions.setEnabled(hasAnnotations);
        toStopCodonOptions.setEnabled(hasAnnotations);

        // Example: with no product annotation and the disable flag set, a host at 2026.1.3 or
        // later greys out the auto-detect tab, while an older or unidentifiable host keeps it
        // clickable and relies on validation.
        if (!AutoDetectProductOptions.atLeastOneProductAnnotationExists(documents) && disableAutodetectStrategyIfNoAnnotations) {
            if(isTabbedPaneDisabledValueBugFixed()) {
                setPageEnabled(strategyChooser, STRATEGY_AUTODETECT, false);
            } else {
                showErrorIfAutoDetectIsSelected = true;
            }
        }

        // The listener is attached before the default is set, so if setting the default fires a
        // change, the genetic code option already follows it.
        SimpleListener strategyListener = () -> geneticCodeOption.setEnabled(!isAutoDetectProductsSelected());
        strategyChooser.addChangeListener(strategyListener);
        setChooserDefault(strategyChooser, defaultToAutoDetectProducts ? STRATEGY_AUTODETECT : STRATEGY_FROM_TO);
        // apply the initial enabled state of the genetic code option for the selected strategy
        strategyListener.objectChanged();
    }

    /**
     * Restores from XML; no strategy listener is registered on this path, and the cast assumes the
     * stored option is a combo box.
     */
    public PredictedProductOptions(Element e) throws XMLSerializationException {
        super(e);
        this.geneticCodeOption = (ComboBoxOption<GeneticCodeOption>) getOption("geneticCode");
    }

    public ExtractedRegions getResults(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // The genetic code passed on is null when auto-detect is selected.
        return getSelectedStrategy().getResults(documents, getGeneticCode());
    }

    /**
     * Compares the running host version with 2026.1.3; a missing or unparsable version string is
     * logged and treated as older, so the caller falls back to the validation-time check.
     */
    private static boolean isTabbedPaneDisabledValueBugFixed() {
        Version patchVersionFix = Version.from("2026.1.3");
        String currentVersionString = Geneious.getVersion();
        if(currentVersionString == null) {
            Logs.warning("Could not discover the current Geneious version; assuming the tabbed-pane chooser bug is not fixed.");
            return false;
        }
        try {
            Version currentVersion = Version.from(currentVersionString);
            return currentVersion.isGreaterThanOrEqual(patchVersionFix);
        } catch (IllegalArgumentException e) {
            Logs.warning(e.getMessage());
            return false;
        }
    }

    /**
     * Per document, valid annotations are keyed by exact name. Alignments contribute each track's
     * annotations plus those on the consensus; other documents contribute those of all their
     * nucleotide and protein sequences. Within a document the first annotation seen for a name is
     * kept.
     */
    private static Set<SequenceAnnotation> extractAllVisibleAnnotations(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<Map<String, SequenceAnnotation>> allAnnotations = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            Map<String, SequenceAnnotation> documentAnnotations = new HashMap<>();
            if (document.getDocument() instanceof SequenceAlignmentDocument alignmentDocument) {
                SequenceTrack.Manager manager = SequenceTrack.getTrackManager(alignmentDocument);
                if(manager != null) {
                    for (SequenceTrack track : manager.getTracks()) {
                        checkAndAdd(track.getSequenceAnnotations(ProgressListener.EMPTY), documentAnnotations);
                    }
                }
                checkAndAdd(alignmentDocument.getAnnotationsOnConsensus(), documentAnnotations);
            }
            else {
                List<? extends SequenceDocument> sequences = getSequences(document);
                for (SequenceDocument sequenceDocument : sequences) {
                    checkAndAdd(SequenceUtilities.getSequenceAndTrackAnnotations(sequenceDocument), documentAnnotations);
                }
            }
            allAnnotations.add(documentAnnotations);
        }
        // annotations are de-duplicated by case-insensitive name
        return allAnnotations.stream().flatMap(annotationsByName -> annotationsByName.values().stream()).collect(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(sequenceAnnotation -> sequenceAnnotation.getName().toLowerCase()))));
    }

    /**
     * Filters with LumaUtils.isValidRegionExtractionAnnotation and uses putIfAbsent, so a later
     * annotation with an already-seen name never replaces the earlier one.
     */
    private static void checkAndAdd(Iterable<SequenceAnnotation> annotationsToAdd, Map<String, SequenceAnnotation> annotations) {
        annotationsToAdd.forEach(annotation -> {
            if (LumaUtils.isValidRegionExtractionAnnotation(annotation)) {
                annotations.putIfAbsent(annotation.getName(), annotation);
            }
        });
    }

    /**
     * Nucleotide sequences come first, then protein sequences, fetched without progress reporting.
     */
    private static List<? extends SequenceDocument> getSequences(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return ConcatenatedList.create(
                SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY),
                SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY)
        );
    }

    /**
     * Only the first value with a matching name is changed; an unknown page name is silently
     * ignored, unlike setChooserDefault, which throws.
     */
    private static void setPageEnabled(Option<OptionValue, ?> chooser, String pageName, boolean enabled) {
        for (OptionValue value : getPossibleOptionValues(chooser)) {
            if (value.getName().equals(pageName)) {
                value.setEnabled(enabled);
                return;
            }
        }
    }

    private ProductSpecifierOptions getSelectedStrategy() {
        // The chooser's value name is also the key of the child options map, because each page was
        // added under its strategy constant.
        return (ProductSpecifierOptions)getChildOptions().get(getSelectedStrategyName());
    }

    private String getSelectedStrategyName() {
        // Only radio and combo box choosers can be read; a missing chooser or any other option
        // type raises IllegalArgumentException.
        return switch(getOption(STRATEGY_CHOOSER_NAME)) {
            case null -> throw new IllegalArgumentException("No " + STRATEGY_CHOOSER_NAME + " option");
            case RadioOption<?> varRadio -> varRadio.getValueAsString();
            case ComboBoxOption<?> comboBox -> comboBox.getValueAsString();
            case Option<?, ?> otherType -> throw new IllegalArgumentException("Option " + otherType + " wasn't a combo box or radio option");
        };
    }

    private boolean isAutoDetectProductsSelected() {
        return STRATEGY_AUTODETECT.equals(getSelectedStrategyName());
    }

    private static void setChooserDefault(Option<OptionValue, ?> chooser, String pageName) {
        for (OptionValue value : getPossibleOptionValues(chooser)) {
            if (value.getName().equals(pageName)) {
                chooser.setDefaultValue(value);
                return;
            }
        }
        // Reached when no chooser value has the requested page name.
        throw new IllegalArgumentException("No page named '" + pageName + "' in chooser '" + chooser.getName()+"'");
    }

    /**
     * Uses the same type dispatch as getSelectedStrategyName and returns the values that stand for
     * the pages.
     */
    private static List<? extends OptionValue> getPossibleOptionValues(Option<OptionValue, ?> chooser) {
        return switch (chooser) {
            case null -> throw new IllegalArgumentException("No " + STRATEGY_CHOOSER_NAME + " option");
            case RadioOption<?> varRadio -> varRadio.getPossibleOptionValues();
            case ComboBoxOption<?> comboBox -> comboBox.getPossibleOptionValues();
            case Option<OptionValue, ?> otherType -> throw new IllegalArgumentException("Option " + otherType + " wasn't a combo box or radio option");
        };
    }

    @Override
    public String verifyOptionsAreValid() {
        // Base validation runs first, and its message takes precedence.
        String result = super.verifyOptionsAreValid();
        if(result != null) {
            return result;
        }
        // The flag alone never blocks; the error appears only while the auto-detect page is the
        // current selection.
        if (showErrorIfAutoDetectIsSelected && getSelectedStrategyName().equals(STRATEGY_AUTODETECT)) {
            return "None of the selected documents have identifiable \"product\"-subtype CDS annotations.";
        }
        return null;
    }

    @Nullable
    public GeneticCode getGeneticCode() {
        // The combo box value is read in every case, but callers receive null whenever the
        // auto-detect page is selected.
        GeneticCode geneticCode = geneticCodeOption.getValue().getGeneticCode();
        return isAutoDetectProductsSelected() ? null : geneticCode;
    }

    /**
     * Major, minor and patch numbers parsed from the host version string and compared field by
     * field.
     */
    private record Version(int majorVersion, int minorVersion, int patchVersion) {

        /**
         * Anchored at the start and used with find, so trailing text is allowed: "2026.1.3-beta"
         * parses as (2026, 1, 3), while a major part that is not exactly four digits fails.
         */
        private static final Pattern VERSION_PATTERN = Pattern.compile("^([0-9]{4})\\.([0-9]+)\\.([0-9]+)");

        public boolean isGreaterThanOrEqual(Version other) {
            return this.equals(other) || this.isGreaterThan(other);
        }

        /**
         * The first differing fragment decides, in major, minor, patch order, and equal fragments
         * yield empty and are skipped. Example: 2026.2.0 against 2026.1.3 gives empty for major,
         * then true at minor. If all fragments are equal the stream is empty, so the result is
         * false.
         */
        public boolean isGreaterThan(Version other) {
            return Stream.of(
                    List.of(majorVersion, other.majorVersion),
                    List.of(minorVersion, other.minorVersion),
                    List.of(patchVersion, other.patchVersion)
            ).map(twoVersionFragments -> {
                int thisFragment = twoVersionFragments.get(0);
                int otherFragment = twoVersionFragments.get(1);
                if (thisFragment > otherFragment) {
                    return Optional.of(true);
                }
                else if (thisFragment < otherFragment) {
                    return Optional.of(false);
                }
                return Optional.<Boolean>empty();
            }).flatMap(Optional::stream).findFirst().orElse(false);
        }

        public static Version from(String version) {
            String errorMessage = String.format("Geneious version %s did not match the expected pattern", version);
            Matcher matcher = VERSION_PATTERN.matcher(version);
            if (matcher.find()) {
                String majorVersionString = matcher.group(1);
                String minorVersionString = matcher.group(2);
                String patchVersionString = matcher.group(3);
                try {
                    return new Version(
                        Integer.parseInt(majorVersionString),
                        Integer.parseInt(minorVersionString),
                        Integer.parseInt(patchVersionString)
                    );
                } catch (NumberFormatException e) {
                    // A minor or patch part too large for int makes parseInt fail; it is rethrown
                    // as IllegalArgumentException, which the version check catches.
                    throw new IllegalArgumentException(errorMessage, e);
                }
            }
            else {
                throw new IllegalArgumentException(errorMessage);
            }
        }
    }
}
