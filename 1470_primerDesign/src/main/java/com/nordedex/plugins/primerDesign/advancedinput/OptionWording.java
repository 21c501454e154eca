package com.nordedex.plugins.primerDesign.advancedinput;

/**
* {@code OptionWording} stores info about the descriptions and grammatic
* properties of options in the {@code AdvancedInput} panel.
*/
class OptionWording {
    OptionWording(String name, boolean pluralizable, String noun) {
        this.name = name;
        this.pluralizable = pluralizable;
        this.noun = noun;
    }

    /**
     * Ordinal 1 is the preferred bound, for example "size (bp) for primers". Min and max read
     * "size (bp) a primer can have".
     */
    private String suffixFor(int ordinal) {
        if(!pluralizable) {
            return "";
        }
        if(ordinal == 1) {
            return " for " + noun + "s";
        }
        return " a " + noun + " can have";
    }

    String describe(int ordinal) {
        return name + suffixFor(ordinal);
    }

    private final String name;
    private final boolean pluralizable;
    private final String noun;
}
