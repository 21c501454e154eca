/*
 * Document viewer that lists each annotation of the selected sequence documents as one table row,
 * except extracted and translated regions. The constructor gathers the rows, annotation types and
 * qualifier names. It builds an empty event list feeding a sorted list feeding a type-filtered
 * list, and passes the rows to AnnotationTableComponent, which fills that chain in the background.
 * Selection syncs both ways with the sequence view. Table selections go out as SequenceSelection
 * messages, and incoming selections pick the matching row, with ignoreSelectionEvents preventing
 * an echo. Filter, column and sort settings live in Preferences under keys prefixed by the sorted
 * document URN list.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.matchers.TextMatcherEditor;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.geneious.common.CSVTableExporter;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Element;

public class AnnotationTableViewer extends DocumentViewer {
    /**
     * One node shared by every viewer instance; the documentURNList prefix on each key keeps
     * settings separate per set of documents.
     */
    private static final java.util.prefs.Preferences preferences = java.util.prefs.Preferences.userNodeForPackage(AnnotationTableViewer.class);

    /**
     * String form of the URNs sorted case-insensitively, so the same documents selected in any
     * order give the same preference key prefix.
     */
    private final String documentURNList;
    private final AnnotationTableComponent tableComponent;

    private final JTable table;
    /**
     * Case-insensitive, so types differing only in case collapse into one entry: the first
     * spelling seen.
     */
    private final TreeSet<String> annotationTypes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    private final TextMatcherEditor<AnnotationRow> typeFilter = new AnnotationTextMatcherEditor<AnnotationRow>(new AnnotationTypeFilterator());
    private final HideableColumnsTableColumnModel columnModel = new HideableColumnsTableColumnModel();
    private EventSelectionModel<AnnotationRow> selectionModel;
    /**
     * True while an incoming selection changes the model, so the listener does not send that
     * change back out.
     */
    private boolean ignoreSelectionEvents = false;
    private FilterList<AnnotationRow> filteredRows;

    private TableComparatorChooser<AnnotationRow> sortChooser;


    public AnnotationTableViewer(AnnotatedPluginDocument[] docs) {
        // Insertion order keeps the fixed columns first. A qualifier named exactly like a fixed
        // column, such as "Name", is not added a second time.
        LinkedHashSet<String> columns = new LinkedHashSet<String>();
        columns.add("Document");
        columns.add("Type");
        columns.add("Name");
        columns.add("Sequence");
        columns.add("Minimum");
        columns.add("Maximum");
        columns.add("Length");
        columns.add("# Intervals");
        columns.add("Direction");

        ArrayList<String> documentURNs = new ArrayList<String>();
        ArrayList<AnnotationRow> annotationRows = new ArrayList<AnnotationRow>();
        TreeSet<String> qualifierNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        long startMillis = Logs.start();
        for (AnnotatedPluginDocument apd : docs) {
            documentURNs.add(apd.getURN().toString());
            SequenceDocument sd = (SequenceDocument) apd.getDocumentOrNull();
            SequenceCharSequence seq = sd.getCharSequence();
            List<SequenceAnnotation> annotations = sd.getSequenceAnnotations();
            for (SequenceAnnotation annotation : annotations) {
                String annotationType = annotation.getType();
                // These two types are skipped entirely. They get no row, and their type and
                // qualifiers do not reach the filter or the columns.
                if (!annotationType.equals("extracted region") && !annotationType.equals("translated region")) {
                    annotationTypes.add(annotationType);
                    for (SequenceAnnotationQualifier q : annotation.getQualifiers()) {
                        qualifierNames.add(q.getName());
                    }
                    annotationRows.add(new AnnotationRow(annotation, sd, seq));
                }
            }
        }
        Logs.duration(startMillis, 100, "iterating over annotations");

        java.util.Collections.sort(documentURNs, String.CASE_INSENSITIVE_ORDER);
        documentURNList = documentURNs.toString();
        for (String name : qualifierNames) {
            columns.add(name);
        }

        // With no rows, table and tableComponent stay null. getComponent and getPrintableComponent
        // then return null, no actions are offered, and incoming selections are refused.
        if (annotationRows.isEmpty()) {
            table = null;
            tableComponent = null;
            return;
        }

        table = new GTable();

        final AnnotationTableFormat format = new AnnotationTableFormat(columns);
        // Starts empty; AnnotationTableComponent adds the rows later through filteredRows.
        EventList<AnnotationRow> allRows = new BasicEventList<AnnotationRow>();
        SortedList<AnnotationRow> sortedRows = new SortedList<AnnotationRow>(allRows);
        this.filteredRows = new FilterList<AnnotationRow>(sortedRows, typeFilter);

        final EventTableModel<AnnotationRow> tableModel = new EventTableModel<AnnotationRow>(filteredRows, format);
        table.setModel(tableModel);

        // Built over the filtered list, so selection indices match the visible rows.
        this.selectionModel = new EventSelectionModel<AnnotationRow>(filteredRows);
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setSelectionModel(selectionModel);

        // Header clicks re-sort sortedRows. The filter sits on top of the sorted list, so
        // filtering keeps the sort order.
        sortChooser = new TableComparatorChooser<AnnotationRow>(table, sortedRows, false);
        // The column model is set before the columns are created, so they are added to the
        // hideable column model.
        table.setColumnModel(columnModel);
        // creates the table columns from the columns of the table model
        table.createDefaultColumnsFromModel();

        tableComponent = new AnnotationTableComponent(table, annotationRows, filteredRows);

        selectionModel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting() || ignoreSelectionEvents) {
                    return;
                }
                SequenceSelection selection;
                EventList<AnnotationRow> selectedList = selectionModel.getSelected();
                // An empty table selection sends an empty SequenceSelection, so the sequence view
                // clears its selection too.
                if (selectedList.size() == 0) {
                    selection = new SequenceSelection(new ArrayList<>());
                } else {
                    assert selectedList.size() == 1;
                    AnnotationRow row = selectedList.get(0);
                    selection = new SequenceSelection(row.document, row.annotation);
                }
                getOutgoingMessageHandler().setSequenceSelection(selection, this.getClass().toString());
            }
        });

    }

    /**
     * A new action list is built on each call. The filter and column actions read and write
     * preferences under keys built from documentURNList.
     */
    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            public List<GeneiousAction> getOtherActions() {
                List<GeneiousAction> actions = new LinkedList<GeneiousAction>();
                if (table == null) {
                    return actions;
                }
                actions.add(new FilterTypesGeneiousAction(annotationTypes, typeFilter, preferences, documentURNList + ".TypesFilter"));
                actions.add(new ShowHideColumnsGeneiousAction(columnModel, sortChooser, preferences, documentURNList + ".VisibleColumns", documentURNList + ".ColumnOrder", documentURNList + ".SortColumn"));
                actions.add(new GeneiousAction.Divider());
                actions.add(CSVTableExporter.createExportAction(table));
                actions.add(new GeneiousAction.Divider());
                actions.add(new ExtractGeneiousAction(selectionModel, table));
                actions.add(new TranslateGeneiousAction(selectionModel, table));
                // Offered only when not running from a distribution. It removes the same four keys
                // the filter and column actions use.
                if (!Program.isRunningFromADistribution()) {
                    actions.add(new GeneiousAction("Clear Prefs (dev only)", "Clears all table view preferences. Need to reload viewer to take effect") {
                        public void actionPerformed(ActionEvent e) {
                            preferences.remove(documentURNList + ".TypesFilter");
                            preferences.remove(documentURNList + ".VisibleColumns");
                            preferences.remove(documentURNList + ".ColumnOrder");
                            preferences.remove(documentURNList + ".SortColumn");
                        }
                    });
                }
                return actions;
            }
        };
    }

    public JComponent getComponent() {
        // table is null if there are no annotations to show
        if (table == null) return null;
        return tableComponent;
    }

    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            public boolean handleMessage(Element m, String messageName, boolean isStateInfoSubset) {
                // No named messages are handled here; only selection changes are.
                return false;
            }

            @Override
            public boolean setSequenceSelection(SequenceSelection selection, String source) {
                if (table == null) {
                    return false;
                }
                SequenceAnnotation annotation = selection.getAnnotation();
                // No selected and no deselected rows means the filtered list is empty, as it is
                // before loading. The annotation, which may be null, is stored for the component
                // to select once loading ends.
                if (selectionModel.getSelected().size() + selectionModel.getDeselected().size() == 0) {
                    // the table rows haven't been loaded yet
                    tableComponent.setAnnotationToSelectWhenTableLoaded(annotation);
                    return true;
                }
                // A null annotation clears the table selection without sending the change back
                // out.
                if (annotation == null) {
                    ignoreSelectionEvents = true;
                    selectionModel.clearSelection();
                    ignoreSelectionEvents = false;
                    return true;
                }
                boolean found = false;
                // Linear search of the visible rows; the first row whose annotation is equal wins.
                for (int i = 0; i < filteredRows.size(); i++) {
                    if (filteredRows.get(i).annotation.equals(annotation)) {
                        int index = i;
                        ignoreSelectionEvents = true;
                        selectionModel.setSelectionInterval(index, index);
                        ignoreSelectionEvents = false;
                        found = true;
                        break;
                    }
                }
                // An annotation not in the visible rows, for example one hidden by the type
                // filter, clears the table selection.
                if (!found) {
                    ignoreSelectionEvents = true;
                    selectionModel.clearSelection();
                    ignoreSelectionEvents = false;
                }
                return true;
            }
        };
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener() {
            public void noLongerViewed(boolean throughEditMode) {
                // Loading continues when the viewer is left through edit mode and is cancelled
                // otherwise.
                if (!throughEditMode && tableComponent != null) tableComponent.cancelLoading();
            }
        };
    }

    public JComponent getPrintableComponent() {
        if (table == null) {
            return null;
        }
        // Prints the scroll pane rather than the whole panel, so the loading panel is never
        // printed.
        return tableComponent.getScrollPane();
    }
}
