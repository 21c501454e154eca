/*
 * Single-document application shell whose menu actions delegate elsewhere: preferences go to
 * StandardActions, About opens an AboutFrame, and opening a file hands it to FileImporterManager
 * instead of creating a document frame. getAboutString builds the HTML shown in the about dialog
 * from program build details, the runtime, the licensee and one of three license-dependent
 * messages, followed by fixed contact, legal and third-party notices.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.Build;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.FileImporterManager;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.Icon;

import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.SingleDocApplication;

public class ISeekApplication extends SingleDocApplication {

    public ISeekApplication(String historyKey, Icon appIcon, String iconResource, String newVersionURLString) {
        super(null, historyKey, "", appIcon, iconResource, newVersionURLString);
    }

    /**
     * @return A String to display in the about dialog
     */
    public static String getAboutString() {
        // The runtime version comes from the java.runtime.version property, and " (64 bit)" is
        // appended only when sun.arch.data.model reports 64, so a JVM reporting anything else or
        // nothing shows no suffix.
        String message = "<html> " + GuiUtilities.getHtmlHead() + Program.fullNameAndVersion()
                + "<br>Build " + Program.buildDate() + "<br>Java Version " + System.getProperty("java.runtime"
                + ".version") + ("64".equals(System.getProperty("sun.arch.data.model")) ? " (64 bit)" : "")
                + "<br><br>" + GeneiousLicenseImplementation.getLicenseeDescription() + "<br><br>";

        // Everything after the build and licensee lines is set in a smaller font; the span is
        // closed just before the html tag.
        message += "<span style=\"font-size:12\">";

        // Exactly one message is added: an upgrade-expiry notice takes precedence, then a
        // thank-you for purchased licenses, and otherwise an appeal to buy.
        if(GeneiousLicenseImplementation.hasUpgradeExpiry()) {
            Date expiryDate = GeneiousLicenseImplementation.getUpgradeExpiryDate();
            // Dates use the default locale's short style.
            DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
            // Checked only when assertions are enabled.
            assert expiryDate != null;
            try {
                message += "<b>" + License.proVersionSuffix() + " Upgrades</b><br>" +
                    "Your license included free " + License.proVersionSuffix() + " upgrades only until " + format.format(expiryDate) + ",<br>" +
                    "however " + Program.name() + " " + Program.majorVersion() + " was released on " + format.format(Build.majorReleaseDate()) + ". You can<br>" +
                    "<a href=\""+ Program.URLs.store()+"\">purchase a " + License.proVersionSuffix() + " upgrade</a> " +
                    "for a fraction of the normal license cost.<br><br>";
            } catch (ParseException e) {
                // A ParseException from the date calls inside the block is rethrown unchecked, so
                // no about text is returned.
                throw new RuntimeException(e);
            }
        }
        else if(GeneiousLicenseImplementation.isPurchased()){
            message += "<b>Thank you for purchasing " + Program.name() + "</b><br>" +
                "Without the support of our paying users (you!), it would have been impossible for us<br>" +
                "to develop " + Program.name() + ", and to continue improving and supporting it.<br>";
            // The home-and-work note is added only for purchased multi-site licenses, never on the
            // upgrade-expiry path.
            if(GeneiousLicenseImplementation.isMultiSiteLicense()) {
                message += " You may use this license both at home and at work, but <i>please</i> do not share it with other people.<br><br>";
            }
        }
        else {
            message += "<b>Community Appeal</b><br>" +
            "Although " + License.freeVersionName() + " is free for academic use, we have already invested<br>" +
            "many person-years of effort making this software comprehensive and easy to use. This is<br>" +
            "what we do for our living, and we can only continue to do so with the support of our users.<br>" +
            "We take pride in advancing the scientific community, but can only survive if the community<br>" +
            "gives something back to us. So please, consider "+
            "<a href=\""+ Program.URLs.store()+"\">buying a " + License.proVersionName() + " license</a>.<br><br>";
        }

        message +=
            "Website: <a href=\"http://www.product.example\">www.product.example</a><br>" +
            "User forum: <a href=\"http://www.company.example/userforum/\">www.company.example/userforum/</a><br>" +
            "Email: <a href=\"mailto:feedback@product.example\">feedback@product.example</a><br>" +
            "Created by the Example Software development team<br>" +
            "Copyright &copy; 2005-2009 Example Software Ltd. All rights reserved.<br><br>" ;
        message +=
            "This software contains intellectual property for information classification and artificial<br>" +
            "intelligence licensed from Reel Two (<a href=\"http://www.reeltwo.com\">www.reeltwo.com</a>), and is covered by both NZ Patent<br>" +
            "513249 and international patent applications. Patents pending.<br>";
        message +=
            "This software contains features relating to Gateway\u00ae cloning.<br>" +
            "Gateway is a registered trademark of Invitrogen Corporation.<br>";
        message += "</span>";
        return message + "</html>";
    }

    public void doPreferences() {
        StandardActions.doPreferences();
    }

    public void doAbout() {
        AboutFrame aboutDialog = new AboutFrame(GuiUtilities.getMainFrame());
        aboutDialog.initialise();
    }

    public DocumentFrame doOpenFile(File file) {
        FileImporterManager.openFile(file);
        // No frame is returned, so the framework gets null; the file is handled entirely by
        // FileImporterManager.
        return null;
    }
}
