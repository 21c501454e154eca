/*
 * Lays out the structure viewer's control panel and keeps the model choice, the structure tree and
 * the viewer in step. The top area holds the command line, with a highlight toggle and a selection
 * panel beneath it, plus a model chooser that is shown only when the document has more than one
 * model. The structure tree fills the centre. setDocument fills the chooser, loads the tree for
 * the current model and only then installs the listener that runs the combined model and tree
 * script whenever the model changes.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.plugins.jmol.JmolScriptRunner;
import com.nordedex.plugins.jmol.controlpanel.commandlinefield.CommandLinePanel;
import com.nordedex.plugins.jmol.controlpanel.structuretree.StructureTree;
import com.nordedex.plugins.jmol.controlpanel.structuretree.StructureTreePanel;
import com.nordedex.plugins.jmol.controlpanel.structuretree.TreeScriptBuilder;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class ControlPanel extends JPanel
{
    private final JPanel northPanel;
    private final CommandLinePanel commandLinePanel;
    private final ModelSelectionPanel modelSelectionPanel;
    private final StructureTreePanel structureTreePanel;
    private final JmolScriptRunner writer;

    public ControlPanel(JmolScriptRunner writer, Runnable runnable)
    {
        this.setLayout(new BorderLayout());

        // Holds the highlight checkbox on the left and the selection panel beside it, and is
        // placed under the command line.
        JPanel smallerComponents = new JPanel(new BorderLayout());

        this.writer = writer;
        northPanel = new JPanel(new BorderLayout());
        northPanel.setBorder(new EmptyBorder(0, 0, 2, 0));
        modelSelectionPanel = new ModelSelectionPanel(writer);

        add(northPanel, BorderLayout.NORTH);
        northPanel.add(smallerComponents, BorderLayout.SOUTH);

        commandLinePanel = new CommandLinePanel(writer, runnable);
        northPanel.add(commandLinePanel, BorderLayout.CENTER);

        smallerComponents.add(new HaloPanel(writer), BorderLayout.WEST);
        smallerComponents.add(new SelectFromHumanReadablePanel(writer, modelSelectionPanel), BorderLayout.CENTER);

        structureTreePanel = new StructureTreePanel(writer);
        add(structureTreePanel, BorderLayout.CENTER);
    }

    private SimpleListener getModelChangeListener()
    {
        return new SimpleListener()
        {
            @Override
            public void objectChanged()
            {
                writer.runScript(getModelScript());
            }
        };
    }

    /**
     * Wraps the given listener so the viewer script runs first and the tree is switched to the
     * newly selected model afterwards; the model panel drops its previous listener when a new one
     * is set, so repeated setDocument calls don't stack listeners.
     */
    private void setModelChangeListener(final SimpleListener modelChangeListener)
    {
        modelSelectionPanel.setModelChangeListener(new SimpleListener()
        {
            @Override
            public void objectChanged()
            {
                modelChangeListener.objectChanged();
                structureTreePanel.setCurrentModel(modelSelectionPanel.getCurrentModel());
            }
        });
    }

    /**
     * Joins the model panel's Model and select lines with the tree's script, separated by a space
     * and ending in a newline.
     */
    public String getModelScript()
    {
        String treeScript = TreeScriptBuilder.buildScript(structureTreePanel.getTree(), false);
        return modelSelectionPanel.getModelScript() + " " + treeScript + "\n";
    }

    public void setDocument(AnnotatedPluginDocument document, Map<Integer, Integer> serialToFrameMap)
    {
        MolecularStructureDocument molecularDocument = (MolecularStructureDocument) document.getDocumentOrThrow(IllegalArgumentException.class);
        updateModelSelectionPanel(molecularDocument);
        structureTreePanel.setDocument(molecularDocument, modelSelectionPanel.getCurrentModel(), serialToFrameMap);
        commandLinePanel.setDocument(document);
        // Installed after the chooser is refilled; refilling calls any listener already set, so
        // for a later document the previous listener runs once before this one replaces it.
        setModelChangeListener(getModelChangeListener());
    }

    private void updateModelSelectionPanel(MolecularStructureDocument document)
    {
        // The chooser is attached or detached on every document, so a single-model document shows
        // no model row.
        modelSelectionPanel.setModelSerialNumbers(StructureModels.getModelSerialNumbers(document));
        if (modelSelectionPanel.hasMoreThanOneModelSerialNumber()) {
            northPanel.add(modelSelectionPanel, BorderLayout.NORTH);
        } else {
            northPanel.remove(modelSelectionPanel);
        }
    }

    public StructureTree getTree()
    {
        return structureTreePanel.getTree();
    }
}
