/*
 * Presents the sequences of one alignment as renamable rows, indexed from zero up to the sequence
 * count. The name is the only editable option. Sequence fields, the description, sequence
 * qualifiers and any caller-supplied extra groups are offered as read-only properties. Field lists
 * and qualifier names are collected once in the constructor. The follow-references setting is read
 * from the options on every name get and set, so changing it after construction still changes
 * where names are read and written.
 */
package unnamed;

import com.nordedex.geneious.common.a;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.batchRename.OptionValuePair;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AlignmentSource  implements RenameSource<DocumentOperationException> {

    /**
     * Holds one boolean setting, defaulting to true, that decides whether name reads and writes go
     * through to referenced sequence documents.
     */
    private Options options;
    protected SequenceAlignmentDocument alignment;
    /**
     * Snapshot of the sequences' fields taken at construction; later changes to the sequences are
     * not reflected in the property options.
     */
    List<DocumentField> sequenceFields;
    List<String> qualifierNames;
    /**
     * Groups appended after this source's own property groups; may be null, in which case nothing
     * is appended.
     */
    List<OptionValuePair<List<PropertyOption<DocumentOperationException>>>> extraGroups;
    
    public AlignmentSource(SequenceAlignmentDocument alignment, List<OptionValuePair<List<PropertyOption<DocumentOperationException>>>> extraGroups) throws DocumentOperationException {
        this.alignment = alignment;
        this.extraGroups = extraGroups;
        this.sequenceFields = DocumentFieldUtils.getAllSequenceFields(alignment.getSequences());
        this.qualifierNames = DocumentFieldUtils.getSequenceQualifierNames(alignment.getSequences());
        options = new Options(AlignmentSource.class);
        options.addBooleanOption("followAndRenameReferences", "Rename Original Sequences", true).setDescription("Follows links to sequences this alignment references, and renames those sequences as well. This is recommended in most situations as not doing so will force Geneious to make a copy of the sequence and discard the link.");
    }

    @Override
    public List<OptionValuePair<List<EditableOption<DocumentOperationException>>>> getEditableGroups() throws DocumentOperationException {
        // The single returned group has a null heading, unlike the property groups, which carry
        // heading values.
        return Arrays.asList(new OptionValuePair<List<EditableOption<DocumentOperationException>>>(
                Arrays.asList(
                        new EditableOption<DocumentOperationException>("manuallyAddedNameOption",
                                "Name",
                                "The name of the sequence",
                                DocumentFieldUtils.encodeKey("name", false, "SAD"),
                                new ValueGetter<DocumentOperationException>() {
                                    @Override
                                    public String getValue(int index, String optionId) throws DocumentOperationException {
                                        // With following on and a referenced document present, the
                                        // referenced document's name is shown; otherwise the
                                        // alignment's own sequence name is shown. For example,
                                        // with the option set to false, a sequence whose reference
                                        // is named X but which is itself named Y returns Y.
                                        return isFollowingReferences() && alignment.getReferencedDocument(index) != null ? alignment.getReferencedDocument(index).getName() : alignment.getSequence(index).getName();
                                    }
                                },
                                new ValueSetter<DocumentOperationException>() {
                                    @Override
                                    public void setValue(int index, String optionId, String value) throws DocumentOperationException {
                                        // The same flag is passed on, so the write goes to the
                                        // same place the getter read from.
                                        alignment.setSequenceName(index, value, isFollowingReferences());
                                    }
                                },
                                new FieldPresenceCheck<DocumentOperationException>() {
                                    @Override
                                    public boolean hasField(int index, String optionId) {
                                        // Every sequence in an alignment has a name, so the option
                                        // applies to all rows.
                                        return true;
                                    }
                                })), null)
        );
    }

    @Override
    public int getDocumentCount() {
        // Row indices passed to the getters and setters range from 0 to this count minus one.
        return alignment.getNumberOfSequences();
    }

    @Override
    public String getTitle() {
        return "Sequences in alignment";
    }

    private boolean isFollowingReferences() {
        // Comparing against Boolean.TRUE treats a null option value as false rather than throwing.
        return Boolean.TRUE.equals(options.getOption("followAndRenameReferences").getValue());
    }

    public Options getOptions() {
        return options;
    }

    @Override
    public List<OptionValuePair<List<PropertyOption<DocumentOperationException>>>> getPropertyGroups() throws DocumentOperationException {
        List<OptionValuePair<List<PropertyOption<DocumentOperationException>>>> groups = new LinkedList<OptionValuePair<List<PropertyOption<DocumentOperationException>>>>();

        ValueGetter<DocumentOperationException> fieldValueGetter = new ValueGetter<DocumentOperationException>() {
            @Override
            public String getValue(int index, String key) {
                // Decoding the key recovers the field code before the lookup on the sequence. A
                // null value becomes an empty string, so this getter never returns null.
                Object value = alignment.getSequence(index).getFieldValue(DocumentFieldUtils.decodeKey(key));
                return value == null ? "" : value + "";
            }
        };

        List<PropertyOption<DocumentOperationException>> descriptionOption = Collections.singletonList(new PropertyOption<DocumentOperationException>("descriptionOption", "Description", "A short description of the sequence", new ValueGetter<DocumentOperationException>() {
            @Override
            public String getValue(int index, String optionId) throws DocumentOperationException {
                // The description field is tried first. Only when it holds null is the sequence's
                // own description used, and if that is also null the result is an empty string.
                Object d = alignment.getSequence(index).getFieldValue(DocumentField.DESCRIPTION_FIELD.getCode());
                String desc = d == null ? null : d.toString();
                if(desc != null) {
                    return desc;
                } else {
                    return  alignment.getSequence(index).getDescription() == null ? "" : alignment.getSequence(index).getDescription();
                }
            }
        }, DocumentFieldUtils.encodeKey(DocumentField.DESCRIPTION_FIELD.getCode(), false, "SAD")));

        // The generated field options and the description option are passed in that order.
        List<PropertyOption<DocumentOperationException>> fields = new a(new List[]{DocumentFieldUtils.createFieldOptions(sequenceFields, fieldValueGetter, "SAD"), descriptionOption});

        groups.add(new OptionValuePair<List<PropertyOption<DocumentOperationException>>>(fields, new Options.OptionValue("fieldPropertiesHeadingCode", "Fields of Sequences in Alignment", "")));

        ValueGetter<DocumentOperationException> qualifierValueGetter = new ValueGetter<DocumentOperationException>() {
            @Override
            public String getValue(int index, String key) {
                try {
                    // Unlike the field getter, a failed qualifier lookup yields null rather than
                    // an empty string.
                    return DocumentFieldUtils.getQualifierValue(alignment.getSequence(index), DocumentFieldUtils.decodeKey(key));
                } catch (DocumentOperationException e) {
                    return null;
                }
            }
        };
        // Qualifier options use the names gathered at construction and the same "SAD" tag as the
        // field keys.
        List<PropertyOption<DocumentOperationException>> qualifiers = DocumentFieldUtils.createQualifierOptions(qualifierNames, qualifierValueGetter, "SAD");
        groups.add(new OptionValuePair<List<PropertyOption<DocumentOperationException>>>(qualifiers, new Options.OptionValue("qualifierPropertiesHeadingCode", "Qualifiers from Sequences in Alignment", "")));
        // Extra groups, when given, come last, after the fields group and the qualifiers group.
        if(extraGroups != null) {
            groups.addAll(extraGroups);
        }
        return groups;
    }
}
