/*
 * A CrsException that carries only a message for CCCP failures.
 */
package com.hp.atrust.cccp;

import com.hp.atrust.tools.CrsException;

public class CccpException extends CrsException
{
    public CccpException(String message)
    {
        super(message);
    }
}
