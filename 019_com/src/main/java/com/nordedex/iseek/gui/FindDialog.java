/*
 * A non-modal dialog that searches the document in the focused frame, either by scanning a text
 * component's visible text itself or by handing the search to a Findable.
 * getCurrentFindableComponent picks the target whenever the dialog is shown, gains focus, runs a
 * search or checks action states, and stores it in textComponent, findable and related fields.
 * doFind reads those fields and either selects the next match in the text component or calls
 * Findable.find with FindOptions built from the field, the checkbox and the findable's extra
 * options. The options row shows those extra options when a findable supplies them, and otherwise
 * the case checkbox. The last search text is kept in user preferences and put back in the field
 * when the dialog is built.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.HistorySearchField;
import com.nordedex.components.StatusBar;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.MenuHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

import org.virion.jam.framework.AbstractFrame;

public class FindDialog extends JDialog {


    /**
     * Search field with a history; doFind adds each searched term through saveDictionaryWord.
     */
    private HistorySearchField findText = new HistorySearchField("findDialog", "Enter text to find in document");
    private JCheckBox caseSensitiveChkbx = new JCheckBox("Case Sensitive");

    /**
     * Target for plain-text searching; getCurrentFindableComponent clears it on each full
     * resolution and sets it again on every path that returns TEXT_COMPONENT_FIND.
     */
    private JTextComponent textComponent = null;

    /**
     * Compared by identity in getCurrentFindableComponent, so options are only rebuilt when a
     * different Findable object appears.
     */
    private Findable findable = null;

    private final StatusBar statusBar = new StatusBar();

    private static final Preferences PREFS = Preferences.userNodeForPackage(FindDialog.class);
    private static final String KEY_PREV_FIND_TEXT = "previousFindText";
    private MenuHelper menuHelper;
    /**
     * The visible DocumentViewerWrapper that is using {@link #findable}
     * null if there is no Findable.
     */
    private DocumentViewerWrapper findableComponent = null;
    /**
     * Extra options from the current findable, or null when there is none; doFind saves their
     * preferences before each findable search.
     */
    private Options findableAdditionalOptions;
    /**
     * Options row that holds either the findable's options panel or the case checkbox, swapped by
     * checkOptionsPanelContainsCorrectComponent.
     */
    private final JPanel optionsComponent = new JPanel();

    public FindDialog(Frame parent, MenuHelper menuHelper) {
        super(parent);
        setStatusMessage("Enter search text");

        this.menuHelper = menuHelper;

        findText.setColumns(20);
        // Restores the last stored search, with an empty field when none exists; selecting it lets
        // new typing replace it.
        findText.setText(PREFS.get(KEY_PREV_FIND_TEXT, ""));
        findText.selectAll();

        optionsComponent.setBorder(new EmptyBorder(10, 10, 10, 10));

        setModal(false);
        setTitle("Find in Document");

        // Builds the content before pack so the packed size covers every row.
        initDialog();

        pack();

        setLocationRelativeTo(parent);
        setResizable(false);

        // On focus gain the opposite window is the one focus came from, so resolving the target
        // from it keeps the dialog tied to the document the user just left.
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                getCurrentFindableComponent(e.getOppositeWindow());
            }

            public void windowLostFocus(WindowEvent e) {
            }
        });
    }

    /**
     * Assigned in initDialog and read by caretListener and doFind to toggle enablement and the
     * default button.
     */
    JButton findNextBtn;
    JButton findPrevBtn;

    private void initDialog() {
        //buttons
        findPrevBtn = new JButton(findPrevAction);
        findPrevBtn.setMnemonic('p');

        findNextBtn = new JButton(findNextAction);
        findNextBtn.setMnemonic('n');

        final JButton cancelBtn = new JButton("Done");
        cancelBtn.setMnemonic('d');
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        });

        // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child has focus.
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeFindDialog");
        findText.getActionMap().put("closeFindDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancelBtn.doClick();
            }
        });

        // F3 and menu-G run find next, and their Shift forms find previous, matching the shortcut
        // keys on the action options.
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "findNext");
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK), "findNext");
        findText.getActionMap().put("findNext", findNextAction);
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_MASK), "findPrevious");
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | KeyEvent.SHIFT_MASK), "findPrevious");
        findText.getActionMap().put("findPrevious", findPrevAction);

        // With an empty restored search the find controls start disabled; caretListener enables
        // them once text is typed after showDialog attaches it.
        if (findText.getText().length() < 1) {
            findBtnAction.setEnabled(false);
            findNextBtn.setEnabled(false);
            findPrevBtn.setEnabled(false);
        }

        getRootPane().setDefaultButton(findNextBtn);

        caseSensitiveChkbx.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getRootPane().setDefaultButton(findNextBtn);
            }
        });

        getContentPane().setLayout(new BorderLayout());

        JPanel centrePane = new JPanel();
        centrePane.setLayout(new GridBagLayout());

        centrePane.setBorder(new EmptyBorder(8, 0, 0, 0));
        // One constraints object is reused; REMAINDER places each added component on its own row,
        // filling the width.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(0, 15, 0, 15);
        Box findTextArea = Box.createHorizontalBox();
        findTextArea.add(new JLabel("Find"));
        findTextArea.add(Box.createHorizontalStrut(5));
        findTextArea.add(findText);
        centrePane.add(findTextArea, gridBagConstraints);


        // Starts empty; checkOptionsPanelContainsCorrectComponent fills it once a target is
        // resolved.
        centrePane.add(optionsComponent, gridBagConstraints);


        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.setBorder(new EmptyBorder(8, 8, 8, 8));

        JPanel buttonPanelTop = new JPanel(new BorderLayout(8, 8));
        buttonPanelTop.add(findNextBtn, BorderLayout.CENTER);
        buttonPanelTop.add(findPrevBtn, BorderLayout.SOUTH);

        buttonPanel.add(buttonPanelTop, BorderLayout.NORTH);
        // Empty filler in the centre pushes Done to the bottom, away from the find buttons.
        buttonPanel.add(new JPanel(), BorderLayout.CENTER);
        buttonPanel.add(cancelBtn, BorderLayout.SOUTH);

        getRootPane().setDefaultButton(findNextBtn);


        getContentPane().add(centrePane, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.EAST);
        getContentPane().add(statusBar, BorderLayout.SOUTH);
    }


    /**
     * Each edit moves the caret, so this keeps the find buttons enabled only while the field has
     * text.
     */
    CaretListener caretListener = new CaretListener() {
        public void caretUpdate(CaretEvent e) {
            boolean enabled = findText.getText().length() > 0;
            findBtnAction.setEnabled(enabled);
            findNextBtn.setEnabled(enabled);
            findPrevBtn.setEnabled(enabled);
            getRootPane().setDefaultButton(findNextBtn);
        }
    };

    private static final int TEXT_COMPONENT_FIND = 1;
    private static final int FINDABLE_FIND = 2;
    private static final int NO_FIND = 0;

    public void showDialog() {

        // Removed first so that showing an open dialog again never registers the listener twice;
        // if no target is found it stays removed.
        findText.removeCaretListener(caretListener);

        // Nothing to search, so the dialog is not shown.
        if (getCurrentFindableComponent(null) == NO_FIND) {
            return;
        }

        findText.selectAll();

        // Gives the target focus inside its own window before the dialog is made visible and focus
        // moves to the field.
        if (textComponent != null) {
            textComponent.requestFocusInWindow();
        }

        if (findableComponent != null) {
            findableComponent.requestFocusInWindow();
        }

        // The overridden requestFocus also hands focus to the search field.
        requestFocus();
        setVisible(true);

        findText.requestFocusInWindow();

        findText.addCaretListener(caretListener);
    }

    public void closeDialog() {
        setVisible(false);
    }

    /*
     * this gets the rendered visible documentText of a document with a text component. The document
     * text has any tags removed
     */
    private String getVisibleText(JTextComponent component) {

        // Only a JTextPane is re-rendered; other text components return their text as it is.
        if (!(component instanceof JTextPane)) {
            return component.getText();
        }

        // get the rendered document
        JTextPane dummyTextPane = new JTextPane();
        // Loading the pane's text as HTML into a throwaway pane and selecting everything yields
        // the displayed characters without tags, so doFind's offsets line up with what is shown.
        dummyTextPane.setContentType("text/html");
        dummyTextPane.setText(component.getText());

        dummyTextPane.selectAll();
        String rendered = dummyTextPane.getSelectedText();

        // getSelectedText can return null, for instance on an empty document, so the result is
        // never null.
        return rendered == null ? "" : rendered;
    }

    /**
     * Cached result for calls made while the dialog itself holds focus.
     */
    private int lastComponentType = NO_FIND;

    private int getCurrentFindableComponent(Window window) {

        // if this window is focused, then the findable component will already be loaded.
        if (window == null && isFocused()) {
            return lastComponentType;
        }

        // use the given window, or the currently focused window if none was given
        Window f;
        if (window == null) {
            f = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        } else {
            f = window;
        }

        AbstractFrame currentFrame;
        // Windows that are not AbstractFrames, this dialog included, fall back to the main frame.
        if (f instanceof AbstractFrame) {
            currentFrame = (AbstractFrame) f;
        } else {
            currentFrame = GuiUtilities.getMainFrame();
        }

        JComponent menuTargetComponent = menuHelper.getMenuTargetComponent();

        textComponent = null;

        JComponent component = currentFrame.getExportableComponent();

        if (component instanceof DocumentViewerWrapper) {
            DocumentViewerWrapper childFrame = (DocumentViewerWrapper) component;
            Findable findable = ((childFrame).getFindable());
            if (findable != null) {

                // if the findable has changed, then update options, etc.
                if (findable != this.findable) {
                    this.findable = findable;
                    // Lets the findable's options read the current search text whenever they need
                    // it, not just its value now.
                    Callable<String> searchTextRetriever = new Callable<String>() {
                        public String call() throws Exception {
                            return findText.getText();
                        }
                    };
                    findableAdditionalOptions = this.findable.getAdditionalOptions(searchTextRetriever);
                    findableAdditionalOptions.restorePreferences();
                    findableComponent = childFrame;

                    checkOptionsPanelContainsCorrectComponent();
                }

                lastComponentType = FINDABLE_FIND;
                return FINDABLE_FIND;
            } else {

                // A wrapper without a findable may still hold a text component, found by walking
                // its single-child chain.
                this.findable = null;
                findableComponent = null;
                findableAdditionalOptions = null;

                JTextComponent childTC = getJTextComponentChild(childFrame.getComponent());
                if (childTC != null) {
                    textComponent = childTC;

                    checkOptionsPanelContainsCorrectComponent();
                    lastComponentType = TEXT_COMPONENT_FIND;
                    return TEXT_COMPONENT_FIND;
                }
            }
        } else {
            this.findable = null;
            findableComponent = null;
            findableAdditionalOptions = null;
        }

        // Reached without a findable, so options are null here and the checkbox is installed if
        // not already present.
        checkOptionsPanelContainsCorrectComponent();

        // The menu target component is tried before the frame's exportable component.
        if (menuTargetComponent instanceof JTextPane) {
            textComponent = (JTextPane) menuTargetComponent;
            lastComponentType = TEXT_COMPONENT_FIND;
            return TEXT_COMPONENT_FIND;
        } else if (component instanceof JTextPane) {
            textComponent = (JTextPane) component;
            lastComponentType = TEXT_COMPONENT_FIND;
            return TEXT_COMPONENT_FIND;
        }

        lastComponentType = NO_FIND;
        return NO_FIND;
    }

    /**
     * Starts as a fresh Options instead of null, so the first check with null options differs and
     * installs the checkbox.
     */
    private Options findableAdditionalOptionsWhenLastChecked = new Options(FindDialog.class);

    /**
     * Rebuilds the options row only when the options object changed, then repacks so the dialog
     * resizes to the new row.
     */
    private void checkOptionsPanelContainsCorrectComponent() {
        // nothing to do if the options have not changed since the last check
        if (findableAdditionalOptions == findableAdditionalOptionsWhenLastChecked) {
            return;
        }
        findableAdditionalOptionsWhenLastChecked = findableAdditionalOptions;


        optionsComponent.removeAll();
        if (findableAdditionalOptions != null) {
            optionsComponent.setLayout(new BorderLayout());
            optionsComponent.add(findableAdditionalOptions.getPanel(), BorderLayout.CENTER);
        } else {
            optionsComponent.setLayout(new FlowLayout());
            optionsComponent.add(caseSensitiveChkbx);
        }

        pack();
    }

    /**
     * Descends through scroll pane views and single-child containers; any container with several
     * children or none ends the search with null. Example: panel, then scroll pane, then text pane
     * returns the text pane; a panel with two children returns null.
     */
    private JTextComponent getJTextComponentChild(Container childFrame) {
        Component[] components = childFrame.getComponents();

        if (childFrame instanceof JScrollPane) {
            Component view = ((JScrollPane) childFrame).getViewport().getView();
            if (view instanceof JTextComponent) {
                return (JTextComponent) view;
            } else if (view instanceof Container) {
                return getJTextComponentChild((Container) view);
            } else {
                return null;
            }
        }


        if (components.length == 0) {
            return null;
        } else if (components.length == 1) {
            if (components[0] instanceof JTextComponent) {
                return (JTextComponent) components[0];
            } else if (components[0] instanceof Container) {
                return getJTextComponentChild((Container) components[0]);
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Always starts a new forward search.
     */
    private Action findBtnAction = new AbstractAction("Find") {
        public void actionPerformed(ActionEvent e) {
            doFind(true, true);
        }
    };
    /**
     * Exposed through getFindAction so menus can open the dialog.
     */
    private Action findAction = new AbstractAction("Find in Document...") {
        public void actionPerformed(ActionEvent e) {
            showDialog();
        }
    };

    private final GeneiousActionOptions findNextOptions =
            new GeneiousActionOptions("Find Next").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK));

    private GeneiousAction findNextAction = new GeneiousAction(findNextOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            doFind(false, true);
        }
    };

    private final GeneiousActionOptions findPrevOptions =
            new GeneiousActionOptions("Find Previous").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | KeyEvent.SHIFT_MASK));

    private GeneiousAction findPrevAction = new GeneiousAction(findPrevOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            doFind(false, false);
        }
    };

    private void setStatusMessage(String message) {
        statusBar.setExtraMessage(message);
    }


    /**
     * The findable receives the raw search text and case flag plus newSearch, direction and the
     * findable's extra options, which may be null.
     */
    private Findable.FindOptions getCurrentFindOptions(boolean newSearch, boolean forwards) {
        return new Findable.FindOptions(
                findText.getText(),
                caseSensitiveChkbx.isSelected(),
                newSearch,
                forwards,
                findableAdditionalOptions);
    }

    private void doFind(boolean newSearch, boolean forwards) {
        boolean found;

        // Resolves the target again, so a search follows whichever document was last focused.
        int type = getCurrentFindableComponent(null);

        String searchText = findText.getText();

        if (type == TEXT_COMPONENT_FIND) {
            textComponent.requestFocusInWindow();

            String document = getVisibleText(textComponent);

            //if case insensitive then lowercase all text
            if (!caseSensitiveChkbx.isSelected()) {
                document = document.toLowerCase();
                searchText = searchText.toLowerCase();
            }

            // Offset added back to match indices because the forward branch cuts off the start of
            // the document.
            int textSelectionStart = 0;
            // Only when the current selection equals the search text does the search skip past it;
            // otherwise forwards finds the first and backwards the last occurrence in the whole
            // text. Example: text "abcabc", search "abc", selection 0 to 3; forwards searches
            // "abc" from offset 3, matches at 0 and selects 3 to 6.
            if (!newSearch) {
                // get any currently selected text to see if we should move along or find it again
                String selectedText = textComponent.getSelectedText();
                if (selectedText != null && (!caseSensitiveChkbx.isSelected())) {
                    selectedText = selectedText.toLowerCase();
                }

                if (selectedText != null && selectedText.equals(searchText)) {
                    if (forwards) {
                        // do a find after the currently selected text
                        textSelectionStart = textComponent.getSelectionEnd();
                        document = document.substring(textSelectionStart);
                    } else {
                        // find before the selected text
                        document = document.substring(0, textComponent.getSelectionStart());
                    }
                }
            }


            int startIndex;
            if (forwards) {
                startIndex = document.indexOf(searchText);
            } else {
                startIndex = document.lastIndexOf(searchText);
            }


            // indexOf and lastIndexOf return -1 when there is no match.
            found = (startIndex != -1);

            if (found) {
                // select the found text
                textComponent.requestFocusInWindow();
                textComponent.select(textSelectionStart + startIndex, textSelectionStart + startIndex + searchText.length());
            }
        } else if (type == FINDABLE_FIND) {
            if (findableComponent != null) {
                findableComponent.requestFocusInWindow();
            }
            // Saved before the search so the options in use persist with the user's preferences.
            if (findableAdditionalOptions != null) {
                findableAdditionalOptions.savePreferences();
            }
            found = findable.find(getCurrentFindOptions(newSearch, forwards));
        } else {
            // With no target, nothing is stored and the status stays unchanged.
            return;
        }


        // Preferences.put rejects values longer than MAX_VALUE_LENGTH, so longer searches are not
        // stored. In a case-insensitive text search searchText was lowercased above, so that form
        // is stored and shown.
        if (searchText.length() <= Preferences.MAX_VALUE_LENGTH) {
            PREFS.put(KEY_PREV_FIND_TEXT, searchText);
        }

        findText.saveDictionaryWord(searchText);


        if (found) {
            setStatusMessage('"' + searchText + "\" found");
        } else {
            // A new search reports the term as missing; next or previous reports reaching the end
            // or start instead.
            if (newSearch) {
                setStatusMessage('"' + searchText + "\" not found");
            } else {
                if (forwards) {
                    setStatusMessage("end of document");
                } else {
                    setStatusMessage("start of document");
                }
            }

            // Keeps Enter bound to find next after a failed search.
            getRootPane().setDefaultButton(findNextBtn);
        }
    }

    public Action getFindAction() {
        return findAction;
    }

    public GeneiousAction getFindNextAction() {
        return findNextAction;
    }

    public GeneiousAction getFindPrevAction() {
        return findPrevAction;
    }

    /**
     * Enables or disables the three exposed actions according to whether any search target exists
     * for the focused window.
     */
    public void checkActionEnabledStates() {
        if (getCurrentFindableComponent(null) == NO_FIND) {
            Logs.fine("find disable");
            findAction.setEnabled(false);
            findNextAction.setEnabled(false);
            findPrevAction.setEnabled(false);
        } else {
            Logs.fine("find enable: " + findable + ", " + textComponent);
            findAction.setEnabled(true);
            findNextAction.setEnabled(true);
            findPrevAction.setEnabled(true);
        }
    }

    /**
     * Moves keyboard focus into the search field whenever the dialog is asked for focus.
     */
    @Override
    public void requestFocus() {
        super.requestFocus();
        findText.grabFocus();
    }
}
