/*
 * Provides a non-modal find dialog that searches either a plain text component or a Findable
 * document viewer in the window the user was working in. getCurrentFindableComponent resolves that
 * target into textComponent, findable, findableComponent and lastComponentType. It also swaps the
 * options area between the case-sensitivity checkbox and the Findable's own options panel. Text
 * components are searched directly on the calling thread by matching against their visible text
 * and selecting the hit. Findable searches run on a new thread through FindTask, which shares the
 * volatile progress and cancel fields and calls findComplete and setFindingNow back on the event
 * thread.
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
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.application.ISeekMenuManager;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.EdtUtilities;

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
import javax.swing.JDialog;
import javax.swing.JFrame;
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

import unnamed.DebugLog;

public class FindDialog extends JDialog {

    private HistorySearchField findText = new HistorySearchField("findDialog", "Enter text to find in document");
    private JCheckBox caseSensitiveChkbx = new JCheckBox("Case Sensitive");
    /**
     * Set only by getCurrentFindableComponent; non-null when the current target is a text
     * component.
     */
    private JTextComponent textComponent = null;
    /**
     * Package-private because FindTask calls find on it from its worker thread.
     */
    Findable findable = null;
    private final StatusBar statusBar = new StatusBar();
    private final CloseButton cancelButton;
    private final JProgressBar progressBar;

    /**
     * Holds the last search text across sessions; findComplete writes it and the constructor reads
     * it back.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(FindDialog.class);
    private static final String KEY_PREV_FIND_TEXT = "previousFindText";

    JButton findNextBtn, findPrevBtn, findAllBtn;

    private ISeekMenuManager menuHelper;

    /**
     * The viewer owning the current Findable; null whenever the target is not a Findable, together
     * with findable and findableAdditionalOptions.
     */
    private DocumentViewerWrapper findableComponent = null;

    private Options findableAdditionalOptions;

    /**
     * Holds either caseSensitiveChkbx or the Findable's options panel, as chosen by
     * checkOptionsPanelContainsCorrectComponent.
     */
    private final JPanel optionsComponent = new JPanel();

    private JLabel findLabel;


    public FindDialog(Frame owner, ISeekMenuManager menuHelper) {
        super(owner);
        setStatusMessage("Enter search text");

        this.menuHelper = menuHelper;

        findText.setColumns(20);
        // Restores the previous search, selected so that typing replaces it.
        findText.setText(PREFS.get(KEY_PREV_FIND_TEXT, ""));
        findText.selectAll();

        optionsComponent.setBorder(new EmptyBorder(10, 10, 10, 10));


        setModal(false);
        setTitle("Find in Document");


        // Only raises the cancel flag; a running search sees it through
        // progressListener.isCanceled. The button stays hidden until updateProgressNow shows it.
        cancelButton = new CloseButton(new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                cancelSearch = true;
            }
        });
        cancelButton.setIcon(new ImageIcon(IconUtilities.getImage("cancel11.gif")));
        cancelButton.setRolloverIcon(new ImageIcon(IconUtilities.getImage("cancel11_roll.png")));

        // Range 0..10000 lets updateProgressNow map a fraction directly, e.g. progress 0.25
        // becomes value 2500.
        progressBar = new JProgressBar(0, 10000);

        initDialog();
        pack();

        setLocationRelativeTo(owner);
        setResizable(false);

        // When the dialog gains focus, the opposite window is the one the user came from, so the
        // target is resolved against that window rather than the dialog itself.
        addWindowFocusListener( new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent windowEvent) {
                getCurrentFindableComponent(windowEvent.getOppositeWindow());
            }

            public void windowLostFocus(WindowEvent windowEvent) {
            }
        });
        // Closing from the window decoration cancels any running search and re-enables the owner
        // window, as the Close button does.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                cancelSearch = true;
                setFindingNow(false);
            }
        });
    }


    /**
     * Builds buttons, key bindings and layout; findLabel must be created here before setFindingNow
     * can run.
     */
    private void initDialog() {
        findPrevBtn = new JButton(findPrevAction);
        findPrevBtn.setMnemonic('p');


        findNextBtn = new JButton(findNextAction);
        findNextBtn.setMnemonic('n');

        findAllBtn = new JButton(findAllAction);
        findAllBtn.setMnemonic('a');

        final JButton closeButton = new JButton("Close");
        closeButton.setMnemonic('d');
        // Clears the finding state before hiding, so the owner window is not left disabled by an
        // unfinished search.
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                cancelSearch = true;
                setFindingNow(false);
                closeDialog();
            }
        });

        // ESC closes the dialog
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeFindDialog");
        // Bindings use WHEN_IN_FOCUSED_WINDOW, so these keys work wherever focus sits inside the
        // dialog, not only in the text field.
        findText.getActionMap().put("closeFindDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeButton.doClick();
            }
        });

        // F3 or Ctrl + G for Find Next
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "findNext");
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK), "findNext");
        findText.getActionMap().put("findNext", findNextAction);


        // Shift + F3 or Ctrl + Shift + G for Find Previous
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_F3, ActionEvent.SHIFT_MASK), "findPrevious");
        findText.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | ActionEvent.SHIFT_MASK), "findPrevious");
        findText.getActionMap().put("findPrevious", findPrevAction);


        // Disable the Find buttons if the Find Text field is empty
        if (findText.getText().length() < 1) {
            // Applies only to the initial text; afterwards caretListener keeps the buttons in step
            // with the field contents.
            findBtnAction.setEnabled(false);
            findNextBtn.setEnabled(false);
            findPrevBtn.setEnabled(false);
        }
        // The default button is Find Next
        getRootPane().setDefaultButton(findNextBtn);

        // Keep Find Next as the default button when the case sensitivity changes
        caseSensitiveChkbx.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getRootPane().setDefaultButton(findNextBtn);
            }
        });

        getContentPane().setLayout(new BorderLayout());
        JPanel left = new JPanel();
        left.setLayout(new GridBagLayout());
        left.setBorder(new EmptyBorder(8, 0, 0, 0));

        // One shared constraints object: REMAINDER puts each added component on its own full-width
        // row with 15-pixel side insets.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(0, 15, 0, 15);


        Box findPanel = Box.createHorizontalBox();
        findLabel = new JLabel("Find");
        findPanel.add(findLabel);
        findPanel.add(Box.createHorizontalStrut(5));
        findPanel.add(findText);

        left.add(findPanel, gridBagConstraints);

        left.add(optionsComponent, gridBagConstraints);

        JPanel right = new JPanel();
        right.setLayout(new BorderLayout());
        right.setBorder(new EmptyBorder(8, 8, 8, 8));

        JPanel rightTop = new JPanel(new BorderLayout(8, 8));
        rightTop.add(findNextBtn, BorderLayout.NORTH);
        rightTop.add(findPrevBtn, BorderLayout.CENTER);
        rightTop.add(findAllBtn, BorderLayout.SOUTH);

        right.add(rightTop, BorderLayout.NORTH);
        // An empty filler takes the centre so Close sits at the bottom, apart from the three find
        // buttons.
        right.add(new JPanel(), BorderLayout.CENTER);
        right.add(closeButton, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(findNextBtn);

        getContentPane().add(left, BorderLayout.CENTER);
        getContentPane().add(right, BorderLayout.EAST);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        
        // Cancel button and progress bar start out in the layout; showDialog hides them until a
        // search reports progress.
        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.add(cancelButton, BorderLayout.WEST);
        progressPanel.add(progressBar, BorderLayout.CENTER);
        bottomPanel.add(progressPanel, BorderLayout.WEST);
        
        bottomPanel.add(statusBar, BorderLayout.CENTER);

        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }


    /**
     * Typing moves the caret, so this runs on each edit of findText; isEmpty holds true when the
     * field has text, enabling the find buttons, and false when it is empty.
     */
    CaretListener caretListener = new CaretListener() {
        public void caretUpdate(final CaretEvent e) {
            boolean isEmpty = findText.getText().length() > 0;
            findBtnAction.setEnabled(isEmpty);
            findNextBtn.setEnabled(isEmpty);
            findAllBtn.setEnabled(isEmpty);
            findPrevBtn.setEnabled(isEmpty);
            getRootPane().setDefaultButton(findNextBtn);
        }
    };

    /**
     * Result codes of getCurrentFindableComponent, also cached in lastComponentType.
     */
    private static final int TEXT_COMPONENT_FIND = 1, FINDABLE_FIND = 2, NO_FIND = 0;


    /**
     * Shows the dialog only when there is something to search; progress widgets are hidden because
     * no search is running when it opens.
     */
    public void showDialog() {

        // Removed first and re-added at the end, so repeated calls never register the listener
        // twice and the selectAll below does not toggle the buttons.
        findText.removeCaretListener(caretListener);

        if (getCurrentFindableComponent(null) == NO_FIND) {
            return;
        }

        findText.selectAll();

        if(textComponent != null) {
            textComponent.requestFocusInWindow();
        }
        if (findableComponent != null) {
            findableComponent.requestFocusInWindow();
        }
        requestFocus();
        cancelButton.setVisible(false);
        progressBar.setVisible(false);
        setVisible(true);
        findText.requestFocusInWindow();
        findText.addCaretListener(caretListener);
    }

    public void closeDialog() {
        setVisible(false);
    }

    /**
     * A JTextPane's getText returns its markup, so it is rendered in a throwaway HTML pane and the
     * selected text gives the displayed characters; other components return getText as is. A null
     * selection becomes "".
     */
    private String getVisibleText(JTextComponent textComponent) {
        if (!(textComponent instanceof JTextPane)) return textComponent.getText();
        JTextPane tempPane = new JTextPane();
        tempPane.setContentType("text/html");
        tempPane.setText(textComponent.getText());
        tempPane.selectAll();
        String visibleText = tempPane.getSelectedText();
        return visibleText == null ? "" : visibleText;
    }

    /**
     * Remembered so that a lookup made while the dialog itself is focused reuses the last target.
     */
    private int lastComponentType = NO_FIND;

    /**
     * Resolves the search target in priority order: a Findable in a DocumentViewerWrapper, then a
     * lone text component inside that viewer, then the menu's target JTextPane, then the
     * exportable component if it is a JTextPane; otherwise NO_FIND. A null window while the dialog
     * is focused returns the cached type unchanged.
     */
    private int getCurrentFindableComponent(Window focusedWindow) {

        JComponent exportableComp;
        if (focusedWindow == null && isFocused()) {
            return lastComponentType;
        }
        if (focusedWindow == null) {
            focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        }
        JFrame mainFrame;
        // A focused window that is not an AbstractFrame, such as this dialog, falls back to the
        // application's main frame.
        if (focusedWindow instanceof AbstractFrame) {
            mainFrame = (JFrame) focusedWindow;
        } else {
            mainFrame = GuiUtilities.getMainFrame();
        }

        JComponent selectedTextComponent = menuHelper.getMenuTargetComponent();


        textComponent = null;
        exportableComp = ((AbstractFrame) mainFrame).getExportableComponent();

        if (exportableComp instanceof DocumentViewerWrapper) {
            DocumentViewerWrapper documentViewerWrapper = (DocumentViewerWrapper) exportableComp;

            Findable findable = documentViewerWrapper.getFindable();

            if (findable != null) {
                // Options are rebuilt only when the Findable instance changes, so option edits
                // persist while the same viewer stays current.
                if (findable != this.findable) {
                    this.findable = findable;
                    // Lets the Findable's options read the live search text whenever they need it,
                    // not a copy taken now.
                    Callable<String> callable = new Callable<String>() {
                        public String call() throws Exception {
                            return findText.getText();
                        }
                    };
                    findableAdditionalOptions = this.findable.getAdditionalOptions(callable);
                    // Pairs with savePreferences in doFind, so option values carry over between
                    // viewers and sessions.
                    findableAdditionalOptions.restorePreferences();

                    findableComponent = documentViewerWrapper;

                    checkOptionsPanelContainsCorrectComponent();

                }
                lastComponentType = FINDABLE_FIND;
                return FINDABLE_FIND;
            } else {
                // Clearing these makes the options area revert to the case-sensitivity checkbox.
                this.findable = null;
                findableComponent = null;
                findableAdditionalOptions = null;
                // look for a single text component inside the viewer
                JTextComponent textComponent = getJTextComponentChild(documentViewerWrapper.getComponent());
                if (textComponent != null) {
                    this.textComponent = textComponent;
                    checkOptionsPanelContainsCorrectComponent();
                    lastComponentType = TEXT_COMPONENT_FIND;
                    return TEXT_COMPONENT_FIND;
                }
            }
        } else {
            findable = null;
            findableComponent = null;
            findableAdditionalOptions = null;
        }

        // Synchronises the options area for the fall-through cases, where any Findable state has
        // just been cleared.
        checkOptionsPanelContainsCorrectComponent();

        if (selectedTextComponent instanceof JTextPane) {
            textComponent = (JTextPane) selectedTextComponent;
            lastComponentType = TEXT_COMPONENT_FIND;
            return TEXT_COMPONENT_FIND;
        } else if (exportableComp instanceof JTextPane) {
            textComponent = (JTextPane) exportableComp;
            lastComponentType = TEXT_COMPONENT_FIND;
            return TEXT_COMPONENT_FIND;
        }
        // nothing searchable in this window
        lastComponentType = NO_FIND;
        return NO_FIND;
    }

    /**
     * Starts as a fresh instance that never equals findableAdditionalOptions, so the first check,
     * even with null, builds the panel.
     */
    private Options findableAdditionalOptionsWhenLastChecked = new Options(FindDialog.class);

    /**
     * Compares by identity and rebuilds only on change, then packs to resize the dialog. Find All
     * is shown only for a Findable that supports it.
     */
    private void checkOptionsPanelContainsCorrectComponent() {
        if(findableAdditionalOptions == findableAdditionalOptionsWhenLastChecked) {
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
        findAllBtn.setVisible(findable != null && findable.canFindAll());
        pack();
    }

    /**
     * Walks down a chain of single children; a JScrollPane is entered through its viewport view
     * rather than its children. Any level with zero or several children yields null. Example:
     * panel > scroll pane > text area returns the text area, but a panel holding a label and a
     * text area returns null.
     */
    private JTextComponent getJTextComponentChild(Container parent) {
        Component[] components = parent.getComponents();


        if (parent instanceof JScrollPane) {
            Component c;

            c = ((JScrollPane) parent).getViewport().getView();

            if (c instanceof JTextComponent) {
                return (JTextComponent) c;
            } else if (c instanceof Container) {
                return getJTextComponentChild((Container) c);
            }

            return null;
        } else if (components.length == 0) {
            return null;
        } else if (components.length == 1) {
            if (components[0] instanceof JTextComponent) {
                return (JTextComponent) components[0];
            } else if (components[0] instanceof Container) {
                return getJTextComponentChild((Container) components[0]);
            } else {
                return null;
            }
        } else {
            // more than one child component is not searched
            return null;
        }
    }


    /**
     * Always starts a new forward search.
     */
    private Action findBtnAction = new AbstractAction("Find") {
        public void actionPerformed(ActionEvent e) {
            doFind(true, true, false);
        }
    };

    /**
     * Handed out through getFindAction for menus; it only opens the dialog.
     */
    private Action findAction = new AbstractAction("Find in Document...") {
        public void actionPerformed(ActionEvent e) {
            showDialog();
        }
    };

    private final GeneiousActionOptions findAllOptions = new GeneiousActionOptions("Find All");
    /**
     * New forward search with findAll set; only reachable when findAllBtn is visible for a
     * Findable.
     */
    private GeneiousAction findAllAction = new GeneiousAction(findAllOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            doFind(true, true, true);
        }
    };
    
    private final GeneiousActionOptions findNextOptions = new GeneiousActionOptions("Find Next").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK));
    /**
     * Continues from the current hit rather than forcing a new search; its shortcut matches the
     * dialog's Ctrl+G binding.
     */
    private GeneiousAction findNextAction = new GeneiousAction(findNextOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            doFind(false, true, false);
        }
    };
    private final GeneiousActionOptions findPrevOptions = new GeneiousActionOptions("Find Previous").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.SHIFT_MASK | GuiUtilities.MENU_MASK));
    /**
     * Same as Find Next but searches backwards.
     */
    private GeneiousAction findPrevAction = new GeneiousAction(findPrevOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            doFind(false, false, false);
        }
    };


    private void setStatusMessage(String message) {
        statusBar.setExtraMessage(message);
    }

    /**
     * @param newSearch indicates whether this is a new search string (ie, different to last time)
     * @param forward   whether this is a forward search or not (find previous)
     * @return the find options for the current search text and settings
     */
    private Findable.FindOptions getCurrentFindOptions(boolean newSearch, boolean forward) {
        return new Findable.FindOptions(findText.getText(), caseSensitiveChkbx.isSelected(), newSearch, forward, findableAdditionalOptions);
    }

    /**
     * Re-resolves the target on every call. The text path completes synchronously; the Findable
     * path hands off to a FindTask thread.
     */
    private void doFind(boolean forceNewSearch, boolean forward, boolean findAll) {


        int compType = getCurrentFindableComponent(null);
        String toFind = findText.getText();

        if (compType == TEXT_COMPONENT_FIND) {
            textComponent.requestFocusInWindow();

            int offset = 0;


            String visibleText = getVisibleText(textComponent);

            // Both sides are lowercased so indexOf matches regardless of case.
            if (!caseSensitiveChkbx.isSelected()) {
                visibleText = visibleText.toLowerCase();
                toFind = toFind.toLowerCase();
            }

            // Resumes only when the current selection equals the search text, i.e. sits on the
            // previous hit; otherwise the whole text is searched. Example: "abcabc" with "abc"
            // selected at 0..3: forward searches substring(3), finds index 0, offset 3, and
            // selects 3..6. Backward from 3..6 searches "abc", and lastIndexOf gives 0, selecting
            // 0..3.
            if (!forceNewSearch) {
                String selectedText = textComponent.getSelectedText();
                if (selectedText != null && !caseSensitiveChkbx.isSelected()) {
                    selectedText = selectedText.toLowerCase();
                }
                if (selectedText != null && selectedText.equals(toFind)) {
                    if (forward) {
                        offset = textComponent.getSelectionEnd();
                        visibleText = visibleText.substring(offset);
                    } else {
                        visibleText = visibleText.substring(0, textComponent.getSelectionStart());
                    }
                }
            }

            int index;
            if (forward) {
                index = visibleText.indexOf(toFind);
            } else {
                index = visibleText.lastIndexOf(toFind);
            }
            final boolean found = index != -1;
            if (found) {
                textComponent.requestFocusInWindow();
                textComponent.select(offset + index, offset + index + toFind.length());
            }
            // This path never set the finding state, but clearing it re-enables the buttons and
            // field.
            setFindingNow(false);
            // When continuing and nothing is found, findComplete reports end or start of document
            // instead of not found.
            findComplete(forceNewSearch, forward, found, toFind);
        } else if (compType == FINDABLE_FIND) {
            if (findableComponent != null) {
                findableComponent.requestFocusInWindow();
            }
            if (findableAdditionalOptions != null) {
                // Stores the options used for this search so restorePreferences brings them back
                // later.
                findableAdditionalOptions.savePreferences();
            }


            Findable.FindOptions findOptions = getCurrentFindOptions(forceNewSearch, forward);
            findOptions.setFindAll(findAll);

            // If the dialog is hidden, e.g. when triggered from the menu, progress goes to a
            // separate ProgressFrame; otherwise the dialog's own bar and status are used via
            // progressListener.
            final boolean useProgressFrame = !isVisible();

            final ProgressListener listener = useProgressFrame ? new ProgressFrame("Searching", "Searching...", 500, true, getOwner()) : progressListener;

            // Re-enables the owner window; scheduled here for the ProgressFrame case and always
            // run by FindTask when it finishes.
            final Runnable enableOwner = new Runnable() {
                public void run() {
                    Window owner = getOwner();
                    if (owner != null) {
                        owner.setEnabled(true);
                    }
                }
            };


            if (useProgressFrame) {
                ThreadUtilities.runAfterDelay(enableOwner, 600, false);
            }


            // Shared with FindTask; both sides lock on done so the task's completion and the
            // switch to showing progress cannot interleave.
            final AtomicBoolean done = new AtomicBoolean(false);

            final AtomicBoolean showingProgress = new AtomicBoolean(false);


            final FindTask findTask = new FindTask(this, findOptions, listener, forceNewSearch, forward, toFind, done, showingProgress, enableOwner);

            Thread t = new Thread(findTask, "Find Dialog");
            t.start();

            // give quick searches a chance to finish before showing progress
            long start = System.currentTimeMillis();
            // Polls every 30 ms for up to 100 ms while blocking the calling thread; if the search
            // is already done, returns without ever disabling the controls or showing progress.
            while (System.currentTimeMillis() - start < 100) {
                if (done.get()) {
                    return;
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    // don't care
                }
            }

            // Either the task finished first and nothing is shown, or showingProgress is set
            // before the task checks it, so the task then posts setFindingNow(false) and the
            // controls come back.
            synchronized (done) {
                if (!done.get()) {
                    showingProgress.set(true);
                    setFindingNow(true);
                }
            }

        }

    }

    /**
     * Written by the worker thread and read on the event thread, hence volatile; cancelSearch is
     * raised by the UI and reset by FindTask at start.
     */
    volatile boolean cancelSearch = false;
    volatile double currentProgress = 0;
    volatile String currentProgressMessage = "";

    volatile boolean isIndeterminate = true;


    /**
     * Ignored unless a search is marked as finding, so updates from finished or very short
     * searches change nothing. Example: progress 0.4 with an empty message sets the bar to 4000
     * and the status to "40% Searching ...".
     */
    private Runnable updateProgressNow = new Runnable() {
        public void run() {
            if (!isFindingNow) {
                return;
            }
            if (!progressBar.isVisible()) {
                progressBar.setVisible(true);
                cancelButton.setVisible(true);
            }

            int intProgress = (int) (currentProgress * 10000);
            progressBar.setIndeterminate(isIndeterminate);
            if (!isIndeterminate) {
                progressBar.setValue(intProgress);
            }

            String message = currentProgressMessage;

            if (message.length() == 0) {
                message = "Searching ...";
            }

            message = (isIndeterminate ? message : String.format("%1.0f%% %s", currentProgress * 100, message));
            setStatusMessage(message);
        }
    };

    /**
     * Each progress callback defers the refresh by 100 ms instead of updating the UI from the
     * worker thread.
     */
    final void updateProgressSoon() {
        ThreadUtilities.runAfterDelay(updateProgressNow, 100, false);

    }

    /**
     * Read and written only on the event thread; setFindingNow asserts this.
     */
    private boolean isFindingNow = false;

    /**
     * While a search runs, disables the owner window, the Findable options, the buttons and the
     * field. Clearing it also hides the progress widgets; setting it does not show them, which
     * updateProgressNow does on the next update.
     */
    final void setFindingNow(boolean isFindingNow) {
        EdtUtilities.assertEventDispatchThread();

        this.isFindingNow = isFindingNow;

        if (!isFindingNow) {
            cancelButton.setVisible(false);
            progressBar.setVisible(false);
        }

        boolean enabled = !isFindingNow;

        Window owner = getOwner();
        if (owner != null) {
            owner.setEnabled(enabled);
        }

        if(findableAdditionalOptions != null) {
            findableAdditionalOptions.setEnabled(enabled);
        }


        findNextBtn.setEnabled(enabled);
        findAllBtn.setEnabled(enabled);
        findPrevBtn.setEnabled(enabled);
        findLabel.setEnabled(enabled);
        findText.setEnabled(enabled);

    }

    /**
     * Runs on the event thread after every search, whether found or not; it records the text in
     * history and sets the status.
     */
    final void findComplete(boolean forceNewSearch, boolean forward, boolean found, String toFind) {
        EdtUtilities.assertEventDispatchThread();


        if (toFind.length() <= 8192) { // very long search text is not stored
            PREFS.put(KEY_PREV_FIND_TEXT, toFind);
        }
        // Stored in the field's history whatever its length, unlike the preference above.
        findText.saveDictionaryWord(toFind);

        if (found) {
            setStatusMessage('"' + toFind + "\" found");
        } else {
            if (forceNewSearch) {
                setStatusMessage('"' + toFind + "\" not found");
            } else {
                if (forward) {
                    setStatusMessage("end of document");
                } else {
                    setStatusMessage("start of document");
                }
            }
            getRootPane().setDefaultButton(findNextBtn);
        }
    }


    /**
     * Used only when the dialog is visible: it records progress in the volatile fields and
     * schedules a refresh, and reports cancellation from cancelSearch.
     */
    private ProgressListener progressListener = new ProgressListener() {


        protected void _setProgress(double progress) {
            isIndeterminate = false;
            currentProgress = progress;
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

        @Override
        public boolean isCanceled() {
            return cancelSearch;
        }
    };




    /**
     * Accessors let the menus share these actions with the dialog's own buttons.
     */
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
     * Re-resolves the target, which also updates the cached fields and options area, then enables
     * the three menu actions only when something is searchable.
     */
    public void checkActionEnabledStates() {
        if (getCurrentFindableComponent(null) == NO_FIND) {
            DebugLog.log("find disable");
            findAction.setEnabled(false);
            findNextAction.setEnabled(false);
            findPrevAction.setEnabled(false);
        } else {
             DebugLog.log("find enable: "+findable+", "+textComponent);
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
