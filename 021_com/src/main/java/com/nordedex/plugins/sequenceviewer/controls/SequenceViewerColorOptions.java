/*
 * Builds the color-scheme row of the sequence viewer's options: a scheme combo backed by a
 * ColorSchemeModel, link-style Options and Edit buttons that open dialogs, and an activity icon
 * shown while colors are being computed. Choosing a scheme updates the model, refreshes
 * per-sequence annotation layouts when the scheme needs that, and refreshes the view. A listener
 * on the model keeps the buttons and icon in step with it. Each scheme that supplies its own
 * Options is added as a child, tied to a hidden button.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.ColumnLayout;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.colors.ColorScheme;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeDNAClustalBackground;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeEditableOptions;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeModel;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeRenderer;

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

/**
 * Color scheme options for the SequenceViewer
 *
 */
public class SequenceViewerColorOptions extends AbstractSequenceViewerOptions {
    public final ComboBoxOption<ColorScheme> colorCombo;
    final ColorSchemeModel colorModel;
    /**
     * Set by the first combo change; ensureColorsApplied checks it to apply the initial scheme
     * once if the user never picked one.
     */
    private boolean colorsChangedByUser = false;
    private final SimpleListener colorChangeListener;
    private Option calculatingIcon;
    private Option optionsButton;
    private Option editButton;


    public SequenceViewerColorOptions(OptionsContext owner, final SequenceViewer sequenceViewer, ColorSchemeModel colorModel, boolean hasTranslationColors) {
        // Translation colors for non-protein sequences get a base name with a "Translation"
        // suffix, separate from the plain color options.
        super(owner.getBaseName() + (hasTranslationColors && !owner.protein ? "Translation" : ""), sequenceViewer);

        this.setHorizontallyCompact(false);

        this.colorModel = colorModel;

        beginAlignHorizontally(null, false);

        ColorScheme[] schemes = this.colorModel.getSchemes();
        colorCombo = addComboBoxOption("colors", "Colors:", schemes, this.colorModel.getSelected());
        JComboBox box = colorCombo.getComponent();
        //Adds a longer protoype display value (not actually displayed) so that the combo box has a minimum length
        box.setPrototypeDisplayValue(new ColorSchemeDNAClustalBackground());
        // Caps the width at 180 while keeping the preferred height; the prototype value above sets
        // the minimum length.
        box.setMaximumSize(new Dimension(180, box.getPreferredSize().height));
        box.setName("colorCombo");
        ColorSchemeRenderer.setRendererForCombo(colorCombo, hasTranslationColors);

        // A scheme needing an annotation refresh causes per-sequence layouts to be rebuilt before
        // listeners are notified and the view is refreshed.
        colorChangeListener = new SimpleListener(){
            public void objectChanged() {
                colorsChangedByUser=true;
                ColorScheme newScheme = colorCombo.getValue();
                SequenceViewerColorOptions.this.colorModel.setScheme(newScheme);

                if(newScheme.requiresAnnotationRefresh()){
                    sequenceViewer.annotationManager.updatePerSequenceLayouts();
                }

                notifyChanged();
                sequenceViewer.refreshView();
            }
        };
        colorCombo.addChangeListener(colorChangeListener);

        // Must run inside the horizontal alignment, because it adds the icon and both buttons as
        // custom components.
        createButtons();

        endAlignHorizontally();

        // Each scheme with its own options gets a child plus a hidden button whose dependent
        // options use the value "dummy", linking the two.
        for(ColorScheme scheme : schemes) {
            Options options = scheme.createOptions();
            if(options != null) {
                addChildOptions(scheme.getName(), scheme.getLabel(), null, options, false);
                ButtonOption button = addButtonOption(scheme.getName() + "DummyButton", scheme.getLabel(), scheme.getLabel());
                button.addDependentChildOptions(options, "dummy");
                button.setVisible(false);
                options.setHorizontallyCompact(false);
            }
        }
    }

    /**
     * Lays out the row by hand instead of using the superclass panel: label, a strut on non-Mac
     * platforms, combo, strut, Options, Edit, strut, icon, all wrapped in a three-column layout.
     */
    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel();

        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JLabel label = new JLabel("Colors:");
        label.setOpaque(false);
        // Registered as the combo's label component.
        colorCombo.setLabelComponent(label);
        panel.add(label);
        if(!SystemUtilities.isMac()) {
            panel.add(Box.createHorizontalStrut(3));
        }
        panel.add(colorCombo.getComponent());
        panel.add(Box.createHorizontalStrut(3));

        panel.add(optionsButton.getComponent());
        panel.add(editButton.getComponent());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(calculatingIcon.getComponent());

        JPanel ret = new JPanel(new ColumnLayout(3));
        ret.setOpaque(false);
        ret.add(panel);
        return ret;
    }

    /**
     * Runs the change listener once, which also sets colorsChangedByUser, so later calls do
     * nothing.
     */
    public void ensureColorsApplied() {
        if(!colorsChangedByUser) {
            colorChangeListener.objectChanged();
        }
    }

    /**
     * Cleared to false when the Close action runs.
     */
    final AtomicBoolean dialogOpen = new AtomicBoolean(false);

    private void createButtons() {
        // Closing notifies listeners, clears dialogOpen and returns true.
        final Dialogs.DialogAction dialogAction = new Dialogs.DialogAction("Close") {
            public boolean performed(GDialog dialog) {
                notifyChanged();
                dialogOpen.set(false);
                return true;
            }
        };

        optionsButton = createDialogButton(dialogAction, "Options", false);
        // Only Edit is marked pro-only.
        editButton = createDialogButton(dialogAction, "Edit", true);

        JComponent activityComponent = AnimatedIcon.getActivityIcon().createComponent();
        activityComponent.setToolTipText("Calculating colors...");
        calculatingIcon = addCustomComponent(activityComponent);

        // The icon is shown by a task scheduled with a delay argument of 100. When calculation
        // ends, that pending task is cancelled and the icon hidden.
        final Runnable showIcon = new Runnable() {
            public void run() {
                calculatingIcon.setVisible(true);
            }
        };

        // Both buttons are hidden first. Edit appears when the model's options are
        // ColorSchemeEditableOptions; otherwise Options appears when there are options or an
        // editor. With an editor but null options, Options is shown.
        SimpleListener listener = new SimpleListener(){
            public void objectChanged() {
                if(colorModel.isCalculating()) {
                    sequenceViewer.scheduler.schedule(showIcon, 100, false);
                }
                else {
                    sequenceViewer.scheduler.cancel(showIcon);
                    calculatingIcon.setVisible(false);
                }
                optionsButton.setVisible(false);
                editButton.setVisible(false);

                if(colorModel.getOptions() != null || colorModel.getEditor() != null) {
                    if(colorModel.getOptions() instanceof ColorSchemeEditableOptions) {
                        editButton.setVisible(true);
                    }
                    else {
                        optionsButton.setVisible(true);
                    }
                }
                if(sequenceViewer.sidebar != null && sequenceViewer.sidebar.summaryPanel != null) {
                    sequenceViewer.sidebar.summaryPanel.refresh();
                }
            }
        };
        colorModel.addListener(listener);
        // Run once straight away so the icon and buttons match the model from the start.
        listener.objectChanged();
        sequenceViewer.refreshView();
    }

    /**
     * A borderless, blue, hand-cursor button that looks like a link and is underlined on hover.
     * For pro-only buttons without a Pro version, getText always returns the grey "(Pro)" text,
     * whatever hover sets.
     */
    private Option createDialogButton(final Dialogs.DialogAction dialogAction, final String label, final boolean proOnly) {
        final JButton button = new GButton(new ColorOptionsDialogAction(this, "<html>" + label + "</html>", dialogAction)) {
            @Override
            public String getText() {
                if(proOnly && !License.isProVersion()) {
                    return "<html><font color=\"gray\">" + label + " (Pro)</font></html>";
                }
                return super.getText();
            }
        };
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setForeground(Color.blue);
        button.setFocusable(false);
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                button.setText("<html><u>" + label + "</u></html>");
            }

            @Override
            public void mouseExited(MouseEvent e) {
                button.setText("<html>" + label + "</html>");
            }
        });
        button.setBorder(new EmptyBorder(0, 0, 0, 0));
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setMaximumSize(button.getPreferredSize());

        final Option option = addCustomComponent(button);
        // The text colour follows the enabled state: blue when enabled, the look-and-feel's
        // disabled label colour otherwise.
        option.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                option.getComponent().setForeground(option.isEnabled() ? Color.blue : UIManager.getColor("Label.disabledForeground"));
            }
        });
        option.setProOnly(proOnly);
        return option;
    }

    /**
     * Repaints just the combo, for example after a scheme's rendering changes.
     */
    public void repaintColorCombo() {
        colorCombo.getComponent().repaint();
    }
}
