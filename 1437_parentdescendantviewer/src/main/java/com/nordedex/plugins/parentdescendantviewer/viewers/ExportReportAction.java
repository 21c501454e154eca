/*
 * Toolbar action that writes the viewer's parent and descendant trees to an HTML file as nested
 * bullet lists. When it fires, buildSection is called once for each side and turns that side's
 * LineageTree into a heading followed by either "None" or a recursive list built by buildNode. The
 * joined page then goes to saveFile, which asks the user for a destination and writes the text.
 */
package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import javax.swing.tree.DefaultMutableTreeNode;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class ExportReportAction extends LineageAction {
    private static final String PARENTS_SECTION_NAME = "Parents";
    private static final String DESCENDANTS_SECTION_NAME = "Descendants";

    ExportReportAction(final ParentDescendantViewer viewer) {
        super("Save as HTML", "Save the Parents and Descendants trees as HTML bullet point lists",
                StandardIcons.document.getIcons(), "exportReportButton");
        addListener(new SimpleListener() {
            public void objectChanged() {
                try {
                    String html = "<html>\n" +
                            "<body>\n" +
                            buildSection(viewer.getParentViewer(), PARENTS_SECTION_NAME) +
                            buildSection(viewer.getDescendantViewer(), DESCENDANTS_SECTION_NAME) +
                            "</body>\n" +
                            "</html>\n";

                    saveFile(html, viewer.getDocument().getName() + " lineage");
                } catch (DocumentOperationException e) {
                    // A DocumentOperationException from building either section is rethrown
                    // unchecked, so the save dialog never opens.
                    throw new IllegalStateException(e);
                }
            }

            private String buildSection(ParentOrDescendantSubViewer viewer, String sectionName) throws DocumentOperationException {
                StringBuilder builder = new StringBuilder();
                builder.append("<h1>").append(sectionName).append("</h1>\n");

                // Here viewer is the sub-viewer parameter, which shadows the outer
                // ParentDescendantViewer.
                LineageTree tree = viewer.a(ProgressListener.EMPTY);

                // A null tree and a root with no children both print "None". A non-empty tree is
                // wrapped in one list whose only item is the root, so the root's label appears
                // above its children.
                if(tree == null || ((DefaultMutableTreeNode)tree.getModel().getRoot()).getChildCount() == 0) {
                    builder.append("<p>None</p>\n");
                }
                else {
                    builder.append("<ul>\n");

                    builder.append(buildNode((DefaultMutableTreeNode) tree.getModel().getRoot()));

                    builder.append("</ul>\n");
                }
                return builder.toString();
            }

            // Depth-first recursion: each node becomes a list item, and a node with children nests
            // them in an inner list before its item is closed. For example, a root R with leaves A
            // and B gives an item R that holds a nested list with items A and B.
            private String buildNode(DefaultMutableTreeNode node) {
                StringBuilder builder = new StringBuilder();

                int childCount = node.getChildCount();

                Object userObject = node.getUserObject();
                // A node whose user object is an n.a uses that object's c() value as the item
                // text; any other node falls back to its own toString.
                if(userObject instanceof n.a) {
                    builder.append("<li>").append(((n.a)userObject).c()).append("\n");
                }
                else {
                    builder.append("<li>").append(node.toString()).append("\n");
                }
                if(childCount == 0) {
                    builder.append("</li>\n");
                }
                else {
                    builder.append("<ul>\n");
                    for (int i = 0; i < childCount; i++) {
                        builder.append(buildNode((DefaultMutableTreeNode) node.getChildAt(i)));
                    }
                    builder.append("</ul>\n");
                    builder.append("</li>\n");
                }
                return builder.toString();
            }

            private void saveFile(String content, String defaultName) {
                String extension = ".html";
                // The chooser call gets a single filter built for the .html extension, the "Save"
                // and "Select Export Destination" captions, and defaultName.
                FileUtils.f result = FileUtils.a(Collections.singletonList(
                        FileUtils.a(FileUtils.a("HTML", new String[]{extension}), extension, new String[]{extension})),
                        extension, "Save", "Select Export Destination", defaultName, "");

                // A null result means nothing is written. The length check is an assert, so it
                // runs only when assertions are enabled, and only file[0] is written.
                if(result != null) {
                    File file[] = result.a();
                    assert(file.length == 1);
                    try {
                        FileUtilities.writeTextToFile(file[0], content);
                    } catch (IOException e) {
                        ErrorUtilities.a("Failed to save", e);
                    }
                }
            }
        });
    }
}
