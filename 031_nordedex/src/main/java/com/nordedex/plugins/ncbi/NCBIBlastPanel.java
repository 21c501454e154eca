/*
 * Lets the user view and change the NCBI BLAST server URL. The location shown is the shared static
 * server URL in NCBIBlast, and a new value is applied there and then saved through
 * NCBIBlastServices.
 */
package com.nordedex.plugins.ncbi;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

public class NCBIBlastPanel extends BlastPanel {

    @Override
    public String getLocalLocation() {
        return NCBIBlast.getBaseUrl();
    }

    public NCBIBlastPanel(BlastServices service) {
        super(service, "NCBI");
    }

    @Override
    public String browseForLocation() {
        // Prefilled with the current server URL; cancelling returns null.
        String dlocation = (String)JOptionPane.showInputDialog(null, "Enter location of NCBI BLAST database", "BLAST Database Location.", JOptionPane.QUESTION_MESSAGE, null, null, getLocalLocation());
        return dlocation;
    }

    @Override
    public void setLocalLocation(String localLocation) {
        // Changes the URL used by every NCBIBlast and then saves it; the cast needs this panel's
        // service to be an NCBIBlastServices.
        NCBIBlast.setBaseUrl(localLocation);
        ((NCBIBlastServices) service).storeBlastUrl(localLocation);
    }

    @Override
    public String checkLocalDirectory(String localLocation) {
        try {
            // Any string that parses as a URL is returned unchanged; "not a url" throws
            // MalformedURLException and gives null.
            URL url = new URL(localLocation);
            return localLocation;
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
