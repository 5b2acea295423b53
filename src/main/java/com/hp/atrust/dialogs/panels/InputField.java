package com.hp.atrust.dialogs.panels;

import com.hp.atrust.dialogs.StatusListener;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

abstract public class InputField 
    extends JPanel 
    implements ValidatedField, DialogLayoutType, LabeledField, MarginField, StatusProvider
{
    protected static ResourceBundle resSignatoryExplorer = ResourceBundle.getBundle("crs");
    
    private JLabel  label;
    private StatusListener statusListener;
    
    public int getDialogLayoutType() {
        return 1;
    }
    
    /**
     * we want some margin for this field boundary cause it will be embedded in
     * a one pixel line border
     * @return Inset with a left margin
     */
    public Insets getMargin() {
        // One pixel on the left only, so the content clears the one-pixel line border.
        return new Insets(0,1,0,0);
    } 
    
    public void setLabel(JLabel label) {
        this.label = label;
    }
    
    public String getLabel() { 
        // This returns null when no label has been attached.
        if(null == label) {
            return null;
        }
        else {
            return label.getText(); 
        }
    }
    
    public void setStatusListener(StatusListener l) {
        statusListener = l;
    }
    
    protected void setStatus(String msg) {
        // Status messages are dropped silently when no listener is set.
        if(null != statusListener) {
            statusListener.setStatus(this, msg); 
        }
    }
}
