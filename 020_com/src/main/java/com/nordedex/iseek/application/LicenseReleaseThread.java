/*
 * Releases licenses on its own thread while an indeterminate progress frame is shown, and reports
 * success in a dialog only when Activation.releaseLicenses returns true.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.iseek.license.flexnetactivation.Activation;

class LicenseReleaseThread extends Thread {
     final ISeekMainFrame.ReleaseLicenseAction this_;
    /* package */ LicenseReleaseThread(ISeekMainFrame.ReleaseLicenseAction this_) {
      this.this_ = this_;
   }
    @Override
    public void run() {
        ProgressFrame frame = new ProgressFrame("Releasing License", "Releasing license", 0L, true);
        frame.setIndeterminateProgress();
        if(Activation.releaseLicenses(true)) {
            Dialogs.showMessageDialog("Your licenses were successfully released");
        }
        // The frame is completed whether or not the release succeeded, as long as the call returns
        // normally.
        frame.setComplete();
    }
}
