/*
 * Defines 26 contract action flags, each a distinct power of two from 1 up to 2^25, so a set of
 * permitted actions packs into one int.
 */
package com.hp.atrust.constants;

/**
 * The actions that can be performed on a contract.
 * <br>
 * These are flags that may be combined.
 */
public class ContractAction {
    /**
     * Combine with | and test with &: VIEW | MODIFY gives 3, and 3 & ISSUE is 0, so ISSUE is
     * absent.
     */
    public final static int VIEW = 1;
    public final static int MODIFY = 2;
    public final static int ISSUE = 4;
    public final static int CANCEL = 8;
    public final static int REVOKE = 16;
    public final static int SUSPEND = 32;
    public final static int REINSTATE = 64;
    public final static int SCAN_REVOKE = 128;
    public final static int ADD = 256;
    public final static int REPLACE = 512;
    public final static int WARRANTY = 1024;
    public final static int ISSUEREPLACED = 2048;
    public final static int REPRINT_PINS = 4096;
    public final static int REPRINT_PUKS = 8192;
    public final static int PRINT_CONTRACT = 16384;
    public final static int SCAN_REG = 32768;
    public final static int INIT_SIGPIN = 65536;
    public final static int CHANGE_SIGPIN = 131072;
    public final static int CHANGE_ENCPIN = 262144;
    public final static int RESCAN = 524288;
    public final static int CF_VIEW = 1048576;
    public final static int CF_MODIFY = 2097152;
    public final static int REG_IMAGE_VIEW = 4194304;
    public final static int ACT_IMAGE_VIEW = 8388608;
    public final static int IDLINK = 16777216;
    /**
     * Highest flag here, bit 25; an int has positive bits up to 2^30 before the sign bit.
     */
    public final static int GET_PUK = 33554432;
}
