/*
 * Tests the lineage viewer from ParentDescendantViewerPlugin, which shows a document's parents in
 * one list and its descendants in another. link builds each step of a lineage from an operation
 * record document and stores the record's URN on both the parent and the child. find walks the
 * viewer's component tree for the lists and the "Show operations" check box, and names reads the
 * lists back as document names. The tests cover toggling records into the lists, a parent record
 * that cannot be found, and a viewer built on the Swing thread that fills its lists later.
 */
package com.nordedex.plugins.parentdescendantviewer;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

public class ParentDescendantViewerPluginTest {

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    private static AnnotatedPluginDocument sequence(String name) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, "ACGT"));
    }

    /** Loaded documents are found by URN only while referenced, so the records are kept here. */
    private final List<AnnotatedPluginDocument> records = new ArrayList<>();

    /** Records that operation "op" made child from parent, and links both documents to the record. */
    private void link(AnnotatedPluginDocument parent, AnnotatedPluginDocument child, String op) {
        // The record takes the parent's URN as its only input and the child's as its only output,
        // with op as the operation name that later shows as "Operation record: op".
        AnnotatedPluginDocument record = DocumentUtilities.createAnnotatedPluginDocument(new OperationRecordDocument(
                Collections.singletonList(parent.getURN()), Collections.singletonList(child.getURN()), op, 0, null));
        records.add(record);
        ((AnnotatedDocumentImplementation) child).setParentOperationRecord(record.getURN());
        ((AnnotatedDocumentImplementation) parent).addDescendantOperationRecord(record.getURN());
    }

    /**
     * Pre-order, depth-first search that also looks inside matching components; the tests rely on
     * this order, taking the first list found as the parents and the second as the descendants.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    private static List<String> names(JList<?> list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            // Each list entry is cast to AnnotatedPluginDocument, so operation records also appear
            // here as documents, named "Operation record: " plus their operation.
            names.add(((AnnotatedPluginDocument) list.getModel().getElementAt(i)).getName());
        }
        return names;
    }

    @Test
    public void lineageViewShowsParentsAndDescendantsAndOperationsWhenAsked() {
        AnnotatedPluginDocument grandparent = sequence("grandparent");
        AnnotatedPluginDocument middle = sequence("middle");
        AnnotatedPluginDocument child = sequence("child");
        // Builds grandparent, middle and child in a chain, so the viewer for middle has exactly
        // one parent and one descendant.
        link(grandparent, middle, "first");
        link(middle, child, "second");

        DocumentViewerFactory factory = new ParentDescendantViewerPlugin().getDocumentViewerFactories()[0];
        DocumentViewer viewer = factory.createViewer(new AnnotatedPluginDocument[]{middle});
        Container component = viewer.getComponent();

        JCheckBox showOperations = null;
        for (JCheckBox box : find(component, JCheckBox.class)) {
            if (box.getText().equals("Show operations")) {
                showOperations = box;
            }
        }
        // If no check box is labelled "Show operations", this throws NullPointerException. The
        // lists are looked up again after each toggle instead of reusing the earlier ones.
        showOperations.setSelected(false);
        List<JList> lists = find(component, JList.class);
        assertEquals(2, lists.size());
        assertEquals(Collections.singletonList("grandparent"), names(lists.get(0)));
        assertEquals(Collections.singletonList("child"), names(lists.get(1)));

        showOperations.setSelected(true);
        lists = find(component, JList.class);
        // With operations shown, each list gives the linking record before the document it leads
        // to.
        assertEquals(List.of("Operation record: first", "grandparent"), names(lists.get(0)));
        assertEquals(List.of("Operation record: second", "child"), names(lists.get(1)));
    }

    @Test
    public void missingOperationRecordLeavesParentsEmpty() {
        AnnotatedPluginDocument orphan = sequence("orphan");
        ((AnnotatedDocumentImplementation) orphan).setParentOperationRecord(URN.generateUniqueLocalURN());

        DocumentViewer viewer = new ParentDescendantViewerPlugin().getDocumentViewerFactories()[0].createViewer(new AnnotatedPluginDocument[]{orphan});
        List<JList> lists = find(viewer.getComponent(), JList.class);
        assertEquals(2, lists.size());
        assertEquals(0, lists.get(0).getModel().getSize());
        // Neither list has entries: the missing record yields no parents and the orphan has no
        // descendants.
        assertEquals(0, lists.get(1).getModel().getSize());
    }

    @Test
    public void viewerMadeOnTheSwingThreadLoadsTheListsInTheBackground() throws Exception {
        AnnotatedPluginDocument parent = sequence("parent");
        AnnotatedPluginDocument child = sequence("child");
        link(parent, child, "made");
        AtomicReference<DocumentViewer> viewer = new AtomicReference<>();
        // The viewer is created inside invokeAndWait, so on the Swing thread; its lists may not
        // exist yet when the call returns.
        SwingUtilities.invokeAndWait(() -> viewer.set(new ParentDescendantViewerPlugin().getDocumentViewerFactories()[0].createViewer(new AnnotatedPluginDocument[]{child})));
        List<JList> lists = find(viewer.get().getComponent(), JList.class);
        long deadline = System.currentTimeMillis() + 10000;
        // Rescans on the Swing thread every 50 ms for up to 10 seconds until both lists are
        // present.
        while (lists.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            AtomicReference<List<JList>> found = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> found.set(find(viewer.get().getComponent(), JList.class)));
            lists = found.get();
        }
        assertEquals(2, lists.size());
        // Only the last entry of the parents list is checked, because an operation record may come
        // before the parent.
        assertEquals("parent", names(lists.get(0)).get(names(lists.get(0)).size() - 1));
    }
}
