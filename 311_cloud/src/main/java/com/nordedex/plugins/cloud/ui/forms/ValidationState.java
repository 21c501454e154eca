/*
 * Tracks whether one form value passes its validator and shows the result on screen. update runs
 * the validator, shows the message in a red label, and gives the control an error border and
 * background. Once the value passes again, the control's own border and background are restored.
 * FormPanel creates one state per wrapped value and places the error label under the control.
 */
package com.nordedex.plugins.cloud.ui.forms;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.border.Border;

public class ValidationState {
    private final FormValue<?> formValue;
    private final Validators.Validator validator;
    private final GLabel errorLabel = new GLabel();
    /**
     * Starts valid so that the first failure saves the untouched border and background.
     */
    private boolean valid = true;
    private Border originalBorder;
    private Color originalBackground;

    public ValidationState(FormValue<?> formValue, Validators.Validator validator) {
        this.formValue = formValue;
        this.validator = validator;
        errorLabel.setForeground(Color.RED);
        errorLabel.setVisible(false);
    }

    public GLabel getErrorLabel() {
        return errorLabel;
    }

    public boolean update() {
        String error = validator.validate(formValue);
        JComponent component = formValue.getComponent();
        if (error != null) {
            // Saves the original look only on the change to invalid; otherwise a repeated failure
            // would save the error border as the original.
            if (valid) {
                valid = false;
                originalBorder = component.getBorder();
                originalBackground = component.getBackground();
                errorLabel.setVisible(true);
                component.setBorder(new ErrorBorder());
                component.setBackground(UI.General.getErrorBackground());
            }
            // Updated on every failure, since the message can change while the state stays
            // invalid.
            errorLabel.setText(error);
        } else if (!valid) {
            valid = true;
            errorLabel.setVisible(false);
            component.setBorder(originalBorder);
            component.setBackground(originalBackground);
        }
        return valid;
    }

    private static class ErrorBorder implements Border {
        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            ((Graphics2D)g).setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON
            );
            int arcSize = 5;
            g.setColor(UI.General.getErrorBorder());
            // Width and height less one keep the right and bottom edges inside the painted area.
            g.drawRoundRect(x, y, width - 1, height - 1, arcSize, arcSize);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return new Insets(2,4,2,4);
        }

        @Override
        public boolean isBorderOpaque() {
            return false;
        }
    }
}
