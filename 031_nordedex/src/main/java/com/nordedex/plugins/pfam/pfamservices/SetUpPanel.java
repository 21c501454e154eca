/*
 * Child panel shown once every Pfam file is present and, where required, verified.
 */
package com.nordedex.plugins.pfam.pfamservices;

public class SetUpPanel extends PfamServicesInternalPanel {

    public SetUpPanel(PfamServicesPanel panel) {
        super(panel);
    }

}
