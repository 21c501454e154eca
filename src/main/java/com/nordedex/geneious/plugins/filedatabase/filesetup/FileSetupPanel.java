/*
 * Hosts the setup screen for a file database and keeps in it one internal panel matching the
 * database's state: the owner's completed panel when every file is set up, a drive-missing panel
 * when a relocatable database's drive is disconnected, a method chooser when no method is stored,
 * else the manual or managed download panel. The chosen method persists in the Preferences node of
 * the owner's package under METHOD_KEY. setInternalPanel redoes this choice after a method is
 * picked, a location change, a set-up file reported absent, or the main window regaining focus
 * from another application. FileSetupService owners get a title pane and white, bordered styling.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.components.CenteringLayout;
import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseWithChangableLocation;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.FileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

public class FileSetupPanel extends JPanel {
    /**
     * Node for the owner's package, so owners in one package share one stored method.
     */
    private final Preferences preferences;

    private final JEditorPane pane;
    /**
     * Assigned by the constructor's first setInternalPanel call; every branch there fills it when
     * it is null, so it is non-null afterwards.
     */
    private FileSetupInternalPanel internalPanel = null;
    private JPanel internalPanelHolder = new JPanel(new BorderLayout());
    private final FileSetupOwner owner;
    private final SimpleListener internalPanelListener;
    private final FileDatabase fileDatabase;
    private boolean showLocation = true;

    public FileSetupPanel(final FileSetupOwner owner, final FileDatabase database, SimpleListener internalPanelListener,
                          boolean showLocation) {
        this.owner = owner;
        this.preferences = Preferences.userNodeForPackage(owner.getClass());
        this.internalPanelListener = internalPanelListener;
        this.fileDatabase = database;
        this.showLocation = showLocation;

        JPanel locationPanel = null;

        // The location button needs both a relocatable database and a service owner.
        final boolean changeablePath = database instanceof FileDatabaseWithChangableLocation && owner instanceof FileSetupService;
        if (changeablePath) {
            JButton editPath = new GButton("Change Database Location");
            editPath.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The directory prompt starts at the parent of the current location; a null
                    // result means the user cancelled.
                    File selected = FileUtils.promptForDirectory(new File(database.getPath()).getParent(), "Select " + database.getName() + " directory");
                    if (selected == null) {
                        return;
                    }

                    // Choosing the current location again does nothing. A missing directory is
                    // created first; if that fails, a message is shown and the location stays as
                    // it was.
                    if (!selected.getAbsolutePath().equals(database.getPath())) {
                        String newPath = selected.getAbsolutePath();
                        if (!(new File(newPath).exists())) {
                            if (!new File(newPath).mkdir()) {
                                Dialogs.showMessageDialog("The " + database.getName() + " database location was not changed to " + newPath + " because this directory does not exist.", "Database location was not changed", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
                                return;
                            }
                        }
                        // The listener passed here refreshes the title and the internal panel on
                        // the event thread when it is notified.
                        database.setDatabaseLocation(selected.getAbsolutePath(), locationChangedListener, ProgressListener.EMPTY);
                    }
                }
            });
            locationPanel = new GPanel();
            locationPanel.add(editPath);
        }


        internalPanelHolder.setLayout(new GridLayout(1, 1));
        // Runs before the title pane exists, and through changeInternalPanel it already fires
        // internalPanelListener, so that listener must be usable during construction.
        setInternalPanel();

        GPanel contentPanel = new GPanel(new BorderLayout(10, 10));
        contentPanel.setOpaque(true);

        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.PAGE_AXIS));
        contentPanel.setBorder(new EmptyBorder(30, 0, 30, 0));

        // The title pane exists only for service owners; pane stays null otherwise, which
        // locationChanged checks.
        if (owner instanceof FileSetupService) {
            pane = new GEditorPane();
            pane.setContentType("text/html");
            pane.setEditable(false);
            pane.setText(getTitleString(owner));
            contentPanel.add(pane);
        } else {
            pane = null;
        }
        if (changeablePath) {
            contentPanel.add(locationPanel);
        }
        contentPanel.add(internalPanelHolder, BorderLayout.CENTER);

        // Reports its preferred size as its maximum, so layouts that honor maximum sizes won't
        // stretch the bordered box.
        GPanel newThing = new GPanel(new BorderLayout()) {
            @Override
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }
        };

        contentPanel.setBorder(new EmptyBorder(0, 10, 0, 10));

        newThing.add(contentPanel, BorderLayout.CENTER);

        if (owner instanceof FileSetupService) {
            contentPanel.setBackground(Color.WHITE);
            internalPanelHolder.setBackground(Color.WHITE);
            if (locationPanel != null) {
                locationPanel.setBackground(Color.WHITE);
            }
            newThing.setBorder(new RoundedShadowBorder());
        }


        setLayout(new CenteringLayout(0));
        add(newThing);


        // The focus listener is removed again in shutdown; with no main frame nothing is
        // registered.
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        if (mainFrame != null) {
            mainFrame.addWindowFocusListener(windowFocusListener);
        }
    }

    /**
     * Field initializers run before the constructor body whatever their position, so this is set
     * when the constructor registers it.
     */
    private WindowFocusListener windowFocusListener = new WindowFocusListener() {
        @Override
        public void windowGainedFocus(WindowEvent windowEvent) {
            // A null opposite window means focus came from outside this application, so the state
            // is rechecked whenever the user returns from another program.
            if (windowEvent.getOppositeWindow() == null) {
                setInternalPanel();
                owner.doWhenGeneiousGainsFocus();
            }
        }

        @Override
        public void windowLostFocus(WindowEvent windowEvent) {
            //do nothing
        }
    };

    private SimpleListener locationChangedListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            // Moves the refresh onto the Swing event thread, whichever thread reports the change.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    locationChanged();
                    setInternalPanel();
                }
            });
        }
    };

    /**
     * Rewrites the title with the new path and re-sends each file's current set-up state to the
     * owner.
     */
    public void locationChanged() {
        if (pane != null) {
            pane.setText(getTitleString(owner));
            pane.invalidate();
        }

        for (FileDatabaseFile file : fileDatabase.list()) {
            presenceNotification(file, file.isSetUp());
        }
    }

    FileDatabase getFileDatabase() {
        return fileDatabase;
    }

    public static final String METHOD_KEY = "METHOD";

    public boolean shouldStartDownloadingImmediately() {
        return false;
    }

    /**
     * A panel is replaced only when the needed panel's class differs, or, for the two download
     * panels, when the database path changed too, so repeated calls keep the current panel and its
     * state.
     */
    public void setInternalPanel() {
        FileSetupInternalPanel oldPanel = null;
        if (fileDatabase.allSetUp()) {
            if (internalPanel == null || internalPanel.getClass() != owner.getCompletedPanel(this, getFileDatabase().getPath()).getClass()) {
                oldPanel = internalPanel;
                internalPanel = owner.getCompletedPanel(this, getFileDatabase().getPath());
            }
        } else if (fileDatabase instanceof FileDatabaseWithChangableLocation && ((FileDatabaseWithChangableLocation) fileDatabase).driveIsDisconnected()) {
            if (internalPanel == null || internalPanel.getClass() != DriveDoesntExistPanel.class) {
                oldPanel = internalPanel;
                internalPanel = new DriveDoesntExistPanel(this, getFileDatabase().getPath());
            }
        } else if (getMethod() == null) {
            if (internalPanel == null || internalPanel.getClass() != ChooseMethodPanel.class) {
                oldPanel = internalPanel;
                internalPanel = new ChooseMethodPanel(this, getFileDatabase().getPath());
            }
        } else if (getMethod().equals(DOING_IT_MYSELF)) {
            if (internalPanel == null || internalPanel.getClass() != DownloadItYourselfPanel.class || !internalPanel.getPath().equals(getFileDatabase().getPath())) {
                oldPanel = internalPanel;
                internalPanel = new DownloadItYourselfPanel(this, getFileDatabase().getPath(), owner.getDoItYourselfInstructions());
            }
        } else {
            assert getMethod().equals(GENEIOUS_DOING_IT);
            if (internalPanel == null || internalPanel.getClass() != GeneiousManagedDownloadPanel.class || !internalPanel.getPath().equals(getFileDatabase().getPath())) {
                oldPanel = internalPanel;
                internalPanel = new GeneiousManagedDownloadPanel(this, internalPanelListener, getFileDatabase().getPath(), shouldStartDownloadingImmediately());
            }
        }

        // whiten runs on every call, even when the panel was kept.
        if (owner instanceof FileSetupService) {
            internalPanel.whiten();
        }


        // Also runs when nothing was replaced: old is then null, so nothing shuts down, but the
        // listener still fires and the same panel is re-added.
        changeInternalPanel(oldPanel, internalPanel);
    }

    /**
     * The old panel is shut down before the listener fires and before it leaves the holder.
     */
    protected void changeInternalPanel(FileSetupInternalPanel old, FileSetupInternalPanel newOne) {
        if (old != null) {
            old.shutdown();
        }
        internalPanelListener.objectChanged();
        internalPanelHolder.removeAll();
        internalPanelHolder.add(newOne, BorderLayout.CENTER);
        internalPanelHolder.revalidate();
    }

    protected FileSetupInternalPanel getInternalPanel() {
        return internalPanel;
    }


    /**
     * Builds the HTML header: database icon and owner name, then the owner's description, then
     * optionally the location.
     */
    private String getTitleString(FileSetupOwner owner) {
        String icon = IconUtilities.createIconUrl(StandardIcons.database.getIcons().getIcon32()).toString();
        String name = owner.getName();
        String str = "<head><style type=\"text/css\">" + GuiUtilities.getHtmlStylesheet() + "</style></head>" +
                "<body><center><table><tbody><tr><td><img src=\"" + icon + "\"></td><td><h1>" + name + "</h1>" +
                "</td></tr></tbody></table><br>";


        String desc = owner.getDescription();

        if (desc != null) {
            // Strips one outer html wrapper so the description can sit inside this document:
            // "<html>Text</html>" becomes "Text".
            if (desc.startsWith("<html>")) {
                desc = desc.substring("<html>".length(), desc.length());
            }
            if (desc.endsWith("</html>")) {
                desc = desc.substring(0, desc.length() - "</html>".length());
            }
            str += desc;
        }
        if (showLocation) {
            File dir = new File(fileDatabase.getPath());
            str += "<p>Your database location is currently set to: <br><br><b>" + dir.getAbsolutePath() + "</b></html>";
        }

        return str;
    }

    /**
     * Values stored under METHOD_KEY; getMethod returns null when neither has been stored.
     */
    public static final String DOING_IT_MYSELF = "doing_it_myself";
    public static final String GENEIOUS_DOING_IT = "geneious_doing_it";

    /**
     * Stores the manual method and swaps panels at once; the choice persists in Preferences.
     */
    public void doItMyself() {
        preferences.put(METHOD_KEY, DOING_IT_MYSELF);
        setInternalPanel();
    }

    public void geneiousDoes() {
        preferences.put(METHOD_KEY, GENEIOUS_DOING_IT);
        setInternalPanel();
    }

    private String getMethod() {
        return preferences.get(METHOD_KEY, null);
    }

    /**
     * Builds keys such as "db_3_size" from ("db", "3"); the date key below follows the same
     * pattern.
     */
    protected static String getVersionSizePreferenceKey(String filenameProxy, String versionNumber) {
        return filenameProxy + "_" + versionNumber + "_size";
    }

    protected static String getVersionDatePreferenceKey(String filenameProxy, String versionNumber) {
        return filenameProxy + "_" + versionNumber + "_date";
    }


    /**
     * Call when the panel is discarded: removes the focus listener and shuts down the current
     * internal panel.
     */
    public void shutdown() {
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        if (mainFrame != null) {
            mainFrame.removeWindowFocusListener(windowFocusListener);
        }
        internalPanel.shutdown();
    }

    public void doOnPresenceNotification(FileDatabaseFile file, boolean present) {
        // Acts only when the owner reports a file absent while the file itself still counts as set
        // up: the file of that name in the database directory is deleted and the panel is rebuilt
        // on the event thread.
        if (!present && file.isSetUp()) {
            new File(getFileDatabase().getPath() + File.separator + file.getFilename()).delete();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setInternalPanel();
                }
            });
        }
    }

    /**
     * For a FileSetupService owner this comes back to doOnPresenceNotification above after the
     * owner's own handling.
     */
    void presenceNotification(FileDatabaseFile file, boolean present) {
        owner.presenceNotification(file, present);
    }
}
