package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

/**
 * The preview shown when no document is selected: a randomly chosen tip. The tips are read from
 * properties files (one tip per entry, the value being the tip's text).
 */
class TipViewerComponent extends SpecialDocumentPreview {
    private static final Random random = new Random();

    private final List<String> tips = new ArrayList<String>();

    /**
     * @param tipFiles the files to read tips from; missing or unreadable files are skipped
     */
    TipViewerComponent(File[] tipFiles) {
        super(null, "Tip", "", "", null, null, 400, 300);
        for (File file : tipFiles) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                continue;
            }
            for (String name : properties.stringPropertyNames()) {
                String tip = properties.getProperty(name).trim();
                if (!tip.isEmpty()) {
                    tips.add(tip);
                }
            }
        }
        displayRandomTip();
    }

    boolean hasTips() {
        return !tips.isEmpty();
    }

    /**
     * Shows a tip chosen at random.
     */
    void displayRandomTip() {
        if (tips.isEmpty()) {
            return;
        }
        String tip = tips.get(random.nextInt(tips.size()));
        setContent(null, "Did you know?", "", tip);
    }
}
