package com.hp.atrust.dialogs.panels;

/**
 * DialogLayoutType specifies the Component type used to lay out
 * dialog components in one line or two lines.
 *
 */
interface DialogLayoutType
{
    /**
     * Component should be placed in one line
     */
    public static final int COMP_ONE_COL = 0;

    /**
     * Component is a single row component consisting of label and
     * field
     */
    public static final int COMP_TWO_COL = 1;

    /**
     * Component is a multiple line component consisting of label and
     * multiple field lines
     */
    public static final int COMP_BIG = 2;

    /**
     * Button component
     */
    public static final int COMP_BUTTON = 3;

    /**
     * Return Component Layout constant
     * @return Layout constant
     */
    public int getDialogLayoutType();
}
