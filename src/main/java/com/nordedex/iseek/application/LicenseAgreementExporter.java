/*
 * Reads the bundled license agreement HTML from the resources directory, relative to the working
 * directory. exportLicenseAsText writes a plain-text copy next to that file and then exits the
 * JVM.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.HtmlTextExtractor;

import java.io.File;
import java.io.IOException;

/*
 * This class exports the license agreement to text.
 */
public class LicenseAgreementExporter {

    static final String LICENSE_FILE_NAME = "GENEIOUS software license agreement for downloads";

    static File licenseHtmlFile() {
        return new File("resources", LICENSE_FILE_NAME+".html");
    }

    static String loadLicenseText() {
        // This fallback HTML links to the online agreement and is what gets returned if reading
        // the file throws an IOException.
        String html = "<html>Failed to load license agreement, please see " + AppBuild.Urls.toHtmlLink(AppBuild.Urls.getLicenseAgreementUrl()) + "</html>";
        File licenseHtml = licenseHtmlFile();
        try {
            html = FileUtilities.getTextFromFile(licenseHtml);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return html;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static void exportLicenseAsText(String[] args) {
        File licenseTxt = new File(licenseHtmlFile().getParent(), LICENSE_FILE_NAME + ".txt");
        String htmlLicense = loadLicenseText();
        String licenseText = HtmlTextExtractor.extract(htmlLicense);
        try {
            FileUtilities.writeTextToFile(licenseTxt, licenseText);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The process exits even when writing failed, because the IOException is only printed.
        System.exit(0);
    }
}
