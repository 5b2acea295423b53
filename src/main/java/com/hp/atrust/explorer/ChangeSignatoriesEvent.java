/*
 * Carries an array of signatory maps and a flag saying whether the change is a refresh, both set
 * at construction.
 */
package com.hp.atrust.explorer;

import java.util.Map;

public class ChangeSignatoriesEvent {

    protected Map[] signatories;
    protected boolean refresh;

    public ChangeSignatoriesEvent(final Map[] signatories, final boolean refresh) {
        this.signatories = signatories;
        this.refresh = refresh;
    }


    public Map[] getSignatories() {
        return signatories;
    }

    public boolean isRefreshAction() {
        return refresh;
    }
}
