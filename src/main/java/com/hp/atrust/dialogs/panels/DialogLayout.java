package com.hp.atrust.dialogs.panels;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out a dialog panel as rows of label/field pairs in two columns, in the order the components
 * were added; no constraints are used.
 * <ul>
 * <li>A plain component (JLabel, plain JCheckBox, ...) opens a row as its label, and the next
 * component becomes its field.</li>
 * <li>A component of type COMP_ONE_COL (see DialogLayoutType) has a row of its own over the full
 * width. A label still waiting for its field keeps a row alone, over the full width as well.</li>
 * <li>A component of type COMP_TWO_COL, COMP_BIG or COMP_BUTTON with no label before it goes into
 * the field column of a row with an empty label cell.</li>
 * </ul>
 * The label column is as wide as the widest label, and fields get the rest of the width; a
 * COMP_BUTTON field keeps its preferred width. Each row is as high as its tallest component, and
 * every cell of the row gets that full height, so a label with VerticalAlignment TOP lines up with
 * the first line of a tall field. Invisible components take no space; a row with no visible
 * component is left out together with its gap.
 */
public class DialogLayout implements LayoutManager {
    private final int hGap;
    private final int vGap;

    /**
     * Uses a gap of 10 pixels between the columns and 5 between the rows.
     */
    public DialogLayout() {
        this(10, 5);
    }

    /**
     * @param hGap pixels between label and field column
     * @param vGap pixels between rows
     */
    public DialogLayout(int hGap, int vGap) {
        this.hGap = hGap;
        this.vGap = vGap;
    }

    /** One row: a label and a field cell, or a single full-width component. */
    private static class Row {
        Component label;
        Component field;
        Component wide;
        boolean button;
    }

    /** Groups the components into rows following the rules of the class comment. */
    private static List<Row> rows(Container parent) {
        List<Row> rows = new ArrayList<Row>();
        Row open = null; // a row whose label waits for its field
        Component[] comps = parent.getComponents();
        for (int i = 0; i < comps.length; i++) {
            Component c = comps[i];
            int type = (c instanceof DialogLayoutType) ? ((DialogLayoutType) c).getDialogLayoutType() : -1;
            if (DialogLayoutType.COMP_ONE_COL == type) {
                if (null != open) {
                    open.wide = open.label;
                    open.label = null;
                    open = null;
                }
                Row r = new Row();
                r.wide = c;
                rows.add(r);
            } else if (null != open) {
                open.field = c;
                open.button = DialogLayoutType.COMP_BUTTON == type;
                open = null;
            } else if (-1 == type) {
                open = new Row();
                open.label = c;
                rows.add(open);
            } else {
                Row r = new Row();
                r.field = c;
                r.button = DialogLayoutType.COMP_BUTTON == type;
                rows.add(r);
            }
        }
        if (null != open) {
            open.wide = open.label;
            open.label = null;
        }
        return rows;
    }

    private static Dimension size(Component c) {
        return (null != c && c.isVisible()) ? c.getPreferredSize() : null;
    }

    /** Height of the row, or -1 if none of its components is visible. */
    private static int height(Row r) {
        int h = -1;
        Component[] cells = {r.label, r.field, r.wide};
        for (int i = 0; i < cells.length; i++) {
            Dimension d = size(cells[i]);
            if (null != d) h = Math.max(h, d.height);
        }
        return h;
    }

    private static int labelWidth(List<Row> rows) {
        int w = 0;
        for (Row r : rows) {
            Dimension d = size(r.label);
            if (null != d) w = Math.max(w, d.width);
        }
        return w;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        List<Row> rows = rows(parent);
        int labelW = labelWidth(rows);
        int fieldW = 0;
        int wideW = 0;
        int height = 0;
        int n = 0;
        for (Row r : rows) {
            int h = height(r);
            if (h < 0) continue;
            height += h;
            n++;
            Dimension d = size(r.field);
            if (null != d) fieldW = Math.max(fieldW, d.width);
            d = size(r.wide);
            if (null != d) wideW = Math.max(wideW, d.width);
        }
        if (n > 1) height += (n - 1) * vGap;
        int width = Math.max(wideW, labelW + hGap + fieldW);
        Insets in = parent.getInsets();
        return new Dimension(in.left + width + in.right, in.top + height + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        List<Row> rows = rows(parent);
        Insets in = parent.getInsets();
        int width = parent.getWidth() - in.left - in.right;
        int labelW = labelWidth(rows);
        int fieldX = in.left + labelW + hGap;
        int fieldW = Math.max(0, width - labelW - hGap);
        int y = in.top;
        for (Row r : rows) {
            int h = height(r);
            if (h < 0) continue;
            if (null != r.wide) {
                r.wide.setBounds(in.left, y, width, h);
            }
            if (null != r.label) {
                r.label.setBounds(in.left, y, labelW, h);
            }
            if (null != r.field) {
                int w = r.button ? Math.min(fieldW, r.field.getPreferredSize().width) : fieldW;
                r.field.setBounds(fieldX, y, w, h);
            }
            y += h + vGap;
        }
    }
}
