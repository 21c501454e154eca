/*
 * Builds the color-scheme row of the sequence viewer controls: a scheme combo box, link-style
 * Options and Edit buttons, and a delayed busy indicator. Choosing a scheme pushes it into the
 * ColorSchemeManager and reapplies the color maps. The manager's color listener keeps the busy
 * icon and the button visibility in step with the current scheme. Each scheme's own options are
 * registered as child options. The buttons open the scheme dialog through ColorsDialogOwner, which
 * shares the showingColorOptions flag with the close action defined here.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.CenteringLayout;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.colors.ColorScheme;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeDNAClustalBackground;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeEditableOptions;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeRenderer;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeManager;
import com.nordedex.utilities.CallSoon;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerColorOptions extends AbstractSequenceViewerOptions {
    public final ComboBoxOption<ColorScheme> colorsCombo;
    final ColorSchemeManager colors;
    private boolean colorsSet = false;
    private final SimpleListener colorsComboListener;
    private Option busyIcon;
    private Option optionsButton, optionsButton2;

    public SequenceViewerColorOptions(SequenceDescriptor nameSuffix, final SequenceViewerController manager, ColorSchemeManager colors, boolean translation) {
        // The options name is the descriptor's file suffix, with "Translation" appended only for a
        // translation view of non-protein sequences.
        super(nameSuffix.getFileSuffix() + (translation && !nameSuffix.protein ? "Translation" : ""), manager);
        setHorizontallyCompact(false);
        this.colors = colors;
        beginAlignHorizontally(null, false);
        
        ColorScheme[] colorsInitialValues = this.colors.getSchemes();
        // Offers every scheme the manager has, with the manager's current selection preselected.
        colorsCombo = addComboBoxOption("colors", "Colors:", colorsInitialValues, this.colors.getSelectedScheme());
        final JComboBox component = (JComboBox)colorsCombo.getComponent();
        // The prototype value sizes the combo box from one fixed scheme rather than from the
        // longest entry, and the width is capped at 180.
        component.setPrototypeDisplayValue(new ColorSchemeDNAClustalBackground());
        component.setMaximumSize(new Dimension(180, component.getPreferredSize().height));
        ((JComboBox) colorsCombo.getComponent()).setName("colorCombo");
        ColorSchemeRenderer.setRendererForCombo(colorsCombo, translation);
        // colorsSet records that a scheme has been applied at least once, so ensureColorsSet can
        // tell whether it still needs to apply the initial selection.
        colorsComboListener = new SimpleListener() {
            public void objectChanged() {
                colorsSet = true;
                final ColorScheme colorScheme = colorsCombo.getValue();
                SequenceViewerColorOptions.this.colors.setScheme(colorScheme);
                if(colorScheme.requiresAnnotationsByResiduePosition()) {
                    SequenceViewerColorOptions.this.manager.annotationManager.updateResidueAnnotations();
                }
                settingsChanged();
                SequenceViewerColorOptions.this.manager.applyColorMaps();
            }
        };
        colorsCombo.addChangeListener(colorsComboListener);
        // Must run here, because createPanel lays out optionsButton, optionsButton2 and busyIcon,
        // which are assigned only by this call.
        addOptionsButton();
        endAlignHorizontally();
        // Each scheme that has options is added as a named child and linked as dependent options
        // of a hidden button named after the scheme.
        for(ColorScheme scheme : colorsInitialValues) {
            final Options options = scheme.getOptions();
            if(options != null) {
                addChildOptions(scheme.getName(), scheme.getLabel(), null, options, false);
                ButtonOption dummy = addButtonOption(scheme.getName() + "DummyButton", scheme.getLabel(), scheme.getLabel());
                dummy.addDependentChildOptions(options, "dummy");
                dummy.setVisible(false);
                options.setHorizontallyCompact(false);
            }
        }
    }

    @Override
    protected JPanel createPanel() {
        JPanel result = new JPanel();
        result.setOpaque(false);
        result.setLayout(new BoxLayout(result, BoxLayout.X_AXIS));
        JLabel colorsLabel = new JLabel("Colors:");
        colorsLabel.setOpaque(false);
        colorsCombo.setLabelComponent(colorsLabel);
        result.add(colorsLabel);
        if(!SystemUtilities.isMac()) {
            result.add(Box.createHorizontalStrut(3));
        }
        result.add(colorsCombo.getComponent());
        result.add(Box.createHorizontalStrut(3));
        result.add(optionsButton.getComponent());
        result.add(optionsButton2.getComponent());
        result.add(Box.createHorizontalStrut(3));
        result.add(busyIcon.getComponent());
        JPanel wrapper = new JPanel(new CenteringLayout(3));
        wrapper.setOpaque(false);
        wrapper.add(result);
        return wrapper;
    }

    /**
     * Applies the combo's initial scheme through the same listener when the user never changed the
     * selection.
     */
    public void ensureColorsSet() {
        if(!colorsSet) {
            colorsComboListener.objectChanged();
        }
    }

    /**
     * Set to true by ColorsDialogOwner just before its modal dialog opens and cleared by the close
     * action, so only one scheme dialog is open at a time.
     */
    final AtomicBoolean showingColorOptions = new AtomicBoolean(false);

    private void addOptionsButton() {
        // Both buttons share this close action. Closing the dialog reports the settings change and
        // clears the open-dialog flag.
        final Dialogs.DialogAction closeAction = new Dialogs.DialogAction("Close") {
            public boolean performed(GDialog closedDialog) {
                settingsChanged();
                showingColorOptions.set(false);
                return true;
            }
        };
        optionsButton = createOptionsButton(closeAction, "Options", false);
        optionsButton2 = createOptionsButton(closeAction, "Edit", true);

        final JComponent component = AnimatedIcon.getActivityIcon().createComponent();
        component.setToolTipText("Calculating colors...");
        busyIcon = addCustomComponent(component);

        // The busy icon is shown through a CallSoon delay of 100. When calculation ends, the
        // pending show is cancelled and the icon is hidden at once.
        final Runnable showBusyIcon = new Runnable() {
            public void run() {
                busyIcon.setVisible(true);
            }
        };
        final SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                if(colors.isCalculating()) {
                    CallSoon.add(showBusyIcon, 100, false);
                } else {
                    CallSoon.cancel(showBusyIcon);
                    busyIcon.setVisible(false);
                }
                // Both buttons are hidden first, then at most one is shown: Edit for
                // ColorSchemeEditableOptions, Options for any other options or a Runnable, and
                // neither when the scheme offers nothing.
                optionsButton.setVisible(false);
                optionsButton2.setVisible(false);
                if(colors.getOptions() != null || colors.getRunnableOptions() != null) {
                    if(colors.getOptions() instanceof ColorSchemeEditableOptions) {
                        optionsButton2.setVisible(true);
                    } else {
                        optionsButton.setVisible(true);
                    }
                }
                if(manager.controls != null && manager.controls.display != null) {
                    // may be called in the constructor before controls exist
                    manager.controls.display.checkTranslationEnabled();
                }
            }
        };
        colors.addColorListener(listener);
        // Runs once right away so that the icon and buttons match the initially selected scheme
        // before any color event arrives.
        listener.objectChanged();
        manager.applyColorMaps();
    }

    private Option createOptionsButton(final Dialogs.DialogAction doneAction, final String caption, final boolean isProOnly) {
        // The button wraps a ColorsDialogOwner action. For a pro-only button without a pro
        // license, getText returns a grey caption with a "(Pro)" suffix instead of the stored
        // text.
        JButton button = new GButton(new ColorsDialogOwner(this, "<html>" + caption + "</html>", doneAction)) {
            @Override
            public String getText() {
                if(isProOnly && !License.isProVersion()) {
                    return "<html><font color=\"gray\">" + caption + " (Pro)</font></html>";
                }
                return super.getText();
            }
        };
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setForeground(Color.blue);
        button.setFocusable(false);
        // Hovering underlines the caption and leaving restores it, which gives the button a
        // hyperlink look together with the blue text and the empty border.
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                button.setText("<html><u>" + caption + "</u></html>");
            }
            @Override
            public void mouseExited(MouseEvent e) {
                button.setText("<html>" + caption + "</html>");
            }
        });
        button.setBorder(new EmptyBorder(0,0,0,0));
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setMaximumSize(button.getPreferredSize());
        final Option option = addCustomComponent(button);
        option.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Keeps the link blue while enabled and uses the look-and-feel's disabled label
                // color otherwise.
                option.getComponent().setForeground(option.isEnabled() ? Color.blue : UIManager.getColor("Label.disabledForeground"));
            }
        });
        option.setProOnly(isProOnly);
        return option;
    }

    public void repaintColorsCombo() {
        ((JComboBox)colorsCombo.getComponent()).repaint();
    }
}
