/*
 * Declares key strings for date of birth, place of birth and password values; Sig inherits them by
 * implementing this interface.
 */
package com.hp.atrust.constants;

/**
 * Zertifikatssuche
 */
public interface ExtCertSearch
{
    public static final String DATE_OF_BIRTH = "DateOfBirth".intern();
    public static final String PLACE_OF_BIRTH = "PlaceOfBirth".intern();
    public static final String PASSWORD = "Password".intern();
}
