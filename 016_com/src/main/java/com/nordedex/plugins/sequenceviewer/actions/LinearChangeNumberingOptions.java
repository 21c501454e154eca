/*
 * Options for renumbering a linear sequence: a start position and a reverse flag, shown in a
 * custom panel that reads as "From start to end" or, when reversed, "From end to start". Defaults
 * come from the first "extracted region" annotation's "Extracted interval" qualifier when there is
 * one, and otherwise are 1 and forward. The end number is always derived as start plus sequence
 * length minus one, and getStartIndex returns that end in reverse mode. Labels are refreshed by a
 * listener on both options, so the text follows edits as they are made.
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
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

class LinearChangeNumberingOptions  extends Options {

    private final int sequenceLength;
    private IntegerOption MinimumOption;

    private BooleanOption reverseOption;
    static final String NUMBERING_TEXT = "From", TO_TEXT = "to";

    public LinearChangeNumberingOptions(AnnotatedPluginDocument...documents) {
        super(ChangeNumberingAction.class);
        int minimum = 1;
        boolean reverse = false;

        // Only the first document is read; its sequence supplies both the length and the
        // annotation used for defaults.
        SequenceDocument sequenceDocument = (SequenceDocument) documents[0].getDocumentOrNull();
        List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "extracted region");
        if (!annotations.isEmpty()) {
            SequenceAnnotation annotation = annotations.get(0);
            String description = annotation.getQualifierValue("Extracted interval");
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(description);

            // The interval's direction sets the reverse default, and its minimum index sets the
            // start.
            reverse = interval.getDirection().isDirectedLeft();
            minimum = interval.getMinimumIndex();
        }
        this.sequenceLength = sequenceDocument.getSequenceLength();
        reverseOption = addBooleanOption("reverse", "Reverse", reverse);
        // The range allows zero and negative start numbers.
        MinimumOption = addIntegerOption("startPosition", "Start Position", minimum, Integer.MIN_VALUE + 1, Integer.MAX_VALUE);
        reverseOption.setValue(reverse);
        MinimumOption.setValue(minimum);
    }

    @Override
    protected JPanel createPanel() {
        final JLabel rightLabel = new JLabel(getRightLabelText());
        rightLabel.setHorizontalAlignment(SwingConstants.LEFT);
        GPanel numberingPanel = new GPanel(new BorderLayout(8, 8));
        final JLabel leftLabel = new JLabel(getLeftLabelText());
        numberingPanel.add(leftLabel, BorderLayout.WEST);
        numberingPanel.add(MinimumOption.getComponent(), BorderLayout.CENTER);
        numberingPanel.add(rightLabel, BorderLayout.EAST);

        OptionsPanel panel = new OptionsPanel(false, false);

        panel.addComponentWithLabel("Numbering: ", numberingPanel, true);
        panel.addComponent(reverseOption.getComponent(), true);
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                leftLabel.setText(getLeftLabelText());
                rightLabel.setText(getRightLabelText());
            }
        };
        MinimumOption.addChangeListener(listener);
        reverseOption.addChangeListener(listener);
        // Running the listener once after it is attached keeps the labels consistent with the
        // option values when the panel is built.
        listener.objectChanged();
        return panel;
    }

    private String getRightLabelText() {
        // With start 10 and length 50 the forward panel reads "From [10] to 59", and the reversed
        // panel reads "From 59 to [10]".
        return !isReverse() ? TO_TEXT + " " + getMaximumIndex() : "";
    }

    private String getLeftLabelText() {
        return NUMBERING_TEXT + (isReverse() ? " " + getMaximumIndex() + " " + TO_TEXT : "");
    }

    public int getStartIndex(){
        // In the example above this returns 59 when reversed and 10 otherwise.
        return isReverse() ? getMaximumIndex() : MinimumOption.getValue();
    }

    private int getMaximumIndex() {
        // The last number is start + length - 1, so start 10 with length 50 gives 59.
        return MinimumOption.getValue() + sequenceLength - 1;
    }

    public boolean isReverse(){
        return reverseOption.getValue();
    }

    public int getSequenceLength(){
        return sequenceLength;
    }
}
