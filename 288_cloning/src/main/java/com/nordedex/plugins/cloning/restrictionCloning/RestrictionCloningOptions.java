/*
 * Builds the options for restriction cloning: a "Candidate Enzymes" combo (None, Annotated
 * Enzymes, Enzyme Set), an enzyme set document picker, a "Choose..." button that opens a
 * RestrictionAnalysisOptions panel, and two labels that summarise a chosen subset. initOptions
 * wires listeners so that picking another enzyme set document resets the enzymes offered in that
 * panel to its set joined with the enzymes found on the input documents. The same listeners
 * refresh the labels and the whole options when the selection changes. getFirstInsertTag turns the
 * first tag's own candidate enzymes, or else the combo choice, into the enzyme list that createTag
 * gives each new tag. getEnzymeSet reads the input documents again on every call, so its result
 * follows the current documents.
 */
package com.nordedex.plugins.cloning.restrictionCloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeAnnotationMapper;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.virion.jam.util.SimpleListener;

public class RestrictionCloningOptions extends CloningOptions {

    /**
     * The three combo values. Their order in refreshLigationPreview (none, annotated, enzyme set)
     * fixes the indexes 0, 1 and 2 used for the default choice in initOptions.
     */
    private OptionValue noneOption;
    private OptionValue annotatedEnzymesOption;
    private OptionValue enzymeSetOption;
    /**
     * Picker for the enzyme set document. The set it holds, joined with the document enzymes, is
     * the pool offered in restrictionAnalysisOptions.
     */
    private EnzymeSetDocumentOption enzymeSetDocumentOption;
    /**
     * Child options behind the "Choose..." button. Its selected enzymes are used when the combo is
     * on "Enzyme Set".
     */
    private RestrictionAnalysisOptions restrictionAnalysisOptions;

    /**
     * Creates the options without any input documents.
     *
     * @throws DocumentOperationException if the options could not be created
     */
    public RestrictionCloningOptions() throws DocumentOperationException{
        super(new AnnotatedPluginDocument[]{}, new RestrictionCloningOptionsSource(), RestrictionCloningOptions.class.getName(), true);
        // Tags are refreshed only after the superclass constructor has returned.
        refreshTags();
    }

    /**
     * Creates the options for the given input documents.
     *
     * @param documents the input sequences
     * @throws DocumentOperationException if the options could not be created
     */
    @SuppressWarnings("WeakerAccess")
    public RestrictionCloningOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException{
        super(documents, new RestrictionCloningOptionsSource(), RestrictionCloningOptions.class.getName());
        // Same tag refresh as the empty constructor, now for the given documents.
        refreshTags();
    }

    @Override
    protected void initOptions() {
        // Always add 'None'. 'None' means use only blunt ends/existing overhangs.
        noneOption = new OptionValue("empty", "None", "Use only existing overhangs or blunt ends");

        // always add  'annotated enzymes'
        annotatedEnzymesOption = new OptionValue("annotatedEnzymes", "Annotated Enzymes", "Consider all enzymes that are annotated on any of the sequences");

        // All three values must exist before refreshLigationPreview is called below, because it
        // puts these fields into the list as they are.
        enzymeSetOption = new OptionValue("enzymeSet", "Enzyme Set", "Consider all enzymes in the chosen set and any annotated enzymes");

        List<OptionValue> listValues = refreshLigationPreview();

        // Disable the 'Annotated enzymes' option when no enzymes are annotated on the documents
        EnzymeSet enzymeSet = getEnzymeSet();
        // The option is disabled only when the documents yield no enzymes and the availability
        // check also fails. getFirstInsertTag sets this enabled state again each time it runs.
        if(enzymeSet.isEmpty() && !isAnnotatedEnzymesOptionAvailable()){
            annotatedEnzymesOption.setEnabled(false);
        }
        // The default depends on the document enzymes. An empty set picks index 2 ("Enzyme Set");
        // otherwise index 1 ("Annotated Enzymes") is picked. The saved preference is not restored
        // for this combo.
        enzymesOption = addComboBoxOption("enzymes", "Candidate Enzymes:", listValues, listValues.get(enzymeSet.isEmpty() ? 2 : 1));
        enzymesOption.setRestorePreferenceApplies(false);

        // The moreEnzymeOptions allow choosing more enzymes than those annotated on the selected sequences.
        // They are kept in sync with the chosen enzyme set document by a change listener added below.
        enzymeSetDocumentOption = addCustomOption(EnzymeSetDocumentOption.create("enzymeSetDocument", "Enzyme Set:", Collections.emptyList()));
        // The enzyme set picker is tied to the combo being on "Enzyme Set", matching the help text
        // that it is enabled only for that choice.
        enzymesOption.addDependent(enzymeSetDocumentOption, enzymeSetOption);
        final ButtonOption moreEnzymeButton = addButtonOption("moreEnzymeButton", "", "Choose...");
        final Option subsetLabel = addLabel("");
        final Option selectedLabel = addLabel("");

        try{
            // The minimum recognition length comes from a user preference and defaults to 5. The
            // help text states 5 bp for the same reason.
            int minRecognitionLengthForButtons = UserEditablePreferences.getIntSettingIfNotPresent("RestrictionCloning.minRecognitionLengthForEnzymeSets", 5);
            // The starting pool of available enzymes is the set returned by a() on the picker's
            // current document, joined with the enzymes from the input documents. initOptions
            // cannot throw the checked exception, so it is rethrown below as a runtime exception.
            restrictionAnalysisOptions = RestrictionAnalysisOptions.create(Collections.emptyList(), Collections.emptyList(), combineWithDocumentEnzymes(((EnzymeSetDocument)enzymeSetDocumentOption.getValue().document()).a()), null, false, false, minRecognitionLengthForButtons, "restrictionCloning");
            addChildOptions("moreEnzymeOptions", "", "", restrictionAnalysisOptions);
        }catch(DocumentOperationException e){
            throw new RuntimeDocumentOperationException(e);
        }

        // The button opens restrictionAnalysisOptions as a dialog. Like the picker, it depends on
        // "Enzyme Set" being the combo choice.
        moreEnzymeButton.addDependentChildOptions(restrictionAnalysisOptions, "Choose Restriction Enzymes");
        enzymesOption.addDependent(moreEnzymeButton, enzymeSetOption);
        
        // Each new enzyme set document rebuilds the union and pushes it into the child options
        // through ThreadUtilities.invokeNowOrWait.
        enzymeSetDocumentOption.addChangeListener(() -> {
            EnzymeSet enzymeSet1 = combineWithDocumentEnzymes(((EnzymeSetDocument) enzymeSetDocumentOption.getValue().document()).a());
            ThreadUtilities.invokeNowOrWait(() -> restrictionAnalysisOptions.setAvailableEnzymes(enzymeSet1));
        });

        // Shared label updater. It shows "(subset)" and a summary only when a subset is selected
        // and the combo is on "Enzyme Set"; in every other case it blanks both labels.
        SimpleListener restrictionAnalysisOptionsListener = () -> {
            if (restrictionAnalysisOptions.isSubsetSelected() && enzymesOption.getValue().equals(enzymeSetOption)) {
                subsetLabel.setValue("(subset)");

                EnzymeSet selectedEnzymes = restrictionAnalysisOptions.getSelectedEnzymes();
                String description;
                if (selectedEnzymes.isEmpty()) {
                    description = "No enzymes selected";
                } else if (selectedEnzymes.size() <= 5) {
                    description = selectedEnzymes.getListOfAllEnzymeNamesAsString(", ");
                }else {
                    String postfix = " and " + (selectedEnzymes.size() - 4) + " other enzymes";
                    description = selectedEnzymes.stream().limit(4).map(RestrictionEnzyme::f).collect(Collectors.joining(", "))
                            + postfix;
                }
                // The summary is wrapped in HTML so it shows centred, grey and italic.
                selectedLabel.setValue("<html><center><i><span style=\"color:gray\">" + description + "&nbsp;</span></i></center></html>");
            } else {
                subsetLabel.setValue("<html>&nbsp;</html>");
                selectedLabel.setValue("<html>&nbsp;</html>");
            }
        };

        // The updater listens to the child selection, the combo and the picker. It also runs once
        // now so the labels start in the right state.
        restrictionAnalysisOptions.addSelectionListener(restrictionAnalysisOptionsListener);
        restrictionAnalysisOptionsListener.objectChanged();
        enzymesOption.addChangeListener(restrictionAnalysisOptionsListener);
        enzymeSetDocumentOption.addChangeListener(restrictionAnalysisOptionsListener);

        // Any change to the child selection triggers a full updateOptions. The helper null check
        // skips this until the superclass has set helper.
        restrictionAnalysisOptions.addSelectionListener(() -> {
            if(helper != null) updateOptions(true, false);
        });

        enzymeSetDocumentOption.addLayoutDependent(moreEnzymeButton, subsetLabel);

        // Defaults to a circular product but is disabled when the superclass says circularity
        // cannot be chosen.
        circularProductOption = addBooleanOption("circularProduct", "Circular Product", true);
        if(!isCircularProductSelectable()){
            circularProductOption.setEnabled(false);
        }
    }

    @Override
    public String getOperationName() {
        return "Restriction Cloning";
    }

    @Override
    protected List<OptionValue> refreshLigationPreview() {
        List<OptionValue> listValues = new ArrayList<OptionValue>();
        listValues.add(noneOption);
        listValues.add(annotatedEnzymesOption);
        listValues.add(enzymeSetOption);
        return listValues;
    }

    @Override
    protected boolean getBackboneTagFromSelection() {
        return false;
    }

    @Override
    protected boolean createBackboneRenderer() {
        return false;
    }

    /**
     * Resolution order: an empty list if the first tag is a placeholder, then the first tag's own
     * candidate enzymes if it has any. Otherwise the list is built from the combo: the child
     * selection for "Enzyme Set", the document enzymes for "Annotated Enzymes", and nothing for
     * "None". Only enzymes whose n().d() equals 1 are kept. Any tag that is not a placeholder is
     * assumed to be a CloningSequenceWrapper.
     */
    @Override
    public List<RestrictionEnzyme> getFirstInsertTag() {
        List<CloningTag> tags = getTags();
        if (!tags.isEmpty()) {
            CloningTag firstInsertTag = tags.get(0);
            if (firstInsertTag.isPlaceholder()) {
                return Collections.emptyList();
            }
            CloningSequenceWrapper wrapper = (CloningSequenceWrapper) firstInsertTag;
            if (wrapper.hasCandidateEnzymes()) {
                return wrapper.getCandidateEnzymes();
            }
        }

        ArrayList<RestrictionEnzyme> enzymes = new ArrayList<RestrictionEnzyme>();
        EnzymeSet enzymeSetFromDocuments = getEnzymeSet();

        // Side effect: refreshes whether "Annotated Enzymes" can be chosen, using the same two
        // checks as initOptions.
        annotatedEnzymesOption.setEnabled(isAnnotatedEnzymesOptionAvailable() || !enzymeSetFromDocuments.isEmpty());

        if (enzymesOption.getValue().equals(enzymeSetOption)) {
            enzymes.addAll(restrictionAnalysisOptions.getSelectedEnzymes());
        } else if (enzymesOption.getValue().equals(annotatedEnzymesOption)) {
            enzymes.addAll(enzymeSetFromDocuments);
        }

        enzymes.removeIf(enzyme -> enzyme.n().d() != 1);
        return enzymes;
    }

    @Override
    public EnzymeSet getEnzymeSet() {
        EnzymeSet set;
        try {
            set = EnzymeAnnotationMapper.a(getDocuments().toArray(new AnnotatedPluginDocument[0]));
        } catch(DocumentOperationException e){
            throw new IllegalStateException("Seems like we couldn't access some of the documents, which is strange because we checked for that already:" + e.getMessage());
        }
        set.removeIf(restrictionEnzyme -> restrictionEnzyme.g() == 0);
        return set;
    }

    /**
     * Joins the given set with the enzymes on the input documents. initOptions and the picker
     * listener both use it to build the pool offered in the child options.
     */
    private EnzymeSet combineWithDocumentEnzymes(EnzymeSet set) {
        EnzymeSet documentEnzymes = getEnzymeSet();
        return EnzymeSet.union(Arrays.asList(set, documentEnzymes));
    }

    @Override
    protected CloningTag createTag(AnnotatedPluginDocument annotatedPluginDocument) {
        RestrictionCloningSequenceWrapper wrapper = new RestrictionCloningSequenceWrapper(annotatedPluginDocument, getFirstInsertTag());
        wrapper.setListeners(createRefreshListener(), createUpdateListener());
        return wrapper;
    }

    /**
     * Returns the enzyme set picker and changes nothing.
     */
    public EnzymeSetDocumentOption updateTagMenu() {
        return enzymeSetDocumentOption;
    }

    /**
     * Static HTML help text for the dialog. The 5 bp minimum it states matches the default
     * preference read in initOptions.
     */
    public String getOptionsHelp() {
        return "<width=830><b>Overview</b><br>Restriction Cloning is a method to conveniently digest and ligate multiple sequences" +
                " with different overhangs in a single reaction.<br><br>" +
                "<width=830><b>Options</b>" +
                "<br><br><b>Backbone:</b> Use this option to choose a sequence that will serve as the vector in your cloning reaction. " +
                "The <i>Backbone</i> value will always remember the previously used backbone and can be manually changed either by using " +
                "the dropdown to choose from recently used backbones and selected sequences, or by selecting a backbone with the " +
                "<i>Choose...</i> button. If a <i>Backbone</i> is selected it will always result in a <i>Circular Product</i>. " +
                "Nucleotides in the final construct will be numbered beginning with the origin of the backbone sequence.<br>" +
                "<br><b>Circular Product:</b> Select this option to create a circular product when no <i>Backbone</i> is specified." +
                "<br><br><b>Candidate Enzymes:</b> Select <i>Annotated Enzymes</i> if the restriction sites for your reaction are " +
                "already annotated on your sequences. Enzymes annotated on any of the selected sequences will be available for all " +
                "sequences in your reaction. To also use restriction enzymes which have not been annotated on your sequences, " +
                "select <i>Enzyme Set</i>.  If <i>None</i> is selected, only blunt end ligation or annotated single-stranded overhangs " +
                "(‘sticky ends’) will be available.  Annotated overhangs and blunt end ligation will remain available if either " +
                "<i>Annotated Enzymes</i> or <i>Enzyme Set</i> are selected. Restriction enzymes with recognition sites shorter " +
                "than 5 bp will only be considered if they have been annotated. Contact Geneious Support if you want to change this " +
                "minimum recognition site length.<br>" +
                "<br><b>Enzyme Set:</b> This option is enabled when <i>Enzyme Set</i> is selected under the <i>Candidate Enzymes</i> " +
                "option.  All enzymes sets in your database will be available here. You can create new enzyme sets from the " +
                "<i>Enzymes</i> tab in the sequence viewer." +
                "<br><br><b>Tags:</b> Each sequence, including the backbone, is represented as a sequence tag in the upper construct" +
                " layout panel, in the order in which they will be ligated. You can rearrange inserts by dragging and dropping the" +
                " sequence tags, remove them by clicking on the x in the top corner, or add them by using <i>Add Inserts…</i> . If " +
                "you have designated a sequence as the backbone (vector), it will appear in green to the left of any other sequences." +
                "<br><br>Tags show the following information:" +
                "<br><ul><li><b>Sequence Name</b> (highlighted in blue if reverse complemented)" +
                "</li><li><b>Used reactions (in order of preference)</b>:" +
                "</li><ul><li><b>Cut by [enzymes]</b> if the sequence will be cut by two enzymes" +
                "</li><li><b>Pre-digested</b> if the sequence has existing overhangs on both ends" +
                "</li><li><b>Overhang</b> or <b>Enzyme</b> for either side if a mix of either reaction is used" +
                "</li><li><b>Warnings</b> for sequences in an error state, shown in red. Further information about warnings can be found below the detailed view panel." +
                "</li></ul><li><b>Start</b>, <b>end</b> and <b>(length)</b> of the extraction or only the <b>length</b> if the whole sequence is used" +
                "</li><li><b>Dropdown arrow</b> with the following options:" +
                "</li><ul><li><b>5’ Reaction / 3’ Reaction:</b> Enzymes from the specified Candidate Enzymes will be shown in the appropriate section, " +
                "if they have cut sites that are compatible with a neighbor. If more than 30 restriction sites are available, click on ‘Choose enzyme cut " +
                "site…’ to select from the available restriction sites. Sites shown in grey italics can be selected, but will require further changes to create " +
                "a valid reaction. Predigested overhangs and blunt ends are also shown." +
                "</li><li><b>Reverse Complement:</b> Select this option to reverse complement the current sequence, and recalculate possible compatible cut" +
                " sites on the current sequence and its neighbours. The original sequence will not be altered. Names of reverse complemented sequences appear in blue." +
                "</li><li><b>Modify Overhangs:</b> Select this option to modify overhangs after choosing restriction sites.  This allows you to simulate" +
                " end repair by polymerase-mediated backfilling or nuclease-mediated overhang removal (blunting). Modified overhangs will be retained " +
                "until you select a new restriction enzyme or use the Reverse Complement option.</li></ul></ul>" +
                "<br><b>Overhangs:</b> An overhang is shown on one or both sides of the tag. Only one overhang is shown if no overhang can or has " +
                "to be created for the side with the missing overhang. The position (top/bottom) of the overhangs is an indication for whether it's a" +
                " 3' or 5' overhang, the color indicates a valid match / an error state. <br>"+
                "<br>Geneious will automatically detect existing overhangs or annotated cut sites on the sequence and choose one or a combination of " +
                "those if possible. For any of these Geneious only accepts cut sites that uniquely react with each other. Overhangs that may react " +
                "with more than one 'partner'-overhang will raise a warning. <br>"+
                "<br>When using <i>Annotated Enzymes</i>, all sequences are scanned for cuts with any of the annotated enzymes, and all restriction " +
                "sites that are found (including those that are not annotated) are cross-checked for potential unintended ligations. In some situations " +
                "where no valid overhang between two sequences is found (i.e. a circular sequence that doesn't have any restriction sites) a range of " +
                "question marks is displayed as a placeholder for an overhang. If neighbouring sequences do not have existing cut sites for the selected " +
                "enzymes and the sequence doesn't have a pre-digested overhang, then it is assumed that they can react via a 'blunt' reaction.<br>When " +
                "checking constructs that are using annotated enzymes the unannotated sites that are cut by the same enzyme as any of the annotated " +
                "enzymes are also considered for the creation of warning. "+
                "<br><br><b>Save used primers:</b> Save used primers as individual documents.<br>"+
                "<br><b>Save intermediate products:</b> Save PCR products and digested sequences as individual documents.<br>"+
                "<br><b>Save in sub-folder:</b> Create a new sub-folder within the current directory to save result documents to." +
                " If another folder with the specified name already exists, a new folder with that name and an incrementing number will be created.";
    }
}
