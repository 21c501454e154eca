/*
 * Gathers every trimming setting as child options and works out how much to cut from each end of
 * one nucleotide sequence. trim() runs vector screening first and decides how to handle vector
 * hits inside the sequence. It then runs error-probability trimming and then the base criteria,
 * each on whatever part of the sequence earlier steps left untrimmed. Last, it applies the fixed
 * start and end minimums and the maximum length. A listener on the action choice disables every
 * calculating option when existing trimmed regions are to be removed. The vector trimmer is built
 * on first use and kept for later calls.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabase;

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
     * Built on the first trim that uses vector screening, with this object passed in, and then
     * reused by later trim calls on the same options.
     */
    private VectorTrimmer vectorTrimmer = null;

    public static final OptionValue annotate = new OptionValue("annotate", "<html>Annotate new trimmed regions <font size=\"2\" color=\"gray\">(ignored by assembly and consensus)</font></html>", "Calculate new trimmed regions and annotate them; these are then ignored by contig assembly and consensus calculation.");
    static final OptionValue remove = new OptionValue("remove", "Remove new trimmed regions from sequences", "Calculate new trimmed regions and delete them from the sequence(s)");
    static final OptionValue removeExisting = new OptionValue("removeExisting", "Remove existing trimmed regions from sequences", "Delete the regions already annotated as trimmed from the sequence(s)");

    /**
     * annotate comes first in both arrays, so the constructor's default of actions[0] is the same
     * either way; removeExisting is offered only when the caller allows it.
     */
    private static OptionValue[] getActions(boolean mayTrimExisting) {
        if(mayTrimExisting) {
            return new OptionValue[] {annotate, remove, removeExisting};
        }
        return new OptionValue[] {annotate, remove};
    }

    public TrimOptions(boolean hasAtLeastOneSequenceWithQualities, boolean mayTrimExisting) {
        this(hasAtLeastOneSequenceWithQualities, mayTrimExisting, null);
    }

    public TrimOptions(final boolean hasAtLeastOneSequenceWithQualities, boolean mayTrimExisting, String suffix) {
        super(TrimOptions.class, suffix);

        OptionValue[] actions = getActions(mayTrimExisting);
        trimAction = addRadioOption("action", "", actions, actions[0], Alignment.VERTICAL_ALIGN);

        vectorTrimOptions = new VectorTrimOptions();
        addChildOptions("vectorTrim", "", "", vectorTrimOptions, true);

        // In a Moorea project this child is left null. Layout, the listener, getDescription,
        // validation and shouldTrimByErrorProbability all check for null, and
        // getErrorProbabilityLimit is reached only after that check passes.
        if(!PrivateApiUtilities.isMooreaProject()) {
            errorProbabilityOptions = new ErrorProbabilityOptions(hasAtLeastOneSequenceWithQualities);
            addChildOptions("errorProbability", "", "", errorProbabilityOptions, true);
        } else {
            errorProbabilityOptions = null;
        }

        lowQualityTrimOptions = new CriterionTrimOptions("lowQuality", "low quality bases", 0);
        // Set here as well because the action listener only runs when the action changes, so
        // without this the low-quality option would start enabled even when no sequence has
        // qualities.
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

        // Choosing removeExisting turns off every calculating option. Any other action turns them
        // back on, but low quality and error probability come back only if some sequence has
        // qualities.
        trimAction.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                boolean useExisting = trimAction.getValue() == removeExisting;
                for(Options options : new NullIgnoringList<Options>(vectorTrimOptions, ambiguityTrimOptions, trimStartOptions, trimEndOptions, maximumLengthOptions)) {
                    options.setEnabled(!useExisting);
                }
                lowQualityTrimOptions.setEnabled(!useExisting && hasAtLeastOneSequenceWithQualities);
                if(errorProbabilityOptions != null) {
                    errorProbabilityOptions.setEnabled(!useExisting && hasAtLeastOneSequenceWithQualities);
                }
            }
        });
    }


    //layout
    @Override
    protected JPanel createPanel() {
        // Each entry becomes one row, with the key on the left and the value on the right. A value
        // of EMPTY_COMPONENT makes the key span the whole row, and the blank label adds a spacer
        // row below the action buttons. The error-probability row is added only when that child
        // exists.
        Map<JComponent, JComponent> componentMap = Maps.sortedMap(Maps.p(getTrimActionPanel(), EMPTY_COMPONENT), Maps.p((JComponent)new JLabel(" "), EMPTY_COMPONENT),
                                              Maps.p(vectorTrimOptions.getUseComponent(), vectorTrimOptions.getDatabaseComponent()), Maps.p(vectorTrimOptions.getMinHitLabel(), vectorTrimOptions.getMinHitComponent()));
        if(errorProbabilityOptions != null) {
            componentMap.put(errorProbabilityOptions.getUseComponent(), errorProbabilityOptions.getLimitComponent());
        }
        componentMap.putAll(Maps.sortedMap(Maps.p(lowQualityTrimOptions.getUseComponent(), lowQualityTrimOptions.getLimitComponent()), Maps.p(ambiguityTrimOptions.getUseComponent(), ambiguityTrimOptions.getLimitComponent()),
                                              Maps.p(trimStartOptions.getLeftComponent(), trimStartOptions.getRightComponent()), Maps.p(trimEndOptions.getLeftComponent(), trimEndOptions.getRightComponent()), Maps.p(maximumLengthOptions.getLeftComponent(), maximumLengthOptions.getRightComponent())));
        return getPanel(componentMap);
    }

    private Box getTrimActionPanel() {
        Box trimActionPanel = new Box(BoxLayout.PAGE_AXIS);
        for(AbstractButton button : trimAction.getRadioButtons()) {
            button.setAlignmentX(JPanel.LEFT_ALIGNMENT);
            trimActionPanel.add(button);
        }

        return trimActionPanel;
    }

    private JPanel getPanel(Map<JComponent, JComponent> components) {

        final OptionsPanel panel = new OptionsPanel(true, false);
        for(Map.Entry<JComponent, JComponent> entry : components.entrySet()) {
            // Compared by identity, so only the shared marker label gives a spanning row, never a
            // label that merely looks the same.
            if(entry.getValue() == EMPTY_COMPONENT) {
                panel.addSpanningComponent(entry.getKey(), false, 10);
            } else {
                panel.addTwoComponents(entry.getKey(), entry.getValue(), true, false);
            }
        }
        return panel;
    }


    private static final JComponent EMPTY_COMPONENT = new JLabel();//marks rows with a single spanning component; compared by identity



    /**
     * The ambiguity criterion needs only the bases. The quality criterion is added only for a
     * chromatogram document that really has qualities, so other documents are silently left
     * untrimmed by quality. The list is empty when neither criterion applies.
     */
    List<Criterion> getCriteria(NucleotideSequenceDocument document) {
        List<Criterion> criteria = new ArrayList<Criterion>();
        if (shouldTrimByAmbiguities()) {
            criteria.add(new AmbiguityCriterion(document.getCharSequence(), getAmbiguityLimit()));
        }
        if (shouldTrimByLowQuality() && document instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument chromatogram = (NucleotideGraphSequenceDocument)document;
            if (chromatogram.hasSequenceQualities()) {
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

    /**
     * The three child descriptions are joined with no separator added here.
     */
    String minimumTrimDescription() {
        return trimStartOptions.getDescription() + trimEndOptions.getDescription() + maximumLengthOptions.getDescription();
    }

    /**
     * Arrays.asList may hold a null error-probability child, and the loop skips it; the
     * descriptions that remain are joined with ", ".
     */
    String getDescription() {
        List<TrimChildOptions> options = Arrays.asList(vectorTrimOptions, errorProbabilityOptions, lowQualityTrimOptions, ambiguityTrimOptions, trimStartOptions, trimEndOptions, maximumLengthOptions);
        List<String> descriptions = new NullIgnoringList<String>();
        for(TrimChildOptions trimChildOptions : options) {
            if(trimChildOptions != null) {
                descriptions.add(trimChildOptions.getDescription());
            }
        }
        return StringUtilities.join(", ", descriptions);
    }

    /**
     * An empty sequence returns an empty trim at once, without vector screening. When the vector
     * trim is ignored, the result drops the vector annotations; otherwise it keeps them beside the
     * combined trim.
     */
    public TrimResult trim(AnnotatedPluginDocument document, ProgressListener progressListener) throws DocumentOperationException {
        NucleotideSequenceDocument seq = (NucleotideSequenceDocument) document.getDocument();
        if(seq.getSequenceLength() == 0) {
            return new TrimResult(Trimmage.EMPTY);
        }
        TrimResult vectorResult = getTrimmageByVectorIfShould(document, progressListener);
        VectorTrimmageTreatment vectorTrimmageTreatment = getVectorTrimmageTreatment(seq, vectorResult);
        Trimmage trimmage = getTrimmage(seq, vectorResult, vectorTrimmageTreatment);
        if(vectorTrimmageTreatment == VectorTrimmageTreatment.Ignore) {
            return new TrimResult(trimmage);
        }
        return new TrimResult(trimmage, vectorResult);
    }

    /**
     * Without internal contamination the vector trim is simply applied. With it, the user is asked
     * only if cutting the vector would change the final result; if the other methods already
     * remove as much, the vector trim is ignored.
     */
    private VectorTrimmageTreatment getVectorTrimmageTreatment(NucleotideSequenceDocument seq, TrimResult vectorResult) throws DocumentOperationException {
        if(vectorResult.hasInternalContamination()) {
            return vectorTrimmageIrrelevant(seq, vectorResult) ? VectorTrimmageTreatment.Ignore : VectorTrimmageTreatment.Ask;
        }

        return VectorTrimmageTreatment.Trim;
    }

    private boolean vectorTrimmageIrrelevant(NucleotideSequenceDocument seq, TrimResult vectorResult) throws DocumentOperationException {
        Trimmage withoutVector = getTrimmage(seq, vectorResult, VectorTrimmageTreatment.Ignore);
        Trimmage withVector = getTrimmage(seq, vectorResult, VectorTrimmageTreatment.Trim);
        // True when combining the trims with and without the vector cut, through max, gives back
        // the trim without it, meaning the vector cut adds nothing.
        return withoutVector.max(withVector).equals(withoutVector);
    }

    enum VectorTrimmageTreatment {
        Ignore, Trim, Ask
    }

    private Trimmage getVectorTrimmage(TrimResult vectorResult, VectorTrimmageTreatment vectorTrimmageTreatment) throws DocumentOperationException {
        // With no original vector trim there is nothing to decide, so the result's own getTrimmage
        // is used for every treatment.
        if(vectorResult.getOriginalTrimmage().isEmpty()) {
            return vectorResult.getTrimmage();
        }
        switch(vectorTrimmageTreatment) {
            case Ignore:
                return Trimmage.EMPTY;
            case Trim:
                return vectorResult.getOriginalTrimmage();
            // getTrimmage puts the question to the user once and remembers the answer. If the
            // answer is anything other than trim, it returns an empty trim.
            case Ask:
                return vectorResult.getTrimmage();
        }
        // Reached only if the switch misses a treatment; the three current values all return
        // above.
        throw new IllegalArgumentException("huh?");
    }

    /**
     * Error-probability trimming and then criteria trimming each run on the part still untrimmed
     * after the steps before them, and addTo joins each result onto the running trim. The minimums
     * come next. Maximum length is applied last so that it sees the final start trim.
     */
    private Trimmage getTrimmage(NucleotideSequenceDocument seq, TrimResult vectorResult, VectorTrimmageTreatment vectorTrimmageTreatment) throws DocumentOperationException {
        Trimmage vectorTrimmage = getVectorTrimmage(vectorResult, vectorTrimmageTreatment);
        Trimmage trimmage = vectorTrimmage.addTo(getTrimmageByErrorProbabilityIfShould(seq, vectorTrimmage));
        trimmage = trimmage.addTo(getTrimmageByCriteria(seq, trimmage));
        trimmage = getMinimumTrimmage(trimmage);
        return trimToMaximumLength(seq, trimmage);
    }

    private TrimResult getTrimmageByVectorIfShould(AnnotatedPluginDocument document, ProgressListener progressListener) throws DocumentOperationException {
        if(shouldTrimByVector()) {
            if(vectorTrimmer == null) {
                vectorTrimmer = new VectorTrimmer(this);
            }
            return vectorTrimmer.getTrimResult(document, progressListener);
        }
        return new TrimResult(Trimmage.EMPTY);
    }

    private Trimmage getTrimmageByErrorProbabilityIfShould(NucleotideSequenceDocument document, Trimmage trimmage) throws DocumentOperationException {
        // getErrorProbabilityLimit has no null check of its own, so it is called only through this
        // guard.
        return shouldTrimByErrorProbability() ? getTrimmageByErrorProbability(document, trimmage) : Trimmage.EMPTY;
    }

    private Trimmage getTrimmageByErrorProbability(NucleotideSequenceDocument document, Trimmage trimmage) {
        NucleotideSequenceDocument seqToTrimByErrorProbability = getNonTrimmedExtraction(trimmage, document);
        return ErrorProbabilityTrimmer.getTrimmage(seqToTrimByErrorProbability, getTrimmableEnds(), getErrorProbabilityLimit());
    }

    private double getErrorProbabilityLimit() {
        return errorProbabilityOptions.getLimit();
    }

    private Trimmage getTrimmageByCriteria(NucleotideSequenceDocument document, Trimmage trimmage) throws DocumentOperationException {
        // Criteria are built from the extracted sequence, so ambiguity and quality are read from
        // the untrimmed part only.
        NucleotideSequenceDocument seqToTrimByCriteria = getNonTrimmedExtraction(trimmage, document);
        List<Criterion> criteria = getCriteria(seqToTrimByCriteria);
        return BaseCriteriaTrimmer.getTrimmage(seqToTrimByCriteria, getTrimmableEnds(), criteria);
    }


    private Trimmage getMinimumTrimmage(Trimmage trimmage) {
        // max raises the running trim to at least the fixed start and end minimums set by the
        // user.
        return trimmage.max(new Trimmage(trimStartOptions.minimum(), trimEndOptions.minimum()));
    }

    private Trimmage trimToMaximumLength(NucleotideSequenceDocument document, Trimmage trimmage) {
        int maximumLength = maximumLengthOptions.getMaximumLength();
        // The sum is done as a long and capped at Integer.MAX_VALUE, so a maximum length of
        // Integer.MAX_VALUE does not overflow. Example: start trim 20, maximum 500 and length 800
        // give a kept end at 520 and an end trim of at least 280. When the sequence is shorter
        // than the limit, the difference is negative.
        int minimumEndTrimmageStart = (int) Math.min(Integer.MAX_VALUE, (long) trimmage.trimAtStart + maximumLength);
        int minimumEndTrimmage = document.getSequenceLength() - minimumEndTrimmageStart;
        return trimmage.max(new Trimmage(0, minimumEndTrimmage));
    }

    private NucleotideSequenceDocument getNonTrimmedExtraction(Trimmage trimmage, NucleotideSequenceDocument seq) {
        SequenceAnnotationInterval nonTrimmedInterval = trimmage.getNonTrimmedInterval(seq.getSequenceLength());
        // When the earlier trims already cover the whole sequence, an empty sequence with the same
        // name, description and creation date is built instead of extracting a zero-length
        // interval.
        if(nonTrimmedInterval.getLength() == 0) {
            return new DefaultNucleotideSequence(seq.getName(), seq.getDescription(), "", seq.getCreationDate());
        }
        return (NucleotideSequenceDocument)SequenceExtractionUtilities.extractIntervals(seq, nonTrimmedInterval);
    }

    public OptionValue getTrimAction() {
        return trimAction.getValue();
    }

    /**
     * Returns null when neither end may be trimmed; verifyOptionsAreValid reports this case as an
     * error.
     */
    TrimmableEnds getTrimmableEnds() {
        if(trimStartOptions.mayTrim()) {
            return trimEndOptions.mayTrim() ? TrimmableEnds.Both : TrimmableEnds.Start;
        }
        return trimEndOptions.mayTrim() ? TrimmableEnds.End : null;
    }

    /**
     * A null argument enables both ends, because null equals neither End nor Start.
     */
    void setTrimmableEnds(TrimmableEnds trimmableEnds) {
        trimStartOptions.setMayTrim(trimmableEnds != TrimmableEnds.End);
        trimEndOptions.setMayTrim(trimmableEnds != TrimmableEnds.Start);
    }

    /**
     * Returns an error message, or null when the options are valid. Maximum length counts as a
     * method only when it is below Integer.MAX_VALUE; the start and end minimums do not count.
     */
    public String verifyOptionsAreValid() {
        if(!vectorTrimOptions.shouldTrimByVector() && (errorProbabilityOptions == null || !errorProbabilityOptions.shouldUse()) && !lowQualityTrimOptions.shouldUse() && !ambiguityTrimOptions.shouldUse() &&
                maximumLengthOptions.getMaximumLength() == Integer.MAX_VALUE) {
            return "No trimming methods are selected";
        }
        if(getTrimmableEnds() == null) {
            return "Trimming is disabled for both the 5' and the 3' end";
        }
        return null;
    }
}
