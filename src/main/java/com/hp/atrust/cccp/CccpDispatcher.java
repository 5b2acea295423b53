/*
 * Base for transports that send a CccpRequest and return a CccpResponse; disconnect does nothing
 * unless overridden.
 */
package com.hp.atrust.cccp;

public abstract class CccpDispatcher
{
    public CccpDispatcher()
    {}

    public abstract CccpResponse send(CccpRequest request);

    public void disconnect() 
    {}

    protected static CccpResponse createEmptyResponse()
    {
        return new CccpResponse();
    }

    protected static CccpResponse createResponse(String res)
    {
        return new CccpResponse(res);
    }
}
