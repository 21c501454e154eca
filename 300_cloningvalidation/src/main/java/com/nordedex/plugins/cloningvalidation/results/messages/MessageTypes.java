/*
 * Holds the names used as the root element names of the cloning validation message elements. Each
 * message class passes one to the Element constructor, so the element name tells which kind of
 * message it is.
 */
package com.nordedex.plugins.cloningvalidation.results.messages;

public class MessageTypes {

    public static final String SCROLL = "CloningValidationScroll";

    public static final String JUMP_LEFT = "CloningValidationJumpLeft";

    public static final String JUMP_RIGHT = "CloningValidationJumpRight";

    public static final String JUMP_NONE = "CloningValidationJumpNone";

    public static final String CHECK_GAP = "CloningValidationCheckGap";

    public static final String RESULTS = "CloningValidationResults";

    public static final String JUMP_TO_RANGE = "CloningValidationJumpToRange";
    
    public static final String SETUP_RESIDUE_INDICES = "CloningValidationSetupResidueIndices";
}
