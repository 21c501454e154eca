/*
 * Gathers every trimming setting for nucleotide sequences into one options object: vector
 * screening, error probability, low-quality and ambiguity criteria, per-end minimums and a maximum
 * length. It lays them out as label/control rows and computes a Trimmage for a sequence. trim()
 * runs vector screening first and decides how to treat internal vector hits. It then applies
 * error-probability trimming and then criteria trimming, each to the part still untrimmed. Finally
 * it enforces the per-end minimums and the maximum length. Choosing to remove existing trimmed
 * regions disables every option that calculates new regions.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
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

import java.awt.Component;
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
    private final CriterionTrimOptions lowQualityTrimOptions;
    private final CriterionTrimOptions ambiguityTrimOptions;
    private final VectorTrimOptions vectorTrimOptions;
    private final TrimEndsOptions trimStartOptions;
    private final TrimEndsOptions trimEndOptions;
    private final MaximumLengthOptions maximumLengthOptions;
    private final RadioOption<OptionValue> trimAction;
    /**
     * Built on the first trim call that needs vector screening and reused by later calls on this
     * object.
     */
    private VectorTrimmer vectorTrimmer = null;

    /**
     * This is the first action in both arrays, so it is the default selection.
     */
    public static final OptionValue annotate = new OptionValue("annotate", "<html>Annotate new trimmed regions <font size=\"2\" color=\"gray\">(ignored by assembly and consensus)</font></html>",
            "Calculate new trimmed regions and annotate them; these are then ignored by contig assembly and consensus calculation.");
    static final OptionValue remove = new OptionValue("remove", "Remove new trimmed regions from sequences", "Calculate new trimmed regions and delete them from the sequence(s)");
    static final OptionValue removeExisting = new OptionValue("removeExisting", "Remove existing trimmed regions from sequences", "Delete the regions already annotated as trimmed from the sequence(s)");

    /**
     * The removeExisting action is offered only when the caller allows existing trimmed regions to
     * be removed.
     */
    private static OptionValue[] getActions(boolean mayTrimExisting){
        if(mayTrimExisting){
            return new OptionValue[]{annotate, remove, removeExisting};
        }
        return new OptionValue[]{annotate, remove};
    }

    public TrimOptions(boolean hasAtLeastOneSequenceWithQualities, boolean mayTrimExisting) {
        this(hasAtLeastOneSequenceWithQualities, mayTrimExisting, null);
    }

    public TrimOptions(boolean hasAtLeastOneSequenceWithQualities, boolean mayTrimExisting, String suffix) {
        super(TrimOptions.class, suffix);
        OptionValue[] actions = getActions(mayTrimExisting);
        trimAction = addRadioOption("action", "", actions, actions[0], Alignment.VERTICAL_ALIGN);

        vectorTrimOptions = new VectorTrimOptions();
        addChildOptions("vectorTrim", "", "", vectorTrimOptions, true);

        errorProbabilityOptions = new ErrorProbabilityOptions(hasAtLeastOneSequenceWithQualities);
        addChildOptions("errorProbability", "", "", errorProbabilityOptions, true);

        lowQualityTrimOptions = new CriterionTrimOptions("lowQuality", "low quality bases", 0);
        // Quality criteria need per-base qualities, so this option starts disabled when no
        // sequence has them.
        lowQualityTrimOptions.setEnabled(hasAtLeastOneSequenceWithQualities);
        ambiguityTrimOptions = new CriterionTrimOptions("ambiguity", "ambiguities", 2);

        addChildOptions("lowQualityTrim", "", "", lowQualityTrimOptions, true);
        addChildOptions("ambiguityTrim", "", "", ambiguityTrimOptions, true);


        trimStartOptions = new TrimEndsOptions(TrimmableEnds.Start);
        trimEndOptions = new TrimEndsOptions(TrimmableEnds.End);
        maximumLengthOptions = new MaximumLengthOptions();
        addChildOptions("trimStart", "", "", trimStartOptions, true);
        addChildOptions("trimEnd", "", "", trimEndOptions, true);
        addChildOptions("maxLength", "", "", maximumLengthOptions, true);

        // Picking removeExisting greys out every calculating option. Turning it off re-enables
        // them, but low quality and error probability come back only when quality data exist.
        trimAction.addChangeListener(new SimpleListener() {

            public void objectChanged() {
                boolean useExisting = trimAction.getValue() == removeExisting;
                for (Options options : new NullIgnoringList<Options>(vectorTrimOptions, ambiguityTrimOptions, trimStartOptions, trimEndOptions, maximumLengthOptions)){
                    options.setEnabled(!useExisting);
                }
                lowQualityTrimOptions.setEnabled(!useExisting && hasAtLeastOneSequenceWithQualities);
                if (errorProbabilityOptions != null) {
                    errorProbabilityOptions.setEnabled(!useExisting && hasAtLeastOneSequenceWithQualities);
                }
            }
        });
    }
    /**
     * This is a marker, not a real control. getPanel compares it by identity, and any row paired
     * with it is laid out as one spanning component.
     */
    private static final JComponent EMPTY_COMPONENT = new JLabel();
    @Override
    protected JPanel createPanel() {
        // getPanel adds rows in the map's iteration order. The blank label paired with
        // EMPTY_COMPONENT gives an empty spacer row under the action buttons.
        Map<JComponent, JComponent> componentMap = Maps.sortedMap(
                Maps.p(getTrimActionPanel(), EMPTY_COMPONENT),
                Maps.p(new JLabel(" "), EMPTY_COMPONENT),
                Maps.p(vectorTrimOptions.getUseComponent(), vectorTrimOptions.getDatabaseComponent()),
                Maps.p(vectorTrimOptions.getMinHitLabel(), vectorTrimOptions.getMinHitComponent()));

        if (errorProbabilityOptions != null) {
            componentMap.put(errorProbabilityOptions.getUseComponent(), errorProbabilityOptions.getLimitComponent());
        }
        componentMap.putAll(Maps.sortedMap(
                Maps.p(lowQualityTrimOptions.getUseComponent(), lowQualityTrimOptions.getLimitComponent()),
                Maps.p(ambiguityTrimOptions.getUseComponent(), ambiguityTrimOptions.getLimitComponent()),
                Maps.p(trimStartOptions.getLeftComponent(), trimStartOptions.getRightComponent()),
                Maps.p(trimEndOptions.getLeftComponent(), trimEndOptions.getRightComponent()),
                Maps.p(maximumLengthOptions.getLeftComponent(), maximumLengthOptions.getRightComponent())));
        return getPanel(componentMap);
    }

    /**
     * The radio buttons are stacked vertically and left-aligned so that they fill one spanning
     * row.
     */
    private Box getTrimActionPanel() {
        Box trimActionPanel = new Box(BoxLayout.PAGE_AXIS);
        for(AbstractButton button : trimAction.getRadioButtons()){
            button.setAlignmentX(Component.LEFT_ALIGNMENT);
            trimActionPanel.add(button);
        }
        return trimActionPanel;
    }

    private JPanel getPanel(Map<JComponent, JComponent> components) {
        OptionsPanel panel = new OptionsPanel(true, false);
        for (Map.Entry<JComponent, JComponent> entry : components.entrySet()) {
            // This is a reference check, so only the shared marker instance produces a spanning
            // row, never some other empty label.
            if(entry.getValue() == EMPTY_COMPONENT){
                panel.addSpanningComponent(entry.getKey(), false, 10);
            }else{
                panel.addTwoComponents(entry.getKey(), entry.getValue(), true, false);
            }
        }
        return panel;
    }

    /**
     * The ambiguity criterion is added whenever it is selected. The quality criterion is added
     * only for chromatogram documents that actually have qualities. The list can therefore be
     * empty.
     */
    List<Criterion> getCriteria(NucleotideSequenceDocument document) {
        List<Criterion> criteria = new ArrayList<Criterion>();
        if(shouldTrimByAmbiguities()) {
            criteria.add(new AmbiguityCriterion(document.getCharSequence(), getAmbiguityLimit()));
        }
        if(shouldTrimByLowQuality() && document instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument chromatogram = (NucleotideGraphSequenceDocument)document;
            if(chromatogram.hasSequenceQualities()) {
                criteria.add(new QualityCriterion(chromatogram, getLowQualityLimit()));
            }
        }
        return criteria;
    }

    private boolean shouldTrimByLowQuality() {
        return lowQualityTrimOptions.shouldUse();
    }

    private int getLowQualityLimit() {
        return lowQualityTrimOptions.getLimit();
    }

    private boolean shouldTrimByAmbiguities() {
        return ambiguityTrimOptions.shouldUse();
    }

    private int getAmbiguityLimit() {
        return ambiguityTrimOptions.getLimit();
    }

    private boolean shouldTrimByErrorProbability() {
        return errorProbabilityOptions != null && errorProbabilityOptions.shouldUse();
    }

    private boolean shouldTrimByVector() {
        return vectorTrimOptions.shouldTrimByVector();
    }
    
    VectorDatabase getDatabase() {
        return vectorTrimOptions.getDatabase();
    }

    int getMinHit() {
        return vectorTrimOptions.getMinHit();
    }

    String minimumTrimDescription(){
        return trimStartOptions.getDescription() +trimEndOptions.getDescription() + maximumLengthOptions.getDescription();
    }

    /**
     * The child descriptions are joined with ", ", and null child option objects are skipped.
     */
    String getDescription(){
        List<TrimChildOptions> options = Arrays.asList(
                vectorTrimOptions,
                errorProbabilityOptions,
                lowQualityTrimOptions,
                ambiguityTrimOptions,
                trimStartOptions,
                trimEndOptions,
                maximumLengthOptions
        );

        List<String> descriptions = new NullIgnoringList<String>();
        for (TrimChildOptions option : options) {
            //noinspection ConstantConditions
            if(option != null) {
                //noinspection ConstantConditions
                descriptions.add(option.getDescription());
            }
        }

        return StringUtilities.join(", ", descriptions);
    }

    /**
     * A zero-length sequence returns an empty trimmage at once, without running vector screening.
     * The vector result is attached only when the vector trimmage was not ignored.
     */
    public TrimResult trim(NucleotideSequenceDocument seq, ProgressListener progressListener) throws DocumentOperationException {
        if(seq.getSequenceLength() == 0){
            return new TrimResult(Trimmage.EMPTY);
        }
        TrimResult vectorResult = getTrimmageByVectorIfShould(seq, progressListener);
        VectorTrimmageTreatment vectorTrimmageTreatment = getVectorTrimmageTreatment(seq, vectorResult);
        Trimmage trimmage = getTrimmage(seq, vectorResult, vectorTrimmageTreatment);
        if(vectorTrimmageTreatment == VectorTrimmageTreatment.Ignore){
            return new TrimResult(trimmage);
        }
        return new TrimResult(trimmage, vectorResult);
    }

    /**
     * Without internal contamination the vector trimmage is always applied. With it, the choice is
     * Ignore if vectorTrimmageIrrelevant finds that the vector makes no difference, and Ask
     * otherwise.
     */
    private VectorTrimmageTreatment getVectorTrimmageTreatment(NucleotideSequenceDocument seq, TrimResult vectorResult) throws DocumentOperationException {
        if(vectorResult.hasInternalContamination()){
            return vectorTrimmageIrrelevant(seq, vectorResult) ? VectorTrimmageTreatment.Ignore : VectorTrimmageTreatment.Ask;
        }
        return VectorTrimmageTreatment.Trim;
    }

    /**
     * This computes the full result both without and with the vector trimmage. The vector is
     * irrelevant when taking the max of the two leaves the vector-free result unchanged.
     */
    private boolean vectorTrimmageIrrelevant(NucleotideSequenceDocument seq, TrimResult vectorResult) throws DocumentOperationException {
        Trimmage withoutVector = getTrimmage(seq, vectorResult, VectorTrimmageTreatment.Ignore);
        Trimmage withVector = getTrimmage(seq, vectorResult, VectorTrimmageTreatment.Trim);
        return withoutVector.max(withVector).equals(withoutVector);
    }

    private enum VectorTrimmageTreatment{
        Ignore, Trim, Ask
    }

    /**
     * When the original vector trimmage is empty, getTrimmage() is returned whatever the
     * treatment, so Ignore has no effect in that case.
     */
    private Trimmage getVectorTrimmage(TrimResult vectorResult, VectorTrimmageTreatment vectorTrimmageTreatment) throws DocumentOperationException {
        if(vectorResult.getOriginalTrimmage().isEmpty()){
            return vectorResult.getTrimmage();
        }
        switch (vectorTrimmageTreatment){
            case Ignore:
                return Trimmage.EMPTY;
            case Trim:
                return vectorResult.getOriginalTrimmage();
            case Ask:
                return vectorResult.getTrimmage();
            default:
                throw new IllegalArgumentException("huh?");
        }
    }

    /**
     * The stages run in order: vector, error probability, criteria, per-end minimums, maximum
     * length. Each of the error-probability and criteria steps looks only at the extraction left
     * untrimmed by the earlier steps, and its result is merged with addTo.
     */
    private Trimmage getTrimmage(NucleotideSequenceDocument seq, TrimResult vectorResult, VectorTrimmageTreatment vectorTrimmageTreatment) throws DocumentOperationException {
        Trimmage vectorTrimmage = getVectorTrimmage(vectorResult, vectorTrimmageTreatment);
        Trimmage trimmage = vectorTrimmage.addTo(getTrimmageByErrorProbabilityIfShould(seq, vectorTrimmage));
        trimmage = trimmage.addTo(getTrimmageByCriteria(seq, trimmage));
        trimmage = getMinimumTrimmage(trimmage);
        return trimToMaximumLength(seq, trimmage);
    }

    /**
     * When vector screening is off, an empty result is returned so that the later steps still
     * receive a TrimResult.
     */
    private TrimResult getTrimmageByVectorIfShould(SequenceDocument document, ProgressListener progressListener) throws DocumentOperationException {
        if(shouldTrimByVector()){
            if(vectorTrimmer == null){
                vectorTrimmer = new VectorTrimmer(this);
            }
            return vectorTrimmer.getTrimResult(document, progressListener);
        }else{
            return new TrimResult(Trimmage.EMPTY);
        }
    }

    private Trimmage getTrimmageByErrorProbabilityIfShould(NucleotideSequenceDocument document, Trimmage trimmage) throws DocumentOperationException {
        return shouldTrimByErrorProbability() ? getTrimmageByErrorProbability(document, trimmage) : Trimmage.EMPTY;
    }

    /**
     * The error-probability trimmer sees only the region the vector trimmage left untrimmed,
     * limited to the ends that may be trimmed.
     */
    private Trimmage getTrimmageByErrorProbability(NucleotideSequenceDocument document, Trimmage trimmage) {
        NucleotideSequenceDocument seqToTrimByErrorProbability = getNonTrimmedExtraction(trimmage, document);
        return ErrorProbabilityTrimmer.getTrimmage(seqToTrimByErrorProbability, getTrimmableEnds(), getErrorProbabilityLimit());
    }

    private double getErrorProbabilityLimit() {
        return errorProbabilityOptions.getLimit();
    }

    private Trimmage getTrimmageByCriteria(NucleotideSequenceDocument document, Trimmage trimmage) throws DocumentOperationException {
        NucleotideSequenceDocument seqToTrimByCriteria = getNonTrimmedExtraction(trimmage, document);
        List<Criterion> criteria = getCriteria(seqToTrimByCriteria);
        return BaseCriteriaTrimmer.getTrimmage(seqToTrimByCriteria, getTrimmableEnds(), criteria);
    }

    private Trimmage getMinimumTrimmage(Trimmage trimmage) {
        return trimmage.max(new Trimmage(trimStartOptions.minimum(), trimEndOptions.minimum()));
    }

    /**
     * Example: length 1000, maximum 600, start trim 50 gives 650, so at least 350 must come off
     * the end. When the maximum is Integer.MAX_VALUE, the sum wraps and the length minus it stays
     * negative (while the start trim does not exceed the length), so no end trimming is required.
     */
    private Trimmage trimToMaximumLength(NucleotideSequenceDocument document, Trimmage trimmage) {
        int maximumLength = maximumLengthOptions.getMaximumLength();
        int minimumEndTrimmageStart = trimmage.trimAtStart + maximumLength;
        int minimumEndTrimmage = document.getSequenceLength() - minimumEndTrimmageStart;
        return trimmage.max(new Trimmage(0, minimumEndTrimmage));
    }

    /**
     * If earlier trimming leaves nothing, an empty sequence with the same name, description and
     * creation date is built, instead of extracting an empty interval.
     */
    private NucleotideSequenceDocument getNonTrimmedExtraction(Trimmage trimmage, NucleotideSequenceDocument seq) {
        SequenceAnnotationInterval nonTrimmedInterval = trimmage.getNonTrimmedInterval(seq.getSequenceLength());
        if(nonTrimmedInterval.getLength() == 0){
            return new DefaultNucleotideSequence(seq.getName(), seq.getDescription(), "", seq.getCreationDate());
        }
        return (NucleotideSequenceDocument) SequenceExtractionUtilities.extractIntervals(seq, nonTrimmedInterval);
    }

    public OptionValue getTrimAction() {
        return trimAction.getValue();
    }

    /**
     * Returns null when neither end may be trimmed; verifyOptionsAreValid rejects that state.
     */
    TrimmableEnds getTrimmableEnds(){
        if(trimStartOptions.mayTrim()){
            return trimEndOptions.mayTrim() ? TrimmableEnds.Both : TrimmableEnds.Start;
        }else{
            return trimEndOptions.mayTrim() ? TrimmableEnds.End : null;
        }
    }

    /**
     * End allows only the 3' end, Start allows only the 5' end, and Both or null allows both ends.
     */
    void setTrimmableEnds(TrimmableEnds trimmableEnds) {
        trimStartOptions.setMayTrim(trimmableEnds != TrimmableEnds.End);
        trimEndOptions.setMayTrim(trimmableEnds != TrimmableEnds.Start);
    }

    /**
     * Removing existing regions calculates nothing, so it needs no method selected. A maximum
     * length of Integer.MAX_VALUE counts as no limit. The "no methods" check runs before the check
     * that both ends are disabled.
     */
    @Override
    public String verifyOptionsAreValid() {
        if(trimAction.getValue() == removeExisting){
            return null;
        }
        if(
            !vectorTrimOptions.shouldTrimByVector() &&
            (errorProbabilityOptions == null || !errorProbabilityOptions.shouldUse()) &&
            !lowQualityTrimOptions.shouldUse() &&
            !ambiguityTrimOptions.shouldUse() &&
            trimStartOptions.minimum() == 0 &&
            trimEndOptions.minimum() == 0 &&
            maximumLengthOptions.getMaximumLength() == Integer.MAX_VALUE
           ){
            return "No trimming methods are selected";
        }
        if(getTrimmableEnds() == null) {
            return "Trimming is disabled for both the 5' and the 3' end";
        }
        return null;
    }
}
