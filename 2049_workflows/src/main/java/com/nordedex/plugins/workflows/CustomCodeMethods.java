/*
 * Turns a fragment of user Java code into a compiled class and exposes the static methods it
 * declares as operations on sequence documents. compileSource wraps the fragment in a fixed
 * package, import header and class body. It compiles the result with the JDK compiler into a
 * temporary directory and loads it through a fresh class loader. The constructor then looks up
 * each supported method by reflection and rejects combinations that are not allowed. compileCached
 * sits in front of the constructor and keeps the last 100 outcomes per source text. runOperation
 * and getOptions then call into the user code and report its failures as
 * DocumentOperationException, with line numbers mapped back to the user's fragment.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.GeneiousInfo;
import com.nordedex.geneious.privateApi.JdkTools;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.google.common.base.Splitter;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JScrollPane;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;

import jebl.util.ProgressListener;

/**
 * Compiles user-written Java code into a class and calls methods from it.
 * <p/>
 * The user code is wrapped with a package declaration, a standard set of imports, a class declaration
 * ({@link #classDeclarationHeader}), a getThisClass() method ({@link #getThisClassTemplate}) and a closing
 * "}" ({@link #classFooter}). Lines of the user code starting with "import " are placed before the class declaration.
 * <p/>
 * The following static methods are looked up in the compiled class:
 * <ul>
 * <li>filterSequence(SequenceDocument), returning boolean: sequences for which it returns true are discarded</li>
 * <li>modifySequence(DefaultSequenceDocument), returning void: the selected sequences are modified and saved</li>
 * <li>modifyCopyOfSequence(DefaultSequenceDocument), returning void: a copy of each sequence is modified and
 * saved as a new document</li>
 * <li>getDocumentNameSuffix(), returning String: appended to the names of the resulting documents</li>
 * <li>performOperation(List, Options, ProgressListener), returning List</li>
 * <li>getOptions()</li>
 * </ul>
 * modifySequence and modifyCopyOfSequence may not both be present, and performOperation/getOptions may not be
 * present together with any of the other methods.
 */
public class CustomCodeMethods {

    /**
     * HTML anchors built from the URLs that GeneiousInfo.links supplies, ready to embed in help or
     * dialog text.
     */
    public static final String geneiousPdkLink = "<a href=\"" + GeneiousInfo.links.getPdkUrl() + "\">Geneious Plugin Development Kit</a>";
    public static final String geneiousApiLink = "<a href=\"" + GeneiousInfo.links.getApiUrl() + "\">Geneious API</a>";


    /**
     * Used both as the package name (see packageDeclaration) and as the prefix of the loaded class
     * name, so the compiled class is customCodeClassName + ".CustomCode". compileSource and
     * describeFailure both build that same full name.
     */
    private static final String customCodeClassName = "com.nordedex.plugins.workflows.CustomCode";

    private static final String packageDeclaration = "package " + customCodeClassName + ";\n\n";

    /**
     * Each package here becomes an "import pkg.*;" line in importHeader, so user code can name
     * these classes without imports. Adding a package lengthens the header and so shifts the
     * offset that headerLineCount subtracts from every reported line.
     */
    public static final List<String> geneiousWildcardImports = Arrays.asList(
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
     * Emitted as wildcard imports right after the Geneious packages.
     */
    public static final List<String> defaultWildcardImports = Arrays.asList(
            "java.lang",
            "java.util"
    );

    /**
     * "import <i>class name</i>;"
     */
    public static final List<String> explicitImports = Arrays.asList(
            "jebl.util.ProgressListener",
            "jebl.util.CompositeProgressListener",
            "jebl.evolution.taxa.Taxon",
            "jebl.evolution.trees.RootedTree",
            "jebl.evolution.trees.Tree",
            "jebl.evolution.sequences.GeneticCode",
            "org.virion.jam.util.SimpleListener",
            "org.jdom.Element"
    );

    /**
     * Built once in the static block below: the wildcard imports, then the explicit class imports,
     * then a static import of SequenceDocument.Alphabet. Its line count is part of
     * headerLineCount.
     */
    private static final String importHeader;
    static {
        StringBuilder builder = new StringBuilder();

        for (String classname : geneiousWildcardImports) {
            builder.append("import ").append(classname).append(".*;").append("\n");
        }
        for (String classname : defaultWildcardImports) {
            builder.append("import ").append(classname).append(".*;").append("\n");
        }
        for (String classname : explicitImports) {
            builder.append("import ").append(classname).append(";").append("\n");
        }
        builder.append("import static com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;\n");
        importHeader = builder.toString();
    }

    /**
     * Gives user code a method that returns its own Class object. It sits in the header ahead of
     * the user lines, so its lines are included in headerLineCount.
     */
    private static final String getThisClassTemplate = "private static Class getThisClass() {\n" +
            "    return CustomCode.class;\n" +
            "}\n";
    private static final String classDeclarationHeader = "public class CustomCode {\n\n";

    private static final String classFooter = "\n}\n";

    /**
     * The user text exactly as given, kept so describeFailure can quote the offending line back to
     * the user.
     */
    private final String source;

    /**
     * Each method field is null when the compiled class lacks that method. The constructor sets
     * them once, and the inner PerformOperationImplementation reads them on every run.
     */
    public final Method filterSequenceMethod;
    public final Method modifySequenceMethod;
    public final Method modifyCopyOfSequenceMethod;
    public final Method performOperationMethod;
    public final Method getOptionsMethod;
    public final Method getDocumentNameSuffixMethod;

    /**
     * Receiver for performOperationMethod. It is null when the user declared performOperation,
     * which is then called with no receiver, and a PerformOperationImplementation when only
     * convenience methods exist.
     */
    public final Object performOperationTarget;

    private static final int CACHE_SIZE = 100;

    /**
     * Holds either methods or error, so a failed compile is cached and re-thrown just as a success
     * is cached and returned.
     */
    private static class CacheEntry {
        private CustomCodeMethods methods;
        private DocumentOperationException error;
    }

    /**
     * Keyed by the full source text. Insertion order doubles as recency order because
     * compileCached removes and re-inserts each key it touches, which gives least-recently-used
     * eviction. Access is serialised by compileCached being static synchronized.
     */
    private static final Map<String, CacheEntry> compiledCache = new LinkedHashMap<String, CacheEntry>();

    /**
     * Generally you want to use this method.
     * This caches the results of recent compilations, including failures.
     * @param source User code
     * @return The compiled methods.
     * @throws DocumentOperationException If a compilation error occurs
     */
    public static synchronized CustomCodeMethods compileCached(String source) throws DocumentOperationException {
        CacheEntry entry = compiledCache.get(source);
        if(entry == null) {
            entry = new CacheEntry();
            // A compile failure is stored rather than propagated at once, so the same broken
            // source is not recompiled on every call.
            try {
                entry.methods = new CustomCodeMethods(source);
            }
            catch (DocumentOperationException e) {
                entry.error = e;
            }
        }
        // Removing before putting moves the entry to the end of the LinkedHashMap order; put alone
        // would leave an existing key in its old position.
        compiledCache.remove(source);
        compiledCache.put(source, entry);
        // A single put can take the map at most one entry over the limit, so evicting the first
        // (least recently used) key keeps the size at 100.
        if(compiledCache.size() > CACHE_SIZE) {
            compiledCache.remove(compiledCache.keySet().iterator().next());
        }
        if(entry.error != null) {
            // The same exception instance is thrown on every later call with this source.
            throw entry.error;
        }
        return entry.methods;
    }

    /**
     * Compilation runs first. The finders that check return types (filterSequence, modifySequence,
     * modifyCopyOfSequence, getDocumentNameSuffix) throw here on a mismatch, before any
     * combination rule is checked.
     */
    private CustomCodeMethods(String source) throws DocumentOperationException {
        this.source = source;
        Class customCodeClass = compileSource(source);
        this.filterSequenceMethod = findFilterSequence(customCodeClass);
        this.modifySequenceMethod = findModifySequence(customCodeClass);
        this.modifyCopyOfSequenceMethod = findModifyCopyOfSequence(customCodeClass);
        // Kept in a local because it may be replaced below by the built-in implementation before
        // the final field is assigned.
        Method performOperation = findPerformOperation(customCodeClass);
        this.getOptionsMethod = findGetOptions(customCodeClass);
        this.getDocumentNameSuffixMethod = findGetDocumentNameSuffix(customCodeClass);

        if(modifySequenceMethod != null && modifyCopyOfSequenceMethod != null) {
            throw new DocumentOperationException("Only one of these methods may be present:\n" +
                    "modifySequence(DefaultSequenceDocument)\n" +
                    "modifyCopyOfSequence(DefaultSequenceDocument)\n");
        }

        final boolean hasAnyConvenienceMethods = filterSequenceMethod != null ||
                modifySequenceMethod != null ||
                modifyCopyOfSequenceMethod != null;

        // Example: code with getOptions and filterSequence fails here, and so does code with
        // performOperation and getDocumentNameSuffix. getOptions alone passes this check.
        boolean hasPerformOpertionTogetherWithOtherMethods =
                (performOperation != null || getOptionsMethod != null) &&
                        (hasAnyConvenienceMethods || getDocumentNameSuffixMethod != null);

        if(hasPerformOpertionTogetherWithOtherMethods) {
            throw new DocumentOperationException("The performOperation/getOptions methods should " +
                    "not be present at the same time as any of the convenience " +
                    "methods:\n" +
                    "modifySequence(DefaultSequenceDocument)\n" +
                    "modifyCopyOfSequence(DefaultSequenceDocument)\n" +
                    "filterSequence(SequenceDocument)\n" +
                    "getDocumentNameSuffix()");
        }

        // With only convenience methods, for example just filterSequence, the inner class's
        // instance method stands in for performOperation and calls them per sequence.
        // getDocumentNameSuffix on its own does not count, so such code reaches the error below.
        if(performOperation == null && hasAnyConvenienceMethods) {
            performOperationTarget = new PerformOperationImplementation();
            performOperation = findPerformOperation(performOperationTarget.getClass());
        }
        else {
            performOperationTarget = null;
        }

        performOperationMethod = performOperation;

        // Reached when there is neither a user performOperation nor any convenience method, which
        // includes code that declares only getOptions.
        if(performOperation == null) {
            throw new DocumentOperationException("At least one of these methods must be present:\n"
                    + "performOperation(List, Options, ProgressListener)\n"
                    + "modifySequence(DefaultSequenceDocument)\n"
                    + "modifyCopyOfSequence(DefaultSequenceDocument)\n"
                    + "filterSequence(SequenceDocument)\n");
        }
    }

    /**
     * A plain substring test on the raw text, so it also matches the word inside comments, strings
     * or longer identifiers. Nothing is compiled.
     */
    public static boolean containsGetOptions(String source) {
        return source.contains("getOptions");
    }

    /**
     * Compiles through compileCached, so a later compileCached of the same text reuses this
     * outcome. It then shows the result in a dialog and returns whether compilation succeeded.
     */
    public static boolean compileWithProgress(JScrollPane scrollPane, final String source) {
        // The anonymous Runnable cannot throw the checked exception, so it hands any failure out
        // through this holder, which is read after executeTask returns.
        final AtomicReference<DocumentOperationException> exceptionReference = new AtomicReference<DocumentOperationException>();
        DelayDialog.executeTask(scrollPane, new Runnable() {
            @Override
            public void run() {
                try {
                    CustomCodeMethods.compileCached(source);
                } catch (DocumentOperationException e1) {
                    exceptionReference.set(e1);
                }
            }
        }, "Compiling...", true);

        DocumentOperationException exception = exceptionReference.get();
        if (exception != null) {
            Dialogs.showMessageDialog(exception.getMessage(), "Compilation Results");
            return false;
        } else {
            Dialogs.showMessageDialog("Yeah! It compiled \ud83d\ude0a", "Compilation Results");
            return true;
        }
    }

    /**
     * Calls the resolved performOperation on performOperationTarget. The result must be non-null,
     * and each element must be null or an AnnotatedPluginDocument. The elements are copied into a
     * new typed list.
     */
    public List<AnnotatedPluginDocument> runOperation(List<AnnotatedPluginDocument> documents,
                                                      Options options, ProgressListener progress) throws DocumentOperationException {
        try {
            Object result = performOperationMethod.invoke(performOperationTarget, documents, options, progress);

            if(result == null) {
                throw new DocumentOperationException("Custom java code, method performOperation " +
                        "returned null. You must return a valid list, or an empty list if " +
                        "your operation produces no output.");
            }

            // A result that is not a List makes this cast throw ClassCastException, which is
            // caught below.
            List resultList = (List)result;
            List<AnnotatedPluginDocument> toReturn = new ArrayList<AnnotatedPluginDocument>();
            for (Object o : resultList) {
                // Null elements are accepted and passed through unchanged.
                if(o == null || o instanceof AnnotatedPluginDocument) {
                    toReturn.add((AnnotatedPluginDocument)o);
                } else {
                    throw new DocumentOperationException("performOperation returned a List " +
                            "containing a " + o.getClass() + " instead of an " +
                            "AnnotatedPluginDocument");
                }
            }
            return toReturn;
        }
        catch (ClassCastException cce) {
            throw new DocumentOperationException("performOperation returned the wrong class: " + cce.getMessage(), cce);
        }
        catch (IllegalAccessException e) {
            throw new DocumentOperationException("performOperation failed:" + e.getMessage(), e);
        }
        catch (InvocationTargetException e) {
            // An exception thrown by user code arrives wrapped. A DocumentOperationException is
            // re-thrown as is, so its own message reaches the user; anything else is described
            // together with the user line it came from.
            Throwable t = e.getCause();
            if (t instanceof DocumentOperationException) {
                throw (DocumentOperationException) t;
            } else {
                throw new DocumentOperationException(describeFailure(e), e);
            }
        }
    }

    /**
     * Returns null when the user declared no getOptions. Otherwise it calls the method with no
     * receiver and casts the result, turning a wrong type or a thrown exception into
     * DocumentOperationException.
     */
    public Options getOptions() throws DocumentOperationException {
        if(getOptionsMethod == null) {
            return null;
        }
        else {
            try {
                return (Options) getOptionsMethod.invoke(null);
            } catch (ClassCastException cce) {
                throw new DocumentOperationException("getOptions returned the wrong class: "
                    + cce.getMessage(), cce);
            } catch (IllegalAccessException e) {
                throw new DocumentOperationException("getOptions failed: " + describeFailure(e), e);
            } catch (InvocationTargetException e) {
                throw new DocumentOperationException("getOptions failed: " + describeFailure(e), e);
            }
        }
    }

    /**
     * Non-static, so it reads the outer instance's method fields. Its performOperation is only
     * ever called reflectively through performOperationMethod, which is why the unused warning is
     * suppressed.
     */
    private class PerformOperationImplementation implements DontObfuscateMethodNames {
        @SuppressWarnings("unused")
        public List<AnnotatedPluginDocument> performOperation(List<AnnotatedPluginDocument> documents,
                                                              Options options, ProgressListener progress) throws DocumentOperationException {
            // Applied to each sequence by SequenceUtilities. transformSequence cannot throw
            // checked exceptions, so failures in user code are wrapped in
            // RuntimeDocumentOperationException.
            SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {
                @Override
                public SequenceDocument transformSequence(SequenceDocument source) {
                    if(filterSequenceMethod != null) {
                        try {
                            // A true result returns null for this sequence instead of a
                            // transformed one, and neither modify method is called for it.
                            boolean filter = (Boolean)filterSequenceMethod.invoke(null, source);
                            if(filter) {
                                return null;
                            }
                        } catch (Exception e) {
                            throw new RuntimeDocumentOperationException(new DocumentOperationException(
                                    "Failed to call custom code filterSequence method: " + messageOf(e), e));
                        }
                    }

                    // The constructor forbids both modify methods together, so at most one of
                    // these branches runs. The user method always edits an editable copy, never
                    // the source passed in.
                    if(modifyCopyOfSequenceMethod != null) {
                        DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(source);
                        try {
                            modifyCopyOfSequenceMethod.invoke(null, copy);
                            return copy;
                        } catch (Exception e) {
                            throw new RuntimeDocumentOperationException(new DocumentOperationException(
                                    "Failed to call custom code modifyCopyOfSequence method: " + messageOf(e), e));
                        }
                    }
                    else if(modifySequenceMethod != null) {
                        // When modifySequence exists, only documents not backed by a
                        // DefaultSequenceDocument reach the transformer, because the others are
                        // edited in place below. Here an editable copy is modified instead.
                        DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(source);
                        try {
                            modifySequenceMethod.invoke(null, copy);
                            return copy;
                        } catch (Exception e) {
                            throw new RuntimeDocumentOperationException(new DocumentOperationException(
                                    "Failed to call custom code modifySequence method: " + messageOf(e), e));
                        }
                    }
                    else {
                        // With only filterSequence present, each kept sequence is returned
                        // unchanged.
                        return source;
                    }
                }
            };


            // Defaults to empty, which adds nothing to names. It is read once per run, before any
            // document is processed.
            String suffix = "";
            if(getDocumentNameSuffixMethod != null) {
                try {
                    suffix = (String)getDocumentNameSuffixMethod.invoke(null);
                } catch (Exception e) {
                    throw new DocumentOperationException(
                            "Failed to call custom code getDocumentNameSuffix method: "
                                    + messageOf(e), e);
                }
            }

            List<AnnotatedPluginDocument> docsToTransform;
            List<AnnotatedPluginDocument> toRetn = new ArrayList<AnnotatedPluginDocument>();

            // With modifySequence, documents backed by a DefaultSequenceDocument are edited in
            // place, renamed and saved, and they go into the result first. Every other document is
            // left to the transformer.
            if(modifySequenceMethod != null) {
                docsToTransform = new ArrayList<AnnotatedPluginDocument>();
                for (AnnotatedPluginDocument document : documents) {
                    if(document.isPluginDocumentInstanceOf(DefaultSequenceDocument.class)) {
                        DefaultSequenceDocument s = (DefaultSequenceDocument)document.getDocument();
                        try {
                            modifySequenceMethod.invoke(null, s);
                        } catch (Exception e) {
                            throw new RuntimeDocumentOperationException(new DocumentOperationException(
                                    "Failed to call custom code modifySequence method: "
                                            + messageOf(e), e));
                        }

                        if(!suffix.isEmpty()) {
                            s.setName(s.getName() + suffix);
                        }

                        // Saving persists the in-place change to the existing document rather than
                        // creating a new one.
                        document.saveDocument();
                        toRetn.add(document);
                        Logs.fine("saved document " + s.getName());
                    }
                    else {
                        docsToTransform.add(document);
                    }
                }
            }
            else {
                // Without modifySequence, every document goes through the transformer, using a
                // copy of the incoming list.
                docsToTransform = new ArrayList<AnnotatedPluginDocument>(documents);
            }


            // Passes an empty name prefix and the suffix. The documents it returns follow the
            // in-place ones in the returned list.
            List<AnnotatedPluginDocument> result =
                    SequenceUtilities.createNewDocumentsByTransformingSequences(docsToTransform, transformer, progress, "", suffix);
            toRetn.addAll(result);

            return toRetn;
        }
    }

    /**
     * Falls back to the cause's message when the exception has none, as with an
     * InvocationTargetException built from just the user exception. It may still return null.
     */
    private static String messageOf(Throwable t) {
        String s = t.getMessage();
        if(s == null && t.getCause() != null) {
            s = t.getCause().getMessage();
        }
        return s;
    }

    /**
     * Unlike the other checking finders, a wrong return type is caught here and gives null, the
     * same as an absent method.
     */
    private static Method findPerformOperation(Class<?> c) {
        try {
            // getDeclaredMethod matches exact parameter types and finds non-public methods too,
            // but not inherited ones.
            Method m = c.getDeclaredMethod("performOperation", List.class, Options.class, ProgressListener.class);
            if(!m.getReturnType().equals(List.class)) {
                throw new DocumentOperationException("performOperation() method must return List<AnnotatedPluginDocument>");
            }
            return m;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (DocumentOperationException e) {
            return null;
        }
    }
    /**
     * A wrong return type throws, so construction fails with that message; a missing method gives
     * null.
     */
    private static Method findModifySequence(Class<?> c) throws DocumentOperationException {
        try {
            Method method = c.getDeclaredMethod("modifySequence", DefaultSequenceDocument.class);
            if(!method.getReturnType().equals(void.class)) {
                throw new DocumentOperationException("modifySequence() method must return void");
            }
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
    private static Method findModifyCopyOfSequence(Class<?> c) throws DocumentOperationException {
        try {
            Method method = c.getDeclaredMethod("modifyCopyOfSequence", DefaultSequenceDocument.class);
            if(!method.getReturnType().equals(void.class)) {
                throw new DocumentOperationException("modifyCopyOfSequence() method must return void");
            }
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
    private static Method findFilterSequence(Class<?> c) throws DocumentOperationException {
        try {
            Method method = c.getDeclaredMethod("filterSequence", SequenceDocument.class);
            if(!method.getReturnType().equals(boolean.class)) {
                throw new DocumentOperationException("filterSequence() method must return boolean");
            }
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Method findGetDocumentNameSuffix(Class<?> c) throws DocumentOperationException {
        try {
            Method method = c.getDeclaredMethod("getDocumentNameSuffix");
            if(!method.getReturnType().equals(String.class)) {
                throw new DocumentOperationException("getDocumentNameSuffix() method must return String");
            }
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * There is no return type check here; getOptions casts the result each time it is called.
     */
    private static Method findGetOptions(Class<?> c) {
        try {
            return c.getDeclaredMethod("getOptions");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Builds "SimpleName: message" from the user's exception. For the first stack frame in the
     * compiled class whose line maps into the user text, it appends that line number and the
     * quoted user line.
     */
    private String describeFailure(Exception cause) {
        // Exceptions such as IllegalAccessException carry no cause; describe the exception itself then
        Throwable t = cause.getCause() != null ? cause.getCause() : cause;
        String html;
        String m = t.getMessage();
        if(m == null) {
            html = simpleClassName(t.getClass());
        }
        else {
            html = simpleClassName(t.getClass()) + ": " + m;
        }

        // Search the stack trace to see if the failure was caused by code in this class. If it was, then we can tell the user exactly which line it came from
        String className = customCodeClassName + ".CustomCode";
        for (StackTraceElement stackTraceElement : t.getStackTrace()) {
            if(className.equals(stackTraceElement.getClassName())) {
                int line = stackTraceElement.getLineNumber() - headerLineCount();
                List<String> lines = Splitter.on("\n").splitToList(source);
                // Frames outside the user text, such as in getThisClass or on the closing brace,
                // are skipped, and the search continues.
                if(line >= 1 && line <= lines.size()) {
                    String userLine = lines.get(line - 1);
                    return html + " in custom code line " + line + ": " + userLine;
                }
            }
        }

        return html;
    }

    /**
     * Example: java.lang.NullPointerException gives NullPointerException; a nested class keeps its
     * Outer$Inner form.
     */
    private static String simpleClassName(Class<?> c) {
        String s = c.getName();
        int dotIndex = s.lastIndexOf('.');
        if(dotIndex >= 0) {
            s = s.substring(dotIndex + 1);
        }
        return s;
    }


    /**
     * Only lines starting exactly with "import " are hoisted; an indented import stays in the
     * class body.
     */
    private static Class<?> compileSource(String source) throws DocumentOperationException {
        StringBuilder imports = new StringBuilder();
        StringBuilder restOfClass = new StringBuilder();

        List<String> sourceLines = StringUtilities.splitIntoLines(source);
        for (String line : sourceLines) {
            if(line.startsWith("import ")) {
                imports.append(line).append("\n");
            }
            else {
                restOfClass.append(line).append("\n");
            }
        }

        StringBuilder minimalClassSourceBuilder = new StringBuilder();
        // Order: package, user imports, importHeader, class declaration, getThisClass, remaining
        // user lines, closing brace. Everything before the user lines except the hoisted imports
        // is what headerLineCount measures.
        minimalClassSourceBuilder.append(packageDeclaration).append(imports);
        minimalClassSourceBuilder.append(importHeader).append(classDeclarationHeader).append(getThisClassTemplate).append(restOfClass);
        minimalClassSourceBuilder.append(classFooter);

        String minimalClassSource = minimalClassSourceBuilder.toString();

        String fullClassname = customCodeClassName + ".CustomCode";
        try {
            // Compile the class
            File tempDir = FileUtilities.createTempDir(false);
            File binDir = new File(tempDir, "bin");
            binDir.mkdirs();

            // The file name must match the public class CustomCode for javac to accept it.
            File srcFile = new File(tempDir, "CustomCode.java");
            FileUtilities.writeTextToFile(srcFile, minimalClassSource);

            JavaCompiler compiler = JdkTools.getJavaCompiler();

            // Fails before compiling when the compiler cannot see the Geneious API classes that
            // the import header names.
            checkGeneiousClasspath(compiler);

            StandardJavaFileManager fm =
                compiler.getStandardFileManager(null, null, null);
            // -d writes the class files to binDir, which becomes the class loader's root below.
            List<String> options = new ArrayList<String>();
            options.add("-d");
            options.add(binDir.getPath());
            if (SystemUtilities.isJava21OrLater()) {
                options.add("-Xlint:-options");    // Disable warnings about compiler options
            }

            Iterable<? extends JavaFileObject> inputFiles =
                fm.getJavaFileObjectsFromFiles(Collections.singletonList(srcFile));

            // Diagnostics are collected as text instead of printed, so they can be rewritten to
            // user line numbers.
            Writer out = new StringWriter();
            JavaCompiler.CompilationTask task = compiler.getTask(out, fm, null, options, null, inputFiles);
            boolean success = task.call();

            fm.close();

            if (!success) {
                String compilationErrors = formatCompilerErrors(srcFile, out.toString(), headerLineCount());
                throw new DocumentOperationException("Compilation Failed:\n"+ compilationErrors);
            }

            // A new URLClassLoader per compile means each compiled source yields its own
            // CustomCode class, even though all of them share the same name.
            URL[] urls = new URL[] { binDir.toURI().toURL() };
            URLClassLoader loader = new URLClassLoader(urls);

            // Load the compiled class
            return loader.loadClass(fullClassname);
        }
        catch (IOException ex) {
            throw new DocumentOperationException(ex);
        }
        catch (ClassNotFoundException e) {
            throw new DocumentOperationException("Expected to find class called "+fullClassname);
        }
    }

    /**
     * Counts the lines of the fixed text placed before the user code. This is the offset that
     * turns compiled line numbers back into user ones.
     */
    private static int headerLineCount() {
        String header = packageDeclaration + importHeader + classDeclarationHeader + getThisClassTemplate;
        return StringUtilities.splitIntoLines(header).size();
    }

    /**
     * The check is skipped entirely when GeneiousInfo disables it.
     */
    private static void checkGeneiousClasspath(JavaCompiler compiler) throws DocumentOperationException {
        if(GeneiousInfo.isClasspathCheckDisabled()) {
            return;
        }
        try {
            // Resolves Options through the compiler's own class loader without initialising it,
            // only to test that it is visible.
            Class.forName("com.nordedex.geneious.publicapi.plugin.Options", false, compiler.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            String error = "Can't find Geneious classes from Java Compiler";
            if(!GeneiousInfo.isClasspathCheckDisabled()) {
                error += ". If you are running from IntelliJ, try setting the dynamic.classpath property to false in .idea/workspace.xml and reload your project.";
            }
            // Under tests the failure is raised unchecked rather than as
            // DocumentOperationException.
            if(GeneiousInfo.isClasspathCheckDisabled() || TestGeneious.isRunningTest()) {
                throw new RuntimeException(error);
            }
            throw new DocumentOperationException(error);
        }
    }

    private static String formatCompilerErrors(File srcFile, String compilationErrors, int importLineCount) {
        String fileOut = srcFile.toString() + ":";

        String newOut = "Line ";
        int index = compilationErrors.indexOf(fileOut);
        while(index >= 0) {
            int numEnd = compilationErrors.indexOf(':', index + fileOut.length());
            if(numEnd > 0) {
                String lineOut = compilationErrors.substring(index + fileOut.length(), numEnd);
                int lineNumber = Integer.parseInt(lineOut) - importLineCount;
                compilationErrors = compilationErrors.substring(0, index) + newOut + lineNumber + compilationErrors.substring(numEnd);
            }
            // The search restarts from the beginning because the rewrite changed the string's
            // offsets.
            index = compilationErrors.indexOf(fileOut);
        }



        List<String> lines = StringUtilities.splitIntoLines(compilationErrors.replace(fileOut, newOut));

        StringBuilder toRetn = new StringBuilder();
        for (String line : lines) {
            // Lines warning that class files are newer than the compiler supports are left out of
            // the errors shown.
            if(line.contains("the highest major version supported by this compiler") || line.contains("It is recommended that the compiler be upgraded")) {
                continue;
            }
            toRetn.append(line).append("\n");
        }
        return toRetn.toString();
    }
}
