/*
 * Checked exception for field reading with an info flag, false unless set through the two-argument
 * constructor.
 */
package com.hp.atrust.dialogs.panels;

public class FieldException extends Exception
{
    private boolean info = false;
    
    public FieldException()
    {
        super();
    }
    
    public FieldException(String s)
    {
        super(s);
    }
    
    public FieldException(boolean info, String s)
    {
        super(s);
        this.info = info;
    }
    
    public boolean isInfo()
    {
        return info;
    }
    
}
