/*
 * Lays out the viewer's control panel. The command line, the halo checkbox and the human-readable
 * select button sit in a north strip, and the structure tree fills the centre. setDocument is
 * called once per document. It loads the document's model serial numbers, adds the model spinner
 * to the north strip only when there are several, and hands the current model to the tree and the
 * document to the command line. It then installs a listener so that later spinner changes write a
 * model script and refresh the tree.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.controlpanel.commandlinefield.CommandLinePanel;
import com.nordedex.plugins.jmol.controlpanel.structuretree.StructureTreePanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class ControlPanel extends JPanel {
    private final JPanel northPanel;
    private final CommandLinePanel commandLinePanel;
    private final ModelSelectionPanel modelSelectionPanel;
    private final StructureTreePanel structureTreePanel;
    private final ScriptWriter writer;

    public ControlPanel(ScriptWriter writer) {
        super(new BorderLayout());
        this.writer = writer;

        northPanel = new JPanel(new BorderLayout());
        northPanel.setBorder(new EmptyBorder(0, 0, 2, 0));
        // The spinner panel is created here but added only by updateModelSelectionPanel, once the
        // document's model count is known.
        modelSelectionPanel = new ModelSelectionPanel(writer);
        add(northPanel, BorderLayout.NORTH);

        commandLinePanel = new CommandLinePanel(writer);

        // Add the command line panel, the halo panel and the human-readable panel to the north panel:
        northPanel.add(commandLinePanel, BorderLayout.NORTH);
        northPanel.add(new HaloPanel(writer), BorderLayout.WEST);
        northPanel.add(new SelectFromHumanReadablePanel(writer), BorderLayout.CENTER);

        structureTreePanel = new StructureTreePanel(writer);
        add(structureTreePanel, BorderLayout.CENTER);
    }

    /**
     * Writes the spinner's current "Model n" script whenever the listener fires.
     */
    private SimpleListener getModelChangeListener() {
        return new SimpleListener() {
            public void objectChanged() {
                writer.write(getModelScript());
            }
        };
    }

    /**
     * The order is fixed: the model script is written first, then the tree is pointed at the new
     * model and told to refresh.
     */
    private void setModelChangeListener(final SimpleListener modelChangeListener) {
        modelSelectionPanel.setModelChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                modelChangeListener.objectChanged();
                structureTreePanel.setCurrentModel(modelSelectionPanel.getCurrentModel());
                structureTreePanel.getListener().objectChanged();
            }
        });
    }

    public String getModelScript() {
        return modelSelectionPanel.getModelScript();
    }

    public void setDocument(AnnotatedPluginDocument document) {
        // Throws IllegalArgumentException if the document cannot be loaded; the cast assumes the
        // loaded document is a molecular structure.
        MolecularStructureDocument mol = (MolecularStructureDocument)document.getDocumentOrThrow(IllegalArgumentException.class);
        updateModelSelectionPanel(mol);
        structureTreePanel.setDocument(mol, modelSelectionPanel.getCurrentModel());
        commandLinePanel.setDocument(document);
        // Installed last, after the model numbers and tree are set for this document;
        // ModelSelectionPanel drops any earlier listener, so switching documents leaves one
        // listener.
        setModelChangeListener(getModelChangeListener());
    }

    private void updateModelSelectionPanel(MolecularStructureDocument mol) {
        modelSelectionPanel.setModelSerialNumbers(ModelSerialNumbers.getModelSerialNumbers(mol));

        // A single model, or a document that could not be scanned (empty list), does not get a
        // spinner.
        if(modelSelectionPanel.hasMoreThanOneModelSerialNumber()) {
            northPanel.add(modelSelectionPanel, BorderLayout.NORTH);
        } else {
            remove(modelSelectionPanel);
        }
    }
}
