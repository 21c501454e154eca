/*
 * Renames one property of each sequence inside sequence alignment documents: its name, its
 * description or one of the sequence fields found by a scan. The constructor joins the sequences
 * of every alignment into one combined list, so an index from 0 to getNameCount()-1 stands for an
 * alignment and a position inside it. getNames previews one such index and performRename walks
 * through all of them. The selected property becomes a RenameTarget that checks, reads and writes
 * it, and buildVariables gives the Renamer the document fields plus the sequence's name,
 * description, fields, qualifiers and optional annotation properties. For trees, all new names of
 * a document are worked out first, so a duplicate stops that whole document from being renamed.
 */
package com.nordedex.plugins.batchRename.renamingthings.implementations;

import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.batchRename.BatchRenameMethod;
import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;
import com.nordedex.plugins.batchRename.Renamer;
import com.nordedex.plugins.batchRename.annotation.AnnotationUtilities;
import com.nordedex.plugins.batchRename.renamingthings.DocumentBatchRenameUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class SequenceAlignmentDocumentsRenameProcedure implements BatchRenameMethod, ExtendedPropertyToggle {
    
    private List<AnnotatedPluginDocument> annotatedDocuments;
    private List<SequenceAlignmentDocument> alignmentDocuments;
    private RenameFieldCache fieldCache;

    private static final String FOLLOW_REFERENCES_KEY = "followAndRenameReferences";

    private ListFromCombinationOfLists<? extends SequenceDocument> sequences;

    /**
     * Fields the scan reports as renamable; they become extra choices in the property combo.
     */
    List<DocumentField> sequenceFields;
    /**
     * Fields the scan reports as not renamable; they are offered only as variables, never as
     * rename targets.
     */
    List<DocumentField>  referenceFields;
    private List<String> qualifierNames;
    private Options options;
    private Options.ComboBoxOption<OptionWithAssociatedValue<Object>> propertyOption;

    private boolean includeExtendedProperties = false;

    /**
     * A combo choice with no associated value, which getSelectedTarget recognises by equality.
     */
    private static final OptionWithAssociatedValue<Object> NAME_PROCEDURE_OPTION
            = new OptionWithAssociatedValue<>("nameProcedure", "Name of Sequence", "", null);
    public static final String NAME_CODE = "name";
    /**
     * The variable key under which buildVariables stores each sequence's name; NAME_VALUE_OPTION
     * offers it among the value choices.
     */
    private static final String NAME_VALUE_KEY = DocumentBatchRenameUtilities.encodeUniqueName(NAME_CODE, false, "SAD");
    private static final OptionWithAssociatedValue<String> NAME_VALUE_OPTION = new OptionWithAssociatedValue<>("nameValue",
            "Name of Sequence", "", NAME_VALUE_KEY);

    private static final OptionWithAssociatedValue<Object> DESCRIPTION_PROCEDURE_OPTION
            = new OptionWithAssociatedValue<>("descriptionProcedure", "Description of Sequence", "", null);
    private static final String DESCRIPTION_VALUE_KEY
            = DocumentBatchRenameUtilities.encodeUniqueName("description", false, "SAD");
    private static final OptionWithAssociatedValue<String> DESCRIPTION_VALUE_OPTION
            = new OptionWithAssociatedValue<>("descriptionValue",
            "Description of Sequence", "", DESCRIPTION_VALUE_KEY);

    /**
     * The upper bound passed to getFieldAndQualifierInfo when the combined sequences are scanned
     * for fields and qualifiers.
     */
    public static final int FIELD_SCAN_LIMIT = 10000;

    public SequenceAlignmentDocumentsRenameProcedure(List<AnnotatedPluginDocument> docs) throws DocumentOperationException {
        this.annotatedDocuments = docs;
        // Only alignment documents are kept here, while annotatedDocuments keeps the full list.
        // Both are indexed with the list number taken from the combined sequence list.
        alignmentDocuments = DocumentBatchRenameUtilities.getDocumentsOfClass(docs, SequenceAlignmentDocument.class);
        fieldCache = new RenameFieldCache(docs);
        List<List<? extends SequenceDocument>> listOfLists = new ArrayList<>();
        for (SequenceAlignmentDocument doc : alignmentDocuments) {
            listOfLists.add(doc.getSequences());
        }
        // Joins each alignment's sequences in document order. Indexes into this list are later
        // split back into a list number and a position within that list.
        sequences = new ListFromCombinationOfLists<>(listOfLists);
        DocumentBatchRenameUtilities.FieldAndQualifierInfo fieldInfo = DocumentBatchRenameUtilities.getFieldAndQualifierInfo(sequences, FIELD_SCAN_LIMIT);
        sequenceFields = fieldInfo.getRenamableFields(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);
        referenceFields = fieldInfo.getNonRenamableFields(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);
        qualifierNames = fieldInfo.getQualifiers(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);
        initOptions();
    }

    private void initOptions() {
        options = new Options(this.getClass());

        // Starts with only name and description; the anonymous listener below replaces these
        // choices straight away with the full list.
        propertyOption = options.addComboBoxOption("attributeProcedure", "Property to rename:", Arrays.asList(
                NAME_PROCEDURE_OPTION,
                DESCRIPTION_PROCEDURE_OPTION
        ), NAME_PROCEDURE_OPTION);

        // Defaults to true, and its value is read again on each rename through
        // shouldFollowReferences.
        options.addBooleanOption(FOLLOW_REFERENCES_KEY, "Rename Original Sequences", true)
                .setDescription("Follows links to sequences these alignments reference, and renames those sequences as well. "
                        + "This is recommended in most situations as not doing so will force Geneious to make a copy of the sequence and discard the link.");

        //fill the property option with the name, the description and the sequence fields
        new SimpleListener() {
            @Override
            public void objectChanged() {
                // Called once right away by the objectChanged() at the end of the block, since the
                // listener is not registered anywhere here.
                List<OptionWithAssociatedValue<Object>> list = new ArrayList<>();
                list.add(NAME_PROCEDURE_OPTION);
                list.add(DESCRIPTION_PROCEDURE_OPTION);
                for (DocumentField field : sequenceFields) {
                    list.add(new OptionWithAssociatedValue<Object>("fieldOption" + field.getCode(),
                            field.getName(), field.getDescription(), field));
                }
                propertyOption.setPossibleValues(list);
            }
        }.objectChanged();
    }

    /**
     * True only when the option holds Boolean.TRUE, so a null value counts as false.
     */
    private boolean shouldFollowReferences() {
        return Boolean.TRUE.equals(options.getOption(FOLLOW_REFERENCES_KEY).getValue());
    }

    @Override
    public Options getOptions() {
        return options;
    }

    /**
     * Holds the new names worked out in advance for a tree, so that duplicate names are found before any rename
     */
    private static class RenameState {
        /**
         * The alignment this state belongs to; performRename builds a new state whenever the
         * document changes.
         */
        private final SequenceAlignmentDocument document;
        /**
         * Set when a duplicate is found, after which every remaining sequence of that document is
         * skipped.
         */
        private boolean failed = false;
        private List<String> names = new ArrayList<>();

        private RenameState(SequenceAlignmentDocument document) {
            this.document = document;
        }

        /**
         * Only a phylogeny document with the name target uses precomputed names; in every other
         * case names are worked out one sequence at a time.
         */
        boolean appliesTo(RenameTarget target) {
            return (document instanceof PhylogenyDocument && target == RenameTarget.NAME_TARGET);
        }

        /**
         * Clearing the names means a partial list of precomputed names is never used.
         */
        void markFailed() {
            failed = true;
            names.clear();
        }
    }

    @Override
    public void performRename(Renamer renamer, ProgressListener progressListener) throws DocumentOperationException.Canceled, ParsingFailedException, BatchRenameMethod.ProblemsDuringBatchRenameException {
        int numberOfRenames = getNameCount();
        ProblemsDuringBatchRenameException problems = new ProblemsDuringBatchRenameException();
        RenameState currentState = null;
        // The target is fixed once before the loop, so every sequence is renamed through the same
        // property.
        final RenameTarget selected = getSelectedTarget();
        for (int i = 0; i < numberOfRenames; i++) {
            // Progress is reported only at the thinned intervals from shouldReportProgress. A true
            // return from setProgress ends the rename with Canceled.
            if (shouldReportProgress(i) && progressListener.setProgress(i, numberOfRenames)) {
                throw new DocumentOperationException.Canceled();
            }

            SequenceAlignmentDocument document = alignmentDocuments.get(sequences.getListNumber(i));

            // Sequences of one alignment sit next to each other in the combined list. So each
            // document's state is built at its first sequence and reused for the rest.
            if (currentState == null || currentState.document != document) {
                currentState = new RenameState(document);
                if (currentState.appliesTo(selected)) {
                    Set<String> newNames = new HashSet<>();
                    // Every renamable sequence of the tree is renamed in advance, and a HashSet
                    // catches the first repeated name. For example, two sequences that both map to
                    // "A" fail the whole tree with a single systematic failure.
                    for (int offset = 0; offset < document.getNumberOfSequences(); offset++) {
                        if (selected.canRename(document, offset)) {
                            String newName = renamer.rename(selected.getCurrentValue(document, offset),
                                    buildVariables(annotatedDocuments.get(sequences.getListNumber(i)), document, offset));
                            if (!newNames.add(newName)) {
                                problems.addSystematicFailure(new SystematicRenameFailureException(
                                        new DocumentOperationException("Cannot rename sequences in " + document.getName() + "; " +
                                                "trees cannot have duplicate sequence names")
                                ));
                                currentState.markFailed();
                                break;
                            }
                            currentState.names.add(newName);
                        }
                    }
                }
            }

            int positionWithinList = sequences.getPositionWithinList(i);
            // A sequence the target cannot change is reported on its own and skipped, and the loop
            // goes on.
            if (!selected.canRename(document, positionWithinList)) {
                problems.addIndividualFailure(new SingleInstanceFailureException("Sequence " + document.getSequence(positionWithinList).getName(),
                        "does not support naming " + selected));
                continue;
            }
            
            String newName;
            if (currentState.appliesTo(selected)) {
                if (currentState.failed) {
                    continue;
                }
                // Precomputed names are looked up by position within the tree.
                newName = currentState.names.get(positionWithinList);
            }
            else {
                newName = renamer.rename(selected.getCurrentValue(document, positionWithinList),
                        buildVariables(annotatedDocuments.get(sequences.getListNumber(i)), document, positionWithinList));
            }

            try {
                // A per-sequence failure, such as an empty name, is recorded and the loop
                // continues.
                selected.rename(document, positionWithinList, newName, shouldFollowReferences());
            } catch (SingleInstanceFailureException e) {
                problems.addIndividualFailure(e);
            }

        }
        // Problems are thrown only after every sequence has been tried. When it throws, the final
        // progress update is not reached.
        problems.throwMeIfAnyReasonToDoSo();
        progressListener.setProgress(1.0);
    }

    /**
     * Reports less often as the index grows: every index up to 100, every 10th up to 1000, every
     * 100th up to 10000, every 1000th up to 100000 and every 10000th after that. For example, 250
     * reports, 255 does not, and 5000 does.
     */
    private boolean shouldReportProgress(int roughProgress) {
        if (roughProgress <= 100) {
            return true;
        }
        if (roughProgress <= 1000 && roughProgress % 10 == 0) {
            return true;
        }
        if (roughProgress <= 10000 && roughProgress % 100 == 0) {
            return true;
        }
        if (roughProgress <= 100000 && roughProgress % 1000 == 0) {
            return true;
        }
        return roughProgress % 10000 == 0;
    }

    /**
     * Name and description map to fixed targets. Any other choice must carry a DocumentField;
     * otherwise an IllegalStateException reports the associated object and its class.
     */
    private RenameTarget getSelectedTarget() {
        final OptionWithAssociatedValue<Object> value = propertyOption.getValue();
        if (value.equals(NAME_PROCEDURE_OPTION)) {
            return RenameTarget.NAME_TARGET;
        } else if (value.equals(DESCRIPTION_PROCEDURE_OPTION)) {
            return RenameTarget.DESCRIPTION_TARGET;
        } else {
            Object obj = value.getAssociatedValue();
            if (obj instanceof DocumentField) {
                return RenameTarget.forField((DocumentField) obj);
            } else {
                throw new IllegalStateException("associated object=" + obj +
                        (obj != null ? ", class=" + obj.getClass() : ""));
            }
        }
    }

    private SequenceAlignmentDocument.ReferencedSequence getReferencedSequenceFor(int position, SequenceAlignmentDocument doc) {
        if (!shouldFollowReferences()) {
            return null;
        }
        return doc.getReferencedSequence(position);
    }

    @Override
    public int getNameCount() {
        return sequences.size();
    }

    @Override
    public List<String> getNames(Renamer renamer, int nameCount)  throws ParsingFailedException, CantGetNameException {

        // nameCount is an index into the combined sequence list and is split into the alignment
        // and the sequence position within it. Returns [current value, new value] of the selected
        // property.
        SequenceAlignmentDocument doc = alignmentDocuments.get(sequences.getListNumber(nameCount));
        AnnotatedPluginDocument annotatedDoc = annotatedDocuments.get(sequences.getListNumber(nameCount));
        int seqNumber = sequences.getPositionWithinList(nameCount);
        String originalName = getSelectedTarget().getCurrentValue(doc, seqNumber);
        String modifiedName = renamer.rename(originalName, buildVariables(annotatedDoc, doc, seqNumber));
        return Arrays.asList(originalName, modifiedName);
    }

    /**
     * Gets an option for each field of the documents and for each field and annotation property of the sequences in the alignments
     * @return a List of FieldOptions
     */
    @Override
    public List<OptionWithAssociatedValue<String>> getValueChoices() {

        // Document fields come from the shared cache with the APD prefix, while sequence fields
        // and qualifiers use the SAD prefix through toFieldKey, so the two sets of keys are built
        // with different prefixes.
        List<OptionWithAssociatedValue<String>> fieldOptions = new ArrayList<>();

        List<OptionWithAssociatedValue<String>> apdOptions = fieldCache.getFieldOptions();
        if (apdOptions.size() > 0) {
            OptionWithAssociatedValue.addSectionHeading(fieldOptions, "Fields of Documents");
            fieldOptions.addAll(apdOptions);
        }

        List<DocumentField> sadFields = new ArrayList<>();
        sadFields.addAll(referenceFields);
        sadFields.addAll(sequenceFields);

        if (sadFields.size() > 0) {
            OptionWithAssociatedValue.addSectionHeading(fieldOptions, "Fields of Sequences in this Alignment");
        }

        // Name and description of the sequence are always offered, even when no sequence fields
        // were found and no heading was added.
        fieldOptions.add(NAME_VALUE_OPTION);
        fieldOptions.add(DESCRIPTION_VALUE_OPTION);

        for (DocumentField field : sadFields)  {
            String fieldKey = toFieldKey(field.getCode(), false);
            fieldOptions.add(new OptionWithAssociatedValue<String>("sadFieldOption"+ field.getCode(),
                    field.getName(), field.getDescription(), fieldKey));
        }

        if (qualifierNames.size() > 0) {
            OptionWithAssociatedValue.addSectionHeading(fieldOptions, "Annotation Properties of Sequences in this Alignment");
            for (String qualifier : qualifierNames) {
                String fieldKey = toFieldKey(qualifier, true);
                fieldOptions.add(new OptionWithAssociatedValue<String>("sadQualifierOption"+ qualifier,
                        qualifier, "", fieldKey));
            }
        }

        return fieldOptions;
    }

    @Override
    public void setIncludeExtendedProperties(boolean include) {
        includeExtendedProperties = include;
    }

    /**
     * Encodes a sequence field or qualifier code with the SAD prefix, the same way the name and
     * description keys are built.
     */
    private static String toFieldKey(String fieldCode, boolean isQualifier) {
        return DocumentBatchRenameUtilities.encodeUniqueName(fieldCode, isQualifier, "SAD");
    }

    /**
     * Builds the variables for the sequence at index within sad, with doc supplying the
     * document-level fields. ImmutableMap.Builder throws IllegalArgumentException from build() if
     * a key was put twice.
     */
    private Map<String, String> buildVariables(AnnotatedPluginDocument doc, SequenceAlignmentDocument sad, int index) {
        ImmutableMap.Builder<String, String> mapBuilder = ImmutableMap.builder();
        // documents
        for (Map.Entry<String, String> entry : fieldCache.getFieldEntries(doc)) {
            mapBuilder.put(entry.getKey(), entry.getValue());
        }

        // sequence alignments
        String name = RenameTarget.NAME_TARGET.getCurrentValue(sad, index);
        mapBuilder.put(NAME_VALUE_KEY, name);
        String description = RenameTarget.DESCRIPTION_TARGET.getCurrentValue(sad, index);
        mapBuilder.put(DESCRIPTION_VALUE_KEY, description);

        List<DocumentField> sadFields = new ArrayList<>();
        sadFields.addAll(referenceFields);
        sadFields.addAll(sequenceFields);

        for (DocumentField field : sadFields) {
            // Description and name have already gone in under their own keys above, so skipping
            // them here keeps those values from being added a second time.
            if (field.getCode().equals(DocumentField.DESCRIPTION_FIELD.getCode()) || field.getCode().equals(NAME_CODE)) {
                continue;
            }
            String value =  RenameTarget.forField(field).getCurrentValue(sad, index);
            mapBuilder.put(toFieldKey(field.getCode(), false), value);
        }

        // sequences
        SequenceDocument sequence = sad.getSequence(index);
        for (String qualifierName : qualifierNames) {
            mapBuilder.put(toFieldKey(qualifierName, true),
                    DocumentBatchRenameUtilities.getQualifierValue(sequence, qualifierName));
        }
        // Annotation properties of the sequence are added only when the toggle is on.
        if (includeExtendedProperties) {
            mapBuilder.putAll(AnnotationUtilities.getAnnotationMap(sequence));
        }

        return mapBuilder.build();
    }

    @Override
    public String getName2() {
        return "Sequences in alignment";
    }

    /**
     * Stands for one property of an alignment's sequence at a given index: whether it can be
     * changed, its current value, and how to write a new one.
     */
    abstract static class RenameTarget {
        public abstract boolean canRename(SequenceAlignmentDocument doc, int index);
        public abstract void rename(SequenceAlignmentDocument doc, int index, String newName, boolean followReferences) throws SingleInstanceFailureException;
        public abstract String getCurrentValue(SequenceAlignmentDocument doc, int index);

        /**
         * canRename ignores the index, because name support is asked of the document as a whole.
         */
        static RenameTarget NAME_TARGET = new RenameTarget() {
            @Override
            public boolean canRename(SequenceAlignmentDocument doc, int index) {
                return doc.canSetSequenceNames();
            }

            @Override
            public void rename(SequenceAlignmentDocument doc, int index, String newName, boolean followReferences) throws SingleInstanceFailureException {
                // An empty new name is reported as a failure for this sequence instead of being
                // written.
                if ("".equals(newName)) {
                    throw new SingleInstanceFailureException("Sequence " + doc.getSequence(index).getName(), "cannot be renamed to empty string");
                }
                doc.setSequenceName(index, newName, followReferences);
            }

            @Override
            public String getCurrentValue(SequenceAlignmentDocument doc, int index) {
                return doc.getSequence(index).getName();
            }
        };

        /**
         * The description is handled as an ordinary field rename on the description field.
         */
        static RenameTarget DESCRIPTION_TARGET = new FieldRenameTarget(DocumentField.DESCRIPTION_FIELD);

        /**
         * Makes a new target on each call, so two targets for the same field are separate objects.
         */
        static RenameTarget forField(DocumentField field) {
            return new FieldRenameTarget(field);
        }

        static class FieldRenameTarget extends RenameTarget {

            private DocumentField field;

            FieldRenameTarget(DocumentField field) {
                this.field = field;
            }

            @Override
            public boolean canRename(SequenceAlignmentDocument doc, int index) {
                // The alignment decides, for each sequence and field, whether the value can be
                // set.
                return doc.canSetFieldValue(index, field);
            }

            @Override
            public void rename(SequenceAlignmentDocument doc, int index, String newName, boolean followReferences) {
                // followReferences comes from the follow-references option and is passed straight
                // to the alignment's setFieldValue.
                doc.setFieldValue(index, field, newName, followReferences);
            }

            @Override
            public String getCurrentValue(SequenceAlignmentDocument doc, int index) {
                final Object fieldValue = doc.getSequence(index).getFieldValue(field.getCode());
                // A null value reads as an empty string, matching how name and description values
                // are read.
                return fieldValue == null ? "" : fieldValue.toString();
            }
        }

    }

    private static class UnknownTypeOfReferenceException extends CantGetNameException {
        private UnknownTypeOfReferenceException(String docName) {
            super(docName, "referred to a document that couldn't be renamed.");
        }
    }

}
