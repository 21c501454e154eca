/*
 * Holds the numbering options for a linear sequence: a start position and a reverse flag. Both are
 * prefilled from the first "extracted region" annotation of the first document when one exists.
 * The panel places the start field between "From" and "to" labels and rebuilds the label text
 * through a listener whenever either option changes. The start and end positions are derived from
 * the start option and the sequence length. A start of 0 is rejected on validation.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

class LinearChangeNumberingOptions extends Options {

    /**
     * Captured once at construction and used for every end-position calculation.
     */
    private final int sequenceLength;

    private IntegerOption startPositionOption;
    private BooleanOption reverseOption;

    static final String FROM_LABEL = "From";
    static final String TO_LABEL = "to";

    public LinearChangeNumberingOptions(AnnotatedPluginDocument... documents) {
        super(ChangeNumberingAction.class);
        int startPosition = 1;
        boolean reversed = false;
        SequenceDocument sequenceDocument = (SequenceDocument) documents[0].getDocumentOrNull();

        // When such a region exists, the interval stored in its "Extracted interval" qualifier
        // supplies the start as its minimum index and the reverse flag from its leftward
        // direction; otherwise the start is 1 and not reversed.
        List<SequenceAnnotation> extractedRegions = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "extracted region", false);
        if (!extractedRegions.isEmpty()) {
            SequenceAnnotation extractedRegion = extractedRegions.get(0);
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(extractedRegion.getQualifierValue("Extracted interval"));
            reversed = interval.getDirection().isDirectedLeft();
            startPosition = interval.getMinimumIndex();
        }

        this.sequenceLength = sequenceDocument.getSequenceLength();


        reverseOption = addBooleanOption("reverse", "Reverse", reversed);
        startPositionOption = addIntegerOption("startPosition", "Start Position", startPosition, Integer.MIN_VALUE + 1, Integer.MAX_VALUE);

        reverseOption.setValue(reversed);
        startPositionOption.setValue(startPosition);
    }

    @Override
    protected JPanel createPanel() {

        // The label east of the field reads "to N" when not reversed and is empty when reversed.
        final JLabel fromLabel = new JLabel(getEndLabel());
        fromLabel.setHorizontalAlignment(JLabel.LEFT);

        GPanel positionPanel = new GPanel(new BorderLayout(8,8));

        // The label west of the field reads "From" when not reversed, or "From N to" when
        // reversed.
        final JLabel endLabel = new JLabel(getStartLabel());

        positionPanel.add(endLabel, BorderLayout.WEST);
        positionPanel.add(startPositionOption.getComponent(), BorderLayout.CENTER);
        positionPanel.add(fromLabel, BorderLayout.EAST);

        OptionsPanel panel = new OptionsPanel(false, false);
        panel.addComponentWithLabel("Numbering: ", positionPanel, true);
        panel.addComponent(reverseOption.getComponent(), true);

        SimpleListener updateListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                endLabel.setText(getStartLabel());
                fromLabel.setText(getEndLabel());
            }
        };
        startPositionOption.addChangeListener(updateListener);
        reverseOption.addChangeListener(updateListener);
        // Called once so the labels show the initial values before any option changes.
        updateListener.objectChanged();

        return panel;
    }

    private String getStartLabel() {
        // For example, reversed with start 1 and length 100 gives "From 100 to", followed by the
        // field showing 1.
        return FROM_LABEL + (isReversed() ? (" " + getEndPosition() + " "+TO_LABEL) : "");
    }

    private String getEndLabel() {
        return (!isReversed() ? (TO_LABEL + " " + getEndPosition()) : "");
    }

    public int getStartPosition() {
        // When reversed, the option value is where the count ends, so numbering starts at the
        // computed end position.
        return isReversed() ? getEndPosition() : startPositionOption.getValue();
    }

    // Numbering skips 0, so a negative start that crosses zero ends one position further.
    private int getEndPosition() {
        int endPosition = (startPositionOption.getValue() + sequenceLength);
        // With start -5 and length 10, |-5| < 10, so the result is 5 and covers -5..-1 and 1..5.
        // With start 3 the result is 12, and with start -20 it is -11, since that range never
        // reaches zero.
        return ((startPositionOption.getValue() < 0 && (Math.abs(startPositionOption.getValue()) < sequenceLength)) ? endPosition : endPosition - 1);
    }

    public boolean isReversed() {
        return reverseOption.getValue();
    }

    public int getSequenceLength() {
        return sequenceLength;
    }

    @Override
    public String verifyOptionsAreValid() {
        // Position 0 does not exist in this numbering. The message says "end" when reversed
        // because the option value is then the last number.
        if(startPositionOption.getValue() == 0) {
            return "Sequence numbering cannot "+(isReversed() ? "end" : "begin")+" at 0.";
        }
        return super.verifyOptionsAreValid();
    }
}
