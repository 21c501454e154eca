/*
 * Renames the sequences held inside sequence list documents as one batch, setting each one's name,
 * description or a writable field from a name generator. The constructor flattens the nucleotide
 * and amino acid sequences of every list into combined lists and gathers their fields and
 * qualifiers. It then builds options for the property to rename and the kind of sequence, and the
 * selected kind drives counting, indexing and placeholder lookup from then on. Previews turn a
 * combined index back into a list number and a position. performRename walks the lists in order:
 * it swaps DefaultSequenceListDocument contents for renamed copies and renames other lists one
 * sequence at a time, limited by hidden start and end indices.
 */
package com.nordedex.plugins.batchRename.renamingthings.implementations;

import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.batchRename.BatchRenameMethod;
import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;
import com.nordedex.plugins.batchRename.NameGenerator;
import com.nordedex.plugins.batchRename.renamingthings.DocumentBatchRenameUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.AnnotationQualifiers;

/**
 * Implements both BatchRenameMethod and MetadataToggle; the toggle only decides whether each
 * sequence's annotation qualifiers are added to the placeholder values.
 */
public class SequenceListDocumentsRenameProcedure implements BatchRenameMethod, MetadataToggle{
    /**
     * performRename and renameOrGetNames read this list by the same index as
     * sequenceListDocuments, so entry i here is taken as the document holding list i.
     */
    private List<AnnotatedPluginDocument> documents;
    /**
     * Only the inputs that are SequenceListDocuments, in the order getDocumentsOfClass returns
     * them; list number k in the per-alphabet combined lists refers to entry k here.
     */
    private List<SequenceListDocument> sequenceListDocuments;
    /**
     * Fields of the enclosing documents; getFieldOptions offers them as placeholders and
     * getPlaceholderValues fills them per document.
     */
    private DocumentFieldOptions documentFields;
    /**
     * Per-alphabet views over all lists, with one sub-list per document, so a combined index maps
     * straight to a list number and a position.
     */
    private ListFromCombinationOfLists<NucleotideSequenceDocument> nucleotideSequenceList;
    private ListFromCombinationOfLists<AminoAcidSequenceDocument> aminoAcidSequenceList;
    /**
     * Holds two sub-lists per document, nucleotides first and then amino acids, which is why
     * getListIndex halves the list number it gets from here.
     */
    private ListFromCombinationOfLists<? extends SequenceDocument> allSequenceList;
    /**
     * Writable fields come from getFields and are the only ones offered as rename targets; the
     * readable ones come from getExtendedFields and serve, together with the writable ones, only
     * as placeholders.
     */
    private List<DocumentField> writableNucleotideFields;
    private List<DocumentField> readableNucleotideFields;
    private List<DocumentField> writableProteinFields;
    private List<DocumentField> readableProteinFields;
    /**
     * Qualifier names found on the sequences of each kind; allQualifiers is their sorted union
     * with duplicates dropped.
     */
    private List<String> nucleotideQualifiers;
    private List<String> proteinQualifiers;
    private List<String> allQualifiers;
    private Options options;
    /**
     * The associated value is the alphabet to rename, where null stands for all sequences.
     */
    private Options.ComboBoxOption<OptionWithAssociatedValue<SequenceDocument.Alphabet>> sequenceTypeOption;
    /**
     * The associated value is null for the name and description choices and a DocumentField for
     * every field choice added by the listener in initOptions.
     */
    private Options.ComboBoxOption<OptionWithAssociatedValue<Object>> attributeOption;
    /**
     * Hidden batch bounds in combined-index units of the selected kind, with the end inclusive;
     * setStartIndex and setEndIndex write them, and performRename and toAbsoluteIndex read them.
     */
    private Options.IntegerOption startIndexOption;
    private Options.IntegerOption endIndexOption;

    /**
     * A null alphabet means both kinds; getSelectedAlphabet returns it, and the branches below
     * treat null as all sequences.
     */
    private static final OptionWithAssociatedValue<SequenceDocument.Alphabet> allSequencesOption = new OptionWithAssociatedValue<SequenceDocument.Alphabet>(
            "allSequencesInListOption", "All Sequences", "", null
    );

    private static final OptionWithAssociatedValue<SequenceDocument.Alphabet> nucleotideSequencesOption = new OptionWithAssociatedValue<SequenceDocument.Alphabet>(
            "nucleotideSequencesOption", "Nucleotide Sequences Only", "", SequenceDocument.Alphabet.NUCLEOTIDE
    );

    private static final OptionWithAssociatedValue<SequenceDocument.Alphabet> aminoAcidSequencesOption = new OptionWithAssociatedValue<SequenceDocument.Alphabet>(
            "aminoAcidSequencesOption", "Amino Acid Sequences Only", "", SequenceDocument.Alphabet.PROTEIN
    );

    /**
     * Set through setIncludeMetadata; when true, getPlaceholderValues also adds the annotation
     * qualifiers collected from each sequence.
     */
    private boolean includeDocumentFields;

    /**
     * The name and description choices carry no associated value, so getRenamer recognises them by
     * equality with these constants.
     */
    private static final OptionWithAssociatedValue<Object> nameProcedureOption = new OptionWithAssociatedValue<Object>(
            "nameProcedure", "Name of Sequence", "", null
    );
    /**
     * Also used in getPlaceholderValues to skip the name field, because that key is already filled
     * from the sequence name.
     */
    private static final String NAME_FIELD_CODE = "name";
    /**
     * The placeholder key for the sequence name; getFieldOptions offers it and
     * getPlaceholderValues fills it, so both use the same encoded key.
     */
    private static final String nameFieldKey = DocumentBatchRenameUtilities.encodeUniqueName(NAME_FIELD_CODE, false, "SLD");
    private static final OptionWithAssociatedValue<String> nameValueOption = new OptionWithAssociatedValue<String>(
            "nameValue", "Name of Sequence", "", nameFieldKey
    );

    private static final OptionWithAssociatedValue<Object> descriptionProcedureOption = new OptionWithAssociatedValue<Object>(
            "descriptionProcedure", "Description of Sequence", "", null
    );
    /**
     * The placeholder key for the description; getPlaceholderValues fills it with an empty string
     * when the sequence has no description.
     */
    private static final String descriptionFieldKey = DocumentBatchRenameUtilities.encodeUniqueName("description", false, "SLD");
    private static final OptionWithAssociatedValue<String> descriptionValueOption = new OptionWithAssociatedValue<String>(
            "descriptionValue", "Description of Sequence", "", descriptionFieldKey
    );

    /**
     * Progress is reported and cancellation checked only once every this many sequences; the same
     * value is passed on when building field and qualifier info.
     */
    private static final int PROGRESS_INTERVAL = 10000;

    /**
     * buildSequenceLists must run before initOptions, because initOptions reads the combined list
     * sizes and immediately runs the listener that reads the field lists.
     */
    public SequenceListDocumentsRenameProcedure(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        this.documents = documents;
        this.sequenceListDocuments = DocumentBatchRenameUtilities.getDocumentsOfClass(documents, SequenceListDocument.class);

        this.documentFields = new DocumentFieldOptions(documents);
        buildSequenceLists(sequenceListDocuments);

        initOptions();
    }

    /**
     * Rebuilds every combined list and the field and qualifier caches from the given lists; the
     * rest of the class reads these caches instead of the documents.
     */
    private void buildSequenceLists(List<SequenceListDocument> sequenceListDocuments){
        this.sequenceListDocuments = sequenceListDocuments;
        List<List<NucleotideSequenceDocument>> allNucleotideSequences = new ArrayList<List<NucleotideSequenceDocument>>();
        List<List<AminoAcidSequenceDocument>> allAminoAcidSequences = new ArrayList<List<AminoAcidSequenceDocument>>();
        List<List<? extends SequenceDocument>> allSequences = new ArrayList<List<? extends SequenceDocument>>();

        // Each document adds its nucleotide list and then its amino acid list to allSequences,
        // giving two sub-lists per document in document order.
        for (SequenceListDocument sequenceListDocument : sequenceListDocuments) {
            allSequences.add(sequenceListDocument.getNucleotideSequences());
            allSequences.add(sequenceListDocument.getAminoAcidSequences());

            allNucleotideSequences.add(sequenceListDocument.getNucleotideSequences());
            allAminoAcidSequences.add(sequenceListDocument.getAminoAcidSequences());

        }

        nucleotideSequenceList = new ListFromCombinationOfLists<NucleotideSequenceDocument>(allNucleotideSequences);
        aminoAcidSequenceList = new ListFromCombinationOfLists<AminoAcidSequenceDocument>(allAminoAcidSequences);
        allSequenceList =  new ListFromCombinationOfLists<SequenceDocument>(allSequences);

        // Fields and qualifiers are gathered separately per kind so that the selected kind can
        // later choose which of them to offer.
        DocumentBatchRenameUtilities.FieldAndQualifierInfo nucleotideInfo = DocumentBatchRenameUtilities.buildFieldAndQualifierInfo(nucleotideSequenceList, PROGRESS_INTERVAL);
        DocumentBatchRenameUtilities.FieldAndQualifierInfo aaInfo = DocumentBatchRenameUtilities.buildFieldAndQualifierInfo(aminoAcidSequenceList, PROGRESS_INTERVAL);

        writableNucleotideFields = nucleotideInfo.getFields(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);
        writableProteinFields = aaInfo.getFields(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);

        readableNucleotideFields = nucleotideInfo.getExtendedFields(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);
        readableProteinFields = aaInfo.getExtendedFields(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);

        nucleotideQualifiers = nucleotideInfo.getQualifierNamesFor(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);
        proteinQualifiers = aaInfo.getQualifierNamesFor(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);

        //noinspection unchecked
        allQualifiers = new ArrayList<String>(new TreeSet<String>(new ListFromCombinationOfLists<String>(nucleotideQualifiers, proteinQualifiers)));
    }

    /**
     * READ_ONLY picks the extended (readable) field lists, WRITABLE picks the writable lists, and
     * BOTH picks both.
     */
    private enum ReadableStatus {
        READ_ONLY,
        WRITABLE,
        BOTH
    }

    /**
     * Concatenates the chosen lists and removes duplicates by code; for example, WRITABLE with a
     * null alphabet joins the writable nucleotide and protein fields, and a field code present in
     * both appears once.
     */
    private List<DocumentField> getFieldsForStatus(ReadableStatus status, SequenceDocument.Alphabet alphabet) {
        List<List<DocumentField>> fields = new ArrayList<List<DocumentField>>();
        if (alphabet == null || alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            if (status == ReadableStatus.READ_ONLY || status == ReadableStatus.BOTH) {
                fields.add(readableNucleotideFields);
            }
            if (status == ReadableStatus.WRITABLE || status == ReadableStatus.BOTH) {
                fields.add(writableNucleotideFields);
            }
        }
        if (alphabet == null || alphabet == SequenceDocument.Alphabet.PROTEIN) {
            if (status == ReadableStatus.READ_ONLY || status == ReadableStatus.BOTH) {
                fields.add(readableProteinFields);
            }
            if (status == ReadableStatus.WRITABLE || status == ReadableStatus.BOTH) {
                fields.add(writableProteinFields);
            }
        }

        return DocumentBatchRenameUtilities.distinctByCode(new ListFromCombinationOfLists<DocumentField>(fields));
    }

    /**
     * Picks the qualifier list for the kind (null or anything else gives the union), drops repeats
     * while keeping the first occurrence, then passes the result through distinctStrings.
     */
    protected List<String> getQualifierNames(SequenceDocument.Alphabet alphabet) {
        List<String> allQualifiers;
        if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            allQualifiers = nucleotideQualifiers;
        } else if (alphabet == SequenceDocument.Alphabet.PROTEIN) {
            allQualifiers = proteinQualifiers;
        } else {
            allQualifiers = this.allQualifiers;
        }
        List<String> qualifiers = new ArrayList<String>();
        for (String qualifier : allQualifiers) {
            if (!qualifiers.contains(qualifier)) {
                qualifiers.add(qualifier);
            }
        }
        return DocumentBatchRenameUtilities.distinctStrings(qualifiers);
    }

    private void initOptions() {
        // Builds the option tree; the combo boxes created here are read later by
        // getSelectedAlphabet and getRenamer whenever a rename or preview runs.
        options = new Options(getClass());

        // Starts with just name and description; the listener below replaces these values with the
        // full set for the selected kind.
        attributeOption = options.addComboBoxOption("attributeProcedure", "Property to rename:", Arrays.asList(nameProcedureOption, descriptionProcedureOption), nameProcedureOption);

        // The defaults 0 and Integer.MAX_VALUE cover every sequence until a caller narrows the
        // batch through the setters.
        startIndexOption = options.addIntegerOption("startBatchIndexOption", "Start batch at index:", 0, 0, Integer.MAX_VALUE);
        startIndexOption.setVisible(false);
        endIndexOption = options.addIntegerOption("endBatchIndexInclusiveOption", "End batch at index (inclusive):", Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
        endIndexOption.setVisible(false);

        List<OptionWithAssociatedValue<SequenceDocument.Alphabet>> sequenceTypes = new ArrayList<OptionWithAssociatedValue<SequenceDocument.Alphabet>>(3);
        sequenceTypes.add(allSequencesOption);

        // A per-kind choice is offered only when both kinds are present; otherwise only "All
        // Sequences" is offered and the combo is hidden below.
        if(nucleotideSequenceList.size() > 0 && aminoAcidSequenceList.size() > 0)
        {
            sequenceTypes.add(nucleotideSequencesOption);
            sequenceTypes.add(aminoAcidSequencesOption);
        }

        sequenceTypeOption = options.addComboBoxOption("sequencesInSequenceListDocumentRenamableSequenceType",
                "Rename:", sequenceTypes, sequenceTypes.get(0));

        if(sequenceTypes.size() == 1)
        {
            sequenceTypeOption.setVisible(false);
        }

        // Rebuilds the rename targets whenever the sequence kind changes, so only fields that are
        // writable on the selected kind can be chosen.
        SimpleListener changeAttributeOptions = new SimpleListener() {
            @Override
            public void objectChanged() {
                List<OptionWithAssociatedValue<Object>> attributes = new ArrayList<OptionWithAssociatedValue<Object>>();
                attributes.add(nameProcedureOption);
                attributes.add(descriptionProcedureOption);
                for (DocumentField field : getFieldsForStatus(ReadableStatus.WRITABLE, getSelectedAlphabet())) {
                    attributes.add(new OptionWithAssociatedValue<Object>("fieldOption" + field.getCode(), field.getName(), field.getDescription(), field));
                }
                attributeOption.setPossibleValues(attributes);
            }
        };
        sequenceTypeOption.addChangeListener(changeAttributeOptions);
        // Runs once now so the attribute choices include the fields for the initial selection
        // before any change event happens.
        changeAttributeOptions.objectChanged();
    }

    public void setStartIndex(int startIndex) {
        startIndexOption.setValue(startIndex);
    }

    public void setEndIndex(int endIndex) {
        endIndexOption.setValue(endIndex);
    }


    public void setSequenceType(SequenceDocument.Alphabet alphabet) {
        // null maps to all sequences, NUCLEOTIDE maps to the nucleotide option, and any other
        // alphabet maps to the amino acid option.
        OptionWithAssociatedValue<SequenceDocument.Alphabet> sequenceTypeOptionValue = alphabet == null ? allSequencesOption :
                (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? nucleotideSequencesOption : aminoAcidSequencesOption);
        sequenceTypeOption.setValue(sequenceTypeOptionValue);
    }

    public void selectNameProcedure() {
        attributeOption.setValue(nameProcedureOption);
    }

    public void selectDescriptionProcedure() {
        attributeOption.setValue(descriptionProcedureOption);
    }

    /**
     * Matches by field code against the current choices, which depend on the selected kind;
     * returns false when no offered field has that code.
     */
    public boolean selectField(DocumentField field) {
        for (OptionWithAssociatedValue<Object> option : attributeOption.getPossibleOptionValues()) {
            Object associatedObject = option.getAssociatedValue();
            if (associatedObject instanceof DocumentField && ((DocumentField)associatedObject).getCode().equals(field.getCode())) {
                this.attributeOption.setValue(option);
                return true;
            }
        }
        return false;
    }

    @Override
    public void performRename(NameGenerator nameGenerator, ProgressListener progress) throws DocumentOperationException.Canceled, ParsingFailedException, ProblemsDuringBatchRenameException {
        // The selected kind and the renamer are fixed once here and used for every list in the
        // loop.
        SequenceDocument.Alphabet selectedAlphabet = getSelectedAlphabet();
        SequenceValueAccessor renamer = getRenamer();
        // Each sequence list gets one equal subtask of the caller's progress.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, sequenceListDocuments.size());
        // The batch range is in combined indices of the selected kind, counted across all lists.
        SequenceAnnotationInterval renameInterval = new SequenceAnnotationInterval(startIndexOption.getValue(), endIndexOption.getValue());
        // Running combined index of the first sequence of the current list, advanced by that
        // list's count after each pass.
        int startIndex = 0;
        ProblemsDuringBatchRenameException problems = new ProblemsDuringBatchRenameException();

        for (int i = 0; i < sequenceListDocuments.size(); i++) {
            compositeProgress.beginSubtask();
            SequenceListDocument listDoc = sequenceListDocuments.get(i);
            AnnotatedPluginDocument doc = documents.get(i);

            int sequenceCount = countSequences(listDoc, getSelectedAlphabet());
            // For example, two lists of 5 sequences give the intervals [0,4] and [5,9]; a list
            // with no sequences of the selected kind gives an empty interval such as [5,4].
            SequenceAnnotationInterval thisListInterval = new SequenceAnnotationInterval(startIndex, startIndex + sequenceCount - 1);
            if(renameInterval.intersectsWith(thisListInterval)) {
                // Converts the batch bounds into this list's own indices; for a batch of 3..7 over
                // two lists of 5, the first list gets 3..5 and the second gets
                // max(0,3-5)=0..min(5,7-5)=2, i.e. combined indices 5..7.
                int startIndexInThisList = Math.max(0, renameInterval.getMinimumIndex() - startIndex);
                int endIndexInThisList = Math.min(sequenceCount, renameInterval.getMaximumIndex() - startIndex);
                // Bulk path: builds a new list holding renamed copies and swaps it in, instead of
                // renaming sequences one by one.
                if (listDoc instanceof DefaultSequenceListDocument) {
                    DefaultSequenceListDocument deletableListDoc = (DefaultSequenceListDocument) listDoc;
                    boolean renameNucleotides = selectedAlphabet == null || selectedAlphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
                    boolean renameAminoAcids = selectedAlphabet == null || selectedAlphabet == SequenceDocument.Alphabet.PROTEIN;
                    // Each part is weighted by 10 per sequence it will handle; the added 0.1 keeps
                    // each weight above zero even when a part is skipped or empty.
                    CompositeProgressListener partProgress = new CompositeProgressListener(compositeProgress, new double[] {
                            (renameNucleotides ? 10 : 0) * listDoc.getNucleotideSequences().size() + 0.1,
                            (renameAminoAcids ? 10 : 0) * listDoc.getAminoAcidSequences().size() + 0.1
                    });
                    boolean renamedSomething = false;

                    if(renameNucleotides) {
                        // A DocumentOperationException is recorded as a systematic failure so the
                        // remaining lists are still processed; a ParsingFailedException is not
                        // caught here and ends the whole rename.
                        try {
                            renameRange(doc, deletableListDoc, startIndexInThisList, endIndexInThisList, renamer, nameGenerator, true, partProgress);
                        } catch(DocumentOperationException dBre) {
                            problems.addSystematicFailure(new SystematicRenameFailureException(dBre));
                        }
                        renamedSomething = true;
                    }
                    partProgress.beginNextSubtask();
                    if(renameAminoAcids) {
                        //we decrement the start and end index by the number of nucleotide sequences as the
                        // nucleotide sequences are ordered before the amino acid sequences
                        int startIndexAminoAcids = startIndexInThisList;
                        int endIndexAminoAcids = endIndexInThisList;
                        if(renameNucleotides) {
                            startIndexAminoAcids -= listDoc.getNucleotideSequences().size();
                            endIndexAminoAcids -= listDoc.getNucleotideSequences().size();
                        }
                        try {
                            renameRange(doc, deletableListDoc, startIndexAminoAcids, endIndexAminoAcids, renamer, nameGenerator, false, partProgress);
                        } catch(DocumentOperationException dBre) {
                            problems.addSystematicFailure(new SystematicRenameFailureException(dBre));
                        }
                        renamedSomething = true;
                    }
                    partProgress.setComplete();
                    // Reached only when the selected alphabet is neither null, NUCLEOTIDE nor
                    // PROTEIN.
                    if(!renamedSomething) {
                        throw new IllegalStateException("unknown type: " + selectedAlphabet);
                    }
                } else {
                    // Per-sequence path for other list types: walks this list's combined indices
                    // and renames those inside the batch in place.
                    for (int j = startIndex; j < startIndex + sequenceCount; j++) {
                        if(!renameInterval.contains(j)) {
                            continue;
                        }
                        try {
                            // A sequence whose value cannot be read or written is skipped, and the
                            // rest of the list carries on.
                            renameOrGetNames(j, nameGenerator, renamer, true);
                        } catch (CantRenameThisNameException | CantGetNameException e) {
                            continue;
                        }
                        int indexToDisplay = j - startIndex;
                        // Progress uses the index within this list; the check is also skipped for
                        // a sequence that was itself skipped above.
                        if (indexToDisplay % PROGRESS_INTERVAL == 0 && compositeProgress.setProgress(indexToDisplay, sequenceCount)) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                }
            }
            // Advanced even when the list was outside the batch, so later lists keep correct
            // combined offsets.
            startIndex += sequenceCount;
        }
        // Failures collected above are handed over only after every list has been processed.
        problems.throwMeIfAnyReasonToDoSo();
    }

    @Override
    public int getItemCount() {
        int result;
        if (getSelectedAlphabet() == SequenceDocument.Alphabet.PROTEIN) {
            result = aminoAcidSequenceList.size();
        } else if (getSelectedAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE) {
            result = nucleotideSequenceList.size();
        } else {   // All
            result = allSequenceList.size();
        }
        return result;
    }

    /**
     * Adds the batch start, so index 2 with a start of 100 refers to combined index 102.
     */
    private int toAbsoluteIndex(int index) {
        return index + startIndexOption.getValue();
    }

    @Override
    public List<String> getNames(NameGenerator nameGenerator, int index) throws ParsingFailedException, CantGetNameException {
        int absoluteIndex = toAbsoluteIndex(index);
        SequenceValueAccessor renamer = getRenamer();
        try {
            return renameOrGetNames(absoluteIndex, nameGenerator, renamer, false);
        } catch(CantRenameThisNameException CnE) {
            // Cannot happen here, because renameOrGetNames writes nothing when writeName is false.
            throw new RuntimeException("shouldnt be trying to rename names as we're only trying to return them here");
        }
    }

    /**
     * Resolves a combined index of the selected kind to its sequence, owning list and document,
     * then generates the new value; it writes the value when writeName is true and otherwise
     * returns the old and new values.
     */
    private List<String> renameOrGetNames(int sequenceIndex, NameGenerator nameGenerator, SequenceValueAccessor renamer,
                                                 boolean writeName) throws ParsingFailedException,
                                                                            CantRenameThisNameException,
                                                                            CantGetNameException {
        SequenceDocument initial = getSequence(sequenceIndex);
        int listIndex = getListIndex(sequenceIndex);
        SequenceListDocument listDoc = sequenceListDocuments.get(listIndex);
        AnnotatedPluginDocument doc = documents.get(listIndex);
        // The position is counted within that list's sequences of one kind, which is what the
        // per-kind replace calls in NameRenamer expect.
        int indexInList = getPositionInList(sequenceIndex);

        String currentValue = renamer.readValue(initial);

        // Placeholders are filled from this sequence and from the document that holds its list.
        String renamedValue = nameGenerator.generateName(currentValue, getPlaceholderValues(initial, doc));

        if(writeName) {
            // Writing goes through a fresh renamer for the currently selected attribute; the
            // method returns null in this mode.
            getRenamer().writeValueInList(listDoc, initial, indexInList, renamedValue);
            return null;
        }
        else {
            return Arrays.asList(currentValue, renamedValue);
        }
    }

    /**
     * writeValue sets the value on an editable copy (used by renameRange); writeValueInList
     * changes a sequence inside its list (used for per-sequence renames); readValue supplies the
     * current value to the name generator.
     */
    private interface SequenceValueAccessor {
        void writeValue(DefaultSequenceDocument sequence, String value);
        void writeValueInList(SequenceListDocument list, SequenceDocument nucSequence, int index, String value)
                throws CantRenameThisNameException;
        String readValue(SequenceDocument sequence) throws CantGetNameException;
    }

    /**
     * A null alphabet adds both counts; for example, 3 nucleotide and 4 amino acid sequences give
     * 7, or 3 when only nucleotides are selected.
     */
    private static int countSequences(SequenceListDocument listDoc, SequenceDocument.Alphabet selectedAlphabet) {
        int count = 0;
        if(selectedAlphabet == null || selectedAlphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            count += listDoc.getNucleotideSequences().size();
        }
        if(selectedAlphabet == null || selectedAlphabet == SequenceDocument.Alphabet.PROTEIN) {
            count += listDoc.getAminoAcidSequences().size();
        }
        return count;
    }

    /**
     * Renames the sequences of one type in the supplied range by replacing the contents of the given sequenceList
     * with a list holding renamed copies of them.
     *
     * @param doc The annotated document holding the sequenceList, used for the placeholder values of the new names
     * @param sequenceList the editable sequence list whose contents are replaced
     * @param startIndex The index to start renaming sequences at
     * @param endIndex the index to stop renaming sequences at (inclusive)
     * @param renamer reads and writes the value being renamed
     * @param nameGenerator generates the new value from the current one
     * @param nucleotides Whether we're renaming nucleotide sequences or false if dealing with amino acids
     * @param progress Progress object so we can update the progress bar appropriately
     * @throws DocumentOperationException If cancelled or there was a problem with adding the sequences to list
     * @throws ParsingFailedException If generating a new value failed to parse
     * */
    private void renameRange(final AnnotatedPluginDocument doc, final
            DefaultSequenceListDocument sequenceList,
            final int startIndex, final int endIndex,
            final SequenceValueAccessor renamer, final NameGenerator nameGenerator, final boolean nucleotides,
            final ProgressListener progress)
            throws DocumentOperationException, ParsingFailedException {
        // Works only on the sequences of the requested kind; a list with none of them is left
        // untouched.
        int sequenceCount = nucleotides ? sequenceList.getNucleotideSequences().size() : sequenceList.getAminoAcidSequences().size();
        if(sequenceCount > 0) {
            SequenceTransformer transformer = new SequenceTransformer() {
                @Override
                public SequenceDocument transform(SequenceDocument original, int positionInList) throws DocumentOperationException {
                    SequenceDocument newSequence;
                    // Positions outside the range keep the original object, so only sequences
                    // inside the batch are copied.
                    if(startIndex <= positionInList && positionInList <= endIndex) {
                        // The new value is set on an editable copy, which leaves the original
                        // sequence unchanged until the list contents are replaced.
                        DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(original);
                        try {
                            String candidateName = nameGenerator.generateName(renamer.readValue(original), getPlaceholderValues(original, doc));
                            renamer.writeValue(copy, candidateName);
                        } catch (ParsingFailedException pfE) {
                            // transform may only throw DocumentOperationException, so the parse
                            // failure is wrapped here and unwrapped again below.
                            throw new DocumentOperationException(pfE);
                        } catch (CantGetNameException cGE) {
                            //We will just not rename the name if we can't get it
                        }
                        // If the value could not be read, the copy still replaces the original,
                        // with its value unchanged.
                        newSequence = copy;
                    } else {
                        newSequence = original;
                    }
                    return newSequence;
                }
            };

            try {
                DefaultSequenceListDocument newSequenceList = transformSequences(sequenceList, nucleotides, transformer, progress);
                // The original list object keeps its identity and receives the contents of the
                // newly built list.
                sequenceList.replaceContents(newSequenceList);
            } catch (DocumentOperationException dBre) {
                // unwraps the original parsing exception from the DocumentOperationException
                if (dBre.getCause() instanceof ParsingFailedException) {
                    // Restores the parse failure for the caller, so performRename lets it
                    // propagate instead of recording it as a systematic failure.
                    throw (ParsingFailedException)dBre.getCause();
                }
                throw dBre;
            }

        }
    }

    @Override
    public List<OptionWithAssociatedValue<String>> getFieldOptions() {
        List<OptionWithAssociatedValue<String>> result = new ArrayList<OptionWithAssociatedValue<String>>();
        List<OptionWithAssociatedValue<String>> documentFieldOptions = documentFields.getFieldOptions();
        // The document field section and its heading appear only when the documents have fields.
        if (documentFieldOptions.size() > 0) {
            result.add(new OptionWithAssociatedValue<String>(
                    new Options.OptionValue("apdFieldHeading", "Fields of Documents", ""), null
            ));
            result.addAll(documentFieldOptions);
        }

        // BOTH is used because any field that can be read may serve as a placeholder, not only the
        // writable ones.
        List<DocumentField> fields = getFieldsForStatus(ReadableStatus.BOTH, getSelectedAlphabet());
        result.add(new OptionWithAssociatedValue<String>(
                new Options.OptionValue("fieldHeading", "Fields of Sequences in this List", ""), null
        ));

        result.add(nameValueOption);
        result.add(descriptionValueOption);
        for (DocumentField field : fields) {
            String optionKey = toOptionKey(field.getCode(), false);
            result.add(new OptionWithAssociatedValue<String>("sldFieldOption" + field.getCode(), field.getName(), field.getDescription(), optionKey));
        }

        // The qualifier section and its heading are added only when the selected kind has
        // qualifiers.
        List<String> qualifierNames = getQualifierNames(getSelectedAlphabet());
        if (qualifierNames.size() > 0) {
            result.add(new OptionWithAssociatedValue<String>(
                    new Options.OptionValue("qualifierHeading", "Qualifiers of Sequences in this List", ""), null
            ));

            for (String qualifier : qualifierNames) {
                String optionKey = toOptionKey(qualifier, true);
                result.add(new OptionWithAssociatedValue<String>("sldQualifierOption" + qualifier, qualifier, "", optionKey));
            }
        }

        return result;
    }

    @Override
    public void setIncludeMetadata(boolean include) {
        includeDocumentFields = include;
    }

    /**
     * Passing the qualifier flag keeps a qualifier and a field with the same code on different
     * keys, and "SLD" is the same tag used for the name and description keys.
     */
    private static String toOptionKey(String fieldCode, boolean isQualifier) {
        return DocumentBatchRenameUtilities.encodeUniqueName(fieldCode, isQualifier, "SLD");
    }

    /**
     * Builds the placeholder values for one sequence; Guava's ImmutableMap.Builder rejects null
     * values and fails on duplicate keys when built, so missing values become empty strings.
     */
    private Map<String, String> getPlaceholderValues(SequenceDocument sequence, AnnotatedPluginDocument listDocument) {
        ImmutableMap.Builder<String, String> map = ImmutableMap.builder();
        map.put(nameFieldKey, sequence.getName());
        map.put(descriptionFieldKey, sequence.getDescription() == null ? "" : sequence.getDescription());
        for (Map.Entry<String, String> detail : documentFields.getFieldEntries(listDocument)) {
            map.put(detail.getKey(), detail.getValue());
        }

        for (DocumentField field : getFieldsForStatus(ReadableStatus.BOTH, getSelectedAlphabet())) {
            // Name and description are skipped because their keys were already put above, and
            // putting them again would give a duplicate key.
            if (field.getCode().equals(DocumentField.DESCRIPTION_FIELD.getCode()) || field.getCode().equals(NAME_FIELD_CODE)) {
                continue;
            }
            // Fields missing on this sequence map to an empty string, so every offered field key
            // still has a value.
            Object fieldValue = sequence.getFieldValue(field.getCode());
            if (fieldValue == null) {
                fieldValue = "";
            }
            map.put(toOptionKey(field.getCode(), false), fieldValue.toString());
        }

        for (String qualifier : getQualifierNames(getSelectedAlphabet())) {
            map.put(toOptionKey(qualifier, true), DocumentBatchRenameUtilities.getQualifierValue(sequence, qualifier));
        }

        if (includeDocumentFields) {
            // Only when metadata is enabled; these entries join the same builder as the keys
            // above.
            map.putAll(AnnotationQualifiers.collectQualifiers(sequence));
        }

        return map.build();
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public String getDisplayName() {
        return "Sequences in Sequence List";
    }

    private SequenceDocument.Alphabet getSelectedAlphabet() {
            // Returns null when "All Sequences" is selected.
            return sequenceTypeOption.getValue().getAssociatedValue();
    }

    private SequenceValueAccessor getRenamer() {
        // A new accessor is created on each call; heading values and any other choice without a
        // DocumentField end in an IllegalStateException.
        OptionWithAssociatedValue<Object> renamableTypeValue = attributeOption.getValue();
        if(renamableTypeValue.equals(nameProcedureOption)) {
            return new NameRenamer();
        }
        else if(renamableTypeValue.equals(descriptionProcedureOption)) {
            return new DescriptionRenamer();
        }
        else {
            Object associatedObject = renamableTypeValue.getAssociatedValue();
            if (associatedObject instanceof DocumentField) {
                return new FieldRenamer((DocumentField)renamableTypeValue.getAssociatedValue());
            }
        }
        throw new IllegalStateException("associated object=" + renamableTypeValue.getAssociatedValue() +
                (renamableTypeValue.getAssociatedValue() != null ? ", class=" + renamableTypeValue.getAssociatedValue().getClass() : ""));
    }

    private SequenceDocument getSequence(int positionInCombinedList)
    {
        SequenceDocument result;
        if (getSelectedAlphabet() == SequenceDocument.Alphabet.PROTEIN) {
            result = aminoAcidSequenceList.get(positionInCombinedList);
        } else if (getSelectedAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE) {
            result = nucleotideSequenceList.get(positionInCombinedList);
        } else {   // All
            result = allSequenceList.get(positionInCombinedList);
        }
        return result;
    }

    private int getListIndex(int positionInCombinedList)
    {
        int result;

        SequenceDocument.Alphabet selectedAlphabet = getSelectedAlphabet();
        if (selectedAlphabet == SequenceDocument.Alphabet.PROTEIN) {
            result = aminoAcidSequenceList.getListNumber(positionInCombinedList);
        } else if (selectedAlphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            result = nucleotideSequenceList.getListNumber(positionInCombinedList);
        } else if (selectedAlphabet == null) {   // All
            // allSequenceList holds two sub-lists per document, so its sub-lists n0, a0, n1, a1
            // give list number 3 for the second document's amino acids, and 3/2 = 1.
            result = allSequenceList.getListNumber(positionInCombinedList) / 2;
        }
        else {
            throw new IllegalStateException("Expected null here, yet we got alphabet type: " + selectedAlphabet);
        }
        return result;
    }

    private int getPositionInList(int positionInCombinedList)
    {
        int result;

        SequenceDocument.Alphabet selectedAlphabet = getSelectedAlphabet();
        if (selectedAlphabet == SequenceDocument.Alphabet.PROTEIN) {
            result = aminoAcidSequenceList.getPositionWithinList(positionInCombinedList);
        } else if (selectedAlphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            result = nucleotideSequenceList.getPositionWithinList(positionInCombinedList);
        } else if (selectedAlphabet == null) {   // All
            result = allSequenceList.getPositionWithinList(positionInCombinedList);
        }
        else {
            throw new IllegalStateException("Expected null here, yet we got alphabet type: " + selectedAlphabet);
        }
        return result;
    }

    class NameRenamer implements SequenceValueAccessor {
        @Override
        public void writeValue(DefaultSequenceDocument sequence, String name) {
            sequence.setName(name);
        }

        @Override
        public void writeValueInList(SequenceListDocument listDoc, SequenceDocument baseSequence, int indexInList, String name) throws CantRenameThisNameException {
            // A Renamable sequence is renamed in place; an ImmutableSequence in an extended
            // editable list gets a renamed copy; any other case cannot be renamed.
            SequenceDocument newSequence = null;
            if(baseSequence instanceof Renamable) {
                ((Renamable)baseSequence).setName(name);
                newSequence = baseSequence;
            } else if((baseSequence instanceof ImmutableSequence) && (listDoc instanceof ExtendedEditableSequenceListDocument)) {
                ImmutableSequence immutableSequence = ((ImmutableSequence) baseSequence);
                newSequence = immutableSequence.createCopyWithNewName(name);
            }
            else {
                throw new CantRenameThisNameException("Attempting to rename a sequence that is not renamable: " +
                        baseSequence.getClass());
            }

            // Only extended editable lists get the sequence put back at its position by kind; for
            // other lists the in-place rename is the only change.
            if(listDoc instanceof ExtendedEditableSequenceListDocument) {
                if(newSequence instanceof NucleotideSequenceDocument) {
                    ((ExtendedEditableSequenceListDocument)listDoc)
                            .replaceNucleotideSequence(indexInList, (NucleotideSequenceDocument)newSequence);
                }
                else if(newSequence instanceof AminoAcidSequenceDocument) {
                    ((ExtendedEditableSequenceListDocument)listDoc)
                            .replaceAminoAcidSequence(indexInList, (AminoAcidSequenceDocument)newSequence);
                }
                else {
                    throw new IllegalStateException("Attempted to rename an Sequence of class " +
                            newSequence.getClass() + ". This class is netiher an AminoAcidSequenceDocument nor" +
                            " a NucleotideSequenceDocument. Hence the ExtendedEditableSequenceListDocument it is a" +
                            " part of has no way of adding the copy with a new name.");
                }
            }
        }

        @Override
        public String readValue(SequenceDocument sequence) {
            return sequence.getName();
        }
    }

    class DescriptionRenamer implements SequenceValueAccessor {
        @Override
        public void writeValue(DefaultSequenceDocument sequence, String description) {
            sequence.setDescription(description);
        }

        @Override
        public void writeValueInList(SequenceListDocument listDoc, SequenceDocument baseSequence, int indexInList, String description) throws CantRenameThisNameException {
            // Descriptions can only be changed in place, so only DefaultSequenceDocument sequences
            // are accepted.
            if(!(baseSequence instanceof DefaultSequenceDocument)) {
                throw new CantRenameThisNameException("Cannot rename descriptions of sequences in " + listDoc +
                        " as it is not a SequenceListOnDisk nor does it contain DefaultSequenceDocument sequences");
            } else {
                ((DefaultSequenceDocument) baseSequence).setDescription(description);
            }
        }

        @Override
        public String readValue(SequenceDocument sequence) {
            // A missing description reads as an empty string before it reaches the name generator.
            String value = sequence.getDescription();
            return value == null ? "" : value;
        }
    }

    /**
     * Reads and writes a single field, chosen by code, on each sequence.
     */
    class FieldRenamer implements SequenceValueAccessor {

        private DocumentField field;

        FieldRenamer(DocumentField field) {
            this.field = field;
        }

        @Override
        public void writeValue(DefaultSequenceDocument sequence, String description) {
            sequence.setFieldValue(field.getCode(), description);
        }

        @Override
        public void writeValueInList(SequenceListDocument listDoc, SequenceDocument baseSequence, int indexInList, String description) throws CantRenameThisNameException {
            // Like descriptions, a field value can only be set in place on a
            // DefaultSequenceDocument.
            if(!(baseSequence instanceof DefaultSequenceDocument)) {
                throw new CantRenameThisNameException("Cannot rename sequences in " + listDoc +
                        " as it is not a SequenceListOnDisk nor does it contain DefaultSequenceDocument sequences");
            } else {
                ((DefaultSequenceDocument) baseSequence).setFieldValue(field.getCode(), description);
            }
        }

        @Override
        public String readValue(SequenceDocument sequence) {
            // A missing field value reads as an empty string; any other value is read through
            // toString.
            Object field = sequence.getFieldValue(this.field.getCode());
            return field == null ? "" : field.toString();
        }
    }

    /**
     * index is the position within the list of the kind being transformed, which renameRange
     * compares against its local bounds.
     */
    private interface SequenceTransformer {
        SequenceDocument transform(SequenceDocument original, int index) throws DocumentOperationException;
    }

    /**
     * Goes through the nucleotide or amino acid sequences of sequenceList and calls transform on each of them. The
     * resulting sequences make up the new sequence list, together with the untouched sequences of the other type.
     *
     * @param sequenceList The list to create a copy with transformed sequences from
     * @param nucleotides A bool stating whether the sequences being transformed in the list are nucleotide or not. False
     *                    means that they are amino acids.
     * @param transform the transformation to apply to each sequence
     * @param progress The progress used to update progress and detect cancellation
     * @throws DocumentOperationException If cancelled or fails to create the new list
     * */
    public static DefaultSequenceListDocument transformSequences(SequenceListDocument sequenceList,
            boolean nucleotides,
            SequenceTransformer transform,
            ProgressListener progress)
            throws DocumentOperationException {
        // Only the requested kind is transformed; the other kind of sequence is carried over
        // unchanged.
        List<? extends SequenceDocument> allDocs = nucleotides
                ? sequenceList.getNucleotideSequences() : sequenceList.getAminoAcidSequences();
        int size = allDocs.size();
        // The first half of the progress covers the transformation and the second half covers
        // building the new list.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 2);
        SequenceListOnDisk.Builder nucBuilder = new SequenceListOnDisk.Builder(false,
                SequenceDocument.Alphabet.NUCLEOTIDE, false);
        SequenceListOnDisk.Builder aaBuilder = new SequenceListOnDisk.Builder(false,
                SequenceDocument.Alphabet.PROTEIN, false);
        for(int i = 0; i < size; i++) {
            // Index 0 is always checked, so cancellation is seen before the first transform.
            if( (i % PROGRESS_INTERVAL) == 0 && compositeProgressListener.setProgress(i, size)) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceDocument doc = allDocs.get(i);
            SequenceDocument newDoc = transform.transform(doc, i);
            // Only the builder for the transformed kind receives sequences, so the other builder
            // stays empty.
            if(nucleotides) {
                nucBuilder.addSequence(newDoc, ProgressListener.EMPTY);
            }
            else {
                aaBuilder.addSequence(newDoc, ProgressListener.EMPTY);
            }
        }
        compositeProgressListener.beginNextSubtask();
        // An empty builder means that kind was not transformed (or had no sequences), so the
        // original list of that kind is reused.
        return DefaultSequenceListDocument.forBothSequenceTypes(
                nucBuilder.getNumberOfSequences() > 0 ?
                        nucBuilder.toSequenceList(compositeProgressListener) : sequenceList.getNucleotideSequences(),
                aaBuilder.getNumberOfSequences() > 0 ?
                        aaBuilder.toSequenceList(compositeProgressListener) : sequenceList.getAminoAcidSequences());
    }
}
