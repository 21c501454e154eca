/*
 * A non-modal dialog that searches for the trimmed text in its history field, either in a plain
 * text component or through a viewer-supplied Findable. getCurrentFindableComponent inspects the
 * focused frame's exportable component to pick the target and caches its kind in
 * lastComponentType. It also swaps the options area between a case-sensitivity checkbox and the
 * Findable's own options panel. Text-component searches run to completion on the event thread by
 * substring matching and then select the match. Findable searches run in a background FindTask;
 * doFind waits up to 100 ms before disabling controls, and progress reaches the widgets through
 * volatile fields that updateProgressNow copies on the event thread.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.CloseButton;
import com.nordedex.components.HistorySearchField;
import com.nordedex.components.StatusBar;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.utilities.Utils;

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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.framework.JeblDialog;

/**
 * Builds a find dialog box which is used to search for text and select it.
 */
public class FindDialog extends JeblDialog {
    /**
     * Every search reads this field through getTextToFind, which trims it.
     */
    private HistorySearchField findText = new HistorySearchField("findDialog", "Enter text to find in document");
    private JCheckBox caseSensitiveChkbx;
    /**
     * Holds the target when it is a text component; each full evaluation in
     * getCurrentFindableComponent clears it first.
     */
    private JTextComponent textComponent = null;
    /**
     * Non-null only while the current target supplies a Findable. FindTask calls find on it from
     * its background thread, and getCurrentFindableComponent compares it by identity to decide
     * whether the options need rebuilding.
     */
    Findable findable = null;
    private final StatusBar statusBar = new StatusBar();
    private final CloseButton cancelButton;
    /**
     * Its range is 0 to 10000, so updateProgressNow multiplies a fraction by 10000; for example,
     * 0.4567 becomes 4567.
     */
    private final JProgressBar progressBar;
    /**
     * Preference key for the last searched text; the constructor reads it and findComplete writes
     * it.
     */
    private static final String KEY_PREV_FIND_TEXT = "previousFindText";
    JButton findNextBtn, findPrevBtn, findAllBtn;
    private MenuManager menuHelper;


    /**
     * A per-user node shared by every FindDialog, so the last search text outlives the dialog and
     * the application session.
     */
    private Preferences getPrefs() {
        return Preferences.userNodeForPackage(FindDialog.class);
    }


    /**
     * The viewer wrapper that owns findable; it is given focus before each Findable search.
     */
    private DocumentViewerWrapper findableComponent = null;
    /**
     * Extra options contributed by the Findable. They are restored from preferences when a new
     * Findable is adopted and saved before each Findable search, and are null whenever no Findable
     * is in use.
     */
    private Options findableAdditionalOptions;
    /**
     * Holds either the case-sensitivity checkbox or the Findable's options panel, as chosen by
     * checkOptionsPanelContainsCorrectComponent.
     */
    private final JPanel optionsComponent = new JPanel();
    private JLabel findLabel;

    /**
     * Sets up the find dialog
     */
    public FindDialog(Frame owner, MenuManager menuHelper) {
        super(owner);

        this.menuHelper = menuHelper;


        caseSensitiveChkbx = new JCheckBox("Case Sensitive");
        findText.setColumns(20);
        // Restores the previous search text and selects it, so typing replaces it.
        findText.setText(getPrefs().get(KEY_PREV_FIND_TEXT, ""));
        findText.selectAll();

        optionsComponent.setBorder(new EmptyBorder(10, 10, 10, 10));

        setModal(false);
        setTitle("Find in Document");

        // The progress-area cancel button only raises cancelSearch; progressListener then reports
        // it to the running Findable through isCanceled.
        cancelButton = new CloseButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancelSearch = true;
            }
        });

        cancelButton.setIcon(new ImageIcon(IconUtilities.getImage("cancel11.gif")));
        cancelButton.setRolloverIcon(new ImageIcon(IconUtilities.getImage("cancel11_roll.png")));

        progressBar = new JProgressBar(0, 10000);

        // initDialog must run before pack so the dialog is sized from its real components.
        initDialog();
        pack();

        setLocationRelativeTo(owner);

        setResizable(false);

        addWindowFocusListener(new WindowFocusListener() { //update the find dialog to newly focused app window
            public void windowGainedFocus(WindowEvent e) {
                // Passing the window that lost focus makes getCurrentFindableComponent recompute
                // the target from that window instead of returning the cached kind.
                getCurrentFindableComponent(e.getOppositeWindow());
            }

            public void windowLostFocus(WindowEvent e) {
            }
        });

        addWindowListener(new WindowAdapter() {
            // Closing through the window frame cancels a running search and re-enables the
            // controls and the owner window, just as the Close button does.
            public void windowClosing(WindowEvent e) {
                cancelSearch = true;
                setFindingNow(false);
            }
        });
    }

    private void initDialog() {
        // Assigns the button fields that the caret listener, setFindingNow and
        // checkOptionsPanelContainsCorrectComponent later use, so this method must run before any
        // of them.
        findPrevBtn = new JButton(findPrevAction);
        findPrevBtn.setMnemonic('p');


        findNextBtn = new JButton(findNextAction);
        findNextBtn.setMnemonic('n');

        findAllBtn = new JButton(findAllAction);
        findAllBtn.setMnemonic('a');

        final JButton closeButton = new JButton("Close");
        closeButton.setMnemonic('d');
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Close stops any running search and restores the controls, then only hides the
                // dialog so showDialog can show it again.
                cancelSearch = true;
                setFindingNow(false);
                closeDialog();
            }
        });

        // Add a keyboard shortcut ESC to close the dialog

        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeFindDialog");
        findText.getActionMap().put("closeFindDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // ESC reuses the Close button, so cancelling and re-enabling follow the same path.
                closeButton.doClick();
            }
        });

        // Add keyboard shortcuts F3 and menu key G for find next
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "findNext");
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK), "findNext");
        // WHEN_IN_FOCUSED_WINDOW bindings fire whichever control in the dialog has focus, and they
        // invoke the same action object as the Find Next button.
        findText.getActionMap().put("findNext", findNextAction);

        // Add keyboard shortcuts shift F3 and menu key shift G for find previous

        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, java.awt.event.InputEvent.SHIFT_MASK), "findPrevious");
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | java.awt.event.InputEvent.SHIFT_MASK), "findPrevious");
        findText.getActionMap().put("findPrevious", findPrevAction);


        // With an empty restored text, Next and Previous start disabled; the caret listener
        // enables them once text is typed.
        if (getTextToFind().length() < 1) {
            findBtnAction.setEnabled(false);
            findNextBtn.setEnabled(false);
            findPrevBtn.setEnabled(false);
        }

        // Makes Enter anywhere in the dialog run Find Next.
        getRootPane().setDefaultButton(findNextBtn);

        //make sure that the next button becomes default button when a new case sensitive choice is made.
        caseSensitiveChkbx.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getRootPane().setDefaultButton(findNextBtn);
            }
        });

        // Create our content pane:
        getContentPane().setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        mainPanel.setBorder(new EmptyBorder(8, 0, 0, 0));

        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // REMAINDER puts each added component on its own row, so the text row sits above the
        // options panel.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(0, 15, 0, 15);
        Box b = Box.createHorizontalBox();
        findLabel = new JLabel("Find");
        b.add(findLabel);
        b.add(Box.createHorizontalStrut(5));
        b.add(findText);
        mainPanel.add(b, c);
        mainPanel.add(optionsComponent, c);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
        JPanel buttonPanelExceptClose = new JPanel(new BorderLayout(8, 8));
        buttonPanelExceptClose.add(findNextBtn, BorderLayout.NORTH);
        buttonPanelExceptClose.add(findPrevBtn, BorderLayout.CENTER);
        buttonPanelExceptClose.add(findAllBtn, BorderLayout.SOUTH);
        buttonPanel.add(buttonPanelExceptClose, BorderLayout.NORTH);
        buttonPanel.add(new JPanel(), BorderLayout.CENTER); //this is to keep the find buttons top aligned
        buttonPanel.add(closeButton, BorderLayout.SOUTH);


        getRootPane().setDefaultButton(findNextBtn);

        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.EAST);
        // In the progress row, the cancel button and progress bar sit on the left and the status
        // text fills the rest; the first two stay hidden until updateProgressNow reveals them.
        JPanel progressPanel = new JPanel(new BorderLayout());
        JPanel progressPanelContents = new JPanel(new BorderLayout());
        progressPanelContents.add(cancelButton, BorderLayout.WEST);
        progressPanelContents.add(progressBar, BorderLayout.CENTER);
        progressPanel.add(progressPanelContents, BorderLayout.WEST);
        progressPanel.add(statusBar, BorderLayout.CENTER);
        getContentPane().add(progressPanel, BorderLayout.SOUTH);

    }

    /**
     * A caret move in the find field happens on each edit, so enablement follows the text as it is
     * typed. Whitespace-only text counts as empty because getTextToFind trims.
     */
    CaretListener caretListener =  new CaretListener() {

        public void caretUpdate(CaretEvent e) {
            boolean textToFind = getTextToFind().length() > 0;
            findBtnAction.setEnabled(textToFind);
            findNextBtn.setEnabled(textToFind);
            findAllBtn.setEnabled(textToFind);
            findPrevBtn.setEnabled(textToFind);
            getRootPane().setDefaultButton(findNextBtn);
        }
    };

    /**
     * The three target kinds that getCurrentFindableComponent returns and caches in
     * lastComponentType.
     */
    private static final int TEXT_COMPONENT_FIND = 1;
    private static final int FINDABLE_FIND = 2;
    private static final int NO_FIND = 0;

    public void showDialog() {

        // Removing the listener first keeps it from being registered twice across repeated calls,
        // and keeps it from reacting to the selectAll below.
        findText.removeCaretListener(caretListener);

        //update what the find options for the current component
        if(getCurrentFindableComponent(null) == NO_FIND) {
            // When nothing searchable is focused, the dialog is not shown at all.
            return;
        }

        //highlight whole text in textbox
        findText.selectAll();

        //find out what the find dialog should be searching in: and set the focus there
        if (textComponent != null) {
            textComponent.requestFocusInWindow();
        }
        if (findableComponent != null) {
            findableComponent.requestFocusInWindow();
        }

        // Focus goes to the target and then back to this dialog, whose requestFocus override hands
        // it on to the search field.
        this.requestFocus();
        // The progress controls start hidden for each showing.
        cancelButton.setVisible(false);
        progressBar.setVisible(false);
        setVisible(true);
        findText.requestFocusInWindow();
        // The listener is re-attached only after the dialog is visible and focused.
        findText.addCaretListener(caretListener);

    }

    public void closeDialog() {
        setVisible(false);
    }

    /**
     * Returns the visible HTML text in the pane. This method can be
     * used to return just the text on the screen out of a JTextPane
     * with a text/html content type. Otherwise it returns just a regular
     * text document.
     */
    private String getVisibleText(JTextComponent pane) {

        //if it is a document that doesn't have a body, no point parsing to HTML
        if (!(pane instanceof JTextPane)) {
            return pane.getText();
        }


        // create a new JTextPane with the text/html content type
        final JTextPane pane2 = new JTextPane();
        // A separate pane is used so that the searched component's content and selection are left
        // untouched.
        pane2.setContentType("text/html");
        // then set the text as you would normally
        pane2.setText(pane.getText());
        // and then select *all* text in the newly created
        // JTextPane, so the selection holds the text without the markup.
        pane2.selectAll();
        // and now the selectedText property gives the clean text.
        String textToFind = pane2.getSelectedText();
        // getSelectedText returns null when nothing is selected, as with an empty document;
        // returning "" keeps doFind's indexOf and lastIndexOf calls off null.
        return textToFind == null ? "" : textToFind;
    }

    /**
     * The cached result of the last full evaluation. It is returned while this dialog itself has
     * focus, because the focused window would then be the dialog rather than the viewer frame.
     */
    private int lastComponentType = NO_FIND;

    /**
     * @return the Findable of the document viewer that a search would go to now, or null if the
     * target is plain text or there is none
     */
    public Findable getCurrentFindable() {
        return getCurrentFindableComponent(null) == FINDABLE_FIND ? findable : null;
    }

    /**
     * Tries the possible targets in order. First, a DocumentViewerWrapper exportable component
     * that has a Findable. Next, a JTextComponent reached inside that wrapper through single-child
     * containers or a scroll pane's view. Then, the menu target component if it is a JTextPane,
     * and finally the exportable component if it is a JTextPane. For example, a wrapper whose only
     * child is a JScrollPane viewing a JTextArea yields TEXT_COMPONENT_FIND, with textComponent
     * set to that area.
     */
    private int getCurrentFindableComponent(final Window focusWindow) {
        // Recomputing here would inspect this dialog itself, so the cached kind is returned
        // instead.
        if (focusWindow == null && isFocused()) {
            return lastComponentType;
        }

        final Window frameOrDialog = focusWindow == null ? KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() : focusWindow;

        // Get hold of the frame whose component is searched, falling back to the main frame

        AbstractFrame mainFrame;
        if (frameOrDialog instanceof AbstractFrame) {
            mainFrame = (AbstractFrame) frameOrDialog;
        } else {
            // Windows that are not AbstractFrames, such as other dialogs, fall back to the main
            // frame.
            mainFrame = GuiUtilities.getMainFrame();
        }

        Component focus = menuHelper.getMenuTargetComponent();

        textComponent = null;

        JComponent exportableComponent = mainFrame.getExportableComponent();
        if (exportableComponent instanceof DocumentViewerWrapper) {
            final DocumentViewerWrapper wrapper = (DocumentViewerWrapper) exportableComponent;

            final Findable documentFindable = wrapper.getFindable();
            //if we need to use the "Findable" - this means we have a custom options dialog and custom find all results dialog
            if (documentFindable != null) {
                // The options and panel are rebuilt only when the viewer hands out a different
                // Findable by identity, so refocusing the same viewer keeps the user's option
                // edits.
                if (documentFindable != findable) {
                    findable = documentFindable;
                    // The Callable lets the Findable read the search text lazily: call delegates
                    // to textToFind, which reads the field at the moment it is invoked.
                    Callable<String> textToFind = new Callable<String>() {

                        public String textToFind() throws Exception {
                            return getTextToFind();
                        }

                        public String call() throws Exception { //delegation
                            return textToFind();
                        }
                    };

                    findableAdditionalOptions = findable.getAdditionalOptions(textToFind);
                    // Pairs with the savePreferences call in doFind, so the option values carry
                    // over between Findables and sessions.
                    findableAdditionalOptions.restorePreferences();
                    findableComponent = wrapper;

                    checkOptionsPanelContainsCorrectComponent();
                }
                lastComponentType = FINDABLE_FIND;
                return lastComponentType;
            } else {  //we don't need the "Findable"
                findable = null;
                findableComponent = null;
                findableAdditionalOptions = null;
                // A wrapper without a Findable may still contain a text component; if none is
                // found, control falls through to the JTextPane checks below.
                JTextComponent jTextComponentChild = getJTextComponentChild(wrapper.getComponent());
                if (jTextComponentChild != null) {
                    textComponent = jTextComponentChild;
                    checkOptionsPanelContainsCorrectComponent();
                    lastComponentType = TEXT_COMPONENT_FIND;
                    return lastComponentType;
                }
            }
        } else {
            findable = null;
            findableComponent = null;
            findableAdditionalOptions = null;
        }
        // Here findableAdditionalOptions is null on both routes in, so the panel reverts to the
        // case-sensitivity checkbox.
        checkOptionsPanelContainsCorrectComponent();

        // The menu target component takes precedence over the frame's exportable component.
        if (focus instanceof JTextPane) {
            textComponent = (JTextPane) focus;
            lastComponentType = TEXT_COMPONENT_FIND;
            return lastComponentType;
        } else if (exportableComponent instanceof JTextPane) {
            textComponent = (JTextPane) exportableComponent;
            lastComponentType = TEXT_COMPONENT_FIND;
            return lastComponentType;
        }
        lastComponentType = NO_FIND;
        return lastComponentType;
    }

    /**
     * Starts as a fresh Options instance that matches neither null nor any Findable's options, so
     * the first check rebuilds the panel.
     */
    private Options findableAdditionalOptionsWhenLastChecked = new Options(FindDialog.class);

    private void checkOptionsPanelContainsCorrectComponent() {
        // Rebuilds only when the options object has changed by identity since the last rebuild,
        // which avoids repacking the dialog on every focus change.
        if (findableAdditionalOptions == findableAdditionalOptionsWhenLastChecked) {
            return;
        }
        findableAdditionalOptionsWhenLastChecked = findableAdditionalOptions;

        optionsComponent.removeAll();

        if (findableAdditionalOptions != null) {
            optionsComponent.setLayout(new BorderLayout());
            optionsComponent.add(findableAdditionalOptions.getPanel(), BorderLayout.CENTER);
        } else { //reset to the default of adding a case sensitive panel
            optionsComponent.setLayout(new FlowLayout());
            optionsComponent.add(caseSensitiveChkbx);
        }
        // Find All is offered only when the Findable supports it; text-component targets hide it.
        findAllBtn.setVisible(findable != null && findable.canFindAll());


        // The dialog is not resizable, so pack is what fits it to the swapped panel.
        pack();

    }

    /**
     * Descends only through a JScrollPane's view or a container with exactly one child. A
     * container with zero or several children yields null; for example, a panel holding only a
     * scroll pane over a JTextPane returns that pane.
     */
    private JTextComponent getJTextComponentChild(Container cont) {
        Component[] components = cont.getComponents();


        if (cont instanceof JScrollPane) {
            Component view = ((JScrollPane) cont).getViewport().getView();
            if (view instanceof JTextComponent) {
                return (JTextComponent) view;
            } else if (view instanceof Container) {
                return getJTextComponentChild((Container) view);
            }
            return null;
        }

        if (components.length == 0) {
            return null;
        } else if (components.length == 1) {
            if (components[0] instanceof JTextComponent) {
                return (JTextComponent) components[0];
            } else if (components[0] instanceof Container) {
                return getJTextComponentChild((Container) components[0]);
            }
            return null;
        }
        return null;
    }

    /**
     * Searches forward from the start of the document. Besides the search, this class only toggles
     * its enabled state.
     */
    private Action findBtnAction = new AbstractAction("Find") {
        public void actionPerformed(ActionEvent e) {
            doFind(true, true, false);
        }
    };

    /**
     * The menu-facing action that opens the dialog; checkActionEnabledStates toggles it.
     */
    private Action findAction =
            new AbstractAction("Find in Document...") {
                public void actionPerformed(ActionEvent e) {
                    showDialog();
                }
            };

    private final GeneiousActionOptions findAllOptions = new GeneiousActionOptions("Find All");
    /**
     * Starts from the start, searches forward and sets findAll on the options. The text-component
     * path ignores that flag, so it only matters for a Findable.
     */
    private GeneiousAction findAllAction = new GeneiousAction(findAllOptions) {
        public void actionPerformed(ActionEvent e) {
            doFind(true, true, true);
        }
    };

    private final GeneiousActionOptions findNextOptions = new GeneiousActionOptions("Find Next").setShortcutKey(KeyStroke.getKeyStroke('G', GuiUtilities.MENU_MASK));
    /**
     * Continues forward from the current selection rather than from the start.
     */
    private GeneiousAction findNextAction = new GeneiousAction(findNextOptions) {
        public void actionPerformed(ActionEvent e) {
            doFind(false, true, false);
        }
    };
    private final GeneiousActionOptions findPrevOptions = new GeneiousActionOptions("Find Previous").setShortcutKey(KeyStroke.getKeyStroke('G', GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK));
    /**
     * Continues backward from the current selection.
     */
    private GeneiousAction findPrevAction = new GeneiousAction(findPrevOptions) {
        public void actionPerformed(ActionEvent e) {
            doFind(false, false, false);
        }
    };


    private void setStatusMessage(String message) {
        statusBar.setExtraMessage(message);
    }

    /**
     * Bundles the trimmed text, the case flag, the start and direction choices and the Findable's
     * extra options into the value that Findable.find receives.
     */
    private Findable.FindOptions getCurrentFindOptions(boolean isFromStart, boolean isForward) {
        return new Findable.FindOptions(getTextToFind(), caseSensitiveChkbx.isSelected(), isFromStart, isForward, findableAdditionalOptions);
    }

    private String getTextToFind() {
        // Because of the trim, leading and trailing spaces are not part of the search.
        return findText.getText().trim();
    }

    /**
     * Text-component searches finish here on the event thread, while Findable searches are handed
     * to a FindTask thread. isFromStart ignores the current selection, isForwards chooses between
     * indexOf and lastIndexOf, and isFindAll only reaches the Findable.
     */
    private void doFind(final boolean isFromStart, final boolean isForwards, final boolean isFindAll) {
        final int component = getCurrentFindableComponent(null);
        String find = getTextToFind();
        if (component == NO_FIND) {
            return;
        } else if (component == TEXT_COMPONENT_FIND) {
            textComponent.requestFocusInWindow();
            String text = getVisibleText(textComponent);

            // Lowercasing both sides makes indexOf match regardless of case.
            if (!caseSensitiveChkbx.isSelected()) {
                text = text.toLowerCase();
                find = find.toLowerCase();
            }

            //move the caret to start finding from after the selected word
            //offset is where to start text search from
            //offset is added to index when selecting
            int offset = 0;

            //if the current selection is the searched text, search after it (or before it when going backwards)
            //so the same match is not highlighted twice
            if (!isFromStart) {
                // When the selection is not the searched text, the whole text is searched, so a
                // forward search restarts at the first match rather than at the caret.
                String txt = textComponent.getSelectedText();
                if (txt != null && !caseSensitiveChkbx.isSelected()) txt = txt.toLowerCase();
                if (txt != null && txt.equals(find)) {
                    // For example, with text "abcabc", find "abc" and 0..3 selected, a forward
                    // search scans "abc" from offset 3, finds index 0 and selects 3..6. A backward
                    // search scans the empty prefix before 0, finds nothing and reports "start of
                    // document".
                    if (isForwards) {
                        offset = textComponent.getSelectionEnd();
                        text = text.substring(offset);
                    } else {
                        text = text.substring(0, textComponent.getSelectionStart());
                    }
                }
            }

            int index;
            if (isForwards) index = text.indexOf(find);
            else index = text.lastIndexOf(find);

            boolean found = index != -1;
            if (found) {
                textComponent.requestFocusInWindow();
                // Adding offset maps the index in the cut text back to the full text; it stays 0
                // for backward searches because the kept prefix starts at 0.
                textComponent.select(offset + index, offset + index + find.length());
            }
            // Text searches also end by restoring the controls, so the dialog is left enabled.
            setFindingNow(false);
            findComplete(isFromStart, isForwards, found, find);
            return;
        }

        //the only other type of component that is possible is findable

        if (findableComponent != null) {
            findableComponent.requestFocusInWindow();
        }

        if (findableAdditionalOptions != null) {
            // Persists the options the user set before they are read into the find options below.
            findableAdditionalOptions.savePreferences();
        }

        final Findable.FindOptions options = getCurrentFindOptions(isFromStart, isForwards);
        options.setFindAll(isFindAll);
        final String findString = find;


        // When the dialog is hidden, as when Find Next is run from a shortcut, progress goes to a
        // separate ProgressFrame; otherwise it goes to this dialog's progressListener and status
        // bar.
        final boolean isProgressFrame = !isVisible();
        final ProgressListener listener = isProgressFrame ? (ProgressListener) new ProgressFrame("Searching", "Searching...", getOwner()) : progressListener;
        final Runnable enableOwner = new Runnable() {
            public void run() {
                Window owner = getOwner();
                if (owner != null) GuiUtilities.setWindowEnabled(owner, true);
            }
        };
        // Queues enableOwner through CallSoon with 600 for the ProgressFrame case; FindTask
        // cancels it in its finally block once the search ends.
        if (isProgressFrame) CallSoon.add(enableOwner, 600, false);


        // Shared with FindTask; both flags are changed under finished's monitor, so exactly one
        // side decides whether controls are turned back on.
        final AtomicBoolean finished = new AtomicBoolean(false);
        final AtomicBoolean showFindingNow = new AtomicBoolean(false);

        new Thread(new FindTask(this, options, listener, isFromStart, isForwards, findString, finished, showFindingNow, enableOwner), "Find Dialog").start();

        //in this thread, we wait to see if find has completed in the thread, and if so, return without
        //touching the dialog. Otherwise we show the progress and disable the controls until the find completes.
        final long milliTime = SystemUtilities.milliTime();
        // Polls every 30 ms for up to 100 ms, so a search that finishes quickly returns without
        // disabling and re-enabling the dialog.
        while (SystemUtilities.milliTime() - milliTime < 100) {
            if (finished.get()) {
                return;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException ie) {
                //do nothing
            }
        }
        // The lock covers a search that finishes just after the poll. Either this block sees
        // finished and does nothing, or it sets showFindingNow first, and FindTask then sees it
        // and schedules setFindingNow(false).
        synchronized (finished) {
            if (! finished.get()) {
                showFindingNow.set(true);
                setFindingNow(true);
            }
        }
    }

    /**
     * Written from the search thread and read on the event thread by updateProgressNow, hence
     * volatile; FindTask resets them at the start of each search.
     */
    volatile boolean cancelSearch = false;
    volatile double currentProgress = 0;
    volatile String currentProgressMessage = "";
    volatile boolean isIndeterminate = true;
    /**
     * Returns early when no search is showing, so updates that arrive after completion do not
     * reveal the progress bar again.
     */
    private Runnable updateProgressNow = new Runnable() {
        public void run() {
            if (!isFindingNow) return;

            if (!progressBar.isVisible()) {
                progressBar.setVisible(true);
                cancelButton.setVisible(true);
            }

            // For example, 0.25 sets the bar to 2500 of 10000, and the status bar reads "25%
            // Searching ..." when no message was given.
            final int progressValue = (int) (currentProgress * 10000);
            progressBar.setIndeterminate(isIndeterminate);
            if (!isIndeterminate) progressBar.setValue(progressValue);

            String message = currentProgressMessage;
            if (message.length() == 0) {
                message = "Searching ...";
            }

            final String statusText = isIndeterminate ? message : String.format("%1.0f%% %s", currentProgress * 100, message);
            setStatusMessage(statusText);
        }
    };

    /**
     * Each callback only records values and schedules updateProgressNow, so calls from the
     * background thread do not touch widgets directly.
     */
    private ProgressListener progressListener = new ProgressListener() {
        protected void _setProgress(double fractionCompleted) {
            isIndeterminate = false;
            currentProgress = fractionCompleted;
            updateProgressSoon();
        }

        protected void _setIndeterminateProgress() {
            isIndeterminate = true;
            updateProgressSoon();
        }

        protected void _setMessage(String message) {
            currentProgressMessage = message;
            updateProgressSoon();
        }

        public boolean isCanceled() {
            // The cancel button, Close and window closing set this flag; FindTask clears it before
            // each search.
            return cancelSearch;
        }
    };

    final void updateProgressSoon() {
        // Defers the widget refresh through CallSoon instead of updating from the calling thread.
        CallSoon.add(updateProgressNow, 100, false);
    }

    /**
     * True only between setFindingNow(true) and setFindingNow(false); it gates updateProgressNow.
     */
    private boolean isFindingNow = false;

    /**
     * Must run on the event dispatch thread. Turning searching on disables the owner window, the
     * Findable's options and the dialog's controls; turning it off re-enables them and hides the
     * progress widgets.
     */
    final void setFindingNow(boolean findingNow) {
        Utils.assertIsDispatchThread();
        this.isFindingNow = findingNow;
        if (!findingNow) {
            cancelButton.setVisible(false);
            progressBar.setVisible(false);
        }

        final boolean enabled = !findingNow;
        GuiUtilities.setWindowEnabled(getOwner(), enabled);
        if (findableAdditionalOptions != null) findableAdditionalOptions.setEnabled(enabled);
        findNextBtn.setEnabled(enabled);
        findAllBtn.setEnabled(enabled);
        findPrevBtn.setEnabled(enabled);
        findLabel.setEnabled(enabled);
        findText.setEnabled(enabled);


    }

    final void findComplete(boolean isFromStart, boolean isForwards, boolean foundSomething, String find) {
        Utils.assertIsDispatchThread();
        // java.util.prefs rejects values longer than Preferences.MAX_VALUE_LENGTH, which is 8192
        // characters, so longer texts are not stored.
        if (find.length() <= 8192) getPrefs().put(KEY_PREV_FIND_TEXT, find);

        // Adds the text to the search field's history.
        findText.saveDictionaryWord(find);

        if (foundSomething) {
            setStatusMessage("\"" + find + "\" found");
        } else {
            // A search from the start that finds nothing means the text is absent; otherwise the
            // search ran past the end (forward) or the start (backward).
            if (isFromStart) {
                setStatusMessage("\"" + find + "\" not found");
            } else if (isForwards) {
                setStatusMessage("end of document");
            } else {
                setStatusMessage("start of document");
            }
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

    public void checkActionEnabledStates() {
        // Enables the three menu-facing actions only when some target exists; while the dialog has
        // focus this uses the cached kind.
        if (getCurrentFindableComponent(null) == NO_FIND) {
            findAction.setEnabled(false);
            findNextAction.setEnabled(false);
            findPrevAction.setEnabled(false);
        } else {
            findAction.setEnabled(true);
            findNextAction.setEnabled(true);
            findPrevAction.setEnabled(true);
        }
    }

    /**
     * Any focus request on the dialog, including the one in showDialog, lands in the search field.
     */
    public void requestFocus() {
        super.requestFocus();
        findText.grabFocus();
    }
}
