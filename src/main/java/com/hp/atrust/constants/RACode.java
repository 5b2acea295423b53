/*
 * Declares the key strings for an RA code and an RA branch.
 */
package com.hp.atrust.constants;

/**
 * RA Code
 */
public interface RACode
{
    public static final String RA_CODE = "RACode".intern();
    public static final String RA_BRANCH = "RABranch".intern();
}
