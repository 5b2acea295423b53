/*
 * Declares the single key string used for an email address value.
 */
package com.hp.atrust.constants;

/**
 * Email
 */
public interface Email
{
    public static final String EMAIL_ADDRESS = "EmailAddress".intern();
}
