/*
 * Lets a workflow step hold Java method bodies written by the user, wrap them in a generated
 * class, compile that class with the JDK compiler into a temporary directory and load it through a
 * fresh class loader. The element keeps the code text plus a cached compiled class or a cached
 * compile error; setCode clears both, so getCompiledClass compiles lazily, once per code change.
 * perform and getOptions then look up static methods such as performOperation and getOptions by
 * reflection and invoke them. Runtime and compiler errors are mapped back to the user's own line
 * numbers by subtracting the generated preamble's line count. CustomCodeOptions builds the editor
 * panel, and the code is persisted as a single "code" child element.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.GeneiousEnvironment;
import com.nordedex.geneious.privateApi.JdkTools;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;
import com.google.common.base.Splitter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultEditorKit;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Workflow element that compiles and runs custom Java code written by the user.
 */
public class WorkflowElementCustomCode extends WorkflowElement {

    /**
     * HTML anchors built once when the class loads and reused in the description and the help
     * text.
     */
    private static final String pdkLink = "<a href=\"" + GeneiousEnvironment.links.getPluginDevelopmentKitUrl() + "\">Geneious Plugin Development Kit</a>";
    private static final String apiLink = "<a href=\"" + GeneiousEnvironment.links.getApiUrl() + "\">Geneious API</a>";

    /**
     * Fully qualified name of the generated class. The package header, class header, getThisClass
     * helper, source file name and class loading are all derived from it, and describeFailure
     * matches stack frames against it, so they change together.
     */
    private static final String customCodeClassName = "com.nordedex.plugins.workflows.CustomCode.CustomCode";
    /**
     * Takes everything before the last dot, giving "package
     * com.nordedex.plugins.workflows.CustomCode;" followed by a blank line.
     */
    private static final String packageHeader = "package " + customCodeClassName.substring(0, customCodeClassName.lastIndexOf('.')) + ";\n\n";

    /**
     * Each entry becomes a wildcard import in the generated source, so user code can name these
     * API types unqualified.
     */
    public static final List<String> DEFAULT_IMPORT_PACKAGES = Arrays.asList(
            "com.nordedex.geneious.publicapi.components",
            "com.nordedex.geneious.publicapi.databaseservice",
            "com.nordedex.geneious.publicapi.documents",
            "com.nordedex.geneious.publicapi.documents.sequence",
            "com.nordedex.geneious.publicapi.documents.types",
            "com.nordedex.geneious.publicapi.implementations",
            "com.nordedex.geneious.publicapi.implementations.sequence",
            "com.nordedex.geneious.publicapi.implementations.structure",
            "com.nordedex.geneious.publicapi.plugin",
            "com.nordedex.geneious.publicapi.utilities",
            "com.nordedex.geneious.publicapi.utilities.xml"
    );

    public static final List<String> JAVA_IMPORT_PACKAGES = Arrays.asList(
        "java.lang", "java.util"
    );

    /**
     * Single-class imports, emitted without a wildcard.
     */
    public static final List<String> IMPORTED_CLASSES = Arrays.asList(
        "jebl.util.ProgressListener", "jebl.util.CompositeProgressListener",
        "jebl.evolution.taxa.Taxon", "jebl.evolution.trees.RootedTree", "jebl.evolution.trees.Tree",
        "jebl.evolution.sequences.GeneticCode",
      "org.virion.jam.util.SimpleListener",
      "org.jdom.Element"
    );

    /**
     * Filled by the static initializer below. Its line count feeds getPreambleLineCount, so adding
     * an import shifts every reported line number by the same amount.
     */
    private static final String importStatements;

    /**
     * Generated helper placed ahead of the user's code; the simple name after the last dot makes
     * it return CustomCode.class.
     */
    private static final String thisClassMethod = "private static Class getThisClass() {\n" +
            "    return " + customCodeClassName.substring(customCodeClassName.lastIndexOf(".") + 1) + ".class;\n" +
            "}\n";

    /**
     * Opens the public class "CustomCode" followed by a blank line; classFooter closes it after
     * the user's code.
     */
    private static final String classHeader = "public class " + customCodeClassName.substring(customCodeClassName.lastIndexOf(".") + 1) + " {\n\n";
    private static final String classFooter =  "\n}\n";

    static {
        // Emits the API packages first, then the java packages, then the single classes, one
        // import per line. The preamble line count depends on the total number of entries.
        StringBuilder imports = new StringBuilder();
        for (String importPackage : DEFAULT_IMPORT_PACKAGES) {
            imports.append("import ").append(importPackage).append(".*;\n");
        }
        for(String alwaysImport : JAVA_IMPORT_PACKAGES) {
            imports.append("import ").append(alwaysImport).append(".*;\n");
        }
        for(String classImport : IMPORTED_CLASSES) {
            imports.append("import ").append(classImport).append(";\n");
        }
        importStatements = imports.toString();
    }
    /**
     * The first operation example doubles as the starting code for a new element, so the example
     * list must not be empty.
     */
    private static String getDefaultCode() {
        return CustomCodeExamples.getOperationExamples().get(0).code;
    }

    public WorkflowElementCustomCode() {
    }

    /**
     * Field initializers run before this body, so the default code is assigned first and then
     * replaced by the code from the XML.
     */
    public WorkflowElementCustomCode(Element xml) {
        fromXML(xml);
    }

    /**
     * At most one of compiledClass and compileError is non-null. Both stay null until the first
     * compile and are reset whenever the code changes.
     */
    private String code = getDefaultCode();
    private Class compiledClass;
    private DocumentOperationException compileError;
    /**
     * Width of a tab. The editor uses it for display, and the auto-indent arithmetic counts a tab
     * as this many spaces.
     */
    public static final int TAB_SIZE = 4;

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
        return "<html>Write some custom Java code to do whatever you want. Refer to the " + apiLink + " for details.</html>";
    }

    @Override
    public boolean isSimpleElement() {
        return false;
    }

    /**
     * Compiles the code, or reuses the cached result, before checking the inputs, so a compile
     * error is reported even when the input count is wrong.
     */
    @Override
    public List<DocumentList> perform(WorkflowRunContext context) throws DocumentOperationException {
        Class customCodeClass = getCompiledClass(context.progressListener);
        context.progressListener.setMessage("Running Custom Code....");
        Method performOperationMethod = getPerformOperationMethod(customCodeClass);

        List<DocumentList> inputs = context.inputs;
        // Exactly one input document list is accepted.
        if (inputs.size() != 1) {
            throw new IllegalStateException();
        }
        DocumentList documentList = inputs.get(0);
        List<AnnotatedPluginDocument> input = documentList.getDocuments();

        try {
            // The receiver is null, so performOperation is invoked as a static method with the
            // documents, the run's options and the progress listener.
            List<Object> resultList = (List<Object>)performOperationMethod.invoke(null, input, context.options, context.progressListener);
            if(resultList == null) {
                throw new DocumentOperationException("Custom java code, method performOperation returned null. You must return a valid list, or an empty list if your operation produces no output.");
            }

            List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
            // Null entries are let through and added as null. Any other non-document entry stops
            // the run with an error that names its class.
            for(Object o : resultList) {
                if(o != null && !(o instanceof AnnotatedPluginDocument)) {
                    throw new DocumentOperationException("performOperation returned a List containing a " + o.getClass() + " instead of an AnnotatedPluginDocument");
                }
                results.add((AnnotatedPluginDocument)o);
            }

            return Collections.singletonList(new DocumentList(results));
        } catch (ClassCastException e) {
            throw new DocumentOperationException("performOperation returned the wrong class: " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new DocumentOperationException("performOperation failed:" + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof DocumentOperationException) {
                throw (DocumentOperationException)cause;
            }
            throw new DocumentOperationException(describeFailure(e), e);
        }
    }

    @Override
    public Options getOptions(List<AnnotatedPluginDocument> documents, Workflow workflow, int workflowElementNumber) throws DocumentOperationException {
        // A plain text search avoids compiling code that never mentions getOptions. A mention
        // anywhere, even in a comment, leads to compilation and a reflective lookup. Null means
        // the step has no options.
        if(!code.contains("getOptions")) {
            return null;
        }
        Class compiledClass = getCompiledClass(ProgressListener.EMPTY);
        Method optionsMethod = getOptionsMethod(compiledClass);
        if(optionsMethod == null) {
            return null;
        }
        try {
            // Invoked statically with no arguments. A result that is not an Options instance ends
            // up as the ClassCastException case.
            Options options = (Options)optionsMethod.invoke(null);
            return options;
        } catch (ClassCastException e) {
            throw new DocumentOperationException("getOptions returned the wrong class: " + e.getMessage(), e);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new DocumentOperationException("getOptions failed: " + describeFailure(e), e);
        }
    }

    private String describeFailure(Exception e) {
        String operationDescription;
        Throwable operationFailure = e.getCause();

        String message = operationFailure.getMessage();
        if (message == null) {
            operationDescription = getSimpleName(operationFailure.getClass());
        } else {
            operationDescription = getSimpleName(operationFailure.getClass()) + ": " + message;
        }

        final String ourClassName = customCodeClassName;
        StackTraceElement[] trace = operationFailure.getStackTrace();
        for (StackTraceElement element : trace) {
            if(ourClassName.equals(element.getClassName())) {
                int traceLineNumber = element.getLineNumber();
                int lineNumber = traceLineNumber - getPreambleLineCount();
                List<String> codeLines = Splitter.on("\n").splitToList(code);
                // Frames outside the user's range, such as those in the generated getThisClass
                // helper, are skipped so a deeper frame can match.
                if(lineNumber < 1 || lineNumber > codeLines.size()) {
                    continue;
                }
                String offendingLine = codeLines.get(lineNumber - 1);
                return operationDescription + " in custom code line " + lineNumber + ": " + offendingLine;
            }
        }
        return operationDescription;
    }

    /**
     * Strips the package, so "java.lang.NullPointerException" becomes "NullPointerException".
     * Nested classes keep their "$", as in "Map$Entry".
     */
    private static String getSimpleName(Class<?> clazz) {
        String fullName = clazz.getName();
        int lastDot = fullName.lastIndexOf('.');
        if(lastDot >= 0) {
            return fullName.substring(lastDot + 1);
        }
        return fullName;
    }

    @Override
    public Options getEditingOptions() throws DocumentOperationException {
        // The edit panel is built for general operations: no extra buttons, no default-name
        // option, and not in modify-sequences mode. It is then loaded with this element's current
        // code.
        CustomCodeOptions customCodeOptions = new CustomCodeOptions(getClass(), CustomCodeExamples.getOperationExamples(),
                Collections.<Options.ButtonOption>emptyList(), false, null);
        customCodeOptions.setCode(code);
        return customCodeOptions;
    }

    /**
     * Pairs the optional filterSequence and modifySequence methods. getSequenceMethods guarantees
     * that at least one of them is non-null.
     */
    static class SequenceMethods {
        Method filterMethod;
        Method modifyMethod;

        public SequenceMethods(Method filterMethod, Method modifyMethod) {
            this.filterMethod = filterMethod;
            this.modifyMethod = modifyMethod;
        }
    }

    /**
     * Each lookup returns null when its method is absent and throws when the method is present
     * with the wrong return type; having neither method is also an error.
     */
    static SequenceMethods getSequenceMethods(Class<?> clazz) throws DocumentOperationException {
        Method filterSequenceMethod = getFilterSequenceMethod(clazz);
        Method modifySequenceMethod = getModifySequenceMethod(clazz);

        if(filterSequenceMethod == null && modifySequenceMethod == null) {
            throw new DocumentOperationException("At least one of the filterSequence or modifySequence methods must be present");
        }

        return new SequenceMethods(filterSequenceMethod, modifySequenceMethod);
    }

    /**
     * Editor panel: a toolbar row with any extra buttons, compile check, clipboard and undo
     * buttons, and an example picker and help, above a large fixed-width code area.
     */
    public static class CustomCodeOptions extends Options {
        final MultipleLineStringOption codeOption;

        public CustomCodeOptions(Class<?> listenForChangesTo,
                                 final List<CustomCodeExamples.OperationExample> examples,
                                 final List<ButtonOption> extraButtons,
                                 final boolean isForModifySequencesOperation,
                                 StringOption nameDefaultOption) {
            super(listenForChangesTo);
            // Everything added up to endAlignHorizontally is laid out as a single row.
            this.beginAlignHorizontally(null, false);
            for(ButtonOption buttonOption : extraButtons) {
                addCustomOption(buttonOption);
            }
            ButtonOption compileButton = addButtonOption("compile", "", "Check Compilation");

            // The clipboard buttons are added before the code option exists, so they share this
            // reference. It is filled once the code option is created, and their listeners and
            // deferred setup read it later.
            final AtomicReference<MultipleLineStringOption> codeOptionRef = new AtomicReference<MultipleLineStringOption>();
            addClipboardButton(this, "Cut", DefaultEditorKit.cutAction, codeOptionRef);
            addClipboardButton(this, "Copy", DefaultEditorKit.copyAction, codeOptionRef);
            addClipboardButton(this, "Paste", DefaultEditorKit.pasteAction, codeOptionRef);
            addClipboardButton(this, "Undo", "Undo", codeOptionRef);
            addClipboardButton(this, "Redo", "Redo", codeOptionRef);
            addLabel(" ").setFillHorizontalSpace(true);
            final ButtonOption selectExampleOption = addButtonOption("selectExample", "", "Start with example code from", IconUtilities.getIcons("arrow_down.png").getIcon16(), 0);

            addHelpButton("Custom Java Code Help", WorkflowElementCustomCode.getHelpText(isForModifySequencesOperation));
            this.endAlignHorizontally();
            // The first example provides both the initial code and, when a name option is given,
            // its default suffix.
            final CustomCodeExamples.OperationExample firstExample = examples.get(0);
            if(nameDefaultOption != null) {
                nameDefaultOption.setDefaultValue(firstExample.nameSuffix);
            }
            codeOption = addMultipleLineStringOption("code", "", firstExample.code, 20, false);
            codeOption.setSpanningComponent(true);
            codeOption.setFixedWidthFont(true);
            codeOption.setFillHorizontalSpace(true);
            // These casts rely on the multiple-line option's component being a scroll pane whose
            // view is a JTextArea.
            final JScrollPane component = (JScrollPane) codeOption.getComponent();
            component.setPreferredSize(new Dimension(1000,800));
            final JTextArea view = (JTextArea) component.getViewport().getView();
            // Puts the caret at the start, and the client property asks the dialog not to focus
            // the code area when it opens.
            view.select(0,0);
            view.putClientProperty("Dialogs.dontInitiallyFocus", Boolean.TRUE);
            view.setTabSize(TAB_SIZE);
            addAutoIndent(view);

            codeOptionRef.set(codeOption);

            compileButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    final AtomicReference<DocumentOperationException> ref = new AtomicReference<DocumentOperationException>();
                    // Compiles the current editor text and looks up the same entry points used at
                    // run time, so a successful check also means the required methods were found.
                    // The reference carries any error out of the runnable to the dialog code
                    // below.
                    DelayDialog.executeTask(component, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Class compiledClass = compileCode(codeOption.getValue());
                                if(isForModifySequencesOperation) {
                                    getSequenceMethods(compiledClass);
                                } else {
                                    getPerformOperationMethod(compiledClass);
                                }
                            } catch(DocumentOperationException e) {
                                ref.set(e);
                            }
                        }
                    }, "Compiling...", true);
                    // A null reference means compiling and the method lookup both succeeded.
                    DocumentOperationException ex = ref.get();
                    if(ex != null) {
                        Dialogs.showMessageDialog(ex.getMessage(), "Compilation Results");
                    } else {
                        Dialogs.showMessageDialog("Yeah! It compiled \uD83D\uDE0A", "Compilation Results");
                    }
                }
            });
            selectExampleOption.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The popup is rebuilt on each click, with one item per example wired to a
                    // ResultSelectionListener for that example.
                    JPopupMenu popup = new JPopupMenu();
                    for(CustomCodeExamples.OperationExample example : examples) {
                        JMenuItem menuItem = new GMenuItem(example.name);
                        menuItem.addActionListener(new ResultSelectionListener(this, example));
                        popup.add(menuItem);
                    }
                    JComponent component = (JComponent) e.getSource();
                    popup.setInvoker(component);
                    // Shows the popup directly below the clicked button.
                    popup.show(component, 0, component.getHeight());
                }
            });
        }

        /**
         * Writes into the editor; the element's own setCode is what normalizes the text and clears
         * the caches.
         */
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
     * Adds auto-indent on Enter, plus Ctrl+Space completion and Ctrl+Q documentation shortcuts, to
     * the code area.
     */
    private static void addAutoIndent(final JTextArea textArea) {
        textArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                super.keyTyped(e);
                KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
                // Remove the root pane's escape key binding
                textArea.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(esc);
                if(e.getKeyChar() == '\n') {
                    // Auto indent when new line
                    int indentation = getIndentation(textArea, textArea.getCaretPosition() - 1);
                    // Converts the width back into whole tabs first, then single spaces. For
                    // example, 9 becomes tab, tab, space (4 + 4 + 1).
                    while(indentation > 0) {
                        if(indentation >= TAB_SIZE) {
                            textArea.insert("\t", textArea.getCaretPosition());
                            indentation -= TAB_SIZE;
                        } else {
                            textArea.insert(" ", textArea.getCaretPosition());
                            indentation--;
                        }
                    }
                }
            }

            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);
                // Ctrl+Space triggers code completion. The modifier test uses the extended mask,
                // so other held modifiers do not block it.
                if(e.getKeyCode() == KeyEvent.VK_SPACE && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
                    CodeCompletion.autoComplete(textArea);
                }

                // Ctrl+Q opens documentation for the name under the cursor.
                if(e.getKeyCode() == KeyEvent.VK_Q && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
                    CodeCompletion.openDocumentationUrl(textArea);
                }
            }
        });
    }

    /**
     * Returns the whitespace width at the start of the line that ends at location, counting a
     * space as 1 and a tab as TAB_SIZE. A trailing \n and then \r are skipped first. Scanning
     * backward, any other character resets the count, so only leading whitespace survives to the
     * line start. Example: "\t  if (x) {" gives 4 + 2 = 6, plus 4 because the line ends in '{',
     * for 10. A negative location returns 0.
     */
    static int getIndentation(JTextArea textArea, int location) {
        String text = textArea.getText();
        int indentation = 0;
        if(location >= 0 && text.charAt(location) == '\n') {
            location--;
        }
        if(location >= 0 && text.charAt(location) == '\r') {
            location--;
        }
        // Checked after skipping the line break, so only a '{' that ends the line adds an extra
        // level.
        boolean justOpenedBracket = location >= 0 && text.charAt(location) == '{';
        while(location >= 0) {
            char c = text.charAt(location);
            if(c == '\n' || c == '\r') {
                break;
            } else if(c == ' ') {
                indentation++;
            } else if(c == '\t') {
                indentation += TAB_SIZE;
            } else {
                indentation = 0;
            }
            location--;
        }
        if(justOpenedBracket) {
            indentation += TAB_SIZE;
        }
        return indentation;
    }

    /**
     * Both variants share the API, completion, prelude and kit paragraphs and differ only in the
     * opening paragraph.
     */
    private static String getHelpText(boolean isModifySequences) {
        String helpText = "<html>";

        String apiHelp = "Documentation for the API is available at " + apiLink + ". ";

        String completionHelp = "The editor provides some very basic code completion using the automatic " +
                "import statements to the Geneious API when using Ctrl+Space. For example, type " +
                "SeqDoc and press Ctrl+Space to replace it with SequenceDocument.<br><br>" +
                "Context sensitive javadoc help is available by pressing Ctrl+Q when the cursor is inside a class or method name.";

        String preludeHelp = "Geneious automatically inserts the surrounding import statements for the complete Geneious API and a class framework around the methods you implement here. " +
                "Additional import statements can be provided prior to the first method.";

        String pdkHelp = "For more advanced programmatic access to Geneious (for example creating importers, exporters or viewers), please refer to the " + pdkLink;

        if(isModifySequences) {
            helpText += "Custom code fragments you can write here are for the limited use case of modifying and filtering sequences. " +
                    "For more general custom code fragments which allow you to modify documents in any way, you should create a custom code workflow from the workflows manager.<br><br>";
            helpText += apiHelp + "<br><br>";
            helpText += completionHelp + "<br><br>";
            helpText += preludeHelp + "<br><br>";
            helpText += pdkHelp;
        } else {
            helpText += "Custom code allows you to create Geneious operations which change documents in any way, or to create new documents derived from earlier ones.<br><br>";
            helpText += apiHelp + "<br><br>";
            helpText += completionHelp + "<br><br>";
            helpText += preludeHelp + "<br><br>";
            helpText += pdkHelp;
        }
        return helpText +"</html>";
    }

    /**
     * Base64 text of the bytes that Utils.toBytes produces from the current code.
     */
    public String getEncodedCode() {
        return new String(Base64Coder.encode(Utils.toBytes(getCode())));
    }

    /**
     * DefaultCaret hides the selection when its component loses focus. Ignoring the argument keeps
     * the selection visible while a toolbar button is being clicked.
     */
    static class CaretThatIsVisibleWhenNotSelected extends DefaultCaret {
        @Override
        public void setSelectionVisible(boolean ignored) {
            super.setSelectionVisible(true);
        }
    }


    /**
     * Adds a button that runs the named action from the code area's ActionMap later on the event
     * thread. The Cut, Copy and Paste names come from DefaultEditorKit; "Undo" and "Redo" must
     * also be registered in that map for their buttons to act.
     */
    private static void addClipboardButton(final Options options1, String name, final String action, final AtomicReference<Options.MultipleLineStringOption> codeRef) {
        final Options.ButtonOption clipboardOption = options1.addButtonOption(name, "", name);
        clipboardOption.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final JTextArea view = (JTextArea) ((JScrollPane) codeRef.get().getComponent()).getViewport().getView();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        view.getActionMap().get(action).actionPerformed(null);
                    }
                });
            }
        });
        // Deferred because codeRef is still empty when the button is created; by the time this
        // runs, the constructor has stored the code option.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Options.MultipleLineStringOption codeOption = codeRef.get();
               final JTextArea view = (JTextArea) ((JScrollPane) codeOption.getComponent()).getViewport().getView();
                // Installs the caret that keeps the selection shown, then attaches the enabler
                // listeners for value, caret, property and input-method changes.
                view.setCaret(new CaretThatIsVisibleWhenNotSelected());
                view.getCaret().setSelectionVisible(true);
                codeOption.addChangeListener(new ObjectChangeEnabler(this, view));

                view.addCaretListener(new CaretEnabler(this, view));
                view.addPropertyChangeListener(new PropertyChangeEnabler(this, view));
                view.addInputMethodListener(new InputMethodEnabler(this, view));
            }
        });
    }

    @Override
    public void setFromOptions(Options options) {
        // The value is read under the "code" option name that CustomCodeOptions registers.
        setCode(options.getValueAsString("code"));
    }

    public void setCode(String code) {
        // Round-trips the text through a JDOM "code" element, the same kind that toXML writes. It
        // then converts CRLF to LF and trims, so "  a\r\nb  " is stored as "a\nb". Clearing both
        // caches forces the next use to recompile.
        this.code = new Element("code").setText(code).getText().replace("\r\n", "\n").trim();
        this.compileError = null;
        this.compiledClass = null;
    }

    @Override
    public WorkflowElement duplicate() {
        // Copies by serializing and parsing, so the duplicate gets the same code but fresh, empty
        // compile caches.
        return new WorkflowElementCustomCode(toXML());
    }

    @Override
    public String getSummary() {
        return "";
    }

    /**
     * Only the code text is persisted; compiled state is never written.
     */
    public Element toXML() {
        Element rootElement = new Element("XMLSerialisableRootElement");
        rootElement.addContent(new Element("code").setText(code));
        return rootElement;
    }

    /**
     * Goes through setCode, so loaded code is normalized and the caches are reset.
     */
    public void fromXML(Element xml) {
        setCode(xml.getChildText("code"));
    }

    @SuppressWarnings({"unchecked"})
    static Method getPerformOperationMethod(Class customCodeClass) throws DocumentOperationException {
        try {
            return customCodeClass.getDeclaredMethod("performOperation",
                    List.class, Options.class, ProgressListener.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new DocumentOperationException("Can't find performOperation() method.");
        }
    }

    private static Method getModifySequenceMethod(Class customCodeClass) throws DocumentOperationException {
        try {
            Method method = customCodeClass.getDeclaredMethod("modifySequence", DefaultSequenceDocument.class);
            // A modifySequence taking DefaultSequenceDocument is used only if it returns void;
            // absence gives null rather than an error.
            if(!method.getReturnType().equals(Void.TYPE)) {
                throw new DocumentOperationException("modifySequence() method must return void");
            } else {
                return method;
            }
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Method getFilterSequenceMethod(Class customCodeClass) throws DocumentOperationException {
        try {
            Method method = customCodeClass.getDeclaredMethod("filterSequence", SequenceDocument.class);
            // filterSequence must take a SequenceDocument and return primitive boolean; a Boolean
            // return type is rejected.
            if(!method.getReturnType().equals(Boolean.TYPE)) {
                throw new DocumentOperationException("filterSequence() method must return boolean");
            } else {
                return method;
            }
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * A getOptions method with no parameters is looked up; absence is not an error and yields
     * null.
     */
    private static Method getOptionsMethod(Class customCodeClass) {
        try {
            return customCodeClass.getDeclaredMethod("getOptions");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }


    /**
     * Synchronized so concurrent callers share one compilation. A failure is cached too, so later
     * calls rethrow the same exception without recompiling until setCode clears it.
     */
    private synchronized Class getCompiledClass(final ProgressListener progressListener) throws DocumentOperationException {
        if(compiledClass == null && compileError == null) {
            try {
                progressListener.setMessage("Compiling Custom Code....");
                compiledClass = compileCode(code);
            } catch(DocumentOperationException e) {
                compileError = e;
            }
        }
        if(compileError != null) {
            throw compileError;
        }
        return compiledClass;
    }

    /**
     * Every line starting with "import " is moved ahead of the standard imports, because Java
     * needs imports before the class. The final order is package, user imports, standard imports,
     * class header, getThisClass, remaining code, closing brace. An import line with leading
     * whitespace stays in the class body.
     */
    public static Class compileCode(String customCode) throws DocumentOperationException {
        List<String> lines = StringUtilities.splitIntoLines(customCode);
        StringBuilder imports = new StringBuilder();
        StringBuilder rest = new StringBuilder();
        for (String line : lines) {
            if(line.startsWith("import ")) {
                imports.append(line).append("\n");
            } else {
                rest.append(line).append("\n");
            }
        }
        String sourceCode = packageHeader + imports + importStatements + classHeader + thisClassMethod + rest + classFooter;
        try {
            // Each compilation writes to a new temporary directory, with class files going to its
            // "bin" subdirectory.
            File tempDir = FileUtilities.createTempDir(false);
            File binDir = new File(tempDir, "bin");
            //noinspection ResultOfMethodCallIgnored
            binDir.mkdirs();

            // Named CustomCode.java because a public class has to be in a file with the same name.
            File sourceFile = new File(tempDir, customCodeClassName.substring(customCodeClassName.lastIndexOf(".") + 1) + ".java");
            FileUtilities.writeTextToFile(sourceFile, sourceCode);

            JavaCompiler compiler = JdkTools.getJavaCompiler();

            // Runs before compiling so a compiler that cannot see the API classes is reported as
            // such rather than as many unresolved symbols.
            checkGeneiousClasses(compiler);

            StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);
            // "-d" sends the compiled classes to binDir, the directory the class loader below
            // reads from.
            String[] options = new String[] {"-d", binDir.getPath()};
            Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjectsFromFiles(Arrays.asList(sourceFile));
            // Diagnostics are captured as text so formatCompilerErrors can rewrite file paths and
            // line numbers.
            StringWriter compilerOutput = new StringWriter();
            JavaCompiler.CompilationTask compilationTask = compiler
                    .getTask(compilerOutput, fileManager, null, Arrays.asList(options), null, compilationUnits);
            boolean success = compilationTask.call();
            fileManager.close();
            if(!success) {
                String compilerErrors = formatCompilerErrors(sourceFile, compilerOutput.toString(), getPreambleLineCount());
                throw new DocumentOperationException("Compilation Failed:\n" + compilerErrors);
            }
            // A new loader for each compilation means a recompiled CustomCode is a distinct class.
            // The single-argument constructor uses the system class loader as parent for resolving
            // the API classes.
            URLClassLoader classLoader = new URLClassLoader(new URL[]{binDir.toURI().toURL()});
            Class customCodeClass = classLoader.loadClass(customCodeClassName);
            return customCodeClass;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } catch (ClassNotFoundException e) {
            throw new DocumentOperationException("Expected to find class called " + customCodeClassName);
        }
    }

    /**
     * Counts only the fixed preamble; user import lines are not included.
     */
    private static int getPreambleLineCount() {
        String preamble = packageHeader + importStatements + classHeader + thisClassMethod;
        List<String> preambleLines = StringUtilities.splitIntoLines(preamble);
        return preambleLines.size();
    }

    /**
     * Skipped in release builds. Otherwise it loads the Options class, without initializing it,
     * through the compiler's class loader to confirm the compiler can see the API. Under tests the
     * failure is a RuntimeException, elsewhere a DocumentOperationException.
     */
    private static void checkGeneiousClasses(JavaCompiler compiler) throws DocumentOperationException {
        if(GeneiousEnvironment.isReleaseBuild()) {
            return;
        }
        try {
            Class.forName("com.nordedex.geneious.publicapi.plugin.Options", false, compiler.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            String errorMessage = "Can't find Geneious classes from Java Compiler";
            if(!GeneiousEnvironment.isReleaseBuild()) {
                errorMessage += ". If you are running from IntelliJ, try setting the dynamic.classpath property to false in .idea/workspace.xml and reload your project.";
            }
            if(GeneiousEnvironment.isReleaseBuild() || TestGeneious.isRunningTest()) {
                throw new RuntimeException(errorMessage);
            } else {
                throw new DocumentOperationException(errorMessage);
            }
        }
    }

    private static String formatCompilerErrors(File sourceFile, String compilerOutput, int preambleLineCount) {
        final String fileName = sourceFile.toString() + ":";
        final String line = "Line ";
        while(true) {
            int fileNameOccurrence = compilerOutput.indexOf(fileName);
            if(fileNameOccurrence < 0) {
                break;
            }
            int lineNumberStart = fileNameOccurrence + fileName.length();
            int lineNumberColon = compilerOutput.indexOf(':', lineNumberStart);
            if(lineNumberColon > 0) {
                String lineNumberString = compilerOutput.substring(lineNumberStart, lineNumberColon);
                // The text between the file name and the next colon is expected to be the
                // compiler's line number.
                int lineNumber = Integer.parseInt(lineNumberString) - preambleLineCount;
                compilerOutput = compilerOutput.substring(0, fileNameOccurrence) + line + lineNumber + compilerOutput.substring(lineNumberColon);
            }
        }

        List<String> lines = StringUtilities.splitIntoLines(
                compilerOutput.replace(fileName, line)
        );
        StringBuilder result = new StringBuilder();
        for(String errorLine : lines) {// Drop compiler version mismatch warnings
            // Lines warning about class-file versions newer than the compiler supports are
            // removed, leaving only the diagnostics that concern the user's code.
            if(!errorLine.contains("the highest major version supported by this compiler") && (!errorLine.contains("It is recommended that the compiler be upgraded"))) {
                result.append(errorLine).append("\n");
            }
        }
        return result.toString();
    }

    /**
     * Returns the normalized text stored by setCode, which getEncodedCode and the compile path
     * both use.
     */
    public String getCode() {
        return code;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
