/*
 * Renames the sequences held inside sequence list documents, using a Renamer that rewrites each
 * sequence's current value from a map of tokens. The constructor flattens the nucleotide and amino
 * acid sequences of every list into combined lists, gathers the fields and annotation qualifiers
 * those sequences carry, and then builds the Options. The sequence-type option decides which
 * combined list an absolute index refers to, and a listener keeps the property choices in step
 * with that option. getNames previews one sequence by index. performRename walks the lists in
 * order: it rebuilds DefaultSequenceListDocument contents from a mapped copy and writes other
 * lists one sequence at a time through a ValueAccessor.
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
import com.nordedex.plugins.batchRename.Renamer;
import com.nordedex.plugins.batchRename.annotation.AnnotationUtilities;
import com.nordedex.plugins.batchRename.renamingthings.DocumentBatchRenameUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.common.sorting.StringComparators;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Hidden start and end index options bound the absolute range that performRename touches, counted
 * over the combined list for the selected sequence type.
 */
public class SequenceListDocumentsRenameProcedure implements BatchRenameMethod, ExtendedPropertyToggle
{

    /**
     * Input documents as given. performRename and processSequence read this list with the same
     * index as sequenceListDocuments, so the i-th entry must wrap the i-th sequence list.
     */
    private List<AnnotatedPluginDocument> annotatedDocuments;
    private List<SequenceListDocument> sequenceListDocuments;
    /**
     * Cache of the input documents' own fields, which supplies the 'Fields of Documents' choices
     * and their token values.
     */
    private RenameFieldCache documentProperties;
    /**
     * Concatenation of every list's nucleotide sequences; an index into it is the absolute index
     * when only nucleotides are selected.
     */
    private ListFromCombinationOfLists<NucleotideSequenceDocument> nucleotideSequences;
    private ListFromCombinationOfLists<AminoAcidSequenceDocument> aminoAcidSequences;
    /**
     * Holds two sublists per document, nucleotides then amino acids, which is why getListNumberAt
     * halves the list number it gets back.
     */
    private ListFromCombinationOfLists<? extends SequenceDocument> allSequences;

    /**
     * Field lists per alphabet, split by whether they may be written; getFieldsByStatus merges
     * them on demand.
     */
    private List<DocumentField> nucleotideWritableFields;
    private List<DocumentField> nucleotideReadOnlyFields;
    private List<DocumentField> aminoAcidWritableFields;
    private List<DocumentField> aminoAcidReadOnlyFields;

    /**
     * Qualifier names found on each alphabet's sequences; allQualifiers is their sorted union
     * without duplicates.
     */
    private List<String> nucleotideQualifiers;
    private List<String> aminoAcidQualifiers;
    private List<String> allQualifiers;

    private Options options;
    /**
     * The selected sequence type picks the combined list behind every absolute index; the property
     * choice picks the ValueAccessor used to read and write.
     */
    private Options.ComboBoxOption<OptionWithAssociatedValue<SequenceDocument.Alphabet>> sequenceTypeOption;
    private Options.ComboBoxOption<OptionWithAssociatedValue<Object>> propertyOption;
    /**
     * Hidden options holding the inclusive absolute range to rename; the defaults 0 and
     * Integer.MAX_VALUE cover every sequence.
     */
    private Options.IntegerOption startIndexOption;
    private Options.IntegerOption endIndexOption;

    /**
     * An associated alphabet of null means both kinds, and every alphabet switch in this class
     * reads null as all sequences.
     */
    private static final OptionWithAssociatedValue<SequenceDocument.Alphabet> allSequencesOption =
            new OptionWithAssociatedValue<SequenceDocument.Alphabet>(
                    "allSequencesInListOption", "All Sequences", "", null
            );
    private static final OptionWithAssociatedValue<SequenceDocument.Alphabet> nucleotideOnlyOption =
            new OptionWithAssociatedValue<SequenceDocument.Alphabet>(
                    "nucleotideSequencesOption", "Nucleotide Sequences Only", "", SequenceDocument.Alphabet.NUCLEOTIDE
            );
    private static final OptionWithAssociatedValue<SequenceDocument.Alphabet> aminoAcidOnlyOption =
            new OptionWithAssociatedValue<SequenceDocument.Alphabet>(
                    "aminoAcidSequencesOption", "Amino Acid Sequences Only", "", SequenceDocument.Alphabet.PROTEIN
            );

    /**
     * Set through setIncludeExtendedProperties; when true, buildTokenMap also adds each sequence's
     * annotation map.
     */
    private boolean includeExtraTokens;
    /**
     * Name and description choices carry null as their value and are told apart by equals in
     * getSelectedProcedure; field choices carry their DocumentField.
     */
    private static final OptionWithAssociatedValue<Object> nameProcedureOption =
            new OptionWithAssociatedValue<Object>("nameProcedure", "Name of Sequence", "", null);

    private static final String NAME_CODE = "name";
    /**
     * nameTokenKey is built by the same call toTokenKey makes, so it equals toTokenKey(NAME_CODE,
     * false).
     */
    private static final String nameTokenKey = DocumentBatchRenameUtilities.encodeUniqueName(NAME_CODE, false, "SLD");
    private static final OptionWithAssociatedValue<String> nameValueOption =
            new OptionWithAssociatedValue<String>("nameValue", "Name of Sequence", "", nameTokenKey);

    private static final OptionWithAssociatedValue<Object> descriptionProcedureOption =
            new OptionWithAssociatedValue<Object>("descriptionProcedure", "Description of Sequence", "", null);
    private static final String descriptionTokenKey =
            DocumentBatchRenameUtilities.encodeUniqueName("description", false, "SLD");
    private static final OptionWithAssociatedValue<String> descriptionValueOption =
            new OptionWithAssociatedValue<String>(
                    "descriptionValue", "Description of Sequence", "", descriptionTokenKey
            );
    /**
     * Chunk size passed when scanning fields, and the spacing, in sequences, between progress and
     * cancel checks.
     */
    private static final int CHUNK_SIZE = 10000;

    public SequenceListDocumentsRenameProcedure(List<AnnotatedPluginDocument> docs) throws DocumentOperationException
    {

        this.annotatedDocuments = docs;
        // Only the inputs that are sequence lists are kept here, while annotatedDocuments keeps
        // every input.
        sequenceListDocuments = DocumentBatchRenameUtilities.getDocumentsOfClass(docs, SequenceListDocument.class);

        this.documentProperties = new RenameFieldCache(docs);
        initSequenceLists(sequenceListDocuments);

        // initOptions must run after initSequenceLists, because it reads the nucleotide and amino
        // acid counts and the field lists that step fills.
        initOptions();
    }

    /**
     * Each document adds its nucleotide list and then its amino acid list. For two documents
     * holding 3+2 and 1+0 sequences, allSequences reads n,n,n,a,a,n, and absolute index 5 sits in
     * sublist 2, which belongs to document 1.
     */
    private void initSequenceLists(List<SequenceListDocument> sequenceListDocuments){
        this.sequenceListDocuments = sequenceListDocuments;

        List<List<NucleotideSequenceDocument>> allNucleotideSequenceLists = new ArrayList<List<NucleotideSequenceDocument>>();
        List<List<AminoAcidSequenceDocument>> allAminoAcidSequenceLists = new ArrayList<List<AminoAcidSequenceDocument>>();
        List<List<? extends SequenceDocument>> allSequenceLists = new ArrayList<List<? extends SequenceDocument>>();
        for(SequenceListDocument document : sequenceListDocuments) {
            allSequenceLists.add(document.getNucleotideSequences());
            allSequenceLists.add(document.getAminoAcidSequences());
            allNucleotideSequenceLists.add(document.getNucleotideSequences());
            allAminoAcidSequenceLists.add(document.getAminoAcidSequences());
        }

        this.nucleotideSequences = new ListFromCombinationOfLists<NucleotideSequenceDocument>(allNucleotideSequenceLists);
        this.aminoAcidSequences = new ListFromCombinationOfLists<AminoAcidSequenceDocument>(allAminoAcidSequenceLists);
        this.allSequences = new ListFromCombinationOfLists<SequenceDocument>(allSequenceLists);

        // Fields and qualifiers are scanned separately per alphabet, so each sequence-type choice
        // shows only what its own sequences carry.
        DocumentBatchRenameUtilities.FieldAndQualifierInfo nucleotideInfo = DocumentBatchRenameUtilities.getFieldAndQualifierInfo(nucleotideSequences, CHUNK_SIZE);
        DocumentBatchRenameUtilities.FieldAndQualifierInfo aminoInfo = DocumentBatchRenameUtilities.getFieldAndQualifierInfo(aminoAcidSequences, CHUNK_SIZE);

        nucleotideWritableFields = nucleotideInfo.getRenamableFields(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);
        aminoAcidWritableFields = aminoInfo.getRenamableFields(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);
        nucleotideReadOnlyFields = nucleotideInfo.getNonRenamableFields(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);
        aminoAcidReadOnlyFields = aminoInfo.getNonRenamableFields(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);

        nucleotideQualifiers = nucleotideInfo.getQualifiers(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);
        aminoAcidQualifiers = aminoInfo.getQualifiers(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);

        // TreeSet drops names present on both alphabets and sorts the rest in natural string
        // order.
        List<String> allQualifiers = new ListFromCombinationOfLists<String>(nucleotideQualifiers, aminoAcidQualifiers);
        this.allQualifiers = new ArrayList<String>(new TreeSet<String>(allQualifiers));
    }

    /**
     * Filter for getFieldsByStatus; BOTH takes read-only and writable fields together.
     */
    private enum ReadableStatus {
        READ_ONLY, WRITABLE, BOTH;
    }

    /**
     * Strategy for one property: getValue reads the current text, setValue writes into an editable
     * copy, and setValueInList writes into a sequence that stays in its list.
     */
    private interface ValueAccessor {
        void setValue(DefaultSequenceDocument defaultSequenceDocument, String newValue);

        void setValueInList(SequenceListDocument d, SequenceDocument sd,
            int positionWithinList, String newValueForIt)
            throws CantRenameThisNameException;

        String getValue(SequenceDocument sequenceDocument) throws CantGetNameException;
    }

    /**
     * Merges the field lists chosen by status and alphabet, with a null alphabet taking both.
     * distinctByCode reduces fields sharing a code to one, and sortWithNameFirst orders the
     * result.
     */
    private List<DocumentField> getFieldsByStatus(ReadableStatus status, SequenceDocument.Alphabet alphabet){

        List<List<DocumentField>> possibleFields = new ArrayList<List<DocumentField>>();
        if(alphabet == null || alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            if(status == ReadableStatus.READ_ONLY || status == ReadableStatus.BOTH) {
                possibleFields.add(nucleotideReadOnlyFields);
            }
            if(status == ReadableStatus.WRITABLE || status == ReadableStatus.BOTH) {
                possibleFields.add(nucleotideWritableFields);
            }
        }
        if(alphabet == null || alphabet == SequenceDocument.Alphabet.PROTEIN) {
            if(status == ReadableStatus.READ_ONLY || status == ReadableStatus.BOTH) {
                possibleFields.add(aminoAcidReadOnlyFields);
            }
            if(status == ReadableStatus.WRITABLE || status == ReadableStatus.BOTH) {
                possibleFields.add(aminoAcidWritableFields);
            }
        }
        return DocumentBatchRenameUtilities.sortWithNameFirst(DocumentBatchRenameUtilities.distinctByCode(new ListFromCombinationOfLists<DocumentField>(possibleFields)));
    }

    protected List<String> getQualifierNames(SequenceDocument.Alphabet alphabet) {
        List<String> allQualifiers;
        // A null alphabet, or any value other than NUCLEOTIDE or PROTEIN, falls through to the
        // merged list.
        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            allQualifiers = this.nucleotideQualifiers;
        } else if(alphabet == SequenceDocument.Alphabet.PROTEIN) {
            allQualifiers = this.aminoAcidQualifiers;
        } else {
            allQualifiers = this.allQualifiers;
        }
        // Copies the names without duplicates into a new list before distinctStrings and the
        // StringComparators sort, so the stored lists are not reordered.
        List<String> allNames = new ArrayList<String>();
        for(String s : allQualifiers) {
            if(!allNames.contains(s)) {
                allNames.add(s);
            }
        }
        List<String> distinct = DocumentBatchRenameUtilities.distinctStrings(allNames);
        Collections.sort(distinct, StringComparators.comparator());
        return distinct;
    }

    /**
     * Options are built once; propertyOption starts with name and description only and gets its
     * field choices from the listener installed below.
     */
    private void initOptions(){
        options = new Options(this.getClass());
        propertyOption = options.addComboBoxOption("attributeProcedure", "Property to rename:",
                Arrays.asList(nameProcedureOption, descriptionProcedureOption), nameProcedureOption
        );
        // Start and end options are hidden, so they are changed only through setStartIndex and
        // setEndIndex.
        startIndexOption = options.addIntegerOption("startBatchIndexOption",
                "Start batch at index:", 0, 0, Integer.MAX_VALUE);
        startIndexOption.setVisible(false);
        endIndexOption = options.addIntegerOption(
                "endBatchIndexInclusiveOption", "End batch at index (inclusive):", Integer.MAX_VALUE,
                0, Integer.MAX_VALUE);
        endIndexOption.setVisible(false);

        List<OptionWithAssociatedValue<SequenceDocument.Alphabet>> possibleValues =
                new ArrayList<OptionWithAssociatedValue<SequenceDocument.Alphabet>>(3);
        possibleValues.add(allSequencesOption);
        // Per-alphabet choices appear only when both kinds exist; with a single kind, 'All
        // Sequences' already covers it and the combo is hidden.
        if(nucleotideSequences.size()>0 && aminoAcidSequences.size()>0){ //allSequences is a superset of nucleotide & amino acid
            possibleValues.add(nucleotideOnlyOption);
            possibleValues.add(aminoAcidOnlyOption);
        }
        sequenceTypeOption = options.addComboBoxOption("sequencesInSequenceListDocumentRenamableSequenceType", "Rename:", possibleValues,
            possibleValues.get(0));
        if(possibleValues.size()==1){
            sequenceTypeOption.setVisible(false);
        }

        // Rebuilds the property choices each time the sequence type changes, listing name,
        // description and the fields writable for the selected alphabet.
        SimpleListener updateAttributesListener = new SimpleListener() {
            public void objectChanged() {

                List<OptionWithAssociatedValue<Object>> possibleValues = new ArrayList<OptionWithAssociatedValue<Object>>();
                possibleValues.add(nameProcedureOption);
                possibleValues.add(descriptionProcedureOption);
                for(DocumentField field : getFieldsByStatus(ReadableStatus.WRITABLE, getSelectedAlphabet())) {
                    OptionWithAssociatedValue<Object> option = new OptionWithAssociatedValue<Object>("fieldOption"+field.getCode(), field.getName(), field.getDescription(), field);
                    possibleValues.add(option);

                }
                propertyOption.setPossibleValues(possibleValues);
            }
        };
        sequenceTypeOption.addChangeListener(updateAttributesListener);
        // Called once directly so that field choices exist before any change event fires.
        updateAttributesListener.objectChanged();
    }

    /**
     * Absolute index, over the combined list of the selected type, of the first sequence to
     * rename; getNames also counts from here.
     */
    public void setStartIndex(int start) {
        this.startIndexOption.setValue(start);
    }

    /**
     * Inclusive absolute index of the last sequence to rename.
     */
    public void setEndIndex(int end) {
        this.endIndexOption.setValue(end);
    }

    /**
     * Any non-null alphabet other than NUCLEOTIDE selects the amino acid choice.
     */
    public void setAlphabet(SequenceDocument.Alphabet alphabet) {
        OptionWithAssociatedValue<SequenceDocument.Alphabet> option = alphabet == null ? allSequencesOption
                : alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? nucleotideOnlyOption
                : aminoAcidOnlyOption;
        sequenceTypeOption.setValue(option);
    }

    public void selectNameProcedure() {
        propertyOption.setValue(nameProcedureOption);
    }

    public void selectDescriptionProcedure() {
        propertyOption.setValue(descriptionProcedureOption);
    }

    /**
     * Searches only the current property choices, which the listener limits to writable fields of
     * the selected alphabet, so setAlphabet should come first. The match is by field code, and
     * false means no such choice exists.
     */
    public boolean selectFieldProcedure(DocumentField field) {
        for (OptionWithAssociatedValue<Object> option : propertyOption.getPossibleOptionValues()) {
            Object obj = option.getAssociatedValue();
            if(obj instanceof DocumentField && ((DocumentField) obj).getCode().equals(field.getCode())) {
                propertyOption.setValue(option);
                return true;
            }
        }
        return false;
    }

    /**
     * currentAbsoluteOffset tracks where each list starts in the combined index, and only indexes
     * inside the start and end options are renamed. Default lists are rewritten whole through
     * renameSequenceRange, nucleotides before amino acids. Other lists go sequence by sequence
     * through processSequence, which skips any sequence that cannot be read or renamed.
     */
    @Override
    public void performRename(Renamer renamer,
                               ProgressListener progressListener)
            throws DocumentOperationException.Canceled, ParsingFailedException,
            ProblemsDuringBatchRenameException {

        // The alphabet and accessor are resolved once, so the whole run uses a single selection.
        SequenceDocument.Alphabet alphabet = getSelectedAlphabet();

        ValueAccessor accessor = getSelectedProcedure();

        // One progress subtask for each sequence list.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(
                progressListener, sequenceListDocuments.size());

        SequenceAnnotationInterval renamableRange = new SequenceAnnotationInterval(
                (Integer) startIndexOption.getValue(), (Integer) endIndexOption.getValue());

        int currentAbsoluteOffset = 0;
        // Collects failures from rewriting default lists so that later lists are still attempted
        // before anything is thrown.
        ProblemsDuringBatchRenameException problems = new ProblemsDuringBatchRenameException();
        for(int i2 = 0; i2 < sequenceListDocuments.size(); i2++) {

            compositeProgressListener.beginSubtask();
            SequenceListDocument d = sequenceListDocuments.get(i2);
            AnnotatedPluginDocument docWrapper = annotatedDocuments.get(i2);

            // Number of sequences this list contributes under the selected alphabet; the absolute
            // offset advances by this amount past the list.
            int sequenceCount = countSequences(d, getSelectedAlphabet());
            SequenceAnnotationInterval sequenceListDocumentRange = new SequenceAnnotationInterval(
                    currentAbsoluteOffset, currentAbsoluteOffset + sequenceCount - 1);
            // A list wholly outside the range is skipped, but its sequences still count towards
            // the offsets of the lists after it.
            if(!renamableRange.intersectsWith(sequenceListDocumentRange)) {
                currentAbsoluteOffset += sequenceCount;
                continue;
            }
            // Converts the range to indexes local to this list, clipped to 0 below and to
            // sequenceCount above. With a range of 5 to 12 and a list at offset 4 holding 6
            // sequences, the local range is 1 to 6.
            int minLocalRange = Math.max(0,
                            renamableRange.getMinimumIndex() - currentAbsoluteOffset);
            int maxLocalRange = Math.min(sequenceCount,
                            renamableRange.getMaximumIndex() - currentAbsoluteOffset);

            if(d instanceof DefaultSequenceListDocument) {
                DefaultSequenceListDocument dSL = (DefaultSequenceListDocument) d;
                boolean processNucleotides = alphabet == null
                        || alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
                boolean processAminoAcids = alphabet == null
                        || alphabet == SequenceDocument.Alphabet.PROTEIN;
                boolean done = false;
                int nucCount = d.getNucleotideSequences().size();
                int aminoAcidCount = d.getAminoAcidSequences().size();
                // Splits this list's progress by each kind's share of its sequences, giving an
                // unselected kind a weight of 0.
                double percentComplete = (double) (nucCount)
                        / (nucCount + aminoAcidCount);

                CompositeProgressListener nucVsAaProgress = new CompositeProgressListener(
                        compositeProgressListener, new double[]{
                        percentComplete * (processNucleotides ? 1 : 0),
                        ((double) aminoAcidCount / (nucCount + aminoAcidCount)) * (processAminoAcids ? 1 : 0)});

                if(processNucleotides) {
                    try {

                        renameSequenceRange(docWrapper, dSL, minLocalRange, maxLocalRange,
                                accessor, renamer, true, nucVsAaProgress);
                    } catch(DocumentOperationException e) {
                        // A failure in one half is recorded, and the other half and the later
                        // lists are still processed.
                        problems.addSystematicFailure(new SystematicRenameFailureException(e));
                    }
                    done = true;
                }
                nucVsAaProgress.beginNextSubtask(); // nucleotides are always first
                // in the global range
                if(processAminoAcids) {
                    // Inside one list the combined index puts nucleotides first, so when both
                    // kinds are selected the amino acid range is shifted back by the nucleotide
                    // count. With 3 nucleotides and a local range of 2 to 4, amino acids 0 and 1
                    // are renamed.
                    int aAMinLocalRange = minLocalRange;
                    int aAMaxLocalRange = maxLocalRange;
                    if(processNucleotides) {
                        // i.e. we've looped through nucleotides already
                        aAMinLocalRange -= d.getNucleotideSequences().size();
                        aAMaxLocalRange -= d.getNucleotideSequences().size();
                    }

                    try {
                        renameSequenceRange(docWrapper, dSL, aAMinLocalRange, aAMaxLocalRange,
                                accessor, renamer, false, nucVsAaProgress);
                    } catch(DocumentOperationException e) {
                        problems.addSystematicFailure(new SystematicRenameFailureException(e));
                    }
                    done = true;
                }
                nucVsAaProgress.setComplete();
                // Reached only when the alphabet is not null, NUCLEOTIDE or PROTEIN, because each
                // of those sets done.
                if(!done) {
                    throw new IllegalStateException("unknown type: " + alphabet);
                }
            } else {
                // These indexes are absolute, which is what processSequence expects through
                // getSequenceAt and the lookups after it.
                for(int i = currentAbsoluteOffset; i < currentAbsoluteOffset
                        + sequenceCount; i++) {
                    if(!renamableRange.contains(i)) {
                        continue;
                    }
                    try {
                        processSequence(i, renamer, accessor, true);
                    } catch (CantRenameThisNameException e) {
                        continue;
                    } catch (CantGetNameException e) {
                        continue;
                    }
                    // Progress is reported every CHUNK_SIZE positions into this list, and only for
                    // renamed positions, since skipped ones continue before this check. A true
                    // result from setProgress means the user cancelled.
                    int processedInThisList = i - currentAbsoluteOffset;
                    if(processedInThisList % CHUNK_SIZE == 0) {
                        if(compositeProgressListener.setProgress(processedInThisList,
                                sequenceCount)) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                }
            }

            currentAbsoluteOffset += sequenceCount;
        }
        problems.throwMeIfAnyReasonToDoSo();
    }

    /**
     * Size of the combined list for the selected alphabet; the start and end options are not
     * applied here.
     */
    @Override
    public int getNameCount() {
        int leng;
        if(getSelectedAlphabet() == SequenceDocument.Alphabet.PROTEIN) {
            leng = aminoAcidSequences.size();
        } else if(getSelectedAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE) {
            leng = nucleotideSequences.size();
        } else {
            leng = allSequences.size();
        }
        return leng;
    }

    /**
     * getNames counts from the start option, so preview index 0 is the first sequence of the
     * batch.
     */
    private int toAbsoluteIndex(int relativeIndex) {
        return relativeIndex + (Integer) startIndexOption.getValue();
    }

    /**
     * Preview only: returns the current and renamed value of one sequence and changes nothing.
     */
    @Override
    public List<String> getNames(com.nordedex.plugins.batchRename.Renamer renamer, int i)
            throws com.nordedex.utilities.parsing.ParsingFailedException,
            com.nordedex.plugins.batchRename.BatchRenameMethod.CantGetNameException {
        i = toAbsoluteIndex(i);
        ValueAccessor procedure = getSelectedProcedure();
        try {
            return processSequence(i, renamer, procedure, false);
        } catch(CantRenameThisNameException e) {
            throw new RuntimeException(
                    "shouldnt be trying to rename names as we're only trying to return them here");
        }
    }

    /**
     * Resolves an absolute index to its sequence, its owning list and wrapper, and its position in
     * that list's nucleotide or amino acid sublist, then runs the renamer on the current value.
     * With doTheRename true, the value is written back and null is returned; otherwise the result
     * is a two-element list of current and new value.
     */
    private List<String> processSequence(int i, Renamer renamer,
                                ValueAccessor procedure, boolean doTheRename)
            throws com.nordedex.utilities.parsing.ParsingFailedException,
            com.nordedex.plugins.batchRename.BatchRenameMethod.CantRenameThisNameException,
            CantGetNameException {

        SequenceDocument sequence = getSequenceAt(i);
        int listNumber = getListNumberAt(i);
        SequenceListDocument list = sequenceListDocuments.get(listNumber);
        AnnotatedPluginDocument annotatedListDocsWrapper = annotatedDocuments.get(listNumber);
        int positionWithinList = getPositionWithinListAt(i);

        String current = procedure.getValue(sequence);
        String result = renamer.rename(current, buildTokenMap(sequence, annotatedListDocsWrapper));
        if(doTheRename) {
            // Writes through a freshly built accessor for the current property option rather than
            // the procedure argument; both come from the same option while it stays unchanged.
            getSelectedProcedure()
                .setValueInList(list, sequence, positionWithinList, result);
            return null;
        } else {
            return Arrays.asList(current, result);
        }
    }

    /**
     * Counts a list's sequences under the alphabet filter, with null counting both kinds. This
     * matches how the combined lists are built, so offsets in performRename line up with absolute
     * indexes.
     */
    private static int countSequences(SequenceListDocument d, SequenceDocument.Alphabet alphabet) {
        int sequenceCount = 0;
        if(alphabet == null || alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            sequenceCount += d.getNucleotideSequences().size();
        }
        if(alphabet == null || alphabet == SequenceDocument.Alphabet.PROTEIN) {
            sequenceCount += d.getAminoAcidSequences().size();
        }
        return sequenceCount;
    }

    /**
     * @param startIndex
     *            relative to the nucleotide or amino acid list (inclusive)
     * @param endIndex
     *            relative to the nucleotide or amino acid list (inclusive)
     * @param nucleotide
     *            true if we are renaming nucleotide sequences, false if amino
     *            acids else
     */
    private void renameSequenceRange(final AnnotatedPluginDocument annotatedDocument, DefaultSequenceListDocument list,
            final int startIndex, final int endIndex, final ValueAccessor accessor,
            final Renamer renamer,
            final boolean nucleotide, ProgressListener progress)
            throws DocumentOperationException, ParsingFailedException {
        // An empty sublist of the chosen kind is left alone and the document is not rebuilt.
        if((nucleotide ? list.getNucleotideSequences().size() : list.getAminoAcidSequences().size()) <= 0) {
            return;
        }

        // The mapper receives each sequence's index within the chosen sublist. It renames an
        // editable copy only inside the inclusive local range and returns every other sequence
        // unchanged.
        SequenceMapper mapper = new SequenceMapper() {

            public SequenceDocument mapSequence(SequenceDocument sequenceDocument, int i)
                    throws DocumentOperationException {
                if(startIndex <= i && i <= endIndex) {
                    DefaultSequenceDocument copy = SequenceUtilities
                        .createSequenceCopyEditable(sequenceDocument);
                    try {

                        // The new value is computed from the original sequence rather than the
                        // copy, so the tokens reflect the values before renaming.
                        final String newName = renamer.rename(accessor.getValue(sequenceDocument), buildTokenMap(sequenceDocument, annotatedDocument));

                        accessor.setValue(copy, newName);
                    } catch(ParsingFailedException e1) {
                        // ParsingFailedException is wrapped so it can leave mapSequence, whose
                        // signature allows only DocumentOperationException; it is unwrapped again
                        // below.
                        throw new DocumentOperationException(e1);
                    } catch (CantGetNameException e1) {
                        // Not much we can do about this, just leave this name alone
                    }
                    // On CantGetNameException the copy still replaces the original, with its value
                    // unchanged.
                    return copy;
                } else {
                    return sequenceDocument;
                }
            }
        };

        try {
            // The list object itself takes the contents of the mapped copy, so callers holding the
            // document see the new sequences.
            list.replaceContents(copyWithMappedSequences(list, nucleotide, mapper, progress));
        } catch(DocumentOperationException e) {
            // Unwraps the parsing failure wrapped in the mapper so that callers see its own type;
            // other errors propagate as they are.
            if(e.getCause() instanceof ParsingFailedException) {
                throw (ParsingFailedException) e.getCause();
            } else {
                throw e;
            }
        }
    }

    /**
     * Lists the tokens a rename pattern may use, in sections: the input documents' fields if there
     * are any, then the sequences' name, description and fields, then qualifier names if there are
     * any. Each choice's value is a token key that buildTokenMap fills, so the two must stay in
     * step.
     */
    @Override
    public List<OptionWithAssociatedValue<String>> getValueChoices() {
        List<OptionWithAssociatedValue<String>> values = new ArrayList<OptionWithAssociatedValue<String>>();
        List<OptionWithAssociatedValue<String>> docFieldNames = documentProperties.getFieldOptions();
        if(docFieldNames.size() > 0) {
            OptionWithAssociatedValue.addSectionHeading(values, "Fields of Documents");
            values.addAll(docFieldNames);
        }

        // BOTH also takes read-only fields, since any field can be read into a token.
        List<DocumentField> currentWritableFields = getFieldsByStatus(ReadableStatus.BOTH, getSelectedAlphabet());

        OptionWithAssociatedValue.addSectionHeading(values, "Fields of Sequences in this List");
        values.add(nameValueOption);
        values.add(descriptionValueOption);
        for(DocumentField field : currentWritableFields){
            // Field keys are encoded with isQualifier false and qualifier keys with true, matching
            // buildTokenMap.
            String tokenCode = toTokenKey(field.getCode(), false);
            OptionWithAssociatedValue<String> option = new OptionWithAssociatedValue<String>
                    ("sldFieldOption"+field.getCode(), field.getName(), field.getDescription(), tokenCode);
            values.add(option);
        }

        List<String> qualifierNames = getQualifierNames(getSelectedAlphabet());
        if (qualifierNames.size() > 0) {
            OptionWithAssociatedValue.addSectionHeading(values, "Annotation Properties of Sequences in this List");
            for (String qualifier : qualifierNames) {
                values.add(new OptionWithAssociatedValue<String>(
                        "sldQualifierOption" + qualifier, qualifier, "", toTokenKey(qualifier, true)));
            }
        }
        return values;
    }

    @Override
    public void setIncludeExtendedProperties(boolean include) {
        this.includeExtraTokens = include;
    }

    /**
     * Uses the same encoding as nameTokenKey and descriptionTokenKey, so getValueChoices and
     * buildTokenMap produce identical keys.
     */
    private static String toTokenKey(String name, boolean isQualifier) {
        return DocumentBatchRenameUtilities.encodeUniqueName(name, isQualifier, "SLD");
    }

    /**
     * Builds the token values for one sequence: its name and description, its owning document's
     * fields, each field and qualifier of the selected alphabet, and optionally its annotation
     * map.
     */
    private Map<String, String> buildTokenMap(SequenceDocument sequence, AnnotatedPluginDocument annotatedDocument) {
        ImmutableMap.Builder<String, String> tokens = ImmutableMap.builder();
        tokens.put(nameTokenKey, sequence.getName());
        // A null description becomes an empty string.
        tokens.put(descriptionTokenKey, sequence.getDescription() == null ? "" : sequence.getDescription());

        for(Map.Entry<String, String> entry : documentProperties.getFieldEntries(annotatedDocument)) {
            tokens.put(entry.getKey(), entry.getValue());
        }

        for(DocumentField field : getFieldsByStatus(ReadableStatus.BOTH, getSelectedAlphabet())) {
            // Name and description were added above, and ImmutableMap.Builder rejects a repeated
            // key when build is called, so fields with those codes are skipped here.
            if(!field.getCode().equals(DocumentField.DESCRIPTION_FIELD.getCode()) && !field.getCode().equals(NAME_CODE)) {
                Object value = sequence.getFieldValue(field.getCode());
                // A missing field value becomes an empty string.
                tokens.put(toTokenKey(field.getCode(), false), value == null ? "" : value.toString());
            }
        }

        for (String qualifier : getQualifierNames(getSelectedAlphabet())) {
            tokens.put(toTokenKey(qualifier, true), DocumentBatchRenameUtilities.getQualifierValue(sequence, qualifier));
        }

        if (includeExtraTokens) {
            tokens.putAll(AnnotationUtilities.getAnnotationMap(sequence));
        }

        return tokens.build();
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public String getName2() {
        return "Sequences in Sequence List";
    }

    /**
     * Null means all sequences.
     */
    private SequenceDocument.Alphabet getSelectedAlphabet() {
        return sequenceTypeOption.getValue().getAssociatedValue();
    }

    /**
     * Renames in place when the sequence is Renamable. An ImmutableSequence in an
     * ExtendedEditableSequenceListDocument is replaced by a renamed copy, and anything else throws
     * CantRenameThisNameException, which performRename skips.
     */
    class NameAccessor implements ValueAccessor {
        public void setValue(DefaultSequenceDocument defaultSequenceDocument, String newValue) {
            defaultSequenceDocument.setName(newValue);
        }

        public void setValueInList(SequenceListDocument d, SequenceDocument sd,
                                   int positionWithinList, String newValueForIt)
                throws CantRenameThisNameException {
			Object sequence = sd;

            if(sequence instanceof Renamable) {
                ((Renamable) sequence).setName(newValueForIt);
            } else if (sequence instanceof ImmutableSequence && d instanceof ExtendedEditableSequenceListDocument) {
                sequence = ((ImmutableSequence) sequence).createCopyWithNewName(newValueForIt);
            } else {
                throw new CantRenameThisNameException("Attempting to rename a sequence that is not renamable: " + sequence.getClass());
            }
            // For editable lists the sequence is written back at its position in the sublist of
            // its own kind, as supplied by getPositionWithinListAt; this is how the renamed copy
            // of an ImmutableSequence reaches the list.
            if (d instanceof ExtendedEditableSequenceListDocument) {
                if (sequence instanceof NucleotideSequenceDocument) {
                    ((ExtendedEditableSequenceListDocument) d).replaceNucleotideSequence(positionWithinList, (NucleotideSequenceDocument) sequence);
                } else if (sequence instanceof AminoAcidSequenceDocument) {
                    ((ExtendedEditableSequenceListDocument) d).replaceAminoAcidSequence(positionWithinList, (AminoAcidSequenceDocument) sequence);
                } else {
                    throw new IllegalStateException("Attempted to rename an Sequence of class " + sequence.getClass() + ". This class is netiher an AminoAcidSequenceDocument nor a NucleotideSequenceDocument. Hence the ExtendedEditableSequenceListDocument it is a part of has no way of adding the copy with a new name.");
                }
            }
        }

        public String getValue(SequenceDocument sequenceDocument) {
            return sequenceDocument.getName();
        }
    }

    /**
     * Description writes succeed only on DefaultSequenceDocument sequences, which are changed in
     * place; a null description reads as an empty string.
     */
    class DescriptionAccessor implements ValueAccessor {

        public void setValue(DefaultSequenceDocument defaultSequenceDocument, String newValue) {
            defaultSequenceDocument.setDescription(newValue);
        }

        public void setValueInList(SequenceListDocument d, SequenceDocument sd, int positionWithinList, String newValueForIt) throws CantRenameThisNameException {
            if(sd instanceof DefaultSequenceDocument) {
                ((DefaultSequenceDocument) sd).setDescription(newValueForIt);
            } else {
                throw new CantRenameThisNameException("Cannot rename descriptions of sequences in " + d + " as it is not a SequenceListOnDisk nor does it contain DefaultSequenceDocument sequences");
            }
        }

        public String getValue(SequenceDocument sequenceDocument) {
            String desc = sequenceDocument.getDescription();
            return desc == null ? "" : desc;
        }
    }

    /**
     * Reads and writes one document field by its code; values read are turned into strings, with
     * null read as empty.
     */
    class FieldAccessor implements ValueAccessor{
        private DocumentField field;
        FieldAccessor(DocumentField field){
            this.field = field;
        }

        public void setValue(DefaultSequenceDocument defaultSequenceDocument, String newValue) {
            defaultSequenceDocument.setFieldValue(field.getCode(), newValue);
        }

        public void setValueInList(SequenceListDocument d, SequenceDocument sd,
                                   int positionWithinList, String newValueForIt)
                throws CantRenameThisNameException {
            if(sd instanceof DefaultSequenceDocument) {
                ((DefaultSequenceDocument) sd).setFieldValue(field.getCode(), newValueForIt);
            } else {
                throw new CantRenameThisNameException("Cannot rename sequences in " + d + " as it is not a SequenceListOnDisk nor does it contain DefaultSequenceDocument sequences");
            }
        }

        public String getValue(SequenceDocument sequenceDocument) {
            Object o = sequenceDocument.getFieldValue(field.getCode());
            return o == null ? "" : o.toString();
        }
    }

    /**
     * Builds a new accessor from the current property option on each call. A field option yields a
     * FieldAccessor for its DocumentField, and an option carrying any other value throws
     * IllegalStateException.
     */
    private ValueAccessor getSelectedProcedure() {
        OptionWithAssociatedValue<Object> optionWithAssociatedValue = propertyOption.getValue();
        final ValueAccessor accessor;
        if(optionWithAssociatedValue.equals(nameProcedureOption)) {
            accessor = new NameAccessor();
        } else if(optionWithAssociatedValue.equals(descriptionProcedureOption)) {
            accessor = new DescriptionAccessor();
        } else {
            Object associatedValue = optionWithAssociatedValue.getAssociatedValue();
            if(associatedValue instanceof DocumentField){
                accessor = new FieldAccessor((DocumentField) optionWithAssociatedValue.getAssociatedValue());
            } else {
                throw new IllegalStateException("associated object=" + associatedValue + (associatedValue != null ? ", class=" + associatedValue.getClass() : ""));
            }
        }
        return accessor;
    }

    /**
     * Looks up an absolute index in the combined list that matches the selected alphabet.
     */
    private SequenceDocument getSequenceAt(int i) {
        SequenceDocument sequence;
        if(getSelectedAlphabet() == SequenceDocument.Alphabet.PROTEIN) {
            sequence = aminoAcidSequences.get(i);
        } else if(getSelectedAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE) {
            sequence = nucleotideSequences.get(i);
        } else {
            sequence = allSequences.get(i);
        }
        return sequence;
    }

    /**
     * Returns the index of the owning document. Under a nucleotide or amino acid filter the
     * combined list has one sublist per document, but the unfiltered list has two, so for example
     * sublist 3 belongs to document 1.
     */
    private int getListNumberAt(int i) {
        SequenceDocument.Alphabet alphaFilter = getSelectedAlphabet();
        int listNumber;
        if(alphaFilter == SequenceDocument.Alphabet.PROTEIN) {
            listNumber = aminoAcidSequences.getListNumber(i);
        } else if(alphaFilter == SequenceDocument.Alphabet.NUCLEOTIDE) {
            listNumber = nucleotideSequences.getListNumber(i);
        } else {
            //alphaFilter is null i.e. amino + nucleotide sequences
            if (alphaFilter != null) {
                throw new IllegalStateException(
                        "Expected null here, yet we got alphabet type: " + alphaFilter);
            }
            listNumber = allSequences.getListNumber(i) / 2; // /2 as each document
            // appears twice in the
            // list
        }
        return listNumber;
    }

    /**
     * Position within the owning document's sublist for the sequence's own kind; setValueInList
     * passes it to the replace calls.
     */
    private int getPositionWithinListAt(int i) {
        SequenceDocument.Alphabet alphaFilter = getSelectedAlphabet();
        int positionWithinList;
        if(alphaFilter == SequenceDocument.Alphabet.PROTEIN) {
            positionWithinList = aminoAcidSequences.getPositionWithinList(i);
        } else if(alphaFilter == SequenceDocument.Alphabet.NUCLEOTIDE) {
            positionWithinList = nucleotideSequences.getPositionWithinList(i);
        } else {
            if (alphaFilter != null) {
                throw new IllegalStateException(
                        "Expected null here, yet we got alphabet type: " + alphaFilter);
            }
            positionWithinList = allSequences.getPositionWithinList(i);
        }
        return positionWithinList;
    }

    /**
     * Builds a copy of the list in which every sequence of the chosen type has been passed through the mapper.
     * Lists stored on disk are rebuilt on disk; the other type of sequences is kept as it was.
     */
    public static DefaultSequenceListDocument copyWithMappedSequences(SequenceListDocument list,
            boolean nucleotide, SequenceMapper mapper,
            ProgressListener progress)
            throws DocumentOperationException {
        List<? extends SequenceDocument> currentList = nucleotide ? list.getNucleotideSequences()
                : list.getAminoAcidSequences();
        // The first subtask maps the sequences and the second builds any on-disk list.
        final int SUBTASKS = 2;
        int count = currentList.size();
        CompositeProgressListener composite = new CompositeProgressListener(progress, SUBTASKS);
        // Sublists already stored on disk are rebuilt through SequenceListOnDisk.Builder, while
        // in-memory ones are collected in an ArrayList.
        boolean shouldCreateNewNucleotideList = !(list.getNucleotideSequences() instanceof SequenceListOnDisk);
        boolean shouldCreateNewAminoAcidList = !(list.getAminoAcidSequences() instanceof SequenceListOnDisk);
        // The list for the unchosen kind is only a placeholder; the copy takes that kind straight
        // from the original.
        List<NucleotideSequenceDocument> newNucleotides = shouldCreateNewNucleotideList?
                (nucleotide ? new ArrayList<NucleotideSequenceDocument>(count)
                        : Collections.<NucleotideSequenceDocument> emptyList()) : null;
        List<AminoAcidSequenceDocument> newProteins = shouldCreateNewAminoAcidList?
                (nucleotide ? Collections.<AminoAcidSequenceDocument> emptyList()
                        : new ArrayList<AminoAcidSequenceDocument>(count)) : null;
        SequenceListOnDisk.Builder nucleotideListBuilder = null;
        SequenceListOnDisk.Builder aminoListBuilder = null;
        if (newNucleotides == null){
            nucleotideListBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        }
        if (newProteins == null){
            aminoListBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.PROTEIN, false);
        }

        // Maps each sequence in order, passing its index within the sublist, and checks for
        // cancellation every CHUNK_SIZE sequences.
        for(int i = 0; i < count; i++) {
            if(i % CHUNK_SIZE == 0) {
                if(composite.setProgress(i, count)){
                    throw new DocumentOperationException.Canceled();
                }
            }
            SequenceDocument mappedSequence = mapper.mapSequence(currentList.get(i), i);
            if (nucleotide){
                if(newNucleotides != null) {
                    // The mapper must keep each sequence's kind, because the result is cast back
                    // to the sublist's type.
                    newNucleotides.add((NucleotideSequenceDocument) mappedSequence);
                } else {
                    nucleotideListBuilder.addSequence(mappedSequence, ProgressListener.EMPTY);
                }
            }
            else{
                if(newProteins != null) {
                    newProteins.add((AminoAcidSequenceDocument) mappedSequence);
                } else {
                    aminoListBuilder.addSequence(mappedSequence, ProgressListener.EMPTY);
                }
            }
        }
        composite.beginNextSubtask();

        // An empty result falls back to the original sublist, so mapping an empty sublist yields a
        // copy with the same sequences.
        if (nucleotideListBuilder != null && nucleotideListBuilder.getNumberOfSequences() > 0){
            newNucleotides = nucleotideListBuilder.toSequenceListOnDiskOrInMemoryIfNecessary(composite);
        } else if(newNucleotides == null || newNucleotides.isEmpty()){
            newNucleotides = list.getNucleotideSequences();
        }

        if (aminoListBuilder != null && aminoListBuilder.getNumberOfSequences() > 0){
            newProteins = aminoListBuilder.toSequenceListOnDiskOrInMemoryIfNecessary(composite);
        } else if(newProteins == null || newProteins.isEmpty()){
            newProteins = list.getAminoAcidSequences();
        }

        DefaultSequenceListDocument copy;
        if (nucleotide ){
            copy = DefaultSequenceListDocument.forBothSequenceTypes(newNucleotides, list.getAminoAcidSequences());
        }
        else{
            copy = DefaultSequenceListDocument.forBothSequenceTypes(list.getNucleotideSequences(), newProteins);
        }
        // Paired-read information is carried over when the source is a
        // DefaultSequenceListDocument.
        if(list instanceof DefaultSequenceListDocument) {
            copy.setPairedReadsManager(((DefaultSequenceListDocument)list).getImmutablePairedReadManager());
        }
        return copy;
    }

    /**
     * Maps one sequence, given its index within its sublist, to the sequence that takes its place.
     */
    private interface SequenceMapper {
        SequenceDocument mapSequence(SequenceDocument sequenceDocument, int i) throws DocumentOperationException;
    }
}
