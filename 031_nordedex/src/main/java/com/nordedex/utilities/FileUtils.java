/*
 * Provides static helpers for describing file formats and for asking the user to pick files to
 * load or save. Format descriptions and filename filters are built here and passed, as
 * LoadFileNameFilter or SaveFileNameFilter lists, into the prompt methods. Those methods show a
 * Swing JFileChooser, or on Mac (for saves and single-file loads) an AWT FileDialog preceded by a
 * format-picking list from chooseFilter. The list-based prompts return a UserSelectedFiles whose
 * fileType is the index of the chosen filter in the caller's list, with any sorted display order
 * mapped back through an index array. The last used directory, and optionally the last chosen save
 * format for each set of formats, are kept in one user Preferences node shared by all prompts.
 */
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
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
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
 * A set of utilities for dealing with loading and saving
 *
 */
public class FileUtils {

    /**
     * The class has only static members, and the private constructor stops it from being
     * instantiated.
     */
    private FileUtils(){
        //private constructor
    }


    private static final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());

    /**
     * Holds "currentDirectoryPath", which every load and save prompt reads and writes, plus one
     * key per filter set, built by filterKey, that remembers the last save extension.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(FileUtils.class);
    /**
     * Used as the start directory only by promptForLoadFile, and only when nothing is stored under
     * "currentDirectoryPath". It stays null until setDefaultSaveAndLoadDirectory is called.
     */
    private static String defaultDirectory = null;

    public static final String GENEIOUS_FILE_EXTENSION = ".geneious";
    /**
     * Order matters: defaultSaveExtension appends the first entry. isCompressed relies on the
     * entries being lower case, because it lowercases only the path.
     */
    public static final String[] geneiousSupportedCompressions = new String[] {".zip", ".gz"};
    public static final String GENEIOUS_FILE_DESCRIPTION_BASE = "Geneious ";
    public static final String GENEIOUS_FILE_DESCRIPTION = "Geneious (*.geneious)";


    /**
     * For ".gz" this yields "Geneious compressed (*.gz)".
     */
    public static String compressedDescription(String compression){
        return verboseFileTypeDescription(GENEIOUS_FILE_DESCRIPTION_BASE + "compressed", compression);
    }

    /**
     * Set the directory a load dialog starts in when no last used directory has been remembered yet.
     * @param defaultDirectory the directory path
     */
    public static void setDefaultSaveAndLoadDirectory(String defaultDirectory){
        // Takes effect on the next promptForLoadFile call; the save prompts never read it.
        FileUtils.defaultDirectory = defaultDirectory;
    }

    /**
     *
     * @return The default extension of Geneious files when saving
     */
    public static String defaultSaveExtension(){
        //by default we always compress
        return GENEIOUS_FILE_EXTENSION + geneiousSupportedCompressions[0];
    }

    /**
     *
     * @param path
     *            The path to check for compression extension
     * @return True if the path ends with a Geneious-supported compression
     *         suffix. This is a case-insensitive check.
     */
    public static boolean isCompressed(String path) {
        // Matching is suffix-only, so "Data.GENEIOUS.ZIP" and "notes.gz" count as compressed while
        // "archive.zip.bak" does not.
        for (String compression : geneiousSupportedCompressions) {
            String pathLower = path.toLowerCase();
            if (pathLower.endsWith(compression)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCompressed(File file) {
        // Only the last path component is tested, so a parent directory ending in ".zip" has no
        // effect.
        return isCompressed(file.getName());
    }

    /**
     * Convenience method to produce a formatted file type description string. The result will take the form "Description (*Extension1; *Exension2)".
     */
    public static String verboseFileTypeDescription(String description, String... extensions) {
        // Produces the plain form, not marked as pro only.
        return verboseFileTypeDescription(false, description, extensions);
    }

    /**
     * Convenience method to produce a formatted file type description string. The result will take the form "Description (*Extension1; *Exension2)".
     * The product name suffix " (Pro only)" will also be added.
     */
    public static String verboseFileTypeDescription(boolean proOnly, String description, String... extensions) {
        // Extensions are copied verbatim after "*", so callers pass them with their leading dot.
        // For example, ("Text", ".txt", ".csv") gives "Text (*.txt; *.csv)", and no extensions
        // gives "Text ()".
        StringBuffer description_b = new StringBuffer(description);
        description_b.append(" (");
        // first suppresses the "; " separator before the first extension only.
        boolean first = true;
        for(String extension : extensions) {
            if(!first) {
                description_b.append("; ");
            }
            first = false;
            description_b.append("*");
            description_b.append(extension);
        }
        description_b.append(")");
        if(proOnly) {
            // The whole finished description, parentheses included, is passed to
            // License.proOnlyName.
            return License.proOnlyName(description_b.toString());
        }
        return description_b.toString();
    }

    /**
     * The returned filter ignores dir and accepts a name that ends with any of the given
     * extensions. With no extensions it rejects every name.
     */
    private static FilenameFilter simpleFilter(final boolean caseSensitive, final String... extensions) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                for(String extension : extensions) {
                    if(caseSensitive) {
                        if(name.endsWith(extension)) {
                            return true;
                        }
                    } else {
                        // Both sides are lowercased, so in this mode ".FASTA" matches "seq.fasta"
                        // and ".fasta" matches "SEQ.FASTA".
                        if(name.toLowerCase().endsWith(extension.toLowerCase())) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    /**
     * Delegates accept to simpleFilter and adds only the fixed description, which lets the result
     * feed the load prompts and chooseFilter.
     */
    public static LoadFileNameFilter getSimpleLoadFileFilter(final boolean caseSensitive, final String description, final String... extensions) {
        final FilenameFilter filenameFilter = simpleFilter(caseSensitive, extensions);
        return new LoadFileNameFilter() {
            public String getDescription() {
                return description;
            }

            public boolean accept(File dir, String name) {
                return filenameFilter.accept(dir, name);
            }
        };
    }

    /**
     * defaultExtension is what the save prompts append to a name that lacks one, and the value
     * remembered under filterKey. It is not checked against the accepted extensions.
     */
    public static SaveFileNameFilter getSimpleSaveFileFilter(final boolean caseSensitive, final String description, final String defaultExtension, final String... extensions) {
        final FilenameFilter filenameFilter = simpleFilter(caseSensitive, extensions);
        return new SaveFileNameFilter() {
            public String getDefaultExtension() {
                return defaultExtension;
            }

            public String getDescription() {
                return description;
            }

            public boolean accept(File dir, String name) {
                return filenameFilter.accept(dir, name);
            }
        };
    }

    /**
     * Ensures that a proposed sub folder name is legal and does not already exist in the specified location
     *
     * @param proposedFolderName the folder name to check
     * @param parentService       the service representing the location where the folder will be placed
     * @return a legal name for the sub folder
     */
    public static String getLegalSubFolderName(String proposedFolderName, WritableDatabaseService parentService) {
        // The trailing-dot rule and the existing-child check are applied to the raw candidate
        // names, before the legal-name replacement at the end.
        String newFolderName = proposedFolderName;
        int i = 2;
        // Candidates run "Results", "Results 2", "Results 3" and so on, until one neither ends
        // with "." nor matches an existing child service. For "v1." the next candidate is "v1. 2",
        // since the counter suffix removes the trailing dot.
        while(newFolderName.endsWith(".") || parentService.getChildService(newFolderName) != null) {
            newFolderName = proposedFolderName + " " + i;
            i++;
        }
        return FileUtilities.getLegalFileName(newFolderName, "_");
    }

    /**
     * Stable insertion sort by description, ignoring case. filterIndices must be at least as long
     * as filters and is permuted in place alongside it, so afterwards filterIndices[k] holds the
     * caller's original index of the k-th sorted filter. The input list itself is not reordered.
     */
    private static List<LoadFileNameFilter> sortFilters(List<LoadFileNameFilter> filters, int[] filterIndices) {
          LoadFileNameFilter[] fs = filters.toArray(new LoadFileNameFilter[0]);
          for (int i = 1; i < fs.length; i++) {
                LoadFileNameFilter key = fs[i];
                int indexForKey = filterIndices[i];
                int j = i;
                // The strict greater-than keeps filters with equal descriptions in their original
                // relative order. For example, "Zeta", "alpha", "Beta" with indices [0, 1, 2] end
                // as "alpha", "Beta", "Zeta" with [1, 2, 0].
                while (j > 0 && compareFilters(fs[j - 1], key) > 0) {
                      fs[j] = fs[j - 1];
                      filterIndices[j] = filterIndices[j - 1];
                      j--;
                }
                fs[j] = key;
                filterIndices[j] = indexForKey;
          }
          List<LoadFileNameFilter> result = new ArrayList<LoadFileNameFilter>();
          for (LoadFileNameFilter f : fs) {
                result.add(f);
          }

          return result;
    }

    private static int compareFilters(LoadFileNameFilter fn1, LoadFileNameFilter fn2) {
          return fn1.getDescription().compareToIgnoreCase(fn2.getDescription());
    }

    /**
     * Result of a prompt. fileType is the index, in the caller's filter list, of the chosen
     * format, or -1 when there were no filters or no specific format was chosen.
     */
    public interface UserSelectedFiles {
        File[] getFiles();

        int fileType();
    }


    /**
     * Mac save path in two steps: chooseFilter picks a format first, then a native save dialog
     * picks the location, and a missing extension is filled in from the chosen format. Returns
     * null if either step is cancelled or an overwrite is declined.
     */
    static UserSelectedFiles promptForSaveFileWithFileDialog(List<? extends SaveFileNameFilter> filters, boolean rememberFormat, String defaultExtension, String promptPrefix) {
        //prompt for filter using simple dialog
        int selectedFilver = 0;
        String filterKey = null;
        // The copy widens the element type so the save filters can be passed to chooseFilter,
        // which takes a LoadFileNameFilter list.
        List<LoadFileNameFilter> filters2 = new ArrayList<LoadFileNameFilter>();
        if(filters != null) {
            filters2.addAll(filters);
        }

        // With several formats, the preselected one is the first whose default extension matches
        // the remembered or given extension, ignoring case. If none matches, index 0 stays
        // selected.
        if(filters != null && filters.size() > 1) {
            filterKey = filterKey(filters);
            if(rememberFormat) {
                defaultExtension = preferences.get(filterKey, defaultExtension);
            }
            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).getDefaultExtension().equalsIgnoreCase(defaultExtension)) {
                    selectedFilver = i;
                    break;
                }
            }
        } else if(filters != null && filters.size() == 1) {
            // A single format still gets a key so its choice can be stored, although chooseFilter
            // returns 0 for it without showing a dialog.
            filterKey = filterKey(filters);
        }
        selectedFilver = chooseFilter(filters2, selectedFilver, false, "Select a format to save as:");
        // -666 means the format dialog was cancelled
        if (selectedFilver == -666) return null;
        SaveFileNameFilter filter = null;
        // chooseFilter gives -1 here only for a null or empty list, which leaves filter null so no
        // extension is added later.
        if (selectedFilver != -1 && filters != null) filter = filters.get(selectedFilver);

        int mode = FileDialog.SAVE;
        final Window w = activeWindow();
        FileDialog d;
        // FileDialog has separate constructors for a Frame owner and a Dialog owner, so the active
        // window is cast to whichever applies.
        if (w instanceof Frame) d = new FileDialog((Frame) w, promptPrefix, mode);
        else d = new FileDialog((Dialog) w, promptPrefix, mode);
        // restore last used directory
        final String current = preferences.get("currentDirectoryPath", System.getProperty("user.home"));
        // Falls back to the user's home directory when no directory has been stored yet.
        d.setDirectory(current);
        // The modal FileDialog blocks here until it is closed; getFile returns null if the user
        // cancelled.
        d.setVisible(true);
        final String filename = d.getFile();
        if (filename == null) return null;
        String file = d.getDirectory() + File.separator + filename;
        //The file will get the default extension for the given filter (if any)
        boolean needToAddExtension = false;
        // The dot test covers the whole path, directory included, so a dot anywhere in it leaves
        // the name as typed. Otherwise "report" under a format with default ".geneious.zip"
        // becomes "report.geneious.zip".
        if(filter != null && !file.contains(".")) {
            needToAddExtension = true;
            file = file + filter.getDefaultExtension();
        }

        if(rememberFormat && filterKey != null && filter != null) {
            preferences.put(filterKey, filter.getDefaultExtension());
        }
        // The directory is stored even if the replace confirmation below is declined.
        preferences.put("currentDirectoryPath", d.getDirectory());
        final File selectedFile = new File(file);

        // In this path, overwriting is confirmed only when the name was changed by adding the
        // extension.
        if(needToAddExtension && selectedFile.exists() && !confirmReplace(selectedFile)) {
            return null;
        }

        final File[] files = new File[]{selectedFile};
        // This is an index into the caller's filter list, because chooseFilter maps its sorted
        // order back.
        final int finalFormatSelected = selectedFilver;
        return new UserSelectedFiles() {
            public File[] getFiles() {
                return files;
            }

            public int fileType() {
                return finalFormatSelected;
            }
        };
    }


    /**
     * Uses the window with keyboard focus as the dialog owner, and falls back to JOptionPane's
     * shared root frame when the application has none.
     */
    private static Window activeWindow() {
        final Window w = FocusManager.getCurrentManager().getActiveWindow();
        return w == null ? JOptionPane.getRootFrame() : w;
    }

    /**
     * Concatenates the default extensions in list order, so formats ".geneious.zip" and ".fasta"
     * give "filter.geneious.zip.fasta". A different set or order of formats therefore remembers
     * its choice separately.
     */
    private static String filterKey(List<? extends SaveFileNameFilter> filters) {
        StringBuilder sb = new StringBuilder("filter");
        for (SaveFileNameFilter filter : filters) {
            sb.append(filter.getDefaultExtension());
        }
        return sb.toString();
    }

    /**
     * Shows a JFileChooser on every platform but Mac, where the two-step native path is used
     * instead. Returns null on cancel or when an overwrite is declined.
     */
    public static UserSelectedFiles promptForSaveFile(List<? extends SaveFileNameFilter> filters, boolean rememberFormat, String defaultExtension, String confirmText, final String title) {
        // No fallback directory is supplied here, unlike in promptForLoadFile.
        final String lastUsedDir = preferences.get("currentDirectoryPath", null);
        final Window w = activeWindow();
        if (!SystemUtilities.isMac()) {
                final JFileChooser fc = GuiUtils.createFileChooser(lastUsedDir, JFileChooser.SAVE_DIALOG, JFileChooser.FILES_ONLY, title);
                FileFilter selectedFilter = null;
                      final List<FileFilter> newFilters;
                String filterKey = null;
                // Without filters the chooser keeps its accept-all filter, and the result's
                // fileType stays -1.
                if (filters != null && filters.size() > 0) {
                                  filterKey = filterKey(filters);
                                  String defaultExt = rememberFormat ? preferences.get(filterKey, defaultExtension) : defaultExtension;
                               
                                  newFilters = new ArrayList<FileFilter>();
                    for (final SaveFileNameFilter filter : filters) {
                        // Directories are always accepted so the user can navigate. Files are
                        // passed to the wrapped filter together with their parent directory.
                        FileFilter ff = new FileFilter() {
                            public boolean accept(File f) {
                                return f.isDirectory() || filter.accept(f.getParentFile(), f.getName());
                            }

                            public String getDescription() {
                                return filter.getDescription();
                            }
                        };
                        newFilters.add(ff);
                        fc.addChoosableFileFilter(ff);
                        // Preselection needs an exact, case-sensitive match of default extensions,
                        // and an empty default selects nothing.
                        if (defaultExt.length() > 0 && filter.getDefaultExtension().equals(defaultExt)) {
                                                  selectedFilter = ff;
                                              }
                                
                    }
                                        fc.setAcceptAllFileFilterUsed(false);
                                        if (selectedFilter != null) fc.setFileFilter(selectedFilter);
                                } else {
                                 newFilters = null;
                                }
                                fc.setDialogType(JFileChooser.SAVE_DIALOG);
                final int res = fc.showDialog(w, confirmText);
                if (res == JFileChooser.APPROVE_OPTION) {
                    // In this path the directory is recorded only after approval.
                    preferences.put("currentDirectoryPath", fc.getCurrentDirectory().getPath());
                                          File selectedFile = fc.getSelectedFile();
                                          int filterId = -1;
                                  
                                          if(newFilters != null) {
                                                  FileFilter f = fc.getFileFilter();
                                  
                                                  // If the chooser reports no filter, the one
                                                  // described exactly as GENEIOUS_FILE_DESCRIPTION is
                                                  // used, or else the first one.
                                                  if(f == null) {
                                                          for(FileFilter ff: newFilters) {
                                                                  if(ff.getDescription().equals(FileUtils.GENEIOUS_FILE_DESCRIPTION)) {
                                                                          f = ff;
                                                                  }
                                                          }
                                                          if(f == null) {
                                                                  f = newFilters.get(0);
                                                          }
                                                  }
                                  
                                                  // newFilters was built in the same order as filters,
                                                  // so this position is also the caller's index.
                                                  filterId = newFilters.indexOf(f);
                        final String proposedExtension = filters.get(filterId).getDefaultExtension();
                        // The format is remembered even if the overwrite confirmation below is
                        // then declined.
                        if(rememberFormat && filterKey != null) {
                            preferences.put(filterKey, proposedExtension);
                        }
                        // The default extension is added only when the current filter rejects the
                        // file and the name has no dot. Under a ".geneious.zip" filter, "report"
                        // becomes "report.geneious.zip", while "report.txt" is kept as typed.
                        if (f != null && !f.accept(selectedFile) && selectedFile.getName().lastIndexOf(".")<0) {
                            //noinspection ConstantConditions
                            selectedFile = new File(selectedFile.getPath() + proposedExtension);
                        }
                    }

                    // Unlike the Mac path, any existing target asks before replacing, not only a
                    // renamed one.
                    if(selectedFile.exists() && !confirmReplace(selectedFile)) {
                        return null;
                    }

                    final File applicableSelectedFile = selectedFile;
                    final File[] files = new File[] {applicableSelectedFile};
                    final int filterId2 = filterId;
                    return new UserSelectedFiles() {
                        public File[] getFiles() {
                            return files;
                        }
                        public int fileType() {
                            return filterId2;
                        }
                    };
                } else {
                    return null;
                }
            } else  {
            return promptForSaveFileWithFileDialog(filters, rememberFormat, defaultExtension,
                    title);
            }
    }


    /**
     * Returns true when the user answers yes.
     */
    private static boolean confirmReplace(final File selectedFile) {
        return Dialogs.showYesNoDialog(selectedFile.getName() + " already exists, do you want to replace it?", "Replace File?", null, Dialogs.DialogIcon.QUESTION);
    }

    /**
     * Mac single-file load path: a format, optionally "Auto Detect Format", is chosen first and
     * becomes the native dialog's filename filter. That filter is null for auto detect or when
     * there are no filters.
     */
    static UserSelectedFiles promptForLoadFileWithFileDialog(List<LoadFileNameFilter> filters, int defaultSelectedFilter, boolean showAllOption, String extraInfo) {
        int selectedFilver;
        selectedFilver = chooseFilter(filters, defaultSelectedFilter, showAllOption, "Select a format you wish to open:");
        // -666 means the format dialog was cancelled
        if (selectedFilver == -666) return null;
        LoadFileNameFilter filter = null;
        if (selectedFilver != -1 && filters != null) filter = filters.get(selectedFilver);

        int mode = FileDialog.LOAD;
        final Window w = activeWindow();
        FileDialog d;
        if (w instanceof Frame) d = new FileDialog((Frame) w, extraInfo, mode);
        else d = new FileDialog((Dialog) w, extraInfo, mode);
        d.setFilenameFilter(filter);
        // restore last used directory
        final String current = preferences.get("currentDirectoryPath", System.getProperty("user.home"));
        d.setDirectory(current);
        d.setVisible(true);
        final String filename = d.getFile();
        if (filename == null) return null;
        String file = d.getDirectory() + filename;
        // The directory is stored only after a file has been chosen.
        preferences.put("currentDirectoryPath", d.getDirectory());
        final File selectedFile = new File(file);

        final File[] files = new File[]{selectedFile};
        // -1 here means auto detect was chosen or no filters were given.
        final int finalFormatSelected = selectedFilver;
        return new UserSelectedFiles() {
            public File[] getFiles() {
                return files;
            }

            public int fileType() {
                return finalFormatSelected;
            }
        };
    }

    /**
     * Prompts for a file with a list of formats to choose from
     * @param filters
     * @param defaultSelectedFilter - the default selected file format option
     * @param showAllOption - whether to show an "Auto Detect Format" option
     * @param extraInfo - text to show in the dialog explaining the choice of format
     * @return the index of the chosen filter in filters, -1 if there are no filters or auto detect was chosen, -666 if cancelled
     */
    static int chooseFilter(final List<LoadFileNameFilter> filters, int defaultSelectedFilter, boolean showAllOption, String extraInfo) {
        // Neither of these two shortcuts builds a list or shows a dialog.
        if(filters == null || filters.size() == 0) return -1;
        if (filters.size() == 1 && !showAllOption) return 0;
        // sort by filter
        int[] sortedIds = new int[filters.size()];
        for (int i = 0; i < sortedIds.length; i++) sortedIds[i] = i;
        List<LoadFileNameFilter> newFilters = sortFilters(filters, sortedIds);
        final List<LoadFileNameFilter> fnFilters = new ArrayList<LoadFileNameFilter>();
        // The auto-detect entry always sits at row 0, which shifts every real format down one row.
        if(showAllOption) {
            fnFilters.add(new LoadFileNameFilter() {
                public String getDescription() {
                    return "<html><b>Auto Detect Format</b></html>";
                }

                public boolean accept(File dir, String name) {
                    return true;
                }
            });
        }
        fnFilters.addAll(newFilters);
        AbstractListModel filtersModel = new AbstractListModel() {
            public int getSize() {
                return fnFilters.size();
            }

            public Object getElementAt(int index) {
                return fnFilters.get(index);
            }
        };
        final JList filterList = new JList(filtersModel);
        GeneiousListRenderer renderer = new GeneiousListRenderer();
        renderer.setStringFactory(new GeneiousListRenderer.StringFactory() {
            public String asString(Object object) {
                return ((LoadFileNameFilter)object).getDescription();
            }
        });
        filterList.setCellRenderer(renderer);
        filterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A double-click accepts the selection by clicking the root pane's default button.
        filterList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    filterList.getRootPane().getDefaultButton().doClick();
                }
            }
        });
        final JScrollPane scroll = new JScrollPane(filterList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        Window w = activeWindow();
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Select Format", w, Dialogs.DialogIcon.QUESTION);
        options.setMaxWidth(450);
        JComponent comp = Dialogs.createTextComponentForDialog(extraInfo, true, options);

        GPanel panel = new GPanel(new BorderLayout(0, 3));
        panel.add(comp, BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);
        panel.setBorder(new EmptyBorder(0, 0, 0, 8));

        // Translates the caller's default index to its displayed row. In the example above with
        // auto detect shown, default 0 ("Zeta") is at sorted position 2 and therefore row 3.
        if (defaultSelectedFilter != -1) {
            for (int i = 0; i < sortedIds.length; i++) {
                if (sortedIds[i] == defaultSelectedFilter) {
                    defaultSelectedFilter = i;
                    if(showAllOption) {
                        defaultSelectedFilter++;
                    }
                    break;
                }
            }
        } else {
            // Without a default the first row is selected, which is "Auto Detect Format" when that
            // entry is shown.
            defaultSelectedFilter = 0;
        }

        filterList.setSelectedIndex(defaultSelectedFilter);
        // The list's focus request is posted through Utils.invokeLaterReal rather than made before
        // the dialog is shown.
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                filterList.requestFocusInWindow();
            }
        });
        // -666 is the sentinel that both native prompts check for cancellation.
        if (Dialogs.showDialog(options, panel).equals(Dialogs.CANCEL)) return -666;
        int selectedFilver = filterList.getSelectedIndex();
        // Removing the auto-detect shift turns row 0 into -1, and turns row 3 of the example into
        // 2, which sortedIds maps to the caller's index 0.
        if (showAllOption) selectedFilver--;
        // Negative values, from auto detect or from no selected row, are returned without mapping.
        if (selectedFilver >= 0) {
            selectedFilver = sortedIds[selectedFilver];
        }
        return selectedFilver;
    }

    /**
     * Single-file load with an optional filter shown as "Supported files only". Files and folders
     * can both be picked, and null is returned on cancel.
     */
    public static File promptForLoadFile(String promptPrefix, final FilenameFilter filenameFilter) {
        List<LoadFileNameFilter> filters;
        // With no filter the list is empty, so the chooser shows only its accept-all filter and
        // the Mac path skips the format dialog.
        if (filenameFilter == null) {
            filters = Collections.emptyList();
        } else {
            filters = Collections.<LoadFileNameFilter>singletonList(new LoadFileNameFilter() {
                public String getDescription() {
                    return "Supported files only";
                }

                public boolean accept(File dir, String name) {
                    return filenameFilter.accept(dir, name);
                }
            });
        }
        // showAllOption true keeps the accept-all filter next to the supplied one. On Mac it also
        // makes chooseFilter show its dialog, with "Auto Detect Format", even for this single
        // filter.
        UserSelectedFiles files = promptForLoadFile(filters, 0, false, true, FileSelectionType.FILES_AND_FOLDERS, promptPrefix, "Select");
        if (files == null) {
            return null;
        }
        // The selection is single, so the array holds exactly one file.
        return files.getFiles()[0];
    }


    /**
     * Maps to JFileChooser selection modes. promptForLoadFile applies the stored mode to its
     * chooser, but its Mac native path does not use it.
     */
    public enum FileSelectionType {
    	FILES_AND_FOLDERS(JFileChooser.FILES_AND_DIRECTORIES),
        FILES_ONLY(JFileChooser.FILES_ONLY),
        FOLDERS_ONLY(JFileChooser.DIRECTORIES_ONLY);

        private final int fileSelectionType;
        
        FileSelectionType(int fst) {
        	this.fileSelectionType = fst;
        }
    }

    //a file name filter with a description
    public interface LoadFileNameFilter extends FilenameFilter {
        String getDescription();
    }

    /**
     * Adds the extension that the save prompts append to bare names and remember between calls.
     */
    public interface SaveFileNameFilter extends LoadFileNameFilter {
        String getDefaultExtension();
    }

    /**
     * Prompts for a directory, using the native file dialog on Mac and a file chooser elsewhere
     * @param currentDir the currently selected directory
     * @param message the prompt
     * @return the directory, or null if the operation is cancelled
     */
    public static File promptForDirectory(String currentDir, String message) {
        // The Apple system property switches the native FileDialog to folder selection for this
        // one call.
        if(SystemUtilities.isMac()) {
            System.setProperty("apple.awt.fileDialogForDirectories", "true");

            int mode = FileDialog.LOAD;
            final Window w = activeWindow();
            FileDialog d;
            if (w instanceof Frame) d = new FileDialog((Frame) w, message, mode);
            else d = new FileDialog((Dialog) w, message, mode);

            d.setDirectory(currentDir);
            d.setVisible(true);
            // The property is reset right after the modal dialog returns, so later FileDialogs
            // pick files again.
            System.setProperty("apple.awt.fileDialogForDirectories", "false");
            final String filename = d.getFile();
            if (filename == null) return null;
            // The chosen folder is reported as a name inside getDirectory, so the two are
            // combined.
            return new File(d.getDirectory(), filename);
        }
        else {
            JFileChooser chooser = GuiUtils.createFileChooser(currentDir, JFileChooser.OPEN_DIALOG, JFileChooser.DIRECTORIES_ONLY, "Choose", message);

            chooser.setVisible(true);
            int result = chooser.showDialog(activeWindow(), "Select");
            if (result == JFileChooser.APPROVE_OPTION) {
                return chooser.getSelectedFile();
            }
            else {
                return null;
            }
        }
    }

    /**
     * Loads one or more files. Mac single selection goes to the native path; every other case uses
     * a JFileChooser with sorted filters. Returns null on cancel or when any selected file does
     * not exist.
     */
    public static UserSelectedFiles promptForLoadFile(final List<LoadFileNameFilter> filters, final int defaultSelectedFilter, final boolean multiSelect, final boolean showAllOption, FileSelectionType type, String promptPrefix, String confirmText) {
        final String lastUsedDir = preferences.get("currentDirectoryPath", defaultDirectory);
        // the native file dialog is only used on Mac for single selection
        if (!(SystemUtilities.isMac() && !multiSelect)) {
            // The FILES_ONLY mode given here is replaced by the requested type two lines below.
            final JFileChooser fc = GuiUtils.createFileChooser(lastUsedDir, JFileChooser.OPEN_DIALOG, JFileChooser.FILES_ONLY, promptPrefix);
            fc.setAcceptAllFileFilterUsed(showAllOption);
            fc.setFileSelectionMode(type.fileSelectionType);
            if (multiSelect) fc.setMultiSelectionEnabled(true);
            // Filled as the identity just below, then permuted by sortFilters so that position k
            // holds the caller's index of the k-th filter shown.
            int[] fileNameFilterToFileFileMap = new int[filters == null ? 0 : filters.size()];
            int j = 0;
            for (int i : fileNameFilterToFileFileMap) {
                fileNameFilterToFileFileMap[j] = j;
                j++;
            }
            final List<FileFilter> newFilters;
            if (filters != null) {
                // Sorting a copy leaves the caller's list in its original order, which the
                // fileType indices refer to.
                List<LoadFileNameFilter> filters2 = new ArrayList<LoadFileNameFilter>(filters);
                final List<LoadFileNameFilter> newFilters2 = sortFilters(filters2, fileNameFilterToFileFileMap);
                // Holds the displayed position of defaultSelectedFilter, and stays -1 if it is not
                // found.
                int fileFilterToFileNameFilterMap = -1;
                for (int i = 0; i < fileNameFilterToFileFileMap.length; i++) {
                    int j1 = fileNameFilterToFileFileMap[i];
                    if (j1 == defaultSelectedFilter) {
                        fileFilterToFileNameFilterMap = i;
                        break;
                    }
                }
                newFilters = new ArrayList<FileFilter>();

                int counter = 0;
                for (final LoadFileNameFilter filter : newFilters2) {
                    Logs.fine(fileNameFilterToFileFileMap[counter] + " " + filter.getDescription());
                    FileFilter ff = new FileFilter() {
                        public boolean accept(File f) {
                            return f.isDirectory() || filter.accept(f.getParentFile(), f.getName());
                        }

                        public String getDescription() {
                            return filter.getDescription();
                        }
                    };
                    newFilters.add(ff);
                    fc.addChoosableFileFilter(ff);
                    counter++;
                }
                // A default inside the filter range selects its sorted counterpart; any other
                // value selects accept-all.
                fc.setFileFilter(defaultSelectedFilter >= 0 && defaultSelectedFilter < newFilters.size() ? newFilters.get(fileFilterToFileNameFilterMap) : fc.getAcceptAllFileFilter());
            } else {
                newFilters = null;
            }
            final int res = fc.showDialog(activeWindow(), confirmText);
            // This is stored before the result is checked, so even a cancelled dialog updates the
            // remembered directory.
            preferences.put("currentDirectoryPath", fc.getCurrentDirectory().getPath());
            if (res == JFileChooser.APPROVE_OPTION) {
                // The chosen filter's displayed position is mapped back to the caller's index.
                // Accept-all, or no filters, gives -1.
                int selectedFilver = newFilters != null ? newFilters.indexOf(fc.getFileFilter()) != -1 ? fileNameFilterToFileFileMap[newFilters.indexOf(fc.getFileFilter())] : -1 : -1;
                final File[] files = multiSelect ? fc.getSelectedFiles() : new File[]{fc.getSelectedFile()};
                // One missing file rejects the whole selection, after a message that names it.
                for (File file : files) {
                    if (!file.exists()) {
                        Dialogs.showMessageDialog(file.getName() + " does not exist.");
                        return null;
                    }
                }
                final int finalSelectedFilter = selectedFilver;
                return new UserSelectedFiles() {
                            public File[] getFiles() {
                                return files;
                            }

                            public int fileType() {
                                return finalSelectedFilter;
                            }
                };
            } else {
                return null;
            }
        } else {
            // multiSelect is always false on this path, and type is not used.
            return promptForLoadFileWithFileDialog(filters, defaultSelectedFilter, showAllOption, promptPrefix);
        }
    }
}
