/*
 * When started, sends its incident report through TalkbackSender.send on this thread, marked
 * IncidentAge.Current with a fixed message; the owner reference is stored but not read here.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.talkback.geneious.TalkbackSender;
import com.nordedex.geneious.common.talkback.shared.IncidentAge;
import com.nordedex.geneious.common.talkback.shared.IncidentReport;

class EasterEggCrashThread extends Thread {
    
    final IncidentReport report;
    final SequenceViewerEasterEggs$10 owner;

    EasterEggCrashThread(final SequenceViewerEasterEggs$10 owner, final IncidentReport report) {
        this.owner = owner;
        this.report = report;
    }

    public void run() {
        TalkbackSender.send(report, IncidentAge.Current, "Oh look a crash");
    }
}
