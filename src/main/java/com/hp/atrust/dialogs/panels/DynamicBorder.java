/*
 * Paints an etched rectangle around a component, using red-toned copies of the look and feel's
 * control colours while highlightInvalid is set. When the component is mandatory it keeps a strip
 * on the right for a star, which getBorderInsets keeps free of text. The constructor derives the
 * colours and measures the star once. setMandatory and setState only store flags, so the owner has
 * to repaint to show a change.
 */
package com.hp.atrust.dialogs.panels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.text.JTextComponent;

/**
 * An etched border painted in the control colors, or in red tones if the
 * input is invalid. A mandatory component gets a star marker on the right
 * side, painted red when the mandatory state is highlighted.
 */
public class DynamicBorder extends AbstractBorder
{
    protected Color shadow;  
    protected Color darkShadow;
    protected Color highlight;
    protected Color lightHighlight;
    
    /**
     * Red counterparts of the four control colours, built by makeRed.
     */
    protected Color invShadow;  
    protected Color invDarkShadow;
    protected Color invHighlight;
    protected Color invLightHighlight;
    
    /**
     * Width of the star in a bold 15-point monospaced font. starOffset adds a 2-pixel gap, and
     * getStarWidth reports the sum of the two.
     */
    private int starWidth;
    private int starOffset;
    private FontMetrics starMetrics;
    
    protected boolean mandatory;      
    protected boolean highlightMandatory;
    protected boolean highlightInvalid;
    
    public DynamicBorder()
    {
        UIDefaults defaults = UIManager.getDefaults();
        shadow = defaults.getColor("controlShadow");
        darkShadow = defaults.getColor("controlDkShadow");
        highlight = defaults.getColor("controlHighlight");
        lightHighlight = defaults.getColor("controlLtHighlight");
        
        invShadow = makeRed(shadow);
        invDarkShadow = makeRed(darkShadow);
        invHighlight = makeRed(highlight);
        invLightHighlight = makeRed(lightHighlight);
        
        JLabel label = new JLabel("*");
        Font font = new Font("monospaced", Font.BOLD, 15);
        starMetrics = label.getFontMetrics(font);
        starWidth = SwingUtilities.computeStringWidth(starMetrics, "*");
        starOffset = 2;
    }

    public Insets getBorderInsets(Component c)
    {
        // The base inset is 2 on every side, plus the component's margin; a MarginField's margin
        // takes precedence over a text component's. A mandatory border adds the star width and gap
        // on the right. With DateField's margin of 1 left and right, a plain field gets insets of
        // 2, 3, 2, 3.
        Insets insets = new Insets(2, 2, 2, 2);
        
        Insets margin = null;
        
        if (c instanceof JTextComponent)
        {
            margin = ((JTextComponent)c).getMargin();
        }
        
        if (c instanceof MarginField)
        {
            margin = ((MarginField)c).getMargin();
        }
        
        if (null != margin)
        {
            insets.top += margin.top;
            insets.left += margin.left;
            insets.bottom += margin.bottom;
            insets.right += margin.right;
        }
        
        if (mandatory)
        {
            insets.right += starWidth + starOffset;
        }
        
        return insets;
    }

    public Color getMandatoryColor()
    {
        if (highlightMandatory)
        {
            return Color.red;
        }
        else
        {
            return Color.black;
        }           
    }  
    
    /**
     * Keeps only the brightness of the source colour and sets hue 0 and saturation 0.7. Light and
     * dark shades therefore stay light and dark but turn red.
     */
    private Color makeRed(Color src)
    {
        int r = src.getRed();
        int g = src.getGreen();
        int b = src.getBlue();
        
        float[] hsb = Color.RGBtoHSB(r, g, b, null);
        
        return Color.getHSBColor(0.0f, 0.7f, hsb[2]);
    }    

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        // The etched rectangle is narrowed by the star strip. That strip is then filled with the
        // parent's background so the star sits outside the frame, drawn right-aligned with its
        // baseline 4 pixels above the bottom.
        int rightEdge;
        
        if (mandatory)
        {
            rightEdge = starWidth + starOffset;
        }
        else
        {
            rightEdge = 0;
        }
        
        if (highlightInvalid)
        {
            BasicGraphicsUtils.drawEtchedRect(g, x, y, width - rightEdge, height,
                    invShadow, invDarkShadow, invHighlight, invLightHighlight);
        }
        else
        {
            BasicGraphicsUtils.drawEtchedRect(g, x, y, width - rightEdge, height,
                    shadow, darkShadow, highlight, lightHighlight);
        }

        if (mandatory)
        {
            g.setColor(c.getParent().getBackground());
            g.fillRect(x + width - rightEdge, y, rightEdge, height);
            g.setFont(starMetrics.getFont());
            g.setColor(getMandatoryColor());
            g.drawString("*", x + width - starWidth, y + height - 4);
        }
    }
    
    public void setMandatory(boolean mandatory)
    {
        this.mandatory = mandatory;
    }
    
    public void setState(boolean highlightMandatory, boolean highlightInvalid)
    {
        // The first flag chooses the star colour through getMandatoryColor and the second the red
        // frame. Nothing is repainted here.
        this.highlightMandatory = highlightMandatory;
        this.highlightInvalid = highlightInvalid;
    }
    
    public int getStarWidth()
    {
        return starWidth + starOffset;
    }
}
