/*
 * Menu action that opens a color chooser for one annotation type, with a preview panel drawn in
 * that type's style. A chosen color is written to the options' color entry, and that entry's
 * listener updates the state and refreshes the viewer. Cancelling leaves everything unchanged.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.ColorGenerator;
import com.nordedex.utilities.StringDimensionUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import unnamed.AnnotationRenderer;
import unnamed.FeatureTypeRegistry;
import unnamed.RenderUtils;

class EditColorAction extends GeneiousAction {
    /**
     * Gives access to the type state, the controller and the color option to update.
     */
    final AnnotationTypeOptions options;

    EditColorAction(AnnotationTypeOptions options, String name) {
        super(name);
        this.options = options;
    }

    public void actionPerformed(ActionEvent e) {
        // invokeLater defers the dialog until the current event, such as the menu click, has
        // finished being handled.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showEditColorDialog();
            }
        });
    }

    private void showEditColorDialog() {
        // The preview is 200×75, filled white. The annotation spans from x 5 to width minus 5
        // along the vertical centre.
        JPanel preview = new JPanel() {
            public Dimension getPreferredSize() {
                return new Dimension(200, 75);
            }

            public void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                RenderUtils.setAntialiased(g2, true);
                g2.setColor(Color.white);
                g2.fillRect(0, 0, getWidth(), getHeight());
                int y = getHeight() / 2;
                int x = getWidth() / 2;
                AnnotationRenderer style = FeatureTypeRegistry.styleFor(options.type.typeName);
                // Label text is drawn only if the general settings allow text, the style is
                // visible and this type's labels are on.
                boolean showText = options.manager.controls.annotationsGeneral.mayContainText() && style.isVisible() && options.type.getLabelsVisible();
                boolean labelsMayBeOustide = options.type.getLabelsVisible() && options.manager.controls.annotationsGeneral.labelPosition.getValue().mayHaveTextOutsideImage();
                // The shape is drawn in the panel's foreground color, not the type's stored color.
                Color displayColor = getForeground();
                style.drawAnnotation(new AnnotationRenderer.RenderContext(
                        g2,
                        5,
                        getWidth() - 5, y,
                        SequenceAnnotationInterval.Direction.leftToRight,
                        displayColor,
                        false,
                        false,
                        showText, options.manager.viewportModel.getDepth(), 14, options.type.getShowAboveSequence(), false));

                if (options.type.getLabelsVisible()) {
                    Font font = options.manager.viewportModel.getLabelFont();
                    int fontHeight = (int) options.manager.viewportModel.getFontHeight(font);
                    g2.setFont(font);
                    if (showText) {
                        // The inner label sits one font height below the centre line at x 7, in
                        // ColorGenerator's distinct color for the display color.
                        int textY = y + fontHeight;
                        g2.setColor(ColorGenerator.distinctColor(displayColor));
                        g2.drawString("Preview", 7, textY);
                    }
                    // The outside label is a leader line from the centre, 5 right and 15 up. A
                    // 3-pixel white line is drawn first, then a 1-pixel darker line over it, with
                    // "Preview" placed near the line's end.
                    if (labelsMayBeOustide) {
                        g2.setStroke(new BasicStroke(3));
                        g2.setColor(Color.WHITE);
                        g2.drawLine(x, y, x + 5, y - 15);
                        g2.setColor(displayColor.darker());
                        g2.setStroke(new BasicStroke(1));
                        g2.drawLine(x, y, x + 5, y - 15);
                        g2.drawString("Preview", x - 10, y - 15 - StringDimensionUtilities.textHeight("Preview", font) / 2 + fontHeight);

                    }
                }
            }
        };
        preview.setSize(new Dimension(AnnotationTypeOptions.ANNOTATION_PREVIEW_PANEL_HEIGHT, AnnotationTypeOptions.ANNOTATION_PREVIEW_PANEL_HEIGHT));
        preview.setBorder(BorderFactory.createLineBorder(Color.gray));
        Color newColor = GuiUtilities.getUserSelectedColor(options.type.color, preview, "Annotation Color for " + options.type.typeName);
        // Null means no color was chosen, so the option is left as it is.
        if (newColor != null) {
            options.color.setValue(newColor.getRGB());
        }
    }

}
