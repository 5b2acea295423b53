package com.hp.atrust.crs;

/**
 * Receives the same Token that Token.get() returns at that moment, or null on removal.
 */
public interface TokenListener {

/**
 Called in case of token insertion or removal is detected
 @param card The inserted card or null
*/
public void tokenEventOccured(Token card);

} // TokenListener
