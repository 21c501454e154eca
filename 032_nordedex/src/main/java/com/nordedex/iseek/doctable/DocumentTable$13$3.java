/*
 * Popup-menu action that needs no cell position; choosing it calls changeColorOfDocuments on the
 * owning popup builder's table.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DocumentTable$13$3 extends AbstractAction {
            final DocumentTable$33 owner;

            DocumentTable$13$3(DocumentTable$33 documenttable$33, String s) {
                super(s);
                owner = documenttable$33;
            }

            public void actionPerformed(ActionEvent actionevent) {
                owner.table.changeColorOfDocuments();
            }
        }
