/*
 * Adapts a Product built from a parameter map to the combo interface, passing the privileged flag
 * of the shared CommonData instance.
 */
package com.hp.atrust.cache;

import com.hp.atrust.common.Product;
import com.hp.atrust.dialogs.panels.ComboItemInterface;
import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.Tracer;

import java.util.Map;

public class CrsProduct extends Product implements ComboItemInterface
{
    public CrsProduct(Map m)
    {
        super(m, CommonData.getInstance().privileged);
    }

    public String getKey()
    {
        return id;
    }

    public Object getValue()
    {
        return this;
    }

    /**
     * Read-only exactly when the product is not marked for display.
     */
    public boolean isReadOnly()
    {
        return !pDisplay;
    }

    public boolean isPreferred()
    {
        return true;
    }

    public String toString()
    {
        return name;
    }

    protected void traceError(Throwable t)
    {
        Tracer.getInstance().traceError(t);
    }
}
