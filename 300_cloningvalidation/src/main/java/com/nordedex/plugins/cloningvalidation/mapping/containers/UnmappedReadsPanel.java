/*
 * Shows the reads not yet assigned to a reference in a scrolling list, with a header for selection
 * and filtering above and a button to add reads from a document chooser below. The list's
 * selection listener drives the header's check box and Actions button, while change listeners
 * update the empty-list text and the add button label. autoGroupReads and autoMapReads use name
 * parts from an AutomaticallyAssignReadPanel: the first merges items with equal parts into groups,
 * the second moves items onto references whose name parts match and keeps the rest here. Both
 * clear the filter first so hidden items are included.
 */
package com.nordedex.plugins.cloningvalidation.mapping.containers;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloningvalidation.DocumentChooser;
import com.nordedex.plugins.cloningvalidation.mapping.AutomaticallyAssignReadPanel;
import com.nordedex.plugins.cloningvalidation.mapping.ReferencesHolderPanel;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.SingleReadListItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

/**
 * Displays the reads that have not been assigned to a reference
 */
public class UnmappedReadsPanel extends AbstractReadListContainer implements Serializable {

    /**
     * Shared with the header, the list and the scroll viewport so the whole column has one
     * background; ThemeInvertedColor picks one of the two colors by theme.
     */
    static final Color BACKGROUND_COLOR = new UI.ThemeInvertedColor(new Color(235, 235, 245), UI.General.getPanelContentBackgroundColor());
    private static final Icon EMPTY_ICON = StandardIcons.taskComplete.getIcons().getIcon(64);

    /**
     * Chooses the empty-list text: "No reads selected" only when this list is empty and no
     * reference has any mapped read, otherwise "All reads mapped"; e.g. an empty list with one
     * read on a reference gives the latter.
     */
    public final Runnable updateEmptyLabelListener = () -> {
        if(getReads().isEmpty() && (getReferences()
                .stream()
                .allMatch(reference -> reference.getMappedReads().isEmpty()))) {
            setEmptyLabel("No reads selected");
        }
        else {
            setEmptyLabel("All reads mapped");
        }
    };

    public UnmappedReadsPanel(List<ReadInfo> startingUnusedReads, ReferencesHolderPanel referencesHolderPanel) {
        // "All reads mapped" is only the starting text; the listener registered at the end of the
        // constructor may replace it on later changes.
        super(referencesHolderPanel, startingUnusedReads, "All reads mapped", EMPTY_ICON);
        setLayout(new BorderLayout());
        // Fixes the width at 300 pixels for preferred and minimum size; the zero height leaves the
        // height to the parent layout.
        setPreferredSize(new Dimension(300, 0));
        setMinimumSize(new Dimension(300, 0));
        setBackground(BACKGROUND_COLOR);
        setBorder(new EmptyBorder(2, 5, 2, 5));
        addReadList();
        addPanelHeader();
        addMoreReadsButton();
        addChangeListener(updateEmptyLabelListener);
    }

    private void addReadList() {
        readList.setBackground(BACKGROUND_COLOR);
        JScrollPane scrollPane = new JScrollPane(readList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getViewport().setBackground(BACKGROUND_COLOR);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        add(scrollPane, BorderLayout.CENTER);
    }

    private void addMoreReadsButton() {
        JButton moreReadsButton = new JButton("Add more reads", StandardIcons.plus.getIcons().getIcon16());
        moreReadsButton.addActionListener(event -> {
            // Each chosen read is wrapped as a single ungrouped item, and the list is refreshed
            // once after all are added rather than per read.
            DocumentChooser.chooseReads(this).forEach(read -> readList.addReadItem(new SingleReadListItem(read)));
            readList.updatePanel();
        });
        // The button label becomes "Add reads" whenever the list turns empty and reverts once it
        // holds reads.
        addChangeListener(() -> {
            if(getReads().isEmpty()) {
                moreReadsButton.setText("Add reads");
            }
            else {
                moreReadsButton.setText("Add more reads");
            }
        });

        JPanel additionalReadOptionPanel = new JPanel(new BorderLayout());
        additionalReadOptionPanel.setBackground(BACKGROUND_COLOR);
        additionalReadOptionPanel.setBorder(new EmptyBorder(5, 0, 2, 0));
        additionalReadOptionPanel.add(moreReadsButton);

        add(additionalReadOptionPanel, BorderLayout.SOUTH);
    }

    private void addPanelHeader() {
        UnmappedReadsHeaderPanel headerPanel = new UnmappedReadsHeaderPanel(this);
        readList.getSelectionModel().addListSelectionListener(e -> {
            // Skips intermediate events during a drag so the header updates once per finished
            // selection change.
            if(!e.getValueIsAdjusting()) {
                boolean isAnythingSelected = readList.getSelectedRow() != -1;
                // E.g. 3 of 5 rows selected gives PARTIALLY_SELECTED, 5 of 5 gives ALL_SELECTED;
                // with no selection (getSelectedRow is -1) the state is UNSELECTED and Actions is
                // hidden, even for an empty list where both counts are 0.
                boolean all = readList.getSelectedRows().length == readList.getRowCount();
                headerPanel.setActionsButtonVisible(isAnythingSelected);
                headerPanel.setCheckBoxSelected(!isAnythingSelected ? UnmappedReadsHeaderPanel.CheckBoxState.UNSELECTED :
                        all ? UnmappedReadsHeaderPanel.CheckBoxState.ALL_SELECTED : UnmappedReadsHeaderPanel.CheckBoxState.PARTIALLY_SELECTED);
            }
        });
        add(headerPanel, BorderLayout.NORTH);
    }

    public int autoGroupReads(AutomaticallyAssignReadPanel automaticallyAssignReadPanel) {
        // Clearing the filter and ungrouping first means every read is regrouped from scratch,
        // including ones the filter had hidden.
        filter("");
        ungroupAllReads();

        // LinkedHashMap keeps groups in the order their first member appeared; keys are lists, so
        // equal part lists share one entry.
        Map<List<String>, List<ReadListItem>> itemsByParts = new LinkedHashMap<>();
        List<ReadListItem> allItems = readList.getAllItems();

        List<ReadListItem> unmatchedItems = new ArrayList<>();
        for(ReadListItem item : allItems) {
            // Uses the name from getAssociatedApd of the item's first read; a null result means it
            // did not fit the template, and the item stays ungrouped.
            List<String> parts = automaticallyAssignReadPanel.getSelectedParts(item.getReads().get(0).getAssociatedApd().getName());
            if(parts == null) {
                unmatchedItems.add(item);
                continue;
            }
            if(!itemsByParts.containsKey(parts)) {
                itemsByParts.put(parts, new ArrayList<>());
            }
            itemsByParts.get(parts).add(item);
        }

        readList.removeAllReadItems();
        int groupsCreated = 0;
        for(List<String> parts : itemsByParts.keySet()) {
            List<ReadListItem> sublist = itemsByParts.get(parts);
            // A part list shared by only one item yields no group: that item is re-added alone and
            // not counted.
            if(sublist.size() != 1) {
                GroupedReadListItem groupedReadListItem = new GroupedReadListItem(sublist, StringUtilities.join(" ", parts), this);
                readList.addReadItem(groupedReadListItem);
                groupsCreated++;
            }
            else {
                readList.addReadItem(sublist.get(0));
            }
        }
        // Unmatched items are appended after all groups, keeping their original relative order.
        unmatchedItems.forEach(readList::addReadItem);

        readList.updatePanel();

        // The dialog appears only when grouping partly succeeded; if no group was made, the caller
        // just gets 0 with no dialog.
        if(!unmatchedItems.isEmpty() && groupsCreated != 0) {
            JOptionPane.showMessageDialog(this,
                    "<html><b>Some of your selected reads were not grouped into clones</b><br><br>" +
                            "Your selected reads contained multiple naming patterns, only the reads that matched the selected read " +
                            "template pattern have been grouped.<br> Reads that did not match the read template pattern remain " +
                            "ungrouped. To group these, perform this step again using a read template that matches that naming pattern.</html>",
                    "Your selected reads follow multiple naming patterns", JOptionPane.PLAIN_MESSAGE);
        }
        return groupsCreated;
    }

    public int autoMapReads(AutomaticallyAssignReadPanel automaticallyAssignReadPanel) {
        filter("");
        List<ReadListItem> unassignedItems = new ArrayList<>();
        Map<Reference, List<ReadListItem>> newAssignments = new HashMap<>();
        stopEditing();
        // Every reference gets an empty list first, so the later lookups for a matched reference
        // never return null.
        getReferences().forEach(reference -> newAssignments.put(reference, new ArrayList<>()));
        for(ReadListItem item : readList.getAllItems()) {
            List<Reference> matchedReferences = new ArrayList<>();
            List<Reference> partialyMatchedReferences = new ArrayList<>();

            for(Reference reference : getReferences()) {
                // References whose names yield no parts under the template are skipped and can
                // never receive items.
                List<String> parts = automaticallyAssignReadPanel.getSelectedParts(reference.getDocument().getName());
                if(parts == null) {
                    continue;
                }
                List<String> readParts;
                if(item instanceof GroupedReadListItem) {
                    // A group is matched by the parts of its first read's name, a single item by
                    // its own name.
                    readParts = automaticallyAssignReadPanel.getParts(item.getReads().get(0).getName());
                }else{
                    readParts = automaticallyAssignReadPanel.getParts(item.getName());
                }

                // Exact match: every reference part equals some read part; an empty part list
                // matches any read. E.g. reference parts [A1, F] against read parts [A1, F, 03] is
                // exact, while against [A12, F2] only the substring test below holds, making it
                // partial.
                if(parts.stream().allMatch(part -> readParts.stream().anyMatch(readPart -> readPart.equals(part)))) {
                    matchedReferences.add(reference);
                    continue;
                }
                if(parts.stream().allMatch(part -> readParts.stream().anyMatch(readPart -> readPart.contains(part)))) {
                    partialyMatchedReferences.add(reference);
                }
            }

            // One message covers both ambiguity cases. Throwing leaves every reference unchanged,
            // since assignments are applied only after the loop, but the filter has already been
            // cleared.
            IllegalArgumentException exception = new IllegalArgumentException(String.format("Can't auto map as multiple references " +
                    "exist that match with %s. Select more parts or rename your references.", item.getName()));

            // Exact matches beat partial ones: a single exact match is used even if several
            // references match partially, and ambiguity is raised only within the same kind.
            if(matchedReferences.size() > 1) {
                throw exception;
            }
            else if(matchedReferences.size() == 1) {
                newAssignments.get(matchedReferences.get(0)).add(item);
            }
            else if(partialyMatchedReferences.size() > 1) {
                throw exception;
            }
            else if(partialyMatchedReferences.size() == 1) {
                newAssignments.get(partialyMatchedReferences.get(0)).add(item);
            }
            else {
                unassignedItems.add(item);
            }
        }

        int mapped = 0;
        // Items reach references only here; the returned count is list items moved, so a group
        // counts once.
        for(Reference reference : newAssignments.keySet()) {
            for(ReadListItem item : newAssignments.get(reference)) {
                reference.addReadItem(item);
                mapped++;
            }
        }

        // The list is rebuilt from the unassigned items alone, in their original order.
        readList.removeAllReadItems();
        unassignedItems.forEach(readList::addReadItem);

        readList.updatePanel();

        return mapped;
    }
}
