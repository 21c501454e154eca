/*
 * Extends the cloning tag component so that a sequence wrapper with a 5' or 3' spacer shows a
 * SpacerComponent next to the matching end label. Backbones, backbone fragments and tags with no
 * spacers fall back to the plain left and right labels. Each spacer component carries a remove
 * action and an Edit action that call back into the tag.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.options.TagContext;
import com.nordedex.plugins.cloning.newgibson.swing.SpacerComponent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TagWithSpacersComponent<CO extends CloningOverhang> extends CloningTagComponent<CloningSequenceWrapper<CO>> {

    public TagWithSpacersComponent(CloningSequenceWrapper<CO> tag, TagContext context) {
        super(tag, context);
    }

    @Override
    protected JComponent createAdditionalLeftComponent() {
        // The 5' spacer component is placed after the left label in a horizontal box; without a
        // left label the spacer component is returned on its own.
        if (!tag.isBackboneOrFragment() && isTagWithSpacers()) {
            JLabel left = tag.getLeftLabel();
            if (!tag.getFivePrimeSpacer().isPresent()){
                return left;
            } else {
                JComponent dist5Component = buildSpacerWrapper(true);
                if (left == null) {
                    return dist5Component;
                }
                Box box = Box.createHorizontalBox();
                box.add(left);
                box.add(dist5Component);
                return box;
            }
        }
        return tag.getLeftLabel();
    }

    @Override
    protected JComponent createAdditionalRightComponent() {
        // Mirrors the left side: the 3' spacer comes before the right label.
        if (!tag.isBackboneOrFragment() && isTagWithSpacers()) {
            JLabel right = tag.getRightLabel();
            if (!tag.getThreePrimeSpacer().isPresent()) {
                return right;
            } else {
                JComponent dist3Component = buildSpacerWrapper(false);
                if (right == null) {
                    return dist3Component;
                }
                Box box = Box.createHorizontalBox();
                box.add(dist3Component);
                box.add(right);
                return box;
            }
        }
        return tag.getRightLabel();
    }

    private boolean isTagWithSpacers() {
        return tag.getFivePrimeSpacer().isPresent() || tag.getThreePrimeSpacer().isPresent();
    }

    /**
     * Only called for non-backbone tags whose spacer on the requested side is present, as the
     * assertions check.
     */
    private JComponent buildSpacerWrapper(boolean dist5) {
        assert !tag.isBackboneOrFragment();

        Optional<DefaultNucleotideSequence> spacerSequence = dist5 ? tag.getFivePrimeSpacer() : tag.getThreePrimeSpacer();
        assert spacerSequence != null && spacerSequence.isPresent();
        JPanel spacerWrapper = new JPanel(new BorderLayout());
        spacerWrapper.setOpaque(false);
        // The Edit action passes the spacer sequence held when this component was built; the
        // remove action has no name.
        spacerWrapper.add(new SpacerComponent(dist5, spacerSequence.get().getSequenceLength(), action(null, () -> tag.removeSpacer(dist5)), action("Edit", () -> tag.editSpacer(dist5, spacerSequence.get()))));
        return spacerWrapper;
    }

    /**
     * Adapts a Runnable to a Swing action; a null name gives an action without text.
     */
    private static AbstractAction action(String name, Runnable toExecute) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                toExecute.run();
            }
        };
    }

}
