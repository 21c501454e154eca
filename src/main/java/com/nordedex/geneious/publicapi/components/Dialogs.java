package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.MouseInfo;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

public final class Dialogs {
    /**
     * Stores remembered dialog choices and More Options states in a "Dialogs" node under this
     * package's user preferences. resetAllDialogPreferences clears all of them.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(Dialogs.class).node("Dialogs");
    /**
     * Used only as the owner of modal dialogs when no suitable parent window is found.
     */
    private static Window defaultOwner = null;
    private static final Logger logger = Logger.getLogger(Dialogs.class.getName());

    private Dialogs() {
    }

    /**
     * Simple method to quickly show a Yes/No dialog question with "Remember my preference" check box.
     *
     * @param parent        (optional) The component to use as the dialog's owner.
     * @param preferenceKey Used to identify the preference to remember.
     * @param question      The question to ask the user.
     * @param title         The title to show on the dialog.
     * @return true if the user chose "Yes", otherwise false.
     */
    public static boolean showYesNoDialogWithRememberMyPreference(Component parent, String preferenceKey, String question, String title) {
        return showDialogWithRememberMyPreference(new DialogOptions(YES_NO, title, parent, DialogIcon.QUESTION), question, preferenceKey, "Remember my preference").equals(YES);
    }

    /**
     * Simple method to quickly show an Ok dialog message with "Don't show this again" check box.
     *
     * @param parent        (optional) The component to use as the dialog's owner.
     * @param preferenceKey Used to identify the preference to remember.
     * @param message       The message to show the user.
     * @param title         The title to show on the dialog.
     */
    public static void showOkDialogWithDontShowAgain(Component parent, String preferenceKey, String message, String title) {
        showDialogWithRememberMyPreference(new DialogOptions(OK_ONLY, title, parent, DialogIcon.INFORMATION), message, preferenceKey, "Don't show this again");
    }

    /**
     * Displays a dialog with the given options, message and checkbox text.
     * <p/>
     * If the checkbox is checked any subsequent calls to this method with the same preference key will return null
     * without displaying the dialog to the user.
     * <p/>
     *
     * @param options       the options for the dialog
     * @param message       the message to show the user.
     * @param preferenceKey Used to identify the preference to remember.
     * @param checkboxText  the text to put on the checkbox. Typically "Don't show this again".
     * @return Object either one of the default buttons (OK, etc) or a button added by the caller, or null if the dialog was not shown.
     */
    public static Object showDialogWithDontShowAgain(DialogOptions options, String message, String preferenceKey, String checkboxText) {
        return showDialogWithRememberedPreference(false, options, message, preferenceKey, checkboxText);
    }

    /**
     * Displays a dialog with the given options, message and checkbox text.
     * <p/>
     * If the checkbox is checked any subsequent calls to this method with the same preference key will return null
     * without displaying the dialog to the user.
     * <p/>
     *
     * @param options       the options for the dialog
     * @param message       the message to show the user.
     * @param preferenceKey Used to identify the preference to remember.
     * @param checkboxText  the text to put on the checkbox. Typically "Don't show this again".
     * @return Object either one of the default buttons (OK, etc) or a button added by the caller, or null if the dialog was not shown.
     */
    public static Object showDialogWithDontShowAgain(DialogOptions options, Component message, String preferenceKey, String checkboxText) {
        return showDialogWithRememberedPreference(false, options, message, preferenceKey, checkboxText);
    }

    /**
     * Displays a dialog with the given options, message and checkbox text.
     * <p/>
     * If the checkbox is checked any subsequent calls to this method with the same preference key will return the last button
     * selected by the user without displaying the dialog to the user.
     * <p/>
     *
     * @param options       the options for the dialog
     * @param message       the message to show the user. If this is a String then basic html markup such as bold, italic and hyperlinks should work.
     * @param preferenceKey Used to identify the preference to remember.
     * @param checkboxText  the text to put on the checkbox. Typically "Don't show this again".
     * @return Object either one of the default buttons (OK, etc) or a button added by the caller.
     */
    public static Object showDialogWithRememberMyPreference(DialogOptions options, String message, String preferenceKey, String checkboxText) {
        return showDialogWithRememberedPreference(true, options, message, preferenceKey, checkboxText);
    }

    /**
     * Shows an input dialog for an Options object
     *
     * @param options     the options to show
     * @param title       the title of the dialog
     * @param persistable whether user inputs should be persisted to Preferences.
     * @return true if the user clicked "OK", false otherwise
     */
    public static boolean showOptionsDialog(Options options, String title, boolean persistable) {
        return showOptionsDialog(options, title, persistable, null);
    }


    /**
     * Shows an input dialog for an Options object. If dialog options are set in the options object they will be used.
     *
     * @param options     the options to show
     * @param title       the title of the dialog
     * @param persistable whether user inputs should be persisted to Preferences.
     * @param owner       the component that owns the dialog. May be <code>null</code>
     * @return true if the user clicked "OK", false otherwise
     */
    public static boolean showOptionsDialog(Options options, String title, boolean persistable, JComponent owner) {
        return showOptionsDialogCore(options, title, null, null, null, persistable, owner);
    }

    /**
     * Returns true without showing anything when options is null or has no panel. Preferences are
     * restored even in that case. The dispatch-thread check comes only after these early returns.
     */
    static boolean showOptionsDialogCore(final Options options, String title,
                                         final OperationInfo operationInfo, JComponent topComponent,
                                         DialogOptions dialogOptions, boolean persistable, JComponent parent) {
        if (options == null) {
            return true;
        }
        if (persistable) {
            options.restorePreferences();
        }
        if (options.getPanel() == null) {
            return true;
        }

        if (!EventQueue.isDispatchThread()) {
            throw new RuntimeException("showOptionsDialog must be called from the dispatch (swing) thread.");
        }

        // Derived from the title before the trailing "..." is stripped below. "Align..." gives the
        // key "Align..._moreOptions", so callers passing "Align" and "Align..." keep separate
        // states.
        final String moreOptionsKey = title + "_moreOptions";
        List<DialogAction> actions = new ArrayList<DialogAction>();
        // Returning false keeps the dialog open. The More Options state and persisted values are
        // saved only on a successful OK, so cancelling saves neither.
        final DialogAction okAction = new DialogAction("OK") {
            public boolean performed(GDialog dialog) {
                if (!options.areValuesGoodEnoughToContinue()) {
                    return false;
                }
                OptionsDialog optionsDialog = (OptionsDialog) dialog;
                final String invalidMessage = options.verifyOptionsAreValid();
                if (invalidMessage != null) {
                    showMessageDialog(invalidMessage, "Invalid Input", dialog, DialogIcon.INFORMATION);
                    return false;
                } else {
                    preferences.putBoolean(moreOptionsKey, optionsDialog.isMoreOptionsShowing());
                    if (persistable) {
                        options.savePreferences();
                    }
                    return true;
                }

            }
        };
        actions.add(okAction);
        final GButton advancedButton;
        final AbstractAction resetAction;
        final boolean hasAny = hasAnyOptions(options);
        SimpleListener changeListener = null;
        boolean showAdvanced;
        boolean hasProfiles = false;
        if (hasAny) {
            resetAction = new AbstractAction("Reset to Defaults") {
                public void actionPerformed(ActionEvent e) {
                    options.restoreDefaults();
                    setEnabled(options.canRestoreDefaults());
                }
            };
            if (operationInfo != null) {
                hasProfiles = true;
                advancedButton = new GButton(IconUtilities.getIcons("grayCog16_dark.png").getIcon16());
                GeneiousAction newConfig = new GeneiousAction("Save Current Settings...") {
                    public void actionPerformed(ActionEvent event) {
                        SaveRestoreOptions.saveNewOptionProfileWithDialog(operationInfo, options, advancedButton);
                    }
                }.setProOnly(true);
                final JMenu loadConfig = SaveRestoreOptions.getLoadProfileMenuAndAddListeners(operationInfo, options, advancedButton);
                // Square button: its width is set to its preferred height.
                advancedButton.setPreferredSize(new Dimension(advancedButton.getPreferredSize().height, advancedButton.getPreferredSize().height));
                advancedButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        JPopupMenu popupMenu = new JPopupMenu();
                        popupMenu.add(resetAction);
                        popupMenu.addSeparator();
                        popupMenu.add(loadConfig);
                        popupMenu.add((Component) newConfig.asMenuItem());
                        // The same menu also becomes the options panel's popup, so right-clicking
                        // the panel offers it as well.
                        options.getPanel().setComponentPopupMenu(popupMenu);
                        popupMenu.show(advancedButton, 0, advancedButton.getHeight());
                    }
                });
            } else {
                advancedButton = new GButton(resetAction);
            }
            // Change events may arrive on any thread, hence invokeNowOrLater. The highlighted cog
            // icon signals that some value differs from its default.
            changeListener = new SimpleListener() {
                public void objectChanged() {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            boolean isEnabled = options.canRestoreDefaults();
                            resetAction.setEnabled(isEnabled);
                            if (operationInfo != null) {
                                Icon selected = IconUtilities.getIcons("grayCog16_dark_gray_center.png").getIcon16();
                                Icon grayCog = IconUtilities.getIcons("grayCog16_dark.png").getIcon16();
                                advancedButton.setIcon(isEnabled ? selected : grayCog);
                            }
                        }
                    });
                }
            };
            // Called once so the reset action and icon match the current values before any change
            // event arrives.
            changeListener.objectChanged();
            options.addChangeListener(changeListener);
            options.addDefaultsRestoredListener(changeListener);
        } else {
            advancedButton = null;
        }


        // Cancel must stay last and OK first: DialogOptions treats buttons[0] as the default and
        // the last entry as the cancel button.
        actions.add(Dialogs.CANCEL);
        DialogAction[] dialogActions = actions.toArray(new DialogAction[actions.size()]);
        // Drops a menu-style ellipsis from the title: "Align..." becomes "Align".
        if (title.endsWith("...")) {
            title = title.substring(0, title.length() - 3);
        }
        DialogOptions dialogOptionsTouse;
        // Precedence: explicit dialogOptions first, then the Options' own dialog options, then a
        // new OK/Cancel set. In the first two cases the title and parent arguments are not used.
        // The copied default button is wrapped with okAction, so validation and saving run only
        // after the caller's own default action returns true.
        if (dialogOptions != null) {
            dialogOptionsTouse = new DialogOptions(dialogOptions, okAction, null);
        } else if (options.getDialogOptions() != null) {
            dialogOptionsTouse = new DialogOptions(options.getDialogOptions(), okAction, null);
        } else {
            dialogOptionsTouse = new DialogOptions(dialogActions, title, parent);
        }
        // Lets dialogs opened from this one, such as the Invalid Input message, use it as owner.
        // The size limits are larger than the 570x600 defaults.
        dialogOptionsTouse.allowAsParent = true;
        dialogOptionsTouse.maxHeight = 1024;
        dialogOptionsTouse.maxWidth = 1400;

        final JPanel mainPanel;
        if (topComponent == null) {
            mainPanel = options.getPanel();
        } else {
            JPanel toShow = new GPanel(new BorderLayout());
            toShow.add(topComponent, BorderLayout.NORTH);
            if (options.getPanel() != null) {
                toShow.add(options.getPanel(), BorderLayout.CENTER);
            }
            mainPanel = toShow;
        }

        final JPanel advancedPanel = options.getAdvancedPanel();

        // When a child options page is chosen, show the more options button only if that page has advanced options.
        Options.Option chooser = options.getChildOptionsPageChooser();
        final boolean hasInitialAdvancedOptions;

        // With no chooser, the hasInitialAdvancedOptions flag is true and only advancedPanel
        // decides.
        if (chooser != null) {
            final Map<String, Options> childOptions = options.getChildOptions();

            final boolean hasProfilesFinal = hasProfiles;

            // Each chooser value's string must be a key in childOptions. The dialog is reached
            // through the root pane's parent, so this only works once the panel is inside the
            // shown OptionsDialog.
            chooser.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    OptionsDialog optionsDialog = (OptionsDialog) mainPanel.getRootPane().getParent();
                    String currentOptions = chooser.getValue().toString();
                    Options childOption = childOptions.get(currentOptions);
                    boolean childHasAdvanced = childOption.getAdvancedPanel() != null;
                    optionsDialog.setMoreOptionsButtonVisible(childHasAdvanced);
                    if (childHasAdvanced && !hasProfilesFinal && advancedButton != null) {
                        advancedButton.setVisible(optionsDialog.isMoreOptionsShowing());
                    } else {
                        advancedButton.setVisible(true);
                    }
                }
            });
            Options options1 = childOptions.get(chooser.getValue().toString());
            hasInitialAdvancedOptions = options1.getAdvancedPanel() != null;
        } else {
            hasInitialAdvancedOptions = true;
        }
        JPanel childPanel = null;
        if (advancedButton != null) {
            childPanel = new GPanel();
            childPanel.add(advancedButton);
        }

        Object result;
        if (advancedPanel == null) {
            result = showDialog(dialogOptionsTouse, mainPanel, childPanel);
        } else {
            // Without profiles, the reset button is shown only while the advanced panel is
            // visible, and the dialog is repacked on each change. With profiles, the cog button
            // stays visible the whole time.
            if (!hasProfiles) {
                advancedPanel.addComponentListener(new ComponentAdapter() {

                    private boolean hiddenOnce = false;

                    @Override
                    public void componentShown(ComponentEvent e) {
                        if (advancedButton != null && !advancedButton.isVisible()) {
                            advancedButton.setVisible(true);
                            ((GDialog) advancedButton.getRootPane().getParent()).pack();
                        }
                    }

                    @Override
                    public void componentHidden(ComponentEvent e) {
                        // The first hide is ignored when the initially chosen child page has no advanced options
                        if (!hasInitialAdvancedOptions && !hiddenOnce) {
                            hiddenOnce = true;
                            return;
                        }
                        if (advancedButton != null && advancedButton.isVisible()) {
                            advancedButton.setVisible(false);
                            ((GDialog) advancedButton.getRootPane().getParent()).pack();
                        }
                    }
                });
            }
            // Restores the last More Options state, false by default, which is saved only when OK
            // succeeds. If any advanced option differs from its default, the panel is forced open
            // so the non-default values are not hidden.
            showAdvanced = preferences.getBoolean(moreOptionsKey, false);
            if (hasChangedAdvancedOptions(options)) {
                showAdvanced = true;
            }

            if (advancedButton != null && !hasProfiles) {
                if (hasInitialAdvancedOptions) {
                    advancedButton.setVisible(showAdvanced);
                } else {
                    advancedButton.setVisible(true);
                }
            }

            dialogOptionsTouse.setAdvancedOptionsInitiallyVisible(showAdvanced);

            // With profiles, the cog panel goes on the west of the button row and stays visible.
            // Without profiles, the reset button goes on the east and follows the advanced panel's
            // visibility. The More Options toggle is shown only if the initially chosen page has
            // advanced options.
            result = showMoreOptionsDialogCore(dialogOptionsTouse, mainPanel, advancedPanel, hasInitialAdvancedOptions, hasProfiles ? childPanel : null, hasProfiles ? null : childPanel);
        }

        // The change listener is removed only after the dialog has returned, which for a modal
        // dialog means after it has closed.
        if (changeListener != null) {
            options.removeChangeListener(changeListener);
        }

        SaveRestoreOptions.removeLoadProfilesMenuListeners(options);
        
        // The default button may be the wrapped okAction, so the comparison uses DialogAction's
        // name-based equals.
        return result.equals(dialogOptionsTouse.getDefaultButton());
    }

    /**
     * Counts only advanced options that are enabled and covered by Restore Defaults. Child option
     * pages are searched recursively. The comparison uses getValue().equals(), so values must be
     * non-null.
     */
    private static boolean hasChangedAdvancedOptions(Options options) {
        for (Options.Option option : options.getOptions()) {
            if (!option.isAdvanced() || !option.isEnabled() || !option.isRestoreDefaultApplies()) {
                continue;
            }
            if (!option.getValue().equals(option.getDefaultValue())) {
                return true;
            }
        }

        for (Options childOptions : options.getChildOptions().values()) {
            if (hasChangedAdvancedOptions(childOptions)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Empty child pages do not count. There must be at least one option somewhere in the tree.
     */
    private static boolean hasAnyOptions(Options options) {
        if (options.getOptions().size() > 0) {
            return true;
        }
        for (Options child : options.getChildOptions().values()) {
            if (hasAnyOptions(child)) {
                return true;
            }
        }
        return false;
    }

    public static class Result {
        public final Object button;
        public final boolean applyToAll;

        public Result(Object button, boolean applyToAll) {
            this.button = button;
            this.applyToAll = applyToAll;
        }
    }

    /**
     * The check box is read after showDialog returns, so applyToAll reflects the user's choice
     * only for a modal dialog.
     */
    public static Result showApplyToAllDialog(DialogOptions options, String message) {
        JCheckBox applyToAll = new JCheckBox("Apply to all");
        Object button = showDialog(options, message, applyToAll);
        return new Result(button, applyToAll.isSelected());
    }

    /**
     * rememberNotShow=true replays the remembered choice: the stored button text is matched
     * against this dialog's buttons. If the text matches none of them, the dialog is shown again.
     * rememberNotShow=false treats any stored value as "don't show" and returns null. The stored
     * value is always the button text from getButtonText2, never the object.
     */
    private static Object showDialogWithRememberedPreference(final boolean rememberNotShow, DialogOptions options, Object message, String preferenceKey, final String checkboxText) {
        String result = preferences.get(preferenceKey, null);
        if (result != null) {
            if (!rememberNotShow) {
                return null;
            }
            for (Object action : options.buttons) {
                if (getButtonText2(action).equals(result)) {
                    return action;
                }
            }
        }

        final AtomicBoolean dontShowAgain = new AtomicBoolean(false);
        final AtomicReference result2 = new AtomicReference();
        final DialogOptions options2 = options;
        final Object message2 = message;
        Runnable r = new Runnable() {
            public void run() {
                JCheckBox dontShowAgainCheckBox = new JCheckBox(checkboxText);
                dontShowAgainCheckBox.setToolTipText("<html>Don't show this dialog again.<br> To bring the dialog back use \"Reset questions that have remembered my preference\" in Tools -> Preferences.</html>");
                result2.set(showDialogCore(options2, message2, dontShowAgainCheckBox));
                boolean chosenCancelButton;
                // Choosing Cancel never stores a preference, so a cancelled action is not replayed
                // later. The two modes detect Cancel differently: by case-insensitive comparison
                // with the text "Cancel", or by equality with the options' cancel button.
                // Single-button dialogs always honour the check box.
                if (options2.buttons.length > 1) {
                    if (rememberNotShow) {
                        chosenCancelButton = result2.get().toString().equalsIgnoreCase(CANCEL.toString());
                    } else {
                        chosenCancelButton = result2.get().equals(options2.getCancelButton());
                    }
                } else {
                    chosenCancelButton = false;
                }
                if (!chosenCancelButton) {
                    dontShowAgain.set(dontShowAgainCheckBox.isSelected());
                }
            }
        };
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            try {
                if (options.isModal()) {
                    SwingUtilities.invokeAndWait(r);
                } else {
                    SwingUtilities.invokeLater(r);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        if (dontShowAgain.get()) {
            preferences.put(preferenceKey, getButtonText2(result2.get()));
        }
        return result2.get();
    }

    /**
     * Resets a dialog's preferences.
     *
     * @param preferenceKey the key that was used to identify the preferences.
     */
    public static void resetDialogPreference(String preferenceKey) {
        preferences.remove(preferenceKey);
    }

    /**
     * Resets all dialog preferences.
     */
    public static void resetAllDialogPreferences() {
        try {
            preferences.clear();
        } catch (BackingStoreException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Show a simple dialog with a String message
     *
     * @param options options for the dialog
     * @param message the message for the dialog
     * @return the button pressed
     */
    public static Object showDialog(DialogOptions options, String message) {
        return showDialogCore(options, message, null);
    }

    /**
     * Show a simple dialog with a Component message
     *
     * @param options options for the dialog
     * @param message the message for the dialog
     * @return the button pressed
     */
    public static Object showDialog(DialogOptions options, Component message) {
        return showDialogCore(options, message, null);
    }

    public static Object showDialog(DialogOptions options, String message, JComponent checkBox) {
        return showDialogCore(options, message, checkBox);
    }

    public static Object showDialog(DialogOptions options, Component message, JComponent checkBox) {
        return showDialogCore(options, message, checkBox);
    }

    /**
     * A String button always closes the dialog. A DialogAction closes it only when performed()
     * returns true.
     */
    private static boolean performButtonAction(Object action, GDialog dialog) {
        if (action instanceof String) {
            return true;
        } else if (action instanceof DialogAction) {
            return ((DialogAction) action).performed(dialog);
        } else {
            throw new IllegalArgumentException("buttons must be String or Dialogs.Action");
        }
    }

    /**
     * This text is both the button label and the value stored for remembered preferences.
     */
    private static String getButtonText2(Object action) {
        if (action instanceof String) {
            return (String) action;
        } else if (action instanceof DialogAction) {
            return ((DialogAction) action).name;
        } else {
            throw new IllegalArgumentException("buttons must be String or Dialogs.Action");
        }
    }

    /**
     * -1 means the button has no keyboard shortcut.
     */
    private static int getButtonKeyCode(Object action) {
        if (action instanceof String) {
            return -1;
        } else if (action instanceof DialogAction) {
            return ((DialogAction) action).getKeyCode();
        } else {
            throw new IllegalArgumentException("buttons must be String or Dialogs.Action");
        }
    }

    /**
     * A null message becomes an empty label, which is how showMoreOptionsDialogCore handles a
     * missing advanced part.
     */
    private static Component toMessageComponent(Object message, DialogOptions options) {
        if (message instanceof Component) {
            return (Component) message;
        } else if (message instanceof String) {
            final String stringMessage = (String) message;
            return createTextComponentForDialog(stringMessage, true, options);
        } else if (message == null) {
            return new JLabel();
        } else {
            throw new IllegalArgumentException("message must be String or Component");
        }
    }

    /**
     * Shows a simple dialog with a message and an OK and Cancel button.
     * <p/>
     * Use the following method instead: <code>showDialog(new DialogOptions(OK_CANCEL, title, owner, DialogIcon.QUESTION), message).equals(OK)</code>
     *
     * @param message the message for the dialog. If this is a String then basic html markup such as bold, italic and hyperlinks should work.
     * @param title   the title for the dialog
     * @param owner   an optional component that owns the dialog
     * @return whether the OK button was pressed
     */
    public static boolean showOkCancelDialog(String message, String title, Component owner) {
        return showDialog(new DialogOptions(OK_CANCEL, title, owner, DialogIcon.QUESTION), message).equals(OK);
    }

    /**
     * Shows a simple dialog with a message and an OK and Cancel button.
     * <p/>
     * Use the following method instead: <code>showDialog(new DialogOptions(OK_CANCEL, title, owner, DialogIcon.QUESTION), message).equals(OK)</code>
     *
     * @param message the message for the dialog.
     * @param title   the title for the dialog
     * @param owner   an optional component that owns the dialog
     * @return whether the OK button was pressed
     */
    public static boolean showOkCancelDialog(Component message, String title, Component owner) {
        return showDialog(new DialogOptions(OK_CANCEL, title, owner, DialogIcon.QUESTION), message).equals(OK);
    }

    /**
     * Shows a simple dialog with a message and an OK and Cancel button.
     * <p/>
     * Use the following method instead: <code>showDialog(new DialogOptions(OK_CANCEL, title, owner, icon), message).equals(OK)</code>
     *
     * @param message the message for the dialog. If this is a String then basic html markup such as bold, italic and hyperlinks should work.
     * @param title   the title for the dialog
     * @param owner   the component that owns the dialog
     * @return whether the OK button was pressed
     */
    public static boolean showOkCancelDialog(String message, String title, Component owner, DialogIcon icon) {
        return showDialog(new DialogOptions(OK_CANCEL, title, owner, icon), message).equals(OK);
    }

    /**
     * Shows a simple dialog with a message and an OK and Cancel button.
     * <p/>
     * Use the following method instead: <code>showDialog(new DialogOptions(OK_CANCEL, title, owner, icon), message).equals(OK)</code>
     *
     * @param message the message for the dialog.
     * @param title   the title for the dialog
     * @param owner   the component that owns the dialog
     * @return whether the OK button was pressed
     */
    public static boolean showOkCancelDialog(Component message, String title, Component owner, DialogIcon icon) {
        return showDialog(new DialogOptions(OK_CANCEL, title, owner, icon), message).equals(OK);
    }

    /**
     * Shows a simple dialog with a message and a Continue and Cancel button.
     *
     * @param message the message for the dialog. If this is a String then basic html markup such as bold, italic and hyperlinks should work.
     * @param title   the title for the dialog
     * @param owner   the component that owns the dialog. May be <code>null</code>
     * @param icon    icon to show the user
     * @return whether the Continue button was pressed
     */
    public static boolean showContinueCancelDialog(String message, String title, Component owner, DialogIcon icon) {
        return showDialog(new DialogOptions(CONTINUE_CANCEL, title, owner, icon), message).equals(CONTINUE);
    }

    /**
     * Shows a dialog with a message, a Continue and Cancel button and a "Don't show this again" check box. Once the
     * user has continued with the check box ticked, later calls with the same preference key continue without showing it.
     *
     * @param message       the message for the dialog. If this is a String then basic html markup such as bold, italic and hyperlinks should work.
     * @param title         the title for the dialog
     * @param owner         the component that owns the dialog. May be <code>null</code>
     * @param icon          icon to show the user
     * @param preferenceKey used to identify the preference to remember.
     * @return whether the Continue button was pressed, or true if the dialog was not shown.
     */
    public static boolean showContinueCancelDialogWithDontShowAgain(String message, String title, Component owner, DialogIcon icon, String preferenceKey) {
        Object result = showDialogWithDontShowAgain(new DialogOptions(CONTINUE_CANCEL, title, owner, icon), message, preferenceKey, "Don't show this again");
        return result == null || result.equals(CONTINUE);
    }

    /**
     * Shows a simple dialog with a message and an Yes and No button.
     * <p/>
     * Use the following method instead: <code>showDialog(new DialogOptions(YES_NO, title, owner, icon), message).equals(YES)</code>
     *
     * @param message the message for the dialog. If this is a String then basic html markup such as bold, italic and hyperlinks should work.
     * @param title   the title for the dialog
     * @param owner   the component that owns the dialog
     * @param icon    icon to show the user
     * @return whether the YES button was pressed
     */
    public static boolean showYesNoDialog(String message, String title, Component owner, DialogIcon icon) {
        return showDialog(new DialogOptions(YES_NO, title, owner, icon), message).equals(YES);
    }

    /**
     * Shows a simple dialog with a message and an Yes and No button.
     * <p/>
     * Use the following method instead: <code>showDialog(new DialogOptions(YES_NO, title, owner, icon), message).equals(YES)</code>
     *
     * @param message the message for the dialog.
     * @param title   the title for the dialog
     * @param owner   the component that owns the dialog
     * @param icon    icon to show the user
     * @return whether the YES button was pressed
     */
    public static boolean showYesNoDialog(Component message, String title, Component owner, DialogIcon icon) {
        return showDialog(new DialogOptions(YES_NO, title, owner, icon), message).equals(YES);
    }

    /**
     * DO_NOTHING_ON_CLOSE routes the window control and Escape through handleCloseRequest, which
     * can veto the close. The parent from findDialogParent is treated as a Dialog whenever it is
     * not a Frame.
     */
    private static OptionsDialog createOptionsDialog(DialogOptions options) {
        Window parent = findDialogParent(options.owner, options);
        final OptionsDialog dialog;
        if (parent instanceof Frame) {
            dialog = new OptionsDialog((Frame) parent, options);
        } else {
            dialog = new OptionsDialog((Dialog) parent, options);
        }
        dialog.setGlassPane(new DebugGlassPane(dialog));
        addIconPanel(dialog, options);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeDialog");
        dialog.getRootPane().getActionMap().put("closeDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                handleCloseRequest(options, dialog);
            }
        });
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                handleCloseRequest(options, dialog);
            }

            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
                // Runs after disposal so the Windows pop-up menu listener releases this dialog's
                // root pane.
                clearWindowsMnemonicListener();
            }
        });
        dialog.setModal(options.isModal());
        return dialog;
    }


    /**
     * Clears the root pane reference held by the Windows look and feel's popup menu mnemonic listener.
     */
    private static void clearWindowsMnemonicListener() {
        if (!SystemUtilities.isWindows()) {
            return;
        }
        try {
            Class windowsPopupMenuUiClass = Class.forName("com.sun.java.swing.plaf.windows.WindowsPopupMenuUI");
            Field mnemonicListenerField = windowsPopupMenuUiClass.getDeclaredField("mnemonicListener");
            mnemonicListenerField.setAccessible(true);
            Object mnemonicListener = mnemonicListenerField.get(null);
            if (mnemonicListener == null) {
                return;
            }

            Field holdRepaintRootField = mnemonicListener.getClass().getDeclaredField("repaintRoot");
            holdRepaintRootField.setAccessible(true);
            holdRepaintRootField.set(mnemonicListener, null);
        } catch (ClassNotFoundException e) {
            assert false;
        } catch (IllegalAccessException e) {
            assert false;
        } catch (NoSuchFieldException e) {
            assert false;
        }
    }

    /**
     * Debug aid: Shift+Alt+F5 shows outlines of every component in the content pane. Holding Alt
     * while moving the mouse labels the components under the pointer with their class and layout
     * names. A click hides it again.
     */
    private static final class DebugGlassPane extends JComponent {
        private JDialog dialog;
        private boolean paintClasses = false;

        public DebugGlassPane(JDialog dialog) {
            this.dialog = dialog;

            setOpaque(false);
            setVisible(false);

            addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseMoved(java.awt.event.MouseEvent e) {
                    paintClasses = e.isAltDown();
                    repaint();
                }
            });

            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    setVisible(false);
                }
            });
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Container cp = DebugGlassPane.this.dialog.getContentPane();
                    if (cp instanceof JComponent) {
                        JComponent component = (JComponent) cp;
                        component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "debugLayout");
                        component.getActionMap().put("debugLayout", new AbstractAction() {
                            public void actionPerformed(ActionEvent e) {
                                setVisible(true);
                            }
                        });
                    }
                }
            });
        }

        public void paint(Graphics g) {
            rPaint(dialog.getContentPane(), g);
        }

        private void rPaint(Component component, Graphics g) {
            // getLocationOnScreen throws for a component that is not showing, so hidden subtrees
            // are skipped.
            if (!component.isShowing()) {
                return;
            }
            // Positions are worked out from screen coordinates, so components at any nesting depth
            // map into the glass pane's coordinates.
            int x = component.getLocationOnScreen().x - getLocationOnScreen().x;
            int y = component.getLocationOnScreen().y - getLocationOnScreen().y;
            int width = component.getWidth();
            int height = component.getHeight();
            g.setColor(Color.blue.brighter());
            g.drawRect(x, y, width, height);
            // Every container enclosing the pointer matches too, so each nested level draws its
            // label at its own top-left corner.
            if (new Rectangle(component.getLocationOnScreen(), new Dimension(component.getWidth(), component.getHeight())).contains(MouseInfo.getPointerInfo().getLocation())) {
                if (paintClasses) {
                    String text = component.getClass().getSimpleName();
                    if (component instanceof Container) {
                        if (((Container) component).getLayout() != null) {
                            text = text + ":" + ((Container) component).getLayout().getClass().getSimpleName();
                        }
                    }
                    FontMetrics fontMetrics = g.getFontMetrics();
                    int textWidth = fontMetrics.stringWidth(text);
                    int textHeight = fontMetrics.getHeight();
                    int ascent = fontMetrics.getAscent();
                    g.setColor(Color.white);
                    g.fillRect(x, y, textWidth, textHeight);
                    g.drawRect(x, y, textWidth, textHeight);

                    g.setColor(Color.black);
                    g.drawString(text, x, y + ascent);
                }
            }
            if (component instanceof Container) {
                Container container = (Container) component;
                for (int i = 0; i < container.getComponentCount(); i++) {
                    rPaint(container.getComponent(i), g);
                }
            }
        }
    }

    /**
     * A close action takes precedence over the cancel button. A String cancel button closes
     * without any check. Either action returning false keeps the dialog open.
     */
    private static void handleCloseRequest(DialogOptions options, OptionsDialog dialog) {
        if (options.closeAction != null) {
            boolean shouldClose = options.closeAction.performed(dialog);
            if (!shouldClose) {
                return;
            }
        } else if (options.getCancelButton() instanceof DialogAction) {
            boolean shouldClose = ((DialogAction) options.getCancelButton()).performed(dialog);
            if (!shouldClose) {
                return;
            }
        }
        dialog.dispose();
    }

    public static void setDefaultDialogOwner(Window w) {
        defaultOwner = w;
    }

    /**
     * With no parent, the active window is used only if it is an AbstractFrame or a JDialog marked
     * allowAsParent. Otherwise the active window is recorded on the options so focus can return to
     * it after a modal dialog closes. A modal dialog is then owned by defaultOwner, if set, and a
     * non-modal one always by the shared JOptionPane root frame. A non-window component is
     * resolved by walking up its parents.
     */
    private static Window findDialogParent(Component parent, DialogOptions dialogOptions) {
        if (parent == null) {
            Window activeWindow = FocusManager.getCurrentManager().getActiveWindow();
            if (activeWindow instanceof AbstractFrame) {
                return activeWindow;
            }
            if (activeWindow instanceof JDialog) {
                if (((JDialog) activeWindow).getRootPane().getClientProperty("allowAsParent") != null) {
                    return activeWindow;
                }
            }
            if (activeWindow != null) {
                dialogOptions.setParentWindow(activeWindow);
            }
            if (dialogOptions.isModal()) {
                return defaultOwner == null ? JOptionPane.getRootFrame() : defaultOwner;
            } else {
                return JOptionPane.getRootFrame();
            }
        } else if (parent instanceof Frame || parent instanceof Dialog) {
            return (Window) parent;
        } else {
            return findDialogParent(parent.getParent(), dialogOptions);
        }
    }

    public static abstract class DialogAction {
        private final String name;
        private boolean enabled = true;
        private int keyCode = -1;
        private String tooltip;

        public DialogAction(String name) {
            this.name = name;
        }

        /**
         * Only the built-in constants pass a key code. Public subclasses always get -1.
         */
        private DialogAction(String name, int keyCode) {
            this.name = name;
            this.keyCode = keyCode;
        }

        public abstract boolean performed(GDialog dialog);

        /**
         * Equality and hash code use only the name, so a wrapped or newly made action named "OK"
         * still equals Dialogs.OK. This lets result.equals(OK) work after DialogOptions wraps
         * buttons. A String "OK" is never equal to a DialogAction.
         */
        public boolean equals(Object o) {
            if (o instanceof DialogAction) {
                return name.equals(((DialogAction) o).name);
            }
            return false;
        }

        /**
         * Listeners are notified on every call, even when the value does not change.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            for (SimpleListener listener : enabledListeners) {
                listener.objectChanged();
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        private int getKeyCode() {
            return keyCode;
        }

        public String getName() {
            return name;
        }

        /**
         * The tool tip shown on this action's button, or null for none.
         */
        public void setTooltip(String tooltip) {
            this.tooltip = tooltip;
        }

        public String getTooltip() {
            return tooltip;
        }

        public String toString() {
            return name;
        }

        public int hashCode() {
            return name.hashCode();
        }

        private final WeakReferenceList<SimpleListener> enabledListeners = new WeakReferenceList<SimpleListener>();

        private void addEnabledListener(SimpleListener listener) {
            enabledListeners.add(listener);
        }
    }

    public static final DialogAction OK = new DialogAction("OK") {
        public boolean performed(GDialog dialog) {
            return true;
        }
    };

    /**
     * Escape triggers Cancel, Y triggers Yes and N triggers No. OK has no key code (-1) and relies
     * on being the root pane's default button.
     */
    public static final DialogAction CANCEL = new DialogAction("Cancel", KeyEvent.VK_ESCAPE) {
        public boolean performed(GDialog dialog) {
            return true;
        }
    };

    public static final DialogAction YES = new DialogAction("Yes", KeyEvent.VK_Y) {
        public boolean performed(GDialog dialog) {
            return true;
        }
    };

    public static final DialogAction NO = new DialogAction("No", KeyEvent.VK_N) {
        public boolean performed(GDialog dialog) {
            return true;
        }
    };

    public static final DialogAction CONTINUE = new DialogAction("Continue") {
        public boolean performed(GDialog dialog) {
            return true;
        }
    };

    /**
     * In these arrays the first entry is the default and the last is the cancel button. In
     * OK_ONLY, OK plays both roles.
     */
    public static final DialogAction[] OK_ONLY = {OK};
    public static final DialogAction[] OK_CANCEL = {OK, CANCEL};
    public static final DialogAction[] YES_NO = {YES, NO};
    public static final DialogAction[] YES_NO_CANCEL = {YES, NO, CANCEL};
    public static final DialogAction[] CONTINUE_CANCEL = {CONTINUE, CANCEL};

    public static enum SaveChanges {
        SAVE("Save"),
        DONT_SAVE("Don't Save"),
        CANCEL("Cancel");

        private final String buttonText;

        SaveChanges(String buttonText) {
            this.buttonText = buttonText;
        }

        public String getButtonText() {
            return buttonText;
        }

        /**
         * Throws for any text that is not one of the three button labels.
         */
        private static SaveChanges fromButtonText(String buttonText) {
            for (SaveChanges value : SaveChanges.values()) {
                if (value.buttonText.equals(buttonText)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("\"" + buttonText + "\" is not a valid buttonText for SaveChanges");
        }
    }

    /**
     * Shows a dialog asking the user if they want to save their changes, don't save their changes, or cancel whatever
     * they are trying to do.
     * <p>
     * Note: either <code>String.equals</code> or <code>==</code> can be used to reliably compare the results with this method.
     * </p>
     *
     * @param message A message to tell the user what is happening (such as "You are about to exit the application.").
     * @param owner   The owner of the dialog. May be <code>null</code>
     * @return The result of the dialog
     */
    public static SaveChanges showSaveChangesDialog(String message, Component owner) {
        // Uses String buttons, so showDialog returns one of these texts. result + "" turns it back
        // into text for fromButtonText. Escape or window-close yields the "Cancel" text, and
        // headless mode yields "Save".
        DialogOptions options = new DialogOptions(new String[]{SaveChanges.SAVE.buttonText, SaveChanges.DONT_SAVE.buttonText, SaveChanges.CANCEL.buttonText}, "Save Changes?", owner, DialogIcon.QUESTION);
        String htmlToShow = "<html><b>Do you want to save changes?</b>";
        if (message != null && message.length() > 0) {
            htmlToShow += "<br><br>" + message;
        }
        htmlToShow += "</html>";
        return SaveChanges.fromButtonText(showDialog(options, htmlToShow) + "");
    }

    public static void showMessageDialog(String message, String title, Component owner, DialogIcon icon) {
        showDialog(new DialogOptions(OK_ONLY, title, owner, icon), message);
    }

    /**
     * Display a simple message dialog.
     * <p/>
     * An OK dialog will be shown to the user, with the title specified, with no owner component.
     * <p/>
     * Use the following method instead: <code>showDialog(new DialogOptions(OK_ONLY, title, null, DialogIcon.INFORMATION), message)</code>
     *
     * @param message in plain text or html (supported tags: <b>, <i>, <a>)
     * @param title   title for the dialog
     */
    public static void showMessageDialog(String message, String title) {
        showDialog(new DialogOptions(OK_ONLY, title, null, DialogIcon.INFORMATION), message);
    }

    /**
     * Display a simple message dialog with no title or owner.
     * <p/>
     * An OK dialog will be shown to the user, with no title and no owner.
     * <p/>
     * Use the following method instead: <code>showDialog(new DialogOptions(OK_ONLY, "", null, DialogIcon.INFORMATION), message)</code>
     *
     * @param message in plain text or html (supported tags: <b>, <i>, <a>)
     */
    public static void showMessageDialog(String message) {
        showMessageDialog(message, "", null, DialogIcon.INFORMATION);
    }

    public static JComponent createTextComponentForDialog(String message, boolean html, DialogOptions options) {
        Icon icon = getDialogIcon(options);
        // The minimum width never exceeds the maximum: maxWidth 570 gives 200, and maxWidth 150
        // gives 150.
        int minWidth = Math.min(200, options.maxWidth);
        return new DialogTextPane(icon, minWidth, 0, options.maxWidth, options.maxHeight, html, message);
    }

    /**
     * Returns the trimmed text on OK and null on Cancel.
     */
    public static String showTextFieldDialog(String labelText, String textFieldDefaultText, String title, Component owner) {
        JTextField textField = new GTextField(textFieldDefaultText);
        OptionsPanel panel = new OptionsPanel(false, false);
        panel.addSpanningComponent(new GLabel(labelText, SwingConstants.LEFT));
        panel.addSpanningComponent(textField);
        if (showOkCancelDialog(panel, title, owner, DialogIcon.NO_ICON)) {
            return textField.getText().trim();
        }
        return null;
    }

    /**
     * comboBoxDefaultValue must be one of comboValues. The result is null on Cancel.
     */
    public static String showComboBoxDialog(String labelText, String[] comboValues, String comboBoxDefaultValue, String title, Component owner) {
        final GComboBox comboBox = new GComboBox(comboValues);
        if (!Arrays.asList(comboValues).contains(comboBoxDefaultValue)) {
            throw new IllegalArgumentException("defaultValue is not one of the values in the combo-box");
        }
        comboBox.setSelectedItem(comboBoxDefaultValue);
        OptionsPanel dialogPanel = new OptionsPanel(false, false);
        dialogPanel.addSpanningComponent(new GLabel(labelText, SwingConstants.LEFT));
        dialogPanel.addSpanningComponent(comboBox, false, GridBagConstraints.WEST);
        if (showOkCancelDialog(dialogPanel, title, owner)) {
            return (String) comboBox.getSelectedItem();
        }
        return null;
    }

    /**
     * The extra components are stacked vertically below the message, with a 10-pixel gap.
     */
    public static boolean showInputDialog(String message, String title, Component owner, JComponent... components) {
        GPanel inputPanel = new GPanel();
        DialogOptions options = new DialogOptions(OK_CANCEL, title, owner, DialogIcon.QUESTION);
        inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.Y_AXIS));
        JComponent messageComponent = createTextComponentForDialog(message, true, options);

        for (JComponent component : components) {
            inputPanel.add(component);
        }
        GPanel messagePanel = new GPanel(new BorderLayout(0, 10));
        messagePanel.add(messageComponent, BorderLayout.CENTER);
        messagePanel.add(inputPanel, BorderLayout.SOUTH);

        Object result = showDialog(options, messagePanel);

        return result.equals(OK);
    }

    /**
     * Defaults: a 570x600 maximum, modal, the first button as default, the last as cancel, and no
     * close action.
     */
    public static class DialogOptions {
        private final Component owner;
        private final Object[] buttons;
        private final String title;
        private final DialogIcon icon;
        private int maxWidth = 570;
        private int maxHeight = 600;
        private Object cancelButton = null;
        private Object defaultButton = null;
        private boolean allowAsParent = false;
        private boolean modal = true;
        private Icon customIcon;
        private String moreOptionsText = "More Options";
        private String fewerOptionsText = "Fewer Options";
        private boolean advancedOptionsInitiallyVisible = false;
        private DialogAction closeAction;
        private Window parentWindow;

        /**
         * Reuse an existing DialogOptions
         *
         * @param options options to be reused
         */
        public DialogOptions(DialogOptions options) {
            this(options, null, null);
        }

        /**
         * Reuse an existing DialogOptions but allow executing a callback around its default and cancel buttons.
         *
         * @param options general options
         * @param okCheck callback to conditionally allow performing the default button's action. May be <code>null</code>.
         * @param cancelCheck callback to conditionally allow performing the cancel button's action. May be <code>null</code>.
         */
        public DialogOptions(DialogOptions options, final DialogAction okCheck, final DialogAction cancelCheck) {
            owner = options.owner;
            title = options.title;
            icon = options.icon;
            maxWidth = options.maxWidth;
            maxHeight = options.maxHeight;
            allowAsParent = options.allowAsParent;
            modal = options.modal;
            moreOptionsText = options.moreOptionsText;
            fewerOptionsText = options.fewerOptionsText;
            advancedOptionsInitiallyVisible = options.advancedOptionsInitiallyVisible;
            customIcon = options.customIcon;
            cancelButton = options.cancelButton;
            defaultButton = options.defaultButton;

            buttons = new Object[options.buttons.length];
            System.arraycopy(options.buttons, 0, buttons, 0, options.buttons.length);

            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i].equals(options.getDefaultButton()) && okCheck != null) {
                    DialogAction okAction = wrapButton(buttons[i], okCheck);
                    buttons[i] = okAction;
                    defaultButton = okAction;
                } else if (buttons[i].equals(options.getCancelButton()) && cancelCheck != null) {
                    DialogAction cancelAction = wrapButton(buttons[i], cancelCheck);
                    buttons[i] = cancelAction;
                    cancelButton = cancelAction;
                }
            }

        }

        /**
         * A String button becomes a DialogAction with the same name, so its label and the
         * remembered-preference text stay the same. The value reported as the result, however, is
         * now this DialogAction and not the original String. For an existing DialogAction, its own
         * performed() runs first. The check runs only if that returns true, because &&
         * short-circuits.
         */
        private DialogAction wrapButton(Object button, final DialogAction action) {
            if (button instanceof String) {
                return new DialogAction((String) button) {
                    @Override
                    public boolean performed(GDialog dialog) {
                        return action.performed(dialog);
                    }
                };
            } else if (button instanceof DialogAction) {
                final DialogAction existingAction = (DialogAction) button;
                return new DialogActionWrapper(existingAction) {
                    @Override
                    public boolean performed(GDialog dialog) {
                        return existingAction.performed(dialog) && action.performed(dialog);
                    }
                };
            } else {
                throw new IllegalArgumentException("Was expecting a String or a DialogAciton, but got " + button.getClass().getName());
            }
        }

        private abstract static class DialogActionWrapper extends DialogAction {
            /**
             * Kept in a field so the listener stays reachable as long as this wrapper does; the
             * wrapped action holds its listeners in a WeakReferenceList.
             */
            private SimpleListener enabledListener;

            protected DialogActionWrapper(final DialogAction actionToWrap) {
                super(actionToWrap.getName());
                setTooltip(actionToWrap.getTooltip());
                enabledListener = new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        DialogActionWrapper.this.setEnabled(actionToWrap.isEnabled());
                    }
                };
                actionToWrap.addEnabledListener(enabledListener);
                // Copies the wrapped action's current enabled state right away, since the listener
                // only fires on later changes.
                enabledListener.objectChanged();
            }
        }

        private void setParentWindow(Window parentWindow) {
            this.parentWindow = parentWindow;
        }

        private Window getParentWindow() {
            return parentWindow;
        }

        public DialogOptions(String[] buttons, String title) {
            this(buttons, title, null);
        }

        public DialogOptions(DialogAction[] buttons, String title) {
            this(buttons, title, null);
        }

        public DialogOptions(String[] buttons, String title, Component owner) {
            this(buttons, title, owner, DialogIcon.NO_ICON);
        }

        public DialogOptions(DialogAction[] buttons, String title, Component owner) {
            this(buttons, title, owner, DialogIcon.NO_ICON);
        }

        public DialogOptions(String[] buttons, String title, Component owner, DialogIcon dialogIcon) {
            if (dialogIcon == null) {
                throw new IllegalArgumentException("dialogIcon may not be null");
            }
            if (buttons == null) {
                throw new IllegalArgumentException("buttons may not be null");
            }
            this.owner = owner;
            this.icon = dialogIcon;
            this.buttons = buttons;
            this.title = title;
            initDefaultAndCancelButtons(buttons);
        }

        public DialogOptions(DialogAction[] buttons, String title, Component owner, DialogIcon dialogIcon) {
            if (dialogIcon == null) {
                throw new IllegalArgumentException("dialogIcon may not be null");
            }
            if (buttons == null) {
                throw new IllegalArgumentException("buttons may not be null");
            }
            this.owner = owner;
            this.icon = dialogIcon;
            this.buttons = buttons;
            this.title = title;
            initDefaultAndCancelButtons(buttons);
        }

        /**
         * buttons[0] becomes the default and the last entry the cancel button. With one button
         * they are the same object. An empty array throws ArrayIndexOutOfBoundsException.
         */
        private void initDefaultAndCancelButtons(Object[] buttons) {
            defaultButton = buttons[0];
            cancelButton = buttons[buttons.length - 1];
        }

        public void setMoreOptionsButtonText(String moreOptionsText, String fewerOptionsText) {
            this.moreOptionsText = moreOptionsText;
            this.fewerOptionsText = fewerOptionsText;
        }

        public Dimension getMaxDimensions() {
            return new Dimension(maxWidth, maxHeight);
        }

        public String getTitle() {
            return title;
        }

        public void setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
        }

        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }

        /**
         * Identity test: an equal but different String or action is rejected. After the copy
         * constructor has wrapped a button, only the wrapped instance passes.
         */
        private void checkIsButton(Object button) {
            for (Object b : buttons) {
                if (b == button) {
                    return;
                }
            }
            throw new IllegalArgumentException("Button " + button + " must be one of the buttons passed to the DialogOptions constructor");
        }

        public Object getCancelButton() {
            return cancelButton;
        }

        public void setCancelButton(String cancelButton) {
            checkIsButton(cancelButton);
            this.cancelButton = cancelButton;
        }

        public void setCloseAction(DialogAction closeAction) {
            this.closeAction = closeAction;
        }

        public void setCancelButton(DialogAction cancelButton) {
            checkIsButton(cancelButton);
            this.cancelButton = cancelButton;
        }

        public Object getDefaultButton() {
            return defaultButton;
        }

        public void setDefaultButton(String defaultButton) {
            checkIsButton(defaultButton);
            this.defaultButton = defaultButton;
        }

        public void setDefaultButton(DialogAction defaultButton) {
            checkIsButton(defaultButton);
            this.defaultButton = defaultButton;
        }

        public boolean isModal() {
            return modal;
        }

        /**
         * Sets weather the dialog modal, must be called before the dialog is shown or will not take effect
         *
         * @param modal if the dialog should be modal or not
         */
        public void setModal(boolean modal) {
            this.modal = modal;
        }

        public Icon getCustomIcon() {
            return customIcon;
        }

        public void setCustomIcon(Icon customIcon) {
            this.customIcon = customIcon;
        }

        public void setAdvancedOptionsInitiallyVisible(boolean advancedOptionsInitiallyVisible) {
            this.advancedOptionsInitiallyVisible = advancedOptionsInitiallyVisible;
        }

        /**
         * Marks created dialogs as usable owners when later dialogs are opened without an explicit
         * parent. This is ignored while tests run.
         */
        public void setAllowAsOwnerOfOtherDialogs(boolean allowAsOwnerOfOtherDialogs) {
            allowAsParent = allowAsOwnerOfOtherDialogs;
        }
    }

    /**
     * The names are UIManager keys for the look and feel's standard icons. NO_ICON yields null.
     */
    public static enum DialogIcon {
        WARNING("OptionPane.warningIcon"),
        ERROR("OptionPane.errorIcon"),
        QUESTION("OptionPane.questionIcon"),
        INFORMATION("OptionPane.informationIcon"),
        NO_ICON(null);

        private final String systemIconName;

        DialogIcon(String systemIconName) {
            this.systemIconName = systemIconName;
        }

        public Icon getIcon() {
            if (systemIconName == null) {
                return null;
            }
            return UIManager.getIcon(systemIconName);
        }
    }

    /**
     * A custom icon overrides the DialogIcon.
     */
    private static Icon getDialogIcon(DialogOptions dialogOptions) {
        if (dialogOptions.getCustomIcon() != null) {
            return dialogOptions.getCustomIcon();
        }
        return dialogOptions.icon.getIcon();
    }

    private static void addIconPanel(JDialog dialog, DialogOptions dialogOptions) {
        Icon icon = getDialogIcon(dialogOptions);
        GPanel iconPanel = new GPanel();
        iconPanel.setOpaque(true);
        if (icon == null) {
            iconPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
            return;
        }
        JLabel label = new GLabel(icon);
        label.setOpaque(true);
        iconPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        iconPanel.add(label);

        dialog.getContentPane().add(iconPanel, BorderLayout.WEST);
    }

    /**
     * In headless mode no dialog is created and the default button is returned, as if the user
     * accepted. Single-button dialogs without a warning or error icon are logged at info level.
     * Anything else is logged as a warning, because a choice was skipped.
     */
    private static Object showDialogCore(DialogOptions options, Object message, final JComponent checkBox) {
        if (Geneious.isHeadless()) {
            if (options.buttons.length == 1 && options.icon != DialogIcon.WARNING && options.icon != DialogIcon.ERROR) {
                logger.info("Message dialog suppressed: " + message);
            } else {
                logger.warning("Input dialog suppressed: " + message);
            }
            return options.getDefaultButton();
        }
        final AtomicReference<Object> result = new AtomicReference<Object>(CANCEL);
        final DialogOptions finalOptions = options;
        final Object finalMessage = message;
        Runnable r = new Runnable() {

            public void run() {
                final OptionsDialog dialog = createOptionsDialog(finalOptions);
                if (finalOptions.allowAsParent && !TestGeneious.isRunningTest()) {
                    dialog.getRootPane().putClientProperty("allowAsParent", "true");
                }
                JPanel optionsPanel = new JPanel();
                optionsPanel.setOpaque(true);
                optionsPanel.setLayout(new BorderLayout(0, 2));
                optionsPanel.setBorder(new EmptyBorder(5, 5, 0, 5));
                optionsPanel.add(toMessageComponent(finalMessage, finalOptions), BorderLayout.CENTER);
                // Only the buttons between the default and the cancel button become extra actions.
                // remove() uses equals, so only the first equal entry is removed for each.
                List<Object> buttons = new ArrayList<Object>(Arrays.asList(finalOptions.buttons));
                buttons.remove(finalOptions.buttons[0]);
                buttons.remove(finalOptions.getCancelButton());
                List<Action> actions = new ArrayList<Action>();
                for (final Object button : buttons) {
                    actions.add(new ActionWrapper(button) {
                        public void actionPerformed(ActionEvent e) {
                            if (TestGeneious.isRunningTest()) {
                                System.out.println("Dialog response 1 = " + button);
                            }
                            if (performButtonAction(button, dialog)) {
                                result.set(button);
                                dialog.dispose();
                            }
                        }
                    });
                }
                Action defaultOption = new ActionWrapper(finalOptions.buttons[0]) {
                    public void actionPerformed(ActionEvent e) {
                        if (TestGeneious.isRunningTest()) {
                            System.out.println("Dialog response 2 = " + finalOptions.buttons[0]);
                        }
                        if (performButtonAction(finalOptions.buttons[0], dialog)) {
                            result.set(finalOptions.buttons[0]);
                            dialog.dispose();
                        }
                    }
                };
                Action cancel = null;
                // With a single button, that button is both default and cancel, so no separate
                // cancel button is created. Escape and window-close still report it through the
                // close path.
                if (finalOptions.buttons[0] != finalOptions.getCancelButton()) {
                    cancel = new AbstractAction(getButtonText2(finalOptions.getCancelButton())) {
                        public void actionPerformed(ActionEvent e) {
                            if (TestGeneious.isRunningTest()) {
                                System.out.println("Dialog response 3 = " + finalOptions.getCancelButton());
                            }
                            if (performButtonAction(finalOptions.getCancelButton(), dialog)) {
                                result.set(finalOptions.getCancelButton());
                                dialog.dispose();
                            }
                        }
                    };
                }
                final DialogButtonPanel buttonsPanel = new DialogButtonPanel(defaultOption, getButtonKeyCode(finalOptions.buttons[0]), cancel, cancel == null ? -1 : getButtonKeyCode(finalOptions.getCancelButton()), actions.toArray(new Action[actions.size()]));
                if (checkBox != null) {
                    JPanel holderPanel = new GPanel(new BorderLayout(5, 0));
                    holderPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
                    holderPanel.add(buttonsPanel, BorderLayout.CENTER);
                    holderPanel.add(checkBox, BorderLayout.WEST);
                    optionsPanel.add(holderPanel, BorderLayout.SOUTH);
                    MoreOptionsButton button = findMoreOptionsButton(checkBox);
                    if (button != null) {
                        dialog.setMoreLessOptionsButton(button);
                    }
                } else {
                    optionsPanel.add(buttonsPanel, BorderLayout.SOUTH);
                }


                JButton defaultInputRootButton = null;
                for (GButton button : buttonsPanel.getAllButtons()) {
                    // The default button is found by matching labels against toString(), which is
                    // the name for a DialogAction. If no label matches, there is no default and
                    // the dialog is not shown.
                    if (button.getText().equals(finalOptions.getDefaultButton().toString())) {
                        defaultInputRootButton = button;
                    }
                }
                if (defaultInputRootButton == null) {
                    throw new RuntimeException("no default button");
                }

                // Closing by the window control or Escape never overwrites result. The caller
                // therefore gets the cancel button, or the close action when one is set. A button
                // press replaces this value before dispose.
                result.set(finalOptions.getCancelButton());
                if (finalOptions.closeAction != null) {
                    result.set(finalOptions.closeAction);
                }
                dialog.getRootPane().setDefaultButton(defaultInputRootButton);
                dialog.getContentPane().add(optionsPanel, BorderLayout.CENTER);
                // Packs again once queued events have run, so sizes that settle after the first
                // layout pass are picked up.
                dialog.pack();
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        dialog.pack();
                    }
                });
                dialog.setLocationRelativeTo(dialog.getOwner());
                dialog.setResizable(true);
                // An editable text field takes focus and has its text selected, so typing replaces
                // the preset value. Otherwise a button gets focus.
                JTextComponent textComponent = findFirstTextComponent(optionsPanel);
                if (textComponent != null && textComponent.isEditable()) {
                    textComponent.requestFocusInWindow();
                    textComponent.selectAll();
                } else {
                    if (SystemUtilities.isMac()) {
                        // On Mac the affirmative button gets the focus instead of the default button.
                        buttonsPanel.getAffirmativeButton().requestFocusInWindow();
                    } else {
                        defaultInputRootButton.requestFocusInWindow();
                    }
                }

                if (TestGeneious.isRunningTest()) {
                    System.out.println("create dialog with parent=" + dialog.getParent() + " title=" + finalOptions.getTitle() + " message=" + finalMessage);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dialog.requestFocusInWindow();
                        }
                    });

                }
                // Registered before setVisible, because setVisible blocks for a modal dialog until
                // it closes, so registering afterwards would be too late.
                if (dialog.isModal()) {
                    setCurrentModalDialog(dialog);
                }
                dialog.setVisible(true);
                // Returns focus to the active window that findDialogParent recorded when it could
                // not be used as owner.
                if (dialog.isModal() && finalOptions.getParentWindow() != null) {
                    finalOptions.getParentWindow().requestFocus();
                }
            }
        };
        // A modal dialog blocks here until it closes, so result.get() below holds the user's
        // choice. A non-modal dialog returns at once with the cancel button or close action from
        // the block above. Off the dispatch thread, it returns the initial CANCEL, because
        // invokeLater has not run yet.
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            try {
                if (options.isModal()) {
                    SwingUtilities.invokeAndWait(r);
                } else {
                    SwingUtilities.invokeLater(r);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        return result.get();
    }

    /**
     * Depth-first search, so a More Options button nested anywhere inside the check-box component
     * is wired to the dialog.
     */
    private static MoreOptionsButton findMoreOptionsButton(JComponent component) {
        if (component instanceof MoreOptionsButton) {
            return (MoreOptionsButton) component;
        } else {
            for (Component c : component.getComponents()) {
                if (c instanceof JComponent) {
                    MoreOptionsButton button = findMoreOptionsButton((JComponent) c);
                    if (button != null) {
                        return button;
                    }
                }
            }
        }
        return null;
    }

    /**
     * volatile because getCurrentModalDialog may be called from any thread, while writes happen on
     * the dispatch thread.
     */
    private static volatile Dialog currentModalDialog = null;

    /**
     * Will return the current active modal dialog, or <code>null</code> if there is no active modal dialog.
     * <p>
     * Use with caution, as in general having more than one active modal dialog is probably poor UI design and so code
     * calling this method may not have full control over the dialog.
     *
     * @return the current active modal dialog or <code>null</code> if there is none
     */
    public static Dialog getCurrentModalDialog() {
        return currentModalDialog;
    }

    /**
     * Set the current modal dialog.
     *
     * @param dialog the current modal dialog.
     * @see #getCurrentModalDialog()
     * @throws IllegalArgumentException if a non-modal dialog is passed in
     */
    public static void setCurrentModalDialog(final Dialog dialog) {
        // Passing null clears the current modal dialog.
        if (dialog != null && !dialog.isModal()) {
            throw new IllegalArgumentException("Cannot pass a non-modal dialog to setCurrentModalDialog: " + dialog);
        }
        currentModalDialog = dialog;

        // The listener removes itself and clears the field only if it still refers to this dialog,
        // so a modal dialog registered later is not unset.
        if (dialog != null) {
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    dialog.removeWindowListener(this);
                    if (dialog == currentModalDialog) {
                        currentModalDialog = null;
                    }
                }
            });
        }
    }

    /**
     * Returns the text component closest to the top of the root pane; on equal Y the first one
     * found wins. Hidden containers are not searched. A nested result is compared using its
     * container's position, not its own.
     */
    private static JTextComponent findFirstTextComponent(Container comp) {
        JTextComponent result = null;
        for (Component component : comp.getComponents()) {
            if (component instanceof JTextComponent && (result == null || GuiUtilities.getLocationRelativeToRootPane(
                    (JTextComponent) result).getY() > GuiUtilities.getLocationRelativeToRootPane(component).getY())) {
                result = (JTextComponent) component;
                continue;
            }
            if (component instanceof Container) {
                if (!component.isVisible()) {
                    continue;
                }
                JTextComponent subResult = findFirstTextComponent((Container) component);
                if (subResult != null && (result == null || GuiUtilities.getLocationRelativeToRootPane(result).getY() > GuiUtilities.getLocationRelativeToRootPane(component).getY())) {
                    result = subResult;
                }
            }
        }
        return result;
    }

    public static Object showMoreOptionsDialog(DialogOptions dialogOptions, String topMessage, String advancedMessage) {
        return showMoreOptionsDialogCore(dialogOptions, topMessage, advancedMessage, true, null, null);
    }

    public static Object showMoreOptionsDialog(DialogOptions dialogOptions, Component topMessage, Component advancedMessage) {
        return showMoreOptionsDialogCore(dialogOptions, topMessage, advancedMessage, true, null, null);
    }

    /**
     * Builds the dialog with a collapsible lower part: the bottom component starts hidden unless
     * advancedOptionsInitiallyVisible is set, and the More/Fewer Options toggle shows or hides it.
     * The toggle is visible only when showButton is true and an advanced message exists. showLess
     * goes on the west of the button row and rightComponent on the east. Off the dispatch thread,
     * the modal flag decides between invokeAndWait and invokeLater, as in showDialogCore.
     */
    private static Object showMoreOptionsDialogCore(final DialogOptions dialogOptions, final Object topMessage, final Object advancedMessage,
                                                    final boolean showButton, final JComponent showLess, final JComponent rightComponent) {

        final AtomicReference<Object> optionSelected = new AtomicReference<Object>(null);
        final boolean advancedOptionsVisibleInitially = dialogOptions.advancedOptionsInitiallyVisible;
        Runnable r = new Runnable() {
            public void run() {
                Component top = toMessageComponent(topMessage, dialogOptions);

                boolean hasAdvancedMessage = advancedMessage != null;
                final Component bottomComponent = toMessageComponent(advancedMessage, dialogOptions);
                Component component;
                if (hasAdvancedMessage) {
                    GPanel messageComponent = new GPanel(new BorderLayout(0, 0));
                    messageComponent.add(top, BorderLayout.NORTH);
                    messageComponent.add(bottomComponent, BorderLayout.CENTER);
                    bottomComponent.setVisible(advancedOptionsVisibleInitially);
                    component = messageComponent;
                } else {
                    component = top;
                }

                // The action repacks later through invokeLater, after the visibility change has
                // been laid out. It needs a JDialog ancestor of the event source and throws
                // without one.
                MoreOptionsButton button = new MoreOptionsButton(!advancedOptionsVisibleInitially, true, new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        bottomComponent.setVisible(!bottomComponent.isVisible());
                        JDialog parent = null;
                        Object source = e.getSource();
                        if (source instanceof Component) {
                            Window windowAncestor = SwingUtilities.getWindowAncestor((Component) source);
                            if (windowAncestor instanceof JDialog) {
                                parent = (JDialog) windowAncestor;
                            }
                        }
                        if (parent == null) {
                            throw new RuntimeException("parent is not a dialog?!");
                        }
                        final JDialog finalParent = parent;
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                finalParent.pack();
                            }
                        });
                    }
                });
                button.setText(dialogOptions.moreOptionsText, dialogOptions.fewerOptionsText);
                button.setVisible(showButton && hasAdvancedMessage);
                JPanel bottomPanel = new GPanel(new FlowLayout());
                bottomPanel.add(button);

                if (showLess != null || rightComponent != null) {
                    JPanel value = new GPanel(new BorderLayout(0, 0));
                    value.setBorder(new EmptyBorder(0, 0, 0, 8));
                    value.add(bottomPanel, BorderLayout.CENTER);
                    if (rightComponent != null) {
                        value.add(rightComponent, BorderLayout.EAST);
                    }
                    if (showLess != null) {
                        value.add(showLess, BorderLayout.WEST);
                    }
                    bottomPanel = value;
                }
                optionSelected.set(showDialog(dialogOptions, component, bottomPanel));
            }
        };
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            try {
                if (dialogOptions.isModal()) {
                    SwingUtilities.invokeAndWait(r);
                } else {
                    SwingUtilities.invokeLater(r);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        return optionSelected.get();
    }

    /**
     * Mirrors the DialogAction's enabled state on the Swing action, both at creation and on every
     * later change. String buttons are always enabled.
     */
    private abstract static class ActionWrapper extends AbstractAction {
        /**
         * Held in a field for the same reason as DialogActionWrapper.enabledListener: the
         * DialogAction's listener list is a WeakReferenceList, and this keeps the listener
         * reachable while the Swing action lives.
         */
        private SimpleListener enabledListener;

        protected ActionWrapper(Object button) {
            super(getButtonText2(button));
            if (button instanceof DialogAction) {
                final DialogAction action = (DialogAction) button;
                setEnabled(action.isEnabled());
                putValue(SHORT_DESCRIPTION, action.getTooltip());
                enabledListener = new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        ActionWrapper.this.setEnabled(action.isEnabled());
                    }
                };
                action.addEnabledListener(enabledListener);
            }
        }

    }


}
