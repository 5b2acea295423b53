/*
 * Integer codes selecting a GUI display style: icons, labels, both, or classic.
 */
package com.hp.atrust.constants;

/**
 * Art der GUI Darstellung
 */
public class Gui
{
    public static final int ICONS = 1;
    public static final int LABEL = 2;
    public static final int ICONSANDLABEL = 3;
    public static final int CLASSIC = 4;
}
