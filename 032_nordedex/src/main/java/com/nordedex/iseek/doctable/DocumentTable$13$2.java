/*
 * Popup-menu action that starts editing the table cell at the row and column fixed when the menu
 * was built, not the cell under the mouse when it is chosen.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DocumentTable$13$2 extends AbstractAction {
            final int row;
            final int col;
            final DocumentTable$33 owner;

            DocumentTable$13$2(DocumentTable$33 documenttable$33, String s, int i, int j) {
                super(s);
                owner = documenttable$33;
                row = i;
                col = j;
            }

            public void actionPerformed(ActionEvent actionevent) {
                owner.table.editCellAt(row, col);
            }
        }
