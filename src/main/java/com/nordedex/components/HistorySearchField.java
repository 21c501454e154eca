/*
 * A search text field that remembers entries per history ID and offers earlier ones in a dropdown.
 * Entries live in a static map shared by all fields, loaded once per ID from a file in the user
 * data directory and extended by saveDictionaryWord, which appends to both the map and the file.
 * Caret moves, clicks and arrow keys call showPopup, which lists entries starting with the current
 * text, newest first. Enter or a mouse press on the list copies the chosen entry into the field.
 */
package com.nordedex.components;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.utilities.DataDirectory;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

public class HistorySearchField extends WatermarkTextField {

    private BasicComboPopup popup;


    private static Map<String, List<DictionaryEntry>> dictionaries = new HashMap<String, List<DictionaryEntry>>();

    private String historyID;

    private boolean popupEnabled = true;

    private boolean textFieldEnabled = true;

    private String prevPrefix;

    /**
     * An existing file named by the raw ID directly in the data directory is used as-is; otherwise
     * the path is under resources/textFieldHistories with each character other than letters,
     * digits, underscore or dot turned into "_", e.g. "find/recent" becomes "find_recent".
     */
    private static File getDictionaryFileForHistoryId(String historyId) {
        File f = DataDirectory.getUserDataDirectory();
        File dictionaryFile = new File(f.getPath() + File.separator + historyId);
        if(!dictionaryFile.exists()) {
            String dictionariesNewPath = f.getPath() + File.separator + "resources" + File.separator + "textFieldHistories";
            new File(dictionariesNewPath).mkdirs();
            dictionaryFile = new File(dictionariesNewPath + File.separator + historyId.replaceAll("[^\\w_\\.]", "_"));
        }
        return dictionaryFile;
    }

    public HistorySearchField(String historyID, String watermark){
        super(watermark);

        File dictionary = getDictionaryFileForHistoryId(historyID);
        // Creating an empty file up front lets the reader below open it on first use.
        if(!dictionary.exists()){
            try {
                dictionary.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Loading happens once per ID per run; later fields with the same ID share the same list
        // object.
        if (!dictionaries.containsKey(historyID)){
            List<DictionaryEntry> words = new ArrayList<DictionaryEntry>();
            try {
                FileReader fr = new FileReader(dictionary);
                BufferedReader br = new BufferedReader (fr);
                String line = br.readLine();
                // Each line holds "word:time"; addNewEntry keeps only the newest time per word.
                while(line != null){
                    String[] data = decodeLine(line);
                    String word = data[0];
                    long time = Long.parseLong(data[1]);
                    addNewEntry(words, new DictionaryEntry(word, time));
                    line = br.readLine();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                Logs.warning("search history file corrupt, clearing history");
                dictionary.delete();
            } catch(NumberFormatException e) {
                Logs.warning("search history file corrupt, clearing history");
                dictionary.delete();
            }
            
            dictionaries.put(historyID, words);
        }

        this.historyID = historyID;
        setEditable(true);
        setOpaque(true);
        // A placeholder popup so the key handler can test isVisible before showPopup has ever
        // built one.
        popup = new BasicComboPopup(new JComboBox());

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    if (!popup.isVisible()) showPopup(getText());
                    selectNext();
                } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                    if (!popup.isVisible()) showPopup(getText());
                    selectPrev();
                } else  if (e.getKeyCode() == KeyEvent.VK_ESCAPE){
                    if(popup.isVisible()){
                        popup.setVisible(false);
                        e.consume();
                    }else{
                        //Do nothing
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter is consumed only when an entry was chosen; with no selection the popup
                    // just closes and the key goes on to other handlers.
                    if (popup.isVisible()) {
                        DictionaryEntry selection = getSelectedString();
                        if (getSelectedString() != null) {
                            setText(selection.toString());
                            popup.getSelectionModel().clearSelection();
                            e.consume();
                        }
                        popup.setVisible(false);

                    }
                }
            }
        });

        addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent caretEvent) {

                // Fires on every edit and caret move; showPopup skips the work when the text
                // equals the last prefix.
                showPopup(getText());
            }
        });


        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.isControlDown() || e.getButton() == MouseEvent.BUTTON2 ||
                        e.getButton() == MouseEvent.BUTTON3) {
                } else {
                    showPopup(getText());
                    // Resetting prevPrefix lets the next click retry: after Escape hides the
                    // popup, a click with unchanged text returns early, and the following click
                    // then shows it.
                    if(!popup.isVisible()){
                        prevPrefix = null;
                    }

                }
            }
        });
    }

    /**
     * Equality is by word only, so a repeated word replaces the stored one, moving to the end,
     * only when its time is newer; e.g. holding ("abc",100), adding ("abc",200) replaces it while
     * ("abc",50) is ignored.
     */
    private static void addNewEntry(List<DictionaryEntry> words, DictionaryEntry dictionaryEntry){
        if(words.contains(dictionaryEntry)){
            DictionaryEntry alreadyThere = words.get(words.indexOf(dictionaryEntry));
            if(dictionaryEntry.time > alreadyThere.time){
                words.remove(dictionaryEntry);
                words.add(dictionaryEntry);
            }
        }else{
            words.add(dictionaryEntry);
        }
    }

    /**
     * Displays a popup at the textfield
     */
    private void showPopup(String prefix) {
        // Besides hidden fields, this guard keeps getLocationOnScreen below from being called
        // while the field is not on screen, where it throws.
        if(!isShowing()){
            return;
        }
        if(!popupEnabled || !textFieldEnabled){
            return;
        }

        // Skipping an unchanged prefix stops caret events from rebuilding the popup over and over.
        if (prefix.equals(prevPrefix)) return;
        prevPrefix = prefix;

        Logs.fine("show popup: " + prefix);

        Vector urls = getHistoryContents(prefix);
        if (urls.size() == 0) {
            popup.setVisible(false);
            return;
        }
        // Create the popup using a JComboBox as the GUI
        GComboBox combo = new GComboBox();
        // A new popup replaces the field each time, so the key handlers always act on the latest
        // list.
        popup = new BasicComboPopup(combo);

        removePopupListeners(combo);

        for (Object url : urls) {
            combo.addItem(url);
        }
        // Make the popup as wide as the text field
        popup.setPopupSize(getWidth(), Math.min(((int) popup.getList().getPreferredSize().getHeight()) + 3, 150));
        // Place the popup directly beneath the text field
        popup.setLocation(getLocationOnScreen().x, getLocationOnScreen().y + (getHeight()));
        popup.setInvoker(this);
        popup.getList().clearSelection();
        popup.getList().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                DictionaryEntry selection = getSelectedString();
                if (selection != null) {
                    setText(selection.toString());
                }
                popup.setVisible(false);
                prevPrefix = null;
            }

        });
        popup.getList().addListSelectionListener(new SeparatorAvoidingSelectionListener(popup.getList()));

        popup.setVisible(true);

        // Focus goes back to the field so typing continues there while the popup is open.
        requestFocusInWindow();
    }

    private void removePopupListeners(GComboBox combo) {
        // Only the list's visibility matters, so the combo box's popup menu listeners are removed
        PopupMenuListener[] listenersArray = combo.getPopupMenuListeners();
        for(int i = 0; i < listenersArray.length; i++) {
            combo.removePopupMenuListener(listenersArray[i]);
        }
    }

    /**
     * When the selection lands on a JSeparator it restores the last non-separator value; a cleared
     * selection (null) is ignored.
     */
    private static class SeparatorAvoidingSelectionListener implements ListSelectionListener {
        JList selectedList;
        Object lastValidValue;
        SeparatorAvoidingSelectionListener(JList originalList) {
            selectedList = originalList;
            lastValidValue = originalList.getSelectedValue();
        }

        public void valueChanged(ListSelectionEvent e) {
            Object item = selectedList.getSelectedValue();
            if(item == null) return;
            if(item instanceof JSeparator) {
                selectedList.setSelectedValue(lastValidValue, false);
            } else {
                lastValidValue = item;
            }
        }
    }

    /**
     * Matching ignores case but drops an entry exactly equal to the prefix; e.g. prefix "Ab" with
     * "abc"(t=5), "Ab"(t=9), "abd"(t=7) gives [abd, abc]. If clearHistory removed the ID, an empty
     * list is put back so later saves find it.
     */
    protected Vector<?> getHistoryContents(String prefix) {
        List<DictionaryEntry> possibilities = new ArrayList<DictionaryEntry>();
        List<DictionaryEntry> dictionary = dictionaries.get(historyID);
        if(dictionary == null) {
            dictionary = new ArrayList<DictionaryEntry>();
            dictionaries.put(historyID, dictionary);
        }
        for (DictionaryEntry word : dictionary){
            if(word.word.toLowerCase().startsWith(prefix.toLowerCase()) && !word.word.equals(prefix)){
                possibilities.add(word);
            }
        }
        Collections.sort(possibilities);
        return new Vector<Object>(possibilities);
    }

    public void setPopupEnabled(boolean enable){
        this.popupEnabled = enable;
    }

    private void selectNext() {
        JList list = popup.getList();
        // A missing selection (-1) moves to index 0 and the last index wraps to 0; the loop then
        // steps on while the selection did not take, e.g. when the listener refused a separator.
        int nextIndex = list.getSelectedIndex() == list.getModel().getSize()-1 ? 0 : list.getSelectedIndex()+1;

        list.setSelectedIndex(nextIndex);
        while(!list.isSelectedIndex(nextIndex) && nextIndex < list.getModel().getSize()-1){
            nextIndex++;
            list.setSelectedIndex(nextIndex);
        }
        list.ensureIndexIsVisible(nextIndex);
    }

    private void selectPrev() {

        JList list = popup.getList();
        int selectedIndex = list.getSelectedIndex();
        // No selection counts as index 0, so Up from an unselected list jumps to the last item.
        if(selectedIndex == -1) selectedIndex = 0;

        int nextIndex = selectedIndex==0 ? list.getModel().getSize()-1 : list.getSelectedIndex()-1;

        list.setSelectedIndex(nextIndex);
        while(!list.isSelectedIndex(nextIndex) && nextIndex > 0){
            nextIndex--;
            list.setSelectedIndex(nextIndex);
        }

        list.ensureIndexIsVisible(nextIndex);
    }

    private DictionaryEntry getSelectedString() {
        return (DictionaryEntry) popup.getList().getSelectedValue();
    }

    public void saveDictionaryWord(String word){
        if(shouldSave(word)) {
            saveDictionaryWord(historyID, word);
        }
    }

    /**
     * Does nothing but warn unless this ID is in the map. The line is appended rather than the
     * file rewritten, so repeated words pile up in the file and are merged by addNewEntry on the
     * next load.
     */
    public static void saveDictionaryWord(String historyId, String word){
        List<DictionaryEntry> dictionary = dictionaries.get(historyId);
        if(dictionary == null) {
            Logs.warning("Dictionary not found");
            return;
        }

        File dictionaryFile = getDictionaryFileForHistoryId(historyId);
        if(!dictionaryFile.exists()){
            dictionaryFile = getDictionaryFileForHistoryId(historyId);
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            addNewEntry(dictionary, new DictionaryEntry(word, currentTimeMillis));
            FileWriter wr = new FileWriter(dictionaryFile, true);
            BufferedWriter bwr = new BufferedWriter(wr);
            bwr.write(encodeLine(word, currentTimeMillis));
            bwr.newLine();
            bwr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected boolean shouldSave(String s) {
        return !s.equals("");
    }

    /**
     * Escaping "_" before ":" keeps the last colon as the sole separator, e.g. "a:b_c" at 42
     * becomes "a_1b_0c:42".
     */
    private static String encodeLine(String word, long time){
        String safeWord = word.replaceAll("_", "_0");
        safeWord = safeWord.replaceAll(":", "_1");
        return safeWord +":"+time;
    }

    /**
     * Undoes encodeLine and splits at the last colon; a line with no colon gets time "0". E.g.
     * "a_1b_0c:42" gives ["a:b_c", "42"].
     */
    private static String[] decodeLine(String encodedWord){
        String safeWord = encodedWord.replaceAll("_1", ":");
        safeWord = safeWord.replaceAll("_0", "_");
        int index = safeWord.lastIndexOf(":");
        if(index == -1){
            return new String[]{safeWord, "0"};
        }
        String timeString = safeWord.substring(index+1);
        String word = safeWord.substring(0, index);
        return new String[]{word, timeString};
    }

    /**
     * Only IDs loaded in this run lose their files; the map is then emptied so later loads start
     * fresh.
     */
    public static void clearHistory(){
        for(String s : dictionaries.keySet()){
            getDictionaryFileForHistoryId(s).delete();
        }
        dictionaries.clear();
    }

    /**
     * Equal when the words match, whatever the times; ordering is by time descending, so time 200
     * sorts before 100.
     */
    protected static class DictionaryEntry implements Comparable{
        public final String word;
        public final long time;

        public DictionaryEntry(String word, long time){
            this.word = word;
            this.time = time;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof DictionaryEntry)return ((DictionaryEntry)obj).word.equals(word);
            return super.equals(obj);
        }

        public int compareTo(Object o) {
            if(o instanceof DictionaryEntry){
                DictionaryEntry d = (DictionaryEntry)o;
                return time < d.time ? 1 : time > d.time ? -1 : 0;
            }
            return 0;
        }

        @Override
        public String toString() {
            return word;
        }

    }

    String enabledText = "";
    /**
     * Disabling saves the current text and shows enableText instead, and enabling restores it. The
     * flag is cleared before setText when disabling and set after it when enabling, so neither
     * text swap opens the popup via the caret listener.
     */
    public void setEnabled(boolean b, String enableText) {
        super.setEnabled(b);
        if(textFieldEnabled == b) {
            return;
        }
        setToolTipText(enableText);
        if(!b) {
            textFieldEnabled = b;
            enabledText = getText();
            setText(enableText);
        } else {
            setText(enabledText);
            textFieldEnabled = b;
        }
    }

}
