/*
 * Downloads each requested plugin version to a temporary file, installs the downloads that
 * succeeded, and reports the outcome on the Swing event thread. run drives a composite progress
 * listener through one subtask per download plus a final install subtask. Along the way it sorts
 * versions into three maps: failed downloads, failed installs and successful installs. Cancelling
 * stops the download loop and skips both installation and the results dialog, but the completion
 * listener is still notified. At the end every plugin is unmarked as downloading, undoing the
 * marks made before the thread is started.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.plugin.PluginDescriptor.PluginVersion;
import com.nordedex.iseek.plugin.PluginInstaller.InstallResult;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;

import org.virion.jam.util.SimpleListener;

class PluginDownloadThread extends Thread {
    /**
     * Raw list whose elements are cast to PluginVersion in run. It must not be empty, because run
     * divides by its size when building the progress weights.
     */
    final List plugins;
    final Component parent;
    final SimpleListener completionListener;

    PluginDownloadThread(String name, List plugins, Component parent, SimpleListener completionListener) {
        this.plugins = plugins;
        this.parent = parent;
        this.completionListener = completionListener;
        setName(name);
    }

    @Override
    public void run() {
        // One weight per download plus one for installation. The downloads share 95% evenly and
        // installation takes the last 5%, so two plugins give weights 0.475, 0.475 and 0.05.
        double[] weights = new double[plugins.size() + 1];
        Arrays.fill(weights, 0.95 / plugins.size());
        weights[weights.length - 1] = 0.05;
        String title = "Download and Install Plugin" + (plugins.size() > 1 ? "s" : "");
        ProgressFrame progressFrame = new ProgressFrame(title, title, 0, true);
        final CompositeProgressListener listener = new CompositeProgressListener(progressFrame, weights);
        final Map<PluginVersion, Exception> failedDownloads = new HashMap<PluginVersion, Exception>();
        final Map<PluginVersion, InstallResult> failedInstalls = new HashMap<PluginVersion, InstallResult>();
        final Map<PluginVersion, InstallResult> successfulInstalls = new HashMap<PluginVersion, InstallResult>();
        boolean restartRequired = false;
        Map<PluginVersion, File> downloadedFiles = new HashMap<PluginVersion, File>();

        // Download plugins
        for(Object plugin1 : plugins) {
            PluginVersion plugin = (PluginVersion)plugin1;
            listener.beginSubtask(
                    "You may continue using " + Geneious.getName() + " while this is happening\n" +
                            "Downloading " + plugin.getPlugin().getName());

            try {
                File pluginFile = PluginManager2.downloadToTempFile(plugin.getDownloadUrl(),
                        listener);
                // The temporary file is deleted when the JVM exits, not when installation
                // finishes.
                pluginFile.deleteOnExit();
                downloadedFiles.put(plugin, pluginFile);
            } catch(IOException ex) {
                // An IOException caused by a cancel is not recorded as a failed download. Instead
                // the loop stops, so the remaining plugins are never fetched.
                if(!listener.isCanceled()) {
                    failedDownloads.put(plugin, ex);
                } else {
                    break;
                }
            }
        }

        // Install plugins
        listener.beginNextSubtask("Installing plugin" + (plugins.size() > 1 ? "s" : ""));
        // Only files that actually downloaded are installed, and a cancel skips installation
        // entirely.
        if(!listener.isCanceled()) {
            for(Map.Entry<PluginVersion, File> downloadedFile : downloadedFiles.entrySet()) {
                InstallResult installResult = PluginInstaller.installPluginFile(downloadedFile.getValue());
                if(installResult.success) {
                    successfulInstalls.put(downloadedFile.getKey(), installResult);
                    // If any one plugin needs a restart, the whole batch reports that a restart is
                    // needed.
                    restartRequired = restartRequired || installResult.requiresRestart;
                } else {
                    failedInstalls.put(downloadedFile.getKey(), installResult);
                }
            }
        }
        listener.setComplete();

        // Display results
        final boolean restartNeeded = restartRequired;
        // showInstallResults asserts it is on the event dispatch thread, so the dialog is posted
        // there. restartNeeded is a final copy of the flag so the runnable can capture it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(!listener.isCanceled()) {
                    PluginManager2.showInstallResults(failedDownloads,
                            failedInstalls,
                            successfulInstalls,
                            restartNeeded,
                            plugins,
                            parent);
                }
                // The listener is notified whether or not the operation was cancelled.
                if(completionListener != null) {
                    completionListener.objectChanged();
                }
            }
        });
        // This runs on the download thread right after the runnable is queued. isDownloading may
        // therefore turn false before the results dialog appears.
        for (Object o : plugins) {
            PluginVersion plugin = (PluginVersion) o;
            PluginManager2.unmarkDownloading(plugin.getPlugin().getClassName());
        }
    }
}
