/*
 * Runs FLEXnet installation on its own thread through Activation.install, passing it a new
 * progress frame so the user can follow the install.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.license.flexnetactivation.Activation;

/**
     * Thread that installs FLEXnet while showing a progress frame.
     */
    class FlexnetInstallThread extends Thread{

        final InstallFlexnetAction owner;
        FlexnetInstallThread(InstallFlexnetAction owner, String name) {
            super(name);
            this.owner = owner;
        }

        @Override
        public void run() {
            final ProgressFrame installationProgress = new ProgressFrame("Install FLEXnet", "Installing FLEXnet");
            try {
                // A cancellation is ignored silently, and any other DocumentOperationException
                // goes to ErrorReporter. In every case the finally block marks the frame complete.
                Activation.install(true, installationProgress);
            } catch (DocumentOperationException.Canceled e) {
                //do nothing.
            } catch (DocumentOperationException e) {
                ErrorReporter.handle(e, true);
            } finally {
                installationProgress.setComplete();
            }
        }
    }
