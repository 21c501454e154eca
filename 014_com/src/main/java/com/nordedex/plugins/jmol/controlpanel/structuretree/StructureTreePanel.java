/*
 * Wraps the structure tree with Expand All and Collapse All buttons, showing them only when the
 * current model has atom records. setDocument, or the listener from getListener, triggers a
 * repopulate. When the tree already shows this document and model, repopulate only rewrites the
 * current selection. Otherwise it rebuilds the tree on a new thread, locked on the tree, and
 * re-adds the inner panel if atoms were found.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

public class StructureTreePanel extends JPanel {

    private final StructureTree structureTree;
    /**
     * Null until setDocument is called.
     */
    private MolecularStructureDocument doc = null;
    private final JPanel internalPanel;
    private int currentModel;

    public StructureTreePanel(ScriptWriter writer) {
        setLayout(new BorderLayout());
        internalPanel = new JPanel();
        internalPanel.setLayout(new BorderLayout());
        structureTree = new StructureTree(writer);
        internalPanel.add(structureTree.getScrollPane(), BorderLayout.CENTER);
        // internalPanel is built here but added to this panel only by updatePanel.
        internalPanel.add(getExpandCollapsePanel(), BorderLayout.SOUTH);
    }

    private JPanel getExpandCollapsePanel() {
        JPanel panel = new JPanel(new GridLayout(1, 2));
        panel.add(getExpandButton());
        panel.add(getCollapseButton());
        return panel;
    }

    private JButton getExpandButton() {
        JButton expandButton = new JButton("Expand All");
        expandButton.setPreferredSize(new Dimension(expandButton.getPreferredSize().width, 20));
        expandButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                structureTree.expandAll(structureTree.getModel().getRoot());
            }
        });
        return expandButton;
    }

    private JButton getCollapseButton() {
        JButton collapseButton = new JButton("Collapse All");
        collapseButton.setPreferredSize(new Dimension(collapseButton.getPreferredSize().width, 20));
        collapseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                structureTree.collapseAll();
            }
        });
        return collapseButton;
    }

    public void setDocument(MolecularStructureDocument newDocument, int model) {
        doc = newDocument;
        setCurrentModel(model);
        repopulate();
    }

    /**
     * Only stores the model; the tree is rebuilt on the next setDocument or listener call.
     */
    public void setCurrentModel(int currentModel) {
        this.currentModel = currentModel;
    }

    /**
     * Each call returns a new listener, and each notice it gets runs repopulate.
     */
    public SimpleListener getListener() {
        return new SimpleListener() {
            public void objectChanged() {
                repopulate();
            }
        };
    }

    private void repopulate() {
        if (!structureTree.showing(doc, currentModel)) {
            // Synchronising on the tree keeps two population threads from rebuilding it at the
            // same time.
            Thread thread = new Thread("Populating Jmol structure tree") {
                public void run() {
                    synchronized (structureTree) {
                        // Removed first so an empty model leaves no buttons and no stale tree
                        // shown.
                        StructureTreePanel.this.remove(internalPanel);
                        structureTree.populate(doc, currentModel);
                        updatePanel();
                    }
                }
            };
            thread.start();
        } else {
            structureTree.selectionChanged();
        }
    }

    private void updatePanel() {
        // With no chain nodes the panel stays empty, but it is repainted so the removal shows.
        if (structureTree.hasAtomRecords()) {
            add(internalPanel, BorderLayout.CENTER);
        }
        repaint();
    }
}
