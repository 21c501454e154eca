/*
 * Builds a Swing panel that shows a read-only summary of both overhang treatments beside a Modify
 * button. It owns a BothOverhangOptions made from the document. Modify opens those options in a
 * dialog. When the dialog returns true, notifyChanged rewrites the summary and passes the options'
 * value to the owning OverhangOption. The summary and the button share one grid row.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.JTextComponent;

class OverhangOptionPanel extends JPanel{

    private final BothOverhangOptions bothOverhangOptions;
    private final JTextComponent description;
    private final OverhangOption overhangOption;

    OverhangOptionPanel(NucleotideSequenceDocument document, OverhangOption overhangOption){
        super();

        this.overhangOption = overhangOption;
        setLayout(new GridBagLayout());
        description = getDescriptionComponent();
        bothOverhangOptions = CreateBothOverhangOptions(document);

        // The description and bothOverhangOptions must both be assigned before this call, or it
        // fails with a NullPointerException.
        setDescriptionText();
        JPanel wrapper = new JPanel();
        wrapper.setLayout(new FlowLayout());
        wrapper.add(description);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0,0,0,0);
        // RELATIVE makes the description wrapper the next-to-last cell, and REMAINDER below ends
        // the row with the button panel.
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        add(wrapper, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        add(getModifyButtonPanel(), gbc);

    }

    BothOverhangOptions getBothOverhangOptions() {
        return bothOverhangOptions;
    }

    private BothOverhangOptions CreateBothOverhangOptions(final NucleotideSequenceDocument document) {
        return new BothOverhangOptions(document);
    }

    private void setDescriptionText() {
        description.setText(bothOverhangOptions.getDescription());
    }

    private JPanel getModifyButtonPanel() {
        JPanel modifyPanel = new GPanel();

        JButton modifyButton = new JButton("Modify");
        modifyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only a true result from the dialog refreshes the summary and the option value;
                // any other result leaves both unchanged.
                if(Dialogs.showOptionsDialog(bothOverhangOptions, "Overhangs", true)){
                    notifyChanged();
                }
            }
        });
        modifyPanel.add(modifyButton);

        return modifyPanel;
    }

    void notifyChanged() {
        // The summary is updated first so the text matches the new settings before listeners on
        // the option see the value.
        setDescriptionText();
        overhangOption.setValue(bothOverhangOptions.getValue());
    }

    private JTextPane getDescriptionComponent() {
        JTextPane pane = new GTextPane();
        // The pane is read-only and transparent, so it acts as a multi-line label whose text only
        // setDescriptionText changes.
        pane.setEditable(false);
        pane.setOpaque(false);
        return pane;
    }

}
