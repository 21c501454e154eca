/*
 * Swing panel that shows a BLAST service's icon, name and description above a status message and a
 * button for choosing where its databases live. Subclasses supply how a location is asked for,
 * validated, read and stored, and the panel uses these to pick the message and button text and to
 * save a new location. The HTML comes in two parts: htmlAlways is fixed in the constructor, and
 * htmlSometimes is rewritten by updateInstructions and refreshText. The two parts are joined into
 * the editor pane.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.components.DefaultHyperlinkListener;
import com.nordedex.components.Dialogs;
import com.nordedex.components.GButton;
import com.nordedex.components.GPanel;
import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Mutable;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public abstract class BlastPanel extends GPanel {
    /**
     * The subclass's currentLocation and validateLocation are called from here, before any
     * subclass field initialisers have run.
     */
    public BlastPanel(BlastServices service, String type) {
        this.service = service;
        this.type = type;

        String iconName = GuiUtils.getIconPath(GuiUtils.getIcons("database").getIcon32()).toString();

        setBorder(new EmptyBorder(75, 0, 0, 0));
        setLayout(new GridBagLayout());

        pane.setContentType("text/html");

        htmlAlways.append("<head>");
        htmlAlways.append("<style type=\"text/css\">");
        htmlAlways.append(Utils.getHTMLStylesheet());
        htmlAlways.append("</style>");
        htmlAlways.append("</head>");
        htmlAlways.append("<body>");

        htmlAlways.append("<center><table><tbody><tr><td><img src=\"").append(iconName).append("\"></td><td><h1>").append(service.getName()).append("</h1></td></tr></tbody></table><br>");
        htmlAlways.append("</h1>");
        htmlAlways.append(service.getDescription());

        btnSetLocation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeLocation();
            }
        });

        buttonPanel.add(btnSetLocation);
        // Fills htmlSometimes and the button text before the first setText below, so the location
        // status shows from the start.
        updateInstructions(currentLocation());

        pane.setText(htmlAlways.toString() + htmlSometimes.toString() + "<body>");
        pane.setEditable(false);

        pane.setOpaque(false);

        pane.addHyperlinkListener(new DefaultHyperlinkListener(true));

        GPanel panel = new GPanel(new BorderLayout(10, 10));
        panel.setOpaque(true);
        panel.setBackground(Color.white);
        panel.setBorder(new EmptyBorder(30, 0, 30, 0));

        panel.add(pane, BorderLayout.NORTH);
        panel.add(buttonPanel, BorderLayout.CENTER);

        GPanel x = new GPanel(new BorderLayout());
        x.setBorder(new RoundedShadowBorder());
        x.add(panel, BorderLayout.CENTER);

        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTH;
        add(x, c);

        // Reruns updateInstructions so the button's enabled state and pro-only label follow the
        // licence. This does not call pane.setText.
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateInstructions(currentLocation());
            }
        });
    }

    /**
     * A cancelled prompt (null) does nothing. Otherwise the value stored is what validateLocation
     * returns, not the raw path, and a rejected path only shows a message.
     */
    private void changeLocation() {
        String newPath = askForLocation();
        if(newPath != null) {
            String newLocation = validateLocation(newPath);
            if(newLocation != null) {
                storeLocation(newLocation);
                refreshText();
            } else {
                Dialogs.showMessageDialog("BLAST databases not found at " + newPath);
            }
        }
    }

    /**
     * Every htmlSometimes text begins with ".", which follows straight after the service
     * description taken from htmlAlways.
     */
    public void refreshText() {
        htmlSometimes.set(".<br><br>Current "+type+" BLAST database location is "+currentLocation()+".");
        pane.setText(htmlAlways.toString() + htmlSometimes.toString() + "<body>");
    }

    /**
     * Three cases pick the message and the button label: an empty location shows setup text, a
     * location that validateLocation accepts is shown as current, and a rejected one is reported
     * as no longer valid. This only updates htmlSometimes and the button, so callers must set the
     * pane text themselves.
     */
    public void updateInstructions(String databaseLocation) {
        btnSetLocation.setEnabled(License.isProVersion());
        if(databaseLocation.equals("")) {
            if(type.equals("local")) {
                String downloadFileName = LocalBlastServices.getDownloadFileName();
                String sampleDirName = LocalBlastServices.getSampleFolderName();
                // A download name ending in .exe adds a step telling the user to run it to unpack
                // the files.
                htmlSometimes.set(".<br><br><b>Setup Instructions:</b> Create a folder on your hard disk <i>(eg \""+sampleDirName+"\")</i>." +
                        "<br>Download BLAST from <a href=\"ftp://ftp.ncbi.nih.gov/blast/executables/release/2.2.15/" + downloadFileName + "\">the NCBI website</a> and save it" +
                        "<br>to the folder that you have just created.<br>" +
                        (downloadFileName.endsWith(".exe") ? "Run the downloaded program to unpack the files then<br>" : "Unpack the files then ") +
                        "click \"Set database location\" below, and choose your folder.");
            } else {
                htmlSometimes.set(".<br><br>You must tell " + Program.getName() + " the location of your " + type + " BLAST " + (type.equals("local") ? "folder" : "databases") + "<br>before you can run " + type + " BLASTs from inside "+Program.getName()+".");
            }
            btnSetLocation.setText(License.proOnlyName("Set database location..."));
        } else if(validateLocation(databaseLocation) != null) {
            htmlSometimes.set(".<br><br>Current "+type+" BLAST database location is<br>" + databaseLocation + ".");
            btnSetLocation.setText(License.proOnlyName("Change database location..."));
        } else {
            htmlSometimes.set(".<br>Your "+type+" BLAST databases are set to <br>" + databaseLocation + ".<br>This location is no longer valid");
            btnSetLocation.setText(License.proOnlyName("Update database location..."));
        }
    }

    /**
     * changeLocation treats a null result as no choice made.
     */
    public abstract String askForLocation();

    /**
     * Returns the location to store, or null when no BLAST databases are found; updateInstructions
     * only checks the result for null.
     */
    public abstract String validateLocation(String location);

    /**
     * Must return "" rather than null when nothing is set, because updateInstructions calls equals
     * on the result.
     */
    public abstract String currentLocation();

    public abstract void storeLocation(String location);


    public final BlastServices service;
    public final String type;
    public final JEditorPane pane = new JEditorPane();
    public final JPanel buttonPanel = new GPanel();
    /**
     * Variable part of the HTML, rewritten through set and read back through toString.
     */
    public final Mutable htmlSometimes = new Mutable("");
    public final StringBuilder htmlAlways = new StringBuilder();
    public final JButton btnSetLocation = new GButton();
}
