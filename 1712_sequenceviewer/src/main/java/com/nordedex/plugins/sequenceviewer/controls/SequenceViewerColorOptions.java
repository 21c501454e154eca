/*
 * Builds the "Colors:" row of the sequence viewer. The row holds a combo box of the schemes that
 * colorSchemeHost provides, "Options" and "Edit" hyperlinks, and an activity icon. Choosing a
 * scheme pushes it into the host, clears the renderer cache for dynamic schemes, notifies option
 * listeners and repaints the viewer. A listener on the host keeps the links and the icon in step
 * with the current scheme. Each scheme's own options are attached as child options. The
 * constructor runs initControls before createPanel is called, because createPanel reads the links
 * and the icon option that initControls creates.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.geneious.privateApi.CenteringLayout;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogAction;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogIcon;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.colors.ColorScheme;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeDNAClustalBackground;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeEditableOptions;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeHost;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeRenderer;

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

/**
 * Options panel to allow user to select color scheme, and edit options for that scheme.
 */
public class SequenceViewerColorOptions extends AbstractSequenceViewerOptions {

    public final ComboBoxOption<ColorScheme> colorOption;
    final ColorSchemeHost colorSchemeHost;
    private final boolean translation;
    /**
     * Set to true whenever colorChangeListener runs; once true, refreshColors no longer re-applies
     * the scheme.
     */
    private boolean schemeChanged = false; //if the user has chosen to alter color options
    private final SimpleListener colorChangeListener;
    private Option calculatingOption;
    private Option optionsLink;
    private Option editLink;

    public SequenceViewerColorOptions(SequenceViewerSettings settings, SequenceViewer2 viewer, ColorSchemeHost schemeHost, boolean translation) {
        // The "Translation" suffix is added only when translation is true and the settings are not
        // protein, so nucleotide settings with translation give the settings title followed by
        // "Translation".
        super(settings.getTitle() + (translation && !settings.isProtein ? "Translation" : ""), viewer);
        this.translation = translation;
        setHorizontallyCompact(false);
        this.colorSchemeHost = schemeHost;

        beginAlignHorizontally(null, false);
        ColorScheme[] colorSchemes = colorSchemeHost.getSchemes();
        colorOption = addComboBoxOption("colors", "Colors:", colorSchemes, colorSchemeHost.getCurrentScheme());

        // Shared by the combo box and refreshColors. It copies the combo value into the host
        // first, so that the cache clear, the listeners and the repaint all see the new scheme.
        colorChangeListener = new SimpleListener() {
            public void objectChanged() {
                schemeChanged = true;
                ColorScheme scheme = colorOption.getValue();
                colorSchemeHost.setCurrentScheme(scheme);
                // Only dynamic schemes clear the renderer cache; static schemes just repaint.
                if (scheme.isDynamic()) {
                    viewer.renderer.clearCache();
                }
                onOptionsChanged();
                viewer.repaintAll();
            }
        };
        colorOption.addChangeListener(colorChangeListener);

        // Called inside the horizontal alignment group so that the links and the activity icon
        // join the same row as the combo box.
        initControls();
        endAlignHorizontally();
        // Only schemes whose getOptions() is non-null get child options and a button.
        for(ColorScheme scheme : colorSchemes) {
            Options schemeOptions = scheme.getOptions();
            if(schemeOptions != null) {
                addChildOptions(scheme.getName(), scheme.getLabel(), null, schemeOptions, false);
                ButtonOption button = addButtonOption(scheme.getName() + "DummyButton", scheme.getLabel(), scheme.getLabel());
                // The hidden button exists only to register the scheme's options as its dependent
                // children under the value "dummy"; it is never shown.
                button.addDependentChildOptions(schemeOptions, "dummy");
                button.setVisible(false);
                schemeOptions.setHorizontallyCompact(false);
            }
        }
    }

    @Override
    protected JPanel createPanel() {
        // In headless mode an empty panel is returned and none of the combo, renderer or layout
        // setup runs.
        if(viewer.isHeadless()) {
            return new JPanel();
        }

        JComboBox colorCombo = (JComboBox)colorOption.getComponent();
        // The prototype value sizes the combo from one scheme's rendering instead of measuring
        // every entry, and its width is then capped at 180 px.
        colorCombo.setPrototypeDisplayValue(new ColorSchemeDNAClustalBackground());
        colorCombo.setMaximumSize(new Dimension(180, colorCombo.getPreferredSize().height));
        colorCombo.setName("colorCombo");

        ColorSchemeRenderer.setRendererForCombo(viewer, colorOption, translation);

        JPanel p =  new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        JLabel label = new JLabel("Colors:");
        label.setOpaque(false);
        colorOption.setLabelComponent(label);
        p.add(label);
        // The 3 px gap between label and combo is added only off Mac.
        if(!SystemUtilities.isMac()) {
            p.add(Box.createHorizontalStrut(3));
        }
        p.add(colorOption.getComponent());

        p.add(Box.createHorizontalStrut(3));
        p.add(optionsLink.getComponent());
        p.add(editLink.getComponent());

        p.add(Box.createHorizontalStrut(3));
        p.add(calculatingOption.getComponent());
        JPanel container = new JPanel(new CenteringLayout(3));
        container.setOpaque(false);
        container.add(p);
        return container;

    }

    /**
     * Re-applies the host's current combo choice unless a scheme change has already been recorded.
     * Running the listener from here also sets schemeChanged, so this call takes effect only once.
     */
    public void refreshColors() {
        if(!schemeChanged) { //if user has set colors explicitly then we won't override them
            colorChangeListener.objectChanged();
        }
    }


    /**
     * Stops a second options dialog from opening while one is up; it is set just before the dialog
     * is shown and cleared by the Close action.
     */
    final AtomicBoolean dialogShowing = new AtomicBoolean(false);
    private void initControls() {
        // One Close action is shared by both links; it notifies option listeners after the user
        // has edited scheme options, then releases dialogShowing.
        final DialogAction okDialogAction = new DialogAction("Close") {
            public boolean performed(GDialog dialog) {
                onOptionsChanged();
                dialogShowing.set(false);
                return true;
            }
        };
        optionsLink = createHyperlinkOption(okDialogAction, "Options", false);

        // The two links differ only in label and pro-only flag; both run the same click handler.
        editLink = createHyperlinkOption(okDialogAction, "Edit", true);

        JComponent animatedCalculatingComponent = AnimatedIcon.getActivityIcon().createComponent();
        animatedCalculatingComponent.setToolTipText("Calculating colors...");
        calculatingOption = addCustomComponent(animatedCalculatingComponent);

        // Kept in a field-like final so the same Runnable instance can be both scheduled and
        // cancelled.
        final Runnable showIcon = new Runnable() {public void run() {calculatingOption.setVisible(true);}};
        SimpleListener changeListener = new SimpleListener() {
            public void objectChanged() {
                // The icon appears only if calculation is still running 100 ms later; a finished
                // calculation cancels the pending show and hides the icon.
                if (colorSchemeHost.isCalculating()) {
                    //delay showing icon, cos if change is quick we don't need to show them
                    viewer.scheduler.schedule(showIcon, 100, false);
                } else {
                    viewer.scheduler.cancel(showIcon);
                    calculatingOption.setVisible(false);
                }

               //update options link
                optionsLink.setVisible(false);
                editLink.setVisible(false);
                if (colorSchemeHost.getSchemeOptions() != null || colorSchemeHost.getEditRunnable() != null) {
                    if (colorSchemeHost.getSchemeOptions() instanceof ColorSchemeEditableOptions) {
                        editLink.setVisible(true);
                    } else {
                        optionsLink.setVisible(true);
                    }
                }
                if (viewer.overview != null && viewer.overview.legend != null) {
                    viewer.overview.legend.refresh();
                }
            }
        };
        colorSchemeHost.addChangeListener(changeListener);
        // Run once so the links and icon match the initial scheme before any host change fires.
        changeListener.objectChanged();
        viewer.repaintAll();
    }


    private Option createHyperlinkOption(final DialogAction dialogAction, String label, boolean proOnly) {
        Option option = addCustomComponent(new HyperlinkButton(label, new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // A scheme-supplied edit runnable takes precedence; the options dialog is used
                // only when it is null.
                Runnable editRunnable = colorSchemeHost.getEditRunnable();
                if (editRunnable != null) {
                    editRunnable.run();
                } else {
                    if (dialogShowing.get()) return;

                    final Options options = colorSchemeHost.getSchemeOptions();
                    // An undo snapshot is recorded before the dialog can change the options.
                    colorSchemeHost.getUndoManager().snapshot();

                    DialogAction restoreDefaults = new SequenceViewerContext(this, "Restore Defaults", options);
                    final DialogAction restoreFinal = restoreDefaults; //so anonymous class can use it
                    final Options sourceOptions = options; //so anonymous class can use it
                    // This listener is added each time the dialog opens and keeps Restore Defaults
                    // enabled only while the options differ from their defaults.
                    options.addChangeListener(new SimpleListener() {
                        public void objectChanged() {
                            restoreFinal.setEnabled(sourceOptions.canRestoreDefaults());
                        }
                    });

                    restoreDefaults.setEnabled(options.canRestoreDefaults());


                    DialogOptions opDialog = new DialogOptions(new DialogAction[]{dialogAction, restoreDefaults}, colorSchemeHost.getDisplayName() + " Color Options", viewer.getOwnerWindow(), DialogIcon.NO_ICON);
                    // Making Close the cancel button means dismissing the dialog also runs
                    // onOptionsChanged and clears dialogShowing.
                    opDialog.setCancelButton(dialogAction);
                    opDialog.setModal(true);
                    opDialog.setAllowAsOwnerOfOtherDialogs(true);
                    dialogShowing.set(true);
                    // The options are visible only around the show call and are hidden again once
                    // that call returns.
                    options.setVisible(true);
                    String helpText = colorSchemeHost.getHelpText();
                    if (helpText != null) {
                        // With help text, the dialog gets 50 px more maximum height and a
                        // Show/Hide Help toggle for the help component.
                        opDialog.setMaxHeight(opDialog.getMaxDimensions().height + 50);
                        opDialog.setMoreOptionsButtonText("Show Help", "Hide Help");
                        Dialogs.showMoreOptionsDialog(opDialog, options.getPanel(), Dialogs.createTextComponentForDialog(helpText, true, opDialog));
                    } else {
                        Dialogs.showDialog(opDialog, options.getPanel());
                    }
                    options.setVisible(false);
                }
            }
        }, proOnly));
        // Mirrors the option's enabled state onto its hyperlink component.
        option.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                option.getComponent().setEnabled(option.isEnabled());
            }
        });
        option.setProOnly(proOnly);
        return option;
    }

    /**
     * Repaints only the combo box, for when scheme rendering changes without a new selection.
     */
    public void repaintColorCombo() {
        ((JComboBox)colorOption.getComponent()).repaint();
    }



}
