/*
 * Supplies the viewer for selections of GeneiousImage documents. The selection signature admits
 * them, and createViewer picks a single-image viewer when exactly one document is selected and a
 * multi-image viewer otherwise.
 */
package com.nordedex.plugins.gelPlugin.gelAnalysis;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

    public class ImageViewerFactory extends DocumentViewerFactory {

        public String getName() {
            return "Image View";
        }

        public String getDescription() {
            return "A graphical image view.";
        }

        public String getHelp() {
            return null;
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            // The range 1 to Integer.MAX_VALUE accepts one image document or more, with no
            // practical upper limit.
            return new DocumentSelectionSignature[] {
                    new DocumentSelectionSignature(GeneiousImage.class, 1, Integer.MAX_VALUE)
            };
        }

        public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
            // Only a length of exactly one gets the single viewer; two or more documents all go to
            // MultiImageViewer.
            if (annotatedDocuments.length == 1) {
                return new SingleImageViewer(annotatedDocuments[0]);
            } else {
                return new MultiImageViewer(annotatedDocuments);
            }
        }

        private DocumentViewer createNullViewer(AnnotatedPluginDocument[] annotatedDocuments) {
            return null;
        }
    }
