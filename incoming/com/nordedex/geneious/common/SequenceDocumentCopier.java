package com.nordedex.geneious.common;

import com.nordedex.core.documents.DocumentFieldHelper;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Copies sequences into plain sequence documents, whose field values can then be set.
 */
public final class SequenceDocumentCopier {
    private SequenceDocumentCopier() {
    }

    /**
     * Codes of the fields a sequence works out or keeps by itself, which are therefore not copied as
     * field values: name, description, dates, URN, size, length and residues.
     */
    public static final Set<String> EXCLUDED_FIELD_CODES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            DocumentField.NAME_FIELD.getCode(),
            DocumentField.DESCRIPTION_FIELD.getCode(),
            DocumentField.CREATED_FIELD.getCode(),
            DocumentField.MODIFIED_DATE_FIELD.getCode(),
            DocumentField.URN_FIELD.getCode(),
            DocumentField.SEQUENCE_LENGTH.getCode(),
            DocumentField.FIRST_SEQUENCE_RESIDUES.getCode(),
            DocumentFieldHelper.SIZE_FIELD.getCode())));

    /**
     * @return an editable copy of the sequence, with its name, description, residues, annotations and fields
     */
    public static DefaultSequenceDocument toDefaultSequenceDocument(SequenceDocument sequence) {
        return SequenceUtilities.createSequenceCopyEditable(sequence);
    }
}
