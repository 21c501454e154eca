package com.nordedex.plugins.cloning.gibson;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.cloning.VectorAndInsertOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;
import com.nordedex.plugins.primerDesign.TmOptions;
import com.nordedex.utilities.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.virion.jam.util.SimpleListener;

class GibsonAssemblyOptions extends VectorAndInsertOptions {

    private final Options.IntegerOption minTmOption;
    private final Options.IntegerOption minOverlapLengthOption;
    private final Options.BooleanOption saveInSubfolderOption;
    private final Options.StringOption subFolderOption;
    private final Options.BooleanOption savePrimersOption;
    private TmOptions tmOptions;
    private RadioOption<Options.OptionValue> insertModeOption;
    private static final Options.OptionValue separatelyValue = new Options.OptionValue("separately", "Insert each fragment separately");
    private static final Options.OptionValue sequentialValue = new Options.OptionValue("sequential", "<html>Assemble fragments end-on-end <font color=gray>(Drag to set order)</font></html>");
    private final Options.ComboBoxOption<Options.OptionValue> exonucleaseOption;

    private static final Options.OptionValue threePrimeValue = new Options.OptionValue("threePrime", "3' Exonuclease");
    private static final Options.OptionValue fivePrimeValue = new Options.OptionValue("fivePrime", "5' Exonuclease");
    private static final Options.OptionValue noExonucleaseValue = new Options.OptionValue("noExonuclease", "No Exonuclease");

    private boolean sequenceListsPresent = false;

    public GibsonAssemblyOptions(AnnotatedPluginDocument[] annotatedPluginDocuments)
            throws DocumentOperationException {
        this(annotatedPluginDocuments, false, false);
    }

    public GibsonAssemblyOptions(AnnotatedPluginDocument[] annotatedPluginDocuments, boolean hasVector, boolean fromReconstitutedOptions)
            throws DocumentOperationException {
        super(annotatedPluginDocuments, GibsonAssemblyOptions.class.getName());
        // Computed from the initial selection; the change listeners below recompute it from the
        // current tags.
        sequenceListsPresent = Arrays.stream(annotatedPluginDocuments).anyMatch(doc -> doc.getDocumentOrNull() instanceof SequenceListDocument);

        // insertModeOption is created in initOptions, which must run inside the super constructor,
        // before these listeners can fire.
        backboneOption.addChangeListener(() -> {
            insertModeOption.setEnabled(isInsertOrderEnabled());
            sequenceListsPresent = containsSequenceList();
        });
        insertTagOption.addChangeListener(() -> {
            insertModeOption.setEnabled(isInsertOrderEnabled());
            sequenceListsPresent = containsSequenceList();
        });
        // Separate insertion has no order between fragments, so the 5'/3' ordering labels are
        // cleared and the tag list is locked.
        SimpleListener retagInsertSequencesTask = () -> {
            if (insertModeOption.getValue() == separatelyValue) {
                insertTagOption.setEnabled(false);
                insertTagOption.setPrefix("");
                insertTagOption.setSuffix("");
            } else {
                insertTagOption.setEnabled(true);
                insertTagOption.setPrefix("5'-");
                insertTagOption.setSuffix("-3'");

            }
        };
        // Reconstituted options only restore the backbone: a vector, if present, is always the
        // first document, and otherwise the backbone is set to None.
        if (!fromReconstitutedOptions) {
            insertModeOption.addChangeListener(retagInsertSequencesTask);
            retagInsertSequencesTask.objectChanged();
            insertModeOption.setEnabled(isInsertOrderEnabled());

        } else {
                if (hasVector) {
                    backboneOption.setValue(new DocumentSelectionOption.FolderOrDocuments(annotatedPluginDocuments[0]));
                } else {
                    backboneOption.setValue(DocumentSelectionOption.FolderOrDocuments.EMPTY);
                }
        }
        // Tags are set only after the backbone is fixed, because the listeners above read the
        // backbone tag.
        setTags(createTags(Arrays.asList(annotatedPluginDocuments)));

        Options advancedOptions = new Options(GibsonAssemblyOptions.class);
        advancedOptions.addLabel("<html><i><font color=gray>" +
                "To perform batch cloning, create sequence lists for each set of alternates." +
                "</font></i></html>", true, true);
        advancedOptions.addLabel("<html><i><font color=gray>" +
                "Hint: Add annotations of type 'Gibson Primer Extension' to add bases via Primer Extension." +
                "</font></i></html>", true, true);
        advancedOptions.addLabel(" ", true, true);

        List<Options.OptionValue> optionValueList = new ArrayList<Options.OptionValue>();
        optionValueList.add(threePrimeValue);
        optionValueList.add(fivePrimeValue);
        optionValueList.add(noExonucleaseValue);
        // Index 1 makes the 5' exonuclease the default.
        exonucleaseOption = advancedOptions.addComboBoxOption("exonucleaseToUse", "Exonuclease: ", optionValueList, optionValueList.get(1));
        exonucleaseOption.addLayoutDependent(advancedOptions.addHelpButtonOption("Exonuclease Activity", getExonucleaseHelp()));

        // Default 18 bp within 2..99; canAssemble needs every sequence to be at least twice this
        // length, for example 36 bp at the default.
        minOverlapLengthOption = advancedOptions.addIntegerOption("minimumLength", "Min Overlap Length: ", 18, 2, 99);
        minOverlapLengthOption.setUnits("bp");
        minOverlapLengthOption.setDescription("<html>Minimum length of complementary bases between two sequences after chewing back.<br>" +
                "The extension length between inserts will be half of this value, between insert and backbone it will be the full length.</html>");

        // Default 48 within 0..99; the Tm is computed with the formula set in tmOptions.
        minTmOption = advancedOptions.addIntegerOption("minimumTm", "Min Overlap Tm: ", 48, 0, 99);
        minTmOption.setDescription("<html>Minimum annealing temperature that the final overlap between two sequences should have.<br>" +
                "Calculated using the <i>Tm Calculation</i> formula specified in the Design Extension Primer Options.</html>");
        minTmOption.setUnits("\u00B0C");

        // Saving in a sub-folder is checked by default only when the first selected document is a
        // sequence list (batch cloning); an empty selection leaves it unchecked.
        saveInSubfolderOption = advancedOptions.addBooleanOption("saveInSubfolder","Save in sub-folder", annotatedPluginDocuments.length != 0 && annotatedPluginDocuments[0].getDocument() instanceof SequenceListDocument);
        subFolderOption = advancedOptions.addStringOption("subFolder", "", "Gibson Assembly", "Name of the Subfolder");
        subFolderOption.setFillHorizontalSpace(false);
        saveInSubfolderOption.addDependent(subFolderOption, true, true);

        savePrimersOption = advancedOptions.addBooleanOption("savePrimers", "Save used primers", false);
        savePrimersOption.setDescription("<html>Save the primers used to perform Gibson Assembly.<br>" +
                "If using batch cloning, each primer set will be saved to a sequence list.</html>");
        // The blank label is shown together with the primer option, which keeps the layout
        // aligned.
        Options.Option extraSpace = advancedOptions.addLabel("");
        extraSpace.setFillHorizontalSpace(false);
        savePrimersOption.addDependent(extraSpace, true, true);

        addChildOptions("settingOptions", "", "", advancedOptions);
        addLabel(" ");

        tmOptions = new TmOptions(this.getClass());
        addCollapsibleChildOptions("saltConcentrationOptions", "Tm Calculation", "", tmOptions, false, true);
    }

    private boolean containsSequenceList() {
        return getTagDocuments().stream().anyMatch(doc -> doc.getDocumentOrNull() instanceof SequenceListDocument);
    }

    /**
     * Choosing between separate and sequential insertion needs a backbone and more than two tags,
     * and none of the document tags may be a list; otherwise the radio falls back to its disabled
     * value, sequential.
     */
    private boolean isInsertOrderEnabled() {
        if (getBackboneTag() == null) {
            return false;
        }
        List<CloningTag> tags = getTags();

        // Two or fewer tags means the backbone plus at most one insert, so there is no order to
        // choose.
        if (tags.size() <= 2) {
            return false;
        }
        for (CloningTag tag : tags) {
            if (tag instanceof AnnotatedPluginDocumentTag && tag.isList()) {
                return false;
            }
        }
        return true;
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
    public String getOperationName() {
        return "Gibson Assembly";
    }

    @Override
    protected String getSelectionHint() {
        return "linear sequences";
    }

    @Override
    protected List<DocumentField> getSearchFields() {
        return Arrays.asList(DocumentField.SEQUENCE_LENGTH,
                DocumentField.DESCRIPTION_FIELD,
                DocumentField.ORGANISM_FIELD,
                DocumentField.SEQUENCE_COUNT
        );
    }

    @Override
    protected Set<DocumentType> getDocumentTypes() {
        Set<DocumentType> docTypes = new HashSet<>();
        docTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE);
        docTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);
        return docTypes;
    }

    @Override
    protected DocumentFilter createDocumentFilter() {
        return new DocumentFilter() {
            @Override
            public boolean accepts(AnnotatedPluginDocument annotatedPluginDocument) {
                // Primers (oligos) are rejected first, even though they are also nucleotide
                // sequences.
                if (!DocumentType.OLIGO_DOC_TYPE.matches(annotatedPluginDocument)) {
                    if (DocumentType.NUCLEOTIDE_SEQUENCE_TYPE.matches(annotatedPluginDocument) || DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(annotatedPluginDocument)) {
                        // Circular topology is rejected because the assembly works only with
                        // linear sequences.
                        if ("circular".equals(annotatedPluginDocument.getFieldValue(DocumentField.TOPOLOGY_FIELD))) {
                            return false;
                        }
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Override
    protected void initOptions() {
        // Called from the super constructor, so the fields of this class are not yet initialised
        // here; only static values may be used.
        insertModeOption = addRadioOption("insertSeparatelyVsSequential", "",
                new Options.OptionValue[]{separatelyValue, sequentialValue},
                sequentialValue, Options.Alignment.VERTICAL_ALIGN);
        // While the radio is disabled, its value reads as sequential.
        insertModeOption.setDisabledValue(sequentialValue);
    }

    @Override
    protected boolean canAssemble(PluginDocument pluginDocument, String documentsLocationDescription) throws DocumentOperationException {
        // Adds the location to error messages only when one is given, for example "X in list Y is
        // circular".
        final String inLocation = documentsLocationDescription != null ? (" in " + documentsLocationDescription) : "";
            if (!(pluginDocument instanceof NucleotideSequenceDocument)) {
                return false;
            }
        final NucleotideSequenceDocument nucleotideSequenceDocument = (NucleotideSequenceDocument) pluginDocument;
        if (nucleotideSequenceDocument.isCircular()) {
            throw new DocumentOperationException(pluginDocument.getName() + inLocation + " is circular. Only linear sequences can be used for Gibson Assembly.");
        }
        // Each end needs a full overlap, so a sequence shorter than twice the minimum overlap
        // length cannot take part.
        if (nucleotideSequenceDocument.getSequenceLength() < getBackboneTagFromSelection() * 2) {
            throw new DocumentOperationException(pluginDocument.getName() + inLocation + " is too short. Only sequences with at least twice the specified minimum overlap length (" + 2 * getBackboneTagFromSelection() + "bp) can be assembled.");
        }
        return true;
    }

    /**
     * Returns true when inserts are placed separately rather than end-on-end.
     */
    public boolean createBackboneRenderer() {
        return insertModeOption.getValue().equals(separatelyValue);
    }

    /**
     * Returns the minimum overlap Tm in °C.
     */
    public int refreshLigationPreview() {
        return minTmOption.getValue();
    }

    /**
     * Returns the minimum overlap length in bp.
     */
    public int getBackboneTagFromSelection() {
        return minOverlapLengthOption.getValue();             // This number specifies how many bp have to be exposed and complementary on two inserts.
    }

    /**
     * Returns the save-in-sub-folder choice, which is always false while tests run.
     */
    public boolean getSelectedBackboneDocument() {
        if (TestGeneious.isRunningTest()) {
            return false;
        }
        return saveInSubfolderOption.getValue();
    }

    public String getFirstInsertTag() {
        // Resolves against the backbone's database, or the first insert's when there is no
        // backbone; the insert list must then be non-empty.
        AnnotatedPluginDocument document = getBackboneDocument() != null ? getBackboneDocument() : getInsertDocuments().get(0);
        DatabaseService newDatabaseService = document.getDatabase();
        // Only a writable database can hold a sub-folder; otherwise null is returned.
        if (newDatabaseService instanceof WritableDatabaseService) {
            WritableDatabaseService newFolder = (WritableDatabaseService)newDatabaseService;
            if(subFolderOption.getValue() != null) {
                return FileUtils.resolveFolderName(subFolderOption.getValue(), newFolder, false);
            }
        }

        // otherwise save output in general
        return null;
    }

    public boolean isSavePrimers() {
        return savePrimersOption.getValue();
    }

    public Options getTmOptions() {
        return tmOptions;
    }

    public void setMinOverlapLength(int minimumOverlapLength){
        minOverlapLengthOption.setValue(minimumOverlapLength);
    }

    public void setMinTm(int minimumTm) {
        minTmOption.setValue(minimumTm);
    }

    /**
     * @param insertTags The list of tag blocks present in the editor.
     */
    public void countAssemblableSequences(List<CloningTag> insertTags) {
        setTags(insertTags);

    }

    public boolean isThreePrime(){
        return exonucleaseOption.getValue().equals(threePrimeValue);
    }

    /**
     * Accepts only 3, 5 or 0; any other value leaves the exonuclease unchanged.
     */
    public void setExonuclease(int fivePrimeThreePrimeNone){
        switch(fivePrimeThreePrimeNone){
            case 3:
                exonucleaseOption.setValue(threePrimeValue);
                break;
            case 5:
                exonucleaseOption.setValue(fivePrimeValue);
                break;
            case 0:
                exonucleaseOption.setValue(noExonucleaseValue);
                break;
        }
    }

    public boolean isFivePrime(){
        return exonucleaseOption.getValue().equals(fivePrimeValue);
    }

    private String getExonucleaseHelp(){
        return "The exonuclease activity defines which strand (if any) gets chewed back.<br>" +
                "There are different methods that use a very similar principle and that can all be performed from this Gibson Assembly dialog.<br>" +
                "<br>" +
                "<b>5' exonuclease: Gibson & GeneArt\u00ae Seamless Cloning</b><br>" +
                "The enzyme chews back bases from the 5' end to expose complementary overlaps. GeneArt\u00ae Seamless Cloning recommends a 15bp overlap, while to perform a Gibson assembly a longer overlap of 25 to 40 bp is used in many protocols.<br>" +
                "<br>" +
                "<b>3' exonuclease: SLIC & In-Fusion\u00ae Cloning</b><br>" +
                "The enzyme chews back bases from the 3' end to expose complementary overlaps. A 15 bp overlap is recommended for In-Fusion\u00ae Cloning, while SLIC is recommended to be performed with a 25 bp ovelap.<br>" +
                "<br>" +
                "<b>None: CPEC & SLiCE</b><br>" +
                "These two methods don't use a specific exonuclease. Instead, CPEC amplifies the whole strand with a Polymerase, and SLiCE uses a cell extract to recombine DNA molecules using short-end homologies.";

    }

    /**
     * Reflects the most recent backbone or tag change, or the initial selection if nothing has
     * changed since.
     */
    public boolean hasSequenceLists() {
        return sequenceListsPresent;
    }

}
