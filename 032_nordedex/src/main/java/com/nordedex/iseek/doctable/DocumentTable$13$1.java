/*
 * Popup-menu action that, when chosen, asks the owning popup builder's table to copy the contents
 * of the cell under the point captured when the menu was built.
 */
package com.nordedex.iseek.doctable;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DocumentTable$13$1 extends AbstractAction {
            final Point point;
            final DocumentTable$33 owner;

            DocumentTable$13$1(DocumentTable$33 documenttable$33, String s, Point point1) {
                super(s);
                owner = documenttable$33;
                point = point1;
            }

            public void actionPerformed(ActionEvent actionevent) {
                owner.table.copyCellContents(point);
            }
        }
