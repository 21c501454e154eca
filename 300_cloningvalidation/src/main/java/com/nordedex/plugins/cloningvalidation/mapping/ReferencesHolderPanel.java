/*
 * Shows the reference columns side by side in a horizontally scrolling pane, followed by an
 * add-reference panel and a spacer, and rebuilds the whole row whenever a reference is added or
 * removed. Each operation that takes reads off a reference hands the same items to the unmapped
 * reads panel. That panel must be set through setUnMappedReadPanel before references are added,
 * removed or cleared. Starting references get its empty-label listener there, and later ones get
 * it in addReference; every reference also triggers the owning MappingPanel's reset-button check.
 */
package com.nordedex.plugins.cloningvalidation.mapping;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.DocumentChooser;
import com.nordedex.plugins.cloningvalidation.mapping.containers.Reference;
import com.nordedex.plugins.cloningvalidation.mapping.containers.UnmappedReadsPanel;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.SingleReadListItem;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseWheelEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class ReferencesHolderPanel extends JScrollPane {
    
    private final List<Reference> references;
    private UnmappedReadsPanel unmappedReadsPanel;
    private final MappingPanel parent;

    private JButton addButton;

    public ReferencesHolderPanel(List<AnnotatedPluginDocument> startingRefs, MappingPanel parent) {
        // Uses the parent parameter because the parent field is not assigned yet. The unmapped
        // reads panel does not exist at this point, so its listener is attached later in
        // setUnMappedReadPanel.
        references = startingRefs.stream().map(startingRef -> new Reference(startingRef, this)).collect(Collectors.toList());
        references.forEach(ref -> ref.addChangeListener(parent.updateResetMappingsButton));
        this.parent = parent;

        setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        getHorizontalScrollBar().setUnitIncrement(10);
        setBorder(null);

        recalculateReferences();
    }

    // The mouse wheel only scrolls this pane while shift is held
    @Override
    protected void processMouseWheelEvent(MouseWheelEvent e) {
        //if the shift key is down we will manually process it else just ignore it
        if(e.isShiftDown()) super.processMouseWheelEvent(e);
    }
    
    /**
     * Each call builds a fresh viewport: references fill columns 0 to n-1, the add panel goes in
     * column n and the spacer in column n+1. For two references, that is columns 0 and 1, then the
     * add panel at 2 and the spacer at 3. addFinalExtraReferencesPanel replaces addButton, so the
     * label can only be set after it runs.
     */
    private void recalculateReferences() {
        JPanel viewPort = new JPanel(new GridBagLayout());
        
        int column = 0;

        for(Reference ref : references) {
            viewPort.add(ref, getStandardConstraints(column));
            column ++;
        }
        addFinalExtraReferencesPanel(viewPort, column);
        setViewportView(viewPort);

        addButton.setText(column == 0 ? "Add a reference" : "Add another reference");
    }

    /**
     * Returns early when nothing is chosen; each chosen document rebuilds the row once through
     * addReference.
     */
    private void addUserSelectedReference() {
        List<AnnotatedPluginDocument> refs = DocumentChooser.chooseDocuments(this);
        if (refs.isEmpty()) {
            return;
        }
        refs.forEach(this::addReference);
    }

    public void addReference(AnnotatedPluginDocument ref) {
        Reference refPanel = new Reference(ref, this);
        references.add(refPanel);
        recalculateReferences();
        // Scrolls to the right end so the new column, which is always last, comes into view.
        JScrollBar scrollBar = getHorizontalScrollBar();
        scrollBar.setValue(scrollBar.getMaximum());
        assert unmappedReadsPanel != null;
        refPanel.addChangeListener(unmappedReadsPanel.updateEmptyLabelListener);
        refPanel.addChangeListener(parent.updateResetMappingsButton);
    }

    public void removeReference(Reference ref) {
        // move reads back into unmapped readsPanel
        List<ReadListItem> items = ref.getMappedReads();
        unmappedReadsPanel.addAllReadItems(items);
        references.remove(ref);
        // Runs the reset-button check directly, because the removed reference's reads no longer
        // count toward it.
        parent.updateResetMappingsButton.run();
        recalculateReferences();
    }

    /**
     * Unlike removeReference, this keeps the column and only empties it; the items are collected
     * before the reference drops them.
     */
    public void clearReference(Reference ref) {
        List<ReadListItem> toMove = ref.getMappedReads();
        unmappedReadsPanel.addAllReadItems(toMove);
        ref.removeAllReadItems();
    }

    public void clearSelectedFromReference(Reference ref) {
        List<ReadListItem> toMove = ref.getSelectedReads();
        unmappedReadsPanel.addAllReadItems(toMove);
        ref.removeSelectedReads();
    }

    /**
     * The item leaves the reference before it is added to the reads column.
     */
    public void clearItemFromReference(Reference ref, ReadListItem item) {
        ref.removeReadItem(item);
        unmappedReadsPanel.addReadItem(item);
    }

    /**
     * The column goes away and its mapped reads return to the reads column; the reference's own
     * document is then added there as a single read.
     */
    public void convertToUnmappedRead(Reference ref) {
        removeReference(ref);
        SingleReadListItem item = new SingleReadListItem(new ReadInfo(ref.getDocument()));
        unmappedReadsPanel.addReadItem(item);
    }

    /**
     * A width of 300 and a height of 0 let the reference columns set the row height. The spacer at
     * column+1 takes weightx 100 against 1 for each other column, which pushes the columns to the
     * left.
     */
    private void addFinalExtraReferencesPanel(JPanel viewPort, int column) {
        JPanel extraReferencePanel = new JPanel(new GridBagLayout());
        extraReferencePanel.setPreferredSize(new Dimension(300,0));
        extraReferencePanel.setOpaque(false);

        addButton = new JButton("Add another reference", StandardIcons.plus.getIcons().getIcon16());
        addButton.addActionListener(e -> addUserSelectedReference());
        
        GridBagConstraints c = getStandardConstraints(0);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.PAGE_START;
        extraReferencePanel.add(addButton, c);

        viewPort.add(extraReferencePanel, getStandardConstraints(column));

        JPanel spacer = new JPanel();
        GridBagConstraints spacerConstraints = getStandardConstraints(column + 1);
        spacerConstraints.fill = GridBagConstraints.HORIZONTAL;
        spacerConstraints.weightx = 100;
        viewPort.add(spacer, spacerConstraints);
    }

    private GridBagConstraints getStandardConstraints(int column) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = 0;
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.VERTICAL;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.insets = new Insets(0,4,0,4);

        return c;
    }

    public List<Reference> getCurrentReferences() {
        return references;
    }

    /**
     * May be set only once, as the assert states; references created before this call get the
     * empty-label listener here.
     */
    public void setUnMappedReadPanel(UnmappedReadsPanel unmappedReadsPanel) {
        assert this.unmappedReadsPanel == null : "Trying to set unmapped Reads panel when it's already set";
        this.unmappedReadsPanel = unmappedReadsPanel;

        getCurrentReferences().forEach(ref -> ref.addChangeListener(unmappedReadsPanel.updateEmptyLabelListener));
    }
}
