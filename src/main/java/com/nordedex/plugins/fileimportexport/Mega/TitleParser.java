/*
 * Reads an optional header introduced by a given key, such as TITLE or DESCRIPTION. Its text may
 * follow the key and continue on later lines until a blank line, the end of input, or a line
 * starting with '!' or '#'; each line is trimmed and the lines are joined with single spaces.
 * Without the key, the value is null and the line is passed on unchanged. Otherwise getLine
 * returns the first non-blank line after the header.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import java.io.BufferedReader;
import java.io.IOException;

class TitleParser extends BaseParser {

    private final String name;
    private final String value;

    TitleParser(String name, BufferedReader reader, String line) throws IOException {
        this.name = name;
        StringBuilder title = new StringBuilder();
        if(!hasKey(line)) {
            this.value = null;
            setLine(line);
            return;
        }
        line = line.substring(findKey(line).length()).trim();
        if(line.equals("")) {
            line = reader.readLine();
        }
        while(true) {
            line = line.trim();
            if(title.length() != 0) {
                title.append(" ");
            }
            title.append(line);
            line = reader.readLine();
            if(isEndOfBlock(line)) {
                break;
            }
        }
        value = title.length() == 0 ? null : title.toString();
        while(line != null && "".equals(line.trim())) {
            line = reader.readLine();
        }
        setLine(line);

    }
    private boolean hasKey(String line) {
        return findKey(line) != null;
    }
    private String findKey(String string) {
        return matchKey(string, this.name);
    }

    String getValue() {
        return value;
    }
}
