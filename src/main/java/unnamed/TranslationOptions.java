/*
 * Holds the genetic code and translation frame combo boxes, adds them to an options panel with
 * labels, and turns the chosen frame into a frame number or an index.
 */
package unnamed;

import com.nordedex.components.GeneticCodeComboBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.awt.Window;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.GeneticCode;

class TranslationOptions {
    final GeneticCodeComboBox geneticCodeCombo;
    final GComboBox frameCombo;

    TranslationOptions(SequenceAnnotation annotationToHighlightOrNull) {
        this.geneticCodeCombo = new GeneticCodeComboBox(annotationToHighlightOrNull);
        // There are seven choices: frames 1 to 3, then -1 to -3, then Integer.MAX_VALUE last.
        // setFrame indexes this order, 0 to 6.
        FrameChoice[] values = new FrameChoice[]{new FrameChoice(1, null), new FrameChoice(2, "(Discard one base from left end)"), new FrameChoice(3, "(Discard two bases from left end)"),
                new FrameChoice(-1, null), new FrameChoice(-2, "(Discard one base from right end)"), new FrameChoice(-3, "(Discard two bases from right end)"), new FrameChoice(Integer.MAX_VALUE, null)};
        frameCombo = new GComboBox(values);
    }

    void setFrame(int index) {
        frameCombo.setSelectedIndex(index);
    }

    int getFrame() {
        // Assumes the selected item is a FrameChoice, as every item added in the constructor is.
        return ((FrameChoice) frameCombo.getSelectedItem()).getValue();
    }

    void packWindow() {
        // Does nothing until the combo box is inside a window.
        Window window = SwingUtilities.getWindowAncestor(frameCombo);
        if (window != null) {
            window.pack();
        }

    }

    void addFrameListener(ItemListener listener) {
        frameCombo.addItemListener(listener);
    }

    void addTo(OptionsPanel panel) {
        panel.addComponentWithLabel("Genetic code:", geneticCodeCombo, true);
        panel.addComponentWithLabel("Translation frame:", frameCombo, true);
    }

    GeneticCode getGeneticCode() {
        return geneticCodeCombo.getSelectedGeneticCode();
    }

    int getFrameIndex() {
        // Forward and reverse frames share an index: -2 and 2 both give 1, and Integer.MAX_VALUE
        // gives Integer.MAX_VALUE - 1.
        return Math.abs(getFrame()) - 1;
    }

}
