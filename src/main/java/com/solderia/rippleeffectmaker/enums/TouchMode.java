package com.solderia.rippleeffectmaker.enums;

/**
 * Modes that determine what action occurs on finger touch.
 *
 */
public enum TouchMode {
    /**
     * Adding values only at the end keeps the ordinal() of existing values unchanged.
     */
    TOUCH_ZOOM,

    TOUCH_BRUSH,

    TOUCH_ERASE,

    FG_MODE,
    BG_MODE,

    // Use for selections and erasing
    MANUAL_SELECT_MODE,
    MANUAL_ERASE_MODE,

    // For Lasso
    LASSO_MODE,

    TOUCH_PAN,

    TOUCH_MAGIC_BRUSH,
    TOUCH_MAGIC_ERASE,

    // For adding motion points
    TOUCH_MOTION_POINT,
    TOUCH_MOTION_SEQUENCE,

    // For adding stabilizing points
    TOUCH_STABILIZE_POINT,
    TOUCH_STABILIZE_SEQUENCE,

    TOUCH_REMOVE_POINTS,

    TOUCH_SOUND,
    TOUCH_ADD_MUSIC,

    // For when we want to ignore touches
    IGNORE,

    CONTINUOUS,
    BOUNCE,
    REVERSE,

}
