/*
 * Wraps the StructureTree's scroll pane with Expand All and Collapse All buttons. The tree area is
 * shown only while the current document and model give atom records. setDocument installs the
 * model offsets and the tracker listener before choosing the model, and choosing the model
 * rebuilds the tree. Each rebuild removes the inner panel and re-adds it only if the new tree has
 * children, so an empty structure shows a blank panel.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class StructureTreePanel extends JPanel {

    private final StructureTree structureTree;
    /**
     * This stays null until setDocument. A rebuild before then leaves the tree unchanged, because
     * null is not a PdbDocument.
     */
    private MolecularStructureDocument doc = null;
    private final JPanel internalPanel;
    private ModelSelector currentModel;

    public StructureTreePanel(ScriptWriter scriptWriter) {
        setLayout(new BorderLayout());
        internalPanel = new JPanel();
        internalPanel.setLayout(new BorderLayout());
        internalPanel.setBorder(new EmptyBorder(0,0,4,4));
        structureTree = new StructureTree(scriptWriter);
        internalPanel.add(structureTree.getScrollPane(), BorderLayout.CENTER);
        // The inner panel is added to this panel only in repopulate, once the tree has records.
        internalPanel.add(getExpandCollapsePanel(), BorderLayout.SOUTH);
        
    }

    private JPanel getExpandCollapsePanel() {
        JPanel panel = new JPanel(new GridLayout(1,2));
        panel.add(getExpandButton());
        panel.add(getCollapseButton());
        return panel;
    }

    private JButton getExpandButton() {
        JButton button = new JButton("Expand All");
        // Keeps the default width and fixes the height at 20 pixels.
        button.setPreferredSize(new Dimension(button.getPreferredSize().width, 20));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                structureTree.expandAll(structureTree.getModel().getRoot());
            }
        });
        return button;
    }

    private JButton getCollapseButton() {
        JButton button = new JButton("Collapse All");
        button.setPreferredSize(new Dimension(button.getPreferredSize().width, 20));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                structureTree.collapseAll();
            }
        });
        return button;
    }

    public void setDocument(MolecularStructureDocument doc, ModelSelector model, Map<Integer, Integer> modelOffsets) {
        this.doc = doc;
        structureTree.setModelOffsets(modelOffsets);
        structureTree.setSelectionListener();
        // Comes last, because rebuilding the tree restores the selection through the tracker,
        // which the previous two calls configure.
        setCurrentModel(model);
    }

    public void setCurrentModel(ModelSelector newModel) {
        this.currentModel = newModel;
        repopulate();
    }


    private void repopulate() {
        // The panel is removed first, so it stays hidden when the rebuilt tree has no records.
        // populate waits for the Swing thread, so hasAtomRecords sees the new tree.
        remove(internalPanel);
        structureTree.populate(doc, currentModel);
        if(structureTree.hasAtomRecords()) {
            add(internalPanel, BorderLayout.CENTER);
        }
        repaint();
    }

    public StructureTree getTree() {
        return structureTree;
    }
}
