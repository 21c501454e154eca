/*
 * Lets the user renumber the residues of the first sequence shown in a sequence viewer.
 * actionPerformed builds a ChangeNumberingOptions from document 0 and shows it in a modal dialog.
 * It then passes the chosen start index and direction to the viewer's numbering controller for
 * sequence 0. The options seed their defaults from the first "extracted region" annotation, so a
 * sequence taken from a larger one opens with the numbering of its source interval. The panel
 * keeps its "From … to …" labels in step with the start value and the reverse flag.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

public class ChangeNumberingAction extends GeneiousAction{
    private SequenceViewer2 manager;

    public ChangeNumberingAction(SequenceViewer2 viewer) {
        super(getActionOptions());
        manager = viewer;
    }

    public void actionPerformed(ActionEvent e) {
        ChangeNumberingOptions options = new ChangeNumberingOptions(manager.getDocument(0));
        //todo: need to recognise a case of cancelled and not do anything if so
        Dialogs.showOptionsDialog(options, "Change Numbering", true);
        int newStart = options.getStartIndex();
        boolean isReverse = options.isReverse();


        // The start passed here comes from getStartIndex, so for a reversed numbering it is the
        // highest index. For example, start 10 on a 5-residue sequence reversed gives 14.
        manager.numberingController.setNumbering(0, newStart, isReverse);
    }

    public static GeneiousActionOptions getActionOptions() {
        // The action sits in the Sequence main menu at position 0.32 and is marked pro-only.
        return new GeneiousActionOptions("Change Residue Numbering...", "Change the original residue numbering of the selected sequence document").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.32).setProOnly(true);
    }

    private static class ChangeNumberingOptions extends Options {

        /**
         * This is captured once, when the options are built. It fixes the top of the numbering
         * range that the labels show and that getStartIndex returns when reversed.
         */
        private final int sequenceLength;
        private IntegerOption MinimumOption;
        private BooleanOption reverseOption;

        static final String NUMBERING_TEXT = "From";
        static final String TO_TEXT = "to";

        public ChangeNumberingOptions(AnnotatedPluginDocument ... docs) {
            super(ChangeNumberingAction.class);

            int defaultStart = 1;
            boolean defaultReverse = false;

            // docs[0] must hold a sequence document. Only this first document is read.
            SequenceDocument sequenceDocument = (SequenceDocument) docs[0].getDocumentOrNull();
            List annos = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "extracted region");

            if (!annos.isEmpty()) {
                //get anno
                SequenceAnnotation anno = (SequenceAnnotation) annos.get(0);
                String extractedInterval = anno.getQualifierValue("Extracted interval");
                // The qualifier text is parsed into an interval. A leftward direction makes
                // reverse the default, and the interval's lowest index becomes the default start.
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(extractedInterval);

                //check if it's reversed and set indicies
                defaultReverse = interval.getDirection().isDirectedLeft();
                defaultStart = interval.getMinimumIndex();
            }

            sequenceLength = sequenceDocument.getSequenceLength();

            reverseOption = addBooleanOption("reverse", "Reverse", defaultReverse);
            // The minimum of 1 keeps the start position from being zero or negative.
            MinimumOption = addIntegerOption("startPosition", "Start Position", defaultStart, 1, Integer.MAX_VALUE);

            // The values are set explicitly so the dialog opens on values taken from this document
            // rather than on whatever value the option already holds.
            reverseOption.setValue(defaultReverse);
            MinimumOption.setValue(defaultStart);
        }

        @Override
        protected JPanel createPanel() {

            final JLabel rightLabel = new JLabel(getRightLabelText());
            rightLabel.setHorizontalAlignment(SwingConstants.LEFT);

            GPanel horizontalBar = new GPanel(new BorderLayout(8, 8));

            final JLabel leftLabel = new JLabel(getLeftLabelText());
            horizontalBar.add(leftLabel, BorderLayout.WEST);
            horizontalBar.add(MinimumOption.getComponent(), BorderLayout.CENTER);
            horizontalBar.add(rightLabel, BorderLayout.EAST);

            OptionsPanel panel = new OptionsPanel(false, false);
            panel.addComponentWithLabel("Numbering: ", horizontalBar, true);
            panel.addComponent(reverseOption.getComponent(), true);

            // Both labels are rebuilt whenever the start value or the reverse flag changes,
            // because both the maximum index and which side shows it depend on these two options.
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    leftLabel.setText(getLeftLabelText());
                    rightLabel.setText(getRightLabelText());
                }
            };

            MinimumOption.addChangeListener(listener);
            reverseOption.addChangeListener(listener);
            listener.objectChanged();
            return panel;
        }

        private String getLeftLabelText() {
            // With reverse on, start 10 and length 5, the left label reads "From 14 to" and the
            // right label is empty. With reverse off, the left label reads "From" and the right
            // label reads "to 14".
            String leftText = isReverse() ? (NUMBERING_TEXT + " " + getMaximumIndex() + " " + TO_TEXT) : NUMBERING_TEXT;
            return leftText;
        }

        private String getRightLabelText() {
            return isReverse() ? "" : (TO_TEXT + " " + getMaximumIndex());

        }

        public int getStartIndex() {
            // Reversed numbering counts down from the top, so it starts at the maximum index
            // rather than at the entered start.
            return isReverse() ? getMaximumIndex() : getMinimumIndex();
        }

        private int getMaximumIndex() {
            // The maximum is the entered start plus the sequence length minus one. For example, 10
            // + 5 - 1 = 14.
            return (Integer) MinimumOption.getValue() + sequenceLength -1;
        }

        private int getMinimumIndex() {
            return (Integer) MinimumOption.getValue();
        }

        public boolean isReverse() {
            return (Boolean) reverseOption.getValue();
        }

        public int getSequenceLength() {
            return sequenceLength;
        }
    }
}
