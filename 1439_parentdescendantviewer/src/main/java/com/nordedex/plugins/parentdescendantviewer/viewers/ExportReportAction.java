/*
 * Provides the "Save as HTML" action, which writes both lineage trees of the viewed document into
 * one HTML file. When triggered, the listener builds a Parents section and a Descendants section
 * from the two sub-viewers' trees and concatenates them into a page. It then asks for a .html
 * destination and writes the text there. Each tree becomes nested bullet lists through a recursive
 * walk from its root.
 */
package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.geneious.common.r;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.T;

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
        super(
                "Save as HTML",
                "Save the Parents and Descendants trees as HTML bullet point lists",
                IconUtilities.getIcons("document.png"),
                "exportReportButton"
        );
        addListener(new SimpleListener() {
            public void objectChanged() {
                CharSequence content;
                try {
                    content = "<html>\n" +
                            "<body>\n" +
                            buildSection(viewer.getParentViewer(), PARENTS_SECTION_NAME) +
                            buildSection(viewer.getDescendantViewer(), DESCENDANTS_SECTION_NAME) +
                            "</body>\n" +
                            "</html>\n";
                    // The suggested base name is the document name followed by " lineage"; for a
                    // document named Seq1 it is "Seq1 lineage".
                    saveReport(content.toString(), viewer.getDocument().getName() + " lineage");
                } catch (DocumentOperationException e1) {
                    // objectChanged cannot declare checked exceptions, so tree-building failures
                    // are rethrown unchecked, and nothing is saved in that case.
                    throw new IllegalStateException(e1);
                }
            }

            private String buildSection(ParentOrDescendantSubViewer viewer, String name) throws DocumentOperationException {
                StringBuilder contents = new StringBuilder();
                contents.append("<h1>").append(name).append("</h1>\n");
                LineageTree tree = viewer.a(ProgressListener.EMPTY);

                // A null tree and a root with no children both produce a single None paragraph
                // instead of an empty list.
                if(tree == null || ((DefaultMutableTreeNode)tree.getModel().getRoot()).getChildCount() == 0) {
                    contents.append("<p>None</p>\n");
                } else {
                    contents.append("<ul>\n");
                    // The root itself becomes the first list item, so its children appear nested
                    // one level below it.
                    contents.append(buildNode((DefaultMutableTreeNode)tree.getModel().getRoot()));
                    contents.append("</ul>\n");
                }

                return contents.toString();
            }

            private String buildNode(DefaultMutableTreeNode node) {
                StringBuilder contents = new StringBuilder();
                int childCount = node.getChildCount();

                Object userObject = node.getUserObject();
                // Nodes holding that user object type use the text from its a() call; any other
                // node falls back to toString.
                if(userObject instanceof p.c) {
                    contents.append("<li>").append(((p.c)userObject).a()).append("\n");
                } else {
                    contents.append("<li>").append(node.toString()).append("\n");
                }
                // Leaves close their item at once. Inner nodes open a nested list, recurse over
                // their children in order, then close the list and the item. For example, a root
                // with leaf children x and y yields <li>root <ul><li>x</li><li>y</li></ul></li>.
                if(childCount == 0) {
                    contents.append("</li>\n");
                } else {
                    contents.append("<ul>\n");
                    for(int i = 0; i < childCount; i++) {
                        contents.append(buildNode((DefaultMutableTreeNode)node.getChildAt(i)));
                    }
                    contents.append("</ul>\n")
                            .append("</li>\n");
                }
                return contents.toString();
            }

            private void saveReport(String html, String defaultBaseName) {
                String htmlExt = ".html";

                T.a choice = T.a(
                        Collections.singletonList(T.a(false, T.a("HTML", new String[]{htmlExt}), htmlExt, new String[]{htmlExt})),
                        false, htmlExt, "Save", "Select Export Destination",
                        defaultBaseName
                );
                // A null result ends the save without writing anything.
                if (choice == null) {
                    return;
                }

                File[] files = choice.a();
                // Exactly one destination file is expected, and only files[0] is written.
                assert files.length == 1;

                try {
                    FileUtilities.writeTextToFile(files[0], html);
                } catch (IOException e) {
                    // Write errors are passed to r.a with a failure message instead of being
                    // thrown out of the listener.
                    r.a("Failed to save", e);
                }
            }


        });
    }
}
