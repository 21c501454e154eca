/*
 * Holds the settings for trimming nucleotide sequences and turns them into trim offsets for each
 * sequence. The constructor builds the action radio group and eight child option groups. It also
 * wires a listener that greys out the trimming methods when the action is to remove regions
 * already annotated as trimmed. createPanel lays the children's components out in one two-column
 * panel instead of nesting the children's own panels. When vector trimming is on, callers call
 * prepareAnnotationTrimmer first and then trim once per sequence. trim chains error-probability,
 * criteria, primer, vector, minimum-end and maximum-length trimming, and each stage starts from
 * the offsets of the stages before it.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.B;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabase;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class TrimOptions extends Options {

    private final ErrorProbabilityOptions errorProbabilityOptions;
    private final CriterionTrimOptions lowQualityOptions;
    private final CriterionTrimOptions ambiguityOptions;
    private final VectorTrimOptions vectorTrimOptions;
    private final PrimerTrimOptions primerTrimOptions;
    private final TrimEndsOptions trimStartOptions;
    private final TrimEndsOptions trimEndOptions;
    private final MaximumLengthOptions maxLengthOptions;
    private final Options.RadioOption<OptionValue> actionOption;

    private TrimCalculator annotationTrimmer = null;
    /**
     * Default action: new trim regions are only annotated, so the bases stay in the sequence.
     */
    public static final OptionValue annotateOption = new OptionValue(
            "annotate",
            "<html>Annotate new trimmed regions <span style=\"font-size:80%;color:gray\">(ignored by assembly and consensus)</span></html>",
            "Calculate new trimmed regions and annotate them; these are then ignored by contig assembly and consensus calculation."
    );
    public static final OptionValue removeOption = new OptionValue(
            "remove",
            "Remove new trimmed regions from sequences",
            "Calculate new trimmed regions and delete them from the sequence(s)"
    );
    /**
     * Offered only when getActionValues allows it. Selecting it greys out every trimming method
     * through the listener and makes verifyOptionsAreValid accept any settings.
     */
    static final OptionValue removeExistingOption = new OptionValue(
            "removeExisting",
            "Remove existing trimmed regions from sequences",
            "Delete the regions already annotated as trimmed from the sequence(s)"
    );
    
    /**
     * Removing existing trim regions is offered when the caller allows it, and also whenever
     * running from a script, even if mayTrimExisting is false.
     */
    private static OptionValue[] getActionValues(boolean mayTrimExisting) {
        if(mayTrimExisting || PluginUtilities.isRunningFromScript()) {
            return new OptionValue[] {annotateOption, removeOption, removeExistingOption};
        }
        else {
            return new OptionValue[] {annotateOption, removeOption};
        }
    }

    /**
     * Number of sequences being trimmed. trimWithPrimers compares it with a preference threshold
     * to decide whether to drop the extra primer annotations.
     */
    private long sequenceCount;

    public TrimOptions(boolean hasAtLeastOneSequenceWithQualities, boolean mayTrimExisting, long sequenceCount) {
        this(hasAtLeastOneSequenceWithQualities, mayTrimExisting, null, sequenceCount);
    }

    /**
     * The first action value becomes the default, so annotate is always preselected.
     */
    public TrimOptions(boolean hasAtLeastOneSequenceWithQualities, boolean mayTrimExisting, String suffix, long sequenceCount) {
        super(TrimOptions.class, suffix);

        this.sequenceCount = sequenceCount;

        OptionValue[] actionValues = getActionValues(mayTrimExisting);
        actionOption = addRadioOption(
                "action", "", actionValues, actionValues[0], Alignment.VERTICAL_ALIGN
        );
        vectorTrimOptions = new VectorTrimOptions();
        addChildOptions("vectorTrim", "", "", vectorTrimOptions,true);
        primerTrimOptions = new PrimerTrimOptions();
        primerTrimOptions.setHorizontallyCompact(true);
        addChildOptions("primerTrim", "", "", primerTrimOptions, true);
        errorProbabilityOptions = new ErrorProbabilityOptions(hasAtLeastOneSequenceWithQualities);
        addChildOptions("errorProbability", "", "", errorProbabilityOptions, true);
        lowQualityOptions = new CriterionTrimOptions("lowQuality", "low quality bases", 0);
        // Low-quality trimming starts disabled when no input sequence has qualities.
        lowQualityOptions.setEnabled(hasAtLeastOneSequenceWithQualities);
        ambiguityOptions = new CriterionTrimOptions("ambiguity", "ambiguities", 2);
        addChildOptions("lowQualityTrim", "", "", lowQualityOptions, true);
        addChildOptions("ambiguityTrim", "", "", ambiguityOptions, true);
        trimStartOptions = new TrimEndsOptions(TrimmableEnds.Start);
        trimEndOptions = new TrimEndsOptions(TrimmableEnds.End);
        maxLengthOptions = new MaximumLengthOptions();
        addChildOptions("trimStart", "", "", trimStartOptions, true);
        addChildOptions("trimEnd", "", "", trimEndOptions, true);
        addChildOptions("maxLength", "", "", maxLengthOptions, true);

        // Runs on each action change. With removeExisting selected, the trimming methods are
        // greyed out because only already-annotated regions are deleted. Low quality and error
        // probability are enabled only when some sequence has qualities, so switching back never
        // enables them for sequences without qualities.
        actionOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                boolean trimExisting = actionOption.getValue() == removeExistingOption;
                for (Options options : new NullIgnoringList<Options>(new Options[] {vectorTrimOptions, primerTrimOptions,
                        ambiguityOptions, trimStartOptions, trimEndOptions, maxLengthOptions})) {
                    options.setEnabled(!trimExisting);
                }
                lowQualityOptions.setEnabled(!trimExisting && hasAtLeastOneSequenceWithQualities);
                if (errorProbabilityOptions != null) {
                    errorProbabilityOptions.setEnabled(!trimExisting && hasAtLeastOneSequenceWithQualities);
                }
            }
        });
    }

    public boolean isPrimerTrimEnabled() {
        return primerTrimOptions.isTrimEnabled();
    }

    /**
     * Places the child groups' components into this panel directly, which is why
     * VectorTrimOptions.createPanel refuses to build its own. Each map entry is a
     * label-and-control pair, and entries whose value is spacerComponent become a single
     * full-width row. The error-probability limit field and its unit share a BorderLayout panel so
     * the unit sits to the right of the field.
     */
    @Override
    protected JPanel createPanel() {
        Map<JComponent, JComponent> components = B.b(new Map[] {
                B.a(createActionBox(), spacerComponent),
                B.a(new JLabel(" "), spacerComponent),
                B.a(vectorTrimOptions.getScreeningComponent(), vectorTrimOptions.getDatabaseComponent()),
                B.a(vectorTrimOptions.getMinHitLabelComponent(), vectorTrimOptions.getMinHitComponent()),
                B.a(primerTrimOptions.getPrimerComponent(), primerTrimOptions.getOptionsPanel())
        });
        if (errorProbabilityOptions != null) {
            JPanel panel = new JPanel(new BorderLayout(5, 5));
            panel.add(errorProbabilityOptions.getLimitComponent(), BorderLayout.CENTER);
            panel.add(errorProbabilityOptions.getUnitComponent(), BorderLayout.EAST);
            components.put(errorProbabilityOptions.getEnableComponent(), panel);
            components.put(errorProbabilityOptions.getLabelComponent(), spacerComponent);
        }
        components.putAll(B.b(new Map[] {
                B.a(lowQualityOptions.getEnableComponent(), lowQualityOptions.getLimitComponent()),
                B.a(ambiguityOptions.getEnableComponent(), ambiguityOptions.getLimitComponent()),
                B.a(trimStartOptions.getTrimComponent(), trimStartOptions.buildMinimumPanel()),
                B.a(trimEndOptions.getTrimComponent(), trimEndOptions.buildMinimumPanel()),
                B.a(maxLengthOptions.getUseComponent(), maxLengthOptions.buildLengthPanel())
        }));

        return createOptionsPanel(components);
    }

    /**
     * Stacks the action radio buttons vertically and left-aligned inside the spanning first row.
     */
    private Box createActionBox() {
        Box box = new Box(BoxLayout.PAGE_AXIS);
        for (AbstractButton button : actionOption.getRadioButtons()) {
            button.setAlignmentX(Box.LEFT_ALIGNMENT);
            box.add(button);
        }
        return box;
    }

    /**
     * The value is compared with spacerComponent by identity, so only that exact shared label
     * marks a key that spans both columns.
     */
    private JPanel createOptionsPanel(Map<JComponent, JComponent> components) {
        OptionsPanel panel = new OptionsPanel(false, false);
        for (Map.Entry<JComponent, JComponent> entry : components.entrySet()) {
            if (entry.getValue() == spacerComponent) {
                panel.addSpanningComponent(entry.getKey(), false, 10);
            } else {
                panel.addTwoComponents(entry.getKey(), entry.getValue(), true, false);
            }
        }
        return panel;
    }

    /**
     * Shared marker value that is never shown; it only flags map entries to lay out as spanning
     * rows.
     */
    private static final JComponent spacerComponent = new JLabel();

    /**
     * Builds fresh counters on each call, because TrimRegionFinder increments and decrements them
     * while scanning; the list is empty when no criterion applies. Quality counting needs a graph
     * sequence that actually has qualities, so a plain sequence, or one without quality values,
     * skips it even when the option is ticked.
     */
    List<BoundedCounter> getCriteria(NucleotideSequenceDocument sequence) {
        List<BoundedCounter> criteria = new ArrayList<BoundedCounter>();
        if(isAmbiguityTrimEnabled()) {
            criteria.add(new UnambiguousBaseCriterion(sequence.getCharSequence(), getAmbiguityThreshold()));
        }
        if(isLowQualityTrimEnabled() && sequence instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument graphSequence = (NucleotideGraphSequenceDocument)sequence;
            if(graphSequence.hasSequenceQualities()) {
                criteria.add(new QualityThresholdCounter(graphSequence, getLowQualityThreshold()));
            }
        }
        return criteria;
    }

    private boolean isLowQualityTrimEnabled() {
        return lowQualityOptions.isEnableChecked();
    }

    private int getLowQualityThreshold() {
        return lowQualityOptions.getLimit();
    }

    private boolean isAmbiguityTrimEnabled() {
        return ambiguityOptions.isEnableChecked();
    }

    private int getAmbiguityThreshold() {
        return ambiguityOptions.getLimit();
    }

    /**
     * The null check keeps getTrimRange from reading error-probability settings when that group is
     * absent.
     */
    private boolean isErrorProbabilityEnabled() {
        return errorProbabilityOptions != null && errorProbabilityOptions.isActive();
    }

    boolean isVectorTrimEnabled() {
        return vectorTrimOptions.isScreeningEnabled();
    }

    private boolean isPrimerTrimActive() {
        return primerTrimOptions.isTrimEnabled();
    }

    private List<AnnotatedPluginDocument> getPrimerDocuments() {
        return primerTrimOptions.getPrimerDocuments();
    }

    List<VectorDatabase> getVectorDatabases() throws DocumentOperationException {
        return vectorTrimOptions.getVectorDatabases();
    }

    int getVectorMinHit() {
        return vectorTrimOptions.getMinHit();
    }

    /**
     * Concatenates the three end-related summaries with no separator in between.
     */
    String getEndsDescription() {
        return trimStartOptions.getSummary() +
                        trimEndOptions.getSummary() +
                        maxLengthOptions.getSummary();
    }

    /**
     * Joins the child summaries with commas, in the order listed. A null child group is skipped
     * before its summary is requested, and a group such as vector trimming returns a null summary
     * while it is off.
     */
    String getSummary() {
        List<TrimChildOptions> childOptions = Arrays.asList(
                vectorTrimOptions,
                primerTrimOptions,
                errorProbabilityOptions,
                lowQualityOptions,
                ambiguityOptions,
                trimStartOptions,
                trimEndOptions,
                maxLengthOptions
        );
        List<String> descriptions = new NullIgnoringList<String>();
        for(TrimChildOptions childOption : childOptions) {
            if(childOption != null) {
                descriptions.add(childOption.getSummary());
            }
        }

        return StringUtilities.join(", ", descriptions);
    }

    /**
     * Must run before trim whenever vector trimming is enabled, because trimAnnotations calls the
     * calculator built here and the field stays null until then.
     */
    void prepareAnnotationTrimmer(
            AnnotatedPluginDocument[] annotatedDocuments,
            List<? extends SequenceDocument> sequenceDocuments,
            ProgressListener progressListener) throws DocumentOperationException
    {
        annotationTrimmer = new TrimCalculator(this, annotatedDocuments, sequenceDocuments, progressListener);
    }

    /**
     * Applies the stages in a fixed order and merges their offsets with TrimOffsets.max. The order
     * is error-probability trim, criteria scanning inside that range, primers, vector hits from
     * the combined range, minimum end trims, then maximum length. A zero-length sequence returns
     * zero offsets at once, before any stage reads its bases.
     */
    public TrimResult trim(
            NucleotideSequenceDocument sequence,
            int index,
            ProgressListener progressListener) throws DocumentOperationException
    {
        if(sequence.getSequenceLength() == 0)
            return new TrimResult(TrimOffsets.ZERO);

        TrimOffsets trimOffsets = getTrimRange(sequence);
        trimOffsets = trimOffsets.max(findCriteriaRange(sequence, trimOffsets));
        TrimResult primerTrimResult = trimWithPrimers(trimOffsets, sequence, progressListener);
        TrimResult annotationTrimResult = trimAnnotations(trimOffsets.max(primerTrimResult.getRange()), index);
        // The primer range is merged in again so it still counts whatever range the vector stage
        // returns.
        trimOffsets = addEndsRange(annotationTrimResult.getRange()).max(primerTrimResult.getRange());
        // Clamping comes last so the maximum length is measured from the final start offset.
        trimOffsets = clampRange(sequence.getSequenceLength(), maxLengthOptions.getMaxLength(), trimOffsets);
        List annotationsResult =
                B.a(new Collection[] {annotationTrimResult.getAnnotations(), primerTrimResult.getAnnotations()});
        return new TrimResult(trimOffsets, annotationsResult);
    }

    /**
     * Without vector trimming, the incoming offsets pass through unchanged with no extra
     * annotations.
     */
    private TrimResult trimAnnotations(TrimOffsets trimOffsets, int index) throws DocumentOperationException {
        if(isVectorTrimEnabled()) {
            return annotationTrimmer.getTrimResult(trimOffsets, index);
        }
        else {
            return new TrimResult(trimOffsets);
        }
    }

    /**
     * Shared across calls and threads so the excluded-annotations dialog is queued at most once
     * per TrimOptions instance.
     */
    private AtomicBoolean discardWarningShown = new AtomicBoolean(false);
    /**
     * Integer.MIN_VALUE marks the preference as not yet read; trimWithPrimers reads it once and
     * then reuses it.
     */
    private int maxSequencesToKeepAnnotations = Integer.MIN_VALUE;

    /**
     * Returns zero offsets when primer trimming is off. Otherwise the annotation list of the
     * primer result is cleared in place when there are more sequences than the threshold, while
     * its trim range is kept. For example, 12000 sequences against the default of 10000 clears it.
     */
    private TrimResult trimWithPrimers(
            TrimOffsets trimOffsets,
            SequenceDocument sequenceDocument,
            ProgressListener progressListener) throws DocumentOperationException {
        if(isPrimerTrimActive()) {
            TrimResult result = PrimerTrimmer.trimPrimerAnnotations(
                    trimOffsets,
                    primerTrimOptions.getPrimerAnnotationOptions(),
                    trimStartOptions.isTrimming(),
                    trimEndOptions.isTrimming(),
                    sequenceDocument,
                    progressListener);
            String query = "Trimming.maxSequencesToKeepExtraAnnotations";
            if(maxSequencesToKeepAnnotations == Integer.MIN_VALUE) {
                maxSequencesToKeepAnnotations = UserEditablePreferences.getIntSettingIfNotPresent(
                    query, 10000);
            }

            if(sequenceCount  > maxSequencesToKeepAnnotations) {
                List annotations = result.getAnnotations();
                if (!annotations.isEmpty()) {
                    annotations.clear();
                    // getAndSet lets only the first caller that flips the flag schedule the
                    // dialog, and invokeLater puts the dialog on the Swing event thread.
                    if(!discardWarningShown.getAndSet(true)) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                Dialogs.showOkDialogWithDontShowAgain(
                                        null, "discardedAdditionalTrimAnnotations",
                                        "<html>For performance reasons additional annotations indicating why a region was trimmed "
                                                + "(for example primers) have been excluded. "
                                                + "This is done when there are over "+maxSequencesToKeepAnnotations+" sequences.<br><br>"
                                                + "The region will still be annotated with standard trim annotations.<br><br>"
                                                + "We don't recommend it, but if you really want to, you can change the threshold \"" + query + "\" under "
                                                + "Tools->Preferences->General->Advanced.</html>",
                                        "Annotations excluded"
                                );
                            }
                        });
                    }
                }
            }

            return result;
        }

        return new TrimResult(TrimOffsets.ZERO);
    }

    /**
     * Trims by error probability on the enabled ends only, and returns zero offsets when that
     * option is inactive.
     */
    private TrimOffsets getTrimRange(NucleotideSequenceDocument sequence) throws DocumentOperationException {
        return isErrorProbabilityEnabled() ?
                QualityTrimmer.trim(sequence, getTrimmableEnds(), getErrorProbabilityThreshold())
                : TrimOffsets.ZERO;
    }

    private double getErrorProbabilityThreshold() {
        return errorProbabilityOptions.getLimitValue();
    }

    /**
     * Scanning starts inside the offsets already found, so criteria are counted only over bases
     * the earlier stage kept.
     */
    private TrimOffsets findCriteriaRange(NucleotideSequenceDocument sequence, TrimOffsets trimOffsets) throws DocumentOperationException {
        List<BoundedCounter> criteria = getCriteria(sequence);
        return TrimRegionFinder.findTrimRange(trimOffsets, sequence, getTrimmableEnds(), criteria);
    }

    /**
     * Merges the configured minimum trim of each end into the offsets through max.
     */
    private TrimOffsets addEndsRange(TrimOffsets trimOffsets) {
        int start = trimStartOptions.getMinimumTrim();
        int end = trimEndOptions.getMinimumTrim();
        return trimOffsets.max(new TrimOffsets(start, end));
    }

    /**
     * Sets fixed 5' and 3' amounts as the minimum end trims, which addEndsRange then applies to
     * every sequence.
     */
    public void setTrimmedLengths(int fivePrimeLength, int threePrimeLength) {
        trimStartOptions.setMinimumTrim(fivePrimeLength);
        trimEndOptions.setMinimumTrim(threePrimeLength);
    }

    /**
     * Works in long so that start plus an unlimited maximum of Integer.MAX_VALUE cannot overflow.
     * In that case, or whenever start plus maxLength passes the sequence end, the offsets come
     * back unchanged. Otherwise the end is cut back to start plus maxLength. For length 1000,
     * start 50 and maxLength 600, newEndPosition is 650 and (0, 350) is merged in.
     */
    static TrimOffsets clampRange(int sequenceLength, long maxLength, TrimOffsets trimOffsets) {
        long newEndPosition = trimOffsets.start + maxLength;
        if(newEndPosition > sequenceLength) {
            return trimOffsets;
        }
        else {
            int newEnd = (int)(sequenceLength - newEndPosition);
            return trimOffsets.max(new TrimOffsets(0, newEnd));
        }
    }

    public OptionValue getSelectedAction() {
        return actionOption.getValue();
    }

    public void setSelectedAction(OptionValue action) {
        actionOption.setValue(action);
    }

    public void setVectorTrimEnabled(boolean enabled) {
        vectorTrimOptions.setScreeningValue(enabled);
    }

    /**
     * Maps the two end checkboxes to Both, Start or End. It returns null when neither end may be
     * trimmed, which verifyOptionsAreValid reports as an error.
     */
    TrimmableEnds getTrimmableEnds() {
        if(trimStartOptions.isTrimming()) {
            return trimEndOptions.isTrimming() ? TrimmableEnds.Both : TrimmableEnds.Start;
        }
        return trimEndOptions.isTrimming() ? TrimmableEnds.End : null;
    }

    /**
     * Only End and Start switch one end off; Both, and also null, enable both ends.
     */
    void setTrimmableEnds(TrimmableEnds ends) {
        trimStartOptions.setTrimming(ends != TrimmableEnds.End);
        trimEndOptions.setTrimming(ends != TrimmableEnds.Start);
    }

    /**
     * Removing existing trim regions needs no trimming method, so that action passes at once.
     * Otherwise at least one method must be on. Maximum length counts as off only at
     * Integer.MAX_VALUE, and end trims only at a minimum of 0.
     */
    @Override
    public String verifyOptionsAreValid() {
        if(actionOption.getValue() == removeExistingOption) {
            return null;
        }
        if(!vectorTrimOptions.isScreeningEnabled() &&
           !primerTrimOptions.isTrimEnabled() &&
           (errorProbabilityOptions == null || !errorProbabilityOptions.isActive()) &&
           !lowQualityOptions.isEnableChecked() &&
           !ambiguityOptions.isEnableChecked() &&
           trimStartOptions.getMinimumTrim() == 0 &&
           trimEndOptions.getMinimumTrim() == 0 &&
           maxLengthOptions.getMaxLength() == Integer.MAX_VALUE) {
            return "No trimming methods are selected";
        }
        if(getTrimmableEnds() == null) {
            return "Trimming is disabled for both the 5' and the 3' end";
        }
        return null;
    }
}
