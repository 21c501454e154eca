package com.nordedex.utilities;

import com.nordedex.components.GeneiousListRenderer;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

/**
 *
 * Utility methods for file load and save dialogs and file type descriptions.
 */
public class FileUtils {

    private FileUtils() {
    } // no instances

    private static Preferences preferences = Preferences.userNodeForPackage(FileUtils.class);
    private static String defaultDirectory = null;

    /**
     * The file extension for Geneious files, including the leading .
     */
    public static final String GENEIOUS_FILE_EXTENSION = ".geneious";

    /**
     * Extensions for geneious compression formats that Geneious is able to read from
     */
    public static final String[] geneiousSupportedCompressions = new String[]{".zip", ".gz"};

    /**
     * Prefix of the Geneious file type descriptions.
     */
    public static final String GENEIOUS_FILE_DESCRIPTION_BASE = "Geneious ";

    /**
     * The description of Geneious documents
     */
    public static final String GENEIOUS_FILE_DESCRIPTION = "Geneious (*.geneious)";

    /**
     * The description of Geneious documents that have been compressed using one of the formats in geneiousSupportedCompressions
     *
     * @param extension the file extension to use
     * @return the file type description to be used for the compressed version of files
     */
    public static String compressedDescription(String extension) {
        return "Geneious compressed (*" + extension + ")";
    }

    /**
     * Set the directory that the load dialog starts in when no previously used folder has been remembered.
     *
     * @param directory The path to the directory to use as default.
     */
    public static void setDefaultSaveAndLoadDirectory(String directory) {
        defaultDirectory = directory;
    }

    public static String defaultSaveExtension() {
        // This gives ".geneious.zip", because the first supported compression is the save default.
        return GENEIOUS_FILE_EXTENSION + geneiousSupportedCompressions[0];
    }

    /**
     * The match ignores case, so "A.GZ" counts as compressed. A null name throws.
     */
    public static boolean isCompressed(String name) {
        for (String compextension : geneiousSupportedCompressions)
            if (name.toLowerCase().endsWith(compextension))
                return true;
        return false;
    }

    public static boolean isCompressed(File file) {
        return isCompressed(file.getName());
    }

    /**
     * For use in building file format descriptions for dialogs. Takes a description and list of extensions and
     * returns "foo (*.ext)" or "foo (*.e1; *.e2)" depending on the number of extensions given.
     *
     * @param description The format or type of the file (e.g. "FASTA", or "Sequence")
     * @param extensions  A list of the possible file extensions for the format. Can be an empty array, in which case
     *                    the description is followed by empty parentheses.
     * @return The formatted description
     */
    public static String verboseFileTypeDescription(String description, String... extensions) {
        return verboseFileTypeDescription(false, description, extensions);
    }

    /**
     * Same as {@link #verboseFileTypeDescription(String, String...)}, e.g. "PDF (*.pdf)".
     */
    public static String describeFileType(String description, String[] extensions) {
        return verboseFileTypeDescription(description, extensions);
    }

    /**
     * For use in building file format descriptions for dialogs. Takes a description and list of extensions and
     * returns "foo (*.ext)" or "foo (*.e1; *.e2)" depending on the number of extensions given.
     *
     * @param proOnly if true the description will display that the file type is for Geneious Pro only.
     * @param description The format or type of the file (e.g. "FASTA", or "Sequence")
     * @param extensions A list of the possible file extensions for the format. Can be an empty array, in which case
     * the description is followed by empty parentheses.
     * @return The formatted description
     */
    public static String verboseFileTypeDescription(boolean proOnly, String description, String... extensions) {
        // For example, ("FASTA", ".fa", ".fasta") gives "FASTA (*.fa; *.fasta)". No extensions
        // gives "FASTA ()".
        StringBuffer out = new StringBuffer(description);
        out.append(" (");
        boolean firstExtension = true;
        for (String extension : extensions) {
            if (!firstExtension)
                out.append("; ");
            firstExtension = false;
            out.append("*");
            out.append(extension);
        }
        out.append(")");
        return proOnly ? License.proOnlyName(out.toString()) : out.toString();
    }


    /**
     * Interface for any file filter with user configurable and platform independent name.
     */
    public interface LoadFileNameFilter extends FilenameFilter {
        /**
         * @return the description shown for this filter in file and format choosers
         */
        String getDescription();
    }

    private static FilenameFilter extensionFilter(final boolean caseSensitive, final String... extensions) {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                for (String extension : extensions) {
                    if (caseSensitive) {
                        if (name.endsWith(extension))
                            return true;
                    } else {
                        // When case doesn't matter, both sides are lowercased, so ".TXT" matches
                        // "a.txt".
                        if (name.toLowerCase().endsWith(extension.toLowerCase()))
                            return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * @param caseSensitive  Whether the extensions should be matched case-sensitively or not
     * @param description    A description of the type of file. Can appear in the file dialog, e.g. "SBJI files (*.sbi)"
     * @param extensions     The extensions to match against, e.g. ".doc", ".xls"
     * @return Simple filter matching the list of optional Strings.
     */
    public static LoadFileNameFilter getSimpleLoadFileFilter(final boolean caseSensitive, final String description, final String... extensions) {
        final FilenameFilter filter = extensionFilter(caseSensitive, extensions);
        return new LoadFileNameFilter() {
            public String getDescription() {
                return description;
            }

            public boolean accept(File dir, String name) {
                return filter.accept(dir, name);
            }
        };
    }

    /**
     * Filter interface plugins should implement in order to accept the file they are saving.
     * Also should be implemented to give the user the option to select which type of file
     * the file is being saved as.
     */
    public interface SaveFileNameFilter extends LoadFileNameFilter {
        /**
         * @return Something like ".txt" with the appropriate extension as the default
         */
        String getDefaultExtension();
    }

    /**
     * @param caseSensitive    Whether the extensions should be matched case-sensitively or not
     * @param description      A description of the type of file. Can appear in the file dialog, e.g. "SBJI files (*.sbi)"
     * @param defaultExtension The default extension to use when saving. This must be one of the strings passed in the extensions argument, e.g. ".sbi"
     * @param extensions       The extensions to match against, e.g. ".doc", ".xls"
     * @return Simple filter matching the list of optional Strings.
     */
    public static SaveFileNameFilter getSimpleSaveFileFilter(final boolean caseSensitive, final String description, final String defaultExtension, final String... extensions) {
        final FilenameFilter filter = extensionFilter(caseSensitive, extensions);
        return new SaveFileNameFilter() {
            public String getDefaultExtension() {
                return defaultExtension;
            }

            public String getDescription() {
                return description;
            }

            public boolean accept(File dir, String name) {
                return filter.accept(dir, name);
            }
        };
    }

    /**
     * Names ending in "." are treated as illegal, as are names already used by a child service. It
     * tries "name 2", "name 3" and so on until one is free. The check uses the name before
     * legalisation, so the returned legal name could differ from the one checked.
     */
    public static String getLegalSubFolderName(String name, WritableDatabaseService service) {
        String returnName = name;
        int x = 2;
        while (returnName.endsWith(".") || service.getChildService(returnName) != null) {//first part checks it doesn't end in a .
            //find an original name
            returnName = name + " " + (x++);
        }
        return FileUtilities.getLegalFileName(returnName, "_");
    }

    /**
     * @param filters     The list of filters to sort
     * @param sortedOrder For each filter added (in order), the index of that filter in the unsorted list
     * @return the filters sorted in order of description
     */
    private static List<LoadFileNameFilter> sortFilters(List<LoadFileNameFilter> filters, int[] sortedOrder) {
        // Sort the filters alphabetically, for nice presentation.
        LoadFileNameFilter[] flist = filters.toArray(new LoadFileNameFilter[filters.size()]);
        // Insertion sort is stable, so filters whose descriptions compare equal ignoring case keep
        // their input order. Every move of a filter is mirrored in sortedOrder, so sortedOrder[i]
        // ends up as the original index of the filter now at position i. For example, descriptions
        // ["Text", "FASTA", "GenBank"] sort to ["FASTA", "GenBank", "Text"], with sortedOrder [1,
        // 2, 0].
        corrected_insertionSort(flist, sortedOrder);

        List<LoadFileNameFilter> filterList = new ArrayList<LoadFileNameFilter>();
        filterList.addAll(Arrays.asList(flist));
        return filterList;
    }

    /**
     * Sorts filterArray in place by description, ignoring case, and applies each shift to
     * indexOrder as well. The two arrays must be the same length and must start out aligned.
     */
    private static void corrected_insertionSort(LoadFileNameFilter[] filterArray, int[] indexOrder) {
        for (int p = 1; p < filterArray.length; p++) {
            LoadFileNameFilter tmp = filterArray[p];
            int indexTmp = indexOrder[p];
            int j;
            // The strict "> 0" stops at equal descriptions, which is what keeps the sort stable.
            for (j = p; j > 0 && compareFilterDescriptions(filterArray[j - 1], tmp) > 0; j--) {
                filterArray[j] = filterArray[j - 1];
                indexOrder[j] = indexOrder[j - 1];
            }
            filterArray[j] = tmp;
            indexOrder[j] = indexTmp;
        }
    }

    private static int compareFilterDescriptions(LoadFileNameFilter filter1, LoadFileNameFilter filter2) {
        return filter1.getDescription().compareToIgnoreCase(filter2.getDescription());
    }

    /**
     * This is the native save path. The format is chosen first in a separate dialog, because the
     * native file dialog offers no format list. It returns null if either dialog is cancelled, or
     * if the user refuses to overwrite a file that got an extension appended.
     */
    static UserSelectedFiles promptForSaveFileAwt(List<? extends SaveFileNameFilter> saveExtensionFilters, boolean rememberSelectedFormat, String filterPreferenceValueDefault
            , String title, String fileName) {
        String filterPreferenceStoreKey = null;
        List<LoadFileNameFilter> saveExtensions = new ArrayList<LoadFileNameFilter>();
        int filterDefaultIndex = 0;
        if (saveExtensionFilters != null) {
            saveExtensions.addAll(saveExtensionFilters);//we will want to pass a copy of this to showFormatChooser()
        }
        // The preference key is built from every filter's default extension in order. The
        // remembered format therefore only applies to the same set of formats; for example,
        // filters .fasta and .gb give the key "filter.fasta.gb".
        if (saveExtensionFilters != null && saveExtensionFilters.size() > 1) {
            //build up the filter preference store key
            filterPreferenceStoreKey = buildFilterKey(saveExtensionFilters);

            if (rememberSelectedFormat) {
                //try and get the desired default for the filter.  If there is no value then leave the given value as default
                filterPreferenceValueDefault = preferences.get(filterPreferenceStoreKey, filterPreferenceValueDefault);
            }
            for (int i = 0; i < saveExtensionFilters.size(); i++) {
                if (saveExtensionFilters.get(i).getDefaultExtension().equalsIgnoreCase(filterPreferenceValueDefault)) {
                    filterDefaultIndex = i;
                    break;
                }
            }
        } else if (saveExtensionFilters != null && saveExtensionFilters.size() == 1) {
            filterPreferenceStoreKey = buildFilterKey(saveExtensionFilters);
        }

        //build and show the file format chooser
        final int chosenFormatIndex = showFormatChooser(saveExtensions, filterDefaultIndex, false,
                "Select a format to save as:");
        // -666 is the cancel sentinel from showFormatChooser, which is kept apart from -1, "no
        // specific format".
        if (chosenFormatIndex == -666) {//-666 is returned by showFormatChooser for cancel
            return null;
        }//user hit cancel on the format chooser
        //get the selected filter
        SaveFileNameFilter filter = null;
        if (chosenFormatIndex != -1 && saveExtensionFilters != null) {
            filter = saveExtensionFilters.get(chosenFormatIndex);
        }//if -1 returned then use default
        //build the file dialog
        FileDialog fileDialog;
        Window window = findParentWindow();
        if (window instanceof Frame) {
            fileDialog = new FileDialog((Frame) window, title, FileDialog.SAVE);
        } else {
            // Any window that is not a Frame is cast to Dialog. findParentWindow falls back to the
            // shared root frame when no window is active.
            fileDialog = new FileDialog((Dialog) window, title, FileDialog.SAVE);
        }
        fileDialog.setDirectory(preferences.get("currentDirectoryPath", System.getProperty("user.home")));
        fileDialog.setFile(fileName);
        fileDialog.setVisible(true);
        //get the file the user selected
        String selectedName = fileDialog.getFile();
        if (selectedName == null) { //user hit cancel
            return null;
        }
        // FileDialog.getDirectory usually ends with a separator already, so this path can contain
        // a doubled separator. File accepts that form.
        selectedName = fileDialog.getDirectory() + File.separator + selectedName;
        boolean forceAddExtension = false;
        // If the name has any dot, even one in the middle, it counts as already having an
        // extension, and nothing is appended.
        if (filter != null && !selectedName.contains(".")) {
            //only add an extension when the name doesn't already have one
            forceAddExtension = true;
            selectedName += filter.getDefaultExtension();
        }
        //put the selected filter in the preference store if necessary
        if (rememberSelectedFormat && filterPreferenceStoreKey != null && filter != null) {
            preferences.put(filterPreferenceStoreKey, filter.getDefaultExtension());
        }

        //put the current directory in the preference store
        preferences.put("currentDirectoryPath", fileDialog.getDirectory());
        File chosenFile = new File(selectedName);
        //return null if an extension was added, the resulting file exists, and the user does not want to replace it
        if (forceAddExtension && chosenFile.exists()) {
            if (!confirmReplace(chosenFile)) {
                return null;
            }
        }
        final File[] chosenFiles = {chosenFile};
        final int chosenFormatIndex1 = chosenFormatIndex;
        return new UserSelectedFiles() {
            public File[] getFiles() {
                return chosenFiles;
            }

            public int fileType() {
                return chosenFormatIndex1;
            }
        };
    }

    private static Window findParentWindow() {
        // With no active window, such as before the main frame appears, the dialog is parented to
        // the shared JOptionPane root frame.
        Window window = FocusManager.getCurrentManager().getActiveWindow();
        if (window == null) {
            return JOptionPane.getRootFrame();
        }
        return window;
    }

    /**
     * The extensions are joined with no separator, so the key depends on the filters' order as
     * well as their contents.
     */
    private static String buildFilterKey(List<? extends SaveFileNameFilter> saveExtensionFilters) {
        StringBuilder filterPreferenceStoreKey = new StringBuilder("filter");
        for (SaveFileNameFilter filter : saveExtensionFilters) {
            filterPreferenceStoreKey.append(filter.getDefaultExtension());
        }
        return filterPreferenceStoreKey.toString();
    }

    /**
     * Prompts the user to enter a file and to specify the file format to save the file as.
     *
     * @param saveExtensionFilters A list of file extensions with descriptions of the 'file types' that can be used to save a file. null if no choice.
     * @param rememberSelectedFormat if the format chosen should be remembered.
     * @param defaultExtension   The extension to use as default. Must be the {@link SaveFileNameFilter#getDefaultExtension extension name} of one of the filters.
     * @param saveButtonText     The label for the save button
     * @param title              The title to give the file chooser
     * @param fileName           The file name initially offered to the user
     * @return The file the user wishes to save as or <code>null</code> if the user hits 'cancel'
     */
    public static UserSelectedFiles promptForSaveFile(List<? extends SaveFileNameFilter> saveExtensionFilters, boolean rememberSelectedFormat, String defaultExtension, String saveButtonText, String title, String fileName) {
        // On macOS the native AWT dialog is used, with a separate format chooser step. Other
        // platforms use the Swing chooser with one filter per format.
        Window window = findParentWindow();
        if (SystemUtilities.isMac()) {
            return promptForSaveFileAwt(saveExtensionFilters, rememberSelectedFormat, defaultExtension, title, fileName);
        } else {
            JFileChooser fileChooser = GuiUtils.createFileChooser(preferences.get("currentDirectoryPath", null), fileName, JFileChooser.SAVE_DIALOG, JFileChooser.FILES_ONLY, title, null);
            List<FileFilter> filters = null;
            String filterPreferenceStoreKey = null;
            if (saveExtensionFilters != null && saveExtensionFilters.size() > 0) {
                //build up the filter preference store key
                filterPreferenceStoreKey = buildFilterKey(saveExtensionFilters);

                if (rememberSelectedFormat) {
                    defaultExtension = preferences.get(filterPreferenceStoreKey, defaultExtension);
                }

                //add filters to the chooser and put in a list if we need to retrieve the filter later
                filters = new ArrayList<FileFilter>();
                FileFilter defaultFilter = null;
                for (final SaveFileNameFilter saveFilter : saveExtensionFilters) {
                    FileFilter filter = new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return file.isDirectory() || saveFilter.accept(file.getParentFile(), file.getName());
                        }

                        @Override
                        public String getDescription() {
                            return saveFilter.getDescription();
                        }
                    };

                    filters.add(filter);
                    fileChooser.addChoosableFileFilter(filter);
                    // An empty defaultExtension never matches, which leaves the chooser on
                    // whatever filter it picked itself. A null defaultExtension would throw here.
                    if (defaultExtension.length() > 0 && saveFilter.getDefaultExtension().equals(defaultExtension)) {
                        defaultFilter = filter;
                    }
                }

                // This is turned off after the filters are added, so only real save formats can be
                // chosen and the selection maps to an index in saveExtensionFilters.
                fileChooser.setAcceptAllFileFilterUsed(false);

                if (defaultFilter != null) {
                    fileChooser.setFileFilter(defaultFilter);
                }
            }
            fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
            if (fileChooser.showDialog(window, saveButtonText) == JFileChooser.APPROVE_OPTION) {
                //put the current directory path in prefs
                preferences.put("currentDirectoryPath", fileChooser.getCurrentDirectory().getPath());

                File selectedFile = fileChooser.getSelectedFile();

                //get the selected format, if any
                int formatIndex = -1;
                if (filters != null) {
                    FileFilter selectedFilter = fileChooser.getFileFilter();
                    // If the chooser reports no filter, the Geneious format is preferred, and then
                    // the first filter. This keeps formatIndex valid for the lookup below.
                    if (selectedFilter == null) {
                        for (FileFilter filter : filters) {
                            if (filter.getDescription().equals(GENEIOUS_FILE_DESCRIPTION)) {
                                selectedFilter = filter;
                            }
                        }
                        if (selectedFilter == null) {
                            selectedFilter = filters.get(0);
                        }
                    }

                    formatIndex = filters.indexOf(selectedFilter);
                    defaultExtension = saveExtensionFilters.get(formatIndex).getDefaultExtension();

                    if (rememberSelectedFormat && filterPreferenceStoreKey != null) {
                        preferences.put(filterPreferenceStoreKey, defaultExtension);
                    }

                    //add the extension to the filename
                    if (selectedFilter != null && !selectedFilter.accept(selectedFile) && selectedFile.getName().lastIndexOf(".") < 0) {
                        selectedFile = new File(selectedFile.getPath() + defaultExtension);
                    }
                }

                //return null if the chosen file exists and the user does not want to replace the file
                if (selectedFile.exists() && !confirmReplace(selectedFile)) {
                    return null;
                }

                final File[] chosenFiles = new File[]{selectedFile};
                final int chosenFormatIndex = formatIndex;
                return new UserSelectedFiles() {
                    public File[] getFiles() {
                        return chosenFiles;
                    }

                    public int fileType() {
                        return chosenFormatIndex;
                    }
                };
            } else {
                return null;
            }
        }
    }

    private static boolean confirmReplace(File selectedFile) {
        return Dialogs.showYesNoDialog(selectedFile.getName() + " already exists, do you want to replace it?",
                "Replace File?", null, Dialogs.DialogIcon.QUESTION);
    }

    static UserSelectedFiles promptForLoadFileAwt(List<LoadFileNameFilter> loadExtensions, int chooserFormatIndexDefault, boolean addFormatDetectionFilter, FileSelectionType fileSelectionType, String title) {
        int formatIndex = showFormatChooser(loadExtensions, chooserFormatIndexDefault, addFormatDetectionFilter,
                "Select a format you wish to open:");
        if (formatIndex == -666) {
            return null;
        } //-666 is returned by showFormatChooser for cancel
        //if asking for directory
        if (fileSelectionType == FileSelectionType.FOLDERS_ONLY) {
            // This system property makes the macOS native dialog pick folders. It is global, so it
            // is reset straight after the dialog closes, so later file dialogs are not affected.
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
        }
        //get the selected filter
        LoadFileNameFilter filter = null;
        if (formatIndex != -1 && loadExtensions != null) {
            filter = loadExtensions.get(formatIndex);
        }//if -1 returned then use default
        //build the file dialog
        FileDialog fileDialog;
        Window window = findParentWindow();
        if (window instanceof Frame) {
            fileDialog = new FileDialog((Frame) window, title, FileDialog.LOAD);
        } else {
            fileDialog = new FileDialog((Dialog) window, title, FileDialog.LOAD);
        }
        // A null filter, meaning auto-detect or no formats, shows every file.
        fileDialog.setFilenameFilter(filter);
        fileDialog.setDirectory(preferences.get("currentDirectoryPath", System.getProperty("user.home")));
        fileDialog.setVisible(true);
        System.setProperty("apple.awt.fileDialogForDirectories", "false");//set the java property back
        //get the file the user selected
        String fileName = fileDialog.getFile();
        if (fileName == null) {
            return null;
        }//user hit cancel
        // Unlike the save path, no separator is added, because the directory string from
        // FileDialog ends with one.
        fileName = fileDialog.getDirectory() + fileName;

        preferences.put("currentDirectoryPath", fileDialog.getDirectory());
        final File[] chosenFiles = new File[]{new File(fileName)};
        final int chosenFormatIndex = formatIndex;
        return new UserSelectedFiles() {
            public File[] getFiles() {
                return chosenFiles;
            }

            public int fileType() {
                return chosenFormatIndex;
            }
        };
    }

    /**
     * Returns the chosen format's index in the caller's unsorted list. It returns -1 for no list,
     * an empty list, auto-detect or no selection, and -666 when the user cancels. A single filter
     * with no auto-detect option returns 0 without showing any dialog.
     */
    static int showFormatChooser(List<LoadFileNameFilter> loadExtensions, int chooserFormatIndexDefault, boolean addFormatDetectionFilter, String message) {
        if (loadExtensions == null || loadExtensions.size() == 0) {
            return -1;
        }
        //if we only have 1 filter and don't want to display format detection
        if (loadExtensions.size() == 1 && !addFormatDetectionFilter) {
            // With nothing to choose between, the only format is picked without asking.
            return 0;
        }//choose the only file format
        // in order to track the original indices after sorting, also make a copy of the order array.
        int[] sortedOrder = new int[loadExtensions.size()];
        for (int i = 0; i < sortedOrder.length; i++) {
            sortedOrder[i] = i;
        }
        final List<LoadFileNameFilter> newFilters = sortFilters(loadExtensions, sortedOrder);

        //create the chooser dialog
        if (addFormatDetectionFilter) {
            // This is added after sorting, so auto-detect always stays first and is never counted
            // in sortedOrder.
            newFilters.add(0, new LoadFileNameFilter() {
                public String getDescription() {
                    return "<html><b>Auto Detect Format</b></html>";
                }

                public boolean accept(File dir, String name) {
                    return true;
                }
            });
        }
        AbstractListModel listModel = new AbstractListModel() {
            public int getSize() {
                return newFilters.size();
            }

            public Object getElementAt(int index) {
                return newFilters.get(index);
            }
        };
        final JList formatList = new JList(listModel);
        GeneiousListRenderer renderer = new GeneiousListRenderer();
        renderer.setStringFactory(new GeneiousListRenderer.StringFactory() {
            public String asString(Object o) {
                return ((LoadFileNameFilter) o).getDescription();
            }
        });
        formatList.setCellRenderer(renderer);
        formatList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        formatList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // A double click acts like pressing the dialog's default button, which accepts
                    // the highlighted format.
                    formatList.getRootPane().getDefaultButton().doClick();
                }
            }
        });
        JScrollPane scroller = new JScrollPane(formatList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        Window window = findParentWindow();
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Select Format", window, Dialogs.DialogIcon.QUESTION);
        options.setMaxWidth(450);
        JComponent label = Dialogs.createTextComponentForDialog(message, true, options);
        GPanel mainPan = new GPanel(new BorderLayout(0, 3));//goes between label and chooser panel
        mainPan.add(label, BorderLayout.NORTH);
        mainPan.add(scroller, BorderLayout.CENTER);
        mainPan.setBorder(new EmptyBorder(0, 0, 0, 8));
        /*select the current format chooser selection, if any.
        A default of -1 selects the first entry*/
        if (chooserFormatIndexDefault != -1) {
            //we may need to add 1 to account for "auto detect format"
            for (int i = 0; i < sortedOrder.length; i++) {
                // This maps the caller's unsorted index to its position in the sorted list. If no
                // entry matches, chooserFormatIndexDefault keeps its original value and is used as
                // a list position as it stands.
                if (sortedOrder[i] == chooserFormatIndexDefault) {
                    chooserFormatIndexDefault = i;
                    if (addFormatDetectionFilter) {
                        // The auto-detect entry is inserted at position 0, so every real format
                        // moves down one row.
                        chooserFormatIndexDefault++;
                    }
                    break;
                }
            }
        } else {
            chooserFormatIndexDefault = 0;
        }
        formatList.setSelectedIndex(chooserFormatIndexDefault);

        // give the list the focus once the dialog is showing
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                formatList.requestFocusInWindow();
            }
        });

        // Any result other than CANCEL, including closing the dialog, reads the list selection.
        if (Dialogs.showDialog(options, mainPan).equals(Dialogs.CANCEL)) {
            chooserFormatIndexDefault = -666;
        } else {
            // If nothing is selected, getSelectedIndex gives -1. With auto-detect on, choosing
            // auto-detect gives 0, which becomes -1 after the decrement. Only results of 0 or more
            // are mapped back through sortedOrder, so -1 means "no specific format" and -666 means
            // cancel.
            chooserFormatIndexDefault = formatList.getSelectedIndex();
            if (addFormatDetectionFilter) {
                chooserFormatIndexDefault--;
            }
            if (chooserFormatIndexDefault >= 0) {
                chooserFormatIndexDefault = sortedOrder[chooserFormatIndexDefault];
            }
        }
        return chooserFormatIndexDefault;
    }

    public static File promptForLoadFile(String title, final FilenameFilter filter, int fileSelectionType) {
        // A null filter gives an empty list, which means no format dialog and index -1. A single
        // filter is offered under a fixed description, and the auto-detect option is turned on.
        final List<LoadFileNameFilter> filters = filter == null ? Collections.<LoadFileNameFilter>emptyList() : Collections.singletonList(new LoadFileNameFilter() {
            public String getDescription() {
                return "Supported files only";
            }

            public boolean accept(File dir, String name) {
                return filter.accept(dir, name);
            }
        });

        // Multi-select is off here, so exactly one file comes back unless the result is null.
        UserSelectedFiles result = promptForLoadFile(filters, 0, false, true,
                FileSelectionType.valueOf(fileSelectionType), title, "Select");
        if (result == null) {
            return null;
        }
        return result.getFiles()[0];
    }

    public static enum FileSelectionType {
        FILES_AND_FOLDERS(JFileChooser.FILES_AND_DIRECTORIES),
        FILES_ONLY(JFileChooser.FILES_ONLY),
        FOLDERS_ONLY(JFileChooser.DIRECTORIES_ONLY);
        private final int fileSelectionType;

        FileSelectionType(int fileSelectionType) {
            this.fileSelectionType = fileSelectionType;
        }

        /**
         * This maps the JFileChooser selection-mode constants to the enum. Any other value throws
         * IllegalArgumentException.
         */
        public static FileSelectionType valueOf(int n) {
            if (n == JFileChooser.FILES_AND_DIRECTORIES) {
                return FILES_AND_FOLDERS;
            }
            if (n == JFileChooser.FILES_ONLY) {
                return FILES_ONLY;
            }
            if (n == JFileChooser.DIRECTORIES_ONLY) {
                return FOLDERS_ONLY;
            }
            throw new IllegalArgumentException("Unknown file selection type: " + n);
        }
    }

    /**
     * The return value from the Geneious load and save dialogs
     */
    public interface UserSelectedFiles {
        /**
         * @return An array of the files selected.
         *         For a save dialog there will only ever be one element in the array, but for a load dialog can be multiple.
         */
        public File[] getFiles();

        /**
         * @return the index of the type of file (extension) user selected from the list of extensions passed to
         *         the load or save dialog. This is an index starting from 0, corresponding to the order in the
         *         complete list of extensions from the {@link LoadFileNameFilter}s passed in, and <strong>NOT</strong> their order  in the list displayed in the
         *         dialog. You can use this to figure out the extension the user selected. Note that if they checked
         *         "auto detect format", the returned index will be -1.
         */
        public int fileType();
    }

    /**
     * Prompts the user to choose a directory.
     * <p/>
     * When on the Mac, a native dialog will always be used
     *
     * @param directoryPath The directory to start the dialog on
     * @param title         The title to give the chooser
     * @return The selected directory or <code>null</code> if the user hits cancel
     */
    public static File promptForDirectory(String directoryPath, String title) {
        if (SystemUtilities.isMac()) {
            // This is the same global macOS property as in promptForLoadFileAwt. It must be turned
            // back off after the dialog, or later native dialogs would only pick folders.
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
            FileDialog fileDialog;
            Window window = findParentWindow();
            if (window instanceof Frame) {
                fileDialog = new FileDialog((Frame) window, title, FileDialog.LOAD);
            } else {
                fileDialog = new FileDialog((Dialog) window, title, FileDialog.LOAD);
            }
            fileDialog.setDirectory(directoryPath);
            fileDialog.setVisible(true);
            System.setProperty("apple.awt.fileDialogForDirectories", "false");

            String fileName = fileDialog.getFile();
            if (fileName == null) {
                return null;
            }

            return new File(fileDialog.getDirectory(), fileName);
        }

        JFileChooser chooser = GuiUtils.createFileChooser(directoryPath, null, JFileChooser.OPEN_DIALOG, JFileChooser.DIRECTORIES_ONLY,
                "Choose", title);
        chooser.setVisible(true);
        int returnVal = chooser.showDialog(findParentWindow(), "Select");
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        } else {
            return null;
        }
    }

    /**
     * Prompts the user to select a file to load.
     *
     * @param loadExtensions          A list of file extensions with descriptions of the 'file types' that can be loaded. null if no choice.
     * @param chooserFormatIndexDefault The index of the filename filter that will be used by default
     * @param isMultiSelect           if the user is allowed to select multiple files
     * @param addFormatDetectionFilter if an auto-detection format selection option should be included
     * @param fileSelectionType       Whether files, folders or both may be selected
     * @param title                   The title to give the file chooser
     * @param loadButtonName          The label for the load button
     * @return The selected file[s] or <code>null</code> if the user hits cancel or a selected file does not exist
     */
    public static UserSelectedFiles promptForLoadFile(List<LoadFileNameFilter> loadExtensions, int chooserFormatIndexDefault,
                                                      boolean isMultiSelect, boolean addFormatDetectionFilter, FileSelectionType fileSelectionType,
                                                      String title, String loadButtonName) {
        // The last remembered folder wins. defaultDirectory is only used until a directory has
        // been stored.
        String directoryPath = preferences.get("currentDirectoryPath", defaultDirectory);
        //on the Mac use the native dialog, unless multiple selection or selecting both files and folders is needed
        if (SystemUtilities.isMac() && !isMultiSelect && fileSelectionType != FileSelectionType.FILES_AND_FOLDERS) {
            return promptForLoadFileAwt(loadExtensions, chooserFormatIndexDefault, addFormatDetectionFilter, fileSelectionType, title);
        }
        JFileChooser fileChooser = GuiUtils.createFileChooser(directoryPath, null,
                JFileChooser.FILES_ONLY, JFileChooser.OPEN_DIALOG, title, null);

        // The "All Files" entry stands in for auto-detect in the Swing chooser; choosing it gives
        // a format index of -1.
        fileChooser.setAcceptAllFileFilterUsed(addFormatDetectionFilter);
        fileChooser.setFileSelectionMode(fileSelectionType.fileSelectionType);
        if (isMultiSelect) {
            ((JFileChooser) fileChooser).setMultiSelectionEnabled(true);
        }
        List<FileFilter> filters = null;
        //Update index with sorted value
        int[] sortedOrder = new int[loadExtensions == null ? 0 : loadExtensions.size()];
        for (int i = 0; i < sortedOrder.length; i++) {
            sortedOrder[i] = i;
        }

        if (loadExtensions != null) {
            List<LoadFileNameFilter> filterList2 = sortFilters(new ArrayList<LoadFileNameFilter>(loadExtensions), sortedOrder);
            int selectedIndex = -1;
            for (int i = 0; i < sortedOrder.length; i++) {
                if (sortedOrder[i] == chooserFormatIndexDefault) {
                    selectedIndex = i;
                    break;
                }
            }
            //we now need to produce a map of LoadFileNameFilters to FileFilters
            //in effect, translating between the two.
            filters = new ArrayList<FileFilter>();
            int i = 0;
            for (final LoadFileNameFilter filter : filterList2) {
                Logs.fine(sortedOrder[i] + " " + filter.getDescription());
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory() || filter.accept(file.getParentFile(), file.getName());
                    }

                    @Override
                    public String getDescription() {
                        return filter.getDescription();
                    }
                };
                filters.add(fileFilter);
                fileChooser.addChoosableFileFilter(fileFilter);
                i++;
            }
            // This tests chooserFormatIndexDefault against the range but then uses selectedIndex.
            // A default of -1 or an out-of-range value falls back to the accept-all filter.
            fileChooser
                    .setFileFilter(chooserFormatIndexDefault >= 0 && chooserFormatIndexDefault < filters.size() ? filters
                            .get(selectedIndex) : fileChooser.getAcceptAllFileFilter());
        }
        int returnVal = fileChooser.showDialog(findParentWindow(), loadButtonName);
        // The directory is saved even when the user cancels, so the next dialog opens where this
        // one was left.
        preferences.put("currentDirectoryPath", fileChooser.getCurrentDirectory().getPath());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            int formatIndex = -1;
            if (filters != null) {
                // The chooser's filter list is in sorted order, so the selected position is
                // translated back to the caller's unsorted index. Any filter not in the list, such
                // as accept-all, gives -1.
                formatIndex = filters.indexOf(fileChooser.getFileFilter()) != -1 ? sortedOrder[filters
                        .indexOf(fileChooser.getFileFilter())] : -1;
            }
            final File[] chosenFiles = isMultiSelect ? fileChooser.getSelectedFiles() : new File[]{fileChooser
                    .getSelectedFile()};
            // Check selection exists
            for (File file : chosenFiles) {
                // Any selected file that doesn't exist fails the whole selection. The user is told
                // which one, and null is returned.
                if (!file.exists()) {
                    Dialogs.showMessageDialog(file.getName() + " does not exist.");
                    return null;
                }
            }
            final int chosenFormatIndex = formatIndex;
            return new UserSelectedFiles() {
                public File[] getFiles() {
                    return chosenFiles;
                }

                public int fileType() {
                    return chosenFormatIndex;
                }
            };
        } else {
            return null;
        }
    }

    private static final List<String> NETWORK_FILE_SYSTEM_TYPES = Arrays.asList("nfs", "nfs4", "cifs", "smbfs", "smb2", "smb", "afpfs", "webdav", "davfs", "fuse.sshfs", "ncpfs");

    /**
     * @return true if the file (or, when it does not exist yet, its nearest existing parent) lies on a
     * network drive: a UNC path on Windows, or a network file system elsewhere
     */
    public static boolean isOnNetworkDrive(File file) {
        File absolute = file.getAbsoluteFile();
        if (absolute.getPath().startsWith("\\\\")) {
            return true;
        }
        File existing = absolute;
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            return false;
        }
        try {
            String type = java.nio.file.Files.getFileStore(existing.toPath()).type().toLowerCase();
            return NETWORK_FILE_SYSTEM_TYPES.contains(type);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static final String[][] CLOUD_FOLDER_SERVICES = {
            {"dropbox", "Dropbox"}, {"google drive", "Google Drive"}, {"googledrive", "Google Drive"},
            {"onedrive", "OneDrive"}, {"icloud drive", "iCloud"}, {"mobile documents", "iCloud"}, {"box sync", "Box"}};

    /**
     * @return the name of the cloud storage service whose synchronised folder holds the file (found
     * from the folder names on its path), or null if none
     */
    public static String getCloudFolderService(File file) {
        for (File f = file.getAbsoluteFile(); f != null; f = f.getParentFile()) {
            String name = f.getName().toLowerCase();
            for (String[] service : CLOUD_FOLDER_SERVICES) {
                if (name.startsWith(service[0])) {
                    return service[1];
                }
            }
        }
        return null;
    }

    /**
     * Creates the directory, and any missing parents, if it does not exist yet.
     */
    public static void prepareDirectory(String path) {
        new File(path).mkdirs();
    }
}
