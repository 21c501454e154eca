/*
 * Compact view of an OverhangOption: a read-only text summary of both ends beside a Modify button
 * that opens the full BothOverhangOptions in a dialog. The panel owns that BothOverhangOptions.
 * When the dialog returns true, it refreshes the summary and stores the ligated document as the
 * OverhangOption's new value. It also exposes per-end getters and setters that use a signed length
 * encoding.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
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

    private final BothOverhangOptions bothOverhangOptions;
    private final JTextComponent description;
    private final OverhangOption overhangOption;

    OverhangOptionPanel(SequenceDocument sequenceDocument, OverhangOption overhangOption) {
        this.overhangOption = overhangOption;

        setLayout(new GridBagLayout());

        // Both description and bothOverhangOptions must exist before setDescriptionText, because
        // its Runnable reads both fields.
        description = getDescriptionComponent();

        bothOverhangOptions = createBothOverhangOptions(sequenceDocument);

        setDescriptionText();

        JPanel descriptionPanel = new JPanel();
        descriptionPanel.setLayout(new FlowLayout());
        descriptionPanel.add(description);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        // RELATIVE makes the description the second-to-last cell of the row, and REMAINDER puts
        // the button last in the same row.
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        add(descriptionPanel, gridBagConstraints);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        add(getModifyButtonPanel(), gridBagConstraints);
    }

    BothOverhangOptions getBothOverhangOptions() {
        return bothOverhangOptions;
    }

    private BothOverhangOptions createBothOverhangOptions(SequenceDocument sequenceDocument) {
        return new BothOverhangOptions(sequenceDocument);
    }

    private void setDescriptionText() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                // The text is recomputed from the current options on every call, so it reflects
                // edits made in the dialog.
                description.setText(bothOverhangOptions.describe());
            }
        });
    }

    private JPanel getModifyButtonPanel() {
        JPanel buttonPanel = new GPanel();

        JButton modify = new JButton("Modify");

        modify.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only a true result from the dialog refreshes the summary and the option value;
                // otherwise neither is touched here.
                if (Dialogs.showOptionsDialog(bothOverhangOptions, "Overhangs", true)) {
                    notifyChanged();
                }
            }
        });
        buttonPanel.add(modify);

        return buttonPanel;
    }

    void notifyChanged() {
        // The summary is refreshed first, then the option receives a freshly ligated document
        // built from both ends' current settings.
        setDescriptionText();
        overhangOption.setValue(bothOverhangOptions.ligate());
    }

    private JTextPane getDescriptionComponent() {
        JTextPane description = new GTextPane();
        // Non-editable and transparent, so the summary reads like a label.
        description.setEditable(false);
        description.setOpaque(false);
        return description;
    }

    /**
     * true selects the 5' (left) end, false the 3' end.
     */
    public OverhangOptions getOverhangAdjustment(boolean left) {
        return left ? bothOverhangOptions.getLeftOverhangOptions() : bothOverhangOptions.getRightOverhangOptions();
    }

    public void setOverhangAdjustment(boolean left, int absoluteFillIn) {
        OverhangOptions options = left ? bothOverhangOptions.getLeftOverhangOptions() : bothOverhangOptions.getRightOverhangOptions();
        // Example: 3 fills in 3 bases, -2 blunts 2 bases, and 0 leaves the overhang. The chosen
        // end must have a nonzero overhang, because only then are its treatment controls created.
        if(absoluteFillIn == 0){
            options.setLeaveOverhang();
        }else if(absoluteFillIn > 0){
            options.setFillInLength(absoluteFillIn);
        }else if(absoluteFillIn < 0){
            options.setBluntLength( Math.abs(absoluteFillIn));
        }

    }

}
