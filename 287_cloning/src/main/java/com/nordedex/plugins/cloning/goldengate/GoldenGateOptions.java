package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloning.VectorAndInsertOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;

public class GoldenGateOptions extends CloningOptions {
    private JButton autoArrangeButton;

    static final String TYPE_NAME = "Type IIS Cloning";

    public GoldenGateOptions() throws DocumentOperationException {
        super(new AnnotatedPluginDocument[0], new GoldenGateAssembler(), GoldenGateOptions.class.getName(), true, VectorAndInsertOptions.LayoutType.OLD_LAYOUT);
        countCombinations();
    }

    public GoldenGateOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        super(documents, new GoldenGateAssembler(), GoldenGateOptions.class.getName());
        countCombinations();
    }

    /**
     * Both constructors call this after the superclass has built the options, so the result
     * controls and sub-folder default exist before the tags are refreshed.
     */
    private void countCombinations() {
        setPlaceOptionsOnLeft(true);
        saveResultsAsListOption.setVisible(true);
        separateResultsOption.setVisible(true);
        subFolderNameOption.setValue(TYPE_NAME);
        subFolderNameOption.setDefaultValue(TYPE_NAME);
        refreshTags2();
    }

    @Override
    public String getOperationName() {
        return GoldenGateOperation.getDisplayName();
    }

    @Override
    protected Set<DocumentType<?>> getDocumentTypes() {
        Set<DocumentType<?>> types = new HashSet<>();
        types.add(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE);
        types.add(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);
        return types;
    }

    @Override
    protected DocumentFilter getInputFilter() {
        return new DocumentFilter() {
            @Override
            public boolean accepts(AnnotatedPluginDocument document) {
                // Oligos are rejected first because they also count as nucleotide sequences.
                if(DocumentType.OLIGO_DOC_TYPE.matches(document)) {
                    return false;
                } else if(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE.matches(document) || DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(document)) {
                    // A null document from getDocumentOrNull is passed straight to isValidSequence
                    // in this branch, unlike the list branch below, which checks for null.
                    if(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE.matches(document) && !GoldenGateSequenceWrapper.isValidSequence((NucleotideSequenceDocument) document.getDocumentOrNull())) {
                        return false;
                    } else if(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(document)) {
                        SequenceListDocument document1 = (SequenceListDocument) document.getDocumentOrNull();
                        if(document1 == null) {
                            return false;
                        }

                        // A sequence list is accepted as soon as one of its sequences is valid; an
                        // empty list is rejected.
                        for(NucleotideSequenceDocument nucleotideSequenceDocument : document1.getNucleotideSequences()) {
                            if(GoldenGateSequenceWrapper.isValidSequence(nucleotideSequenceDocument)) {
                                return true;
                            }
                        }
                        return false;
                    }
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    protected List<OptionValue> updateInsertPanel() {
        OptionValue bsa = null;
        List<OptionValue> preferred = new ArrayList<>();
        List<OptionValue> otherEnzs = new ArrayList<>();
        List<String> preferredNames = Arrays.asList("bsmbi", "eco31i", "esp3i", "foki");
        Iterator<?> iterator = EnzymeSet.getAllEnzymes().iterator();

        while(iterator.hasNext()) {
            RestrictionEnzyme enz = (RestrictionEnzyme)iterator.next();
            // An enzyme appears in the list only if it passes all three checks: a single cut
            // outside its site, a recognition length of at least 4, and an overhang wider than 2.
            if (isCutOutsideSite(enz) && hasMinRecognitionLength(enz) && hasSufficientOverhang(enz)) {
                OptionValue ov = new OptionValue(enz.f(), enz.f(), enz.o());
                if (enz.f().equalsIgnoreCase("BsaI")) {
                    bsa = ov;
                } else if (preferredNames.contains(enz.f().toLowerCase())) {
                    preferred.add(ov);
                } else {
                    otherEnzs.add(ov);
                }
            }
        }

        // BsaI must pass the filters, because it is always placed first as the default value; if
        // it is missing, building the panel fails.
        if (bsa == null) {
            throw new IllegalStateException("BsaI not found");
        } else {
            Comparator<OptionValue> c = Comparator.comparing(OptionValue::getName);
            otherEnzs.sort(c);
            preferred.sort(c);
            List<OptionValue> possibleValues = new ArrayList<>();
            possibleValues.add(bsa);
            possibleValues.addAll(preferred);
            // The divider entry is not selectable and separates BsaI and the preferred enzymes
            // from the rest, each group sorted by name.
            possibleValues.add(new OptionValue("divider", "", (String)null, false));
            possibleValues.addAll(otherEnzs);
            return possibleValues;
        }
    }

    @Override
    protected boolean findSelectedTag() {
        return true;
    }

    @Override
    protected boolean getSelectedDocument() {
        return true;
    }

    @Override
    public int getLeftmostTag() {
        OptionValue v = (OptionValue)this.separateResultsOption.getValue();
        // When results are grouped by a chosen document, the tag for that document becomes the
        // leftmost one; if no tag matches, the superclass choice is used.
        if (v != NONE_OPTION_VALUE) {
            for(int i = 0; i < ((List) this.insertTagOption.getValue()).size(); ++i) {
                CloningTag tag = ((List<CloningTag>)this.insertTagOption.getValue()).get(i);
                URNOptionValue urnVal = (URNOptionValue)v;
                if (tag.getDocumentUrn().equals(urnVal.urn)) {
                    return i;
                }
            }
        }

        return super.getLeftmostTag();
    }

    private static boolean isCutOutsideSite(RestrictionEnzyme enzyme) {
        // Enzymes with any number of cut positions other than exactly one are excluded.
        if (enzyme.g() != 1) {
            return false;
        } else {
            CutPosition cutPosition = (CutPosition) enzyme.j().get(0);
            // Both strand positions must lie on the same outer side: both before the site, or both
            // after its end, so that the recognition site is removed by the cut.
            return cutPosition.a < 0 && cutPosition.b < 0 || cutPosition.a > enzyme.d().f() && cutPosition.b > enzyme.d().f();
        }
    }

    private static boolean hasMinRecognitionLength(RestrictionEnzyme enzyme) {
        return enzyme.d().e() >= 4.0D;
    }

    private static boolean hasSufficientOverhang(RestrictionEnzyme enzyme) {
        CutPosition.a cutDirection = enzyme.n().b();
        if (cutDirection == null) {
            return false;
        } else {
            // The sign shows which strand overhangs, so the absolute value is compared: a width of
            // 3 or more passes and 2 fails.
            int overhangWidth = Math.abs(cutDirection.b());
            return overhangWidth > 2;
        }
    }

    protected static boolean autoArrangeEnabled = true;
    private Option autoArrangeComponent;

    @Override
    public void refreshCombinations(boolean shouldShowEnzymeWarnings, boolean dryRun) {
        // Plain tags for real documents are rebuilt as Golden Gate wrappers with the current
        // enzyme, while placeholders and tags that are already wrappers are kept as they are.
        List<CloningTag> inputTags = ((List<CloningTag>) insertTagOption.getValue()).stream()
                .map(tag -> {
                    if(tag instanceof GoldenGateSequenceWrapper) {
                        return tag;
                    }
                    if(!tag.isPlaceholder()) {
                        AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(tag.getDocumentUrn());
                        if(doc != null) {
                            return createTag(doc);
                        }
                    }
                    return tag;
                })
                .collect(Collectors.toList());
        // Tags whose URN no longer resolves to a document are left out of the grouping choices.
        List<AnnotatedPluginDocument> docs = inputTags.stream().map(tag -> DocumentUtilities.getDocumentByURN(tag.getDocumentUrn())).filter(Objects::nonNull).collect(Collectors.toList());
        // The grouping choices are refreshed before the superclass counts combinations, so they
        // match the current tags.
        separateResultsOption.setPossibleValues(createPossibleValues(docs));
        super.refreshCombinations(shouldShowEnzymeWarnings, dryRun);
    }

    @Override
    protected boolean createTagPainter() {
        // The static flag turns auto-arrange off for every instance.
        if(!autoArrangeEnabled) {
            return false;
        }
        // Before the button exists, auto-arrange runs only when the tag order is not yet known and
        // the p.m() check is false.
        if(autoArrangeButton == null) {
            return !tagOrderKnown && !p.m();
        }
        return autoArrangeButton.isEnabled();
    }

    protected JButton getAutoArrangeButton() {
        return autoArrangeButton;
    }

    @Override
    protected void beforeInsertButtonAdded() {
        String tooltip = "Automatically set the order and orientation of inserts based on overhang compatibility";
        autoArrangeButton = new JButton(IconUtilities.getIcons("refresh16.png", "refresh24.png", "refresh32.png").getIcon16());
        autoArrangeButton.setToolTipText(tooltip);
        // Clicking the button triggers a dry-run refresh that reorders the tags without showing
        // enzyme warnings.
        autoArrangeButton.addActionListener(e -> refreshCombinations(false, true));

        // When the p.m() check is true, the button is disabled unless the preference
        // GoldenGate.doAutoArrangeWhenRunningWorkflow is set, which defaults to false.
        autoArrangeButton.setEnabled(!p.m() || UserEditablePreferences.getBooleanSettingIfNotPresent("GoldenGate.doAutoArrangeWhenRunningWorkflow", false));

        // The button is created every time so that createTagPainter can read its state, but it is
        // only shown outside workflows.
        if(!isRunFromWorkflow()) {
            autoArrangeComponent = addCustomComponent(() -> {
                GPanel panel = new GPanel(new BorderLayout(6, 6));
                panel.add(autoArrangeButton, BorderLayout.WEST);
                JLabel label = new JLabel("Auto-Arrange");
                label.setToolTipText(tooltip);
                panel.add(label, BorderLayout.CENTER);
                return panel;
            });
        }
    }

    public void setEnzyme(RestrictionEnzyme enzyme) {
        Options.OptionValue value = new Options.OptionValue(enzyme.f(), enzyme.f(), enzyme.o());
        // Outside tests, an enzyme missing from the list is still set as the value without being
        // added to the choices.
        if(!enzymesOption.getPossibleOptionValues().contains(value) && TestGeneious.isRunningTest()) {
            enzymesOption.getPossibleOptionValues().add(value);
        }
        enzymesOption.setValue(value);
    }

    @Override
    public List<RestrictionEnzyme> getRestrictionEnzymes() {
        try {
            // Only the single selected enzyme is returned, rebuilt from the option's name and
            // description; a lookup failure becomes an unchecked exception.
            return Collections.singletonList(RestrictionEnzyme.a(((OptionValue) enzymesOption.getValue()).getName(),
                    ((OptionValue) enzymesOption.getValue()).getDescription()));
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public EnzymeSet getEnzymeSet() {
        // The enzyme set is always empty, so enzymes come only from getRestrictionEnzymes.
        return EnzymeSet.EMPTY_SET;
    }

    @Override
    protected CloningTag createTag(AnnotatedPluginDocument doc) {
        GoldenGateSequenceWrapper tag = new GoldenGateSequenceWrapper(doc, getRestrictionEnzymes().get(0));
        tag.setListeners(createChangeListener(), createRefreshListener());
        return tag;
    }

    @Override
    public int getCombinationCount() {
        // The count comes from the assembler's most recent run, so it is only current after
        // refreshCombinations has run.
        return ((GoldenGateAssembler) sequenceHelper).getCombinationCount();
    }

    @Override
    protected void refreshTags2() {
        super.refreshTags2();
        // Auto-arrange needs at least two tags and is skipped once the tag order is known.
        if(getTagDocuments().size() > 1 && !tagOrderKnown) {
            refreshCombinations(false, true);
        }
    }

    @Override
    public boolean isBatchSupported() {
        return true;
    }

    @Override
    public String getOptionsHelp() {
        return "<width=830><b>Overview</b><br>" +
                "Golden Gate is a method to conveniently digest and ligate multiple sequences with the same Type IIS enzymes in a single reaction." +
                "<br><br><width=830>" +
                "<b>Options</b><br><br>" +
                "<b>Backbone:</b> Use this option to choose a sequence that will serve as the vector in your cloning reaction. The <i>Backbone</i> value will always remember the previously used backbone and can be manually changed either by using the dropdown to choose from recently used backbones and selected sequences, or by selecting a backbone with the <i>Choose...</i> button. If a <i>Backbone</i> is selected it will always result in a <i>Circular Product</i>. Nucleotides in the final construct will be numbered beginning with the origin of the backbone sequence.<br>" +
                "<br><b>Circular Product:</b> Select this option to create a circular product when no <i>Backbone</i> is specified." +
                "<br><br><b>Enzyme:</b> The enzymes can be chosen from any of the commercially available Type II S enzymes that have an effective recognition site of at least 4 bases and where the resulting overhang is at least 3 bases on any strand.<br>" +
                "<br><b>Primer Options:</b> Adjust <i>Tm Characteristics</i> which influence creation of primers (where necessary).<br>" +
                "<br><b>Tags:</b> Each sequence, including the backbone, is represented as a sequence tag in the " +
                "upper construct layout panel, in the order in which they will be ligated. You can rearrange inserts by " +
                "dragging and dropping the sequence tags, remove them by clicking on the x in the top corner, or " +
                "add them by using <i>Add Inserts\u2026</i> . If you have designated a sequence as the backbone (vector), it will appear in green to the left of any other " +
                "sequences." +
                "<br><br>Tags show the following information:<br>" +
                "<ul>" +
                "<li><b>Sequence Name</b> (highlighted in blue if reverse complemented)</li>" +
                "<li><b>Used reactions (in order of preference)</b>:</li>" +
                "<ul><li><b>Cut by [enzymes]</b> if the sequence will be cut by two enzymes</li>" +
                "<li><b>Pre-digested</b> if the sequence has existing overhangs on both ends</li>" +
                "<li><b>PCR Product</b> if restriction sites for the chosen enzymes will be introduced via PCR and at least one of the primers already annotated on the sequence is used</li>" +
                "<li><b>Full length PCR</b> if newly generated primers will amplify the full sequence and append restriction sites at both ends</li>" +
                "<li><b>Overhang</b>, <b>Enzyme</b> or <b>Primer</b> for either side if a mix of either reaction is used</li>" +
                "<li><b>Warnings</b> for sequences in an error state, shown in red. Further information about warnings can be found below the detailed view panel.</li></ul>" +
                "<li><b>Start</b>, <b>end</b> and <b>(length)</b> of the extraction or only the <b>length</b> if the whole sequence is used</li>" +
                "</ul>" +
                "<br>Each insert has a small dropdown arrow, by which the sequence can be reverse complemented.<br>" +
                "If primers have to be used to introduce a cut site on that sequence, the available primers as well as" +
                " the options to <i>Design at 5' end</i> or <i>Design at 3' end</i> will be shown in the dropdown. Primer design uses" +
                " non-stringent conditions which may result in poor quality primers - we recommend that you check" + " the generated primers before ordering them.<br>" +
                "<br><b>Overhangs:</b> An overhang is shown on one or both sides of the tag. Only one overhang is shown" +
                " if no overhang can or has to be created for the side with the missing overhang. The position (top/bottom) of the overhangs" +
                " is an indication for whether it's a 3' or 5' overhang, the color indicates a valid match / an error state. " +
                "<br><br>Geneious will automatically detect existing overhangs, cut sites and primers on the sequence and choose one or a combination of those." +
                " For any of these Geneious only accepts cut sites where the recognition site will be cut out or primers" +
                " that point towards each other. If an existing primer is used which includes an existing extension that" +
                " does not match the recognition site for the chosen enzymes, a newly generated extension will be appended to the existing" +
                " one to introduce a valid recognition site.<br>" +
                "If neighbouring sequences do not have existing cut sites or overhangs then enzyme cut sites will be" +
                " introduced through primer extension to cut at the first base of the primer binding site.<br>" +
                "<br><b>Auto-Arrange</b> Geneious will try to identify a unique sorting of the sequences based on the available overhangs when the options get loaded" +
                " or with the button next to <b>Auto-Arrange</b> below the insert field.<br>" +
                "<br><b>"+savePrimersOption.getLabel()+":</b>" +
                " Save used primers as individual documents.<br>" +
                "<br><b>"+saveIntermediateProductsOption.getLabel()+":</b>" +
                " Save PCR products and digested sequences as individual documents.<br>" +
                "<br><b>"+saveResultsAsListOption.getLabel()+":</b> Save the results " +
                "in one or more sequence lists instead of as individual sequences. This is especially useful for batch cloning. " +
                "Multiple sequence lists will be created if there are more than "+getBatchSize()+" results. This option will automatically be selected if there are more than 10000 results.<br>" +
                "<br><b>"+saveInSubfolderOption.getLabel()+"</b> Result documents are saved in a new sub-folder within the current directory. " +
                "If another folder with the specified name already exists, a new folder with that name and an incrementing number will be created instead.<br>" +
                "<br><b>"+separateResultsOption.getLabel()+"</b> Groups the results" +
                " by each sequence in the specified list. Enabling this will effectively overwrite the <i>"+saveResultsAsListOption.getLabel()+"</i> option.";
    }
}
