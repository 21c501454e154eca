/*
 * Offers Java code completion and documentation links for a Swing text area, using two resource
 * class lists together with reflection. ensureLoaded reads the lists once into the parallel
 * simpleNames and qualifiedNames fields, and both computeCompletions and javadocLinkAt call it
 * first; writeClassList produces those files from a classpath scan. For completion, the dotted
 * prefix before the caret is resolved segment by segment to a class, or to a variable's declared
 * type found by buildImportMap. Its members, or all known names, are filtered by camel-case
 * prefix; a single result or longest common prefix replaces the typed word, while several results
 * open a popup menu. For links, the dotted word around the caret is matched against the class list
 * and each class's supertypes until a declaring type yields a documentation URL.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.DocumentationUrls;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.google.common.reflect.ClassPath;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;

/**
 * @noinspection HardCodedStringLiteral
 */
public class JavaCodeCompletion {
    /**
     * Base used by buildJavadocUrl for classes whose qualified name starts with "java."; the page
     * path is appended directly, so the value must end with a slash.
     */
    public static final String javadocBaseUrl = "http://docs.oracle.com/javase/6/docs/api/";
    /**
     * Base used by buildJavadocUrl for classes in the first package prefix it tests; any other
     * package gets no link at all.
     */
    public static final String geneiousDocBaseUrl = DocumentationUrls.PublicApi.getBaseUrl();

    /**
     * Both lists stay null until ensureLoaded fills them, and index i of one always pairs with
     * index i of the other. Entries from geneiousClassesFile are read before javaClassesFile, so
     * when two classes share a simple name, the linear scans in expandSimpleName and
     * findMatchingMember meet the first file's entry first.
     */
    private static List<String> simpleNames;//lists are parallel: the simple name and the qualified name of each class
    private static List<String> qualifiedNames;

    /**
     * Each resource holds one line per class: the simple name, a single space, then the qualified
     * name, as written by writeClassList and parsed by readClassList.
     */
    static File javaClassesFile = FileUtilities.getResourceForClass(JavaCodeCompletion.class, "javaClassesForCodeCompletion.txt");
    static File geneiousClassesFile = FileUtilities.getResourceForClass(JavaCodeCompletion.class, "geneiousClassesForCodeCompletion.txt");

    /**
     * Protected counts as accessible here alongside public; package-private and private members
     * are excluded from completions and links.
     */
    private static boolean isAccessibleModifier(int modifiers) {
        return Modifier.isProtected(modifiers) || Modifier.isPublic(modifiers);
    }

    /**
     * The static flag must match exactly, so completing on a class name offers only static members
     * and completing on a variable offers only instance members.
     */
    private static boolean isAccessibleWithStatic(int modifiers, boolean isStatic) {
        return Modifier.isStatic(modifiers) == isStatic && isAccessibleModifier(modifiers);
    }

    /**
     * Yields false both for names Class.forName cannot find and for classes that are neither
     * public nor protected.
     */
    private static boolean isAccessibleClass(String className) {
        Class clazz = loadClass(className);
        return clazz != null && isAccessibleModifier(clazz.getModifiers());
    }

    /**
     * A missing class becomes null so that callers can treat an unknown name as unresolvable
     * instead of handling the checked exception.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    /**
     * For example, "java.util.Map" gives "Map"; a name without a dot comes back unchanged.
     */
    private static String simpleNameOf(String name) {
        int lastDot = name.lastIndexOf('.');
        return lastDot >= 0 ? name.substring(lastDot + 1) : name;
    }

    /**
     * Only undotted names are expanded, and the first qualified name with an equal simple part
     * wins. An unknown simple name or any dotted name is returned as given. qualifiedNames must
     * already be loaded.
     */
    private static String expandSimpleName(String name) {
        if (!name.contains(".")) {
            for (String qualified : qualifiedNames) {
                if (simpleNameOf(qualified).equals(name)) return qualified;
            }
        }
        return name;
    }

    /**
     * Returns null when the expanded name does not load or is neither public nor protected.
     */
    private static Class loadAccessibleClass(String name) {
        name = expandSimpleName(name);
        if (isAccessibleClass(name)) {
            return loadClass(name);
        }
        return null;
    }

    /**
     * Walks the class and then each superclass up to Object, collecting accessible method, field
     * and nested-class names; implemented interfaces are not visited. The set removes duplicates
     * from overloads and overrides, and the result is sorted.
     */
    private static List<String> collectMembers(Class clazz, boolean isStatic) {
        Set<String> names = new HashSet<String>();
        while (clazz != null) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (isAccessibleWithStatic(method.getModifiers(), isStatic)) names.add(method.getName());
            }
            for (Field field : clazz.getDeclaredFields()) {
                if (isAccessibleWithStatic(field.getModifiers(), isStatic)) names.add(field.getName());
            }
            for (Class inner : clazz.getDeclaredClasses()) {
                if (isAccessibleWithStatic(inner.getModifiers(), isStatic)) names.add(inner.getSimpleName());
            }
            clazz = clazz.getSuperclass();
        }
        ArrayList<String> result = new ArrayList<String>(names);
        Collections.sort(result);
        return result;
    }

    /**
     * The chain is the typed text split at dots, and its last element is the partial word, so only
     * the earlier segments are resolved. Example: with "ArrayList items;" in the code, the chain
     * ["items", "ad"] fails to load "items" as a class, finds items mapped to java.util.ArrayList,
     * and returns instance members. If no class can be resolved, every known simple name is
     * returned instead.
     */
    private static List<String> resolveChainMembers(List<String> chain, Map<String, String> imports) {
        if (chain.size() == 1) return simpleNames;
        Class current = null;
        boolean isStatic = true; //static members, unless the chain starts with a variable of a known type
        for (int i = 0; i < chain.size() - 1; i++) {
            String name = chain.get(i);
            if (current != null) {
                // Once a class is known, each later segment is taken as a nested class, e.g. Map
                // then Entry loads java.util.Map$Entry; a failed lookup resets current to null, so
                // the next segment starts over as a top-level name.
                current = loadAccessibleClass(current.getName() + "$" + name);
            } else {
                current = loadAccessibleClass(name);
                if (current == null && i == 0 && chain.size() == 2) { //use the declared type of a variable
                    String importedClass = imports.get(name);
                    if (importedClass != null) {
                        current = loadAccessibleClass(importedClass);
                        isStatic = false;
                    }
                }
            }
        }
        // Only the class reached after the last resolved segment decides the members; if the final
        // step failed, completion falls back to all names.
        if (current != null) {
            return collectMembers(current, isStatic);
        } else {//can't resolve, don't know
            return simpleNames;
        }
    }

    /**
     * Returns an empty list when nothing matches, one string to insert (a unique match or a longer
     * common prefix), or several strings for a menu.
     */
    private static List<String> computeCompletions(List<String> dottedPrefix, String code, int caret) {
        // ensureLoaded reports failure by returning true, so a failed class-list load yields no
        // completions.
        if (ensureLoaded()) return Collections.emptyList();
        List<String> result = new ArrayList<String>();

        //after "new" with nothing typed yet, suggest the declared type of the variable being assigned
        boolean emptyPrefix = dottedPrefix.size() == 1 && dottedPrefix.get(0).isEmpty() && (caret == code.length() || !isIdentifierChar(code.charAt(caret)));
        if (emptyPrefix) {
            // Tokens keep their dots. Example: "ArrayList items = new " before the caret tokenizes
            // to [ArrayList, items, new], so the map is looked up with "items".
            List<String> words = splitTokens(code.substring(0, caret));
            if (words.size() > 1 && words.get(words.size() - 1).equals("new")) {
                String jClass = buildImportMap(code).get(words.get(words.size() - 2));
                if (jClass != null) {
                    // Only the package is stripped, so a nested type keeps its outer class:
                    // "java.util.Map$Entry" becomes "Map$Entry" and then "Map.Entry" after the '$'
                    // replacement.
                    int lastDot = jClass.lastIndexOf('.');
                    if (lastDot >= 0) {
                        jClass = jClass.substring(lastDot + 1);
                    }
                    jClass = jClass.replace('$', '.');
                    return Collections.singletonList(jClass);
                }
            }
        }

        // The candidates form a set because the class-derived names and the identifiers found in
        // the text can overlap.
        Set<String> candidates = new HashSet<String>(resolveChainMembers(dottedPrefix, buildImportMap(code)));
        String lastWord = dottedPrefix.get(dottedPrefix.size() - 1);
        // A bare word may also complete to any identifier already in the text; the word being
        // typed is removed so it is not offered back to itself.
        if (dottedPrefix.size() == 1) {
            List<String> words = splitIdentifiers(code);
            words.remove(lastWord);
            candidates.addAll(words);
        }
        ArrayList<String> candidatesList = new ArrayList<String>(candidates);
        Collections.sort(candidatesList);
        // The filter is case-insensitive and accepts camel abbreviations, so "gN" keeps "getName".
        for (String candidate : candidatesList) {
            if (matchesCamelPrefix(candidate, lastWord)) result.add(candidate);
        }
        Collections.sort(result);

        // Example: typing "getN" with matches getName and getNames gives the common prefix
        // "getName", which is inserted alone. Pressing again with "getName" finds no longer common
        // prefix and returns both names for the menu.
        if (result.size() > 1) {
            //if there is more than one result then we insert the longest common prefix, if it is longer than what we already have
            int commonLength = Integer.MAX_VALUE;
            for (String s : result) commonLength = Math.min(commonLength, s.length());
            String candidate = result.get(0);
            // Only prefixes strictly longer than the typed word are tried, longest first, so the
            // first one shared by all results is the longest; if none exists, the whole list is
            // returned.
            for (int length = commonLength; length > lastWord.length(); length--) {
                boolean allMatch = true;
                for (String s : result) {
                    if (!s.substring(0, length).equals(candidate.substring(0, length))) {
                        allMatch = false;
                        break;
                    }
                }
                if (allMatch) {
                    candidate = candidate.substring(0, length);
                    return Collections.singletonList(candidate);
                }
            }
        }
        return result;
    }

    /**
     * Splits at every character that is not a letter, digit or underscore, so dots separate words.
     * A run that reaches the very end of the text is not added, because words are only closed by a
     * following separator.
     */
    private static List<String> splitIdentifiers(String code) {
        Set<String> result = new HashSet<String>();
        int last = 0;
        for(int c=0; c<code.length(); c++) {
            if(!isIdentifierChar(code.charAt(c))) {
                if(c > last) {
                    result.add(code.substring(last, c));
                }
                last = c + 1;
            }
        }
        ArrayList<String> arrayResult = new ArrayList<String>(result);
        Collections.sort(arrayResult);
        return arrayResult;
    }

    /**
     * Maps each word to the accessible class named by the word just before it, so "File f = ..."
     * records f as java.io.File. Dots stay inside words so that qualified or nested type names
     * survive. A later declaration of the same name overwrites an earlier one, and a word at the
     * very end of the text is never closed, so it is not recorded.
     */
    private static Map<String, String> buildImportMap(String code) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        int last = 0;
        String previousWord = "";
        for(int c=0; c<code.length(); c++) {
            char ch = code.charAt(c);
            if(!isIdentifierChar(ch) && ch != '.') {
                if(c > last) {
                    String word = code.substring(last, c);
                    if(!previousWord.isEmpty()) {
                        // The class name could have inner class names after the top level class
                        // name so we split them off and replace the '.'s with '$'
                        // e.g. Map.Entry -> java.util.Map$Entry
                        int dot = previousWord.indexOf('.');
                        String innerClass = "";
                        if(dot >= 0) {
                            innerClass = previousWord.substring(dot).replace('.', '$');
                            previousWord = previousWord.substring(0, dot);
                        }

                        // The outer part is expanded through the class list, and the '$' nested
                        // suffix is then appended, so "Map.Entry" checks "java.util.Map$Entry";
                        // unresolvable pairs such as a keyword followed by a name are dropped by
                        // the accessibility check.
                        String jClass = expandSimpleName(previousWord) + innerClass;
                        if (isAccessibleClass(jClass)) {
                            result.put(word, jClass);
                        }
                    }
                    previousWord = word;
                }
                last = c + 1;
                // The reset runs after the word before the separator has been recorded, so "File
                // f;" still maps f, but pairing never crosses an assignment, a statement end or a
                // parenthesis.
                if(ch == ';' || ch == '(' || ch == ')' || ch == '=') previousWord = "";
            }
        }
        return result;
    }

    /**
     * Unlike splitIdentifiers, this keeps dots inside tokens, preserves order and duplicates, and
     * includes the final run up to the end of the string.
     */
    private static List<String> splitTokens(String s) {
        int last = 0;
        List<String> result = new ArrayList<String>();
        int end = s.length();
        for(int c=0; c<end; c++) {
            char ch = s.charAt(c);
            if(!isIdentifierChar(ch) && ch != '.') {
                if(c > last) {
                    result.add(s.substring(last, c));
                }
                last = c + 1;
            }
        }
        if(end > last) {
            result.add(s.substring(last, end));
        }
        return result;
    }

    /**
     * Builds a class-list resource in the format readClassList expects. Guava's getTopLevelClasses
     * scans only the named package itself, not its subpackages, and only classes that
     * Class.forName can load and that are public or protected are written.
     */
    static void writeClassList(File codeCompletionTxtFile, List<String> rootPackages, Class<?> classLoadUsingClazz) throws IOException {
        StringBuilder result = new StringBuilder();
        ClassPath classpath = ClassPath.from(classLoadUsingClazz.getClassLoader());
        for(String rootPackage : rootPackages) {
            for(ClassPath.ClassInfo classInfo : classpath.getTopLevelClasses(rootPackage)) {
                if (isAccessibleClass(classInfo.getName())) {
                    result.append(classInfo.getSimpleName()).append(" ").append(classInfo.getName()).append("\n");
                }
            }
        }
        FileUtilities.writeTextToFile(codeCompletionTxtFile, result.toString());
    }

    /**
     * Appends to the existing lists, so they must already be created, and reading both files
     * concatenates them. Each line is split at its first space, and lines with no space or a
     * leading space are skipped.
     */
    static void readClassList(File classListFile) throws IOException {
        for(String line : (List<String>) (List) StringUtilities.splitIntoLines(FileUtilities.getTextFromFile(classListFile))) {
            int indexOfSpace = line.indexOf(' ');
            if(indexOfSpace > 0) {
                simpleNames.add(line.substring(0, indexOfSpace));
                qualifiedNames.add(line.substring(indexOfSpace + 1));
            }
        }
    }

    /**
     * Returns true only when loading fails. The lists are created before reading, so after an
     * IOException they stay non-null with whatever was read, and later calls return false without
     * retrying the load.
     */
    private static boolean ensureLoaded()  {
        if (simpleNames == null) {
            simpleNames = new ArrayList<String>();
            qualifiedNames = new ArrayList<String>();
            try {
                readClassList(geneiousClassesFile);
                readClassList(javaClassesFile);
            } catch (IOException e) {
                Dialogs.showMessageDialog("Can't load classes: " + e.getMessage());
                return true;
            }
        }
        return false;
    }

    /**
     * First accepts a case-insensitive plain prefix. Otherwise, each camel part of the prefix must
     * begin the candidate part at the same position. Example: "gNa" splits into [g, Na], which
     * matches getName's [get, Name] but not getNextArray's [get, Next, Array]. An empty prefix
     * matches everything.
     */
    private static boolean matchesCamelPrefix(String string, String camelPrefix) {
        if (string.toLowerCase().startsWith(camelPrefix.toLowerCase())) return true;

        List<String> camelParts = splitCamelCase(camelPrefix);
        List<String> candidateParts = splitCamelCase(string);
        if (camelParts.size() > candidateParts.size()) return false;
        for (int i = 0; i < camelParts.size(); i++) {
            String s1 = candidateParts.get(i);
            String s2 = camelParts.get(i);
            if (!s1.toLowerCase().startsWith(s2.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new part starts at every uppercase letter after the first character, so "HTMLParser" gives
     * [H, T, M, L, Parser]; an empty string gives an empty list.
     */
    private static List<String> splitCamelCase(String string) {
        List<String> result = new ArrayList<String>();
        int last = 0;
        for(int i = 1; i < string.length(); i++) {
            char ch = string.charAt(i);
            if (Character.isUpperCase(ch)) {
                result.add(string.substring(last, i));
                last = i;
            }
        }
        if (last < string.length()) result.add(string.substring(last));
        return result;
    }

    /**
     * Adds the dot so that javadocLinkAt can take in a whole qualified or member path when
     * scanning left from the caret.
     */
    private static boolean isNameChar(char ch) {
        return isIdentifierChar(ch) || ch == '.';
    }

    /**
     * ASCII only: '$' and non-ASCII letters count as separators everywhere in this class.
     */
    private static boolean isIdentifierChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
    }

    /**
     * The replaced range is the last prefix segment ending at the caret, so a single completion
     * overwrites just the partial word, even when it is identical to it.
     */
    public static void completeAtCaret(final JTextArea area) {
        int caretPos = area.getCaretPosition();
        String code = area.getText();
        List<String> dottedPrefix = extractDottedPrefix(caretPos, code);
        List<String> completions = computeCompletions(dottedPrefix, code, caretPos);
        final String prefix = dottedPrefix.get(dottedPrefix.size() - 1);
        int numCompletions = completions.size();
        if (numCompletions == 0) return; //no completions, do nothing
        if (numCompletions == 1) {
            area.replaceRange(completions.get(0), area.getCaretPosition() - prefix.length(), area.getCaretPosition());
        } else {
            showCompletionMenu(area, prefix, completions);
        }
    }

    /**
     * Same computation as completeAtCaret but with no text-area changes or menu, returning the raw
     * result list.
     */
    static List<String> completionsFor(String text, int caretPosition) {
        List<String> dottedPrefix = extractDottedPrefix(caretPosition, text);
        return computeCompletions(dottedPrefix, text, caretPosition);
    }

    /**
     * Scans backwards from the character before the caret and stops at the first character that is
     * neither an identifier character nor a dot. The result always has at least one element:
     * "map.Ent|" gives [map, Ent], "foo.|" gives [foo, ""], and a caret at 0 gives [""].
     */
    private static List<String> extractDottedPrefix(int caretPos, String code) {
        String word = "";
        caretPos--;
        List<String> result = new ArrayList<String>();
        while (caretPos >= 0) {
            char ch = code.charAt(caretPos);
            if (ch == '.') {//e.g. something.abc|
                result.add(word);
                word = "";
            } else if (isIdentifierChar(ch)) {//e.g. somethi|
                word = ch + word;
            } else break;//e.g. somet (abc)|
            caretPos--;
        }
        result.add(word);
        Collections.reverse(result);
        return result;
    }

    /**
     * Each item, when chosen, replaces the prefix ending at the caret position at that moment,
     * using the same range as a single completion.
     */
    private static void showCompletionMenu(final JTextArea area, final String prefix, List<String> completions) {
        JPopupMenu menu = new JScrollPopupMenu();
        JMenuItem firstMenuItem = null;
        for (final String completion : completions) {
            final JMenuItem menuItem = new JMenuItem(completion);
            if (firstMenuItem == null) firstMenuItem = menuItem;
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    area.replaceRange(completion, area.getCaretPosition() - prefix.length(), area.getCaretPosition());
                }
            });
            menu.add(menuItem);
        }
        final JMenuItem firstItem = firstMenuItem;
        // Selecting the first item is deferred to a later event so that it runs after menu.show
        // below has made the menu visible, letting the keyboard act on that item straight away.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[]{menu, firstItem});
            }
        });
        // If the caret position cannot be mapped to view coordinates, the menu opens at the text
        // area's top-left corner.
        int x = 0, y = 0;
        try {
            Rectangle rectangle = area.modelToView(area.getCaretPosition());
            x = rectangle.x;
            y = rectangle.y;
        } catch (BadLocationException e1) { }
        menu.show(area, x, y);

        //remove the root pane's escape key binding while the popup is showing, restoring it when the popup closes
        final InputMap inputMap = area.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // The binding is removed and restored only when one exists; the listener puts it back as
        // the popup hides, whether an item was chosen or the popup was dismissed.
        final Object savedAction = inputMap.get(keyStroke);
        if (savedAction != null) {
            inputMap.remove(keyStroke);
            menu.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    inputMap.put(keyStroke, savedAction);
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                }
            });
        }
    }

    /**
     * Does nothing when no link can be built for the word at the caret.
     */
    public static void openUrlAtCaret(final JTextArea area) {
        final String url = javadocLinkAt(area.getText(), area.getCaretPosition());
        if (url != null) {
            try {
                SystemUtilities.openUrl(new URL(url));
            } catch (MalformedURLException e1) {
                Dialogs.showMessageDialog("Invalid URL :" + url + " (" + e1.getMessage());
            }
        }
    }

    /**
     * Example: with "File f;" in the code and the caret in "f.getName", the word is "f.getName".
     * "f" is not a known class, so the import map turns it into "File", which is then looked up
     * with member "getName". The word is split at its first dot, so "Map.Entry.getKey" gives class
     * "Map" and member path "Entry.getKey".
     */
    public static String javadocLinkAt(String code, int caretPos) {
        ensureLoaded();
        // A caret at the end of the text is moved onto the last character so that indexing stays
        // within bounds.
        if(caretPos >= code.length()) caretPos--;
        int last = caretPos;
        while(last < code.length() && isIdentifierChar(code.charAt(last))) last++;
        int first = caretPos;
        // When the caret sits just after a word, on a separator, one step back lands on the word's
        // last character; the right edge still stops at the caret, since it extends only over
        // identifier characters.
        if(first > 0 && !isIdentifierChar(code.charAt(first)))
            first--;
        while(first >= 0 && isNameChar(code.charAt(first))) first--;
        first++;
        String word = code.substring(first, last);
        if(word.isEmpty()) return null;


        int indexOfDot = word.indexOf('.');
        String topLevelClass = word;
        String member = "";
        if(indexOfDot >= 0) {
            topLevelClass = word.substring(0, indexOfDot);
            member = word.substring(indexOfDot + 1);
        }

        String clazz = findMatchingMember(topLevelClass, member);
        if(clazz != null) return clazz;
        String importedClass = buildImportMap(code).get(topLevelClass);
        if(importedClass != null) {
            importedClass = simpleNameOf(importedClass);
            return findMatchingMember(importedClass, member);
        }
        return null;
    }

    /**
     * Several qualified names can share a simple name, and each is tried in list order. For each
     * one, the class and then its supertypes are tried until one declares the member, so an
     * inherited member links to the first type in that order that declares it.
     */
    private static String findMatchingMember(String topLevelClass, String pathAfter) {
        for(String fullName : qualifiedNames) {
            if(simpleNameOf(fullName).equals(topLevelClass)) {
                List<String> classes = new ArrayList<String>();
                addTypeHierarchy(classes, fullName);
                for(String possibleClass : classes) {
                    String result = resolveMember(pathAfter, possibleClass);
                    if(result != null) return result;
                }
            }
        }
        return null;
    }

    /**
     * Adds types in preorder: the class, each interface recursively, then the superclass chain. An
     * interface reachable by two paths appears twice. className must be loadable, since the loaded
     * class is used without a null check.
     */
    private static void addTypeHierarchy(List<String> classes, String className) {
        classes.add(className);
        Class clazz = loadClass(className);
        for(Class superInterface : clazz.getInterfaces()) {
            addTypeHierarchy(classes, superInterface.getName());
        }
        Class superClass = clazz.getSuperclass();
        if(superClass != null) addTypeHierarchy(classes, superClass.getName());
    }

    /**
     * Example: "Entry.getKey" on java.util.Map first checks that java.util.Map$Entry loads, then
     * continues with class "java.util.Map.Entry" and member "getKey". If an inner path does not
     * load, no link is made for this class.
     */
    private static String resolveMember(String pathAfter, String topLevelClass) {
        String fullClassName = topLevelClass;
        int lastDot = pathAfter.lastIndexOf('.');
        //first qualify any inner classes named in the path before the member
        if(lastDot > 0) {
            String innerClass = "." + pathAfter.substring(0, lastDot);
            //if the inner class path doesn't resolve we refuse to resolve it
            if(loadClass(fullClassName + innerClass.replace('.', '$')) == null) return null;
            fullClassName += innerClass;
            pathAfter = pathAfter.substring(lastDot + 1);
        }
        // When the last segment is itself a nested class, the link goes to that class's page with
        // no member anchor.
        if(pathAfter.length() > 0 && loadClass(fullClassName + "$" + pathAfter.replace('.', '$')) != null) {//then the member is also an inner class
            fullClassName += "." + pathAfter;
            pathAfter = "";
        }
        return buildJavadocUrl(topLevelClass, fullClassName, pathAfter);
    }

    /**
     * Looks only at members declared directly on clazz, which is why findMatchingMember walks
     * supertypes. For an overloaded method, the first match in getDeclaredMethods order is used.
     * Anchor form: "renameTo(java.io.File)", with arrays written by simple name such as
     * "String[]". A field gives just its name, and no match gives "".
     */
    private static String memberSignature(Class clazz, String methodOrFieldName) {
        for(Method method : clazz.getDeclaredMethods()) {
            if(isAccessibleModifier(method.getModifiers()) && method.getName().equals(methodOrFieldName)) {
                StringBuilder result = new StringBuilder(methodOrFieldName).append("(");
                boolean firstParameter = true;
                for(Class<?> paramType : method.getParameterTypes()) {
                    if(!firstParameter) result.append(", ");
                    if(paramType.isArray()) {
                        result.append(paramType.getSimpleName().replace('$', '.'));
                    } else {
                        result.append(paramType.getName().replace('$', '.'));
                    }
                    firstParameter = false;
                }
                result.append(")");
                return result.toString();
            }
        }
        for(Field field : clazz.getDeclaredFields()) {
            if(isAccessibleModifier(field.getModifiers()) && field.getName().equals(methodOrFieldName)) return methodOrFieldName;
        }
        return "";
    }

    /**
     * fullClassName must start with topLevelClass, since the nested part is cut off by length. A
     * URL is returned only for the two package prefixes tested below, and only when any requested
     * member is found.
     */
    private static String buildJavadocUrl(String topLevelClass, String fullClassName, String member) {
        String baseUrl;
        if(!fullClassName.startsWith(topLevelClass)) {
            throw new IllegalStateException("topLevelClass=" + topLevelClass + " fullClassName=" + fullClassName);
        }
        if(fullClassName.startsWith("com.nordedex")) {
            baseUrl = geneiousDocBaseUrl;
        } else if(fullClassName.startsWith("java.")) {
            baseUrl = javadocBaseUrl;
        } else {
            return null;
        }


        // Example: top-level "java.util.Map" and full "java.util.Map.Entry" give classAfter
        // ".Entry" and the page "java/util/Map.Entry.html". The class is reloaded as
        // "java.util.Map$Entry" to build the anchor, e.g. "#getKey()".
        String classAfter = fullClassName.substring(topLevelClass.length());
        String result = baseUrl + topLevelClass.replace('.', '/') + classAfter + ".html";
        if(!member.isEmpty()) {
            String anchor = memberSignature(loadClass(topLevelClass + classAfter.replace('.', '$')), member);
            // A member that this exact class does not declare yields null, which lets
            // findMatchingMember go on to the next supertype.
            if(anchor.isEmpty()) {
                return null;
            }
            result += "#" + anchor;

        }
        return result;
    }
}
