/*
 * Provides identifier completion and documentation lookup for a code text area. Class names come
 * from two resource lists of "simple full" pairs, loaded once into the static simpleNames and
 * fullNames lists by ensureLoaded, which completions and findUrlAt both call first. autoComplete
 * takes the dotted name before the caret and completes it, either from class names and words in
 * the text or, after a dot, from members found by reflection on the resolved class. It then
 * inserts a single result directly or offers several in a popup menu. openDocumentationUrl maps
 * the dotted name under the caret to a class and member, searches that class's supertypes for the
 * declaring type, and builds a documentation link; buildTypeMap supplies local variable types to
 * both paths.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.GeneiousInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GMenuItem;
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
import java.util.Comparator;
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

public class CodeCompletion {
    public static final String JAVA_DOC_URL = "https://docs.oracle.com/javase/8/docs/api/";
    /**
     * Link base that buildUrl uses for the first package prefix it checks; java. classes use
     * JAVA_DOC_URL instead.
     */
    public static final String baseUrl = GeneiousInfo.Documentation.apiBaseUrl();
    /**
     * Null until ensureLoaded runs; loadClassList fills both lists together, so index i of each
     * describes the same class.
     */
    private static List<String> simpleNames;    // e.g. "Logger"
    private static List<String> fullNames;      // e.g. "org.slf4j.Logger"
    /**
     * Resource files read by loadClassList, in the format writeClassList produces.
     */
    static File javaClassesFile = FileUtilities.getResourceForClass(CodeCompletion.class, "javaClassesForCodeCompletion.txt");
    static File geneiousClassesFile = FileUtilities.getResourceForClass(CodeCompletion.class, "geneiousClassesForCodeCompletion.txt");

    /**
     * Protected counts as accessible as well as public; package-private and private members are
     * excluded.
     */
    private static boolean isAccessible(int modifiers) {
        return Modifier.isProtected(modifiers) || Modifier.isPublic(modifiers);
    }

    private static boolean matchesStaticAndAccess(int modifiers, boolean wantStatic) {
        return Modifier.isStatic(modifiers) == wantStatic && isAccessible(modifiers);
    }

    /**
     * Returns false for names that cannot be loaded as well as for classes that are neither public
     * nor protected.
     */
    private static boolean isPublicClass(String name) {
        Class cls = loadClass(name);
        return cls != null && isAccessible(cls.getModifiers());
    }

    /**
     * Class.forName also initialises the class; a missing class gives null instead of an
     * exception.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Only the last dot splits, so "java.util.Map$Entry" gives "Map$Entry".
     */
    private static String simpleName(String fullName) {
        int dot = fullName.lastIndexOf('.');
        return dot >= 0 ? fullName.substring(dot + 1) : fullName;
    }

    /**
     * Resolves a simple class name to its fully qualified name using {@link #fullNames}.
     * If the name already contains dots, or no match is found, returns the name unchanged.
     */
    private static String resolveSimpleName(String name) {
        // Linear scan in list order, so when two listed classes share a simple name, the one from
        // the file ensureLoaded reads first wins.
        if (!name.contains(".")) {
            for (String fullName : fullNames) {
                if (simpleName(fullName).equals(name)) {
                    return fullName;
                }
            }
        }
        return name;
    }

    /**
     * Resolves a class name that may be simple or fully qualified to a Class object.
     * If the name is not already fully qualified, resolves it using {@link #fullNames}.
     */
    private static Class resolveClass(String name) {
        // Null when the resolved name does not load or is neither public nor protected.
        String resolved = resolveSimpleName(name);
        return isPublicClass(resolved) ? loadClass(resolved) : null;
    }

    /**
     * Collects the methods, fields and nested classes matching staticsOnly from cls and each
     * superclass up to the root. Collecting by name makes overloads appear once, and the result is
     * sorted. Members declared only in implemented interfaces are not walked.
     */
    private static List<String> listMembers(Class cls, boolean staticsOnly) {
        Set<String> members = new HashSet<String>();
        while (cls != null) {
            for (Method method : cls.getDeclaredMethods()) {
                if (matchesStaticAndAccess(method.getModifiers(), staticsOnly)) {
                    members.add(method.getName());
                }
            }
            for (Field field : cls.getDeclaredFields()) {
                if (matchesStaticAndAccess(field.getModifiers(), staticsOnly)) {
                    members.add(field.getName());
                }
            }
            for (Class nested : cls.getDeclaredClasses()) {
                if (matchesStaticAndAccess(nested.getModifiers(), staticsOnly)) {
                    members.add(nested.getSimpleName());
                }
            }
            cls = cls.getSuperclass();
        }
        List<String> result = new ArrayList<String>(members);
        Collections.sort(result);
        return result;
    }

    /**
     * Returns candidates for the last segment of path. A single segment gets all simple class
     * names. Otherwise the segments before the last are resolved left to right, the first as a
     * class and each later one as a nested class of the previous one, and its static members are
     * listed. If resolution ends with no class, the simple class names are returned.
     */
    private static List<String> membersOfPath(List<String> path, Map<String, String> typeMap) {
        if (path.size() == 1) {
            return simpleNames;
        }
        Class cls = null;
        boolean staticOnly = true;
        for (int i = 0; i < path.size() - 1; i++) {
            String segment = path.get(i);
            if (cls != null) {
                // For example, path ["Map", "Entry", ""] loads java.util.Map$Entry, if the class
                // list holds java.util.Map.
                cls = resolveClass(cls.getName() + "$" + segment);  // nested class
            } else {
                cls = resolveClass(segment);
                // Try as a local variable type
                if (cls == null && i == 0 && path.size() == 2) {
                    // Applies only to exactly two segments, e.g. "doc.ge" where doc was declared
                    // with a listed type in the text.
                    String fullName = typeMap.get(segment);
                    if (fullName != null) {
                        cls = resolveClass(fullName);
                        // A variable yields instance members, whereas a class name yields statics.
                        staticOnly = false;
                    }
                }
            }
        }
        if (cls != null) {
            return listMembers(cls, staticOnly);
        }
        return simpleNames;
    }

    /**
     * ASCII only: letters, digits and underscore; '$' and non-ASCII letters end an identifier.
     */
    private static boolean isIdentifierChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == '_');
    }

    private static boolean isDotOrIdentifierChar(char c) {
        return isIdentifierChar(c) || c == '.';
    }

    /**
     * Builds a scrollable popup with one item per completion; picking an item replaces the
     * prefix.length() characters before the caret. The first item is preselected, and the root
     * pane's Escape binding is removed while the popup is open, then put back when it hides.
     */
    private static void showPopup(final JTextArea area, final String prefix, final List<String> completions) {
        final JPopupMenu menu = new JScrollPopupMenu();
        GMenuItem selectMe = null;
        for (final String completion : completions) {
            JMenuItem replacementMenuItem = new GMenuItem(completion);
            if(selectMe == null) {
                selectMe = (GMenuItem)replacementMenuItem;
            }
            replacementMenuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Uses the caret position at the moment the item is picked, not when the popup
                    // was opened.
                    area.replaceRange(completion, area.getCaretPosition() - prefix.length(), area.getCaretPosition());
                }
            });
            menu.add(replacementMenuItem);
        }

        final GMenuItem selectMe2 = selectMe;
        // Deferred so the selection is set after menu.show below has made the menu visible.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[]{menu, selectMe2});
            }
        });

        // If the caret cannot be mapped to view coordinates, the popup opens at the area's
        // top-left corner.
        int x = 0, y = 0;
        try {
            Rectangle rect = area.modelToView(area.getCaretPosition());
            x = rect.x;
            y = rect.y;
        } catch (BadLocationException ex) {
            // ignore
        }
        menu.show(area, x, y);
        final InputMap inputMap = area.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Only an existing binding is removed and later restored.
        final Object escape = inputMap.get(key);
        if (escape != null) {
            inputMap.remove(key);
            menu.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    inputMap.put(key, escape);
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                }
            });
        }
    }

    /**
     * Extracts the qualified name preceding the caret position, e.g. for "document.outputElements.ad" this returns
     * ["document", "outputElements", "ad"].
     */
    private static List<String> extractQualifiedName(final int caretPos, final String text) {
        // Walks backwards from the character before the caret, prepending identifier characters
        // and splitting on dots; any other character stops the scan. For example, "x = foo.ba|"
        // gives ["foo", "ba"]. A caret right after a dot gives an empty last element, and a caret
        // after a space gives [""].
        String name = "";
        int p = caretPos - 1;
        List<String> result = new ArrayList<String>();
        while (p >= 0) {
            char c = text.charAt(p);
            if (c == '.') {
                result.add(name);
                name = "";
                p--;
            } else if (isIdentifierChar(c)) {
                name = c + name;
                p--;
            } else {
                break;
            }
        }
        result.add(name);
        Collections.reverse(result);
        return result;
    }

    /**
     * Splits a string into runs of identifier characters and dots, returning non-empty tokens.
     */
    private static List<String> splitIdentifiers(String text) {
        // Dots stay inside tokens, e.g. "a = b.c(new " gives ["a", "b.c", "new"].
        int p = 0;
        List<String> result = new ArrayList<String>();
        int textLen = text.length();
        for (int i = 0; i < textLen; i++) {
            char c = text.charAt(i);
            if (!isIdentifierChar(c) && c != '.') {
                if (i > p) {
                    result.add(text.substring(p, i));
                }
                p = i + 1;
            }
        }
        if (textLen > p) {
            result.add(text.substring(p, textLen));
        }
        return result;
    }

    /**
     * Looks through the text for declarations of the form "TypeName varName" and returns a map
     * from variable name to the resolved class name (nested classes separated by '$').
     * Only type names that resolve to accessible classes are included.
     */
    private static Map<String, String> buildTypeMap(String text) {
        // Each run of identifier and dot characters is a word, and a word following another word
        // is taken as a variable whose type is the previous word. For "Map.Entry e", "Map"
        // resolves to java.util.Map and ".Entry" becomes "$Entry", giving e ->
        // java.util.Map$Entry. Pairs whose type does not resolve, such as "new Foo" or "return x",
        // are dropped, and a later declaration of the same name replaces the earlier type.
        Map<String, String> typeMap = new LinkedHashMap<String, String>();
        int start = 0;
        String previous = "";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!isIdentifierChar(c) && c != '.') {
                if (i > start) {
                    String word = text.substring(start, i);
                    if (!previous.isEmpty()) {
                        int dotIndex = previous.indexOf('.');
                        String innerPart = "";
                        if (dotIndex >= 0) {
                            innerPart = previous.substring(dotIndex).replace('.', '$');
                            previous = previous.substring(0, dotIndex);
                        }
                        String className = resolveSimpleName(previous) + innerPart;
                        if (isPublicClass(className)) {
                            typeMap.put(word, className);
                        }
                    }
                    previous = word;
                }
                start = i + 1;
                // The reset comes after the word has been handled, so the word before ';', '(',
                // ')' or '=' still pairs with its predecessor, but the next word starts fresh.
                if (c == ';' || c == '(' || c == ')' || c == '=') {
                    previous = "";
                }
            }
        }
        return typeMap;
    }

    private static List<String> completions(List<String> qualifiedName, final String text, final int caretPos) {
        // ensureLoaded returns true only when reading a class list failed; no completions are
        // offered then.
        if(ensureLoaded())
            return Collections.emptyList();

        List<String> completionResult = new ArrayList<String>();
        Map<String,String> typeMap = buildTypeMap(text);

        // Special case: the caret is not inside a word and the last token before it is "new". If
        // the token before "new" is a typed variable, its type's simple name is the only
        // completion. For example, "Map.Entry e = new |" gives tokens [Map.Entry, e, new], and e
        // maps to java.util.Map$Entry, so the completion is "Map.Entry".
        if(qualifiedName.size() == 1 && qualifiedName.get(0).isEmpty() && (caretPos == text.length() || !isIdentifierChar(text.charAt(caretPos)))) {
            List<String> lineTokens = splitIdentifiers(text.substring(0, caretPos));
            if(lineTokens.size() > 1 && lineTokens.get(lineTokens.size() - 1).equals("new")) {
                String fullName = typeMap.get(lineTokens.get(lineTokens.size()-2));
                if (fullName != null) {
                    int dot = fullName.lastIndexOf('.');
                    String simpleName = dot >= 0 ? fullName.substring(dot + 1) : fullName;
                    return Collections.singletonList(simpleName.replace('$', '.'));
                }
            }
        }
        // For a bare name, words already in the text are added to the class names, excluding the
        // typed fragment itself from those words.
        List<String> members = membersOfPath(qualifiedName, typeMap);
        Set<String> alreadyResolved = new HashSet<String>(members);
        String currentName = qualifiedName.get(qualifiedName.size() - 1);
        if (qualifiedName.size() == 1) {
            List<String> words = splitWords(text);
            words.remove(currentName);
            alreadyResolved.addAll(words);
        }

        List<String> potentials = new ArrayList<String>(alreadyResolved);
        Collections.sort(potentials);
        for (String potential : potentials) {
            // Matches by prefix or by camel-case humps, so "gNa" matches "getName".
            if (matchesCamelCase(potential, currentName)) {
                completionResult.add(potential);
            }
        }
        Collections.sort(completionResult);
        // With several matches, the longest prefix that all of them share is returned alone if it
        // is longer than the fragment, so autoComplete extends the text instead of opening a
        // popup. For example, "get" with getName and getNode yields "getN". Otherwise all matches
        // are returned.
        if (completionResult.size() > 1) {
            int minLen = Integer.MAX_VALUE;
            for (String completion : completionResult) {
                minLen = Math.min(minLen, completion.length());
            }
            // The first match in sorted order is the reference; which one is used does not matter,
            // since a prefix is accepted only if every match shares it.
            String shortest = completionResult.get(0);
            for (int len = minLen; len > currentName.length(); len--) {
                boolean allMatch = true;
                for (String completion : completionResult) {
                    if (!completion.substring(0, len).equals(shortest.substring(0, len))) {
                        allMatch = false;
                        break;
                    }
                }
                if (allMatch) {
                    return Collections.singletonList(shortest.substring(0, len));
                }
            }
        }
        return completionResult;
    }

    /**
     * Unlike splitIdentifiers, dots also separate words, so "a.b" yields "a" and "b". Duplicates
     * collapse and the result is sorted.
     */
    private static List<String> splitWords(String text) {
        Set<String> words = new HashSet<String>();
        int p = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!isIdentifierChar(c)) {
                if (i > p) {
                    words.add(text.substring(p, i));
                }
                p = i + 1;
            }
        }
        List<String> result = new ArrayList<String>(words);
        Collections.sort(result);
        return result;
    }

    /**
     * Ignores case. If the fragment is not a prefix of the name, each hump of the fragment must
     * prefix the hump at the same position in the name, and the name may have extra humps. An
     * empty fragment matches every name.
     */
    private static boolean matchesCamelCase(String name, String currentName) {
        if (name.toLowerCase().startsWith(currentName.toLowerCase())) return true;
        List<String> currentNameBits = splitCamelCase(currentName);
        List<String> nameBits = splitCamelCase(name);
        if (currentNameBits.size() > nameBits.size()) return false;
        for (int i = 0; i < currentNameBits.size(); i++) {
            if (!nameBits.get(i).toLowerCase().startsWith(currentNameBits.get(i).toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits before each uppercase letter after the first character: "getFooBar" gives ["get",
     * "Foo", "Bar"], "URL" gives ["U", "R", "L"], and "" gives an empty list.
     */
    private static List<String> splitCamelCase(String currentName) {
        List<String> result = new ArrayList<String>();
        int p = 0;
        for (int i = 1; i < currentName.length(); i++) {
            char c = currentName.charAt(i);
            if (Character.isUpperCase(c)) {
                result.add(currentName.substring(p, i));
                p = i;
            }
        }
        if (p < currentName.length()) {
            result.add(currentName.substring(p));
        }
        return result;
    }

    /**
     * Completes the fragment before the caret: one result replaces it directly, several open a
     * popup, and none leaves the text unchanged.
     */
    public static void autoComplete(final JTextArea area) {
        int caretPos = area.getCaretPosition();
        String text = area.getText();
        List<String> qualifiedName = extractQualifiedName(caretPos, text);
        List<String> completions = completions(qualifiedName, text, caretPos);
        String currentName = qualifiedName.get(qualifiedName.size() - 1);
        if (completions.isEmpty()) {
            return;
        } else if (completions.size() == 1) {
            // The fragment's length sets how much is replaced, e.g. "getN" in "doc.getN" becomes
            // "getName".
            area.replaceRange(completions.get(0), area.getCaretPosition() - currentName.length(), area.getCaretPosition());
        } else {
            showPopup(area, currentName, completions);
        }
    }

    /**
     * Same computation as autoComplete, but it changes no component and returns the list
     * autoComplete would act on.
     */
    static List<String> getCompletions(String text, int caretPos) {
        List<String> qualifiedName = extractQualifiedName(caretPos, text);
        List<String> completions = completions(qualifiedName, text, caretPos);
        return completions;
    }

    /**
     * Writes a "SimpleName full.Name" line for each top-level class in each package that is public
     * or protected and whose name does not end in "Test". Classes are found through clazz's class
     * loader and sorted by full name within each package; loadClassList reads this format back.
     */
    static void writeClassList(File file, List<String> packages, Class clazz) throws IOException {
        StringBuilder allClasses = new StringBuilder();
        ClassPath classPath = ClassPath.from(clazz.getClassLoader());
        for (String pkg : packages) {
            List<ClassPath.ClassInfo> classes = new ArrayList<ClassPath.ClassInfo>(classPath.getTopLevelClasses(pkg));
            classes.sort(Comparator.comparing(ClassPath.ClassInfo::getName));
            for (ClassPath.ClassInfo clazz1 : classes) {
                if(!isPublicClass(clazz1.getName())) continue;
                if(clazz1.getName().endsWith("Test")) continue;
                allClasses.append(clazz1.getSimpleName()).append(" ").append(clazz1.getName()).append("\n");
            }
        }
        FileUtilities.writeTextToFile(file, allClasses.toString());
    }

    /**
     * Loads a list of class names from a file. The file should have one class name per line, with the simple name and the full name
     * separated by a space.
     * @param file The file to load classes from.
     * @throws IOException
     */
    static void loadClassList(File file) throws IOException {
        String text = FileUtilities.getTextFromFile(file);
        List<String> lines = StringUtilities.splitIntoLines(text);
        for (String line : lines) {
            // Lines with no space, or starting with one, are skipped; everything after the first
            // space is the full name.
            int space = line.indexOf(' ');
            if(space <= 0) continue;
            simpleNames.add(line.substring(0, space));
            fullNames.add(line.substring(space+1));
        }
    }

    /**
     * Lazily fills the class lists on first use and returns true only on the call where reading a
     * list file fails. The lists are allocated before reading, so later calls return false.
     */
    private static boolean ensureLoaded() {
        if(simpleNames == null) {
            simpleNames = new ArrayList<String>();
            fullNames = new ArrayList<String>();
            try {
                loadClassList(geneiousClassesFile);
                loadClassList(javaClassesFile);
            } catch (IOException e) {
                Dialogs.showMessageDialog("Can't load classes: " + e.getMessage());
                return true;
            }
        }
        return false;
    }

    public static void openDocumentationUrl(JTextArea area) {
        String url = findUrlAt(area.getText(), area.getCaretPosition());
        if(url != null) {
            try {
                SystemUtilities.openUrl(new URL(url));
            } catch (MalformedURLException e) {
                Dialogs.showMessageDialog("Invalid URL :" + url + " (" + e.getMessage());
            }
        }
    }

    /**
     * Finds the dotted name around index: p runs forward to the end of the current identifier, and
     * q runs back over identifiers and dots. The part before the first dot is tried as a class,
     * then as a variable typed in the text, and the rest is the member. For example, "Map.Entry"
     * gives class "Map" and member "Entry". Returns null when nothing resolves.
     */
    public static String findUrlAt(String fullText, int index) {
        ensureLoaded();

        // A caret at the very end is moved onto the last character, so charAt stays in range.
        if(index >= fullText.length()) {
            index--;
        }
        int p = index;
        int q = index;
        while (p < fullText.length() && isIdentifierChar(fullText.charAt(p))) {
            p++;
        }
        // An index on a separator right after a name, e.g. on '(' in "foo(", steps back onto
        // "foo".
        if (q > 0 && !isIdentifierChar(fullText.charAt(q))) {
            q--;
        }
        while (q >= 0 && isDotOrIdentifierChar(fullText.charAt(q))) {
            q--;
        }
        q++;
        String currentName = fullText.substring(q, p);
        if(!currentName.isEmpty()) {
            int dot = currentName.indexOf('.');
            String className = currentName;
            String member = "";
            if(dot >= 0) {
                className = currentName.substring(0, dot);
                member = currentName.substring(dot+1);
            }
            String url = findInheritedUrl(className, member);
            if(url != null) {
                return url;
            }
            Map<String, String> typeMap = buildTypeMap(fullText);
            String result = typeMap.get(className);
            if(result != null) {
                // The variable's declared type is looked up again by its simple name in the class
                // list.
                return findInheritedUrl(simpleName(result), member);
            }
        }
        return null;
    }

    /**
     * Finds the complete URL for a given class name and member. This is a little more
     * complicated than just using the class name because if a member is required we need to
     * find the correct super class or interface that actually contains the member.
     * @param className The simple name of the class or interface that we want to find the URL for.
     * @param member The member (method or field) to find. If empty, just the class itself is found.
     * @return The URL of the member, or null if it cannot be found.
     */
    private static String findInheritedUrl(String className, String member) {
        // Each listed class with this simple name is tried in list order, and for each, its
        // supertypes in collectSupertypes order; the first one yielding a URL wins.
        for (String fullName : fullNames) {
            if (simpleName(fullName).equals(className)) {
                List<String> supers = new ArrayList<String>();
                collectSupertypes(supers, fullName);
                for (String themClass : supers) {
                    String url = resolveMemberPath(member, themClass);
                    if (url != null) {
                        return url;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first: the type itself, then each interface with its supertypes, then the superclass
     * with its supertypes; a type reachable by two routes appears twice.
     */
    private static void collectSupertypes(List<String> results, String fullName) {
        results.add(fullName);
        Class clazz = loadClass(fullName);
        for (Class superInterface : clazz.getInterfaces()) {
            collectSupertypes(results, superInterface.getName());
        }
        if(clazz.getSuperclass() != null) {
            collectSupertypes(results, clazz.getSuperclass().getName());
        }
    }

    /**
     * A dotted memberPath names a nested class first: "Entry.getKey" on java.util.Map requires
     * java.util.Map$Entry to load, then looks up getKey there; if the nested class is missing, the
     * result is null. A memberPath that itself names a nested class, e.g. "Entry" on
     * java.util.Map, targets java.util.Map.Entry with no member.
     */
    private static String resolveMemberPath(String memberPath, String themClass) {
        String fullName = themClass;
        int nesters = memberPath.lastIndexOf('.');
        if (nesters > 0) {
            String innerClass = "." + memberPath.substring(0, nesters);
            if (loadClass(fullName + innerClass.replace('.', '$')) != null) {
                fullName += innerClass;
                memberPath = memberPath.substring(nesters + 1);
            } else {
                return null;
            }
        }
        if (memberPath.length() > 0 && loadClass(fullName + "$" + memberPath.replace('.', '$')) != null) {
            fullName += "." + memberPath;
            memberPath = "";
        }
        return buildUrl(themClass, fullName, memberPath);
    }

    /**
     * Builds the text buildUrl appends after '#': the name and parameter types in parentheses,
     * e.g. "put(java.lang.Object, java.lang.Object)". Non-array types use full names with '$'
     * shown as '.', and arrays use simple names like "int[]". Only members declared directly in
     * clazz are checked, and the first accessible method named member wins. A matching field gives
     * just its name, and no match gives "".
     */
    private static String memberSignature(Class clazz, String member) {
        for (Method method : clazz.getDeclaredMethods()) {
            if(!isAccessible(method.getModifiers())) continue;
            if(method.getName().equals(member)) {
                StringBuilder sig = new StringBuilder(member + "(");
                boolean first = true;
                for (Class parameterType : method.getParameterTypes()) {
                    if(!first) sig.append(", ");
                    String name;
                    if(parameterType.isArray()) {
                        name = parameterType.getSimpleName().replace('$', '.');
                    } else {
                        name = parameterType.getName().replace('$', '.');
                    }
                    sig.append(name);
                    first = false;
                }
                sig.append(")");
                return sig.toString();
            }
        }
        for (Field field : clazz.getDeclaredFields()) {
            if (!isAccessible(field.getModifiers())) continue;
            if(field.getName().equals(member)) {
                return member;
            }
        }
        return "";
    }

    /**
     * Non-java classes use baseUrl only if they start with the first prefix checked, and any other
     * name gives null. fullClassName must start with topLevelClass, otherwise
     * IllegalStateException. The package path uses slashes, and the nested part keeps its dots,
     * e.g. java.util.Map with java.util.Map.Entry ends in "java/util/Map.Entry.html". A requested
     * member with no signature found gives null.
     */
    private static String buildUrl(String topLevelClass, String fullClassName, String member) {
        if(!fullClassName.startsWith(topLevelClass)) throw new IllegalStateException("topLevelClass=" + topLevelClass + " fullClassName=" + fullClassName);
        String baseUrl;
        if(fullClassName.startsWith("com.nordedex")) {
            baseUrl = CodeCompletion.baseUrl;
        } else if(fullClassName.startsWith("java.")) {
            baseUrl = JAVA_DOC_URL;
        } else {
            return null;
        }
        String innerPart = fullClassName.substring(topLevelClass.length());
        String url = baseUrl + topLevelClass.replace('.', '/')
                + innerPart + ".html";
        if (!member.isEmpty()) {
            // Converts the dotted nested part back to '$' form to load the class that is searched,
            // e.g. java.util.Map plus ".Entry" loads java.util.Map$Entry.
            String sig = memberSignature(loadClass(topLevelClass + innerPart.replace('.', '$')), member);
            if(!sig.isEmpty()) {
                url += "#" + sig;
            } else {
                return null;
            }
        }
        return url;
    }
}
