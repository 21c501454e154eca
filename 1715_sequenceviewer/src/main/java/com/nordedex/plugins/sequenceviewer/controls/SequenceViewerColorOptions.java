/*
 * Builds the colour-scheme controls for the sequence viewer: a combo box of the schemes offered by
 * the shared SequenceViewerColors, two links that open settings for the current scheme, and an
 * activity icon shown while colours are being calculated. Picking a scheme in the combo hands it
 * to the colors object, resets panel colours if the scheme asks for it, then refreshes these
 * options and the manager's display. A scheme-change listener registered on the colors object
 * keeps the icon and the links in step and updates the viewer's colour controls. The constructor
 * calls initControls, which creates the three options that createPanel later places, so those
 * fields are set before any panel is built. The shared dialogOpen flag stops a link from opening a
 * second dialog while one is showing.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.HyperlinkButton;
import com.nordedex.components.CenteringLayout;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.colors.ColorScheme;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeDNAClustalBackground;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeEditableOptions;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeRenderer;
import com.nordedex.plugins.sequenceviewer.colors.SequenceViewerColors;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerColorOptions extends AbstractSequenceViewerOptions {

    public final Options.ComboBoxOption<ColorScheme> colorsOption;
    final SequenceViewerColors colors;

    private final boolean protein;
    /**
     * Set by the first run of the combo listener, whether from a user change or from
     * refreshColors; after that, refreshColors does nothing.
     */
    private boolean colorsChanged = false;
    private final SimpleListener colorChangeListener;

    private Options.Option calculatingOption;
    private Options.Option optionsLinkOption;
    private Options.Option editLinkOption;

    public SequenceViewerColorOptions(final SequenceViewDescriptor info, final SequenceViewerManager manager, SequenceViewerColors colors, boolean protein) {
        // The name gets "Translation" appended only when protein colours are requested for a view
        // that is not itself protein. For example, "Foo" becomes "FooTranslation", so the
        // translated colours keep a name apart from the nucleotide colours of the same view.
        super(info.getName() + (protein && !info.isProtein ? "Translation" : ""), manager);

        this.protein = protein;

        setHorizontallyCompact(false);

        this.colors = colors;

        beginAlignHorizontally(null, false);

        final ColorScheme[] colorList = this.colors.getColorSchemes();
        colorsOption = addComboBoxOption("colors", "Colors:", colorList, this.colors.getDefaultColorScheme());

        // Order matters here: the scheme is set on the colors object first, so resetColors,
        // refresh and refreshDisplay all see the new scheme.
        colorChangeListener = new SimpleListener() {
            public void objectChanged() {
                colorsChanged = true;
                ColorScheme newValue = colorsOption.getValue();
                SequenceViewerColorOptions.this.colors.setColorScheme(newValue);
                if (newValue.requiresColorReset()) {
                    SequenceViewerColorOptions.this.manager.sequencePanel.resetColors();
                }
                refresh();
                SequenceViewerColorOptions.this.manager.refreshDisplay();
            }
        };

        colorsOption.addChangeListener(colorChangeListener);

        // The link and icon options are created here, inside the horizontal alignment group opened
        // above, so they fall in the same group as the combo.
        initControls();

        endAlignHorizontally();

        // Each scheme with non-null Options gets two things: a child options group under the
        // scheme's name, and a hidden button option that has those Options as dependent children.
        // Schemes whose getOptions returns null get neither.
        for (ColorScheme colorScheme : colorList) {
            Options options = colorScheme.getOptions();
            if(options != null) {
                addChildOptions(colorScheme.getName(), colorScheme.getLabel(), null, options, false);

                ButtonOption dummyOption = addButtonOption(colorScheme.getName() + "DummyButton", colorScheme.getLabel(), colorScheme.getLabel());
                dummyOption.addDependentChildOptions(options, "dummy");
                dummyOption.setVisible(false);
                options.setHorizontallyCompact(false);
            }
        }

    }

    protected JPanel createPanel() {
        // When the control panel is disabled, an empty panel is returned and none of the combo
        // setup below runs.
        if (manager.isControlPanelDisabled()) {
            return new JPanel();
        }

        final JComboBox combo = (JComboBox) colorsOption.getComponent();
        // Swing sizes the combo from this prototype value instead of measuring every scheme. The
        // maximum width of 180 then stops the BoxLayout row from stretching it.
        combo.setPrototypeDisplayValue(new ColorSchemeDNAClustalBackground());
        combo.setMaximumSize(new Dimension(180, combo.getPreferredSize().height));
        combo.setName("colorCombo");
        // The renderer is told whether this is the protein variant, so list entries can be drawn
        // for the right residue type.
        ColorSchemeRenderer.setRendererForCombo(manager, colorsOption, protein);
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        BoxLayout layout = new BoxLayout(panel, BoxLayout.X_AXIS);
        panel.setLayout(layout);

        JLabel label = new JLabel("Colors:");
        label.setOpaque(false);
        colorsOption.setLabelComponent(label);
        panel.add(label);

        // Outside macOS a 3-pixel gap separates the label from the combo.
        if(!SystemUtilities.isMac()) {
            panel.add(Box.createHorizontalStrut(3));
        }
        panel.add(colorsOption.getComponent());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(optionsLinkOption.getComponent());
        panel.add(editLinkOption.getComponent());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(calculatingOption.getComponent());

        // The BoxLayout row is wrapped in a CenteringLayout panel with a gap of 0, and that outer
        // panel is what gets returned.
        JPanel toReturn = new JPanel(new CenteringLayout(0));
        toReturn.setOpaque(false);
        toReturn.add(panel);
        return toReturn;
    }

    /**
     * Runs the scheme listener once if no scheme change has happened yet, so the colors object and
     * display pick up the combo's current value.
     */
    public void refreshColors() {
        if(!colorsChanged) {
            colorChangeListener.objectChanged();
        }
    }

    /**
     * True from just before a scheme dialog is shown until its Close action runs. Both links share
     * this flag.
     */
    final AtomicBoolean dialogOpen = new AtomicBoolean(false);

    private void initControls() {
        // Both links share this action. It refreshes these options, clears dialogOpen so a dialog
        // can be opened again, and returns true.
        final Dialogs.DialogAction closeAction = new Dialogs.DialogAction("Close") {
            public boolean performed(GDialog dialog) {
                refresh();
                dialogOpen.set(false);
                return true;
            }
        };
        optionsLinkOption = createLinkOption(closeAction, "Options", false);
        editLinkOption = createLinkOption(closeAction, "Edit", true);

        JComponent component = AnimatedIcon.getActivityIcon().createComponent();
        component.setToolTipText("Calculating colors...");
        calculatingOption = addCustomComponent(component);
        // A single Runnable instance is kept so that cancel can match the earlier schedule call.
        final Runnable showSpinner = new Runnable() {
            @Override
            public void run() {
                calculatingOption.setVisible(true);
            }
        };

        final SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {

                // While a calculation is running, the icon appears only if 100 ms pass without a
                // later call cancelling it. Once calculation ends, any pending show is cancelled
                // and the icon is hidden.
                if (colors.isCalculating()) {
                    // Only show the activity icon if the calculation takes longer than 100ms
                    manager.scheduler.schedule(showSpinner, 100, false);
                } else {
                    manager.scheduler.cancel(showSpinner);
                    calculatingOption.setVisible(false);
                }

                // Both links are hidden first, and then at most one is shown. If the scheme
                // options are a ColorSchemeEditableOptions, "Edit" is shown. If there are other
                // scheme options, or only an options action, "Options" is shown. If there is
                // neither, no link is shown.
                optionsLinkOption.setVisible(false);
                editLinkOption.setVisible(false);
                if(colors.getSchemeOptions() != null || colors.getOptionsAction() != null) {
                    if (colors.getSchemeOptions() instanceof ColorSchemeEditableOptions) {
                        editLinkOption.setVisible(true);
                    } else {
                        optionsLinkOption.setVisible(true);
                    }
                }
                // The colour controls are updated only when viewerOptions and its colorControls
                // are both non-null.
                if(SequenceViewerColorOptions.this.manager.viewerOptions != null) {
                    if(SequenceViewerColorOptions.this.manager.viewerOptions.colorControls != null) {
                        SequenceViewerColorOptions.this.manager.viewerOptions.colorControls.update();
                    }
                }
            }
        };
        colors.addSchemeChangeListener(listener);
        // Run once now so the icon and links match the scheme that is current at construction.
        listener.objectChanged();
        manager.refreshDisplay();
    }

    /**
     * Creates a hyperlink option for the current scheme. The flag b goes both to the
     * HyperlinkButton and to setProOnly: it is true for "Edit" and false for "Options".
     */
    private Options.Option createLinkOption(final Dialogs.DialogAction closeAction, final String text, final boolean b) {
        Options.Option option = addCustomComponent(new HyperlinkButton(text, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // If the colors object supplies an options action, that action runs in place of
                // the dialog, and the dialogOpen guard is not checked.
                Runnable helpAction = colors.getOptionsAction();
                if (helpAction != null) {
                    helpAction.run();
                }
                else {
                    if (dialogOpen.get()) {
                        return;
                    }
                    final Options options = colors.getSchemeOptions();
                    // The current scheme prepares its options before they are read into the
                    // dialog.
                    colors.getCurrentScheme().prepareOptions();
                    final Dialogs.DialogAction restoreAction = new RestoreDefaultsAction(this, "Restore Defaults", options);
                    // Keeps the Restore Defaults button enabled only while the options differ from
                    // what canRestoreDefaults allows. The line after this sets the starting state.
                    options.addChangeListener(new SimpleListener() {
                        public void objectChanged() {
                            restoreAction.setEnabled(options.canRestoreDefaults());
                        }
                    });
                    restoreAction.setEnabled(options.canRestoreDefaults());
                    // The dialog has two actions, Close and Restore Defaults, and Close also
                    // serves as the cancel button, so dismissing the dialog goes through the same
                    // refresh and flag reset.
                    Dialogs.DialogOptions dialog = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{closeAction, restoreAction}, colors.getSchemeName() + " Color Options", manager.getDialogOwner(), Dialogs.DialogIcon.NO_ICON);
                    dialog.setCancelButton(closeAction);
                    dialog.setModal(true);
                    dialog.setAllowAsOwnerOfOtherDialogs(true);
                    // The flag is raised before the modal show call. Only closeAction clears it
                    // again.
                    dialogOpen.set(true);
                    options.setVisible(true);
                    String help = colors.getHelpText();
                    // When help text exists, the dialog's maximum height grows by 50 and a Show
                    // Help / Hide Help toggle reveals the help text below the options.
                    if(help != null) {
                        dialog.setMaxHeight(dialog.getMaxDimensions().height + 50);
                        dialog.setMoreOptionsButtonText("Show Help", "Hide Help");
                        JPanel optionsPanel = options.getPanel();
                        Component component = Dialogs.createTextComponentForDialog(help, true, dialog);
                        Dialogs.showMoreOptionsDialog(dialog, optionsPanel, component);
                    }
                    else {
                        Dialogs.showDialog(dialog, options.getPanel());
                    }
                    // The scheme options are visible only while the dialog is being shown. They
                    // are hidden again once the show call returns.
                    options.setVisible(false);
                }
            }
        }, b, true));
        // Mirrors the option's enabled state onto the hyperlink component whenever the option
        // changes.
        option.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                option.getComponent().setEnabled(option.isEnabled());
            }
        });
        option.setProOnly(b);
        return option;
    }

    /**
     * Repaints the combo so the rendered scheme entries are redrawn without a change of selection.
     */
    public void repaintColorCombo() {
        final JComboBox combo = (JComboBox) colorsOption.getComponent();
        combo.repaint();
    }
}
