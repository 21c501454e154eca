/*
 * Lets the user give the location of a program file, either by typing it into a file panel or by
 * picking a hit from an automatic search of the disk, and keeps the chosen path for the caller.
 * The constructor stacks two radio buttons, each above the panel it enables, and wires a shared
 * listener so OK is enabled only while getChosenLocation returns a path. The search panel runs its
 * search through a pausable run button and appends hits to a list model that its list shows. OK,
 * Cancel and Escape each stop a running search, and only OK stores the chosen path.
 */
package com.nordedex.components;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogAction;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.AcceptingResultListener;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.virion.jam.util.SimpleListener;

/**
 * Used by geneious to find a file if we can't find it at the location we
 * expected it to be at
 *
 */
public class FindFileDialog {
    /**
     * Null until OK is pressed; then holds getChosenLocation's result, which may itself be null.
     */
    private String fileLocation = null;
    private Box contentBox = new Box(BoxLayout.PAGE_AXIS);
    private DialogOptions dialogOptions;
    private final JRadioButton specifyButton;
    private final JRadioButton locateButton;
    private final FileSelectionPanel filePanel;
    private final AutomatedSearchPanel searchPanel;


    public String getFileLocation() {
        return fileLocation;
    }

    public FindFileDialog(String programName, String fileName) {
        filePanel = new FileSelectionPanel(fileName, 0);
        searchPanel = new AutomatedSearchPanel(programName);
        ButtonGroup buttonGroup = new ButtonGroup();
        specifyButton = new JRadioButton("I want to specify the location of " + programName, true);
        buttonGroup.add(specifyButton);
        locateButton = new JRadioButton("I want "+ Program.name() +" to tell me where " + programName + " is located ", false);
        buttonGroup.add(locateButton);

        specifyButton.setAlignmentX(Box.LEFT_ALIGNMENT);
        contentBox.add(specifyButton);
        filePanel.setAlignmentX(Box.LEFT_ALIGNMENT);
        contentBox.add(filePanel);
        locateButton.setAlignmentX(Box.LEFT_ALIGNMENT);
        contentBox.add(locateButton);
        searchPanel.setAlignmentX(Box.LEFT_ALIGNMENT);
        contentBox.add(searchPanel);

        // Specify starts selected, so the search panel starts disabled to match; the radio
        // listeners below flip both panels together.
        searchPanel.setEnabled(false);


        // Stops any running search, then copies the current choice into fileLocation.
        final DialogAction okAction = new DialogAction("OK") {
            public boolean performed(GDialog dialog) {
                searchPanel.stopSearchAction();
                fileLocation = getChosenLocation();
                return true;
            }
        };

        // Cancel stops the search but leaves fileLocation untouched, so getFileLocation keeps
        // returning null.
        DialogAction cancelAction = new DialogAction("Cancel") {

            public boolean performed(GDialog dialog) {
                searchPanel.stopSearchAction();
                return true;
            }
        };

        // Escape, caught anywhere in the focused window, only stops a running search; it does not
        // itself close the dialog or store a location.
        InputMap inputMap = contentBox.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeFindDialog");
        ActionMap actionMap = contentBox.getActionMap();
        actionMap.put("closeFindDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                searchPanel.stopSearchAction();
            }
        });

        // Shared by both panels: any filename edit or hit selection re-evaluates whether OK may be
        // pressed.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                okAction.setEnabled(getChosenLocation() != null);
            }
        };
        searchPanel.addListSelectionChangeListener(listener);
        filePanel.addFilenameChangeListener(listener);

        // Switching option enables one panel and disables the other (disabling the search panel
        // also stops its search), then rechecks OK, since the chosen location depends on which
        // button is selected.
        specifyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                filePanel.setEnabled(true);
                searchPanel.setEnabled(false);
                okAction.setEnabled(getChosenLocation() != null);
            }
        });
        locateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                filePanel.setEnabled(false);
                searchPanel.setEnabled(true);
                okAction.setEnabled(getChosenLocation() != null);
            }
        });
        dialogOptions = new DialogOptions(new DialogAction[]{okAction, cancelAction}, "Locate " + programName, GuiUtilities.getMainFrame());
    }

    /**
     * Returns the typed text when specify is selected, with an empty string turned into null, or
     * the selected hit's absolute path when locate is selected, and null otherwise; a blank text
     * field therefore gives null and keeps OK disabled.
     */
    final String getChosenLocation() {
        String result = null;
        if (specifyButton.isSelected()) {
            result = filePanel.getText();
            if (result.length() == 0) {
                result = null;
            }
        } else if (locateButton.isSelected()) {
            File selFile = searchPanel.getSelectedFile();
            if (selFile != null) {
                result = selFile.getAbsolutePath();
            }
        }
        return result;
    }

    /**
     * Hands the prepared options and content box to the dialog framework; fileLocation is filled
     * in only by the OK action.
     */
    public void show() {
        Dialogs.showDialog(dialogOptions, contentBox, null);
    }

    /**
     * Panel which helps the user find a file automatically.
     */
    static class AutomatedSearchPanel extends Box {
        /**
         * Three status lines: the first for progress or the hit count, the second for guidance,
         * the third for fallback notices.
         */
        final JLabel statusLabel;
        final JLabel statusLabel2;
        final JLabel statusLabel3;
        /**
         * Runs searchRunnable when clicked; stopSearchAction relies on its isRunning and
         * interrupt.
         */
        final PausableRunButton actionButton;
        final JList hitList;
        final String filename;
        /**
         * Backs hitList; searchRunnable appends hits to it as they are found.
         */
        final AppendableListModel<File> listModel;
        /**
         * Notified after every change of the list selection, once selectedFile has been updated.
         */
        private List<SimpleListener> listSelectionChangedListener = new LinkedList<SimpleListener>();
        final List<AcceptingResultListener<String>> resultListeners = new LinkedList<AcceptingResultListener<String>>();

        /**
         * Lays out, top to bottom, the run button, a 5-pixel gap, the scrollable single-selection
         * hit list and three initially empty status labels.
         */
        AutomatedSearchPanel(final String filename) {
            super(BoxLayout.PAGE_AXIS);
            this.filename = filename;
            setBorder(new EmptyBorder(5, 5, 0, 5));
            this.listModel = new AppendableListModel<File>();
            actionButton = new PausableRunButton("Search", "Pause", "Resume", searchRunnable);
            actionButton.setAlignmentX(LEFT_ALIGNMENT);
            add(actionButton);
            add(Box.createVerticalStrut(5));
            hitList = new JList((ListModel) listModel);
            hitList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            hitList.addListSelectionListener(new ListSelectionListener() {
                // Records the selection first so listeners that call getSelectedFile see the new
                // value.
                public void valueChanged(ListSelectionEvent e) {
                    selectedFile = (File) hitList.getSelectedValue();
                    for (Iterator iterator = listSelectionChangedListener.iterator(); iterator.hasNext();) {
                        SimpleListener listener = (SimpleListener) iterator.next();
                        listener.objectChanged();
                    }
                }
            });
            JScrollPane scrollPane = new JScrollPane(hitList);
            scrollPane.setAlignmentX(LEFT_ALIGNMENT);
            add(scrollPane);

            statusLabel = new JLabel("");
            statusLabel.setAlignmentX(LEFT_ALIGNMENT);
            add(statusLabel);
            statusLabel2 = new JLabel("");
            statusLabel2.setAlignmentX(LEFT_ALIGNMENT);
            add(statusLabel2);
            statusLabel3 = new JLabel("");
            statusLabel3.setAlignmentX(LEFT_ALIGNMENT);
            add(statusLabel3);
        }

        public void addListSelectionChangeListener(SimpleListener listener) {
            listSelectionChangedListener.add(listener);
        }

        public boolean hasHits() {
            return listModel.getSize() > 0;
        }

        /**
         * The search body. The first invokeAndWait disables the root pane of every open JFrame and
         * resets the list, labels and selection on the event thread before any hit is appended. A
         * filename containing / or \ is treated as a path: entries of its parent folder with the
         * same name are collected, and if the parent lists nothing a depth-first walk by name
         * follows. A bare name instead lists the home folder for entries starting with it. The
         * last invokeAndWait re-enables the frames and shows the totals.
         */
        Runnable searchRunnable = new Runnable() {
            public void run() {
                // Checked by the depth-first walk before each entry; cleared in the finally block
                // once this run ends.
                final AtomicBoolean keepGoing = new AtomicBoolean(true);
                try {
                    ThreadUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            for (Window w : JFrame.getWindows()) {
                                if (w instanceof JFrame) {
                                    ((JFrame) w).getRootPane().setEnabled(false);
                                }
                            }
                            listModel.clear();
                            setLabels();
                            statusLabel.setText("Searching for the file '" + filename + "'...");
                            selectedFile = null;
                            statusLabel2.setText("May take a few seconds to a few minutes, depending " +
                                    "on your computer system and whether the files are located on a network drive.");
                            statusLabel3.setText("");
                        }
                    });
                    if (filename.indexOf("/") != -1 || filename.indexOf("\\") != -1) {
                        File realFile = new File(filename);
                        // Entries come back exact-name first, so the loop ends at the first entry
                        // with another name, and realFile itself is skipped.
                        final Collection<File> items = findDirectoriesInCommon(realFile.getParentFile(), realFile.getName());
                        for (File file : items) {
                            if (file == null || realFile.equals(file)) {
                                continue;
                            }
                            if (!file.getName().equals(realFile.getName())) {
                                break;
                            }
                            listModel.append(file);
                        }

                        // items is empty only when the parent cannot be listed or holds no
                        // entries, because findDirectoriesInCommon returns every entry of a
                        // listable folder.
                        if (items.size() == 0) {
                            // nothing found.  try looking for a generalization
                            File possibleDir = realFile.getParentFile();
                            // When the parent exists, the loop climbs one ancestor at a time and
                            // stops early only at an ancestor that does not exist, keeping that
                            // ancestor's parent; otherwise it reaches null and the walk starts
                            // from user.dir. A missing parent is kept as the start.
                            if (possibleDir.exists()) {
                                while (possibleDir != null) {
                                    possibleDir = possibleDir.getParentFile();
                                    if (possibleDir != null && !possibleDir.exists()) {
                                        possibleDir = possibleDir.getParentFile();
                                        break;
                                    }
                                }
                                ThreadUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                        statusLabel3.setText("No matches found for the complete path. Searching for the file anyway...");
                                    }
                                });
                            }
                            SimpleListener listener = new SimpleListener() {
                                public void objectChanged() {
                                    listModel.append((File) hitList.getSelectedValue());
                                }
                            };
                            addListSelectionChangeListener(listener);
                            // Runs synchronously until the walk finishes or keepGoing is cleared,
                            // appending each exact-name match as it is found.
                            searchForFileName(listModel, possibleDir == null ? new File(System.getProperty("user.dir")) : possibleDir, realFile.getName(), keepGoing);
                            listSelectionChangedListener.remove(listener);
                        }
                    } else {
                        // Bare name: the home folder's entries are sorted exact match, then prefix
                        // match, then the rest, so the loop appends both matching groups and stops
                        // at the first non-match; for muscle with entries docs, Muscle3 and muscle
                        // it appends muscle then Muscle3.
                        final Collection<File> items = findDirectoriesInCommon(new File(System.getProperty("user.home")), filename);
                        for (File file : items) {
                            if (file == null) continue;
                            if (!file.getName().toLowerCase().startsWith(filename.toLowerCase())) {
                                break;
                            }
                            listModel.append(file);
                        }
                    }
                    ThreadUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            for (Window w : JFrame.getWindows()) {
                                if (w instanceof JFrame) {
                                    ((JFrame) w).getRootPane().setEnabled(true);
                                }
                            }
                            statusLabel.setText("Search complete.");
                            statusLabel2.setText("");
                            statusLabel3.setText("");

                            setLabels();

                        }
                    });
                } catch (InterruptedException | java.lang.reflect.InvocationTargetException e) {
                    //ignore
                } finally {
                    keepGoing.set(false);
                }
            }
        };

        /**
         * Reports the hit count in the first two labels, e.g. 3 hits give "3 matches found.", and
         * clears the third.
         */
        final void setLabels() {
            switch (listModel.getSize()) {
                case 0:
                    statusLabel.setText("No matches found.");
                    statusLabel2.setText("");
                    break;
                case 1:
                    statusLabel.setText("One match found.  ");
                    statusLabel2.setText("Select the file above if you wish to use it.");
                    break;
                default:
                    statusLabel.setText("" + listModel.getSize() + " matches found.  ");
                    statusLabel2.setText("Select one of the files in the list above if you wish to use it.");
                    break;
            }
            statusLabel3.setText("");
        }

        /**
         * Last selected hit, or null; set by the list listener and reset when a search starts.
         */
        private File selectedFile = null;

        File getSelectedFile() {
            return selectedFile;
        }

        /**
         * Items are added to the backing list on the caller's thread, while the matching add event
         * is handed to ThreadUtilities.invokeNowOrLater.
         */
        static class AppendableListModel<T> extends AbstractListModel {
            private List<T> list = new LinkedList<T>();

            public Object getElementAt(int index) {
                return list.get(index);
            }

            public int getSize() {
                return list.size();
            }

            public void append(T item) {
                list.add(item);
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        // Indices are read when the event fires, so they point at the list's last
                        // item at that moment.
                        fireIntervalAdded(this, list.size() - 1, list.size() - 1);
                    }
                });
            }

            public T get(int index) {
                return list.get(index);
            }

            public void clear() {
                list.clear();
            }
        }

        /**
         * Only interrupts when the button reports a run in progress, so calling it while idle does
         * nothing.
         */
        public void stopSearchAction() {
            if (actionButton.isRunning()) {
                actionButton.interrupt();
            }
        }

        /**
         * Disabling stops any running search before the labels, button and list are greyed out.
         */
        @Override
        public void setEnabled(boolean enabled) {
            if (!enabled) {
                stopSearchAction();
            }
            statusLabel.setEnabled(enabled);
            statusLabel2.setEnabled(enabled);
            statusLabel3.setEnabled(enabled);
            actionButton.setEnabled(enabled);
            hitList.setEnabled(enabled);
        }
    }

    /**
     * @return the entries of the directory (none if it is not one), those named <code>name</code> first,
     * then those whose name starts with it (ignoring case), then the rest
     */
    private static java.util.List<File> findDirectoriesInCommon(File directory, final String name) {
        java.util.List<File> entries = new java.util.ArrayList<File>();
        // A null directory, a missing one or a plain file all give an empty list, because
        // listFiles returns null for the last two.
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return entries;
        }
        entries.addAll(java.util.Arrays.asList(files));
        final String lowerName = name.toLowerCase();
        // Ranks each entry 0 for an exact name, 1 for a case-insensitive prefix and 2 otherwise;
        // the sort is stable, so entries keep their listFiles order within a rank. With name tool,
        // entries readme, Toolkit and tool sort as tool, Toolkit, readme.
        entries.sort(java.util.Comparator.comparingInt(new java.util.function.ToIntFunction<File>() {
            public int applyAsInt(File file) {
                if (file.getName().equals(name)) return 0;
                if (file.getName().toLowerCase().startsWith(lowerName)) return 1;
                return 2;
            }
        }));
        return entries;
    }

    /**
     * Adds to the model every file named <code>name</code> under the directory (searched depth first),
     * until <code>keepGoing</code> is cleared.
     */
    private static void searchForFileName(AutomatedSearchPanel.AppendableListModel<File> model, File directory, String name, java.util.concurrent.atomic.AtomicBoolean keepGoing) {
        // A folder that cannot be listed ends this branch quietly.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        // Matches are appended before descending, so a matching folder appears before anything
        // found inside it; the flag is checked once per entry, nested calls included.
        for (File file : files) {
            if (!keepGoing.get()) {
                return;
            }
            if (file.getName().equals(name)) {
                model.append(file);
            }
            if (file.isDirectory()) {
                searchForFileName(model, file, name, keepGoing);
            }
        }
    }
}
