/*
 * Shows a dialog explaining why trim annotations are left out of the table, quoting the limit read
 * from owner.this$0.b_4 and naming the "AnnotationTable.maxNumTrimAnnotations" advanced preference
 * that adjusts it. The owner is only read, never changed.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TrimWarningActionListener implements ActionListener {
    TrimWarningActionListener(AnnotationTableViewer$4 owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent actionevent) {
        StringBuilder message = new StringBuilder("<b>Trim Annotations are not available in the table because there are more than ");
        // %,d adds grouping separators for the default locale, so a limit of 100000 reads
        // "100,000" in an English locale.
        message.append(String.format("%,d", owner.this$0.b_4)).append(".</b>");
        message.append("<br><br>");
        message.append("This can be adjusted by setting the \"").append("AnnotationTable.maxNumTrimAnnotations").append("\" advanced preference (via Tools->Preferences->General->Advanced).<br>");
        message.append("Be careful as having large number of trim annotations in the table will use more memory, especially on 2nd-gen read lists.");
        Dialogs.showMessageDialog(message.toString(), "Trim Annotations Not Available In Table");
    }

    final AnnotationTableViewer$4 owner;
}
