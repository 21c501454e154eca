/*
 * Wraps the structure tree in a panel with Expand All and Collapse All buttons and rebuilds it
 * when the document or model changes. The tree and buttons sit in an inner panel that is attached
 * only when the rebuilt tree has atom records, so a structure without them leaves this panel
 * empty. setDocument stores the document that later setCurrentModel calls rebuild from.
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

public class StructureTreePanel extends JPanel {
    private final StructureTree structureTree;
    private MolecularStructureDocument doc = null;
    private final JPanel internalPanel;
    private ModelNumber currentModel;


    public StructureTreePanel(ScriptWriter scriptWriter) {
        setLayout(new BorderLayout());
        internalPanel = new JPanel();
        internalPanel.setLayout(new BorderLayout());
        structureTree = new StructureTree(scriptWriter);
        internalPanel.add(structureTree.getScrollPane(), BorderLayout.CENTER);
        internalPanel.add(getExpandCollapsePanel(), BorderLayout.SOUTH);
    }

    private JPanel getExpandCollapsePanel() {
        final JPanel panel = new JPanel(new GridLayout(1, 2));
        panel.add(getExpandButton());
        panel.add(getCollapseButton());
        return panel;
    }

    private JButton getExpandButton() {
        final JButton button = new JButton("Expand All");
        // Keeps the default width but fixes the height at 20.
        button.setPreferredSize(new Dimension(button.getPreferredSize().width, 20));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                structureTree.expandAll(structureTree.getModel().getRoot());
            }
        });
        return button;
    }

    private JButton getCollapseButton() {
        final JButton button = new JButton("Collapse All");
        button.setPreferredSize(new Dimension(button.getPreferredSize().width, 20));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                structureTree.collapseAll();
            }
        });
        return button;
    }

    public void setDocument(MolecularStructureDocument doc, ModelNumber currentModel, Map<Integer, Integer> modelOffsets) {
        this.doc = doc;
        structureTree.setModelOffsets(modelOffsets);
        // The model offsets reach the selection listener, and the Jmol listener is registered,
        // before the tree is rebuilt.
        structureTree.setSelectionListener();
        setCurrentModel(currentModel);
    }

    public void setCurrentModel(ModelNumber currentModel) {
        this.currentModel = currentModel;
        repopulate();
    }

    private void repopulate() {
        // Removing the panel first means it is added at most once, and it stays off when the new
        // tree has no atom records.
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
