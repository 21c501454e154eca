/*
 * Options for Gibson/homology cloning, built on the shared CloningOptions. The inherited enzyme
 * choice is turned into an exonuclease choice (5', 3' or none), and minimum overhang length and Tm
 * settings are added to the primer options. Inputs are limited to linear nucleotide sequences or
 * sequence lists. Every tag is a GibsonSequenceListWrapper made from the current overhang length,
 * overhang Tm, Tm options and exonuclease. A refresh listener pushes a changed exonuclease into
 * all existing tags. sequenceListsPresent records whether the backbone or any insert is a sequence
 * list, and it decides whether a custom product name is allowed.
 */
package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.virion.jam.util.SimpleListener;

public class GibsonOptions extends CloningOptions {

    /**
     * Default for the minimum overhang Tm option, in °C, whose range is 0 to 99.
     */
    public static final int DEFAULT_OVERHANG_TM = 48;
    /**
     * Default for the minimum overhang length option, in bp, whose range is 2 to 99.
     */
    public static final int DEFAULT_OVERHANG_LENGTH = 18;

    static final String HOMOLOGY_CLONING_NAME = "Homology Cloning";
    /**
     * A constant's name() is stored as the option value's name and its label as the displayed
     * text. updateTagMenu maps back with valueOf, so renaming a constant stops existing values
     * from resolving.
     */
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

    /**
     * Both fields are assigned only in getExtendedPrimerOptions. The getters and setters that read
     * them need that method to have run first.
     */
    private IntegerOption overhangTmOption;
    private IntegerOption overhangLengthOption;


    /**
     * Set in the constructor from the selected documents. It is recomputed whenever the backbone
     * or the tag list changes.
     */
    private boolean sequenceListsPresent = false;

    public GibsonOptions() throws DocumentOperationException {
        this(new AnnotatedPluginDocument[0], true);
    }

    public GibsonOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        this(documents, false);
    }

    /**
     * The steps run in this order: the parent setup, the default sub-folder name, the help button
     * for the exonuclease option, the inactive ligation preview, the first sequence-list check,
     * the change listeners, and finally the tag refresh.
     */
    public GibsonOptions(AnnotatedPluginDocument[] documents, boolean isForWorkflow) throws DocumentOperationException {
        super(documents, new GibsonReportOperation(), GibsonOptions.class.getName(), isForWorkflow);

        subFolderNameOption.setValue(HOMOLOGY_CLONING_NAME);

        enzymesOption.addLayoutDependent(addHelpButtonOption("Exonuclease Activity", applyCircularDefault()));

        ligationPreview.setActive(false);
        // A document that is not loaded yields null from getDocumentOrNull, so it does not count
        // as a sequence list.
        sequenceListsPresent = Arrays.stream(documents).anyMatch(doc -> doc.getDocumentOrNull() instanceof SequenceListDocument);
        backboneOption.addChangeListener(() -> {
            sequenceListsPresent = createPrimerOptions();
        });
        tagListOption.addChangeListener(() -> {
            sequenceListsPresent = createPrimerOptions();
        });
        refreshTags();
    }

    /**
     * Returns true when the backbone or any insert is a SequenceListDocument. A missing backbone
     * counts as false.
     */
    private boolean createPrimerOptions() {
        AnnotatedPluginDocument backboneDoc = getBackboneDocument();
        List<AnnotatedPluginDocument> inserts = getInsertDocuments();

        boolean backboneIsDoc = backboneDoc != null && backboneDoc.getDocumentOrNull() instanceof SequenceListDocument;
        boolean insertIsDoc = inserts.stream().anyMatch(doc -> doc.getDocumentOrNull() instanceof SequenceListDocument);

        return backboneIsDoc || insertIsDoc;
    }

    /**
     * Tags are rebuilt only while suppressChanges is set. The flag is cleared during setTags and
     * restored afterwards. Existing Gibson wrappers are kept unchanged, and other non-placeholder
     * tags whose URN still resolves are recreated through createTag. Tags that cannot be resolved
     * are kept as they are.
     */
    @Override
    public void updateOptions(boolean disablePreviews, boolean disableCache) {
        if (suppressChanges) {
            suppressChanges = false;
            setTags(tagListOption.getValue().stream().map(tag -> {
                if (tag instanceof GibsonSequenceListWrapper) {
                    return tag;
                } else if (!tag.isPlaceholder()) {
                    AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(tag.getUrn());
                    if (doc != null) {
                        return createTag(doc);
                    }
                }
                return tag;
            }).collect(Collectors.toList()));
            suppressChanges = true;
        }
        super.updateOptions(disablePreviews, disableCache);
    }

    @Override
    public String getOperationName() {
        return GibsonOperation.getCloningName();
    }

    /**
     * Supplies the exonuclease choices in declaration order: 5', 3', then none. Each choice uses
     * the constant name as its value and the label as its text.
     */
    @Override
    protected List<OptionValue> refreshLigationPreview() {
        List<OptionValue> enzymes = new ArrayList<OptionValue>();
        for(Exonuclease exo : Exonuclease.values()) {
            enzymes.add(new OptionValue(exo.name(), exo.label));
        }
        return enzymes;
    }

    @Override
    protected boolean getBackboneTagFromSelection() {
        return true;
    }

    @Override
    protected boolean createBackboneRenderer() {
        return false;
    }

    /**
     * The wrapper gets the overhang length (collectWarnings), the overhang Tm (updateWarnings) and
     * the Tm options. It is then set to the exonuclease currently selected.
     */
    @Override
    protected CloningTag createTag(AnnotatedPluginDocument doc) {
        GibsonSequenceListWrapper taq = new GibsonSequenceListWrapper(doc, collectWarnings(), updateWarnings(), getTmOptions());
        taq.setListeners(createRefreshListener(), createUpdateListener());
        taq.setExonuclease(updateTagMenu());
        return taq;
    }

    @Override
    protected String getInvalidDocumentHelp() {
        return "Only linear non-primer nucleotide sequences are accepted.";
    }

    @Override
    protected String getBackboneDescription() {
        return "Linear backbone(s) into which to insert the sequence(s). Select 'None' to create a linear product.";
    }

    @Override
    protected String getSelectionHint() {
        return "linear sequences";
    }

    @Override
    protected List<DocumentField> getSearchFields() {
        return Arrays.asList(
                DocumentField.SEQUENCE_LENGTH,
                DocumentField.DESCRIPTION_FIELD,
                DocumentField.ORGANISM_FIELD,
                DocumentField.SEQUENCE_COUNT
        );
    }

    @Override
    protected Set<DocumentType> getDocumentTypes() {
        Set<DocumentType> docTypes = new HashSet<DocumentType>();
        docTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE);
        docTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);
        return docTypes;
    }

    /**
     * Rejects oligos, anything that is neither a nucleotide sequence nor a nucleotide sequence
     * list, and documents whose topology field is exactly "circular". A document with no topology
     * value is accepted.
     */
    @Override
    protected DocumentFilter createDocumentFilter() {
        return new DocumentFilter() {
            @Override
            public boolean accepts(AnnotatedPluginDocument doc) {
                if (DocumentType.OLIGO_DOC_TYPE.matches(doc) ||
                        (!DocumentType.NUCLEOTIDE_SEQUENCE_TYPE.matches(doc) && !DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(doc))) {
                    return false;
                }
                Object topo = doc.getFieldValue(DocumentField.TOPOLOGY_FIELD);
                if ("circular".equals(topo)) {
                    return false;
                }
                return true;
            }
        };
    }

    @Override
    protected String getExonucleaseLabel() {
        return "Exonuclease:";
    }

    /**
     * Each call creates new integer options and replaces both fields. Earlier option objects are
     * no longer read after that.
     */
    @Override
    protected Options getExtendedPrimerOptions() {
        Options newOptions = new Options(this.getClass());
        overhangLengthOption = newOptions.addIntegerOption("minimumOverhangLength", "Min Overhang Length: ", DEFAULT_OVERHANG_LENGTH, 2, 99);
        overhangLengthOption.setUnits("bp");
        overhangLengthOption.setDescription("<html>Minimum length of complementary overhangs between two sequences after exonuclease digestion.<br>" +
                                                     "The extension length between inserts will be half of this value, between insert and backbone it will be the full length.</html>");
        overhangTmOption = newOptions.addIntegerOption("minimumOverhangTm", "Min Overhang Tm: ", DEFAULT_OVERHANG_TM, 0, 99);
        overhangTmOption.setDescription("<html>Minimum annealing temperature that the final overhang between two sequences should have.<br>Calculated using the <i>Tm Calculation</i> formula specified in the Design Extension Primer Options.</html>");
        overhangTmOption.setUnits("°C");

        return newOptions;
    }

    @Override
    public String getPrimerHelp() {
        return "<br><br>" +
                "<b>Min Overhang Length:</b> The minimum length of the complementary overhangs between two adjacent sequences. Usually half of this length is added via primer extension to each sequence. For sequences flanking the backbone, the full <i>Min Overhang Length</i> will be added to the insert sequence.<br><br>" +
                "<b>Min Overhang Tm:</b> The minimum melting temperature allowed for the annealing region between two adjacent sequences. The overhang length will be increased until the melting temperature satisfies this condition. Note that this is not the primer Tm.<br><br>" +
                "<b>Tm Calculation:</b> Additional settings to calculate the melting temperature. These settings are applied to both the overhang Tm calculation as well as to the primer Tm calculation.";
    }

    /**
     * Every sequence wrapper is cast to GibsonSequenceListWrapper, so all of them must come from
     * createTag. The listener then updates with previews disabled and the cache left enabled.
     */
    @Override
    protected SimpleListener createRefreshListener() {
        return () -> {
            this.getSequenceWrappers().forEach(intermediateProduct -> {
                ((GibsonSequenceListWrapper) intermediateProduct).setExonuclease(updateTagMenu());
            });
            updateOptions(true, false);
        };
    }

    @Override
    public List<RestrictionEnzyme> getFirstInsertTag() {
        return null;
    }

    @Override
    public EnzymeSet getEnzymeSet() {
        return null;
    }

    /**
     * Converts the selected option's name back to a constant. A name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    public Exonuclease updateTagMenu() {
        OptionValue value = enzymesOption.getValue();
        return Exonuclease.valueOf(value.getName());
    }

    /**
     * The inverse of updateTagMenu: it stores the constant's name and label as the selected value.
     */
    public void setExonuclease(Exonuclease exo) {
        enzymesOption.setValue(new OptionValue(exo.name(), exo.label));
    }

    /**
     * Non-nucleotide documents are rejected without an error, but a circular sequence throws. For
     * example, a tag name of "Insert 2" adds " in Insert 2" to that message. Every annotation of
     * type "overhang" must have exactly one interval with forward or reverse direction, or the
     * method throws.
     */
    @Override
    protected boolean canAssemble(PluginDocument doc, String tagName) throws DocumentOperationException {
        String extraInfo = tagName != null ? " in " + tagName : "";

        if(!(doc instanceof NucleotideSequenceDocument)) {
            return false;
        }

        NucleotideSequenceDocument sequence = (NucleotideSequenceDocument)doc;
        if(sequence.isCircular()) {
            throw new DocumentOperationException(doc.getName() + extraInfo + " is circular. Only linear sequences can be used for Gibson Assembly.");
        }

        List<SequenceAnnotation> overhangs = SequenceUtilities.getAnnotationsOfType(sequence, "overhang", true);
        for (SequenceAnnotation overhang : overhangs) {
            if (overhang.getNumberOfIntervals() != 1) {
                throw new DocumentOperationException("The sequence " + sequence.getName() + " has an overhang annotation with multiple intervals. " +
                        "Please adjust the overhang so that it only has one interval or remove the annotation.");
            }
            SequenceAnnotationInterval interval = overhang.getInterval();
            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            if (direction == SequenceAnnotationInterval.Direction.none || direction == SequenceAnnotationInterval.Direction.bothWays) {
                throw new DocumentOperationException("Invalid overhang on sequence " + sequence.getName() + ". The overhang needs to be " +
                        "in either forward or reverse direction.");
            }
        }

        return true;
    }

    /**
     * Returns the minimum overhang Tm value. createTag passes it to each wrapper.
     */
    public int updateWarnings() {
        return overhangTmOption.getValue();
    }

    /**
     * Returns the minimum overhang length value. createTag passes it to each wrapper.
     */
    public int collectWarnings() {
        return overhangLengthOption.getValue();
    }

    public void setOverhangLength(int overhangLength) {
        overhangLengthOption.setValue(overhangLength);
    }

    public void setOverhangTm(int overhangTm) {
        overhangTmOption.setValue(overhangTm);
    }

    /**
     * Reflects the latest sequence-list check, from the constructor or the most recent backbone or
     * tag change.
     */
    @Override
    public boolean isCustomProductNameAllowed() {
        return sequenceListsPresent;
    }

    /**
     * HTML help text for the Exonuclease Activity button added in the constructor.
     */
    private String applyCircularDefault() {
        return "The exonuclease activity defines which strand (if any) gets digested to expose complementary " +
                "overhangs:<br><br>" +
                "<b>5' exonuclease: Gibson & GeneArt® Seamless Cloning</b><br>The enzyme digests bases from the 5' end to expose complementary overhangs. " +
                "GeneArt® Seamless Cloning recommends a 15bp overhang, while to perform a Gibson assembly a longer overhang of " +
                "25 to 40 bp is used in many protocols.<br><br>" +
                "<b>3' exonuclease: SLIC & In-Fusion® Cloning</b><br>The enzyme digests bases from the 3' end to expose complementary overhangs. " +
                "A 15 bp overhang is recommended for In-Fusion® Cloning, while SLIC is recommended to be performed with a 25 bp overhang.<br><br>" +
                "<b>None: CPEC & SLiCE</b><br>These two methods don't use a specific exonuclease. Instead, " +
                "CPEC amplifies the whole strand with a Polymerase, and SLiCE uses a cell extract to recombine " +
                "DNA molecules using short-end homologies." ;
    }

    /**
     * Static HTML help for the whole options panel. It does not depend on the option values.
     */
    public String getOptionsHelp() {
        return "<width=830>" +
                "<b>Overview</b><br>" +
                "Gibson Cloning is a method for seamless ligation of multiple sequences in a single reaction, without the " +
                "need for restriction sites.<br><br>" +
                "The Gibson Cloning operation allows you to simulate cloning reactions that use an exonuclease to " +
                "generate overlapping fragments for ligation, including Gibson Assembly, GeneArt® Seamless Cloning " +
                "(5’ exonuclease), SLIC and In-Fusion® Cloning (3’ exonuclease). It can also be used to simulate " +
                "cloning operations that do not use exonuclease such as CPEC and SLiCE.<br><br>" +
                "<b>Batch cloning</b> with alternate sequences can be performed, using sequence lists. Each of the " +
                "individual nucleotide sequences in a list will be inserted into a separate product at the same insert position.<br><br>" +
                "<width=830><b>Options</b><br><br>" +
                "<b>Backbone:</b> Use this option to choose a sequence that will serve as the vector in your cloning " +
                "reaction. The <i>Backbone</i> value will always remember the previously used backbone and can be " +
                "manually changed either by using the dropdown to choose from recently used backbones and selected " +
                "sequences, or by selecting a backbone with the <i>Choose...</i> button. If a <i>Backbone</i> is " +
                "selected it will always result in a <i>Circular Product</i>. Nucleotides in the final construct will " +
                "be numbered beginning with the origin of the backbone sequence.<br><br>" +
                "<b>Circular Product:</b> Select this option to create a circular product when no <i>Backbone</i> is " +
                "specified.<br><br>" +
                "<b>Exonuclease:</b> The exonuclease activity defines which strand (if any) gets digested to expose " +
                "complementary overhangs. You can select to run the reaction using a 3’ or 5’ exonuclease, or no " +
                "exonuclease. Refer to the <i>Exonuclease Activity</i> help for more information.<br><br>" +
                "<b>Primer Options:</b> Adjust parameters that influence creation of primers and overhangs, such as <i>Min Overhang Length</i>, <i>Min Overhang Tm</i> and <i>Tm Options</i>.<br><br>" +
                "Geneious will automatically design primers for Gibson assembly at the sequence ends. Primer design uses non-stringent conditions which may result in poor quality primers - we recommend that you check the generated primers before ordering them.<br><br>" +
                "<b>Tags:</b> Each sequence or sequence list (shown in gold), including the backbone, is represented as a sequence tag in the upper construct layout panel, in the order in which they will be ligated. You can rearrange inserts by dragging and dropping the sequence tags, remove them by clicking on the x in the top corner, or add them by using <i>Add Inserts…</i> . If you have designated a sequence as the backbone (vector), it will appear in green to the left of any other sequences.<br><br>" +
                "Tags show the following information:<br>" +
                "<ul><li><b>Sequence Name</b> (highlighted in blue if reverse complemented)</li>" +
                "<li><b>Gibson Assembly</b></li>" +
                "<li><b>Length</b> of the extraction, or <b>Number of sequences</b> for sequence lists</li>" +
                "<li><b>Warnings</b> for sequences in an error state, shown in red. Further information about warnings can be found below the detailed view panel.</li></ul><br>" +
                "<b>Save used primers:</b> Save used primers as individual documents. For batch cloning reactions, primers for each ligation product will be saved in a sequence list.<br><br>" +
                "<b>Save intermediate products:</b> Save PCR products and digested sequences as individual documents. For batch cloning reactions, intermediates for each ligation product will be saved in a sequence list.<br><br>" +
                "<b>Save in sub-folder:</b> Create a new sub-folder within the current directory to save result documents to. If another folder with the specified name already exists, a new folder with that name and an incrementing number will be created.";
    }
}
