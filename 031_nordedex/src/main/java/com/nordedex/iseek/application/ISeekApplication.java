/*
 * Application object for a single-document framework application that routes the Preferences and
 * About commands to the program's own dialogs and builds the About text. Opening a file installs a
 * plugin or imports documents instead of opening a document window.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.Program;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.FileImporterManager;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.SingleDocApplication;

public class ISeekApplication extends SingleDocApplication {

    public ISeekApplication(String name, Icon icon, String aboutMessage, String message) {
        super(null, name, "", icon, aboutMessage, message);
    }

    public void doPreferences() {
        StandardActions.showPreferences();
    }

    public void doAbout() {
        new AboutFrame(GuiUtils.getMainFrame()).display();
    }

    /**
     * Builds one HTML string in order: program name, version, build and Java runtime version; the
     * license description; one of two appeal paragraphs, chosen by whether the current license is
     * purchased; then fixed contact, credit and legal lines. Line breaks are explicit br tags.
     */
    public static String getAboutString() {
        // java.runtime.version is a standard system property; if it were unset, string
        // concatenation would print "null".
        String message = "<html> " + Utils.getHTMLHead() + Program.getFullName() + " " + Program.getVersion() + "<br>Build " + Program.getBuildNumber() + "<br>Java Version " + System.getProperty("java.runtime.version") + "<br><br>";
        message += GeneiousLicenseImplementation.getLicenseDescription() + "<br><br>";
        // A purchased license gets a thank-you paragraph; any other license gets an appeal with a
        // link to the address from Program.URLs.getPurchaseUrl().
        if (GeneiousLicenseImplementation.isCurrentPurchasedLicense()) {
            message += "<b>Thank you for purchasing " + Program.getName() + "</b><br>";
            message += "Without the support of our paying users (you!), it would have been impossible for us<br>";
            message += "to develop " + Program.getName() + ", and to continue improving and supporting it. We have invested<br>";
            message += "much effort in the support of the community, and are grateful for any member of the<br>";
            message += "community supporting us in return. So, again, thank you for your support. You may use<br>";
            message += "this license both at home and at work, but <i>please</i> do not share it with other people.<br><br>";
        } else {
            message += "<b>Community Appeal</b><br>";
            message += "Although " + Program.getName() + " is free for academic use and doesn't have a purely commercial<br>";
            message += "objective, we have already invested many person-years of development effort. This is<br>";
            message += "what we do for our living, and we can only continue to do so with the support of our<br>";
            message += "users. We pride ourselves with advancing the scientific community, but can only survive<br>";
            message += "if the community gives something back to us. So please, consider ";
            message += "<a href=\"" + Program.URLs.getPurchaseUrl() + "\">buying a license</a>.<br><br>";
        }
        message += "Website: <a href=\"http://www.acmeapp.example\">www.acmeapp.example</a><br>";
        message += "User forum: <a href=\"http://www.acmesoft.example/userforum/\">www.acmesoft.example/userforum/</a><br>";
        message += "Email: <a href=\"mailto:feedback@acmeapp.example\">feedback@acmeapp.example</a><br>";
        message += "Created by the Acme Software development team<br>";
        message += "Copyright &copy; 2005-2007 Acme Software Ltd. All rights reserved.<br><br>";
        message += "This software contains intellectual property for information classification and artificial<br>";
        message += "intelligence licensed from Reel Two (<a href=\"http://www.reeltwo.com\">www.reeltwo.com</a>), and is covered by both NZ Patent<br>";
        message += "513249 and international patent applications. Patents pending.<br>";
        message += "Additionally, this software contains intellectual property from various other sources.<br>";
        // Points readers to the license file shipped with the program, named through
        // Program.getName().
        message += "Please refer to the file resources/LICENSES.TXT distributed with " + Program.getName() + " for details.";
        message += "</html>";
        return message;
    }

    /**
     * File names ending in ".gplugin" (a case-sensitive match) go to the plugin installer with no
     * parent component, and any other file goes to the importer. Returning null means no
     * DocumentFrame is opened for the file.
     */
    public DocumentFrame doOpenFile(File file) {
        if (file.getName().endsWith(".gplugin")) {
            PluginInstaller.installPlugin(file, (JComponent) null);
        } else {
            FileImporterManager.importFile(file);
        }
        return null;
    }
}
