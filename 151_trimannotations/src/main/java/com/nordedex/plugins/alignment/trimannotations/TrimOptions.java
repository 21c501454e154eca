/*
 * Holds the trimming settings and lays their components out in one two-column panel. These
 * settings are an action radio choice plus child groups for vectors, primers, error probability,
 * low quality, ambiguities, fixed start and end trims and maximum length. trim runs one document
 * through these steps in order: error probability, the ambiguity and low-quality criteria,
 * primers, vector screening, the fixed end trims, then the length limit. Vector screening uses the
 * f object built by prepare, so prepare must be called before trim whenever vector trimming is on.
 * Choosing the remove-existing action disables every other group and skips validation.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.j;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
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
    private final VectorTrimOptions vectorOptions;
    private final PrimerTrimOptions primerOptions;
    
    private final TrimEndsOptions trimStartOptions;
    private final TrimEndsOptions trimEndOptions;
    private final MaximumLengthOptions maximumLengthOptions;
    private final RadioOption<OptionValue> actionOption;

    /**
     * Null until prepare runs; refine calls it whenever vector trimming is on, so trim depends on
     * prepare having been called first in that case.
     */
    private f pendingTask = null;

    /**
     * REMOVE_EXISTING is offered alongside these two only when the constructor's
     * allowRemoveExisting is true.
     */
    public static final OptionValue ANNOTATE = new OptionValue("annotate", "<html>Annotate new trimmed regions <font size=\"2\" color=\"gray\">(ignored by assembly and consensus)</font></html>",
            "Calculate new trimmed regions and annotate them; these are then ignored by contig assembly and consensus calculation.");
    public static final OptionValue REMOVE = new OptionValue("remove", "Remove new trimmed regions from sequences", "Calculate new trimmed regions and delete them from the sequence(s)");
    static final OptionValue REMOVE_EXISTING = new OptionValue("removeExisting", "Remove existing trimmed regions from sequences", "Delete the regions already annotated as trimmed from the sequence(s)");
    /**
     * Compared with 10000 in trimWithPrimers to decide whether primer annotations are dropped.
     */
    private long documentCount;


    private static OptionValue[] getActionValues(boolean allowRemoveExisting) {
        if(allowRemoveExisting) {
            return new OptionValue[] {ANNOTATE, REMOVE, REMOVE_EXISTING};
        }
        else {
            return new OptionValue[] {ANNOTATE, REMOVE};
        }
    }

    /**
     * Passes no prefix and uses containsTrimmed as allowRemoveExisting, so the remove-existing
     * choice is offered only when containsTrimmed is true.
     */
    public TrimOptions(boolean hasQualities, boolean containsTrimmed, long documentCount) {
        this(hasQualities, containsTrimmed, null, documentCount);
    }

    /**
     * The first action value, ANNOTATE, is the default. Low-quality trimming starts disabled when
     * hasQualities is false, and the listener below keeps it disabled in that case whatever action
     * is chosen.
     */
    public TrimOptions(boolean hasQualities, boolean allowRemoveExisting, String prefix, long documentCount) {
        super(TrimOptions.class, prefix);
        this.documentCount = documentCount;
        OptionValue[] actionValues = getActionValues(allowRemoveExisting);
        actionOption = addRadioOption("action", "", actionValues, actionValues[0], Alignment.VERTICAL_ALIGN);
        vectorOptions = new VectorTrimOptions();
        addChildOptions("vectorTrim", "", "", vectorOptions, true);
        primerOptions = new PrimerTrimOptions();
        primerOptions.setHorizontallyCompact(true);
        addChildOptions("primerTrim", "", "", primerOptions, true);
        errorProbabilityOptions = new ErrorProbabilityOptions(hasQualities);
        addChildOptions("errorProbability", "", "", errorProbabilityOptions, true);
        lowQualityOptions = new CriterionTrimOptions("lowQuality", "low quality bases", 0);
        lowQualityOptions.setEnabled(hasQualities);
        ambiguityOptions = new CriterionTrimOptions("ambiguity", "ambiguities", 2);
        addChildOptions("lowQualityTrim", "", "", lowQualityOptions, true);
        addChildOptions("ambiguityTrim", "", "", ambiguityOptions, true);


        trimStartOptions = new TrimEndsOptions(TrimmableEnds.Start);
        trimEndOptions = new TrimEndsOptions(TrimmableEnds.End);
        maximumLengthOptions = new MaximumLengthOptions();
        addChildOptions("trimStart", "", "", trimStartOptions, true);
        addChildOptions("trimEnd", "", "", trimEndOptions, true);
        addChildOptions("maxLength", "", "", maximumLengthOptions, true);
        // Re-run on each action change: REMOVE_EXISTING disables every other group, while low
        // quality and error probability also stay disabled without qualities when another action
        // is picked.
        actionOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                boolean hasremoveExistingOption = getAction() == REMOVE_EXISTING;
                for(Options options : new NullIgnoringList<Options>(new Options[] {vectorOptions, primerOptions, ambiguityOptions, trimStartOptions, trimEndOptions, maximumLengthOptions})) {
                    options.setEnabled(!hasremoveExistingOption);
                }
                lowQualityOptions.setEnabled(!hasremoveExistingOption && hasQualities);
                if(errorProbabilityOptions != null) {
                    errorProbabilityOptions.setEnabled(!hasremoveExistingOption && hasQualities);
                }
            }
        });
    }

    public boolean isPrimerTrimming() {
        return primerOptions.a_5();
    }
    
    /**
     * Builds label/component pairs for buildPanel; a value of spanningMarker makes the key span
     * the whole width. The error-probability row pairs its text field with a second component
     * placed to its east.
     */
    protected JPanel createPanel() {
        Map<JComponent, JComponent> componentMap = j.b(
                j.a(buildActionBox(), spanningMarker),
                j.a(new JLabel(" "), spanningMarker),
                j.a(vectorOptions.a_8(), vectorOptions.b()),
                j.a(vectorOptions.d(), vectorOptions.c()),
                j.a(primerOptions.a_2(), primerOptions.b())
        );
        if(errorProbabilityOptions != null) {
            JPanel enabledWithCheckbox = new JPanel(new BorderLayout(5, 5));
            JComponent textField = errorProbabilityOptions.b();
            enabledWithCheckbox.add(textField, BorderLayout.CENTER);
            enabledWithCheckbox.add(errorProbabilityOptions.d(), BorderLayout.EAST);
            componentMap.put(errorProbabilityOptions.a_2(), enabledWithCheckbox);
            componentMap.put(errorProbabilityOptions.c(), spanningMarker);
        }
        componentMap.putAll(j.b(
                j.a(lowQualityOptions.a_2(), lowQualityOptions.b()),
                j.a(ambiguityOptions.a_2(), ambiguityOptions.b()),
                j.a(trimStartOptions.a_5(), trimStartOptions.b_2()),
                j.a(trimEndOptions.a_5(), trimEndOptions.b_2()),
                j.a(maximumLengthOptions.a_4(), maximumLengthOptions.b()))
        );
        return buildPanel(componentMap);
    }

    /**
     * Stacks the action radio buttons vertically; an X alignment of 0 keeps each button against
     * the left edge of the box.
     */
    private Box buildActionBox() {
        Box box = new Box(BoxLayout.PAGE_AXIS);
        for(AbstractButton button : (List<AbstractButton>)(List)actionOption.getRadioButtons()) {
            button.setAlignmentX(0F);
            box.add(button);
        }
        return box;
    }

    /**
     * Each map entry becomes one row, added in the map's iteration order.
     */
    private JPanel buildPanel(Map<JComponent, JComponent> componentMap) {
        OptionsPanel optionsPanel = new OptionsPanel(false, false);
        for(Map.Entry<JComponent, JComponent> component : componentMap.entrySet()) {
            if(component.getValue() == spanningMarker) {
                optionsPanel.addSpanningComponent(component.getKey(), false, 10);
            }
            else {
                optionsPanel.addTwoComponents(component.getKey(), component.getValue(), true, false);
            }
        }
        return optionsPanel;
    }

    // Placeholder value marking components that span the whole panel width
    private static final JComponent spanningMarker = new JLabel();

    /**
     * Returns an empty list when neither criterion applies. The low-quality criterion also needs
     * hasQualities(doc), which checks that doc is a NucleotideGraphSequenceDocument, so the cast
     * holds.
     */
    List<TrimCriterion> createCriteria(NucleotideSequenceDocument doc) {
        List<TrimCriterion> criteria = new ArrayList<TrimCriterion>();
        if(isAmbiguityEnabled()) {
            criteria.add(new r(doc.getCharSequence(), getAmbiguityThreshold()));
        }
        if(isLowQualityEnabled() && TrimCriterion.hasQualities(doc)) {
            criteria.add(new n((NucleotideGraphSequenceDocument)doc, getLowQualityThreshold()));
        }
        return criteria;
    }

    private boolean isLowQualityEnabled() {
        return lowQualityOptions.a_4();
    }

    private int getLowQualityThreshold() {
        return lowQualityOptions.a_5();
    }

    private boolean isAmbiguityEnabled() {
        return ambiguityOptions.a_4();
    }

    private int getAmbiguityThreshold() {
        return ambiguityOptions.a_5();
    }

    private boolean isErrorProbabilityEnabled() {
        return errorProbabilityOptions != null && errorProbabilityOptions.a_4();
    }

    boolean isVectorTrimming() {
        return vectorOptions.isScreening();
    }

    private boolean usesPrimers() {
        return primerOptions.a_5();
    }

    private List<AnnotatedPluginDocument> getPrimerDocuments() {
        return primerOptions.a_6();
    }


    VectorDatabase getVectorDatabase() {
        return vectorOptions.getDatabase();
    }

    int getVectorMinScore() {
        return vectorOptions.getMinScore();
    }

    /**
     * Concatenates the start, end and maximum-length summaries with no separator.
     */
    String getTrimEndsSummary() {
        return trimStartOptions.a() + trimEndOptions.a() + maximumLengthOptions.a();
    }

    /**
     * Null child groups are skipped, and each remaining summary is collected before joining with a
     * comma and a space.
     */
    String getSummary() {
        List<TrimChildOptions> list = Arrays.asList(vectorOptions, primerOptions, errorProbabilityOptions, lowQualityOptions, ambiguityOptions, trimStartOptions, trimEndOptions, maximumLengthOptions);
        List<String> nonNullSummary = new NullIgnoringList<String>();
        for(TrimChildOptions trimOptions : list) {
            if(trimOptions != null) {
                nonNullSummary.add(trimOptions.a());
            }
        }
        return StringUtilities.join(", ", nonNullSummary);
    }

    /**
     * Must precede trim when vector trimming is on, since refine reads the object created here.
     */
    void prepare(AnnotatedPluginDocument[] documents, List<? extends SequenceDocument> allContigReferencedSequences, ProgressListener progressListener) throws DocumentOperationException {
        pendingTask = new f(this, documents, allContigReferencedSequences, progressListener);
    }


    /**
     * A zero-length document returns at once. Otherwise the error-probability result feeds
     * applyCriteria, and both go through errorProbabilityHits.a to form the candidates for the
     * primer step. The primer result joins those candidates before refine. Only the non-primer
     * hits pass through clampToTrimEnds, with primer hits added afterwards. limitLength runs last,
     * and the annotations come from the refine result and the primer result.
     */
    public g trim(NucleotideSequenceDocument doc,
                                                    int maximumToTrim,
                                                    ProgressListener progressListener) throws DocumentOperationException {
        if(doc.getSequenceLength() == 0) {
            return new g(s.a_2);
        }
        s errorProbabilityHits = errorProbabilityTrim(doc);
        s nonPrimerCandidates = errorProbabilityHits.a(applyCriteria(doc, errorProbabilityHits));
        g primerHits = trimWithPrimers(nonPrimerCandidates, doc, progressListener);
        g nonPrimerResult = refine(nonPrimerCandidates.a(primerHits.a()), maximumToTrim);
        s nonPrimerHits = nonPrimerResult.a();
        s hits = clampToTrimEnds(nonPrimerHits).a(primerHits.a());
        hits = limitLength(doc.getSequenceLength(), maximumLengthOptions.a_2(), hits);
        List annotations = j.a(new Collection[] {nonPrimerResult.a_2(), primerHits.a_2()});
        return new g(hits, annotations);
    }

    /**
     * maximumToTrim is used only here, by the vector task; without vector screening the hits are
     * passed to new g unchanged.
     */
    private g refine(s nonPrimerHits, int maximumToTrim) throws DocumentOperationException {
        if(isVectorTrimming()) {
            g vectorHits = pendingTask.a(nonPrimerHits, maximumToTrim);
            return vectorHits;
        }
        else {
            return new g(nonPrimerHits);
        }
    }

    /**
     * getAndSet(true) returns false only for the first caller, so the warning dialog is queued at
     * most once per options object, even across threads.
     */
    private AtomicBoolean annotationWarningShown = new AtomicBoolean(false);
    /**
     * With documentCount 10001 a non-empty primer annotation list is cleared, and with 10000 it is
     * kept. The dialog is posted through invokeLater so that it runs on the Swing event thread.
     */
    private g trimWithPrimers(s hits, SequenceDocument sequence, ProgressListener progressListener) throws DocumentOperationException {
        if(usesPrimers()) {
            g primerHits = i.a(hits, primerOptions.a_7(), sequence, progressListener);
            int batchSize = 10000;
            if(documentCount > batchSize) {
                List annotationList = primerHits.a_2();
                if(!annotationList.isEmpty()) {
                    annotationList.clear();
                    if(!annotationWarningShown.getAndSet(true)) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                Dialogs.showOkDialogWithDontShowAgain(null, "discardedAdditionalTrimAnnotations", "<html>For performance reasons additional annotations indicating why a region was trimmed (for example primers) have been excluded. This is done " +
                                "when there are over " + batchSize + " sequences.<br><br>The region will still be annotated with standard trim annotations.</html>", "Annotations excluded");
                            }
                        });
                    }
                }
            }
            return primerHits;
        }
        else {
            return new g(s.a_2);
        }
    }

    /**
     * When error-probability trimming is off, s.a_2 is returned in place of a computed result.
     */
    private s errorProbabilityTrim(NucleotideSequenceDocument doc) throws DocumentOperationException {
        return isErrorProbabilityEnabled() ?
               o.a(doc, getTrimmableEnds(), getErrorProbabilityLimit())  :
               s.a_2;
    }

    private double getErrorProbabilityLimit() {
        return errorProbabilityOptions.a_5();
    }

    private s applyCriteria(NucleotideSequenceDocument doc, s hits)
        throws DocumentOperationException 
    {
        List<TrimCriterion> criteria = createCriteria(doc);
        return e.a(hits, doc, getTrimmableEnds(), criteria);
    }

    /**
     * Uses the fixed start and end trim amounts from the two TrimEndsOptions groups.
     */
    private s clampToTrimEnds(s hits) {
        return hits.a(new s(trimStartOptions.a_4(), trimEndOptions.a_4()));  
    }

    public void setTrimEnds(int trimStart, int trimEnd) {
        trimStartOptions.a(trimStart);
        trimEndOptions.a(trimEnd);
    }

    /**
     * desiredMax is a long, so hits.a plus Integer.MAX_VALUE (the value verifyOptionsAreValid
     * treats as no limit) does not overflow. Example: length 100, hits.a 10 and desiredMax 50 give
     * max 60, so hits.a(new s(0, 40)) is returned; when max exceeds length, hits come back
     * unchanged.
     */
    static s limitLength(int length, long desiredMax, s hits) {
        long max = hits.a + desiredMax;
        if(max > length) {
            return hits;
        }
        else {            
            return hits.a(new s(0, (int)(length - max)));
        }
    }

    public OptionValue getAction() {
        return actionOption.getValue();
    }
    
    public void setAction(OptionValue action) {
        actionOption.setValue(action);
    }

    /**
     * Returns null when neither end is enabled, which verifyOptionsAreValid reports as an error.
     */
    TrimmableEnds getTrimmableEnds() {
        if(trimStartOptions.a_2()) {
            return trimEndOptions.a_2() ? TrimmableEnds.Both : TrimmableEnds.Start;
        }
        else {
            return trimEndOptions.a_2() ? TrimmableEnds.End : null;
        }
    }

    /**
     * null or Both enables both ends; Start enables only the start and End only the end.
     */
    void setTrimmableEnds(TrimmableEnds trimmableEnds) {
        trimStartOptions.a(trimmableEnds != TrimmableEnds.End);
        trimEndOptions.a(trimmableEnds != TrimmableEnds.Start);
    }

    /**
     * Returns null for valid settings. REMOVE_EXISTING skips all checks. Otherwise at least one
     * method must be active, where a maximum length of Integer.MAX_VALUE and zero start and end
     * trims count as inactive, and at least one end must be trimmable.
     */
    public String verifyOptionsAreValid() {
        if(actionOption.getValue()==REMOVE_EXISTING) {
            return null;
        }
        if(!vectorOptions.isScreening() && !primerOptions.a_5() && (errorProbabilityOptions == null || !errorProbabilityOptions.a_4())
            && !lowQualityOptions.a_4() && !ambiguityOptions.a_4() && trimStartOptions.a_4() == 0
                && trimEndOptions.a_4() == 0 && maximumLengthOptions.a_2() == Integer.MAX_VALUE) {
            return "No trimming methods are selected";
        }
        if(getTrimmableEnds() == null) {
            return "Trimming is disabled for both the 5' and the 3' end";
        }
        return null;
    }
}
