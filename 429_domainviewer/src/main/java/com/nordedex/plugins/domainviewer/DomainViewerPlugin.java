/*
 * Supplies the constant name, description, version and supported API range that identify the
 * domain viewer plugin to its host.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

public class DomainViewerPlugin extends NordedexGeneiousPlugin {

        public String getName() {
            return  "Domain Viewer";
        }

        public String getDescription() {
                return  "Incorporates specialized viewers for domain, domain sequence and clan documents";
        }

        public String getVersion() {
                return "2020.0.5";
        }

        public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Unlike the integer maximum, the minimum API version is returned as a dotted string.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }
}
