/*
 * Runs the license release flow on its own thread. It builds a ReleaseList behind a progress
 * window, lets the user pick and confirm what to release, then performs the release and reports
 * the outcome. If the user cancels at any step, the method returns early without releasing
 * anything.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Geneious;

class ReleaseLicenseThread extends Thread {
    final ReleaseLicenseAction owner;

    ReleaseLicenseThread(ReleaseLicenseAction owner) {
        this.owner = owner;
    }

    public void run() {
        ProgressFrame pf = new ProgressFrame("Finding Licenses to Release","Finding licenses to release");
        pf.setCancelable(false);
        ReleaseList releaseList;
        try {
            pf.setIndeterminateProgress();
            releaseList = ReleaseList.create();
        } finally {
            // The finally block closes the progress window even if ReleaseList.create throws.
            pf.setComplete();
        }
        if(releaseList.checkboxCount() == 0) {
            Dialogs.showMessageDialog("You are not using a license which can be released.", "No Releasable License");
            return;
        }
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL,"Release License(s)", pf.getWindow());
        options.setMaxWidth(releaseList.getPreferredSize().width + 50);
        // The selection dialog appears only with two or more checkboxes; with exactly one, the
        // short-circuit skips straight to the confirmation.
        if(releaseList.checkboxCount() > 1 && Dialogs.showDialog(options, releaseList) == Dialogs.CANCEL) {
            return;
        }

        ReleaseItem toRelease = releaseList.getWhatToRelease();
        String reviewMessage = toRelease.getTitle();
        // If the item gives no title and there is a single license, a message is built from its
        // details so a confirmation still appears; with several licenses and no title, none does.
        if(reviewMessage == null && releaseList.checkboxCount() == 1) {
            // user should always see what they're releasing even if only one
            reviewMessage = Geneious.getName() + " will release one license:\n\n" + toRelease.getDetails();
        }
        if(reviewMessage != null) {
            reviewMessage += "\n\nDo you want to continue?";
            if(!Dialogs.showYesNoDialog(reviewMessage,"Release License(s)",null, Dialogs.DialogIcon.QUESTION)) {
                return;
            }
        }
        String pluralS = releaseList.getReleaseCount() > 1 ? "s" : "";
        ProgressFrame pf2 = new ProgressFrame("Releasing License" + pluralS,"Releasing license" + pluralS);
        pf2.setCancelable(false);
        try {
            pf2.setIndeterminateProgress();
            ReleaseItem.ReleaseChanges changes = toRelease.getChanges();
            String message = "";
            // Removals list licenses that failed to release and additions those that succeeded;
            // both can appear, separated by a line break, and an empty message means nothing was
            // selected.
            if(!changes.hasNoRemovals()) {
                message += "Failed to release:<br>" + ReleaseItem.ReleaseChanges.toHtmlList(changes.removals);
            }
            if(!changes.additions.isEmpty()) {
                if(!"".equals(message)) {
                    message += "<br>";
                }
                message += "Successfully released:<br>" + ReleaseItem.ReleaseChanges.toHtmlList(changes.additions);
            }
            if("".equals(message)) {
                message = "You did not select any licenses to release";
            }
            GTextPane tp = GTextPane.createHtmlPane(message);
            // The title reports success whenever at least one license was released, even if others
            // failed.
            String title = changes.additions.isEmpty() ? "Nothing Released" : "Release Successful";
            Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY,title), tp);
        } finally {
            pf2.setComplete();
        }
    }

}
