package com.nordedex.iseek.application;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ReleaseInfo;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.PluginLicenseManager;
import com.nordedex.iseek.plugin.fileimport.FileImportHandler;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.Icon;

import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.SingleDocApplication;

/**
 * Specialization of SingleDocApplication for the main application.
 */
public class MainApplication extends SingleDocApplication {
    public MainApplication(String s, Icon icon, String s1, String s2) {
        super(null, s, "", icon, s1, s2);
    }

    /**
     * @return a string for use in the about box.
     */
    public static String getAboutString() {
        // The runtime line gets " (64 bit)" only when sun.arch.data.model is exactly "64". On a
        // 32-bit JVM, or one that does not set the property, nothing is appended.
        String message = "<html> " + GuiUtilities.getHtmlHead() +
                BuildInfo.getNameAndVersion(true) +
                "<br>Build " + BuildInfo.getBuildNumber() +

                "<br>Java Version " + System.getProperty("java.runtime.version") +
                ("64".equals(System.getProperty("sun.arch.data.model"))
                    ? " (64 bit)"
                    : ""
                ) +
                "<br><br>" +
                GeneiousLicenseImplementation.getLicenseDescription() +
                PluginLicenseManager.getLicenseSummary() +
                "<br><br>";

        // Everything after this point sits inside a font-size-12 span, which is closed just before
        // the closing html tag.
        message += "<span style=\"font-size:12\">";

        // Exactly one of three notices follows. It is an upgrade offer when the license lacks Pro
        // only because of the build date, a thank-you for a current purchased license, or
        // otherwise a purchase appeal.
        if(GeneiousLicenseImplementation.doesntProvideProPurelyBecauseOfTheBuildDate())
        {
            Date date = GeneiousLicenseImplementation.getUpgradeEligibilityExpiryDate();
            // Both the eligibility expiry date and the release date are printed in the default
            // locale's short date style.
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
            assert (date != null);
            try {
                message +=
"<b>" + License.proVersionSuffix() + " Upgrades</b><br>"+
"Your license included free " + License.proVersionSuffix() + " upgrades only until "+
df.format(date)+",<br>"+
"however "+
BuildInfo.getProductName() + " " + BuildInfo.getVersion() + " was released on "+
df.format(ReleaseInfo.getReleaseDate())+". You can<br>"+
"<a href=\""+ BuildInfo.Urls.getPurchaseUrl() +"\">"+
"purchase a " + License.proVersionSuffix() + " upgrade"+
"</a> "+
"for a fraction of the normal license cost."
+ "<br><br>";                    
            } catch (ParseException e) {
                // A ParseException raised while building this notice is rethrown unchecked, so the
                // exception propagates instead of a partial text being returned.
                throw new RuntimeException(e);
            }
        } else {
            if(GeneiousLicenseImplementation.isCurrentPurchasedLicense())
            {
                message +=
"<b>Thank you for purchasing "+ BuildInfo.getProductName() + "</b><br>" +
"Without the support of our paying users (you!), it would have been impossible for us<br>"+
"to develop " + BuildInfo.getProductName() + ", and to continue improving and supporting it."+
"<br>";
                // The sentence about home and work use is added only for per-user purchased
                // licenses.
                if(GeneiousLicenseImplementation.isPerUserLicense())
                    message +=
" You may use this license both at home and at work, but <i>please</i> do not share it with other people."+
"<br><br>";
            } else {
                message +=
"<b>Community Appeal</b><br>"+
"Although "+ License.freeVersionName() + " is free for academic use, we have already invested<br>"+
"many person-years of effort making this software comprehensive and easy to use. This is<br>"+
"what we do for our living, and we can only continue to do so with the support of our users.<br>"+
"We take pride in advancing the scientific community, but can only survive if the community<br>"+
"gives something back to us. So please, consider " +
"<a href=\"" + BuildInfo.Urls.getPurchaseUrl() + "\">"+
"buying a " + License.proVersionName() +
" license</a>." +
"<br><br>";
            }
        }
        message +=
"Website: <a href=\"http://www.bioapp.example\">www.bioapp.example</a><br>" +
"User forum: <a href=\"http://www.labsoft.example/userforum/\">www.labsoft.example/userforum/</a><br>" +
"Email: <a href=\"mailto:feedback@bioapp.example\">feedback@bioapp.example</a><br>" +
"Created by the LabSoft development team<br>" +
"Copyright &copy; 2005-2012 LabSoft Ltd. All rights reserved.<br>" +
"<br>";

        message +=
"This software contains intellectual property for information classification and artificial<br>" +
"intelligence licensed from Reel Two (<a href=\"http://www.reeltwo.com\">www.reeltwo.com</a>), and is covered by both NZ Patent<br>" +
"513249 and international patent applications. Patents pending.<br>";

        message +=
"This software contains features relating to Gateway\u00AE cloning.<br>" +
"Gateway is a registered trademark of Invitrogen Corporation.<br>";


        message += "</span>";
        message += "</html>";

        return message;
    }

    @Override
    public void doPreferences() {
        SettingsPanelHost.showPreferences();
    }

    @Override
    public void doAbout() {
        new AboutFrame(GuiUtilities.getMainFrame()).initialise();
    }

    /**
     * The file goes to the import handler, and null is returned because no document frame is
     * opened for it.
     */
    @Override
    public DocumentFrame doOpenFile(File f) {
        FileImportHandler.importFile(f);
        return null;
    }

}
