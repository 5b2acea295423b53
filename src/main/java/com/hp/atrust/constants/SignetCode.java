/*
 * Declares key strings for a signet code and a signet type.
 */
package com.hp.atrust.constants;

/**
 * signet code
 */
public interface SignetCode
{
    public static final String SIGNET_CODE = "SignetCode".intern();
    public static final String SIGNET_TYPE = "SignetType".intern();
}
