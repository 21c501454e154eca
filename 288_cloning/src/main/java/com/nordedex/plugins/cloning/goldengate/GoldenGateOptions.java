package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.common.privateapi.ProgressSuppressor;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

public class GoldenGateOptions extends CloningOptions {

    private JButton autoArrangeButton;

    static final String DISPLAY_NAME = "Type IIS Cloning";

    public GoldenGateOptions() throws DocumentOperationException {
        super(new AnnotatedPluginDocument[0], new RestrictionCloningOptionsSource(), GoldenGateOptions.class.getName(), true);
        subFolderNameOption.setValue(DISPLAY_NAME);
        refreshTags();
    }

    public GoldenGateOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        super(documents, new RestrictionCloningOptionsSource(), GoldenGateOptions.class.getName());
        subFolderNameOption.setValue(DISPLAY_NAME);
        refreshTags();
    }

    @Override
    public String getOperationName() {
        return GoldenGateOperation.getCloningTypeName();
    }

    /**
     * The enzyme list is ordered BsaI first, then the pinned enzymes by name, then a divider, then
     * every other qualifying enzyme by name.
     */
    @Override
    protected List<OptionValue> refreshLigationPreview() {
        OptionValue bsaI = null;
        List<OptionValue> pinned = new ArrayList<OptionValue>();
        List<OptionValue> rest = new ArrayList<OptionValue>();
        // These names are compared in lower case, so they must stay lower case to match the
        // lowercased enzyme names.
        List<String> allowedEnzymes = Arrays.asList("bsmbi", "eco31i", "esp3i", "foki");
        for (RestrictionEnzyme restrictionEnzyme : EnzymeSet.getAllEnzymes()) {
            // An enzyme is offered only if it cuts once, fully outside its site, has an effective
            // recognition length of at least 4, and leaves an overhang longer than 2.
            if (hasSingleCutSite(restrictionEnzyme) && hasMinimumRecognitionLength(restrictionEnzyme) && hasSufficientOverhang(restrictionEnzyme)) {
                OptionValue value = new OptionValue(restrictionEnzyme.getName(), restrictionEnzyme.getName(), restrictionEnzyme.getDescription());
                if (restrictionEnzyme.getName().equalsIgnoreCase("BsaI")) {
                    bsaI = value;
                } else if (allowedEnzymes.contains(restrictionEnzyme.getName().toLowerCase())) {
                    pinned.add(value);
                } else {
                    rest.add(value);
                }
            }
        }
        // BsaI must pass the filters above, because it is always placed first; without it the list
        // cannot be built.
        if (bsaI == null) {
            throw new IllegalStateException("BsaI not found");
        }
        // Names are sorted with String.compareTo, which is case-sensitive, so upper-case names
        // sort before lower-case ones.
        Comparator<OptionValue> optionValueComparator = (o1, o2) -> o1.getName().compareTo(o2.getName());
        rest.sort(optionValueComparator);
        pinned.sort(optionValueComparator);

        List<OptionValue> options = new ArrayList<>();
        options.add(bsaI);
        options.addAll(pinned);
        // This value has an empty label and its final argument is false, and it separates the
        // preferred enzymes from the rest.
        options.add(new OptionValue("divider", "", null, false));
        options.addAll(rest);
        return options;
    }

    @Override
    protected boolean getBackboneTagFromSelection() {
        return true;
    }

    /**
     * Both strand cuts must fall on the same side of the recognition site, either both before it
     * or both beyond its length. A cut inside the site, or cuts that straddle it, is rejected.
     */
    private static boolean hasSingleCutSite(RestrictionEnzyme restrictionEnzyme) {
        if (restrictionEnzyme.getCutCount() != 1) {
            return false;
        }
        CutPosition cutPosition = restrictionEnzyme.getCutPositions().get(0);
        return (cutPosition.topStrandCut < 0 && cutPosition.bottomStrandCut < 0) ||
                (cutPosition.topStrandCut > restrictionEnzyme.getRecognitionSite().getLength() && cutPosition.bottomStrandCut > restrictionEnzyme.getRecognitionSite().getLength());
    }

    private static boolean hasMinimumRecognitionLength(RestrictionEnzyme restrictionEnzyme) {
        return restrictionEnzyme.getRecognitionSite().getEffectiveLength() >= 4;
    }

    /**
     * The sign of the overhang length only gives the strand, so the absolute value is tested. A
     * 2-base overhang fails and a 4-base overhang passes.
     */
    private static boolean hasSufficientOverhang(RestrictionEnzyme restrictionEnzyme) {
        CutPosition.Overhang firstCutSite = restrictionEnzyme.getFirstCutPosition().getOverhang();
        // A blunt first cut gives no overhang object and is rejected.
        if (firstCutSite == null) {
            return false;
        }
        return Math.abs(firstCutSite.getLength()) > 2;
    }

    /**
     * This flag is static, so turning it off affects every instance of these options.
     */
    protected static boolean autoArrangeEnabled = true;
    @Override
    protected boolean createBackboneRenderer() {
        if(!autoArrangeEnabled) {
            return false;
        }
        // Before onOptionsCreated has made the button, rendering is skipped while XML is being
        // restored or a workflow is running.
        if(autoArrangeButton == null) {
            //noinspection SimplifiableIfStatement,SimplifiableIfStatement
            if (restoringFromXml || ProgressSuppressor.isRunningWorkflow()) {
                return false;
            }
            return true;
        }
        return autoArrangeButton.isEnabled();
    }

    protected JButton getSelectedBackboneDocument() {
        return autoArrangeButton;
    }

    @Override
    protected void onOptionsCreated() {
        final String tooltip = "Automatically set the order and orientation of inserts based on overhang compatibility";

        autoArrangeButton = new JButton(IconUtilities.getIcons("refresh16.png", "refresh24.png", "refresh32.png").getIcon16());
        autoArrangeButton.setToolTipText(tooltip);
        autoArrangeButton.addActionListener(e -> updateOptions(false, true));
        // While a workflow runs, auto-arrange stays disabled unless the preference enables it.
        autoArrangeButton.setEnabled(!ProgressSuppressor.isRunningWorkflow() || UserEditablePreferences.getBooleanSettingIfNotPresent("GoldenGate.doAutoArrangeWhenRunningWorkflow", false));
        if (!isNonInteractive()) {
            addCustomComponent(() -> {
                GPanel panel = new GPanel(new BorderLayout(6, 6));
                panel.add(autoArrangeButton, BorderLayout.WEST);
                JLabel autoArrangeLabel = new JLabel("Auto-Arrange");
                autoArrangeLabel.setToolTipText(tooltip);
                panel.add(autoArrangeLabel, BorderLayout.CENTER);
                return panel;
            });
        }
    }

    public void selectEnzyme(RestrictionEnzyme restrictionEnzyme) {
        OptionValue value = new OptionValue(restrictionEnzyme.getName(), restrictionEnzyme.getName(), restrictionEnzyme.getDescription());
        // Only during tests is an unknown enzyme added to the list; otherwise setValue is called
        // with a value the list may not contain.
        if (!enzymesOption.getPossibleOptionValues().contains(value) && TestGeneious.isRunningTest()) {
            // In tests we probably don't have the correct enzyme set, so we add our enzyme to the ComboBox
            // and set it as the selected item
            enzymesOption.getPossibleOptionValues().add(value);
        }
        enzymesOption.setValue(value);
    }

    @Override
    public List<RestrictionEnzyme> getFirstInsertTag() {
        try {
            // The chosen enzyme is rebuilt from its name and description, and any failure there
            // becomes an unchecked exception.
            return Collections.singletonList(RestrictionEnzyme.fromNameAndDescription(enzymesOption.getValue().getName(), enzymesOption.getValue().getDescription()));
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public EnzymeSet getEnzymeSet() {
        // This returns the empty set, so enzyme choice here comes only from the single selected
        // enzyme above.
        return EnzymeSet.EMPTY_SET;
    }

    @Override
    protected CloningTag createTag(AnnotatedPluginDocument document) {
        // Every tag is built with the currently chosen enzyme, so changing the enzyme means
        // rebuilding the tags.
        GoldenGateSequenceWrapper goldenGateSequenceWrapper = new GoldenGateSequenceWrapper(document, getFirstInsertTag().get(0));
        goldenGateSequenceWrapper.setListeners(createRefreshListener(),createUpdateListener());
        return goldenGateSequenceWrapper;
    }

    @Override
    protected void refreshTags() {
        super.refreshTags();
        // Auto-arrange runs only with two or more tags and never while restoring from XML, so
        // saved orderings are kept.
        if(getTags().size() > 1 && !restoringFromXml) {
            updateOptions(false, true);
        }
    }

    public String getOptionsHelp() {
        return "<width=830><b>Overview</b><br>" +
        "Golden Gate is a method to conveniently digest and ligate multiple sequences with the same "+
        "Type IIS enzymes in a single reaction.<br>" +
        "<br><width=830><b>Options</b><br>" +
        "<br>" +
        "<b>Backbone:</b> Use this option to choose a sequence that will serve as the vector in your cloning reaction. "+
        "The <i>Backbone</i> value will always remember the previously used backbone and can be manually changed " +
        "either by using the dropdown to choose from recently used backbones and selected sequences, or " +
        "by selecting a backbone with the <i>Choose...</i> button. If a <i>Backbone</i> is selected it will always " +
        "result in a <i>Circular Product</i>. Nucleotides in the final construct will be numbered beginning with the " +
        "origin of the backbone sequence.<br>" +
        "<br>" +
        "<b>Circular Product:</b> Select this option to create a circular product when no <i>Backbone</i> is specified.<br>" +
        "<br>" +
        "<b>Enzyme:</b> The enzymes can be chosen from any of the commercially available Type II S enzymes that have an effective recognition " +
        "site of at least 4 bases and where the resulting overhang is at least 3 bases on any strand.<br>" +
        "<br>" +
        "<b>Primer Options:</b> Adjust <i>Tm Characteristics</i> which influence creation of primers (where necessary).<br>" +
        "<br>" +
        "<b>Tags:</b> Each sequence, including the backbone, is represented as a sequence tag in the upper construct layout panel, "+
        "in the order in which they will be ligated. You can rearrange inserts by dragging and dropping the sequence tags," +
        " remove them by clicking on the x in the top corner, or add them by using <i>Add Inserts\u2026</i> . " +
        "If you have designated a sequence as the backbone (vector), it will appear in green to the left of any " +
        "other sequences.<br>" +
        "<br>" +
        "Tags show the following information:<br>" +
        "<ul><li><b>Sequence Name</b> (highlighted in blue if reverse complemented)</li>"+
        "<li><b>Used reactions (in order of preference)</b>:</li>" +
        "<ul><li><b>Cut by [enzymes]</b> if the sequence will be cut by two enzymes</li>" +
        "<li><b>Pre-digested</b> if the sequence has existing overhangs on both ends</li>" +
        "<li><b>PCR Product</b> if restriction sites for the chosen enzymes will be " +
        "introduced via PCR and at least one of the primers already annotated on the sequence is used</li>" +
        "<li><b>Full length PCR</b> if newly generated primers will amplify the full sequence and append restriction " +
        "sites at both ends</li>" +
        "<li><b>Overhang</b>, <b>Enzyme</b> or <b>Primer</b> for either side if a mix of either reaction is used</li>" +
        "<li><b>Warnings</b> for sequences in an error state, shown in red. Further information about warnings can be found below the detailed view panel.</li></ul>" +
        "<li><b>Start</b>, <b>end</b> and <b>(length)</b> of the extraction or only the <b>length</b> if the whole sequence is used</li></ul>" +
        "<br>" +
        "Each insert has a small dropdown arrow, by which the sequence can be reverse complemented.<br>" +
        "If primers have to be used to introduce a cut site on that sequence, the available primers as well as the " +
        "options to <i>Design at 5' end</i> or <i>Design at 3' end</i> will be shown in the dropdown. Primer " +
        "design uses non-stringent conditions which may result in poor quality primers - we recommend that you " +
        "check the generated primers before ordering them.<br>" +
        "<br>" +
        "<b>Overhangs:</b> An overhang is shown on one or both sides of the tag. Only one overhang is shown if " +
        "no overhang can or has to be created for the side with the missing overhang. The position (top/bottom) " +
        "of the overhangs is an indication for whether it's a 3' or 5' overhang, the color indicates a valid match / an error state. <br>" +
        "<br>" +
        "Geneious will automatically detect existing overhangs, cut sites and primers on the sequence and choose one " +
        "or a combination of those. For any of these Geneious only accepts cut sites where the recognition site will " +
        "be cut out or primers that point towards each other. If an existing primer is used which includes an existing " +
        "extension that does not match the recognition site for the chosen enzymes, a newly generated extension will " +
        "be appended to the existing one to introduce a valid recognition site.<br>" +
        "If neighbouring sequences do not have existing cut sites or overhangs then enzyme cut sites will be " +
        "introduced through primer extension to cut at the first base of the primer binding site.<br>" +
        "<br>" +
        "<b>Auto-Arrange</b> Geneious will try to identify a unique sorting of the sequences based on " +
        "the available overhangs when the options get loaded or with the button next to <b>Auto-Arrange</b> " +
        "below the insert field.<br>" +
        "<br>" +
        "<b>Save used primers:</b> Save used primers as individual documents.<br>" +
        "<br>" +
        "<b>Save intermediate products:</b> Save PCR products and digested sequences as individual documents.<br>" +
        "<br>" +
        "<b>Save in sub-folder:</b> Create a new sub-folder within the current directory to save result documents "+
        "to. If another folder with the specified name already exists, a new folder with that name and an "+
        "incrementing number will be created.";
    }

}
