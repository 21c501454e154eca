/*
 * Shows a read-only summary of both overhang treatments beside a Modify button that opens the full
 * BothOverhangOptions in a dialog. When the dialog returns true, the panel refreshes the summary
 * and pushes a freshly built document into the owning OverhangOption as its value. Callers can
 * also read or set one end directly; setOverhangAdjustment turns a signed count into leave,
 * fill-in or blunt.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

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

class OverhangOptionPanel extends JPanel {

    /**
     * Created once per panel. The dialog edits this same instance each time it opens, so choices
     * carry over between openings.
     */
    private final BothOverhangOptions bothOverhangOptions;
    private final JTextComponent description;
    private final OverhangOption overhangOption;

    OverhangOptionPanel(NucleotideSequenceDocument document, OverhangOption overhangOption) {
        this.overhangOption = overhangOption;
        setLayout(new GridBagLayout());
        // Both description and bothOverhangOptions must be assigned before setDescriptionText,
        // because its runnable reads both and may run at once.
        description = getDescriptionComponent();
        bothOverhangOptions = createBothOverhangOptions(document);

        setDescriptionText();
        JPanel descriptionPanel = new JPanel();
        descriptionPanel.setLayout(new FlowLayout());
        descriptionPanel.add(description);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0,0,0,0);
        // The description takes the next-to-last cell and the button closes the row, so both sit
        // on one line.
        c.gridwidth = GridBagConstraints.RELATIVE;
        add(descriptionPanel, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(getModifyButtonPanel(), c);
    }

    BothOverhangOptions getBothOverhangOptions() {
        return bothOverhangOptions;
    }

    private BothOverhangOptions createBothOverhangOptions(NucleotideSequenceDocument document) {
        return new BothOverhangOptions(document);
    }

    private void setDescriptionText() {
        // The summary is computed inside the runnable, so it reflects the options at the moment
        // the runnable runs.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                description.setText(bothOverhangOptions.summary());
            }
        });
    }

    private JPanel getModifyButtonPanel() {
        JPanel panel = new GPanel();
        JButton modifyButton = new JButton("Modify");
        modifyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Only a true result from the dialog refreshes the summary and the option value.
                if (Dialogs.showOptionsDialog(bothOverhangOptions, "Overhangs", true)) {
                    notifyChanged();
                }
            }
        });
        panel.add(modifyButton);
        return panel;
    }

    /**
     * Refreshes the text first, then sets the option value to a document rebuilt from the current
     * choices.
     */
    void notifyChanged() {
        setDescriptionText();
        overhangOption.setValue(bothOverhangOptions.buildDocument());
    }

    /**
     * Non-editable and non-opaque, so the text shows as a label over the parent's background.
     */
    private JTextPane getDescriptionComponent() {
        JTextPane descriptionText = new GTextPane();
        descriptionText.setEditable(false);
        descriptionText.setOpaque(false);
        return descriptionText;
    }

    public OverhangOptions getOverhangAdjustment(boolean left) {
        return left ? bothOverhangOptions.getFivePrimeOptions() : bothOverhangOptions.getThreePrimeOptions();
    }

    /**
     * Example: 3 calls applyFillIn(3), -2 calls applyBlunt(2), and 0 calls applyLeave. This does
     * not call notifyChanged, so the summary and option value stay as they were. The target end
     * must have a nonzero overhang, because only then do its treatment controls exist.
     */
    public void setOverhangAdjustment(boolean left, int absoluteFillIn) {
        OverhangOptions results = left ? bothOverhangOptions.getFivePrimeOptions() : bothOverhangOptions.getThreePrimeOptions();
        if(absoluteFillIn == 0) {
            results.applyLeave();
        } else if(absoluteFillIn > 0) {
            results.applyFillIn(absoluteFillIn);
        } else if(absoluteFillIn < 0) {
            results.applyBlunt(Math.abs(absoluteFillIn));
        }
    }



}
