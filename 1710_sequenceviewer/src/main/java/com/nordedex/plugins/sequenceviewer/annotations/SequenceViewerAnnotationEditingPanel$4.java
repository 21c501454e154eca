/*
 * Listens to keys typed in the annotation type field and, after each one, refreshes the colour
 * editor with the typed type and the panel's current direction.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

class SequenceViewerAnnotationEditingPanel$4 extends KeyAdapter {
   final SequenceViewerAnnotationEditingPanel this$0;

   SequenceViewerAnnotationEditingPanel$4(SequenceViewerAnnotationEditingPanel panel) {
      this.this$0 = panel;
      super();
   }

   @Override
   public void keyTyped(KeyEvent event) {
      // Deferred because keyTyped fires before the editor's text includes the new character; by
      // the time the runnable runs, the text reflects it.
      SwingUtilities.invokeLater(new Runnable() {

         final SequenceViewerAnnotationEditingPanel$4 this$1;

         {
            this.this$1 = SequenceViewerAnnotationEditingPanel$4.this;
         }

         @Override
         public void run() {
            this.this$1.this$0.colorEditor.setAnnotationTypeAndDirection(this.this$1.this$0.correctCapitalisationOfAnnotationTypeAndStripNiceName(this.this$1.this$0.typeField.getEditor().getItem().toString()), this.this$1.this$0.getDirection());
         }
      });
   }
}
