/*
 * Tests FindDuplicatesPlugin's first operation, which reports duplicates by selecting documents
 * rather than returning new ones. selectedBy swaps DocumentUtilities' private static
 * implementation for a reflection proxy, then restores the original. The proxy records the URN
 * lists passed to goToDocuments and passes every other call to the original. residueOptions makes
 * the operation compare residues only, within the given selection. The tests check which of three
 * documents is selected, the error when nothing matches, and the error for a document not stored
 * in a folder.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FindDuplicatesPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static AnnotatedPluginDocument document(String name, String residues) throws InterruptedException {
        Thread.sleep(20); // distinct creation and modified dates
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, residues));
    }

    private static FindDuplicatesOptions residueOptions(AnnotatedPluginDocument[] documents) {
        FindDuplicatesOptions options = new FindDuplicatesOptions(documents);
        options.setValue("identicalResidues", true);
        options.setValue("sameDatabaseId", false);
        options.setStringValue("searchIn", "selection");
        return options;
    }

    /** Runs the operation while recording the documents it selects, which is how it reports duplicates. */
    private static List<URN> selectedBy(DocumentOperation operation, AnnotatedPluginDocument[] documents, FindDuplicatesOptions options) throws Exception {
        // The private field is reached by reflection, and get(null) reads it because it is static.
        Field field = DocumentUtilities.class.getDeclaredField("implementation");
        field.setAccessible(true);
        final Object original = field.get(null);
        final List<URN> selected = new ArrayList<URN>();
        DocumentUtilities.Implementation recorder = (DocumentUtilities.Implementation) Proxy.newProxyInstance(DocumentUtilities.class.getClassLoader(),
                new Class[]{DocumentUtilities.Implementation.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("goToDocuments")) {
                            selected.addAll((List<URN>) args[0]);
                            // Answers goToDocuments with true itself instead of calling the
                            // original.
                            return true;
                        }
                        return method.invoke(original, args);
                    }
                });
        DocumentUtilities.setImplementation(recorder);
        try {
            // The operation must return null. The finally block puts the original back even when
            // the operation throws or this assertion fails, so later tests use the real
            // implementation.
            assertEquals(null, operation.performOperation(documents, ProgressListener.EMPTY, options));
        } finally {
            DocumentUtilities.setImplementation((DocumentUtilities.Implementation) original);
        }
        return selected;
    }

    @Test
    public void leastRecentOfSequencesWithSameResiduesIsSelected() throws Exception {
        AnnotatedPluginDocument older = document("older", "ACGTACGT");
        AnnotatedPluginDocument other = document("other", "GGGGCCCC");
        // Its residues differ from older's only in case, and other has different residues, so only
        // older and newer form a group.
        AnnotatedPluginDocument newer = document("newer", "acgtacgt");
        AnnotatedPluginDocument[] documents = {older, other, newer};
        List<URN> selected = selectedBy(new FindDuplicatesPlugin().getDocumentOperations()[0], documents, residueOptions(documents));
        // Of that pair only older, created at least 20 ms before newer, is selected.
        assertEquals(Collections.singletonList(older.getURN()), selected);
    }

    @Test
    public void noDuplicatesIsAnError() throws Exception {
        AnnotatedPluginDocument[] documents = {document("one", "ACGT"), document("two", "TTTT")};
        try {
            new FindDuplicatesPlugin().getDocumentOperations()[0].performOperation(documents, ProgressListener.EMPTY, residueOptions(documents));
            fail("expected a DocumentOperationException");
        } catch (DocumentOperationException e) {
            // The message is compared exactly.
            assertEquals("No duplicates were found", e.getMessage());
        }
    }

    @Test
    public void optionsNeedAFolderWhereDocumentsAreStored() throws Exception {
        try {
            // A document just made with createAnnotatedPluginDocument is in no folder, so
            // getOptions itself throws.
            new FindDuplicatesPlugin().getDocumentOperations()[0].getOptions(document("one", "ACGT"));
            fail("expected a DocumentOperationException");
        } catch (DocumentOperationException e) {
            assertTrue(e.getMessage().startsWith("Duplicates can only be found in sources where documents are stored."));
        }
    }
}
