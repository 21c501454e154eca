/*
 * Lets a workflow step run Java code typed by the user: the code is kept as text, wrapped into a
 * complete class (package, imports, class header, a helper method, then the user's lines),
 * compiled with the JDK compiler into a temporary folder and loaded through a new URLClassLoader.
 * runOperation and createOptions call the static performOperation and optional getOptions methods
 * of that class by reflection. The compiled class, or the compile failure, is cached in
 * compiledClass and compileException until setCode clears both. Compiler errors and runtime stack
 * frames are mapped back to user line numbers by subtracting getPrefixLineCount.
 * createEditorOptions builds the code editor with auto-indent, shortcuts, a compile check and an
 * example menu.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.privateApi.JdkTools;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.ButtonOption;
import com.nordedex.geneious.publicapi.plugin.Options.MultipleLineStringOption;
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

public class WorkflowElementCustomCode extends WorkflowElement{
    /**
     * HTML anchors built once and embedded in getDescription and getHelpText.
     */
    private static final String pluginDevKitLink = "<a href=\"" + ProductInfo.links.getPluginDevelopmentKitUrl() + "\">Geneious Plugin Development Kit</a>";
    private static final String apiLink = "<a href=\"" + ProductInfo.links.getApiDocumentationUrl() + "\">Geneious API</a>";

    /**
     * getErrorMessage appends ".CustomCode" to this name to recognise stack frames of the
     * generated class, which compile loads as
     * com.nordedex.plugins.workflows.CustomCode.CustomCode.
     */
    private static final String customCodeClassName = "com.nordedex.plugins.workflows.CustomCode";

    /**
     * First part of every generated source; its two line breaks are included in
     * getPrefixLineCount.
     */
    private static final String packageDeclaration = "package com.nordedex.plugins.workflows.CustomCode;\n\n";

    /**
     * Each package here becomes a wildcard import in importStatements.
     */
    public static final List<String> geneiousPackages = Arrays.asList(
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

    /**
     * Also imported with wildcards, after the Geneious packages.
     */
    public static final List<String> javaPackages = Arrays.asList("java.lang","java.util");

    /**
     * Single-class imports, appended after all wildcard imports.
     */
    public static final List<String> importedClasses = Arrays.asList(
            "jebl.util.ProgressListener",
            "jebl.util.CompositeProgressListener",
            "jebl.evolution.taxa.Taxon",
            "jebl.evolution.trees.RootedTree",
            "jebl.evolution.trees.Tree",
            "jebl.evolution.sequences.GeneticCode",
            "org.virion.jam.util.SimpleListener",
            "org.jdom.Element");

    /**
     * Built once in the static block below; the three lists above are declared earlier, so they
     * are already set when the block runs.
     */
    private final static String importStatements;

    static {
        final StringBuilder statementsBuilder = new StringBuilder();
        for(String pakkage : geneiousPackages) {
            statementsBuilder.append("import ").append(pakkage).append(".*;\n");
        }
        for(String pakkage : javaPackages) {
            statementsBuilder.append("import ").append(pakkage).append(".*;\n");
        }
        for(String clazz : importedClasses) {
            statementsBuilder.append("import ").append(clazz).append(";\n");
        }
        importStatements = statementsBuilder.toString();
    }

    /**
     * Placed between classHeader and the user's code so user code can call getThisClass() to get
     * its own class; its lines count towards the prefix.
     */
    private static final String getThisClassSnippet =
"private static Class getThisClass() {\n" +
"    return CustomCode.class;\n" +
"}\n";

    /**
     * The class must be named CustomCode because compile writes the source to CustomCode.java and
     * javac requires a public class to match its file name.
     */
    private static final String classHeader = "public class CustomCode {\n\n";
    private static final String classFooter = "\n}\n";

    /**
     * The first example is the default code of a new element and the default value of the editor
     * option.
     */
    private static String getExampleCode() {
        return CustomCodeExamples.getExamples().get(0).code;
    }

    public WorkflowElementCustomCode(){
    }

    public WorkflowElementCustomCode(Element xml) {
        fromXML(xml);
    }

    /**
     * Field initialisers run before the constructor body, so the XML constructor's fromXML call
     * overwrites this example code.
     */
    private String code = getExampleCode();

    /**
     * Both this and compileException null means "not compiled yet"; getCompiledClass fills exactly
     * one of them.
     */
    private Class compiledClass;
    /**
     * A failed compile is kept so later calls rethrow the same exception instead of recompiling
     * the same text.
     */
    private DocumentOperationException compileException;

    /**
     * Used for the text area's tab display and for the indentation arithmetic in the key listener
     * and getIndentation.
     */
    public static final int TAB_SIZE = 4;

    @Override
    public Icons getIcon() {
        return StandardIcons.edit.getIcons();
    }

    @Override
    public String getName() {
        return "Custom Java Code";
    }

    @Override
    public String getDescription() {
        return "<html>Write some custom Java code to do whatever you want. Refer to the " + apiLink + " for " + "details.</html>";
    }

    @Override
    public boolean isBatchable() {
        return false;
    }

    @Override
    public boolean isEditable(){
        return true;
    }

    @Override
    public List<DocumentGroup> runOperation(final OperationContext context) throws DocumentOperationException {
        // Compiling (or reusing the cache) comes first, so a compile error is reported before the
        // inputs are examined.
        Class clazz = getCompiledClass();
        Method method = getPerformMethod(clazz);

        final List<DocumentGroup> inputGroups = context.groups;
        // The step accepts exactly one input group; any other count is an IllegalStateException
        // rather than a DocumentOperationException.
        if(inputGroups.size() != 1) {
            throw new IllegalStateException();
        }
        DocumentGroup inputGroup = inputGroups.get(0);
        final List<AnnotatedPluginDocument> inputDocuments = inputGroup.getDocuments();
        try {
            //noinspection unchecked
            final List rawResults = (List)(method.invoke(null, inputDocuments, context.options, context.progressListener));
            if(rawResults == null) {
                throw new DocumentOperationException("Custom java code, method performOperation returned null. " +
                        "You must return a valid list, or an empty list if your operation produces no output.");
            }
            final List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
            // Null elements pass through into the results, while any element of another type
            // aborts the whole operation.
            for (Object rawResult : rawResults) {
                if(rawResult != null && !(rawResult instanceof AnnotatedPluginDocument)) {
                    throw new DocumentOperationException("performOperation returned a List containing a " +
                            rawResult.getClass() + " instead of an AnnotatedPluginDocument");
                }
                results.add((AnnotatedPluginDocument) rawResult);
            }
            return Collections.singletonList(new DocumentGroup(results));
        } catch (ClassCastException e) {
            throw new DocumentOperationException("performOperation returned the wrong class: " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new DocumentOperationException("performOperation failed:" + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if(cause instanceof DocumentOperationException){
                throw (DocumentOperationException)cause;
            }
            throw new DocumentOperationException(getErrorMessage(e), e);
        }
    }

    @Override
    public Options createOptions(List<AnnotatedPluginDocument> selectedDocuments, Workflow workflow, int stepNumber)
            throws DocumentOperationException {
        Class clazz = getCompiledClass();
        Method method = getOptionsMethod(clazz);
        // getOptions is optional, so a class without it simply has no options.
        if (method == null) {
            return null;
        }

        try {
            // Invoked statically with no arguments; a return value that is not an Options raises
            // the ClassCastException below.
            return (Options)(method.invoke(null));
        } catch (ClassCastException e) {
            throw new DocumentOperationException("getOptions returned the wrong class: " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new DocumentOperationException("getOptions failed: " + getErrorMessage(e), e);
        } catch (InvocationTargetException e) {
            throw new DocumentOperationException("getOptions failed: " + getErrorMessage(e), e);
        }
    }

    private String getErrorMessage(Exception e) {
        Throwable cause = e.getCause();
        if(cause == null) {
            cause = e;
        }
        String causeMessage = cause.getMessage();
        String errorMesssage;
        if(causeMessage == null) {
            errorMesssage = getSimpleClassName(cause.getClass());
        } else {
            errorMesssage = getSimpleClassName(cause.getClass()) + ": " + causeMessage;
        }
        StackTraceElement[] elements = cause.getStackTrace();

        for (StackTraceElement element : elements) {
            String className = element.getClassName();
            if((customCodeClassName + ".CustomCode").equals(className)) {
                int lineNumber = element.getLineNumber();
                lineNumber -= getPrefixLineCount();
                List<String> lines = Splitter.on("\n").splitToList(code);
                if(lineNumber < 1 || lineNumber > lines.size()) {
                    continue;
                }
                errorMesssage += " in custom code line " + lineNumber + ": " + lines.get(lineNumber -1);
                break;
            }
        }
        return errorMesssage;
    }

    /**
     * Keeps the text after the last dot, for example NullPointerException from
     * java.lang.NullPointerException; nested classes keep their $ part since only dots are split.
     */
    private static String getSimpleClassName(Class aClass) {
        String fullName = aClass.getName();
        int lastDotIndex = fullName.lastIndexOf('.');
        if(lastDotIndex >= 0) {
            return fullName.substring(lastDotIndex + 1);
        } else {
            return fullName;
        }
    }

    @Override
    public Options createEditorOptions() throws DocumentOperationException {

        final JTextArea textArea;

        // The anonymous subclass keeps the default validation; options are keyed by this element's
        // class.
        final Options options = new Options(this.getClass()) {
            @Override
            public String verifyOptionsAreValid() {
                return super.verifyOptionsAreValid();
            }

        };

        // Toolbar row: everything up to endAlignHorizontally is laid out on one line.
        options.beginAlignHorizontally(null, false);

        ButtonOption compile = options.addButtonOption("compile", "", "Check Compilation");
        // The editor option is created after the toolbar buttons, so the buttons get this holder
        // and read the editor from it when they act; it is filled further below.
        final AtomicReference<MultipleLineStringOption> codeOption = new AtomicReference<MultipleLineStringOption>();
        addEditorButton(options, "Cut", DefaultEditorKit.cutAction, codeOption);
        addEditorButton(options, "Copy", DefaultEditorKit.copyAction, codeOption);
        addEditorButton(options, "Paste", DefaultEditorKit.pasteAction, codeOption);
        addEditorButton(options, "Undo", "Undo", codeOption);
        addEditorButton(options, "Redo", "Redo", codeOption);

        // The empty label takes the spare width, pushing the example and help buttons to the right
        // end of the row.
        options.addLabel(" ").setFillHorizontalSpace(true);
        final ButtonOption exampleOption = options.addButtonOption("selectExample", "", "Start with example code from",
                IconUtilities.getIcons("arrow_down.png").getIcon16(), 0);
        options.addHelpButton("Custom Java Code Help", getHelpText());
        options.endAlignHorizontally();

        // The key "code" is what setValuesFromOptions reads back; setValue then replaces the
        // example default with the element's current code.
        final MultipleLineStringOption editor = options.addMultipleLineStringOption("code", "", getExampleCode(), 20, false);
        editor.setValue(code);
        editor.setSpanningComponent(true);
        editor.setFixedWidthFont(true);
        editor.setFillHorizontalSpace(true);

        // Relies on the multi-line option's component being a JScrollPane whose view is a
        // JTextArea; the same casts appear in addEditorButton.
        final JScrollPane scrollPane = (JScrollPane)editor.getComponent();
        Dimension initialSize = new Dimension(1000, 800);
        scrollPane.setPreferredSize(initialSize);

        textArea = (JTextArea) scrollPane.getViewport().getView();
        // Puts the caret at the start with nothing selected.
        textArea.select(0, 0);
        textArea.putClientProperty("Dialogs.dontInitiallyFocus", Boolean.TRUE);
        textArea.setTabSize(TAB_SIZE);
        installEditorKeyListener(textArea);

        // From here on the button listeners and the tasks queued by addEditorButton can reach the
        // editor through codeOption.
        codeOption.set(editor);

        compile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Carries a failure out of the Runnable to the code that shows the result.
                final AtomicReference<DocumentOperationException> compilationException = new AtomicReference<DocumentOperationException>();
                DelayDialog.executeTask(scrollPane, new Runnable() {
                    public void run() {
                        try {
                            // Compiles the editor's current text, not the stored code, so the
                            // element's cache is left untouched; getPerformMethod also reports a
                            // missing performOperation as a failure.
                            Class c = compile(editor.getValue());
                            getPerformMethod(c);
                        } catch (DocumentOperationException e1) {
                            compilationException.set(e1);
                        }
                    }
                }, "Compiling...", true);
                DocumentOperationException exception = compilationException.get();
                if(exception != null) {
                    Dialogs.showMessageDialog(exception.getMessage(), "Compilation Results");
                } else {
                    Dialogs.showMessageDialog("Yeah! It compiled.", "Compilation Results");
                }
            }
        });

        exampleOption.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The menu is rebuilt on each click from the examples list; picking an entry
                // replaces the editor text with that example's code.
                JPopupMenu popupMenu = new JPopupMenu();
                for(final CustomCodeExamples.ExampleEntry entry : CustomCodeExamples.getExamples()) {
                    JMenuItem item = new GMenuItem(entry.title);
                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            EditorShortcuts.replace(scrollPane, entry.code);
                        }
                    });
                    popupMenu.add(item);
                }
                JComponent button = (JComponent)e.getSource();
                popupMenu.setInvoker(button);
                // Shown directly under the button that was clicked.
                popupMenu.show(button, 0, button.getHeight());
            }
        });

        return options;
    }

    /**
     * Adds auto-indentation after Enter and the Ctrl+Space and Ctrl+Q shortcuts to the editor.
     */
    private void installEditorKeyListener(final JTextArea textArea) {
        textArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(java.awt.event.KeyEvent e) {
                super.keyTyped(e);
                // On every typed key the Escape binding is removed from the root pane's ancestor
                // input map, so once typing begins Escape is no longer handled there.
                KeyStroke unlockStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
                textArea.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(unlockStroke);
                if(e.getKeyChar() == '\n') {
                    int caretPosition = textArea.getCaretPosition();
                    // getIndentation starts one character before the caret and steps over a line
                    // break found there, so it measures the line just ended.
                    int indentation = getIndentation(textArea, caretPosition-1);
                    // Width is turned into tabs of TAB_SIZE plus leftover spaces; for example a
                    // width of 6 inserts one tab and two spaces.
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
            public void keyPressed(java.awt.event.KeyEvent e) {
                super.keyPressed(e);
                // Ctrl+Space runs code completion and Ctrl+Q shows javadoc; both test the extended
                // modifier mask, so other held modifiers do not block them.
                if(e.getKeyCode() == KeyEvent.VK_SPACE && (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0) {
                    EditorShortcuts.completeCode(textArea);
                }
                if(e.getKeyCode() == KeyEvent.VK_Q && (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0) {
                    EditorShortcuts.showJavadoc(textArea);
                }
            }
        });
    }

    /**
     * Returns the width of the leading whitespace of the line ending at position, counting a tab
     * as TAB_SIZE, plus one more TAB_SIZE when that line ends with '{'. Scanning backwards, any
     * non-whitespace character resets the count, so only the whitespace before the first visible
     * character survives. Example: for "\tif (x) {" the result is 4 + 4 = 8, giving two tabs. A
     * position below 0 gives 0.
     */
    private int getIndentation(JTextArea textArea, int position) {
        int size = 0;
        String text = textArea.getText();
        // Skips the line break itself, including the '\r' of a CRLF pair, so the scan starts on
        // the previous line's last character.
        if(position >= 0 && text.charAt(position) == '\n') {
            position--;
        }
        if(position >= 0 && text.charAt(position) == '\r') {
            position--;
        }
        boolean doubleTab = position >= 0 && text.charAt(position) == '{';
        for(; position >= 0; position--) {
            char character = text.charAt(position);
            if(character == '\n' || character == '\r') {
                break;
            } else if(character == ' ') {
                size++;
            } else if(character == '\t') {
                size += TAB_SIZE;
            } else {
                size = 0;
            }
        }
        if(doubleTab) {
            size += TAB_SIZE;
        }
        return size;
    }

    private String getHelpText() {
        return "<html>Custom code allows you to create Geneious operations that do almost anything.<br>" +
                "<br>" +
                "The Workflow custom code automatically inserts the surrounding import statements for the complete " +
                "Geneious API and a class framework around the methods you implement here. Additional import statements " +
                "can be provided prior to the first method.<br>" +
                "<br>" +
                "Documentation for the API is available at " + apiLink + ". For more advanced programmatic access to " +
                "Geneious (for example creating importers, exporters or viewers), please refer to the " +
                pluginDevKitLink + ".<br>" +
                "<br>" +
                "The editor provides some very basic code completion using the automatic import statements to the " +
                "Geneious API when using Ctrl+Space. For example, type SeqDoc and press Ctrl+Space to replace it with " +
                "SequenceDocument.<br>" +
                "<br>" +
                "Context sensitive javadoc help is available by pressing Ctrl+Q when the cursor is inside a class or " +
                "method name.</html>";
    }

    /**
     * Encodes the stored code as Base64 text via Utils.toBytes.
     */
    public String getEncodedCode() {
        return new String(Base64Coder.encode(Utils.toBytes(getCode())));
    }

    /**
     * Any request to hide the selection is turned into showing it, so the selected text stays
     * highlighted.
     */
    static class CaretThatIsVisibleWhenNotSelected extends DefaultCaret {
        @Override
        public void setSelectionVisible(boolean ignored) {
            super.setSelectionVisible(true);
        }
    }
    /**
     * Each button runs the text area action registered under actionListenerName, looked up in the
     * text area's ActionMap when clicked and run later on the event thread with a null event. The
     * queued task below waits until codeOption has been set before installing the caret and
     * listeners.
     */
    private static void addEditorButton(Options options, String label, final String actionListenerName,
                                        final AtomicReference<MultipleLineStringOption> codeOption) {
        // The label serves as option name, button text and ActionMap key source, so the five
        // buttons need distinct labels.
        ButtonOption cutOption = options.addButtonOption(label, "", label);
        cutOption.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JScrollPane scrollPane = (JScrollPane)codeOption.get().getComponent();
                final JTextArea textArea = (JTextArea) scrollPane.getViewport().getView();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        textArea.getActionMap().get(actionListenerName).actionPerformed(null);
                    }
                });
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MultipleLineStringOption editor = codeOption.get();
                JTextArea textArea = (JTextArea) ((JScrollPane) editor.getComponent()).getViewport().getView();
                textArea.setCaret(new CaretThatIsVisibleWhenNotSelected());
                textArea.getCaret().setSelectionVisible(true);

                editor.addChangeListener(new EditorChangeListener(this, textArea));
                textArea.addCaretListener(new EditorCaretListener(this, textArea));
                textArea.addPropertyChangeListener(new EditorPropertyListener(this, textArea));
                textArea.addInputMethodListener(new EditorInputMethodListener(this, textArea));
            }
        });
    }

    @Override
    public void setValuesFromOptions(Options options) {
        setCode(options.getValueAsString("code"));
    }

    /**
     * Passing the text through a JDOM element rejects characters that cannot be stored in XML,
     * matching what toXML writes. Line endings become "\n" and surrounding whitespace is trimmed;
     * clearing both cache fields makes the next getCompiledClass compile the new text.
     */
    private void setCode(String codeString) {
        Element element = new Element("code");
        element.setText(codeString);
        code = element.getText();
        code = code.replace("\r\n", "\n").trim();

        compileException = null;
        compiledClass = null;
    }

    @Override
    public WorkflowElement copy() {
        // Copies by a round trip through XML, so the copy gets the same code but an empty compile
        // cache.
        return new WorkflowElementCustomCode(toXML());
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    /**
     * The code is the only state saved; compiled results are rebuilt on demand.
     */
    public Element toXML(){
        Element element = new Element("XMLSerialisableRootElement");
        Element code = new Element("code");
        code.setText(this.code);
        element.addContent(code);
        return element;
    }

    public void fromXML(Element element) {
        this.setCode(element.getChildText("code"));
    }

    /**
     * The signature must be exactly (List, Options, ProgressListener) and declared in CustomCode
     * itself, since getDeclaredMethod ignores inherited methods. A private method is found here,
     * but its invocation then fails with IllegalAccessException, which runOperation reports.
     */
    public Method getPerformMethod(Class clazz) throws DocumentOperationException {
        try {
            return clazz.getDeclaredMethod("performOperation", List.class, Options.class,
                    ProgressListener.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new DocumentOperationException("Can't find performOperation() method.");
        }
    }

    /**
     * Returns null rather than failing when no parameterless getOptions is declared.
     */
    public Method getOptionsMethod(Class clazz) {
        try {
            return clazz.getDeclaredMethod("getOptions");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Synchronized so concurrent callers share one compile of the current code; afterwards it
     * either returns the cached class or rethrows the cached failure.
     */
    private synchronized Class getCompiledClass() throws DocumentOperationException {
        if(compiledClass == null && compileException == null) {
            try {
                compiledClass = compile(code);
            } catch (DocumentOperationException e) {
                compileException = e;
            }
        }
        if(compileException != null) {
            throw compileException;
        }
        return compiledClass;
    }

    /**
     * Moves the user's import lines ahead of the fixed imports and appends everything else after
     * the class header and helper snippet. When user imports come first, body line k of the user
     * text still lands at generated line prefix+k, which is what the line mapping in
     * getErrorMessage and formatCompilerErrors assumes. Each call uses a fresh temporary folder
     * and class loader.
     */
    final Class compile(String code) throws DocumentOperationException {
        List<String> codeLines = StringUtilities.splitIntoLines(code);
        StringBuilder importBuilder = new StringBuilder();
        StringBuilder codeBuilder = new StringBuilder();
        for(String codeDocLine : codeLines) {
            // Only lines starting exactly with "import " are moved; an indented import stays
            // inside the class body.
            if(codeDocLine.startsWith("import ")) {
                importBuilder.append(codeDocLine).append("\n");
            } else {
                codeBuilder.append(codeDocLine).append("\n");
            }
        }

        StringBuilder javaCodeBuilder = new StringBuilder();

        javaCodeBuilder.append(packageDeclaration);
        javaCodeBuilder.append(importBuilder);
        javaCodeBuilder.append(importStatements);
        javaCodeBuilder.append(classHeader);
        javaCodeBuilder.append(getThisClassSnippet);
        javaCodeBuilder.append(codeBuilder);
        javaCodeBuilder.append(classFooter);

        String fullCode = javaCodeBuilder.toString();

        // Package from packageDeclaration plus class name from classHeader.
        String className = "com.nordedex.plugins.workflows.CustomCode.CustomCode";

        try {
            File tempCodeDir = FileUtilities.createTempDir(false);
            File classesDir = new File(tempCodeDir, "bin");
            File customCodeFile = new File(tempCodeDir, "CustomCode.java");
            classesDir.mkdirs();
            FileUtilities.writeTextToFile(customCodeFile, fullCode);

            final JavaCompiler compiler = JdkTools.getJavaCompiler();

            // Fails early when the compiler cannot see the Geneious classes the generated imports
            // need.
            checkGeneiousClasses(compiler);

            // Null arguments select the default diagnostic listener, locale and charset.
            StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);

            // "-d" sends the class files to the bin folder that the class loader reads from.
            List<String> options=new ArrayList<String>();
            options.add("-d");
            options.add(classesDir.getPath());

            Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjectsFromFiles(Arrays.asList(customCodeFile));
            // Collects the compiler's written output, which formatCompilerErrors rewrites on
            // failure.
            StringWriter errors = new StringWriter();

            JavaCompiler.CompilationTask compilerTask = compiler.getTask(errors, fileManager, null, options, null, compilationUnits);
            boolean success = compilerTask.call();
            fileManager.close();
            if(!success) {
                String errorMessage = formatCompilerErrors(customCodeFile, errors.toString(), getPrefixLineCount());
                throw new DocumentOperationException("Compilation Failed:\n" + errorMessage);
            }

            // The class name must match packageDeclaration plus classHeader, which gives
            // com.nordedex.plugins.workflows.CustomCode.CustomCode.
            URL[] urls={classesDir.toURI().toURL()};
            // A new loader per compile, with the system class loader as parent, so a recompiled
            // class never clashes with an earlier one.
            URLClassLoader classLoader = new URLClassLoader(urls);
            return classLoader.loadClass(className);


        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } catch (ClassNotFoundException e) {
            throw new DocumentOperationException("Expected to find class called " + className);
        }
    }

    /**
     * Counts the generated lines before the user's non-import code; user imports are not included.
     */
    private static int getPrefixLineCount() {
        return StringUtilities.splitIntoLines(
                packageDeclaration + importStatements + classHeader + getThisClassSnippet).size();
    }

    /**
     * Skipped in release builds. Otherwise it checks that the compiler's class loader can see the
     * Geneious Options class; if not, tests get a RuntimeException and other runs a
     * DocumentOperationException with a setup hint.
     */
    private static void checkGeneiousClasses(JavaCompiler compiler) throws DocumentOperationException {
        if(ProductInfo.isReleaseBuild()) {
            return;
        }

        try {
            // Passing false loads the class without running its static initialisers.
            Class.forName("com.nordedex.geneious.publicapi.plugin.Options", false, compiler.getClass().getClassLoader());
            return;
        } catch (ClassNotFoundException ignored) {
        }
        String errorMessage = "Can't find Geneious classes from Java Compiler";
        if(!ProductInfo.isReleaseBuild()) {
            errorMessage += ". If you are running from IntelliJ, try setting the dynamic.classpath property to false " +
                    "in .idea/workspace.xml and reload your project.";
        }

        if(ProductInfo.isReleaseBuild() || TestGeneious.isRunningTest()) {
            throw new RuntimeException(errorMessage);
        }
        throw new DocumentOperationException(errorMessage);
    }

    private static String formatCompilerErrors(File customCodeFile, String errors, int prefixLineCount) {
        String searchString = customCodeFile.toString() + ":";
        String replacement = "Line ";
        while(true) {
            int earliestErrorPos = errors.indexOf(searchString);
            if (earliestErrorPos < 0) {
                break;
            }

            int lineNumberStart = earliestErrorPos + searchString.length();
            int lineNumberEnd = errors.indexOf(':', lineNumberStart);
            if (lineNumberEnd > 0) {
                int lineNumber = Integer.parseInt(errors.substring(lineNumberStart, lineNumberEnd));
                lineNumber -= prefixLineCount;
                errors = errors.substring(0, earliestErrorPos) + replacement + lineNumber +
                        errors.substring(lineNumberEnd);
            }
        }
        List<String> errorLines = StringUtilities.splitIntoLines(errors.replace(searchString, replacement));
        StringBuilder formattedErrors = new StringBuilder();
        // Drops the compiler's class-version warning lines and keeps every other line.
        for(String errorLine : errorLines) {
            if(!errorLine.contains("the highest major version supported by this compiler") &&
                    !errorLine.contains("It is recommended that the compiler be upgraded")) {
                formattedErrors.append(errorLine).append("\n");
            }
        }
        return formattedErrors.toString();
    }

    /**
     * Returns the normalised form stored by setCode, with "\n" line endings and no surrounding
     * whitespace.
     */
    public String getCode() {
        return code;
    }
}
