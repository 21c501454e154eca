/*
 * Exposes the sequences inside a sequence list as rows for a batch rename, with a combo box that
 * chooses whether the rows are all sequences, only nucleotides or only amino acids. The
 * constructor precomputes text fields, non-text fields and qualifier names for each alphabet and
 * for both together, and getFieldsFor and getQualifierNames pick among them by the current choice.
 * Every getter, setter and presence check maps a row index to a sequence through getSequence,
 * which combines selectSequences and getSequenceIndex. The name and text fields become editable
 * columns in getEditableGroups. Non-text fields, description, length, qualifiers and any extra
 * groups become properties in getPropertyGroups, all keyed by encodeKey with the suffix "SLD".
 */
package unnamed;

import com.nordedex.geneious.common.a;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.batchRename.OptionValuePair;
import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class SequenceListRenameOperation implements RenameSource<DocumentOperationException> {
    protected Options options;
    /**
     * The associated alphabet of the selected entry drives row mapping and field choice; a null
     * alphabet means all sequences.
     */
    protected Options.ComboBoxOption<OptionWithAssociatedValue<SequenceDocument.Alphabet>> alphabetOption;
    protected SequenceListDocument sequenceList;

    protected final List<DocumentField> nucleotideTextFields;
    protected final List<DocumentField> nucleotideNumericFields;
    
    protected final List<DocumentField> aminoAcidTextFields;
    protected final List<DocumentField> aminoAcidNumericFields;

    /**
     * Union of both alphabets' lists. Unlike the per-alphabet lists it comes out of a HashSet, so
     * it is not ordered by code and the name field need not be first.
     */
    protected final List<DocumentField> allTextFields;
    protected final List<DocumentField> allNumericFields;
    
    protected final List<String> nucleotideQualifierNames;
    protected final List<String> aminoAcidQualifierNames;
    protected final List<String> allQualifierNames;

    /**
     * Appended unchanged after the built-in property groups; may be null.
     */
    protected List<OptionValuePair<List<PropertyOption<DocumentOperationException>>>> extraGroups;

    /**
     * Field lists and qualifier names are captured once here, so later changes to the list's
     * contents do not change the columns offered.
     */
    public SequenceListRenameOperation(SequenceListDocument sequenceList, List<OptionValuePair<List<PropertyOption<DocumentOperationException>>>> extraGroups) throws DocumentOperationException {
        this.sequenceList = sequenceList;
        nucleotideTextFields = DocumentFieldUtils.getTextSequenceFields(sequenceList.getNucleotideSequences());
        aminoAcidTextFields = DocumentFieldUtils.getTextSequenceFields(sequenceList.getAminoAcidSequences());
        allTextFields = new ArrayList<DocumentField>(new HashSet<DocumentField>(new a<DocumentField>(
                nucleotideTextFields, aminoAcidTextFields)));

        nucleotideNumericFields = DocumentFieldUtils.getNonTextSequenceFields(sequenceList.getNucleotideSequences());
        aminoAcidNumericFields = DocumentFieldUtils.getNonTextSequenceFields(sequenceList.getAminoAcidSequences());
        allNumericFields = new ArrayList<DocumentField>(new HashSet<DocumentField>(new a<DocumentField>(
                nucleotideNumericFields, aminoAcidNumericFields)));


        nucleotideQualifierNames = DocumentFieldUtils.getSequenceQualifierNames(sequenceList.getNucleotideSequences());
        aminoAcidQualifierNames = DocumentFieldUtils.getSequenceQualifierNames(sequenceList.getAminoAcidSequences());
        // Qualifier names from both alphabets are merged through a TreeSet, which gives a sorted
        // list with each name once.
        allQualifierNames = new ArrayList<String>(new TreeSet<String>(new a<String>(
                nucleotideQualifierNames, aminoAcidQualifierNames)));
        this.extraGroups = extraGroups;
        options = new Options(this.getClass());
        
        // Init Option - Rename Amino Acid Only, Nucleotide only or all
        List<OptionWithAssociatedValue<SequenceDocument.Alphabet>> alphabetOptions = new ArrayList<OptionWithAssociatedValue<SequenceDocument.Alphabet>>(3);
        alphabetOptions.add(new OptionWithAssociatedValue<SequenceDocument.Alphabet>("allSequencesInListOption", "All Sequences", "", null));
        // The two alphabet-specific choices appear only when the list holds both kinds; otherwise
        // "All Sequences" is the only choice, and its null alphabet stays selected.
        if(sequenceList.getNucleotideSequences().size() > 0 && sequenceList.getAminoAcidSequences().size() > 0) {
            alphabetOptions.add(new OptionWithAssociatedValue<SequenceDocument.Alphabet>("nucleotideSequencesOption", "Nucleotide Sequences Only", "", SequenceDocument.Alphabet.NUCLEOTIDE));
            alphabetOptions.add(new OptionWithAssociatedValue<SequenceDocument.Alphabet>("aminoAcidSequencesOption", "Amino Acid Sequences Only", "", SequenceDocument.Alphabet.PROTEIN));
        }

        // The default is the first entry, "All Sequences".
        alphabetOption = options.addComboBoxOption("sequencesInSequenceListDocumentRenamableSequenceType", "Rename:", alphabetOptions, alphabetOptions.get(0));
    }

    /**
     * isNumeric means a non-String value type. True returns the non-text list and false the
     * String-valued list, for the selected alphabet or for both together.
     */
    protected List<DocumentField> getFieldsFor(boolean isNumeric) {
   		if (getSelectedAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE) {
   			return  isNumeric ? nucleotideNumericFields : nucleotideTextFields;
		}
        else if (getSelectedAlphabet() == SequenceDocument.Alphabet.PROTEIN) {
            return  isNumeric ? aminoAcidNumericFields : aminoAcidTextFields;
        }
        else {
            return isNumeric ? allNumericFields : allTextFields;
        }
   	}
   	
   	protected List<String> getQualifierNames() {
   		if (getSelectedAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE) {
   			return  nucleotideQualifierNames;
   		}
   		else if (getSelectedAlphabet() == SequenceDocument.Alphabet.PROTEIN) {
   			return  aminoAcidQualifierNames;
   		}
   		else {
   			return allQualifierNames;
   		}
   	}

    /**
     * Resolves a rename row to a sequence. Example with 3 amino acid and 5 nucleotide sequences
     * under "All Sequences": row 2 is amino acid sequence 2, and row 4 is nucleotide sequence 1.
     */
    protected SequenceDocument getSequence(int i) {
        return selectSequences(sequenceList, i).get(getSequenceIndex(i));
    }

    protected int getSequenceIndex(int i) {
        // Only in all-sequences mode do the rows run through the amino acids first and then the
        // nucleotides. Rows past the amino acid count are therefore shifted down by that count;
        // under a single alphabet the row already is the index.
        if(getSelectedAlphabet() == null && i >= sequenceList.getAminoAcidSequences().size()) {
            return i - sequenceList.getAminoAcidSequences().size();
        }
        return i;
    }

    protected SequenceDocument.Alphabet getSelectedAlphabet() {
        return alphabetOption.getValue().getAssociatedValue();
    }

    /**
     * Must agree with getSequenceIndex: both split all-sequences rows at the amino acid count.
     */
    protected List<? extends SequenceDocument> selectSequences(SequenceListDocument sequenceList, int i) {
        if(getSelectedAlphabet() == null) {
            if(i < sequenceList.getAminoAcidSequences().size()) {
                return sequenceList.getAminoAcidSequences();
            }
            return sequenceList.getNucleotideSequences();
        }
        return getSelectedAlphabet() == SequenceDocument.Alphabet.PROTEIN ? sequenceList.getAminoAcidSequences() : sequenceList.getNucleotideSequences();
    }
    
    /**
     * Builds one editable group: a Name column first, then one column for each String-valued field
     * of the selected alphabet, keyed with encodeKey and the suffix "SLD" so the getters can
     * decode the field code.
     */
    public List<OptionValuePair<List<EditableOption<DocumentOperationException>>>> getEditableGroups() {
        List<EditableOption<DocumentOperationException>> editableOptions = new LinkedList<EditableOption<DocumentOperationException>>();
        Options.OptionValue fieldHeadgingOption = new Options.OptionValue("fieldHeading", "Fields of Sequences in this List", "");
    	editableOptions.add(new EditableOption<DocumentOperationException>("manuallyAddedNameOption", "Name", "The name of the sequence", DocumentFieldUtils.encodeKey("name",false, "SLD"),
                new ValueGetter<DocumentOperationException>() {
                    public String getValue(int rowIndex, String propertyCode) throws DocumentOperationException {
                        SequenceDocument seq = getSequence(rowIndex);
                        return seq.getName();
                    }
                },
                new ValueSetter<DocumentOperationException>() {
                    // A Renamable sequence is renamed in place. Otherwise an ImmutableSequence is
                    // renamed by making a copy, which is allowed only when the list can take a
                    // replacement; anything else throws.
                    public void setValue(int rowIndex, String propertyCode, String newPropertyValue) throws DocumentOperationException {
                        SequenceDocument doc = getSequence(rowIndex);
                        // The position within the selected alphabet's list, used to put the
                        // renamed sequence back.
                        int index = getSequenceIndex(rowIndex);
                        if(doc instanceof Renamable) {
                            ((Renamable)doc).setName(newPropertyValue);
                        }
                        // Immutable sequences in an editable list are renamed by replacing them with a renamed copy.
                        else if(doc instanceof ImmutableSequence && sequenceList instanceof ExtendedEditableSequenceListDocument) {
                            doc = ((ImmutableSequence)doc).createCopyWithNewName(newPropertyValue);
                        }
                        else {
                            throw new DocumentOperationException("Attempting to rename a sequence that is not renamable: "+doc.getClass());
                        }
                        // In an editable list the sequence at the same index is replaced, in the
                        // nucleotide or amino acid list according to the sequence's class. For a
                        // Renamable sequence this puts the same renamed object back where it was.
                        // In a non-editable list only the in-place rename applies.
                        if(sequenceList instanceof ExtendedEditableSequenceListDocument) {
                            if(doc instanceof NucleotideSequenceDocument) {
                                ((ExtendedEditableSequenceListDocument)sequenceList).replaceNucleotideSequence(index, (NucleotideSequenceDocument) doc);
                            }
                            else if(doc instanceof AminoAcidSequenceDocument) {
                                ((ExtendedEditableSequenceListDocument)sequenceList).replaceAminoAcidSequence(index, (AminoAcidSequenceDocument) doc);
                            }
                            else {
                                throw new IllegalStateException("Attempted to rename an Sequence of class " + doc.getClass() + ". This class is" +
                                        " netiher an AminoAcidSequenceDocument nor a NucleotideSequenceDocument. Hence the ExtendedEditableSequenceListDocument it is a part" +
                                        " of has no way of adding the copy with a new name.");
                            }
                        }
                    }
                },
                new FieldPresenceCheck<DocumentOperationException>() {
                    // Mirrors the setter's conditions, so a row counts as having the Name field
                    // exactly when setValue would not reach the not-renamable exception.
                    public boolean hasField(int rowIndex, String propertyCode) {
                        SequenceDocument doc = getSequence(rowIndex);
                        return doc instanceof Renamable || (doc instanceof ImmutableSequence && sequenceList instanceof ExtendedEditableSequenceListDocument);
                    }
                }));
    	// Text fields share fieldValueGetter, fieldValueSetter and fieldEditable. Instance field
    	// initializers run before the constructor body, so these are set by the time this method
    	// is called.
    	for(DocumentField field : getFieldsFor(false)) {
            editableOptions.add(new EditableOption<DocumentOperationException>("fieldOption"+field.getCode(), field.getName(), field.getDescription(),
                    DocumentFieldUtils.encodeKey(field.getCode(),false, "SLD"), fieldValueGetter, fieldValueSetter, fieldEditable));
    	}
        // Arrays.asList gives a fixed-size list holding the single group under the field heading.
        return Arrays.asList(new OptionValuePair<List<EditableOption<DocumentOperationException>>>(editableOptions, fieldHeadgingOption));
    }

	/**
	 * Must match the row mapping. Under all sequences the count is the amino acid count plus the
	 * nucleotide count, e.g. 3 + 5 gives 8 rows; otherwise it is the count of the chosen alphabet.
	 */
	public int getDocumentCount() {

        if(getSelectedAlphabet() == null) {
            return sequenceList.getAminoAcidSequences().size() + sequenceList.getNucleotideSequences().size();
        }
		if (getSelectedAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE) {
			return sequenceList.getNucleotideSequences().size();
		}
		return sequenceList.getAminoAcidSequences().size();
	}

    public String getTitle() {
        return "Sequences in list";
    }

	public Options getOptions() {
		return options;
	}

    /**
     * Groups come in this order: non-text fields plus Description and Length under the field
     * heading, then the qualifier group, then any extraGroups.
     */
    public List<OptionValuePair<List<PropertyOption<DocumentOperationException>>>> getPropertyGroups() throws DocumentOperationException {
        List<OptionValuePair<List<PropertyOption<DocumentOperationException>>>> groups = new LinkedList<OptionValuePair<List<PropertyOption<DocumentOperationException>>>>();
        List<PropertyOption<DocumentOperationException>> propertyOptions = new LinkedList<PropertyOption<DocumentOperationException>>();
        Options.OptionValue fieldHeadgingOption = new Options.OptionValue("fieldHeading", "Fields of Sequences in this List", "");
        for(DocumentField field : getFieldsFor(true)) {
            propertyOptions.add(new PropertyOption<DocumentOperationException>("fieldOption" + field.getCode(), field.getName(),
                    field.getDescription(), fieldValueGetter, DocumentFieldUtils.encodeKey(field.getCode(), false, "SLD")));
        }
        propertyOptions.add(new PropertyOption<DocumentOperationException>("manuallyAddedDescriptionOption", "Description", "A description of the sequence", new ValueGetter<DocumentOperationException>() {
            public String getValue(int i, String propertyCode) {
                SequenceDocument doc = getSequence(i);
                // A null description is shown as an empty string.
                return ((doc.getDescription() == null) ? "" : doc.getDescription());
            }
        }, DocumentFieldUtils.encodeKey("description", false, "SLD")));
        propertyOptions.add(new PropertyOption<DocumentOperationException>("manuallyAddedLengthOption", "Length", "The length of the sequence", new ValueGetter<DocumentOperationException>() {
            public String getValue(int i, String propertyCode) {
                SequenceDocument doc = getSequence(i);
                // The length becomes text through string concatenation, e.g. 500 becomes "500".
                return doc.getSequenceLength() + "";
            }
        }, DocumentFieldUtils.encodeKey("length", false, "SLD")));
        groups.add(new OptionValuePair<List<PropertyOption<DocumentOperationException>>>(propertyOptions, fieldHeadgingOption));

        // The second argument is decoded as a key back into the qualifier name before the lookup;
        // a value without the "@" or "$" marker makes decodeKey throw.
        ValueGetter<DocumentOperationException> qualifierValueGetter = new ValueGetter<DocumentOperationException>() {
            public String getValue(int rowIndex, String qualifier) throws DocumentOperationException {
                SequenceDocument seq = getSequence(rowIndex);
                return DocumentFieldUtils.getQualifierValue(seq, DocumentFieldUtils.decodeKey(qualifier));
            }
        };
        groups.add(new OptionValuePair<List<PropertyOption<DocumentOperationException>>>(
                DocumentFieldUtils.createQualifierOptions(getQualifierNames(), qualifierValueGetter, "SLD"),
                new Options.OptionValue("qualifiersInSequenceListPropertiesHeadingCode", "Qualifiers from Sequences in this Sequence List", "")));
        // When extraGroups is null, nothing more is added.
        if(extraGroups != null) {
            groups.addAll(extraGroups);
        }
        return groups;
    }

    /**
     * Decodes the key to a field code and reads that field from the row's sequence; a null value
     * becomes "", and any other value becomes its string form.
     */
    protected final ValueGetter<DocumentOperationException> fieldValueGetter = new ValueGetter<DocumentOperationException>() {
        public String getValue(int rowIndex, String field) {
            SequenceDocument doc = getSequence(rowIndex);
            //noinspection unchecked
            Object value = doc.getFieldValue(DocumentFieldUtils.decodeKey(field));
            return value==null ? "" : value+"";
        }
    };

        /**
         * Only DefaultSequenceDocument rows accept a new value, which is stored as the raw string;
         * other rows are left unchanged without error.
         */
        protected final ValueSetter<DocumentOperationException> fieldValueSetter = new ValueSetter<DocumentOperationException>() {
        public void setValue(int rowIndex, String field, String newFieldValue) throws DocumentOperationException {
            SequenceDocument doc = getSequence(rowIndex);
            if(doc instanceof DefaultSequenceDocument) {
                //noinspection unchecked
                ((DefaultSequenceDocument)doc).setFieldValue(DocumentFieldUtils.decodeKey(field), newFieldValue);
            }
        }
    };

    /**
     * Applies the same test as the setter, so only rows backed by DefaultSequenceDocument are
     * offered as editable for text fields.
     */
    protected final FieldPresenceCheck<DocumentOperationException> fieldEditable = new FieldPresenceCheck<DocumentOperationException>() {
        public boolean hasField(int i, String propertyCode) {
            SequenceDocument doc = getSequence(i);
            return doc instanceof DefaultSequenceDocument;
        }
    };
}
