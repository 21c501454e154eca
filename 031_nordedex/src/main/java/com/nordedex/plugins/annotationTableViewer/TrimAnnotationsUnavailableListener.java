/*
 * Action listener that shows a message dialog. The dialog says trim annotations are left out of
 * the table because there are more than the viewer's b_5. It names the
 * AnnotationTable.maxNumTrimAnnotations advanced preference that adjusts this.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TrimAnnotationsUnavailableListener implements ActionListener {
    final AnnotationTableViewer parent;

    TrimAnnotationsUnavailableListener(AnnotationTableViewer o) {
        parent = o;
    }

    public void actionPerformed(ActionEvent e) {
        // The "%,d" format adds locale grouping, e.g. 100000 shows as "100,000" in locales that
        // group with commas.
        Dialogs.showMessageDialog("<b>Trim Annotations are not available in the table because there are more than " + String.format("%,d", parent.b_5) + ".</b><br><br>" +
                "This can be adjusted by setting the \"" + "AnnotationTable.maxNumTrimAnnotations" + "\" advanced" +
                " preference (via Tools->Preferences->General->Advanced).<br>Be careful as having large number of trim annotations in the table will use more memory, especially on 2nd-gen read lists.",
                "Trim Annotations Not Available In Table");
    }
}
