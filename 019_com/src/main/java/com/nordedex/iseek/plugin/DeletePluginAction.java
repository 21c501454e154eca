/*
 * A dialog action that, when performed, deletes the plugin files at the notifier's
 * pluginJarFileOrFolder through PluginInstaller.deletePluginFiles, then returns true.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

class DeletePluginAction extends Dialogs.DialogAction {
    final PluginErrorNotifier task;

    DeletePluginAction(PluginErrorNotifier task, String name) {
        super(name);
        this.task = task;
    }

    public boolean performed(GDialog dialog) {
        PluginInstaller.deletePluginFiles(task.pluginFile.pluginJarFileOrFolder);
        return true;

    }
}
