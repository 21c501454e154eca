/*
 * Settings panel for a local Pfam database. It shows an HTML header with the service name, its
 * description and the current database folder, a button to pick another folder, and a holder whose
 * one child panel updateInternalPanel swaps to match the setup state. That state is kept in a
 * Preferences node: the chosen download method under "METHOD", plus per-file "DOWNLOAD_FINISHED_"
 * and "DOWNLOAD_VERIFIED_" flags. Changing the folder clears the per-file flags and rechecks the
 * files, as does the main window regaining focus from outside the application. Each presence check
 * is passed on to PfamServices.
 */
package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.components.Dialogs;
import com.nordedex.components.GButton;
import com.nordedex.components.GPanel;
import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.plugins.pfam.PfamPlugin;
import com.nordedex.plugins.pfam.localpfam.PfamFiles;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.SimpleListener;

public class PfamServicesPanel extends JPanel {


    /**
     * Static, so every instance and getPreferences share one node; userNodeForPackage keys it by
     * package, so Utilities in this package reads and writes the same node.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(PfamServicesPanel.class);
    public JEditorPane pane = new JEditorPane();
    /**
     * Stays null only until the constructor calls updateInternalPanel; after that it always holds
     * the current child panel.
     */
    public PfamServicesInternalPanel internalPanel = null;
    private final PfamServices services;
    private final SimpleListener internalPanelListener;
    public Logger logger = Logger.getLogger(PfamServicesPanel.class.getName());
    private static String pendingMethod = null;

    public PfamServicesPanel(PfamServices services, SimpleListener internalPanelListener) {
        // A 75-pixel top inset pushes the card down from the top edge.
        setBorder(new EmptyBorder(75,0,0,0));
        this.services = services;
        this.internalPanelListener = internalPanelListener;
        pane.setContentType("text/html");
        // Built once here and rebuilt only after a successful folder change, so it always shows
        // the folder stored at that moment.
        String str = buildDescriptionHtml(services);
        pane.setText(str);
        JButton b = new GButton("Change Database Location");
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String path = PfamPlugin.getDatabaseLocation();
                // The chooser opens in the currently stored folder, and only directories can be
                // chosen.
                JFileChooser j = new JFileChooser(path);
                j.setVisible(true);
                j.setDialogType(JFileChooser.OPEN_DIALOG);
                j.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                j.setApproveButtonText("Select");
                j.setDialogType(JFileChooser.OPEN_DIALOG);
                j.setDialogTitle("Select Pfam directory");
                // The parent is whatever window has keyboard focus; if none does, showDialog
                // accepts a null parent and centres the dialog on screen.
                int op = j.showDialog(
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow(),
                        "Select");
                // Cancel or close does nothing, and the next branch also skips the update when the
                // chosen folder equals the stored one.
                if(op != JFileChooser.APPROVE_OPTION) {
                } else if (!j.getSelectedFile().getAbsolutePath().equals(PfamPlugin.getDatabaseLocation())) {
                    String newDir = j.getSelectedFile().getAbsolutePath();
                    // mkdir creates only the last path element, so a folder whose parent is
                    // missing cannot be made, and the user then sees a message dialog.
                    if (!new File(newDir).exists()) {
                        if (new File(newDir).mkdir() == false) {
                            Dialogs.showMessageDialog(GuiUtils.getMainFrame(),
                                    "The Pfam database location was not changed to " + newDir + " because this directory does not exist.", "Database location was not changed",
                                    1);
                        }
                    }
                    DatabaseLocationChanger.changeLocation(j.getSelectedFile().getAbsolutePath(), new SimpleListener() {
                        @Override
                        public void objectChanged() {
                            // The UI updates are queued with invokeLater so they run on the Swing
                            // event thread, whichever thread calls the callback.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    pane.setText(buildPanelHtml(PfamServicesPanel.this, services));
                                    pane.invalidate();
                                    // The flags are cleared before updateInternalPanel runs, so
                                    // isSetUpComplete cannot count files in the new folder as
                                    // verified under the automatic download method.
                                    for (String fileName : (List<String>) PfamFiles.getFileNames()) {
                                        getPreferences().putBoolean("DOWNLOAD_FINISHED_" + fileName, false);
                                        getPreferences().putBoolean("DOWNLOAD_VERIFIED_" + fileName, false);
                                    }
                                    updateInternalPanel();
                                    // Presence is checked after the panel swap, so the newly shown
                                    // panel gets the results for the new folder.
                                    for (String fileName : (List<String>) PfamFiles.getFileNames()) {
                                        updateFilePresence(fileName, FilePresence.checkPresence(fileName));
                                    }

                                }
                            });
                        }
                    });
                }
            }
        });
        JPanel realDownloadPanel = new GPanel();
        realDownloadPanel.setBackground(Color.WHITE);
        realDownloadPanel.add(b);
        // internalPanelHolder is already built here: field initialisers run before the constructor
        // body, even though it is declared further down. GridLayout(1,1) replaces its BorderLayout
        // so that the one child fills the holder.
        internalPanelHolder.setBackground(Color.WHITE);
        internalPanelHolder.setLayout(new GridLayout(1,1));
        // This first call must come after internalPanelListener is assigned, because
        // updateInternalPanel always notifies it.
        updateInternalPanel();
        GPanel panel = new GPanel(new BorderLayout(10, 10));
        panel.setOpaque(true);
        // BoxLayout replaces the BorderLayout passed to the GPanel constructor, so the header,
        // button row and holder stack from top to bottom.
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.setBackground(Color.white);
        panel.setBorder(new EmptyBorder(30, 0, 30, 0));

        panel.add(pane);
        panel.add(realDownloadPanel);
        panel.add(internalPanelHolder);
        GPanel panelShadow = new GPanel(new BorderLayout());
        panelShadow.setBorder(new RoundedShadowBorder());
        panel.setBorder(BorderFactory.createEmptyBorder());
        panelShadow.add(panel, BorderLayout.CENTER);


        GridBagConstraints c = new GridBagConstraints();

        c.weightx = 1;
        c.weighty = 1;

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTH;
        add(panelShadow, c);
        // With no main frame, no focus listener is added, so files are then rechecked only after a
        // folder change.
        final AbstractFrame mainFrame = GuiUtils.getMainFrame();
        if(mainFrame != null){
            mainFrame.addWindowFocusListener(new WindowFocusListener() {
                public void windowGainedFocus(WindowEvent arg0) {
                    // A null opposite window means focus came from a window outside this Java
                    // application, where files on disk may have changed, so the panel and each
                    // file's presence are refreshed.
                    if(arg0.getOppositeWindow() == null) {
                        updateInternalPanel();
                        for (String fileName : (List<String>) PfamFiles.getFileNames()) {
                            updateFilePresence(fileName, FilePresence.checkPresence(fileName));
                        }
                    }
                }
                public void windowLostFocus(WindowEvent event) {}
            });
        }
    }

    public JPanel internalPanelHolder = new JPanel(new BorderLayout());
    /**
     * Picks the panel by priority: setup complete gives SetUpPanel; no stored method gives
     * ChooseMethodPanel; "doing_it_myself" gives DownloadItYourselfPanel; anything else gives the
     * automatic download panel. The panel is rebuilt only when its class differs from the current
     * one, so an unchanged state keeps the same instance and its contents.
     */
    public void updateInternalPanel() {
        PfamServicesInternalPanel oldPanel = null;
        if(isSetUpComplete()) {
            if(internalPanel == null || internalPanel.getClass() != SetUpPanel.class) {
                oldPanel = internalPanel;
                internalPanel = new SetUpPanel(this);
            }
        } else if(getDownloadMethod() == null) {
            if(internalPanel == null || internalPanel.getClass() != ChooseMethodPanel.class) {
                oldPanel = internalPanel;
                internalPanel = new ChooseMethodPanel(this);
            }
        } else if(getDownloadMethod().equals("doing_it_myself")) {
            if(internalPanel == null || internalPanel.getClass() != DownloadItYourselfPanel.class) {
                oldPanel = internalPanel;
                internalPanel = new DownloadItYourselfPanel(PfamServicesPanel.this);
            }
        } else  {
            // assert runs only when assertions are enabled; otherwise any unknown stored method
            // also reaches this branch.
            assert(getDownloadMethod().equals("geneious_doing_it"));
            if(internalPanel == null || internalPanel.getClass() != GeneiousPfamDownloadPanel.class) {
                oldPanel = internalPanel;
                internalPanel = new GeneiousPfamDownloadPanel(PfamServicesPanel.this, internalPanelListener);
            }
        }
        // showManualInstructions is called on the panel being replaced, not on the new one, and
        // not at all on the first call.
        if(oldPanel != null) {
            oldPanel.showManualInstructions();
        }
        // The listener is notified on every call, even when the panel did not change.
        internalPanelListener.objectChanged();
        // The current panel is removed and added again on every call, and revalidate makes the
        // holder lay it out anew.
        internalPanelHolder.removeAll();
        internalPanelHolder.add(internalPanel);
        internalPanelHolder.revalidate();
    }

    public PfamServicesInternalPanel getInternalPanel() {
        return internalPanel;
    }

    /**
     * The service name and description go in without escaping, so any markup they contain is
     * rendered as HTML.
     */
    private String buildDescriptionHtml(PfamServices services) {
        String iconLoc = GuiUtils.getIconPath(GuiUtils.getIcons("database").getIcon32()).toString();

        StringBuilder html = new StringBuilder();
        html.append("<head>");

        html.append("<style type=\"text/css\">");
        html.append(Utils.getHTMLStylesheet());
        html.append("</style></head>");

        html.append("<body>");
        html.append("<center><table><tbody><tr><td><img src=\"").append(iconLoc).append("\"></td>");
        html.append("<td><h1>");
        html.append(services.getName());
        html.append("</h1></td></tr></tbody></table>");
        html.append("<br>");
        html.append(services.getDescription());
        // The File object serves only to show the stored location as an absolute path.
        File f = new File(PfamPlugin.getDatabaseLocation());
        html.append("<P>Your Pfam database location is currently set to ");
        html.append("<B>").append(f.getAbsolutePath()).append("</B></HTML>");
        return html.toString();
    }

    public boolean isSetUpComplete() {
        // every file must be present, and also verified when Geneious downloaded it
        for (String fileName : (List<String>) PfamFiles.getFileNames()) {
            if(FilePresence.checkPresence(fileName) != FilePresence.PRESENT) {
                return false;
            }
            if(getDownloadMethod() != null && getDownloadMethod().equals("geneious_doing_it")
                    && !preferences.getBoolean("DOWNLOAD_VERIFIED_" + fileName, false)) {
                return false;
            }
        }
        return true;
    }
    /**
     * The method is stored before updateInternalPanel runs because that call reads "METHOD" to
     * choose the panel.
     */
    public void chooseDoItYourself() {
        preferences.put("METHOD", "doing_it_myself");
        updateInternalPanel();
    }
    public void chooseGeneiousDownload() {
        preferences.put("METHOD", "geneious_doing_it");
        updateInternalPanel();
    }

    /**
     * Null until the user picks a method; the value is kept in Preferences and so survives
     * restarts.
     */
    private String getDownloadMethod() {
        return preferences.get("METHOD", null);
    }

    /**
     * Relies on internalPanel being non-null, which holds once the constructor has run.
     */
    public void refreshInternalPanel() {
        internalPanel.showManualInstructions();
    }
    public void updateFilePresence(String fileName, FilePresence presence) {
        services.updateFilePresence(fileName, presence);
    }

    /**
     * Static entry point to the private header builder, used by the folder-change callback to
     * rebuild the header text.
     */
    public static String buildPanelHtml(PfamServicesPanel panel, PfamServices services) {
        return panel.buildDescriptionHtml(services);
    }

    /**
     * Callers use this shared node to set the per-file DOWNLOAD_ flags read by isSetUpComplete.
     */
    public static Preferences getPreferences() {
        return preferences;
    }

}
