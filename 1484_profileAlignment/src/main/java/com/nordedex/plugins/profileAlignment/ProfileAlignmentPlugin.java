/*
 * Registers a plugin that adds one profile-alignment operation to the host application, and
 * supplies its name, description, empty help text and the range of host API versions it accepts.
 */
package com.nordedex.plugins.profileAlignment;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

public class ProfileAlignmentPlugin extends NordedexGeneiousPlugin {

        public String getName() {
            return "Profile Alignment";
        }

        public String getDescription() {
            return "Align alignments to each other using profiles";
        }

        public String getHelp() {
            return "";
        }

        public String getVersion() {
            return "2027.0.1";
        }

        public String getMinimumApiVersion() {
            return "4.202701";
        }

        public int getMaximumApiVersion() {
            return 4;
        }

        @Override
        public DocumentOperation[] getDocumentOperations() {
            // The operation gets the standard alignment icons, and this array is the only
            // operation the plugin exposes.
            return new DocumentOperation[]  { new ProfileAlignmentOperation(StandardIcons.alignment.getIcons())};
        }
    }
