/*
 * Gives a text field a drop-down of earlier entries that start with the typed text, kept per
 * history ID in a static map and in a file that is only ever appended to. The constructor loads
 * the file once per ID into the shared map. Key, caret and mouse listeners then call showPopup,
 * which rebuilds the popup from getHistoryContents whenever the prefix changes. saveDictionaryWord
 * adds an entry to the shared list and appends an encoded line to the file, so every field with
 * that ID sees it. Entries match by text alone, and a repeat only refreshes its timestamp.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.GComboBox;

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

import unnamed.bO;

public class HistorySearchField extends WatermarkTextField {
    private BasicComboPopup popup;

    /**
     * Shared by all instances. A list is filled from disk only the first time an ID is seen, and
     * later fields with that ID reuse it.
     */
    private static Map<String,List<HistoryEntry>> dictionaries = new HashMap<String, List<HistoryEntry>>();
    private String historyID;

    /**
     * Both loading and saving call this, so both get the same file for a given ID.
     */
    private static File getDictionaryFileForHistoryId(String dictionaryID){
        File dir = com.nordedex.utilities.x.a();
        File f = new File(dir.getPath() + File.separator + dictionaryID);
        if(f.exists()){//an existing file under the unsanitised id is used as is
            return f;
        }
        dir = new File(dir.getPath() + File.separator + "resources" + File.separator + "textFieldHistories");
        dir.mkdirs();
        // Any character other than a letter, digit, underscore or dot becomes an underscore, so
        // "blast: db" becomes "blast__db".
        dictionaryID = dictionaryID.replaceAll("[^\\w_\\.]", "_");
        return new File(dir.getPath() + File.separator + dictionaryID);
    }

    /**
     *
     * @param historyID each history field with the same ID will share the same history
     */
    public HistorySearchField(String historyID, String initialText){
        super(initialText);
        File dictFile = getDictionaryFileForHistoryId(historyID);
        // An empty file is created so that the read below finds it.
        if(!dictFile.exists()){
            try {
                dictFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Skipped when the ID is already in the map, so the file is read at most once per ID while
        // the map holds it.
        if(!dictionaries.containsKey(historyID)){
            ArrayList<HistoryEntry> historyContentsBuffer = new ArrayList<HistoryEntry>();
            try {
                FileReader fr = new FileReader(dictFile);
                BufferedReader br = new BufferedReader(fr);
                String line = br.readLine();
                while(line != null){
                    String[] decodedLine = decodeLine(line);
                    String text = decodedLine[0];
                    long time = Long.parseLong(decodedLine[1]);
                    // Repeated lines for the same text collapse here, keeping the newest
                    // timestamp, because saves only ever append.
                    addNewEntry(historyContentsBuffer, new HistoryEntry(text, time));
                    line = br.readLine();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // On a read or number error the file is deleted, but entries parsed before the bad
                // line stay in the buffer that is stored below.
                bO.d("search history file corrupt, clearing history");
                dictFile.delete();
            }
            catch (NumberFormatException e){
                bO.d("search history file corrupt, clearing history");
                dictFile.delete();
            }
            dictionaries.put(historyID, historyContentsBuffer);
        }
        this.historyID = historyID;
        this.setEditable(true);
        this.setOpaque(true);
        // Gives popup a value so the key handlers can query it before the first showPopup replaces
        // it.
        popup = new BasicComboPopup(new JComboBox());
        this.addKeyListener(new KeyAdapter(){
            public void keyPressed(KeyEvent e){
                if(e.getKeyCode() == KeyEvent.VK_DOWN){
                    // Up and Down open the popup for the current text if it is hidden, then move
                    // the selection.
                    if(!popup.isVisible()){
                        showPopup(getText());
                    }
                    selectNext();
                }
                else if(e.getKeyCode() == KeyEvent.VK_UP){
                    if(!popup.isVisible()){
                        showPopup(getText());
                    }
                    selectPrev();
                }
                else if(e.getKeyCode() == KeyEvent.VK_ESCAPE){
                    if(popup.isVisible()){
                        popup.setVisible(false);
                        // Escape is consumed only when it closed the popup, so otherwise other
                        // handlers still receive it.
                        e.consume();
                    }
                }
                else if(e.getKeyCode() == KeyEvent.VK_ENTER){
                    if(popup.isVisible()){
                        HistoryEntry sel = getSelectedString();
                        // Enter copies the chosen entry into the field and is consumed only in
                        // that case. With nothing selected, Enter just closes the popup and is
                        // passed on.
                        if(getSelectedString() != null){
                            setText(sel.text);
                            popup.getSelectionModel().clearSelection();
                            e.consume();
                        }
                        popup.setVisible(false);
                    }
                }
            }
        });
        this.addCaretListener(new CaretListener(){
            public void caretUpdate(CaretEvent e) {
                // Every caret move asks for a popup. showPopup ignores an unchanged prefix and
                // text set through setText.
                showPopup(getText());
            }
        });
        this.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e){
                if(!e.isControlDown() && e.getButton() != MouseEvent.BUTTON2 && e.getButton() != MouseEvent.BUTTON3){
                    showPopup(getText());
                    // If the click showed nothing, the remembered prefix is cleared so the next
                    // click tries again with the same text.
                    if(!popup.isVisible()){
                        prevPrefix = null;
                    }
                }
            }
        });
    }

    /**
     * Entries compare by text. A matching entry is replaced, and moved to the end, only when the
     * new timestamp is later; otherwise the new entry is dropped.
     */
    private static void addNewEntry(List<HistoryEntry> buffer, HistoryEntry newEntry){
        if(buffer.contains(newEntry)){
            HistoryEntry oldEntry = buffer.get(buffer.indexOf(newEntry));
            if(newEntry.timestamp > oldEntry.timestamp){
                buffer.remove(newEntry);
                buffer.add(newEntry);
            }
        }
        else{
            buffer.add(newEntry);
        }
    }

    /**
     * True while setText runs, so the caret events it causes don't reopen the popup, for example
     * after Enter picks an entry.
     */
    private boolean settingText = false;
    public void setText(String text){
        settingText = true;
        super.setText(text);
        settingText = false;
    }

    private boolean popupEnabled = true;
    private boolean textFieldEnabled = true;
    private String prevPrefix;
    private void showPopup(String prefix) {
        if(settingText || !isShowing()){
            return;
        }
        if (popupEnabled && textFieldEnabled){            
            // Avoids rebuilding the popup when the caret moves but the text has not changed.
            if(prefix.equals(prevPrefix))
                return;
            prevPrefix = prefix;
            bO.b("show popup: " + prefix);
            Vector<?> historyContents = getHistoryContents(prefix);
            if(historyContents.size() == 0){
                popup.setVisible(false);
                return;
            }
            // A fresh combo box and popup are built for each new prefix, replacing the popup that
            // the key handlers use.
            GComboBox historyDropDown = new GComboBox();
            popup = new BasicComboPopup(historyDropDown);
            removePopupListeners(historyDropDown);
            for (Object o : historyContents) {
                historyDropDown.addItem(o);
            }
            // The popup is as wide as the field and at most 150 pixels tall; a list with a
            // preferred height of 60 gives 63.
            popup.setPopupSize(getWidth(), Math.min((int)popup.getList().getPreferredSize().getHeight()+3, 150));
            // Placed in screen coordinates just below the field, which needs the field to be
            // showing, as checked at the top.
            popup.setLocation(getLocationOnScreen().x,getLocationOnScreen().y + getHeight());
            popup.setInvoker(this);
            popup.getList().clearSelection();
            popup.getList().addMouseListener(new MouseAdapter() {
                // Pressing a row copies its text, closes the popup and clears prevPrefix so the
                // next caret event can reopen it.
                public void mousePressed(MouseEvent e){
                    HistoryEntry sel = getSelectedString();
                    if(sel!= null)
                        setText(sel.text);
                    popup.setVisible(false);
                    prevPrefix = null;
                }
            });
            popup.getList().addListSelectionListener(new SeparatorSkipListener(popup.getList()));
            popup.setVisible(true);
            // Focus returns to the field so typing can continue while the list is shown.
            requestFocusInWindow();
        }
    }

    private void removePopupListeners(GComboBox historyDropDown) {
        PopupMenuListener[] listeners = historyDropDown.getPopupMenuListeners();
        for(PopupMenuListener listener : listeners) {
            historyDropDown.removePopupMenuListener(listener);
        }
    }

    /**
     * Keeps JSeparator items from being selected by restoring the last non-separator selection;
     * null selections are ignored.
     */
    private static class SeparatorSkipListener implements ListSelectionListener {
        JList list;
        Object lastValid;

        SeparatorSkipListener(JList list) {
            this.list = list;
            lastValid = list.getSelectedValue();
        }

        public void valueChanged(ListSelectionEvent e) {
            Object value = list.getSelectedValue();

            if(value == null)
                return;
            
            if(value instanceof JSeparator) {
                list.setSelectedValue(lastValid, false);
            } else {
                lastValid = value;
            }
        }
    }

    protected Vector<?> getHistoryContents(String prefix) {
        List<HistoryEntry> vectorList = new ArrayList<HistoryEntry>();
        // The unsorted list shared by this ID. If it is missing, for example after clearHistory,
        // an empty list is registered so later saves have one to use.
        List<HistoryEntry> unorderedMatches = dictionaries.get(historyID);
        if(unorderedMatches == null){
            unorderedMatches = new ArrayList<HistoryEntry>();
            dictionaries.put(historyID, unorderedMatches);
        }
        for(HistoryEntry e : unorderedMatches){
            // The prefix match ignores case but the exact-text test does not. For prefix "ab",
            // "Abc" and "abd" match, while "ab" itself is left out.
            if(e.text.toLowerCase().startsWith(prefix.toLowerCase()) && !e.text.equals(prefix)){
                vectorList.add(e);
            }
        }
        // HistoryEntry orders newest first, so the most recent match is at the top.
        Collections.sort(vectorList);
        return new Vector<HistoryEntry>(vectorList);
    }

    public void setPopupEnabled(boolean enabled){
        this.popupEnabled = enabled;
    }

    private void selectNext(){
        JList list = popup.getList();
        // Moves from the last item back to 0, otherwise one step forward. With no selection (-1)
        // it starts at 0.
        int nextIndex = list.getSelectedIndex() == list.getModel().getSize()-1 ? 0 : list.getSelectedIndex()+1;
        list.setSelectedIndex(nextIndex);
        // If the selection did not take, for example because SeparatorSkipListener reverted it, it
        // steps forward up to the last index.
        while(!list.isSelectedIndex(nextIndex) && nextIndex < list.getModel().getSize()-1){
            nextIndex++;
            list.setSelectedIndex(nextIndex);
        }

        list.ensureIndexIsVisible(nextIndex);
    }

    private void selectPrev(){
        JList list = popup.getList();
        int i = list.getSelectedIndex();
        // No selection counts as index 0, so the first Up wraps to the last item, which is index 3
        // in a list of 4.
        if(i == -1) i = 0;
        int prevIndex = i == 0 ? list.getModel().getSize()-1 : list.getSelectedIndex()-1;
        list.setSelectedIndex(prevIndex);
        // Steps back past rows that refuse selection, stopping at index 0.
        while(!list.isSelectedIndex(prevIndex) && prevIndex > 0){
            prevIndex--;
            list.setSelectedIndex(prevIndex);
        }

        list.ensureIndexIsVisible(prevIndex);
    }

    private HistoryEntry getSelectedString(){
        return (HistoryEntry)popup.getList().getSelectedValue();
    }

    public void saveDictionaryWord(String word){
        // shouldSave filters out empty text, and subclasses can override it to reject more.
        if(shouldSave(word)){
            saveDictionaryWord(historyID, word);
        }
        
    }

    /**
     * Does nothing unless the map holds a list for this ID, meaning a field with this ID was built
     * or its list was recreated.
     */
    public static void saveDictionaryWord(String dictionaryID, String word){
        List<HistoryEntry> localDictionary = dictionaries.get(dictionaryID);
        if(localDictionary == null){
            bO.d("Dictionary not found");
            return;
        }
        File dictFile = getDictionaryFileForHistoryId(dictionaryID);
        if(!dictFile.exists()){
            dictFile = getDictionaryFileForHistoryId(dictionaryID);
        }
        try {
            long time = System.currentTimeMillis();
            // The in-memory list is updated before the file is written. A failed write is printed
            // and leaves the entry in memory only.
            addNewEntry(localDictionary, new HistoryEntry(word, time));
            FileWriter fw = new FileWriter(dictFile, true);
            BufferedWriter bw = new BufferedWriter(fw);
            // The line is appended and the file is never rewritten; duplicate lines are merged the
            // next time the file is loaded.
            bw.write(encodeLine(word, time));
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected boolean shouldSave(String word){
        return !word.equals("");
    }

    /**
     * Escapes "_" before ":" so the only raw colon is the separator; "a_b:c" at time 5 becomes
     * "a_0b_1c:5".
     */
    private static String encodeLine(String line, long time){
        line = line.replaceAll("_", "_0"); // _ -> _0
        line = line.replaceAll(":", "_1"); // : -> _1
        return line + ":" + time;
    }

    private static String[] decodeLine(String line){
        // Undoes the escapes in reverse order, then splits at the last colon, so "a_0b_1c:5"
        // yields "a_b:c" and "5". A line with no colon gets time "0".
        line = line.replaceAll("_1", ":"); // _1 -> :
        line = line.replaceAll("_0", "_"); // _0 -> _
        int lastColon = line.lastIndexOf(":");
        if(lastColon == -1){
            return new String[] {line, "0"};
        }
        String text = line.substring(0, lastColon);
        String time = line.substring(lastColon+1);
        return new String[] {text, time};
    }

    /**
     * Deletes the file of each loaded ID and empties the map. Existing fields then start from an
     * empty list on their next lookup.
     */
    public static void clearHistory(){
        for(String dictID : dictionaries.keySet()){
            getDictionaryFileForHistoryId(dictID).delete();
        }
        dictionaries.clear();
    }

    /**
     * Equality is by text only, and compareTo puts larger timestamps first, so times 200 and 100
     * sort as 200, 100. Other objects fall back to Object equality and compare as equal.
     */
    protected static class HistoryEntry implements Comparable {
        public final String text;
        public final long timestamp;

        public HistoryEntry(String text, long timestamp) {
            this.text = text;
            this.timestamp = timestamp;
        }

        public boolean equals(Object obj) {
            if (obj instanceof HistoryEntry) {
                HistoryEntry other = (HistoryEntry)obj;
                return other.text.equals(text);
            }
            return super.equals(obj);
        }


        public int compareTo(Object o) {
            if(o instanceof HistoryEntry){
                HistoryEntry other = (HistoryEntry)o;
                return timestamp < other.timestamp ? 1 : timestamp > other.timestamp ? -1 : 0;
            }
            return 0;
        }

        public String toString() {
            return text;
        }
    }
    /**
     * The text saved when the field is disabled and put back when it is enabled again.
     */
    String enabledText = "";

    /**
     * The component itself is always enabled or disabled, but the text swap runs only when the
     * state actually changes. disabledText becomes the tooltip in both directions, and no popup
     * shows while disabled.
     */
    public void setEnabled(boolean enabled, String disabledText) {
        super.setEnabled(enabled);
        if(textFieldEnabled == enabled)
            return;

        this.setToolTipText(disabledText);
        if(enabled==false){
            textFieldEnabled = enabled;
            enabledText = getText();
            this.setText(disabledText);
        }
        else {
            this.setText(enabledText);
            textFieldEnabled = enabled;
        }
    }
}
