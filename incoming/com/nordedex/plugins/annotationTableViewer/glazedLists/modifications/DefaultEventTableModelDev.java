package com.nordedex.plugins.annotationTableViewer.glazedLists.modifications;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.DefaultEventTableModel;

import com.nordedex.plugins.annotationTableViewer.AnnotationTableJPanel;

/**
 * Table model of the annotation table: the rows of an event list shown in the columns of a table
 * format.
 */
public class DefaultEventTableModelDev<E> extends DefaultEventTableModel<E> {

    public DefaultEventTableModelDev(EventList<E> source, TableFormat<? super E> tableFormat, AnnotationTableJPanel tablePanel) {
        super(source, tableFormat);
    }
}
