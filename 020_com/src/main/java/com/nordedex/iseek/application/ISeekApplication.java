/*
 * Supplies the single-document application shell. The constructor passes the name, icon, license
 * text and update XML up to SingleDocApplication. The overrides route Preferences, About and file
 * opening to the main frame, AboutFrame and the file importer. getAboutString builds the HTML for
 * the about box from the build, the Java runtime and the license state, and picks one of three
 * license paragraphs.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ReleaseInfo;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.PluginLicenses;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.Icon;

import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.SingleDocApplication;

public class ISeekApplication extends SingleDocApplication {
    public ISeekApplication(final String name, final Icon icon, final String license, final String updateXML) {
        super(null, name, "", icon, license, updateXML);
    }

    public static String getAboutString() {
        // Starts the HTML document with the shared head from GuiUtilities before any text is
        // appended.
        final StringBuilder sb = new StringBuilder("<html> ").append(GuiUtilities.getHtmlHead());

        sb.append(ApplicationInfo.getNameAndVersion()).append("<br>");

        sb.append("Build ").append(ApplicationInfo.getBuildNumber()).append("<br>");
        sb.append("Java Version ").append(System.getProperty("java.runtime.version"));
        // The bit-width note appears only when the sun.arch.data.model property is exactly "64";
        // on a 32-bit JVM, or when the property is absent, nothing is added.
        sb.append(("64".equals(System.getProperty("sun.arch.data.model")) ? " (64 bit)" : "")).append("<br><br>");
        sb.append(GeneiousLicenseImplementation.getLicenseDescription()).append(PluginLicenses.describeActiveLicenses()).append("<br><br>");
        sb.append("<span style=\"font-size:12\">");

        // Exactly one of three paragraphs follows. The first is an upgrade notice when the license
        // lacks pro features only because of the build date. The second is a thank-you for a
        // current purchased license. Otherwise an appeal to buy a license is shown.
        if (GeneiousLicenseImplementation.doesntProvideProPurelyBecauseOfTheBuildDate()) {
            final Date date = GeneiousLicenseImplementation.getUpgradeEligibilityExpiryDate();
            final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            // With assertions on, which non-release builds require, a missing expiry date fails
            // here rather than later, when the date is formatted.
            assert date != null;
            try {
                sb.append("<b>").append(License.proVersionSuffix()).append(" Upgrades</b><br>");
                sb.append("Your license included free ").append(License.proVersionSuffix()).append(" upgrades only until ").append(dateFormat.format(date)).append(",<br>");
                sb.append("however ").append(ApplicationInfo.getProductName()).append(" ").append(ApplicationInfo.getVersion()).append(" was released on ").append(dateFormat.format(ReleaseInfo.getReleaseDate())).append(". You can<br>");
                sb.append("<a href=\"").append(ApplicationInfo.links.getPurchaseUrl()).append("\">purchase a ").append(License.proVersionSuffix()).append(" upgrade</a> ");
                sb.append("for a fraction of the normal license cost.<br><br>");
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        } else if (GeneiousLicenseImplementation.isCurrentPurchasedLicense()) {

            sb.append("<b>Thank you for purchasing ").append(ApplicationInfo.getProductName()).append("</b><br>");
            sb.append("Without the support of our paying users (you!), it would have been impossible for us<br>");
            sb.append("to develop ").append(ApplicationInfo.getProductName()).append(", and to continue improving and supporting it.<br>");
            // The note against sharing is added only for per-user licenses, after the thank-you
            // text.
            if (GeneiousLicenseImplementation.isPerUserLicense()) {
                sb.append(" You may use this license both at home and at work, but <i>please</i> do not share it with other people.<br><br>");
            }
        } else {
            sb.append("<b>Community Appeal</b><br>");
            sb.append("Although ").append(License.freeVersionName()).append(" is free for academic use, we have already invested<br>");
            sb.append("many person-years of effort making this software comprehensive and easy to use. This is<br>");
            sb.append("what we do for our living, and we can only continue to do so with the support of our users.<br>");
            sb.append("We take pride in advancing the scientific community, but can only survive if the community<br>");
            sb.append("gives something back to us. So please, consider ").append("<a href=\"").append(ApplicationInfo.links.getPurchaseUrl()).append("\">buying a ").append(License.proVersionName()).append(" license").append("</a>.<br><br>");
        }

        sb.append("Website: <a href=\"http://www.seqsuite.example\">www.seqsuite.example</a><br>");
        sb.append("User forum: <a href=\"http://www.examplesoft.example/userforum/\">www.examplesoft.example/userforum/</a><br>");
        sb.append("Email: <a href=\"mailto:feedback@seqsuite.example\">feedback@seqsuite.example</a><br>");
        sb.append("Created by the Examplesoft development team<br>Copyright &copy; 2005-2011 Examplesoft Ltd. All rights reserved.<br><br>");
        sb.append("This software contains intellectual property for information classification and artificial<br>");
        sb.append("intelligence licensed from Reel Two (<a href=\"http://www.reeltwo.com\">www.reeltwo.com</a>), and is covered by both NZ Patent<br>513249 and international patent applications. Patents pending.<br>");
        sb.append("This software contains features relating to Gateway\u00AE cloning.<br>");
        sb.append("Gateway is a registered trademark of Invitrogen Corporation.<br>");

        // Closes the small-font span opened before the license paragraphs, then closes the HTML
        // document.
        sb.append("</span>");
        sb.append("</html>");
        return sb.toString();
    }

    @Override
    public void doPreferences() {
        ISeekMainFrame.showPreferences();
    }

    @Override
    public void doAbout() {
        (new AboutFrame(GuiUtilities.getMainFrame())).initialise();
    }

    /**
     * Hands the file to the importer manager and returns null, so the framework gets no new
     * document frame from this call.
     */
    public DocumentFrame doOpenFile(File file) {
        com.nordedex.iseek.plugin.FileImporterManager.openFile(file);
        return null;
    }
}
