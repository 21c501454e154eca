/*
 * Hosts a workflow step that runs user-written Java code, together with the editor used to write
 * it. The step keeps the source as normalized text and compiles it lazily through
 * CustomCodeMethods.compileCached. The result is cached until setCode replaces the source. On
 * execution the single input batch is passed to the compiled runOperation, and the results come
 * back as one batch. CustomCodeOptions builds the editor: a toolbar row, a monospaced text area
 * with a line-number gutter, auto-indent on Enter, Ctrl+Space completion and Ctrl+Q javadoc. Each
 * clipboard and undo button is bound to a named text action, and its enabled state is kept in sync
 * with that action.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.MessageDigestUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.DefaultCaret;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Workflow element whose behaviour is defined entirely by the code string. The code survives
 * copying and serialization through the same XML form.
 */
public class WorkflowElementCustomCode extends WorkflowElement {
    /**
     * Seeds new elements with the first entry of the examples list, which the code editor also
     * uses as its default value.
     */
    private static String defaultCode() {
        return CustomCodeExamples.getExamples().get(0).code;
    }
    /**
     * The source as last normalized by setCode. A new element starts with the raw default example
     * until setCode is called.
     */
    private String code = defaultCode();

    /**
     * Compilation of the current code, or null when it has not been compiled since the last
     * setCode. It is filled lazily by getCompiledMethods.
     */
    private CustomCodeMethods compiledMethods;

    @Override
    public Icons getIcons() {
        return StandardIcons.edit.getIcons();
    }

    @Override
    public String getName() {
        return "Custom Java Code";
    }

    @Override
    public String getDescription() {
        return "<html>Write some custom Java code to do whatever you want. Refer to the " + CustomCodeMethods.geneiousApiLink + " for details.</html>";
    }

    public WorkflowElementCustomCode() {
    }

    /**
     * Rebuilds the element from XML written by toXML, normalizing the stored code on the way in.
     */
    public WorkflowElementCustomCode(Element collectionElement) {
        fromXML(collectionElement);
    }

    @Override
    public boolean isGrouping() {
        return false;
    }

    /**
     * Accepts exactly one input batch and throws IllegalStateException for any other count. The
     * code is compiled on first use, and runOperation's output is wrapped as the single output
     * batch.
     */
    @Override
    public List<DocumentBatch> execute(WorkflowRunContext runContext) throws DocumentOperationException {
        runContext.progressListener.setMessage("Running Custom Code....");
        List<DocumentBatch> inputBatches = runContext.inputBatches;
        if(inputBatches.size() != 1) {
            throw new IllegalStateException();
        }
        List<AnnotatedPluginDocument> sequences = inputBatches.get(0).getDocuments();
        Options options = runContext.options;
        ProgressListener progressListener = runContext.progressListener;
        CustomCodeMethods compiledMethods = getCompiledMethods(progressListener);
        List<AnnotatedPluginDocument> results = compiledMethods.runOperation(sequences, options, progressListener);

        return Collections.singletonList(new DocumentBatch(results));
    }

    /**
     * Compiles only when no cached result exists. Every call after that reuses the same object
     * until setCode clears it. A compile failure propagates as DocumentOperationException and
     * leaves the field null, so the next call tries again.
     */
    private CustomCodeMethods getCompiledMethods(ProgressListener progressListener) throws DocumentOperationException {
        if(compiledMethods == null) {
            progressListener.setMessage("Compiling Custom Code ...");
            compiledMethods = CustomCodeMethods.compileCached(code);
            progressListener.setMessage("");
        }
        return compiledMethods;
    }

    /**
     * Returns null without compiling unless the code defines its own getOptions. Otherwise it
     * compiles with the empty progress listener and delegates to the compiled options.
     */
    @Override
    public Options getOptions(List<AnnotatedPluginDocument> documents, Workflow workflow, int indexInWorkflow) throws DocumentOperationException {
        if(!CustomCodeMethods.containsGetOptions(code)) {
            return null;
        }
        CustomCodeMethods compiledMethods = getCompiledMethods(ProgressListener.EMPTY);
        return compiledMethods.getOptions();
    }

    /**
     * Builds the editor with no extra buttons and loads the current code. applyOptions reads the
     * edited text back under the same "code" key.
     */
    @Override
    public Options createOptions() {
        CustomCodeOptions options = new CustomCodeOptions(getClass(), Collections.<Options.ButtonOption>emptyList());
        options.setCode(code);
        return options;
    }

    /**
     * The code editor's options panel. One horizontal row holds any caller-supplied buttons,
     * compile, cut, copy, paste, undo, redo, the insert-method and example menus, and help. The
     * code area spans the full width below it.
     */
    public static class CustomCodeOptions extends Options {
        /**
         * Package-visible so the editor's text can be read and replaced. Its component is a scroll
         * pane wrapping a JTextArea, which createPanel and bindButtonToAction rely on.
         */
        final MultipleLineStringOption codeOption;
        private final ButtonOption cutButton;
        private final ButtonOption copyButton;
        private final ButtonOption pasteButton;
        private final ButtonOption undoButton;
        private final ButtonOption redoButton;
        private final ButtonOption examplesButton;
        private final ButtonOption compileButton;
        private final ButtonOption insertMethodButton;

        public CustomCodeOptions(final Class<?> wrapperClass, List<ButtonOption> buttons) {
            super(wrapperClass);

            // Everything up to endAlignHorizontally is laid out as a single toolbar row, with
            // caller-supplied buttons placed first.
            beginAlignHorizontally(null, false);
            for (ButtonOption option : buttons) {
                addCustomOption(option);
            }
            compileButton = addButtonOption("compile", "", "Check Compilation");
            cutButton = createActionButton(this, "Cut");
            copyButton = createActionButton(this, "Copy");
            pasteButton = createActionButton(this, "Paste");
            undoButton = createActionButton(this, "Undo");

            redoButton = createActionButton(this, "Redo");

            insertMethodButton = addButtonOption("insertMethod", "", "Insert Method", StandardIcons.downPointer.getIcons().getIcon16(), 0);
            insertMethodButton.setDescription("Appends a simple implementation of one of the standard API entry points to the end of this code");

            // The blank label fills the spare width, pushing the examples menu and help button to
            // the right end of the row.
            addLabel(" ").setFillHorizontalSpace(true);
            examplesButton = addButtonOption("selectExample", "", "Start with example code from", StandardIcons.downPointer.getIcons().getIcon16(), 0);
            examplesButton.setDescription("Replaces the existing code with a fully functional example that can be used as a starting point for writing new code");

            addHelpButton("Custom Java Code Help", buildHelpText());

            endAlignHorizontally();


            // Twenty visible lines with a fixed-width font. The "code" name here is the key that
            // applyOptions reads back.
            codeOption = addMultipleLineStringOption("code", "", CustomCodeExamples.getExamples().get(0).code, 20, false);
            codeOption.setSpanningComponent(true);
            codeOption.setFixedWidthFont(true);
            codeOption.setFillHorizontalSpace(true);
        }

        /**
         * Installs all Swing behaviour here rather than in the constructor, because the option
         * components exist only once super.createPanel has built them.
         */
        @Override
        @SuppressWarnings({"unchecked"})
        protected JPanel createPanel() {
            final JPanel panel = super.createPanel();

            // The first three names are standard text action names looked up in the text area's
            // ActionMap. Undo and Redo are looked up by the names given here.
            bindButtonToAction(cutButton, "cut-to-clipboard", codeOption);
            bindButtonToAction(copyButton, "copy-to-clipboard", codeOption);
            bindButtonToAction(pasteButton, "paste-from-clipboard", codeOption);

            bindButtonToAction(undoButton, "Undo", codeOption);

            bindButtonToAction(redoButton, "Redo", codeOption);

            // The cast assumes the multi-line option renders as a scroll pane whose viewport view
            // is a JTextArea.
            final JScrollPane component = (JScrollPane)codeOption.getComponent();



            component.setPreferredSize(new Dimension(1000, 800));
            final JTextArea view = (JTextArea) component.getViewport().getView();
            // Puts the caret at the start with no selection. The client property asks the dialog
            // code not to focus the editor initially.
            view.select(0,0);
            view.putClientProperty("Dialogs.dontInitiallyFocus", Boolean.TRUE);
            // Uses the same TAB_WIDTH that the auto-indenter uses when it converts indentation
            // columns into tabs.
            view.setTabSize(TAB_WIDTH);
            installKeyListener(view);

            addLineNumberGutter(component, view.getFont());

            compileButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The compile task runs as a Runnable, which cannot throw the checked
                    // exception. Any failure is parked in this reference and read once executeTask
                    // returns.
                    final AtomicReference<DocumentOperationException> exception = new AtomicReference<DocumentOperationException>();
                    DelayDialog.executeTask(component, new Runnable() {
                        public void run() {
                            try {
                                // Compiles the text currently in the editor, not the element's
                                // stored code, so unsaved edits are checked too.
                                CustomCodeMethods.compileCached(codeOption.getValue());
                            } catch (DocumentOperationException e1) {
                                exception.set(e1);
                            }
                        }
                    }, "Compiling...", true);

                    DocumentOperationException e1 = exception.get();
                    if(e1 != null) {
                        Dialogs.showMessageDialog(e1.getMessage(), "Compilation Results");
                    }
                    else {
                        Dialogs.showMessageDialog("Yeah! It compiled "  + '\ud83d'+'\ude0a', "Compilation Results");
                    }
                }
            });


            // Builds a fresh popup on each click, with one item per example, and shows it just
            // below the clicked button.
            examplesButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    JPopupMenu popupMenu = new JPopupMenu();
                    for (final CustomCodeExamples.CodeExample example : CustomCodeExamples.getExamples()) {
                        GMenuItem menuItem = new GMenuItem(example.name);
                        menuItem.addActionListener(new java.awt.event.ActionListener() {
                            public void actionPerformed(ActionEvent menuEvent) {
                                // Replaces the whole editor contents with the chosen example. The
                                // scroll to the top is deferred so it runs after the text area has
                                // processed the new text.
                                codeOption.setValue(example.code);
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        component.getVerticalScrollBar().setValue(0);
                                    }
                                });
                            }
                        });
                        popupMenu.add(menuItem);
                    }

                    // This local is declared after the loop, so the item listeners above still see
                    // the outer scroll pane. Here it is the clicked button, which anchors the
                    // popup.
                    JComponent component = (JComponent) e.getSource();
                    popupMenu.setInvoker(component);
                    popupMenu.show(component, 0, component.getHeight());
                }

            });

            insertMethodButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    JPopupMenu popupMenu = new JPopupMenu();
                    for (final CustomCodeExamples.CodeExample methodPattern : CustomCodeExamples.getMethodSources()) {
                        GMenuItem menuItem = new GMenuItem(methodPattern.name);

                        menuItem.addActionListener(new java.awt.event.ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                // Appends the chosen method template after two line breaks and
                                // leaves the existing code in place.
                                view.append("\n\n" + methodPattern.code);
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        // A value far beyond any real scroll range. The scroll bar
                                        // clamps it to its maximum, so the view lands at the end
                                        // where the template was appended.
                                        component.getVerticalScrollBar().setValue(99999);
                                    }
                                });
                            }
                        });
                        popupMenu.add(menuItem);
                    }

                    JComponent component = (JComponent) e.getSource();
                    popupMenu.setInvoker(component);
                    popupMenu.show(component, 0, component.getHeight());
                }

            });

            return panel;
        }

        /**
         * Uses a read-only, non-focusable text area in the scroll pane's row header as a gutter.
         * It scrolls vertically with the code and shares its font so the lines align.
         */
        private void addLineNumberGutter(final JScrollPane component, final Font font) {
            final JTextArea gutter = new JTextArea("");
            gutter.setFont(font);
            gutter.setColumns(4);

            component.setRowHeaderView(gutter);
            gutter.setFocusable(false);
            // Takes the default panel background from a throwaway JPanel so the gutter looks like
            // part of the dialog rather than an editable field.
            gutter.setBackground(new JPanel().getBackground());

            updateLineNumbers(gutter);
            // Refreshes on every edit. updateLineNumbers returns early unless the line count
            // actually changed.
            codeOption.addChangeListener(() -> updateLineNumbers(gutter));
        }

        /**
         * Starts at -1 so the first update always builds the gutter text.
         */
        private int lastLineCount = -1;

        /**
         * Rewrites the gutter's line numbers from the number of newlines in the code,
         * only when the line count has changed.
         */
        private void updateLineNumbers(JTextArea gutter) {
            // Empty text still gives one line. For example, "a\nb\n" has two newlines and
            // therefore three numbered lines.
            int newLineCount = CharSequenceUtilities.count('\n', codeOption.getValue()) + 1;
            if(newLineCount == lastLineCount) {
                return;
            }
            lastLineCount = newLineCount;
            StringBuilder builder = new StringBuilder();
            // The width is at least 3 columns, otherwise the longest number's digit count plus 1.
            // For example, 1000 lines need "1000" plus one column, so the width is 5.
            int columns = 3;
            for(int i = 0; i < newLineCount; i++) {
                if(builder.length() > 0) {
                    builder.append("\n");
                }
                String s = i + 1 + "";
                builder.append(s);
                columns = Math.max(columns, s.length() + 1);
            }
            gutter.setText(builder.toString());
            gutter.setColumns(columns);
        }

        public void setCode(String code) {
            codeOption.setValue(code);
        }

        public String getCode() {
            return codeOption.getValue();
        }

        @Override
        public String verifyOptionsAreValid() {
            return super.verifyOptionsAreValid();
        }
    }

    /**
     * The column width of a tab, shared by the editor's tab rendering and by the indentation
     * logic.
     */
    public static final int TAB_WIDTH = 4;

    /**
     * Adds editor key handling: auto-indent on Enter, Ctrl+Space for completion and Ctrl+Q for
     * javadoc at the caret.
     */
    private static void installKeyListener(final JTextArea view) {
        final KeyAdapter indentingKeyListener = new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
                // On every typed key, drops the root pane's Escape binding for focused
                // descendants. While editing, Escape therefore no longer triggers whatever the
                // enclosing window bound to it.
                view.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(escapeKey);
                if(e.getKeyChar() == '\n') {
                    StringBuilder spaces = new StringBuilder();
                    // Position caret - 1 is expected to be the line break just entered.
                    // getIndentation steps back over it to measure the previous line.
                    int indentation = getIndentation(view, view.getCaretPosition() - 1);
                    // Converts columns back into characters: each full TAB_WIDTH becomes a tab and
                    // any remainder becomes spaces. For example, 6 columns gives one tab and two
                    // spaces.
                    while(indentation > 0) {
                        if(indentation >= TAB_WIDTH) {
                            spaces.append('\t');
                            indentation -= TAB_WIDTH;
                        }
                        else {
                            spaces.append(' ');
                            indentation--;
                        }
                    }
                    view.insert(spaces.toString(), view.getCaretPosition());
                }
            }

            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);
                // Requires Ctrl held via the extended modifier mask. Other modifiers held at the
                // same time do not block the shortcut.
                if(e.getKeyCode() == KeyEvent.VK_SPACE && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
                    CodeCompletion.completeAtCaret(view);
                }
                if(e.getKeyCode() == KeyEvent.VK_Q && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
                    CodeCompletion.showJavadocAtCaret(view);
                }
            }
        };
        view.addKeyListener(indentingKeyListener);
    }

    /**
     * Returns the leading-whitespace width, in columns, of the line ending at the given position,
     * plus one TAB_WIDTH if that line ends in an opening brace. A negative position yields 0.
     */
    private static int getIndentation(JTextArea view, int position) {
        String text = view.getText();
        int indentation = 0;
        // Skips the line break at the position, covering both "\n" and "\r\n" endings, so the scan
        // starts on the last real character of the previous line.
        if(position >= 0 && text.charAt(position) == '\n') {
            position--;
        }
        if(position >= 0 && text.charAt(position) == '\r') {
            position--;
        }
        // Checks the brace before the scan, because the scan moves the position away from the end
        // of the line.
        boolean needsIndent = position >= 0 && text.charAt(position) == '{';
        while(position >= 0) {
            char c = text.charAt(position);
            if (c == '\n' || c == '\r') {
                break;
            }

            // The scan runs backwards, and any non-whitespace character resets the count. What
            // remains when the line start is reached is therefore only the leading run. For
            // example, "    foo {" scans back to 4 spaces, and the brace adds 4 for a total of 8.
            if(c == ' ') {
                indentation++;
            }
            else if(c == '\t') {
                indentation += TAB_WIDTH;

            }
            else {
                indentation = 0;
            }
            position--;

        }
        if(needsIndent) {
            indentation += TAB_WIDTH;
        }
        return indentation;
    }

    /**
     * Assembles the help dialog's HTML, which documents the simplified entry points, the
     * completion and javadoc shortcuts, and the automatic imports.
     */
    private static String buildHelpText() {
        String r = "<html>";
        r += "Custom code allows you to create Geneious operations which change " +
                "documents in any way, or to create new documents derived from earlier ones.<br><br>";

        r += "Documentation for the full Geneious API is available at " + CustomCodeMethods.geneiousApiLink + ". ";
        r += "Additionally, code fragments here may use a simplified entry point to the API for common sequence " +
                "manipulation and filtering tasks by implementing one or more of modifySequence, modifyCopyOfSequence, filterSequence, " +
                "and getDocumentNameSuffix instead of the performOperation method. Geneious will automatically detect " +
                "these methods and implement a performOperation method that wraps these. Select these " +
                "methods from the 'Insert Method' dropdown for further documentation.<br><br>";

        r += "The editor provides some very basic code completion using the automatic " +
                "import statements to the Geneious API when using Ctrl+Space. For example, " +
                "type SeqDoc and press Ctrl+Space to replace it with SequenceDocument.<br><br>";
        r += "Context sensitive javadoc help is available by pressing Ctrl+Q when the cursor is inside a class " +
                "or method name.<br><br>";

        r += "Geneious automatically inserts the surrounding import statements for the " +
                "complete Geneious API and a class framework around the methods you implement here. " +
                "Additional import statements can be provided prior to the first method.<br><br>";

        r += "For more advanced programmatic access to Geneious (for example creating importers, " +
                "exporters or viewers), please refer to the " + CustomCodeMethods.geneiousPdkLink;
        r += "</html>";

        return r;
    }

    /**
     * Hashes the normalized code. Texts that differ only in CRLF endings or surrounding whitespace
     * therefore produce the same hash.
     */
    public String getCodeHash() {
        return MessageDigestUtilities.getMd5StringIso88591(getCode());
    }

    /**
     * DefaultCaret hides the selection when the text area loses focus. Forcing it visible keeps
     * the selection shown while a toolbar button is clicked.
     */
    private static class CaretThatIsVisibleWhenNotSelected extends DefaultCaret {
        @Override
        public void setSelectionVisible(boolean ignoredChoice) {
            super.setSelectionVisible(true);
        }
    }

    /**
     * Uses the action name as both the option name and the button label.
     */
    private static Options.ButtonOption createActionButton(final Options options, final String actionName) {
        return options.addButtonOption(actionName, "", actionName);
    }


    /**
     * Wires one toolbar button to a named action of the code text area and keeps the button's
     * enabled state in step with that action.
     */
    private static void bindButtonToAction(final Options.ButtonOption button, final  String actionName, final Options.MultipleLineStringOption multipleLineStringOption) {
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Looks up the text area at click time, then runs the action on a later
                // event-dispatch turn with a null event.
                JTextArea view = (JTextArea) ((JScrollPane) multipleLineStringOption.getComponent()).getViewport().getView();
                final ActionMap actionMap = view.getActionMap();
                final Action action = actionMap.get(actionName);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        action.actionPerformed(null);
                    }
                });
            }
        });

        // Deferred so that the option's component, which the casts below depend on, is available
        // when this setup runs.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final JTextArea textArea = (JTextArea) ((JScrollPane) multipleLineStringOption.getComponent()).getViewport().getView();
                // Installs the selection-preserving caret on the text area. Because every bound
                // button repeats this, the text area ends up with a fresh caret each time.
                textArea.setCaret(new CaretThatIsVisibleWhenNotSelected());
                textArea.getCaret().setSelectionVisible(true);
                // Re-reads the action's enabled flag after value changes, caret moves, property
                // changes and input-method events. Each check is deferred so it sees the state
                // after the event has been applied.
                multipleLineStringOption.addChangeListener(() ->
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                button.setEnabled(textArea.getActionMap().get(actionName).isEnabled());
                            }
                        }));
                textArea.addCaretListener(new CaretListener() {
                    public void caretUpdate(CaretEvent e) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                button.setEnabled(textArea.getActionMap().get(actionName).isEnabled());
                            }
                        });
                    }
                });
                textArea.addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                button.setEnabled(textArea.getActionMap().get(actionName).isEnabled());
                            }
                        });
                    }
                });
                textArea.addInputMethodListener(new InputMethodListener() {
                    public void inputMethodTextChanged(InputMethodEvent event) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                button.setEnabled(textArea.getActionMap().get(actionName).isEnabled());
                            }
                        });
                    }

                    public void caretPositionChanged(InputMethodEvent event) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                button.setEnabled(textArea.getActionMap().get(actionName).isEnabled());
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Reads the edited code back by the same "code" key that the editor option registers.
     */
    @Override
    public void applyOptions(Options options) {
        setCode(options.getValueAsString("code"));
    }

    public void setCode(String code) {
        // Passes the text through a JDOM element, converts CRLF to LF and trims it. The stored
        // code and its hash then depend only on the normalized form.
        this.code = new Element("code").setText(code).getText().replace("\r\n", "\n").trim();
        // Clears the cached compilation so the next execute or getOptions call compiles the new
        // source.
        this.compiledMethods = null;
    }

    /**
     * Copies through toXML and the XML constructor. The copy gets the same code but no compiled
     * result, so it compiles again on first use.
     */
    @Override
    public WorkflowElement copy() {
        WorkflowElement c = new WorkflowElementCustomCode(toXML());
        return c;
    }

    @Override
    public String getHelpText() {
        return "";
    }

    /**
     * Stores only the code, as the text of a "code" child. fromXML reads it back through setCode.
     */
    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.addContent(new Element("code").setText(code));

        return root;
    }

    public void fromXML(Element element) {
        setCode(element.getChildText("code"));
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
