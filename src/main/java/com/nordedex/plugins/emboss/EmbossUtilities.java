package com.nordedex.plugins.emboss;

import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Helpers shared by the EMBOSS tools.
 */
public class EmbossUtilities {
    public enum Platform {
        Windows, Mac, Linux
    }

    private EmbossUtilities() {
    }

    /**
     * @return the operating system the program runs on
     */
    public static Platform getPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("windows")) {
            return Platform.Windows;
        }
        if (os.startsWith("mac")) {
            return Platform.Mac;
        }
        return Platform.Linux;
    }

    /**
     * A panel telling which executable of the tool is used by default (the one on the PATH), or that
     * there is none, in which case one can be chosen with the tool's custom executable option.
     *
     * @param largeFont whether to use the normal font size rather than a smaller one
     */
    public static JPanel createPathSelector(String toolName, boolean largeFont) {
        String executableName = toolName + (getPlatform() == Platform.Windows ? ".exe" : "");
        File found = null;
        String pathVariable = System.getenv("PATH");
        if (pathVariable != null) {
            for (String folder : pathVariable.split(File.pathSeparator)) {
                File candidate = new File(folder, executableName);
                if (candidate.isFile() && candidate.canExecute()) {
                    found = candidate;
                    break;
                }
            }
        }
        JLabel label = new JLabel(found != null ? "EMBOSS " + toolName + ": " + found.getAbsolutePath()
                : "EMBOSS " + toolName + " was not found; choose it under \"Use your own executable\"");
        if (!largeFont) {
            label.setFont(label.getFont().deriveFont(Font.PLAIN, label.getFont().getSize2D() - 2));
        }
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.add(label);
        return panel;
    }
}
