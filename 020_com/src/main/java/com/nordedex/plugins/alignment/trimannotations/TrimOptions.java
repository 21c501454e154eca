/*
 * Collects every trim setting into one options panel and computes the bounds to trim from a
 * nucleotide sequence. trim runs its stages in a fixed order: error-probability trimming first,
 * then the ambiguity and low-quality criteria on the part left after it, then primer search,
 * vector screening, per-end minimums and the maximum length, each stage working from the bounds
 * built so far. Vector screening goes through a batch trimmer that startBatch creates, so
 * startBatch must be called before trim whenever vector trimming is enabled. Choosing the
 * remove-existing action disables every child group and skips validation.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabase;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class TrimOptions extends Options {
    private final ErrorProbabilityOptions errorProbabilityOptions;
    private final CriterionTrimOptions lowQualityOptions;
    private final CriterionTrimOptions ambiguityOptions;
    private final VectorTrimOptions vectorOptions;
    private final PrimerTrimOptions primerOptions;
    private final TrimEndsOptions startOptions;
    private final TrimEndsOptions endOptions;
    private final MaximumLengthOptions maxLengthOptions;
    private final RadioOption<OptionValue> actionOption;

    /**
     * Null until startBatch runs; read only by batchTrim, and only when vector trimming is
     * enabled.
     */
    private f batchTrimmer = null;

    public static final OptionValue ANNOTATE = new OptionValue(
            "annotate",
            "<html>Annotate new trimmed regions <font size=\"2\" color=\"gray\">(ignored by assembly and consensus)</font></html>",
            "Calculate new trimmed regions and annotate them; these are then ignored by contig assembly and consensus calculation."
    );
    public static final OptionValue REMOVE = new OptionValue(
            "remove",
            "Remove new trimmed regions from sequences",
            "Calculate new trimmed regions and delete them from the sequence(s)"
    );
    static final OptionValue REMOVE_EXISTING = new OptionValue(
            "removeExisting",
            "Remove existing trimmed regions from sequences",
            "Delete the regions already annotated as trimmed from the sequence(s)"
    );

    /**
     * REMOVE_EXISTING is offered only on request; ANNOTATE is always first and so becomes the
     * default.
     */
    private static OptionValue[] actionValues(boolean showRemoveExisting) {
        if (showRemoveExisting) {
            return new OptionValue[] { ANNOTATE, REMOVE, REMOVE_EXISTING };
        }
        return new OptionValue[] { ANNOTATE, REMOVE };
    }

    public TrimOptions(boolean hasQual, boolean showRemoveExisting) {
        this(hasQual, showRemoveExisting, null);
    }
    public TrimOptions(final boolean hasQual, boolean showRemoveExisting, String batchNote) {
        super(TrimOptions.class, batchNote);
        OptionValue[] actionValues = actionValues(showRemoveExisting);
        actionOption = addRadioOption("action", "", actionValues, actionValues[0], Alignment.VERTICAL_ALIGN);

        vectorOptions = new VectorTrimOptions();
        addChildOptions("vectorTrim", "", "", vectorOptions, true);

        primerOptions = new PrimerTrimOptions();
        primerOptions.setHorizontallyCompact(true);
        addChildOptions("primerTrim", "", "", primerOptions, true);

        errorProbabilityOptions = new ErrorProbabilityOptions(hasQual);
        addChildOptions("errorProbability", "", "", errorProbabilityOptions, true);

        lowQualityOptions = new CriterionTrimOptions("lowQuality", "low quality bases", 0);
        // Quality trimming starts disabled when there are no quality values; the listener below
        // keeps that rule when the action changes.
        lowQualityOptions.setEnabled(hasQual);
        ambiguityOptions = new CriterionTrimOptions("ambiguity", "ambiguities", 2);

        addChildOptions("lowQualityTrim", "", "", lowQualityOptions, true);
        addChildOptions("ambiguityTrim", "", "", ambiguityOptions, true);

        startOptions = new TrimEndsOptions(TrimmableEnds.Start);
        endOptions = new TrimEndsOptions(TrimmableEnds.End);
        maxLengthOptions = new MaximumLengthOptions();
        addChildOptions("trimStart", "", "", startOptions, true);
        addChildOptions("trimEnd", "", "", endOptions, true);
        addChildOptions("maxLength", "", "", maxLengthOptions, true);
        actionOption.addChangeListener(new SimpleListener(){
            @SuppressWarnings("unchecked")
            public void objectChanged() {
                    // Only the remove-existing action needs no trim settings, so it disables every
                    // group; low quality and error probability additionally require hasQual.
                    boolean enabled = actionOption.getValue() != REMOVE_EXISTING;

                for (Options o : new NullIgnoringList<Options>(vectorOptions, primerOptions, ambiguityOptions,
                        startOptions, endOptions, maxLengthOptions)) {
                    o.setEnabled(enabled);
                }

                lowQualityOptions.setEnabled(enabled && hasQual);
                if (errorProbabilityOptions != null) {
                    errorProbabilityOptions.setEnabled(enabled && hasQual);
                }
            }
        });

    }

    public boolean isPrimerTrimEnabled() {
        return primerOptions.a_5();
    }

    @Override
    protected JPanel createPanel() {
        // Each pair maps a left-hand component to the one shown beside it; SPACER on the right
        // marks a component that spans the whole row.
        final Map<JComponent, JComponent> components = com.nordedex.geneious.common.i.b(
                com.nordedex.geneious.common.i.a(radioBox(), SPACER),
                com.nordedex.geneious.common.i.a(new JLabel(" "), SPACER),
                com.nordedex.geneious.common.i.a(vectorOptions.screeningComponent(), vectorOptions.databaseComponent()),
                com.nordedex.geneious.common.i.a(vectorOptions.minHitLabelComponent(), vectorOptions.minHitComponent()),
                com.nordedex.geneious.common.i.a(primerOptions.a_2(), primerOptions.b())
        );
        if (errorProbabilityOptions != null) {
            JPanel labelExtra = new JPanel(new BorderLayout(5, 5));
            labelExtra.add(errorProbabilityOptions.b(), "Center");
            labelExtra.add(errorProbabilityOptions.d(), "East");
            // The error-probability row puts its two extra components side by side in one cell
            // next to its label.
            components.put(errorProbabilityOptions.a_2(), labelExtra);
            components.put(errorProbabilityOptions.c(), SPACER);
        }
        components.putAll(com.nordedex.geneious.common.i.b(
            com.nordedex.geneious.common.i.a(lowQualityOptions.a_2(), lowQualityOptions.b()),
            com.nordedex.geneious.common.i.a(ambiguityOptions.a_2(), ambiguityOptions.b()),
            com.nordedex.geneious.common.i.a(startOptions.trimComponent(), startOptions.buildPanel()),
            com.nordedex.geneious.common.i.a(endOptions.trimComponent(), endOptions.buildPanel()),
            com.nordedex.geneious.common.i.a(maxLengthOptions.a_4(), maxLengthOptions.b())
        ));

        return buildPanel(components);
    }
    
    private Box radioBox() {
        Box panel = new Box(BoxLayout.PAGE_AXIS);
        for (AbstractButton component : actionOption.getRadioButtons()) {
            // Left alignment keeps the stacked radio buttons lined up in the vertical box.
            component.setAlignmentX(0.0f);
            panel.add(component);
        }
        return panel;
    }

    private JPanel buildPanel(Map<JComponent, JComponent> components) {
        OptionsPanel panel = new OptionsPanel(false, false);
        for (Map.Entry<JComponent, JComponent> e : components.entrySet()) {
            if (e.getValue() == SPACER) {
                panel.addSpanningComponent(e.getKey(), false, 10);
            } else {
                panel.addTwoComponents(e.getKey(), e.getValue(), true, false);
            }
        }
        return panel;
    }

    /**
     * Sentinel compared by identity in buildPanel; when it is the value, only the key is placed on
     * the panel.
     */
    private final static JComponent SPACER = new JLabel();

    List<a> trimStages(NucleotideSequenceDocument s) {
        List<a> stages = new ArrayList<a>();

        // Ambiguity comes before low quality; low quality is added only for graph sequences that
        // carry quality values, so a plain sequence gets at most the ambiguity stage and may get
        // an empty list.
        if (isAmbiguityEnabled()) {
            stages.add(new r(s.getCharSequence(), ambiguityThreshold()));
        }

        if (isLowQualityEnabled() && s instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument d = (NucleotideGraphSequenceDocument) s;
            if (d.hasSequenceQualities()) {
                stages.add(new n(d, lowQualityThreshold()));
            }
        }

        return stages;
    }

    private boolean isLowQualityEnabled() {
        return lowQualityOptions.a_4();
    }

    private int lowQualityThreshold() {
        return lowQualityOptions.a_5();
    }

    private boolean isAmbiguityEnabled() {
        return ambiguityOptions.a_4();
    }

    private int ambiguityThreshold() {
        return ambiguityOptions.a_5();
    }

    private boolean isErrorProbabilityEnabled() {
        return errorProbabilityOptions != null && errorProbabilityOptions.a_4();
    }

    boolean isVectorTrimEnabled() {
        return vectorOptions.isScreeningEnabled();
    }

    private boolean hasPrimerTrim() {
        return primerOptions.a_5();
    }

    VectorDatabase vectorDatabase() {
        return vectorOptions.vectorDatabase();
    }

    int vectorMinScore() {
        return vectorOptions.minScore();
    }

    String describeTrimming() {
        List<TrimChildOptions> allComponents = Arrays.asList(
                vectorOptions, primerOptions, errorProbabilityOptions, lowQualityOptions,
                ambiguityOptions, startOptions, endOptions, maxLengthOptions);
        // describe may return null, e.g. TrimEndsOptions with no minimum or vector screening off,
        // so the results go into a NullIgnoringList, and null groups are skipped before describe
        // is called.
        List<String> descriptions = new NullIgnoringList<String>(new String[0]);
        for (TrimChildOptions component : allComponents) {
            if(component != null) {
                descriptions.add(component.describe());
            }
        }
        
        // Joined with a comma and space, e.g. Min 5' trim: 20, Do not trim 3'.
        return StringUtilities.join(", ", descriptions);
    }

    void startBatch(AnnotatedPluginDocument[] documents, List<SequenceDocument> sequencesForContigAssembly,
                    ProgressListener progressListener) throws DocumentOperationException {
        batchTrimmer = new f(this,
                documents,
                sequencesForContigAssembly,
                progressListener);
    }

    public g trim(NucleotideSequenceDocument sequence, int sequenceIndex,
                                      ProgressListener progressListener) throws DocumentOperationException {
        // An empty sequence returns at once with a result built from s.a_2 alone, so no stage sees
        // zero-length input.
        if(sequence.getSequenceLength() == 0) {
            return new g(s.a_2);
        }

        s errorProbabilityBounds = errorProbabilityTrim(sequence);
        // The criteria run only on the part left by error-probability trimming, so their
        // thresholds never see bases already removed.
        s criteriaBounds = criteriaTrim(sequence, errorProbabilityBounds);
        errorProbabilityBounds = errorProbabilityBounds.a(criteriaBounds);
        g primerTrim = primerTrim(errorProbabilityBounds, sequence, progressListener);

        // Vector screening receives the earlier bounds together with the primer result, and the
        // per-end minimums are applied to what it returns.
        g vectorTrim = batchTrim(errorProbabilityBounds.b(primerTrim.a()), sequenceIndex);
        s finalTrim = endsTrim(vectorTrim.a()).b(primerTrim.a());
        
        // The maximum length is checked against the full sequence length, not against the already
        // trimmed part.
        finalTrim = applyMaxLength(sequence.getSequenceLength(), (long)maxLengthOptions.a_2(), finalTrim);

        // Only the vector and primer stages contribute annotations to the result.
        List allAnnotations = com.nordedex.geneious.common.i.a(vectorTrim.a_2(), primerTrim.a_2());
        return new g(finalTrim, allAnnotations);
    }

    private g batchTrim(s criteriaBounds, int sequenceIndex) throws DocumentOperationException {
        // sequenceIndex is used only here, so callers that pass -1 must have vector trimming off.
        if (isVectorTrimEnabled()) {
            return batchTrimmer.a(criteriaBounds, sequenceIndex);
        }
        return new g(criteriaBounds);
    }

    private g primerTrim(s bounds, SequenceDocument document, ProgressListener progressListener) throws DocumentOperationException {
        if(hasPrimerTrim()) {
            return i.a(bounds, primerOptions.a_6(), document, progressListener);
        }
        return new g(s.a_2);
    }

    private s errorProbabilityTrim(NucleotideSequenceDocument sequence) throws DocumentOperationException {
        // When disabled, returns s.a_2, the same value used for empty sequences and for disabled
        // primer trimming.
        return !isErrorProbabilityEnabled() ? s.a_2 : o.a(sequence, trimmableEnds(), errorProbabilityThreshold());
    }

    private double errorProbabilityThreshold() {
        return errorProbabilityOptions.a_5();
    }

    private s criteriaTrim(NucleotideSequenceDocument s, s errorProbabilityBounds) throws DocumentOperationException {
        NucleotideSequenceDocument trimmed = extractTrimmed(errorProbabilityBounds, s);
        List<a> stages = trimStages(trimmed);
        return e.a(trimmed, trimmableEnds(), stages);
    }

    private s endsTrim(s criteriaBounds) {
        // Each minimum is 0 when its At least box is unchecked, e.g. a 5' minimum of 20 with no 3'
        // minimum gives new s(20, 0).
        return criteriaBounds.b(new s(startOptions.minimumValue(), endOptions.minimumValue()));
    }

    static s applyMaxLength(int sequenceLength, long maxLength, s trimmed) {
        // With length 1000, trimmed.a 100 and maxLength 500, 600 is not above 1000, so new s(0,
        // 400) is combined in; with maxLength 950, 1050 exceeds 1000 and trimmed comes back
        // unchanged. Adding in long stops Integer.MAX_VALUE, the no-limit value, from overflowing.
        if ((long)trimmed.a + maxLength > sequenceLength) {
            return trimmed;
        }
        return trimmed.b(new s(0, (int) (sequenceLength - ((long)trimmed.a + maxLength))));
    }

    private static NucleotideSequenceDocument extractTrimmed(s bounds, NucleotideSequenceDocument sequence) {
        SequenceAnnotationInterval sequenceAnnotationInterval = bounds.a(sequence.getSequenceLength());
        // A zero-length remainder yields an empty sequence that keeps the name, description and
        // creation date, so later stages still get a document.
        if(sequenceAnnotationInterval.getLength() == 0) {
            return new DefaultNucleotideSequence(sequence.getName(), sequence.getDescription(), "", sequence.getCreationDate());
        }
        // Bounds equal to s.a_2 return the input document itself, without extraction.
        if(s.a_2.equals(bounds)) {
            return sequence;
        }
        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(sequenceAnnotationInterval);
        extractionOptions.setOverrideName("");
        return (NucleotideSequenceDocument) SequenceExtractionUtilities.extractIntervals(sequence, extractionOptions);
    }

    public OptionValue selectedAction() {
        return actionOption.getValue();
    }

    TrimmableEnds trimmableEnds() {
        // Returns null when neither end may be trimmed; verifyOptionsAreValid reports that case.
        if (startOptions.isTrimEnabled()) {
            return endOptions.isTrimEnabled() ? TrimmableEnds.Both : TrimmableEnds.Start;
        }
        return endOptions.isTrimEnabled() ? TrimmableEnds.End : null;
    }

    @Override
    public String verifyOptionsAreValid() {
        // Removing existing regions works from annotations already present, so none of the trim
        // settings need checking.
        if (actionOption.getValue() == REMOVE_EXISTING) {
            return null;
        }

        // The error needs every method off: no vector, primer, error-probability, low-quality or
        // ambiguity trimming, a zero minimum at both ends, and a maximum length of
        // Integer.MAX_VALUE, which counts as no limit.
        if (!vectorOptions.isScreeningEnabled() && !primerOptions.a_5() && (errorProbabilityOptions == null || !errorProbabilityOptions.a_4()) &&
                !lowQualityOptions.a_4() && !ambiguityOptions.a_4() &&
                startOptions.minimumValue() == 0 && endOptions.minimumValue() == 0 &&
                maxLengthOptions.a_2() == Integer.MAX_VALUE) {
            return "No trimming methods are selected";
        }

        return trimmableEnds() == null ? "Trimming is disabled for both the 5' and the 3' end" : null;
    }
}
