/*
 * Renames one chosen property (name, description or another field) of every sequence inside the
 * given alignments, treating all sequences of all alignments as one flat, indexed list. The
 * constructor extracts the alignments, joins their sequence lists and records the fields and
 * qualifiers found on those sequences; initOptions then builds the property combo box and the
 * follow-references checkbox. rename walks the flat index, maps each index to an alignment and a
 * position, builds the variable map with buildNameVariables, asks the NameGenerator for a new
 * value and applies it through a RenameTarget. Failures are collected and thrown together at the
 * end. getPreviewNames uses the same mapping and variables without changing anything.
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
import com.nordedex.plugins.batchRename.NameGenerator;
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

import unnamed.AnnotationQualifiers;

/**
 * Renamer capable of renaming the sequences in an alignment.
 */
public class SequenceAlignmentRenamer implements BatchRenameMethod, MetadataToggle {

    private List<AnnotatedPluginDocument> annotatedDocuments;
    private List<SequenceAlignmentDocument> alignments;
    private DocumentFieldOptions fieldValues;
    private static final String FOLLOW_REFERENCES_OPTION = "followAndRenameReferences";
    /**
     * Flat view over the sequences of all alignments: getListNumber(i) gives the alignment index
     * and getPositionWithinList(i) the position inside it. For example, with alignments of 3 and 2
     * sequences, index 4 maps to alignment 1, position 1.
     */
    private ListFromCombinationOfLists<? extends SequenceDocument> sequences;
    List<DocumentField> sequenceFields;
    List<DocumentField> alignmentFields;
    private List<String> qualifiers;
    private Options options;
    private Options.ComboBoxOption<OptionWithAssociatedValue<Object>> attributeOption;
    /**
     * Set through MetadataToggle; when true, buildNameVariables also adds the sequence's
     * annotation qualifiers to the variables.
     */
    private boolean includeMetadata = false;

    /**
     * The associated value is null, so getRenameTarget recognises this option by equals rather
     * than by its value.
     */
    private static final OptionWithAssociatedValue<Object> nameProcedureOption = new OptionWithAssociatedValue<Object>(
            "nameProcedure", "Name of Sequence", "", null);

    public static final String NAME_CODE = "name";
    /**
     * buildNameVariables stores each sequence's current name under this key, and nameValueOption
     * carries the same key, so choosing that option in a name pattern reads the current name.
     */
    private static final String sadNameKey = DocumentBatchRenameUtilities.encodeUniqueName(NAME_CODE, false, "SAD");
    private static final OptionWithAssociatedValue<String> nameValueOption = new OptionWithAssociatedValue<String>(
            "nameValue", "Name of Sequence", "", sadNameKey);

    private static final OptionWithAssociatedValue<Object> descriptionProcedureOption = new OptionWithAssociatedValue<Object>(
            "descriptionProcedure", "Description of Sequence", "", null);

    private static final String sadDescriptionKey = DocumentBatchRenameUtilities.encodeUniqueName("description", false, "SAD");
    private static final OptionWithAssociatedValue<String> descriptionValueOption = new OptionWithAssociatedValue<String>(
            "descriptionValue", "Description of Sequence", "", sadDescriptionKey);


    public SequenceAlignmentRenamer(List<AnnotatedPluginDocument> annotatedDocuments) throws DocumentOperationException {
        this.annotatedDocuments = annotatedDocuments;
        this.alignments = DocumentBatchRenameUtilities.getDocumentsOfClass(annotatedDocuments, SequenceAlignmentDocument.class);
        fieldValues = new DocumentFieldOptions(annotatedDocuments);

        List<List<? extends SequenceDocument>> listOfListsOfSequences = new ArrayList<List<? extends SequenceDocument>>();
        for (SequenceAlignmentDocument alignment : alignments) {
            listOfListsOfSequences.add(alignment.getSequences());
        }
        this.sequences = new ListFromCombinationOfLists<SequenceDocument>(listOfListsOfSequences);

        // Fields and qualifiers come from the sequences themselves; the scan is bounded by
        // FIELD_SCAN_LIMIT.
        DocumentBatchRenameUtilities.FieldAndQualifierInfo fieldAndQualifierInfo = DocumentBatchRenameUtilities.buildFieldAndQualifierInfo(sequences, FIELD_SCAN_LIMIT);
        this.sequenceFields = fieldAndQualifierInfo.getFields(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);
        this.alignmentFields = fieldAndQualifierInfo.getExtendedFields(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);
        this.qualifiers = fieldAndQualifierInfo.getQualifierNamesFor(DocumentBatchRenameUtilities.FieldAndQualifierInfo.OwnedBy.ANY);

        // Must come after sequenceFields is assigned, because initOptions lists those fields as
        // rename targets.
        initOptions();
    }

    private void initOptions() {
        options = new Options(this.getClass());
        attributeOption = options.addComboBoxOption("attributeProcedure", "Property to rename:", Arrays.asList(nameProcedureOption, descriptionProcedureOption), nameProcedureOption);
        // Defaults to true, so links to referenced sequences are followed unless the user turns
        // this off.
        Options.BooleanOption followReferencesOption = options.addBooleanOption(FOLLOW_REFERENCES_OPTION, "Rename Original Sequences", true);
        followReferencesOption.setDescription("Follows links to sequences these alignments reference, and renames those sequences as well. " +
                "This is recommended in most situations as not doing so will force Geneious to make a copy of the sequence and discard the link.");

        // Created and called once right away. It fills the combo box with name, then description,
        // then one entry per sequence field whose associated value is the DocumentField itself;
        // getRenameTarget later unpacks that value.
        new SimpleListener() {
            @Override
            public void objectChanged() {
                List<OptionWithAssociatedValue<Object>> nameProcedureOptions = new ArrayList<OptionWithAssociatedValue<Object>>();
                nameProcedureOptions.add(nameProcedureOption);
                nameProcedureOptions.add(descriptionProcedureOption);
                for (DocumentField field : sequenceFields) {
                    nameProcedureOptions.add(
                        new OptionWithAssociatedValue<Object>(
                                "fieldOption" + field.getCode(),
                                field.getName(),
                                field.getDescription(),
                        		field
                        ));
                }
                attributeOption.setPossibleValues(nameProcedureOptions);
            }
        }.objectChanged();
    }

    private boolean isFollowingReferences() {
        // A null or non-Boolean option value counts as false.
        return Boolean.TRUE.equals(options.getOption(FOLLOW_REFERENCES_OPTION).getValue());
    }

    @Override
    public Options getOptions() {
        return options;
    }

    /**
     * Per-alignment state for rename: when a phylogeny's names are the target, it holds the new
     * names generated in advance, indexed by position.
     */
    private static class PhylogenyNameState {
        private final SequenceAlignmentDocument document;
        private boolean failed = false;
        private List<String> sequenceNames = new ArrayList<String>();

        private PhylogenyNameState(SequenceAlignmentDocument document) {
            this.document = document;
        }

        /**
         * Only phylogeny documents renamed by name need the names generated and checked for
         * duplicates before any is applied.
         */
        boolean matchesTarget(RenameTarget target) {
            return document instanceof PhylogenyDocument && target == RenameTarget.NAME_TARGET;
        }

        /**
         * Clearing the names together with setting failed makes the main loop skip every remaining
         * sequence of this alignment, so no partial set of names is applied.
         */
        void abandon() {
            failed = true;
            sequenceNames.clear();
        }
    }

    @Override
    public void rename(NameGenerator nameGenerator, ProgressListener progressListener)
            throws DocumentOperationException.Canceled, ParsingFailedException, ProblemsDuringBatchRenameException {
        int itemCount = getItemCount();
        ProblemsDuringBatchRenameException problems = new ProblemsDuringBatchRenameException();
        PhylogenyNameState currentPhylogeny = null;
        RenameTarget target = getRenameTarget();
        for (int i = 0; i < itemCount; i++) {
            if (shouldReportProgress(i)) {
                // A true return from setProgress means the user cancelled.
                if(progressListener.setProgress(i, itemCount)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            SequenceAlignmentDocument currentAlignment = alignments.get(sequences.getListNumber(i));
            // A new state is made whenever the loop enters a different alignment (compared by
            // identity); the sequences of one alignment are contiguous in the flat index, so each
            // alignment is prepared once.
            if(currentPhylogeny == null || currentPhylogeny.document != currentAlignment) {
                currentPhylogeny = new PhylogenyNameState(currentAlignment);

                // Trees need unique sequence names, so all new names are generated and checked up front
                if(currentPhylogeny.matchesTarget(target)) {
                    Set<String> phylogenyNames = new HashSet<String>();

                    for (int pos = 0; pos < currentAlignment.getNumberOfSequences(); pos++) {
                        // NAME_TARGET's canRename depends only on the alignment, so either every
                        // position adds a name or none does. This keeps sequenceNames indexed by
                        // position.
                        if(target.canRename(currentAlignment, pos)) {
                            String existingName = target.getCurrentValue(currentAlignment, pos);
                            String generatedName = nameGenerator.generate(existingName,
                                    buildNameVariables(annotatedDocuments.get(sequences.getListNumber(i)), currentAlignment,
                                            pos));
                            // For example, if two sequences both generate "A", the second add
                            // returns false. One failure is recorded for the whole alignment, and
                            // none of its sequences is renamed.
                            if(!phylogenyNames.add(generatedName)) {
                                problems.addSystematicFailure(new SystematicRenameFailureException(new DocumentOperationException(
                                    "Cannot rename sequences in " + currentAlignment.getName()
                                    + "; trees cannot have duplicate sequence names")));
                                currentPhylogeny.abandon();
                                break;
                            }
                            currentPhylogeny.sequenceNames.add(generatedName);
                        }
                    }
                }
            }

            int positionWithinAlignment = sequences.getPositionWithinList(i);

            if (target.canRename(currentAlignment, positionWithinAlignment)) {
                String newName;
                if(currentPhylogeny.matchesTarget(target)) {
                    if(currentPhylogeny.failed) {
                        // Skipped without another failure, because the duplicate was already
                        // reported once for this alignment.
                        continue;
                    }
                    newName = currentPhylogeny.sequenceNames.get(positionWithinAlignment);
                } else {
                    String currentName = target.getCurrentValue(currentAlignment, positionWithinAlignment);
                    newName = nameGenerator.generate(currentName,
                            buildNameVariables(annotatedDocuments.get(sequences.getListNumber(i)), currentAlignment,
                                    positionWithinAlignment));
                }
                try {
                    // The follow-references setting is passed as the last argument; a
                    // SingleInstanceFailureException is recorded so the loop goes on with the
                    // remaining items.
                    target.rename(currentAlignment, positionWithinAlignment, newName, isFollowingReferences());
                } catch (SingleInstanceFailureException e) {
                    problems.addIndividualFailure(e);
                }
            } else {
                // A target that cannot be set for this sequence is recorded as an individual
                // failure instead of stopping the run.
                problems.addIndividualFailure(new SingleInstanceFailureException("Sequence " + currentAlignment.getSequence(
                        positionWithinAlignment).getName(), "does not support naming " + target));
            }
        }
        // Collected problems are thrown only after every item has been tried, so one bad sequence
        // does not block the others.
        problems.throwMeIfAnyReasonToDoSo();
        progressListener.setProgress(1.0);
    }

    /**
     * Reports progress less often as the item index grows.
     */
    private boolean shouldReportProgress(int i) {
        // Reports at every index up to 100, every 10th up to 1000, every 100th up to 10000, every
        // 1000th up to 100000, then every 10000th. For example, 250 reports but 255 does not, and
        // 5000 reports.
        if (i <= 100) return true;
        if (i <= 1000 && i % 10 == 0) return true;
        if (i <= 10000 && i % 100 == 0) return true;
        if (i <= 100000 && i % 1000 == 0) return true;
        if (i % 10000 == 0) return true;
        return false;
    }

    private RenameTarget getRenameTarget() {
        OptionWithAssociatedValue<Object> optionValue = attributeOption.getValue();
        // The two built-in options are matched by equals; any other choice must carry a
        // DocumentField added by initOptions.
        if (optionValue.equals( nameProcedureOption) ) {
            return RenameTarget.NAME_TARGET;
        } else if (optionValue.equals( descriptionProcedureOption )) {
            return RenameTarget.DESCRIPTION_TARGET;
        } else {
            Object associatedValue = optionValue.getAssociatedValue();
            if (associatedValue instanceof DocumentField) {
                return RenameTarget.forField((DocumentField)associatedValue);
            }
            throw new IllegalStateException("associated object="+associatedValue + (associatedValue == null ? "" : ", class="+associatedValue.getClass()));
        }
    }

    private SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int sequenceIndex, SequenceAlignmentDocument alignment) {
        if (!isFollowingReferences()) return null;
        return alignment.getReferencedSequence(sequenceIndex);
    }

    @Override
    public int getItemCount() {
        return sequences.size();
    }

    @Override
    public List<String> getPreviewNames(NameGenerator nameGenerator, int itemNumber) throws ParsingFailedException, CantGetNameException {
        // Uses the same index-to-alignment mapping as rename, so the preview matches what rename
        // would generate, except for the duplicate check on phylogeny names.
        SequenceAlignmentDocument currentAlignment = alignments.get(sequences.getListNumber(itemNumber));
        AnnotatedPluginDocument annotatedDocument = annotatedDocuments.get(sequences.getListNumber(itemNumber));
        int positionWithinAlignment = sequences.getPositionWithinList(itemNumber);
        RenameTarget renameTarget = getRenameTarget();
        String sourceName = renameTarget.getCurrentValue(currentAlignment, positionWithinAlignment);
        String targetName = nameGenerator.generate(sourceName, buildNameVariables(annotatedDocument, currentAlignment, positionWithinAlignment));
        // Returns the current value first and the generated value second.
        return Arrays.asList(sourceName, targetName);
    }

    @Override
    public List<OptionWithAssociatedValue<String>> getPropertyOptions() {
        // Entries whose associated value is null act as section headings; every other entry's key
        // matches a key that buildNameVariables or DocumentFieldOptions.getFieldEntries fills in.
        List<OptionWithAssociatedValue<String>> properties = new ArrayList<OptionWithAssociatedValue<String>>();
        List<OptionWithAssociatedValue<String>> fieldOptions = fieldValues.getFieldOptions();
        if(fieldOptions.size() > 0) {
            properties.add(new OptionWithAssociatedValue<String>(new Options.OptionValue("apdFieldHeading", "Fields of Documents", ""), null));
            properties.addAll(fieldOptions);
        }
        List<DocumentField> fields = new ArrayList<DocumentField>();
        fields.addAll(alignmentFields);
        fields.addAll(sequenceFields);
        // The heading appears only when fields exist, but the name and description options below
        // are always added.
        if(fields.size() > 0) {
            properties.add(new OptionWithAssociatedValue<String>(
                           new Options.OptionValue("fieldHeading", "Fields of Sequences in this Alignment", ""), null));
        }
        properties.add(nameValueOption);
        properties.add(descriptionValueOption);
        for (DocumentField field : fields) {
            String key = toSadKey(field.getCode(), false);
            properties.add(new OptionWithAssociatedValue<String>(
                    "sadFieldOption" + field.getCode(),
                    field.getName(),
                    field.getDescription(),
                    key
            ));
        }
        if(qualifiers.size() > 0) {
            properties.add(new OptionWithAssociatedValue<String>(
                           new Options.OptionValue("qualifierHeading", "Qualifiers of Sequences in this Alignment", ""), null));
            for (String qualifier : qualifiers) {
                String key = toSadKey(qualifier, true);
                properties.add(new OptionWithAssociatedValue<String>(
                        "sadQualifierOption" + qualifier,
                        qualifier,
                        "",
                        key
                ));
            }
        }
        return properties;
    }

    @Override
    public void setIncludeMetadata(boolean includeMetadata) {
        this.includeMetadata = includeMetadata;
    }

    private static String toSadKey(String code, boolean isQualifier) {
        return DocumentBatchRenameUtilities.encodeUniqueName(code, isQualifier, "SAD");
    }

    /**
     * Builds the variable map from the document's field entries, the sequence's name and
     * description, its other fields and its qualifiers. Guava's ImmutableMap.build rejects
     * duplicate keys, so each key may be put only once.
     */
    private Map<String, String> buildNameVariables(AnnotatedPluginDocument sequenceDoc, SequenceAlignmentDocument alignment, int sequenceIndex) {
        ImmutableMap.Builder<String, String> nameMap = new ImmutableMap.Builder<String, String>();

        for(Map.Entry<String, String> fieldEntry : fieldValues.getFieldEntries(sequenceDoc)) {
            nameMap.put(fieldEntry.getKey(), fieldEntry.getValue());
        }

        String currentName = RenameTarget.NAME_TARGET.getCurrentValue(alignment, sequenceIndex);
        nameMap.put(sadNameKey, currentName);
        String currentDescription = RenameTarget.DESCRIPTION_TARGET.getCurrentValue(alignment, sequenceIndex);
        nameMap.put(sadDescriptionKey, currentDescription);

        List<DocumentField> fields = new ArrayList<DocumentField>();
        fields.addAll(alignmentFields);
        fields.addAll(sequenceFields);
        for (DocumentField fieldCode : fields) {
            // Name and description were already put under the same keys above; putting them again
            // would make build fail on a duplicate key.
            if(fieldCode.getCode().equals(DocumentField.DESCRIPTION_FIELD.getCode()) || fieldCode.getCode().equals(NAME_CODE)) {
                continue;
            }
            String value = RenameTarget.forField(fieldCode).getCurrentValue(alignment, sequenceIndex);
            nameMap.put(toSadKey(fieldCode.getCode(), false), value);
        }
        SequenceDocument sequence = alignment.getSequence(sequenceIndex);
        for (String qualifier : qualifiers) {
            String value = DocumentBatchRenameUtilities.getQualifierValue(sequence, qualifier);
            nameMap.put(toSadKey(qualifier, true), value);
        }

        if(includeMetadata) {
            // Adds the sequence's annotation qualifiers only when metadata was switched on through
            // setIncludeMetadata.
            nameMap.putAll(AnnotationQualifiers.collectQualifiers(sequence));
        }
        return nameMap.build();
    }

    @Override
    public String getDisplayName() {
        return "Sequences in alignment";
    }

    /**
     * Abstracts one renamable property of a sequence inside an alignment: whether it can be set,
     * how to set it and how to read its current value as text.
     */
    abstract static class RenameTarget {
        static RenameTarget NAME_TARGET = new RenameTarget() {
            @Override
            public boolean canRename(SequenceAlignmentDocument alignment, int sequenceIndex) {
                return alignment.canSetSequenceNames();
            }

            @Override
            public void rename(SequenceAlignmentDocument alignment, int sequenceIndex, String name, boolean rename) throws SingleInstanceFailureException {
                // An empty name is rejected as an individual failure before the alignment is
                // touched.
                if("".equals(name)) {
                    throw new SingleInstanceFailureException("Sequence "+ alignment.getSequence(sequenceIndex).getName(), "cannot be renamed to empty string");
                }
                // The last argument is the follow-references flag passed in from rename.
                alignment.setSequenceName(sequenceIndex, name, rename);
            }

            @Override
            public String getCurrentValue(SequenceAlignmentDocument alignment, int sequenceIndex) {
                return alignment.getSequence(sequenceIndex).getName();
            }
        };

        static RenameTarget DESCRIPTION_TARGET = new FieldRenameTarget(DocumentField.DESCRIPTION_FIELD);

        public abstract boolean canRename(SequenceAlignmentDocument alignment, int sequenceIndex);

        public abstract void rename(SequenceAlignmentDocument alignment, int sequenceIndex, String name, boolean rename) throws SingleInstanceFailureException;

        public abstract String getCurrentValue(SequenceAlignmentDocument alignment, int sequenceIndex);

        /**
         * Makes a new target on each call; the target holds only the field it writes.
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
            public boolean canRename(SequenceAlignmentDocument alignment, int sequenceIndex) {
                return alignment.canSetFieldValue(sequenceIndex, field);
            }

            @Override
            public void rename(SequenceAlignmentDocument alignment, int sequenceIndex, String name, boolean rename) {
                alignment.setFieldValue(sequenceIndex, field, name, rename);
            }

            @Override
            public String getCurrentValue(SequenceAlignmentDocument alignment, int sequenceIndex) {
                Object currentValue = alignment.getSequence(sequenceIndex).getFieldValue(field.getCode());
                // A missing value reads as an empty string, the same convention
                // DocumentFieldOptions uses.
                return currentValue == null ? "" : currentValue.toString();
            }
        }
    }

    private static class UnknownTypeOfReferenceException extends CantGetNameException {
        private UnknownTypeOfReferenceException(String sequenceName) {
            super(sequenceName, "referred to a document that couldn't be renamed.");
        }
    }

    /**
     * Passed to buildFieldAndQualifierInfo as the bound for scanning sequences for fields and
     * qualifiers.
     */
    public static final int FIELD_SCAN_LIMIT = 10000;
}
