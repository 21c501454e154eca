/*
 * Tests the two operations of FilterPlugin. Operation 0 keeps whole documents, or the sequences
 * inside a sequence list, that meet one field condition. Operation 1 sorts documents by a field
 * and can keep only the first few. Each test builds options from the operation's defaults, sets
 * the few values it needs and checks the names of the documents returned.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class FilterPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static AnnotatedPluginDocument document(String name, String residues) {
        // Wraps a plain nucleotide sequence so the operations receive it as an annotated document.
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, residues));
    }

    /**
     * Runs operation 0 with a single condition row. eachSequence chooses between testing each
     * sequence inside a list and testing each document as a whole.
     */
    private static List<AnnotatedPluginDocument> filter(AnnotatedPluginDocument[] documents, boolean eachSequence, String field, String condition, String value) throws Exception {
        DocumentOperation operation = new FilterPlugin().getDocumentOperations()[0];
        Options options = operation.getOptions(documents);
        options.setStringValue("filterWhat", eachSequence ? "eachSequence" : "eachDocument");
        // Relies on the default options already holding one condition row; getValues().get(0)
        // fails if there is none.
        Options row = options.getMultipleOptions(FilterOptions.filterKey).getValues().get(0);
        row.setStringValue(FilterRowOptions.fieldKey, field);
        row.setStringValue(FilterRowOptions.conditionKey, condition);
        row.setStringValue(FilterRowOptions.valueKey, value);
        return operation.performOperation(documents, ProgressListener.EMPTY, options);
    }

    @Test
    public void documentsAreFilteredByName() throws Exception {
        AnnotatedPluginDocument[] documents = {document("alpha", "ACGT"), document("beta", "ACGTACGT")};
        // The value ALP in upper case still matches alpha, so the contains test ignores case,
        // while beta is dropped.
        List<AnnotatedPluginDocument> results = filter(documents, false, DocumentField.NAME_FIELD.getCode(), "contains", "ALP");
        assertEquals(1, results.size());
        assertEquals("alpha", results.get(0).getName());
    }

    @Test
    public void sequencesInAListAreFilteredByLength() throws Exception {
        List<NucleotideSequenceDocument> sequences = Arrays.<NucleotideSequenceDocument>asList(
                new DefaultNucleotideSequence("short", "ACGT"), new DefaultNucleotideSequence("long", "ACGTACGTAC"));
        AnnotatedPluginDocument list = DocumentUtilities.createAnnotatedPluginDocument(
                DefaultSequenceListDocument.forBothSequenceTypes(sequences, Collections.<AminoAcidSequenceDocument>emptyList()));
        list.setName("reads");
        // Lengths are 4 and 10, so greater_than 5 keeps only long.
        List<AnnotatedPluginDocument> results = filter(new AnnotatedPluginDocument[]{list}, true, DocumentField.SEQUENCE_LENGTH.getCode(), "greater_than", "5");
        assertEquals(1, results.size());
        // Filtering inside a list returns a new list document named "Filtered " plus the input
        // name.
        assertEquals("Filtered reads", results.get(0).getName());
        List<NucleotideSequenceDocument> kept = ((SequenceListDocument) results.get(0).getDocument()).getNucleotideSequences();
        assertEquals(1, kept.size());
        assertEquals("long", kept.get(0).getName());
    }

    @Test
    public void sortKeepsTheFirstDocumentsInReverseNameOrder() throws Exception {
        // Operation 1 sorts and then optionally cuts the result to a maximum count.
        DocumentOperation operation = new FilterPlugin().getDocumentOperations()[1];
        AnnotatedPluginDocument[] documents = {document("beta", "ACGT"), document("alpha", "ACG"), document("gamma", "A")};
        Options options = operation.getOptions(documents);
        // The sort field defaults to the document name.
        assertEquals(DocumentField.NAME_FIELD.getCode(), options.getValueAsString("field"));
        options.setValue("reverseSort", true);
        options.setValue("applyMaximumToKeep", true);
        options.setValue("maximumToKeep", 2);
        List<AnnotatedPluginDocument> results = operation.performOperation(documents, ProgressListener.EMPTY, options);
        assertEquals(2, results.size());
        // Reverse name order is gamma, beta, alpha, and a maximum of 2 keeps the first two.
        assertEquals("gamma", results.get(0).getName());
        assertEquals("beta", results.get(1).getName());
        // The caller's array keeps its order, so the sort works on its own sequence of documents.
        assertEquals("beta", documents[0].getName());
    }
}
