/*
 * Defines the display styles a Jmol style action can apply, each turned into Jmol script commands:
 * onScript gives the commands that switch a style on and offScript the command that switches it
 * off. Most constants build both from a script keyword, an optional ribbon-border flag and a size,
 * while Spacefill and BallAndStick supply their own scripts. Divider constants carry no name or
 * keyword and return true from isDivider.
 */
package com.nordedex.plugins.jmol.actions.styleaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

enum Style {
    Hidden("Hidden", null),
    Divider1(null, null) {
        @Override
        boolean isDivider() {
            return true;
        }
    },
    Spacefill("Spacefill", null, null, USE_DEFAULT_SIZE()) {
        @Override
        String offScript() {
            return atomsAndBondsOff();
        }

        @Override
        List<String> onScript() {
            List<String> script = new ArrayList<String>();
            // Limits the following selects to the selected atoms and gives each radius 1, then
            // overrides the radius per element number; entry 6 adds "select elemno=6" and
            // "spacefill 1.95".
            script.add("subset selected");
            script.add("spacefill 1");
            for (Map.Entry<Integer, String> entry : elemnoToSpacefill.entrySet()) {
                script.add("select elemno=" + entry.getKey());
                script.add("spacefill " + entry.getValue());
            }
            // Restores the full selection and subset so later scripts are not limited to the last
            // element selected.
            script.add("select all");
            script.add("subset all");
            return script;
        }

        // HashMap order is unspecified, which does not matter because each entry selects and sizes
        // only its own atoms.
        private Map<Integer, String> elemnoToSpacefill = new HashMap<Integer, String>() {{
            put(1, "1.20");
            put(6, "1.95");
            put(7, "1.85");
            put(8, "1.70");
            put(15, "2.08");
            put(16, "2.00");
        }};
    },
    BallAndStick("Ball and stick", null, null, USE_DEFAULT_SIZE()) {
        @Override
        String offScript() {
            return atomsAndBondsOff();
        }

        @Override
        List<String> onScript() {
            return Arrays.asList(
                    "wireframe 30",
                    "spacefill -20"
            );
        }
    },
    /**
     * With a size other than the default, toggleScript emits that size instead of on, so Wireframe
     * gives "wireframe 25" and Sticks "wireframe 75".
     */
    Wireframe("Wireframe", "wireframe", null, 25),
    Sticks("Sticks", "wireframe", null, 75),
    Divider2(null, null) {
        @Override
        boolean isDivider() {
            return true;
        }
    },
    Backbone("Backbone", "backbone", null, 100),
    CartoonWithBorder("Cartoon", "cartoon", true, USE_DEFAULT_SIZE()),
    Ribbons("Ribbons", "ribbon", false, USE_DEFAULT_SIZE()),
    Rockets("Rockets", "rocket"),
    Strands("Strands", "strand"),
    Trace("Trace", "trace"),
    Dots("Dots", "dots"),
    MeshRibbon("Mesh ribbon", "meshribbon");

    private final String name;
    private final String scriptName;
    private final Boolean hasBorder;
    /**
     * USE_DEFAULT_SIZE (-1) means the keyword is switched on without a size.
     */
    private final int size;

    Style(String name, String scriptName, Boolean hasBorder, int size) {
        this.name = name;
        this.scriptName = scriptName;
        this.hasBorder = hasBorder;
        this.size = size;
    }

    Style(String name, String scriptName) {
        this(name, scriptName, null, USE_DEFAULT_SIZE());
    }

    String getName() {
        return name;
    }

    String offScript() {
        return scriptName + " off";
    }

    List<String> onScript() {
        return Arrays.asList(
                toggleScript(),
                ribbonBorderScript()
        );
    }

    private String toggleScript() {
        return scriptName + " " + (size == USE_DEFAULT_SIZE() ? "on" : size);
    }

    private String ribbonBorderScript() {
        // Returns an empty string when hasBorder is null, so onScript still has two entries and
        // the second is empty.
        return hasBorder == null ? "" : "set ribbonBorder=" + (hasBorder ? " on" : "off");
    }

    private static int USE_DEFAULT_SIZE() {
        return -1;
    }

    boolean isDivider() {
        return false;
    }

    /**
     * Both commands sit in one semicolon-separated string, so offScript stays a single script
     * entry.
     */
    private static String atomsAndBondsOff() {
        return "wireframe off; spacefill off";
    }
}
