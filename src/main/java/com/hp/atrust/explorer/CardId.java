package com.hp.atrust.explorer;

/**
 * Card Reader Services Control Panel - CardId class
 */
public class CardId {
  // =========================  Attributes  ==========================================
  /** Contains the CIN. */
  public String cin = null;
  /** Contains the CSN. */
  public String csn = null;
  /** Contains the status of the card. */
  public int status = -1;
}
