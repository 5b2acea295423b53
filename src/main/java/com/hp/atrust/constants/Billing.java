/*
 * Declares the billing field keys as interned strings; Card inherits them by implementing this
 * interface, and Constants.getClassConstants collects them through it.
 */
package com.hp.atrust.constants;

/**
 * Constants for Billing information
 */
public interface Billing {
    public static final String BILLING_BANK_CODE = "BillingBankCode".intern();
    public static final String CARD_FEE = "CardFee".intern();
    public static final String ANNUAL_FEE = "AnnualFee".intern();
    public static final String ACCOUNT_NUMBER = "AccountNumber".intern();
    public static final String IBAN = "IBAN".intern();
    public static final String BIC = "BIC".intern();
    public static final String ACCOUNT_INFORMATION = "AccountInformation".intern();
    public static final String WARRANTY_CARD = "WarrantyFlag".intern();
    public final static String COMPANY = "Company".intern();
    public final static String BILLING_FLAG = "BillingFlag".intern();
    public final static String PRODUCT = "ProdId".intern();
    /**
     * Constants.getClassConstants reads this by name: for Billing.class it empties the result,
     * while in a class that only inherits it, such as Card, it is skipped rather than added.
     */
    boolean NO_GROUP = true;
}
