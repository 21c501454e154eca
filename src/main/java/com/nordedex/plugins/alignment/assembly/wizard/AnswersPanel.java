/*
 * Shows each answer label given so far as a row with a green tick icon, stacked top to bottom and
 * left aligned.
 */
package com.nordedex.plugins.alignment.assembly.wizard;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.border.EmptyBorder;

/**
* This panel will show a list of the question-answer pairs so far
*/
public class AnswersPanel extends GPanel {

    public AnswersPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(new EmptyBorder(10, 0, 10, 10));
        setAlignmentX(Component.LEFT_ALIGNMENT);
    }

    /**
     * Discards all rows and rebuilds them from the list in order, so callers pass the full answer
     * list each time; an empty list leaves the panel blank.
     */
    void setAnswers(List<String> answers) {
        removeAll();
        for (String answer : answers) {
            GPanel answerPanel = new GPanel();
            answerPanel.setBorder(new EmptyBorder(3, 0, 3, 10));
            answerPanel.setLayout(new BoxLayout(answerPanel, BoxLayout.X_AXIS));
            answerPanel.add(new GLabel(IconUtilities.getIcons("greenTick.png").getIcon(16)));
            answerPanel.add(Box.createRigidArea(new Dimension(5, 1)));
            answerPanel.add(new GLabel("<html>" + answer + "</html>"));
            answerPanel.setForeground(UI.General.getTextColor());
            // The glue takes the spare width, so the icon and label stay at the left edge.
            answerPanel.add(Box.createHorizontalGlue());
            add(answerPanel);
        }
    }
}
