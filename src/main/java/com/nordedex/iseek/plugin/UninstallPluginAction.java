package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

import java.io.File;

/**
 * Dialog button that uninstalls a plugin that failed to load by deleting its jar or folder (or
 * marking it for deletion on the next startup). It returns true, which closes the dialog.
 */
class UninstallPluginAction extends Dialogs.DialogAction {
    private final File pluginJarFileOrFolder;

    UninstallPluginAction(File pluginJarFileOrFolder, String name) {
        super(name);
        this.pluginJarFileOrFolder = pluginJarFileOrFolder;
    }

    public boolean performed(GDialog dialog) {
        PluginInstaller.deletePluginFile(pluginJarFileOrFolder);
        return true;
    }
}
