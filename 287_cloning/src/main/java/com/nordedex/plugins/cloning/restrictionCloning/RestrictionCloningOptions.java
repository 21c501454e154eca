/*
 * Builds and reads the restriction cloning options: a Candidate Enzymes combo box (None, Annotated
 * Enzymes, Enzyme Set), an enzyme set document chooser, a child RestrictionAnalysisOptions panel
 * for picking a subset, two labels summarising that subset, and a circular product checkbox.
 * configureOptions creates these and wires listeners: changing the document refills the child
 * panel, and changing the subset, combo or document rewrites the labels, while a subset change
 * also refreshes combinations. getEnzymeSet collects the enzymes annotated on the tag documents,
 * and getRestrictionEnzymes turns the combo choice into the list that createTag gives each new
 * sequence wrapper. Both constructors call refreshTags2, which uses option fields that only
 * configureOptions assigns.
 */
package com.nordedex.plugins.cloning.restrictionCloning;

import com.nordedex.geneious.common.b.a.g;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.cloning.VectorAndInsertOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeAnnotationIndex;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

/**
 * A class for the options management of the restriction cloning functionality
 */
public class RestrictionCloningOptions extends CloningOptions {

    // restriction enzyme candidate list
    private OptionValue emptyOption;
    /**
     * None of these fields has an initializer; an initializer would run after the superclass
     * constructor returns and would overwrite any value configureOptions had already stored.
     */
    private OptionValue annotatedEnzymesOption;
    private OptionValue enzymeSetOption;

    // enzyme set document and the enzyme subset chosen from it
    private EnzymeSetDocumentOption enzymeSetDocumentOption;
    /**
     * Child options holding the enzymes offered from the chosen set plus the annotated ones, and
     * the subset picked among them. Assigned in configureOptions and read by getRestrictionEnzymes
     * and the listeners.
     */
    private RestrictionAnalysisOptions restrictionOptions;

    /**
     * Starts with no tag documents, a fresh RestrictionCloningManager and OLD_LAYOUT, then runs
     * refreshTags2. That call dereferences enzymeSetDocumentOption and enzymesOption, so
     * configureOptions must have run by then.
     */
    public RestrictionCloningOptions() throws DocumentOperationException {
        super(new AnnotatedPluginDocument[0], new RestrictionCloningManager(),
                RestrictionCloningOptions.class.getName(), true, VectorAndInsertOptions.LayoutType.OLD_LAYOUT);
        refreshTags2();
    }

    /**
     * Seeds the tags from tagDocuments through the three-argument superclass constructor, then
     * runs refreshTags2 under the same precondition.
     */
    public RestrictionCloningOptions(AnnotatedPluginDocument[] tagDocuments)
            throws DocumentOperationException
    {
        super(tagDocuments, new RestrictionCloningManager(), RestrictionCloningOptions.class.getName());
        refreshTags2();
    }

    @Override
    protected void configureOptions() {
        setLeftAlignLabels(true);
        setPlaceOptionsOnLeft(true);

        // These three must be assigned before updateInsertPanel, which lists them in this order;
        // the combo default below picks them by index.
        emptyOption = new OptionValue("empty", "None", "Use only existing overhangs or blunt ends");
        annotatedEnzymesOption = new OptionValue("annotatedEnzymes", "Annotated Enzymes", "Consider all enzymes that are annotated on any of the sequences");
        enzymeSetOption = new OptionValue("enzymeSet", "Enzyme Set", "Consider all enzymes in the chosen set and any annotated enzymes");

        List<OptionValue> enzymeOptionsForPanel = updateInsertPanel();
        EnzymeSet availableEnzymes = getEnzymeSet();
        // Annotated Enzymes is greyed out when no tag document carries an annotated enzyme that
        // getEnzymeSet keeps, except when run from a workflow.
        if (availableEnzymes.isEmpty() && !isRunFromWorkflow()){
            //noinspection RedundantCast
            ((OptionValue)annotatedEnzymesOption).setEnabled(false);
        }

        // The default is index 1 (Annotated Enzymes) when at least one annotated enzyme was found,
        // and index 2 (Enzyme Set) otherwise. None is never the default.
        enzymesOption = addComboBoxOption("enzymes", "Candidate Enzymes:",
                enzymeOptionsForPanel, enzymeOptionsForPanel.get(availableEnzymes.isEmpty() ? 2 : 1));
        // Opts this combo box out of preference restoring, so the default just chosen from the
        // current documents is the one shown.
        enzymesOption.setRestorePreferenceApplies(false);


        // Starts with an empty document list. The value read from this option below is cast to
        // EnzymeSetDocumentOptionValue and its document to EnzymeSetDocument, so both casts must
        // hold for whatever value it starts with.
        enzymeSetDocumentOption = addCustomOption(EnzymeSetDocumentOption.create(
                "enzymeSetDocument", "Enzyme Set:", Collections.emptyList()));

        //noinspection RedundantCast
        enzymesOption.addDependent((Option)enzymeSetDocumentOption, enzymeSetOption);

        // The button opens the child options, and the two blank labels are written later by
        // subsetSummaryUpdater.
        ButtonOption moreEnzymesButton = addButtonOption("moreEnzymeButton", "", "Choose...");
        Option subsetLabel = addLabel("");
        Option subsetSummaryLabel = addLabel("");

        try {
            // Minimum recognition site length passed to the child options, read from a preference
            // with 5 as the fallback when the setting is absent.
            int minRecognitionSiteLength = UserEditablePreferences.getIntSettingIfNotPresent("RestrictionCloning.minRecognitionLengthForEnzymeSets", 5);
            // Seeds the child options with the union of the EnzymeSet returned by the selected
            // document's a() and the annotated enzymes.
            restrictionOptions = RestrictionAnalysisOptions.create(
                    Collections.emptyList(),
                    Collections.emptyList(),
                    combineWithEnzymeSet(((EnzymeSetDocument)((EnzymeSetDocumentOptionValue)enzymeSetDocumentOption.getValue()).document()).a()),
                    null,
                    false,
                    false,
                    minRecognitionSiteLength,
                    "restrictionCloning");
            addChildOptions("moreEnzymeOptions", "", "", restrictionOptions);
        } catch (DocumentOperationException e) {
            // configureOptions declares no checked exceptions, so the failure is rethrown
            // unchecked.
            throw new RuntimeDocumentOperationException(e);
        }

        moreEnzymesButton.addDependentChildOptions(restrictionOptions, "Choose Restriction Enzymes");
        //noinspection RedundantCast
        enzymesOption.addDependent((Option)moreEnzymesButton, enzymeSetOption);

        // offer the enzymes from the chosen document together with the annotated enzymes whenever the document changes
        enzymeSetDocumentOption.addChangeListener(()->{
                EnzymeSet enzymes = combineWithEnzymeSet(((EnzymeSetDocument)((EnzymeSetDocumentOptionValue) enzymeSetDocumentOption.getValue()).document()).a());
                // The union is computed on the listener's thread, and only the setEnzymes call
                // goes through invokeNowOrWait.
                ThreadUtilities.invokeNowOrWait(() -> restrictionOptions.setEnzymes(enzymes));
        });

        // Writes the subset labels only when the child options report a selected subset and the
        // combo box holds Enzyme Set. In every other case, both labels get a non-breaking space.
        SimpleListener subsetSummaryUpdater = () -> {
            if (restrictionOptions.isSubsetSelected() && this.enzymesOption.getValue().equals(enzymeSetOption)) {
                subsetLabel.setValue("(subset)");
                EnzymeSet subset = restrictionOptions.getSelectedEnzymes();
                String subsetDescription;
                if (subset.isEmpty()) {
                    subsetDescription = "No enzymes selected";
                } else if (subset.size() <= 5) {
                    subsetDescription = subset.getListOfAllEnzymeNamesAsString(", ");
                } else {

                    subsetDescription = subset.stream()
                            .limit(4)
                            .map(RestrictionEnzyme::f)
                            .collect(Collectors.joining(", ")) + " and " + (subset.size() - 4) + " other enzymes";
                }
                subsetSummaryLabel.setValue("<html><center><i><span style=\"color:gray\">" + subsetDescription + "&nbsp;" + "</span></i></center></html>");
            } else {
                subsetLabel.setValue("<html>&nbsp;</html>");
                subsetSummaryLabel.setValue("<html>&nbsp;</html>");
            }
        };
        restrictionOptions.addEnzymeSelectionListener(subsetSummaryUpdater);
        // Run once now so the labels match the initial state before any event fires; the next two
        // lines make combo and document changes refresh them as well.
        subsetSummaryUpdater.objectChanged();

        enzymesOption.addChangeListener(subsetSummaryUpdater);
        enzymeSetDocumentOption.addChangeListener(subsetSummaryUpdater);

        restrictionOptions.addEnzymeSelectionListener(() -> {
            // Subset changes made before constructLayout exists do not recompute combinations.
            if(constructLayout != null) {
                refreshCombinations(true, false);
            }
        });

        enzymeSetDocumentOption.addLayoutDependent(new Option[] {moreEnzymesButton, subsetLabel});

        // Defaults to circular, and is disabled whenever isEmptySelection() reports false.
        circularProductOption = addBooleanOption("circularProduct", "Circular Product", true);

        if(!isEmptySelection()) {
            circularProductOption.setEnabled(false);
        }
    }

    @Override
    protected JComponent createSettingsComponent() {
        return null;
    }

    /**
     * Each call adds another set of listeners through hasTooManyCombinations, then hides
     * combinationsLabel after the superclass refresh has run.
     */
    @Override
    protected void refreshTags2() {
        super.refreshTags2();

        hasTooManyCombinations();
        combinationsLabel.setVisible(false);
    }

    /**
     * Passes "rcDialogShown" to g.a once. It then registers listeners that pass a fixed key to g.a
     * each time the enzyme set document, candidate enzymes, backbone or insert tag option changes.
     * All four options must be non-null when this runs.
     */
    private void hasTooManyCombinations() {
        g.a("rcDialogShown");

        enzymeSetDocumentOption.addChangeListener(() -> g.a("rcEnzymeSetChanged"));
        enzymesOption.addChangeListener(() -> g.a("rcCandidateEnzymesChanged"));
        backboneOption.addChangeListener(() -> g.a("rcBackboneChanged"));
        insertTagOption.addChangeListener(() -> g.a("rcInsertOrderFieldValueChanged"));
    }

    @Override
    public String getOperationName() {
        return "Restriction Cloning";
    }

    /**
     * Fixed order: None, Annotated Enzymes, Enzyme Set. configureOptions picks its default by
     * index 1 or 2, so reordering this list changes the default.
     */
    @Override
    protected List<OptionValue> updateInsertPanel() {
        List<OptionValue> values = new ArrayList<>();
        values.add(emptyOption);
        values.add(annotatedEnzymesOption);
        values.add(enzymeSetOption);
        return values;
    }

    @Override
    protected boolean findSelectedTag() {
        return false;
    }

    @Override
    protected boolean getSelectedDocument() {
        return true;
    }

    @Override
    protected boolean createTagPainter() {
        return false;
    }

    /**
     * Only the first tag is consulted: a placeholder yields an empty list, and a sequence wrapper
     * that uses its own enzymes yields those. Otherwise the combo box decides: Enzyme Set gives
     * the child options' selected subset, Annotated Enzymes gives getEnzymeSet, and None leaves
     * the list empty. Each call also refreshes whether Annotated Enzymes is enabled, and the final
     * filter keeps only enzymes whose n().d() equals 1.
     */
    @Override
    public List<RestrictionEnzyme> getRestrictionEnzymes() {
        List<CloningTag> insertTags = getTags();
        if(!insertTags.isEmpty()) {
            CloningTag tag = insertTags.get(0);
            if(tag.isPlaceholder()) {
                return Collections.emptyList();
            }
            // Any first tag that is not a placeholder is cast to CloningSequenceWrapper, so other
            // tag types throw ClassCastException here.
            CloningSequenceWrapper sequenceWrapper = (CloningSequenceWrapper) tag;
            if(sequenceWrapper.usesOwnEnzymes()) {
                return sequenceWrapper.getRestrictionEnzymes();
            }
        }
        List<RestrictionEnzyme> enzymesToUse = new ArrayList<>();
        EnzymeSet annotatedEnzymes = getEnzymeSet();
        //noinspection RedundantCast
        ((OptionValue)annotatedEnzymesOption).setEnabled(isRunFromWorkflow() || !annotatedEnzymes.isEmpty());

        //noinspection RedundantCast
        if (((OptionValue)enzymesOption.getValue()).equals(enzymeSetOption)){
            enzymesToUse.addAll(restrictionOptions.getSelectedEnzymes());
        }
        //noinspection RedundantCast
        else if(((OptionValue)enzymesOption.getValue()).equals(annotatedEnzymesOption)) {
            enzymesToUse.addAll(annotatedEnzymes);
        }

        enzymesToUse.removeIf(enzyme -> enzyme.n().d() != 1);
        return enzymesToUse;
    }

    /**
     * Reads the enzymes annotated on all tag documents through EnzymeAnnotationIndex and drops
     * those whose g() is 0. A DocumentOperationException while reading becomes an
     * IllegalStateException carrying its message, so callers see an unchecked failure.
     */
    @Override
    public EnzymeSet getEnzymeSet() {
        EnzymeSet annotatedEnzymes;
        try {
            annotatedEnzymes = EnzymeAnnotationIndex.getAnnotatedEnzymes(getTagDocuments().toArray(new AnnotatedPluginDocument[0]));
        } catch (DocumentOperationException e) {
            throw new IllegalStateException("Seems like we couldn't access some of the documents, which is strange because we checked for that already:" + e.getMessage());
        }
        annotatedEnzymes.removeIf(restrictionEnzyme -> restrictionEnzyme.g() == 0);

        return annotatedEnzymes;
    }

    /**
     * Recomputes the annotated enzymes on every call and returns their union with enzymeSet.
     */
    private EnzymeSet combineWithEnzymeSet(EnzymeSet enzymeSet) {
        EnzymeSet annotatedEnzymes = getEnzymeSet();

        return EnzymeSet.union(Arrays.asList(enzymeSet, annotatedEnzymes));
    }

    /**
     * The wrapper gets getRestrictionEnzymes as it stands at creation, which depends on the
     * current combo value and the first existing tag. It also gets this object's change and
     * refresh listeners.
     */
    @Override
    protected CloningTag createTag(AnnotatedPluginDocument selectedDocument) {
        RestrictionCloningSequenceWrapper sequenceWrapper = new RestrictionCloningSequenceWrapper(selectedDocument, getRestrictionEnzymes());
        sequenceWrapper.setListeners(this.createChangeListener(), this.createRefreshListener());
        return sequenceWrapper;
    }

    /**
     * Returns the enzyme set document option built in configureOptions, or null if called before
     * that.
     */
    public EnzymeSetDocumentOption countCombinations() {
        return enzymeSetDocumentOption;
    }

    /**
     * Builds the help HTML from the current labels of backboneOption, circularProductOption,
     * enzymesOption, enzymeSetDocumentOption and the two save options, plus the insert button's
     * value, so all of these must already exist.
     */
    public String getOptionsHelp() {
        return "<width=830>" +
                "<b>Overview</b><br>" +
                "Restriction Cloning is a method to conveniently digest and ligate multiple sequences with different overhangs in a single reaction." +
                "<br><br>" +

                "<width=830>" +
                "<b>Options</b><br><br>" +

                "<b>" + this.backboneOption.getLabel() + "</b> Use this option to choose a sequence that will serve as the vector in your cloning reaction. The <i>Backbone</i> value will always remember the previously used backbone and can be manually changed either by using the dropdown to choose from recently used backbones and selected sequences, or by selecting a backbone with the <i>Choose...</i> button. If a <i>Backbone</i> is selected it will always result in a <i>Circular Product</i>. Nucleotides in the final construct will be numbered beginning with the origin of the backbone sequence." +
                "<br><br>" +

                "<b>" + this.circularProductOption.getLabel() + ":</b> Select this option to create a circular product when no <i>Backbone</i> is specified." +
                "<br><br>" +

                "<b>" + this.enzymesOption.getLabel() + ":</b> Select <i>Annotated Enzymes</i> if the restriction sites for your reaction are already annotated on your sequences. Enzymes annotated on any of the selected sequences will be available for all sequences in your reaction. To also use restriction enzymes which have not been annotated on your sequences, select <i>Enzyme Set</i>.  If <i>None</i> is selected, only blunt end ligation or annotated single-stranded overhangs (‘sticky ends’) will be available.  Annotated overhangs and blunt end ligation will remain available if either <i>Annotated Enzymes</i> or <i>Enzyme Set</i> are selected. Restriction enzymes with recognition sites shorter than 5 bp will only be considered if they have been annotated. Contact Geneious Support if you want to change this minimum recognition site length." +
                "<br><br>" +

                "<b>" + this.enzymeSetDocumentOption.getLabel() + ":</b> This option is enabled when <i>Enzyme Set</i> is selected under the <i>Candidate Enzymes</i> option.  All enzymes sets in your database will be available here. You can create new enzyme sets from the <i>Enzymes</i> tab in the sequence viewer." +
                "<br><br>" +

                "<b>Tags:</b> Each sequence, including the backbone, is represented as a sequence tag in the upper construct layout panel, in the order in which they will be ligated. You can rearrange inserts by dragging and dropping the sequence tags, remove them by clicking on the x in the top corner, or add them by using <i>" + this.insertButtonOption.getValue() + "</i> . If you have designated a sequence as the backbone (vector), it will appear in green to the left of any other sequences." +
                "<br><br>" +
                "Tags show the following information:" +
                "<br>" +
                "<ul>" +
                    "<li><b>Sequence Name</b> (highlighted in blue if reverse complemented)</li>" +
                    "<li>" + "<b>Used reactions (in order of preference)</b>:" + "</li>" +
                    "<ul>" +
                        "<li>" + "<b>Cut by [enzymes]</b> if the sequence will be cut by two enzymes" + "</li>" +
                        "<li>" + "<b>Pre-digested</b> if the sequence has existing overhangs on both ends" + "</li>" +
                        "<li>" + "<b>Overhang</b> or <b>Enzyme</b> for either side if a mix of either reaction is used" + "</li>" +
                        "<li>" + "<b>Warnings</b> for sequences in an error state, shown in red. Further information about warnings can be found below the detailed view panel." + "</li>" +
                    "</ul>" +
                    "<li>" + "<b>Start</b>, <b>end</b> and <b>(length)</b> of the extraction or only the <b>length</b> if the whole sequence is used" + "</li>" +
                    "<li>" + "<b>Dropdown arrow</b> with the following options:" + "</li>" +
                    "<ul>" +
                        "<li>" + "<b>5’ Reaction / 3’ Reaction:</b> Enzymes from the specified Candidate Enzymes will be shown in the appropriate section, if they have cut sites that are compatible with a neighbor. If more than 30 restriction sites are available, click on ‘Choose enzyme cut site…’ to select from the available restriction sites. Sites shown in grey italics can be selected, but will require further changes to create a valid reaction. Predigested overhangs and blunt ends are also shown." + "</li>" +
                        "<li>" + "<b>Reverse Complement:</b> Select this option to reverse complement the current sequence, and recalculate possible compatible cut sites on the current sequence and its neighbours. The original sequence will not be altered. Names of reverse complemented sequences appear in blue." + "</li>" +
                        "<li>" + "<b>Modify Overhangs:</b> Select this option to modify overhangs after choosing restriction sites.  This allows you to simulate end repair by polymerase-mediated backfilling or nuclease-mediated overhang removal (blunting). Modified overhangs will be retained until you select a new restriction enzyme or use the Reverse Complement option." + "</li>" +
                    "</ul>" +
                "</ul><br>" +
                "<b>Overhangs:</b> An overhang is shown on one or both sides of the tag. Only one overhang is shown if no overhang can or has to be created for the side with the missing overhang. The position (top/bottom) of the overhangs is an indication for whether it's a 3' or 5' overhang, the color indicates a valid match / an error state. <br><br>" +

                "Geneious will automatically detect existing overhangs or annotated cut sites on the sequence and choose one or a combination of those if possible. For any of these Geneious only accepts cut sites that uniquely react with each other. Overhangs that may react with more than one 'partner'-overhang will raise a warning. <br><br>" +

                "When using <i>Annotated Enzymes</i>, all sequences are scanned for cuts with any of the annotated enzymes, and all restriction sites that are found (including those that are not annotated) are cross-checked for potential unintended ligations. In some situations where no valid overhang between two sequences is found (i.e. a circular sequence that doesn't have any restriction sites) a range of question marks is displayed as a placeholder for an overhang. If neighbouring sequences do not have existing cut sites for the selected enzymes and the sequence doesn't have a pre-digested overhang, then it is assumed that they can react via a 'blunt' reaction.<br>" +
                "When checking constructs that are using annotated enzymes the unannotated sites that are cut by the same enzyme as any of the annotated enzymes are also considered for the creation of warning. " +
                "<br><br>" +

                ("<b>" + this.saveIntermediateProductsOption.getLabel() + ":</b> Save PCR products and digested sequences as individual documents.") +
                "<br><br>" +

                ("<b>" + this.saveInSubfolderOption.getLabel() + "</b> Result documents are saved in a new sub-folder within the current directory. If another folder with the specified name already exists, a new folder with that name and an incrementing number will be created instead.");
    }
}
