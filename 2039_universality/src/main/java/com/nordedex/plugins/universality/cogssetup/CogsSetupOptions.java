/*
 * Setup options for COGs BLAST that make setup depend on the custom BLAST service. Every
 * not-set-up message, every new-location message and the validation result pass through
 * guardMessage, which replaces them while that service is absent or not set up. geneiousCanSetUp
 * follows the same prerequisite. The remaining overrides supply the name, description and manual
 * download steps, and they ignore file notifications and focus changes.
 */
package com.nordedex.plugins.universality.cogssetup;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.b;
import com.nordedex.geneious.plugins.filedatabase.filesetup.options.FileDatabaseSetupOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.plugins.universality.CogsDatabase;
import com.nordedex.plugins.universality.UniversalityPlugin;

public class CogsSetupOptions extends FileDatabaseSetupOptions {

    public CogsSetupOptions(b fileDatabase) {
        super(fileDatabase, CogsSetupOptions.class, false);
    }

    @Override
    public String getNotSetUpMessage() {
        return guardMessage(super.getNotSetUpMessage());
    }

    @Override
    public String getSetUpAtNewLocationMessage() {
        return guardMessage(super.getSetUpAtNewLocationMessage());
    }

    @Override
    public String getNotSetUpAtNewLocationMessage() {
        return guardMessage(super.getNotSetUpAtNewLocationMessage());
    }

    /**
     * Checks run in order. With no service, the licence decides between a plugin-enabling hint and
     * F.i(). With a service that is not set up, a fixed prompt is returned whatever was passed in,
     * even null. Only when the service is set up does the given message come back unchanged.
     */
    private String guardMessage(String message) {
        com.nordedex.geneious.plugins.c pluginInstance = getCustomBlastPlugin();
        if (pluginInstance == null) {
            if (License.isLicensed()) {
                return "The NCBI plugin must be turned on (via Tools->Plugins) before using COGs BLAST.";
            } else {
                return F.i();
            }
        } else {
            if (!pluginInstance.isSetUp()){
                return "Custom BLAST must be set up before you can set up COGS BLAST";
            } else {
                return message;
            }
        }
    }

    /**
     * False both when the service is missing and when it is not set up.
     */
    private boolean isCustomBlastSetUp() {
        com.nordedex.geneious.plugins.c pluginInstance = getCustomBlastPlugin();
        return pluginInstance != null && pluginInstance.isSetUp();
    }

    private com.nordedex.geneious.plugins.c getCustomBlastPlugin() {
        return UniversalityPlugin.getCustomBlastService();
    }

    /**
     * Automatic setup is offered only once custom BLAST is ready and COGs itself is not yet set
     * up.
     */
    protected boolean geneiousCanSetUp() {
        return isCustomBlastSetUp() && !isSetUp();
    }

    @Override
    public void presenceNotification(com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.c file, boolean isMoving) {
    }

    /**
     * Forwards to presenceNotification, which is empty, so both notifications have no effect.
     */
    @Override
    public void moveNotification(com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.c file, boolean isCurrentlyMoving) {
        presenceNotification(file, isCurrentlyMoving);
    }

    @Override
    public String getName() {
        return "COGs BLAST";
    }

    @Override
    public String getDescription() {
        return CogsDatabase.getDescription();
    }

    /**
     * Returns HTML that embeds the data directory twice, so the steps name the folder where the
     * files must be saved and then browsed to.
     */
    @Override
    public String getDoItYourselfInstructions() {
        return "Before you can use COGs, you need to download the COGs database files from <a " +
                "href=\"https://ftp.ncbi.nih.gov/pub/COG/COG/\">https://ftp.ncbi.nih.gov/pub/COG/COG</a>." +
                "<br><br>Save these files to <i>" + CogsDatabase.getDataDirectory() + "</i>.  " +
                "Select the Custom BLAST service and click <b>Add Database</b>.  " +
                "Enter the name 'myva' in the space provided.  " +
                "Select <b>Protein Database</b> and the click the <b>Browse</b> button. " +
                "Navigate to the <i>myva</i> file you have just saved in <i>" + CogsDatabase.getDataDirectory() + "</i>, " +
                "then click the <b>OK</b> button to add the <i>myva</i> database to Custom BLAST.";
    }

    @Override
    public void doWhenGeneiousGainsFocus() {

    }

    @Override
    public String verifyOptionsAreValid() {
        // With the prerequisite met, the inherited validation result is returned as is; otherwise
        // it is replaced by the guard message.
        return guardMessage(super.verifyOptionsAreValid());
    }
}
