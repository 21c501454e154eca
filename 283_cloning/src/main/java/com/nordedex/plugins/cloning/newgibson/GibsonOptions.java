package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.common.b.a.g;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.TagPanel;
import com.nordedex.plugins.cloning.VectorAndInsertOptions;
import com.nordedex.plugins.cloning.digest.options.CutWithRestrictionEnzymesOptions;
import com.nordedex.plugins.cloning.digest.options.SequenceDigestionOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;
import com.nordedex.plugins.primerDesign.TmOptions;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

/**
 * Gibson Assembly Options.
 */
public class GibsonOptions extends CloningOptions {

    public static final int DEFAULT_OVERHANG_TM = 48;
    public static final int DEFAULT_OVERHANG_LENGTH = 18;

    private IntegerOption overhangTmOption;
    protected IntegerOption overhangLengthOption;
    private CloningOverlapOptions overlapOptions;

    protected ButtonOption linearizeButton;
    protected SequenceDigestionOptions backboneDigestOptions;
    private Option exonucleaseOption;
    protected DigestOptions digestOptions;
    protected PluginDocument digestedBackbone;
    private boolean digestRequested;
    private Option overrideDigestionEnzymesOption;

    public enum Exonuclease {
        FivePrime("5' Exonuclease"),
        ThreePrime("3' Exonuclease"),
        None("No Exonuclease");

        private final String label;

        Exonuclease(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private boolean containsSequenceList = false;

    public GibsonOptions() throws DocumentOperationException {
        this(new AnnotatedPluginDocument[0], true);
    }

    public GibsonOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        this(documents, false);
    }

    protected GibsonOptions(AnnotatedPluginDocument[] documents, boolean workflowCheckbox, VectorAndInsertOptions.LayoutType layoutType) throws DocumentOperationException {
        super(documents, new b(), GibsonOptions.class.getName(), workflowCheckbox, layoutType);
        F.setValue(GibsonOperation.d());
        g_2.a(true);
        // initialize flag for sequence list documents
        containsSequenceList = Arrays.stream(documents)
                .anyMatch(doc -> doc.getDocumentOrNull() instanceof SequenceListDocument);

        // Add change listener to monitor sequence list documents
        c.addChangeListener(() -> {
            containsSequenceList = hasSequenceListDocument();
        });

        c.addChangeListener(this::updateBackboneState);
        d.addChangeListener(() -> {
            containsSequenceList = hasSequenceListDocument();
        });
        E.setVisible(true);
        I.setVisible(true);
        af();
        e();
        final AnnotatedPluginDocument doc = H();
        // A missing backbone counts like a circular one here, so that the Linearize controls start
        // enabled.
        boolean unspecifiedOrCircular = doc == null || ("circular".equals(doc.getFieldValue(DocumentField.TOPOLOGY_FIELD)));
        setBackboneControlsEnabled(unspecifiedOrCircular);
        updateBackboneState();
    }

    public GibsonOptions(AnnotatedPluginDocument[] documents, boolean workflowCheckbox) throws DocumentOperationException {
        this(documents, workflowCheckbox, VectorAndInsertOptions.LayoutType.MODERN_LAYOUT);
    }

    public CutWithRestrictionEnzymesOptions getDigestEnzymeOptions() {
        return backboneDigestOptions.a().get();
    }

    @Override
    public int Z() {
        final Options.OptionValue value = I.getValue();
        if (value != N) {
            for (int i = 0; i < d.getValue().size(); i++) {
                final CloningTag tag = d.getValue().get(i);
                if (tag.aE().equals(((CloningOptions.URNOptionValue) value).a)) {
                    return i;
                }
            }
        }

        return super.Z();
    }

    @Override
    protected void w() {

        overrideDigestionEnzymesOption = addStringOption("overrideDigestionEnzymes", "", "", "");
        overrideDigestionEnzymesOption.setDescription("The enzyme(s) that will be used to digest the circular backbone delimited by '|' in case there is more than one.");
        overrideDigestionEnzymesOption.setHidden();

        addLabel("", true, false).setFillHorizontalSpace(false);

        linearizeButton = addButtonOption("digestBackboneButton", "", "Linearize...");
        linearizeButton.setSpanningComponent(true);
        linearizeButton.setVisible(true);

        CutWithRestrictionEnzymesOptions cutWithRestrictionEnzymesOptions = new CutWithRestrictionEnzymesOptions(this.getClass());
        backboneDigestOptions = new SequenceDigestionOptions.a()
                .a(cutWithRestrictionEnzymesOptions)
                .a();
        addChildOptions("digestBackboneOptions", "", "", backboneDigestOptions);
        backboneDigestOptions.setVisible(false);

        linearizeButton.addActionListener(createLinearizeListener());

    }


    @Override
    protected JComponent p() {
        return linearizeButton.getComponent();
    }

    @Override
    protected void v() {

        super.v();

        // When the insertion mode changes after a digest, the tags are rebuilt from the cached
        // digest. They are not rebuilt before any digest has been done.
        j.addChangeListener(() -> {
            if (digestedBackbone == null) {
                return;
            }
            AnnotatedPluginDocument doc = H();
            if (a()) {
                buildTagsFromBackbone(digestedBackbone, doc, backboneDigestOptions.e());
            } else if (b()) {
                 buildTagsFromInsert(doc, digestedBackbone, backboneDigestOptions.e());
            }
        });

    }


    @Override
    protected JComponent q() {
        return k.getPanel();
    }

    @Override
    protected Options ai() {

        overlapOptions = new CloningOverlapOptions(getClass(), av());
        addCollapsibleChildOptions("overlapsCollapsibleOptions", "Overlaps", "Settings to define various aspect of the overlaps between two sequences", overlapOptions, true, false);
        return overlapOptions;

    }

    public void setOverlapSynthesis(boolean shouldSynthesize) {
        overlapOptions.setSynthesizingInserts(shouldSynthesize);
    }

    public boolean isSynthesizingOverlaps() {
        return overlapOptions.isSynthesizingInserts();
    }

    /**
     * Synthesizing the overlaps turns off the superclass behaviour behind al().
     */
    @Override
    public boolean al() {
        return super.al() && !isSynthesizingOverlaps();
    }

    public void addExonucleaseOption() {
        exonucleaseOption = addHelpButtonOption("Exonuclease Activity", getExonucleaseHelp());
        G.addLayoutDependent(exonucleaseOption);
    }

    @Override
    protected void m() {
        super.m();
        addExonucleaseOption();
    }

    @Override
    protected JComponent am() {
        if (exonucleaseOption != null) {
            return exonucleaseOption.getComponent();
        } else {
            return null;
        }
    }

    private boolean hasSequenceListDocument() {
        final AnnotatedPluginDocument backbone = H();
        final List<AnnotatedPluginDocument> inserts = M();

        boolean backboneIsSeqList = backbone != null && backbone.getDocumentOrNull() instanceof SequenceListDocument;
        boolean insertsContainSeqList = !inserts.isEmpty() &&
                inserts.stream().anyMatch(doc -> doc != null && doc.getDocumentOrNull() instanceof SequenceListDocument);

        return backboneIsSeqList || insertsContainSeqList;
    }

    /**
     * While i is set, tags that are not yet wrappers and not flagged by aH are rebuilt through
     * a(doc), so they pick up the current overlap settings. i is cleared during the rebuild, which
     * stops d(tags)/f(tags) from running this again. Tags whose URN no longer resolves are kept
     * unchanged.
     */
    @Override
    public void a(boolean inMainPanel, boolean isEnabled) {
        if (i) {
            i = false;
            List<CloningTag> tags = d.getValue().stream().map(tag -> {
                        if (tag instanceof GibsonSequenceListWrapper) {
                            return tag;
                        } else if (!tag.aH()) {
                            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(tag.aE());
                            return doc != null ? a(doc) : tag;
                        } else {
                            return tag;
                        }
                    })
                    .collect(Collectors.toList());
            d(tags);
            f(tags);
            i = true;
        }
        // The superclass update touches Swing, so it runs on the UI thread.
        ThreadUtilities.invokeNowOrWait(() -> super.a(inMainPanel, isEnabled));
    }

    @Override
    public String l() {
        return GibsonOperation.d();
    }

    @Override
    protected java.util.List<OptionValue> V() {
        java.util.List<OptionValue> list = new ArrayList<>();
        for (Exonuclease exonuclease : Exonuclease.values()) {
            list.add(new OptionValue(exonuclease.name(), exonuclease.label));
        }
        return list;
    }

    @Override
    protected boolean W() {
        return true;
    }

    @Override
    protected boolean X() {
        return true;
    }

    @Override
    protected boolean S() {
        return false;
    }

    @Override
    protected boolean Y() {
        return true;
    }

    /**
     * Every tag is built as a GibsonSequenceListWrapper with the current overlap length, Tm, Tm
     * options, exonuclease and synthesis mode. The casts in the tag builders rely on this.
     */
    @Override
    protected CloningTag a(AnnotatedPluginDocument doc) {
        GibsonSequenceListWrapper tag =  new GibsonSequenceListWrapper(doc, getMinimumOverhangLength(), getMinimumOverhangTm(), av(), getExonuclease(), isSynthesizingOverlaps());
        tag.a(ao(), at());
        return tag;
    }

    @Override
    protected String h() {
        return "Gibson cloning currently only supports a single circular nucleotide sequence which can be used as the backbone, and multiple linear nucleotide insert sequences.";
    }

    @Override
    protected String k() {
        return "Backbone(s) into which to insert the sequence(s). Select 'None' to create a linear product.";
    }

    @Override
    protected boolean A() {
        return true;
    }

    /**
     * Filter for documents that can be inserts: linear nucleotide sequences, or lists with no
     * circular member. Oligos are rejected, and so are lists whose document cannot be loaded.
     */
    @Override
    protected DocumentFilter B() {
        return new DocumentFilter() {
            @Override
            public boolean accepts(AnnotatedPluginDocument document) {

                if(DocumentType.OLIGO_DOC_TYPE.matches(document)
                        || (!DocumentType.NUCLEOTIDE_SEQUENCE_TYPE.matches(document) && !DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(document))){
                    return false;
                }
                Object topology = document.getFieldValue(DocumentField.TOPOLOGY_FIELD);
                if("circular".equals(topology)) {
                    return false;
                }
                if(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(document)) {
                    final SequenceListDocument seqList = (SequenceListDocument) document.getDocumentOrNull();
                    if(seqList == null) {
                        return false;
                    }

                    for(NucleotideSequenceDocument sequence : seqList.getNucleotideSequences()) {
                        if(sequence.isCircular()) {
                            return false;
                        }
                    }
                }
                return true;

            }
        };
    }


    @Override
    protected String C() {
        return "linear sequences";
    }

    @Override
    protected java.util.Set<DocumentType<?>> g() {
        java.util.Set<DocumentType<?>> returnVal = new HashSet<>();
        returnVal.add(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE);
        returnVal.add(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);

        return returnVal;
    }

    @Override
    protected boolean z() {
        return true;
    }

    /**
     * Rejects a selection that has more than one circular nucleotide sequence. A null array counts
     * as valid.
     */
    @Override
    protected boolean b(AnnotatedPluginDocument[] insertDocs) {
        if(insertDocs == null)
            return true;
        int numCircular = 0;
        for(AnnotatedPluginDocument doc : insertDocs) {
            if(NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass()) && "circular".equals(doc.getFieldValue(DocumentField.TOPOLOGY_FIELD))) {
                numCircular++;
            }
        }
        return numCircular <= 1;
    }

    /**
     * Like the insert filter, except that a single circular sequence is accepted. Lists still must
     * not contain circular members.
     */
    @Override
    protected DocumentFilter f() {
        return new DocumentFilter() {
            @Override
            public boolean accepts(AnnotatedPluginDocument document) {

                if(DocumentType.OLIGO_DOC_TYPE.matches(document) || (!DocumentType.NUCLEOTIDE_SEQUENCE_TYPE.matches(document) && !DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(document))){
                    return false;
                }
                if(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(document)) {
                    final SequenceListDocument seqList = (SequenceListDocument) document.getDocumentOrNull();
                    if(seqList == null) {
                        return false;
                    }

                    for(NucleotideSequenceDocument sequence : seqList.getNucleotideSequences()) {
                        if(sequence.isCircular()) {
                            return false;
                        }
                    }
                }
                return true;
            }
        };
    }


    @Override
    protected String an() {
        return "Exonuclease:";
    }

    @Override
    protected Options a_() {

        Options options = new Options(this.getClass());
        // Allowed range is 2-99 bp. The description says inserts get half of this length and
        // insert-backbone joins get the full length, e.g. 18 gives 9 bp per insert side.
        overhangLengthOption = options.addIntegerOption("minimumOverhangLength", "Min Overlap Length: ", GibsonOptions.DEFAULT_OVERHANG_LENGTH, 2, 99);
        overhangLengthOption.setUnits("bp");
        overhangLengthOption.setDescription("<html>Minimum length of complementary overlaps between two sequences after exonuclease digestion." +
                "<br>The extension length between inserts will be half of this value, between insert and backbone it will be the full length.</html>");

        overhangTmOption = options.addIntegerOption("minimumOverhangTm", "Min Overlap Tm: ", GibsonOptions.DEFAULT_OVERHANG_TM, 0, 99);
        overhangTmOption.setDescription("<html>Minimum annealing temperature that the final overlap between two sequences should have." +
                "<br>Calculated using the <i>Tm Calculation</i> formula specified in the Design Extension Primer Options.</html>");
        overhangTmOption.setUnits("°C");

        return options;
    }

    @Override
    protected org.virion.jam.util.SimpleListener ao() {
        return () -> a(true, false);
    }

    @Override
    public List<RestrictionEnzyme> ab() {
        return null;
    }

    @Override
    public EnzymeSet ac() {
        return null;
    }

    public Exonuclease getExonuclease() {
        // Relies on every value of G having a name that matches an Exonuclease constant, as
        // created in V(). Any other name makes valueOf throw.
        return Exonuclease.valueOf(((OptionValue)G.getValue()).getName());
    }
    public void setExonuclease(Exonuclease exo) {
        G.setValue(new OptionValue(exo.name(), exo.label));
    }

    /**
     * Returns false for anything that is not a nucleotide sequence. Throws for a circular sequence
     * in the GUI, and for any "overhang" annotation that does not have exactly one forward or
     * reverse interval.
     */
    @Override
    protected boolean a(PluginDocument insertDoc, AnnotatedPluginDocument backboneDoc) throws DocumentOperationException {
        String backboneName = backboneDoc != null ? " in " + backboneDoc.getName() : "";
        if (!(insertDoc instanceof NucleotideSequenceDocument)) {
            return false;
        } else {
            NucleotideSequenceDocument seq = (NucleotideSequenceDocument) insertDoc;
            if (seq.isCircular() && !Geneious.isHeadless()) {
                throw new DocumentOperationException("Backbone must be linear. Please use the 'Linearize' button at the top.");
            }
            List<SequenceAnnotation> overhangs = SequenceUtilities.getAnnotationsOfType(seq, "overhang", true);
            for (SequenceAnnotation overhang : overhangs) {
                if (overhang.getNumberOfIntervals() != 1) {
                    throw new DocumentOperationException("The sequence " + seq.getName() + " has an overhang annotation with multiple intervals. " +
                            "Please adjust the overhang so that it only has one interval or remove the annotation.");
                }
                SequenceAnnotationInterval.Direction dir = overhang.getInterval().getDirection();
                if(dir == SequenceAnnotationInterval.Direction.none || dir == SequenceAnnotationInterval.Direction.bothWays) {
                    throw new DocumentOperationException("Invalid overhang on sequence " + seq.getName() + ". The overhang needs to be in either forward or reverse direction.");
                }
            }
        }
        return true;
    }

    public int getMinimumOverhangTm() {
        return (Integer)overhangTmOption.getValue();
    }

    public int getMinimumOverhangLength() {
        return (Integer)overhangLengthOption.getValue();
    }

    public void setMinimumOverhangLength(int minimumOverhangLength) {
        overhangLengthOption.setValue(minimumOverhangLength);
    }

    public void setMinimumOverhangTm(int minimumOverhangTm) {
        overhangTmOption.setValue(minimumOverhangTm);
    }

    @Override
    public boolean ag() {
        return true;
    }

    @Override
    protected boolean ah() {
        return true;
    }

    private String getExonucleaseHelp() {
        return "The exonuclease activity defines which strand (if any) gets digested to expose complementary overlaps:" +
                "<br><br><b>5' exonuclease: Gibson & GeneArt® Seamless Cloning</b><br>The enzyme digests bases from the 5' end to expose complementary overlaps. " +
                "GeneArt® Seamless Cloning recommends a 15bp overlap, while to perform a Gibson assembly a longer overlap of 25 to 40 bp is used in many protocols." +
                "<br><br><b>3' exonuclease: SLIC & In-Fusion® Cloning</b><br>The enzyme digests bases from the 3' end to expose complementary overlaps. " +
                "A 15 bp overlap is recommended for In-Fusion® Cloning, while SLIC is recommended to be performed with a 25 bp overlap." +
                "<br><br><b>None: CPEC & SLiCE</b><br>These two methods don't use a specific exonuclease. Instead, CPEC amplifies the whole strand with a Polymerase, " +
                "and SLiCE uses a cell extract to recombine DNA molecules using short-end homologies.";
    }

    public String getOverviewHelp(){
        return 	"<width=830><b>Overview</b><br>" +
                "Homology Cloning is a method for seamless ligation of multiple sequences in a single reaction, without the need for restriction sites.<br><br>"+
                "The Homology Cloning operation allows you to simulate cloning reactions that use an exonuclease to generate overlapping fragments for ligation, including Gibson Assembly, "+
                "GeneArt® Seamless Cloning (5’ exonuclease), SLIC and In-Fusion® Cloning (3’ exonuclease). It can also be used to simulate cloning operations that do not use exonuclease such as CPEC and SLiCE.<br><br>";
    }
    public String getOptionsHelp() {
        return getOverviewHelp()+
                "<b>Batch cloning</b> with alternate sequences can be performed, using sequence lists. Each of the individual nucleotide sequences in a list will be inserted into a " +
                "separate product at the same insert position.<br><br>"+
                "<width=830><b>Options</b><br><br>" +
                "<b>Backbone:</b> Use this option to choose a sequence that will serve as the vector in your cloning reaction. The <i>Backbone</i> value will always remember the previously used backbone " +
                "and can be manually changed either by using the dropdown to choose from recently used backbones and selected sequences, or by selecting a backbone with the <i>Choose...</i> button. " +
                "If a <i>Backbone</i> is selected it will always result in a <i>Circular Product</i>. Nucleotides in the final construct will be numbered beginning with the origin of the backbone sequence.<br><br>" +
                "<b>Circular Product:</b> Select this option to create a circular product when no <i>Backbone</i> is specified." +
                (G.isVisible() ? "<br><br><b>Exonuclease:</b> The exonuclease activity defines which strand (if any) gets digested to expose complementary overlaps. " +
                        "You can select to run the reaction using a 3’ or 5’ exonuclease, or no exonuclease. Refer to the <i>Exonuclease Activity</i> help for more information." : "") +
                "<br><br><b>Overlaps:</b> Adjust parameters that influence creation of overlaps, such as whether to create them using PCR or by sequence synthesis, and setting <i>Min overlap Length</i>, <i>Min Overhang Tm</i> and <i>Tm Options</i>." +
                "<br><br>If " + overlapOptions.designPrimersValue.getLabel() +" is selected, Geneious will automatically design primers for "+ l() +" at the sequence ends. " +
                "Primer design uses non-stringent conditions which may result in poor quality primers - we recommend that you check the generated primers before ordering them.<br><br>" +
                "<b>Tags:</b> Each sequence or sequence list (shown in gold), including the backbone, is represented as a sequence tag in the upper construct layout panel, in the order in which they will be ligated. " +
                "You can rearrange inserts by dragging and dropping the sequence tags, remove them by clicking on the x in the top corner, or add them by using <i>Add Inserts…</i> . " +
                "If you have designated a sequence as the backbone (vector), it will appear in green to the left of any other sequences.<br><br>" +
                "Tags show the following information:<br>" +
                "<ul><li><b>Sequence Name</b> (highlighted in blue if reverse complemented)" +
                "</li><li><b>" + GibsonOperation.c()+"</b>" +
                "</li><li><b>Length</b> of the extraction, or <b>Number of sequences</b> for sequence lists" +
                "</li><li><b>Warnings</b> for sequences in an error state, shown in red. Further information about warnings can be found below the detailed view panel.</li></ul>" +
                "<br><b>"+B.getLabel()+":</b> Save used primers as individual documents. " +
                "For batch cloning reactions, primers for each ligation product will be saved in a sequence list.<br><br>"+
                "<b>"+C.getLabel()+":</b> Save PCR or synthetic products and digested sequences as individual documents.<br><br>"+
                "<b>"+E.getLabel()+":</b> Save the results in one or more sequence lists instead of as individual sequences. This is especially useful for batch cloning. " +
                "Multiple sequence lists will be created if there are more than "+ax()+" results. This option will automatically be selected if there are more than 10000 results.<br><br>" +
                "<b>"+D.getLabel()+"</b> Result documents are saved in a new sub-folder within the current directory. If another folder with the specified name already exists, a new folder with " +
                "that name and an incrementing number will be created instead."+
                "<br><br>" +
                "<b>"+I.getLabel()+"</b> Groups the results by each sequence in the specified list. " +
                "Enabling this will effectively overwrite the <i>"+E.getLabel()+"</i> option.";

    }

    private ActionListener createLinearizeListener() {
        return new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                backboneDigestOptions.setVisible(true);
                // Returns when the dialog is cancelled, so nothing is digested.
                if (!Dialogs.showOptionsDialog(backboneDigestOptions, "Linearize", true)) {
                    return;
                }
                g.a("gcDigestionClicked");

                try {
                    a(List.of(backboneDigestOptions.e()), true);
                } catch ( DocumentOperationException ex) {
                    // The checked exception is rethrown unchecked because actionPerformed cannot
                    // declare it.
                    throw new RuntimeException(ex);
                }
            }
        };
    }

    /**
     * Runs the restriction digest on the backbone and turns the first result document into cloning
     * tags. The tags follow the backbone when the backbone is the digested document (a()), or
     * follow the inserts otherwise (b()). Returns an empty list when the digest produces nothing.
     * In headless mode a digest failure is rethrown; in the GUI it is shown in a dialog and an
     * empty list is returned.
     */
    @Override
    protected List<CloningTag> a(List<AnnotatedPluginDocument> backboneDoc, boolean isAutoSelected) throws DocumentOperationException {
        // The caller's flag is stored in digestRequested, which is read later by
        // configureDigestOptions and the tag builders. It must be set before
        // configureDigestOptions runs.
        digestRequested = isAutoSelected;
        g_2.b(isAutoSelected);
        DocumentOperation operation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.restrictionAnalysis.DigestOperation");
        List<CloningTag> tags = Collections.emptyList();

        try {
            digestOptions = (DigestOptions) operation.getOptions(backboneDoc);
            configureDigestOptions(digestOptions);
            List<AnnotatedPluginDocument> docs = operation.performOperation(backboneDoc, ProgressListener.EMPTY, digestOptions);
            if (docs == null || docs.isEmpty() || docs.get(0) == null) {
                return Collections.emptyList();
            }
            // Only the first result document is kept. It is reused by the listener on j to rebuild
            // the tags when the insertion mode changes.
            digestedBackbone = docs.get(0).getDocument();
            final AnnotatedPluginDocument doc = H();
            if (a()) {
                tags = buildTagsFromBackbone(digestedBackbone, doc, backboneDoc.get(0));
            }
            else if (b()) {
                tags = buildTagsFromInsert(doc, digestedBackbone, backboneDoc.get(0));
            }
        } catch (DocumentOperationException e) {
            if (Geneious.isHeadless()) {
                throw e;
            }
            Dialogs.showMessageDialog(e.getMessage(), "Digestion failed");
        }
        return tags;
    }


    /**
     * Returns the interval of the original circular sequence that a digested fragment came from,
     * using its "extracted region" annotation. Returns null when no annotation matches, and a
     * caller then leaves the tag's range unset. Throws IllegalStateException if the source
     * document cannot be loaded, and NumberFormatException if the length qualifier is not an
     * integer.
     */
    private SequenceAnnotationInterval findExtractedInterval(NucleotideSequenceDocument sequenceInList, AnnotatedPluginDocument extractedSequenceDoc) {
        SequenceDocument extractedSequenceDocument = (SequenceDocument)extractedSequenceDoc.getDocumentOrThrow(IllegalStateException.class);
        int originalSequenceLength = extractedSequenceDocument.getSequenceLength();
        String originalSequenceName = "Extracted region from " + extractedSequenceDocument.getName();
        Function<SequenceAnnotation, Optional<SequenceAnnotationInterval>> predicate = (annotation) -> {
            if (annotation.getName().equals(originalSequenceName) &&
                    Objects.equals(annotation.getType(), "extracted region") &&
                    annotation.getQualifierValue("Original Circular Sequence Length") != null &&
                    Integer.parseInt(annotation.getQualifierValue("Original Circular Sequence Length")) == originalSequenceLength &&
                    annotation.getQualifierValue("Extracted interval") != null) {
                return Optional.of(new SequenceAnnotationInterval(annotation.getQualifierValue("Extracted interval")));
            } else {
                return Optional.empty();
            }

        };
        // no interval when the original document itself carries a matching extracted region annotation

        if (extractedSequenceDocument.getSequenceAnnotations().stream().map(predicate).anyMatch(Optional::isPresent)) {
            return null;
        }
        // Only annotations whose name, type, original-length qualifier and interval qualifier all
        // match the source document are used. Overlapping matches are merged before the
        // origin-wrap check.
        List<SequenceAnnotationInterval> intervals = new ArrayList<>(SequenceAnnotationInterval.merge(sequenceInList.getSequenceAnnotations().stream().map(predicate)
                .filter(Optional::isPresent).map(Optional::get).toList(), true));
        if (intervals.isEmpty()) {
            return null;
        }
        SequenceAnnotationInterval startJunction = null;
        SequenceAnnotationInterval endJunction = null;
        for (SequenceAnnotationInterval interval : intervals) {
            // The interval starting at base 1 is the end of a wrapped region, and the one ending
            // at the last base is its start. That is why the names look swapped.
            if (interval.getFrom() == 1) { // find the region overlapping the start
                endJunction = interval;
            }
            if (interval.getTo() == originalSequenceLength) {
                startJunction = interval;
            }
        }
        // An extracted region that wraps the origin of a circular sequence can appear as two
        // intervals, one ending at the last base and one starting at base 1. They are joined into
        // a single interval running from the start of the tail piece to the end of the head piece.
        // For example, with a length of 5000, intervals 4801-5000 and 1-200 become 4801-200.
        if (startJunction != null && endJunction != null && startJunction != endJunction) {
            intervals.remove(startJunction);
            intervals.remove(endJunction);
            intervals.add(new SequenceAnnotationInterval(startJunction.getFrom(), endJunction.getTo()));
        }
        // When more than one interval is left, the first one in list order is returned.
        return intervals.getFirst();
    }


    /**
     * Wraps each digested sequence, or the single sequence, in a tag numbered from 1, linked to
     * the original backbone URN and to its extracted interval. The first wrapper becomes the tag
     * that its documents are created for. The returned list holds only the new tags, while the
     * existing tags from c(backboneDoc) are appended after them when the tag list is replaced.
     */
    private List<CloningTag> buildTagsFromInsert(AnnotatedPluginDocument backboneDoc, PluginDocument decorationList, AnnotatedPluginDocument originalDoc) {
        List<CloningTag> list = c(backboneDoc);
        List<CloningTag> sequenceListsToAdd = new ArrayList<>();
        GibsonSequenceListWrapper wrapperToCreateDocFor = null;
        ArrayList<AnnotatedPluginDocument> documentsNeeded = new ArrayList<>();
        List<CloningTag> inserts = new ArrayList<>();
        int sequenceNumber = 1;

        if (decorationList instanceof SequenceListDocument) {
            final Iterable<NucleotideSequenceDocument> nucleotideSequences = ((SequenceListDocument) decorationList).getNucleotideSequences();
            for (NucleotideSequenceDocument sequence : nucleotideSequences) {
                AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                SequenceAnnotationInterval extractedInterval = findExtractedInterval(sequence, originalDoc);

                GibsonSequenceListWrapper annotatedTag = (GibsonSequenceListWrapper)a(annotatedPluginDocument);
                annotatedTag.b(originalDoc.getURN());
                annotatedTag.a(sequenceNumber++);
                if (extractedInterval != null) {
                    annotatedTag.a(extractedInterval.getFrom(), extractedInterval.getTo());
                }
                inserts.add(annotatedTag);
                if (wrapperToCreateDocFor == null) {
                    wrapperToCreateDocFor = annotatedTag;
                }
                addTagAndDocument(annotatedTag, sequenceListsToAdd, annotatedPluginDocument, documentsNeeded);
            }
        } else if (decorationList instanceof NucleotideSequenceDocument) {
            NucleotideSequenceDocument seq = (NucleotideSequenceDocument)decorationList;
            SequenceAnnotationInterval extractedInterval = findExtractedInterval(seq, originalDoc);
            AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(seq);
            GibsonSequenceListWrapper annotatedTag = (GibsonSequenceListWrapper) a(annotatedPluginDocument);
            annotatedTag.b(originalDoc.getURN());
            annotatedTag.a(sequenceNumber);
            if (extractedInterval != null) {
                annotatedTag.a(extractedInterval.getFrom(), extractedInterval.getTo());
            }
            inserts.add(annotatedTag);
            wrapperToCreateDocFor = annotatedTag;
            addTagAndDocument(annotatedTag, sequenceListsToAdd, annotatedPluginDocument, documentsNeeded);
        }
        sequenceListsToAdd.addAll(list);
        // The tag list and selection are replaced only when a digest was requested explicitly.
        // Otherwise the tags are only returned.
        if (digestRequested) {
            addTagWithDocuments(sequenceListsToAdd, wrapperToCreateDocFor, p_2, documentsNeeded);
        }
        return inserts;
    }

    /**
     * Uses the longest digested fragment as the backbone tag. Returns an empty list if the digest
     * result is neither a sequence nor a sequence list.
     */
    private List<CloningTag> buildTagsFromBackbone(PluginDocument backboneDoc, AnnotatedPluginDocument insertDoc, AnnotatedPluginDocument originalDoc) {
        List<CloningTag> list = c(insertDoc);
        NucleotideSequenceDocument longestSequence = findLongestSequence(backboneDoc);
        if (longestSequence == null) {
            return Collections.emptyList();
        }
        SequenceAnnotationInterval extractedInterval = findExtractedInterval(longestSequence, originalDoc);
        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(longestSequence);
        GibsonSequenceListWrapper wrapper = (GibsonSequenceListWrapper)a(annotatedPluginDocument);
        wrapper.b(originalDoc.getURN());
        wrapper.a(getFragmentNumber(annotatedPluginDocument.getName()));
        if (extractedInterval != null) {
            wrapper.a(extractedInterval.getFrom(), extractedInterval.getTo());
        }
        ArrayList<AnnotatedPluginDocument> documentsNeeded = new ArrayList<>();
        addTagAndDocument(wrapper, list, annotatedPluginDocument, documentsNeeded);
        if (digestRequested) {
            addTagWithDocuments(list, wrapper, new DocumentSelectionOption.FolderOrDocuments(annotatedPluginDocument), documentsNeeded);
        }
        return List.of(wrapper);
    }

    /**
     * Finds the longest sequence in a PluginDocument, handling both single sequences and sequence lists.
     *
     * <p>For a SequenceListDocument the NucleotideSequenceDocument with the maximum sequence length is selected.
     * A NucleotideSequenceDocument is returned as-is. Any other document gives null.</p>
     *
     * @param document1 the PluginDocument to search, can be a SequenceListDocument or NucleotideSequenceDocument
     * @return the longest NucleotideSequenceDocument found, or null if the input is of another type
     */
    @Nullable
    protected static NucleotideSequenceDocument findLongestSequence(PluginDocument document1) {
        NucleotideSequenceDocument seq1 = null;
        if (document1 instanceof SequenceListDocument) {
            // The list is assumed to hold at least one nucleotide sequence. An empty list makes
            // get() throw NoSuchElementException rather than return null. Ties on length keep
            // whichever element max picks.
            seq1 = ((SequenceListDocument) document1).getNucleotideSequences().stream()
                    .max(Comparator.comparing(NucleotideSequenceDocument::getSequenceLength)).stream().findFirst().get();
        } else if (document1 instanceof NucleotideSequenceDocument) {
            seq1 = (NucleotideSequenceDocument) document1;
        }
        return seq1;
    }

    /**
     * Replaces the tag list, sets the given wrapper through d.c, changes the backbone selection,
     * and puts the new documents at the front of a_3 so that they come before any documents
     * already there.
     */
    private void addTagWithDocuments(List<CloningTag> sequenceListsToAdd, CloningTag wrapperToCreateDocFor, DocumentSelectionOption.FolderOrDocuments tagsToRemove, ArrayList<AnnotatedPluginDocument> documentsNeeded) {
        d(sequenceListsToAdd);
        d.c(wrapperToCreateDocFor);
        c.setValue(tagsToRemove);
        a_3.addAll(0, documentsNeeded);
    }

    /**
     * Marks the tag with g(true) and records the tag and its document in matching positions of the
     * two lists.
     */
    private static void addTagAndDocument(CloningTag annotatedTag, List<CloningTag> sequenceListsToAdd, AnnotatedPluginDocument annotatedPluginDocument, ArrayList<AnnotatedPluginDocument> documentsNeeded) {
        annotatedTag.g(true);
        sequenceListsToAdd.add(annotatedTag);
        documentsNeeded.add(annotatedPluginDocument);
    }

    /**
     * Test runs always digest with a fixed enzyme. Headless runs must name enzymes in
     * overrideDigestionEnzymes, separated by '|'. Each name is checked, and names that do not cut
     * the backbone are dropped. The GUI takes its enzymes from the Linearize dialog.
     */
    protected void configureDigestOptions(DigestOptions options) throws DocumentOperationException {
        if (TestGeneious.isRunningTest()) {
            configureDefaultDigest(options);
            return;
        }
        List<String> enzymeNames = new ArrayList<>();
        if (Geneious.isHeadless()) {
            String overrideEnzymes = getOverrideEnzymesOption().getValueAsString();
            // In headless mode there is no dialog to pick enzymes from, so a blank override value
            // stops the operation instead of digesting with nothing.
            if (overrideEnzymes.isBlank()) {
                throw new DocumentOperationException("Backbone needs to be digested but no enzymes were specified. Please set an overrideDigestionEnzymes value.");
            }
            String[] split = overrideEnzymes.split("\\|");
            enzymeNames = new ArrayList<>(Arrays.asList(split));
            validateEnzymeNames(enzymeNames);
            validateOverrideEnzymes(backboneDigestOptions.e(), enzymeNames);
        }

        // The list is copied into a final local variable because the lambda below can only capture
        // an effectively final variable.
        List<String> finalEnzymeNames = enzymeNames;
        // The digest options are changed on the UI thread because they back Swing components.
        ThreadUtilities.invokeNowOrWait(() -> {
            options.a(false);
            if (digestRequested) {
                options.a(backboneDigestOptions.a().orElseThrow().c());
            } else {
                if (Geneious.isHeadless()) {
                    options.a(CutWithRestrictionEnzymesOptions.a(String.join("|", finalEnzymeNames), "|"));
                } else {
                    options.a(backboneDigestOptions.a().orElseThrow().a());
                }
            }
            options.c(false);
            options.b(true);
            // Turns off all hitter, cutter and palindrome filters, so the chosen enzymes are not
            // filtered further.
            options.getOption("doRestrictHitters").setValueFromString(Boolean.FALSE.toString());
            options.getOption("doRestrictCutters").setValueFromString(Boolean.FALSE.toString());
            options.getOption("doRestrictPalindromes").setValueFromString(Boolean.FALSE.toString());

        });
    }

    /**
     * Removes from enzymeNames, in place, every enzyme that does not cut the backbone. This
     * changes the caller's list. Throws if none are left, and only logs a warning when some, but
     * not all, were dropped.
     */
    private void validateOverrideEnzymes(AnnotatedPluginDocument doc, List<String> enzymeNames) throws DocumentOperationException {
        List<String> offendingEnzymeNames = new ArrayList<>();
        List<String> enzymeNamesThatCut = com.nordedex.plugins.cloning.digest.a.a(doc, enzymeNames);
        enzymeNames.forEach(overridenEnzyme -> {
            if (!enzymeNamesThatCut.contains(overridenEnzyme)) {
                offendingEnzymeNames.add(overridenEnzyme);
            }
        });
        enzymeNames.removeAll(offendingEnzymeNames);
        if (enzymeNames.isEmpty()) {
            throw new DocumentOperationException("Backbone cannot be linearized by any of the specified digestion enzymes.");
        } else if (!offendingEnzymeNames.isEmpty()) {
            Logs.warning("Some of the specified enzymes cannot digest the backbone sequence: " + String.join("|", offendingEnzymeNames) + ". " +
                    "Digestion will proceed with the cutting enzymes only: " + String.join("|", enzymeNames));
        }
    }

    @Nonnull
    private static void validateEnzymeNames(List<String> enzymeNames) throws DocumentOperationException {
        List<String> enzymeNamesNotMatched = new ArrayList<>();
        for (String enzName : enzymeNames) {
            RestrictionEnzyme enzyme = EnzymeSet.getEnzymeByName(enzName);
            if (enzyme == null) {
                enzymeNamesNotMatched.add(enzName);
            }
        }
        if (!enzymeNamesNotMatched.isEmpty()) {
            throw new DocumentOperationException("Enzymes with the names " + String.join("|", enzymeNamesNotMatched) + " are not recognized. " +
                    "Please specify different enzymes to use for digestion.");
        }
    }

    /**
     * Digest set-up used under tests, with BfuCI as the only enzyme.
     */
    private static void configureDefaultDigest(DigestOptions options) {
        options.a(false);
        java.util.List<RestrictionEnzyme> enzymesList = new ArrayList<>();
        final RestrictionEnzyme bfuci = EnzymeSet.getEnzymeByName("BfuCI");
        enzymesList.add(bfuci);
        EnzymeSet enzymes = new EnzymeSet("cutWithRestrictionEnzymeSelected", enzymesList);
        ThreadUtilities.invokeNowOrWait(() -> {
            options.a(enzymes);
        });
        options.c(false);
        options.b(true);
        options.getOption("doRestrictHitters").setValueFromString(Boolean.FALSE.toString());
        options.getOption("doRestrictCutters").setValueFromString(Boolean.FALSE.toString());
        options.getOption("doRestrictPalindromes").setValueFromString(Boolean.FALSE.toString());
    }

    /**
     * A circular backbone enables linearization and is loaded into the digest options. With no
     * backbone, the result depends on K, J and L. L is checked last, so it wins when both apply.
     */
    private void updateBackboneState() {
        final AnnotatedPluginDocument doc = H();

        if (doc != null) {
            if ("circular".equals(doc.getFieldValue(DocumentField.TOPOLOGY_FIELD))) {
                setBackboneControlsEnabled(true);
                backboneDigestOptions.a(doc);
            }
        }
        else { // backbone not selected
            if (K() || J()) {
                setBackboneControlsEnabled(false);
            }
            if (L()) {
                setBackboneControlsEnabled(true);
            }
        }

    }

    /**
     * Linearize and the multiple-insertion-point choice are enabled together, while the backbone
     * selector c is enabled only when they are not.
     */
    private void setBackboneControlsEnabled(boolean b) {
        linearizeButton.setEnabled(b);
        ((OptionValue) j.getValueFromString("MULTIPLE_INSERTION_POINT")).setEnabled(b);
        c.setEnabled(!b);
    }


    @Override
    public boolean x() {
        return true;
    }

    /**
     * In multiple-insertion-point mode with no circular backbone, clears the backbone selection
     * and the cached digest once no tag has a document, so a stale digest is not reused.
     */
    @Override
    public void d(List<CloningTag> tags) {
        super.d(tags);
        if (j.isEnabled() && "MULTIPLE_INSERTION_POINT".equals(j.getValueAsString())) {
            final AnnotatedPluginDocument doc = H();
            if (doc != null && "circular".equals(doc.getFieldValue(DocumentField.TOPOLOGY_FIELD))) {
                return;
            }
            List<CloningTag> tagsWithDocument = d.getValue().stream().filter(CloningTag::aK).collect(Collectors.toList());
            // The !d.getValue().isEmpty() test is redundant after the isEmpty check. The null
            // check comes after d.getValue() has already been streamed, so a null value throws
            // before it is reached.
            if (d.getValue() == null || d.getValue().isEmpty() || (!d.getValue().isEmpty() && tagsWithDocument.isEmpty())) {
                c.setValue(c.getDefaultValue());
                digestedBackbone = null;
            }
        }
    }

    /**
     * Returns the number following the last "Fragment" in a document name, or 1 when the name has
     * no "Fragment".
     */
    protected static int getFragmentNumber(String documentName) {
        int fragmentIndex = documentName.lastIndexOf("Fragment");
        String fragment = "";
        int fragmentNumber = 1;
        if (fragmentIndex != -1) {
            // look for the next space after "Fragment " and the number that follows it
            int nextSpace = documentName.indexOf(" ", fragmentIndex + "Fragment".length() + 1);
            // if no space, to the end of the string, else include the whole
            if (nextSpace == -1) {
                fragment = documentName.substring(fragmentIndex);
            } else {
                fragment = documentName.substring(fragmentIndex, nextSpace);
            }
        }
        // if we have fragment number
        if (!fragment.isEmpty()) {
            // Parses the text after "Fragment" and one separator character, e.g. "Backbone
            // Fragment 3 of 4" gives the substring "Fragment 3" and the number 3. A name with no
            // "Fragment" gives 1. A name ending in "Fragment" alone gives an empty string here,
            // and a non-numeric word after it throws NumberFormatException.
            fragmentNumber = Integer.parseInt(fragment.substring("Fragment".length() + 1));
        }
        return fragmentNumber;
    }

    protected Option getOverrideEnzymesOption() {
        return overrideDigestionEnzymesOption;
    }

    class CloningOverlapOptions extends Options {

        protected final RadioOption<OptionValue> overlapRadioOption;
        private final ButtonOption tmOptionButton;
        private final JLabel modifiedLabel;
        private final Options overlapSettings;
        private final OptionValue designPrimersValue;
        private final OptionValue synthesizeInsertsValue;

        protected CloningOverlapOptions(Class optionsClass, TmOptions tmOption) {
            super(optionsClass);

            overlapSettings = GibsonOptions.this.a_();
            // Any change to the overlap length or Tm is passed on to A so that the tags are
            // refreshed.
            overlapSettings.addChangeListener(() -> GibsonOptions.this.A.a(GibsonOptions.this));

            String overlapSynthesisText = "Overlaps will be added to inserts during the synthesis, " +
                    "instead of adding them via Primers and PCR.";

            designPrimersValue = new OptionValue("designPrimersOptionValue", "Design Primers",  "Use primers and PCR to add overlaps to the sequence. " +
                    "Primers will only be generated if they are necessary; i.e. if there aren't already compatible overlaps on the sequence.");

            synthesizeInsertsValue = new OptionValue("synthesizeSequencesOptionValue",  "Synthesize Inserts",  overlapSynthesisText);

            List<OptionValue> options = List.of(designPrimersValue, synthesizeInsertsValue);

            overlapRadioOption = addRadioOption("overlapRadioOptions", "", options, options.get(0), Alignment.VERTICAL_ALIGN);

            addChildOptions("overlapOptions", "", "", overlapSettings);
            overlapRadioOption.addChangeListener(() -> {
                // Primers are saved only when overlaps come from PCR, so B is disabled while
                // inserts are being synthesized.
                GibsonOptions.this.B.setEnabled(!isSynthesizingInserts());
                GibsonOptions.this.A.a(GibsonOptions.this);
            });

            final String tmOptionsLabel = "Tm Options";
            tmOptionButton = addButtonOption("primerTmOptionButton", "", tmOptionsLabel);
            modifiedLabel = new JLabel(" (modified)");
            addCustomComponent(() -> modifiedLabel);
            modifiedLabel.setEnabled(false);
            modifiedLabel.setVisible(tmOption.canRestoreDefaults());

            tmOption.addChangeListener(() -> modifiedLabel.setVisible(tmOption.canRestoreDefaults()));
            addChildOptions("saltConcentrationOptions", "Tm Calculation", "", tmOption, false);
            tmOptionButton.addDependentChildOptions(tmOption, tmOptionsLabel);

            overlapRadioOption.addDependent(designPrimersValue, tmOptionButton, true);

        }

        @Override
        protected JPanel createPanel() {
            OptionsPanel panel = new OptionsPanel(false, true);
            GPanel row = new GPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            row.add(overlapRadioOption.getRadioButtons().get(0));   // design primers
            row.add(new GLabel(" "));
            row.add(tmOptionButton.getComponent());
            row.add(modifiedLabel);
            panel.addSpanningComponent(row);

            panel.addSpanningComponent(overlapRadioOption.getRadioButtons().get(1));    //Synthesize Inserts

            panel.addSpanningComponent(overlapSettings.getPanel());

            return panel;
        }

        protected boolean isSynthesizingInserts() {
            return overlapRadioOption.getValue().equals(synthesizeInsertsValue);
        }

        protected void setSynthesizingInserts(boolean shouldSynthesize) {
            if (shouldSynthesize) {
                overlapRadioOption.setValue(synthesizeInsertsValue);
            } else {
                overlapRadioOption.setValue(designPrimersValue);
            }
        }

        public String getOptionsHelp() {
            return "Specifies details about the overlaps that need to be already available on the sequence or that need to be added." +
                    "<br><br><b>" + designPrimersValue.getLabel() + ":</b> When this option is selected, primers will be created with the intention to add an extensions to the sequence using PCR. " +
                    "Additional settings to calculate the melting temperature can be specified using <b>" + tmOptionButton.getValue() + "</b>" +
                    "<br><br><b>" + synthesizeInsertsValue.getLabel() + ":</b> When this option is selected, extensions will be added directly to the sequence without the use of primers." +
                    "<br><br><b>" + overhangLengthOption.getLabel() +":</b> The minimum length of the complementary overlaps between two adjacent sequences. " +
                    "Usually half of this length is added to each sequence. For sequences flanking the backbone, the full <i>" + overhangLengthOption.getLabel() + "</i> will be added to the insert sequence." +
                    "<br><br><b>" + overhangTmOption.getLabel() + ":</b> The minimum melting temperature allowed for the annealing region between two adjacent sequences. " +
                    "The overlap length will be increased until the melting temperature satisfies this condition. Note that this is not the primer Tm.";
        }
    }
    @Override
    protected TagPanel.a<CloningTag> d() {

        return (g, sourceComponent, tags, destinationTagComponentIfDrag) -> {
            // Index 1 is read as the first tag. Child 0 is taken to be something else, so painting
            // waits until there are at least two children.
            if (sourceComponent.getComponentCount() < 2) {
                return;   // wait until we have something to show
            }
            Component firstComponent = sourceComponent.getComponent(1);
            if (!(firstComponent instanceof TagPanel.TagComponent)) {
                return;
            }

            TagPanel.TagComponent tagComponent = (TagPanel.TagComponent) firstComponent;
            if (!tags.stream().anyMatch(CloningTag::aJ)) {
                return;
            }

            int tagWidth = tagComponent.getWidth();
            int rightComponentWidth = tagComponent.additionalRightComponent == null ? 0 : tagComponent.additionalRightComponent.getWidth();
            // The backbone band covers the first tag plus its left inset counted twice, so that it
            // reaches into the gap after the tag.
            int endSideDecorationWidth = tagWidth + tagComponent.getX() * 2;

            GuiUtilities.setAntialiasing(g, true);
            g.setColor(UI.General.getPanelDarkColor());
            g.fillRect(0, 0, endSideDecorationWidth - rightComponentWidth, sourceComponent.getHeight());
            g.setColor(UI.General.getTextColor());
            g.setFont(g.getFont().deriveFont(Font.BOLD));
            FontMetrics fontMetrics = g.getFontMetrics();
            String text = "Backbone";
            int textWidth = fontMetrics.stringWidth(text);
            int textCentre = (endSideDecorationWidth - textWidth) / 2;
            int textY = fontMetrics.getAscent() + 1;
            g.drawString(text, textCentre, textY);
            if (destinationTagComponentIfDrag != null) {
                // While dragging, a padlock is drawn when the first tag is fixed, and a dashed
                // drop outline is drawn when it is not.
                if (!tagComponent.tag.g()) {
                    IconUtilities.getIcons("padlock13.png").getIcon(13).paintIcon(d.getComponent(), g, endSideDecorationWidth - 4, textY);
                } else {
                    Graphics2D g2 = (Graphics2D)g;
                    g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5, new float[]{4}, 0));
                    g2.setPaint(UI.General.getBorderDarkColor());
                    g2.drawRect(0, 0, endSideDecorationWidth - rightComponentWidth, sourceComponent.getHeight());
                }
            }
            GuiUtilities.setAntialiasing(g, false);
        };
    }

}
