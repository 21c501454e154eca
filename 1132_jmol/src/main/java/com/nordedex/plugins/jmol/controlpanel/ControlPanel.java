/*
 * Lays out the structure viewer's control area: an optional model chooser, a command line and a
 * selection row (halo and Select... menu) at the top, with the structure tree filling the rest.
 * Every sub-panel is given the same ScriptWriter. setDocument, called for each document, refills
 * the model chooser, hands the chosen model to the tree, and only then installs a listener. After
 * that, each model change sends a model-and-selection script and moves the tree to the new model.
 */
package com.nordedex.plugins.jmol.controlpanel;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.plugins.jmol.ScriptWriter;
import com.nordedex.plugins.jmol.controlpanel.commandlinefield.CommandLinePanel;
import com.nordedex.plugins.jmol.controlpanel.structuretree.StructureTree;
import com.nordedex.plugins.jmol.controlpanel.structuretree.StructureTreePanel;
import com.nordedex.plugins.jmol.controlpanel.structuretree.SelectionScriptBuilder;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class ControlPanel extends JPanel {
    private final JPanel northPanel;
    private final CommandLinePanel commandLinePanel;
    private final ModelSelectionPanel modelSelectionPanel;
    private final StructureTreePanel structureTreePanel;
    private final ScriptWriter writer;

    public ControlPanel(final ScriptWriter writer, final Runnable toRunOnSuccessfulCommand) {
        setLayout(new BorderLayout());
        JPanel selectPanel = new JPanel(new BorderLayout());
        this.writer = writer;
        northPanel = new JPanel(new BorderLayout());
        northPanel.setBorder(new EmptyBorder(0, 0, 2, 0));

        modelSelectionPanel = new ModelSelectionPanel(writer);

        add(northPanel, BorderLayout.NORTH);
        northPanel.add(selectPanel, BorderLayout.SOUTH);
        commandLinePanel = new CommandLinePanel(writer, toRunOnSuccessfulCommand);
        northPanel.add(commandLinePanel, BorderLayout.CENTER);
        selectPanel.add(new HaloPanel(writer), BorderLayout.WEST);
        selectPanel.add(new SelectFromHumanReadablePanel(writer, modelSelectionPanel), BorderLayout.CENTER);
        structureTreePanel = new StructureTreePanel(writer);
        add(structureTreePanel, BorderLayout.CENTER);
    }

    /**
     * Each model change sends getModelScript(), which first re-selects the whole model and then
     * re-applies the tree's selection.
     */
    private SimpleListener getModelChangeListener() {
        return new SimpleListener() {
            public void objectChanged() {
                writer.sendScript(getModelScript());
            }
        };
    }

    /**
     * The given listener runs before the tree is told the new model, so the script it sends is
     * built from the tree as it was. Installing a listener here replaces the previous one inside
     * ModelSelectionPanel.
     */
    private void setModelChangeListener(final SimpleListener listener) {
        modelSelectionPanel.setModelChangeListener(new SimpleListener() {
            public void objectChanged() {
                listener.objectChanged();
                structureTreePanel.setCurrentModel(modelSelectionPanel.getCurrentModel());
            }
        });
    }

    public String getModelScript() {
        return modelSelectionPanel.getModelScript() + " " + SelectionScriptBuilder.buildScript(structureTreePanel.getTree(), false) + "\n";
    }

    public void setDocument(final AnnotatedPluginDocument doc, Map<Integer, Integer> modelOffsets) {
        MolecularStructureDocument structure = (MolecularStructureDocument)doc.getDocumentOrThrow(IllegalArgumentException.class);
        // This must come before the tree update below, because getCurrentModel reads the serial
        // list that this call stores.
        updateModelSelectionPanel(structure);
        structureTreePanel.setDocument(structure, modelSelectionPanel.getCurrentModel(), modelOffsets);
        commandLinePanel.setDocument(doc);
        setModelChangeListener(getModelChangeListener());
    }

    private void updateModelSelectionPanel(final MolecularStructureDocument structure) {
        modelSelectionPanel.setModelSerialNumbers(ModelSerialReader.getModelSerialNumbers(structure));
        // The chooser is shown only when the structure has two or more model serial numbers;
        // otherwise it is taken out of the layout.
        if(modelSelectionPanel.hasMoreThanOneModelSerialNumber()) {
            northPanel.add(modelSelectionPanel, BorderLayout.NORTH);
        } else {
            northPanel.remove(modelSelectionPanel);
        }
    }

    /**
     * @return the tree.
     */
    public StructureTree getTree() {
        return structureTreePanel.getTree();
    }
}
