package com.hp.pkcs11;

import com.hp.atrust.crs.Crs;
import com.hp.atrust.tools.Tracer;

import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * A PKCS#11 access object. 
 * Implements a subset of the PKCS#11 specification API. 
 */

public class Pkcs11 {
    /** Internal implementation. */
    private static Pkcs11Impl impl = null;
    private static Pkcs11 thePkcs11 = new Pkcs11();
    private static Tracer tracer = Tracer.getInstance();
    private int[] utilMechs = null;
    private Info cachedInfo = null;

    Pkcs11Impl getImpl() throws Pkcs11Exception{
        if (!isInitialized())
            throw new Pkcs11Exception(Pkcs11Exception.HPJ_NOT_INITIALIZED);
        return impl;
    }
    /** SINGLETON. */
    public static Pkcs11 getInstance() {
        return thePkcs11;
    }

    private Pkcs11(){
    }

    /**
     * Initialize the implementation.
     * This function shall initialize the PKCS#11 interface. It shall be 
     * callable only by one thread at a time.
     * @param pkcs11Lib unused; the library is taken from the
     *                  com.hp.pkcs11.lib system property
     **/
    public void initialize(String pkcs11Lib)
        throws Pkcs11Exception
    {
        // Locking the Pkcs11 class object keeps initialize and cFinalize from running at the same
        // time. The pkcs11Lib argument is not read.
        synchronized(getClass()) {
            String lib = System.getProperty("com.hp.pkcs11.lib");
            tracer.trace(Tracer.PKCS11, "pkcs11 init: " + lib);

            // A second call does nothing, even if the library property has changed since.
            if (isInitialized()){
                System.out.println("pkcs11 already initialized");
                return;
            }
            impl = new Pkcs11Impl();
            int ret = impl.initialize(lib);
            if (0 != ret) {
                impl = null;
                throw new Pkcs11Exception(ret);
            }

            // This fills the Info cache of the singleton, not necessarily of this object.
            tracer.trace(Tracer.INFO, "Pkcs11: " + thePkcs11.getInfo());
            tracer.trace(Tracer.PKCS11_TIME, "pkcs11 init done");
        }
    }
    
    /**
     * Clean up this object and the implementation behind it.
     * This function shall clean up and finalize the PKCS#11 interface. 
     * This function shall be callable on only one thread at a time.
     **/
    public void cFinalize()
        throws Pkcs11Exception
    {
        tracer.trace(Tracer.PKCS11, "pkcs11 finalize");
        removeAllSlotListeners();
        synchronized(getClass()) {
            if (null != impl) {
                // Cleared so that getMechSession fetches the mechanism list again after a new
                // initialize; cachedInfo is kept.
                utilMechs = null;
                int ret = impl.cFinalize();
                // impl is dropped even when the native finalize fails, so the object already
                // reports uninitialized when the exception is thrown.
                impl = null;
                if (0 != ret)
                    throw new Pkcs11Exception(ret);
            }
        }
        tracer.trace(Tracer.PKCS11_TIME, "pkcs11 finalize done");
    }

    /**
     * Check whether this library is currently initialized.
     * When the library is initialized, it shall accept any PKCS#11 calls. When
     * not, it shall throw NOT_INITIALIZED exceptions.
     * @return true if initialized, false if not.
     */
    public boolean isInitialized(){
        // impl is static, so this state is shared by every Pkcs11 object, while the caches and
        // listeners belong to each object.
        return (null != impl);
    }

    /**
     * This method provides a quick overview of the library. 
     * @return An Info object with information about the library.
     */
    public Info getInfo()
        throws Pkcs11Exception
    {
        tracer.trace(Tracer.PKCS11_ALL, "pkcs11 getInfo");
        // Once cached, the Info is returned without any initialization check, also after
        // cFinalize.
        if (null == cachedInfo) {
            if (false == isInitialized())
                throw new Pkcs11Exception(Pkcs11Exception.HPJ_NOT_INITIALIZED);
        
            Object[] inf = new Object[5];
            int ret = impl.getInfo(inf);
            if (0 != ret)
                throw new Pkcs11Exception(ret);
            
            cachedInfo = new Info(inf);
        }
        tracer.trace(Tracer.PKCS11_TIME, "pkcs11 getInfo done");
        return cachedInfo;
    }

    /**
     * Return list of supported mechanisms.
     * @param slotID identifier of slot
     * @return An int array with mech ID's (as defined in PKCS#11 spec), or
     *         null if no token is present or no mechanisms are reported
     */   
    public int[] getMechanismList(int slotID)
        throws Pkcs11Exception
    {
        tracer.trace(Tracer.PKCS11_ALL, "pkcs11 getMechanismList(slot " + slotID + ")");
        if (false == isInitialized())
            throw new Pkcs11Exception(Pkcs11Exception.HPJ_NOT_INITIALIZED);

        int[] len = new int[1];
        // A null array asks only for the count in len[0]; the second call then fills an array of
        // exactly that size.
        int ret = impl.getMechanismList(slotID, null, len);
        // A missing token gives null rather than an exception.
        if (Pkcs11Exception.CKR_TOKEN_NOT_PRESENT == ret)
            return null;
        if (0 != ret)
            throw new Pkcs11Exception(ret);
        if (0 == len[0])
            return null;

        int[] ml = new int[len[0]];
        ret = impl.getMechanismList(slotID, ml, len);
        if (0 != ret)
            throw new Pkcs11Exception(ret);

        // The level check avoids building Mechanism strings when this trace level is off.
        if (tracer.getTraceLevel() >= Tracer.PKCS11_ALL) {
            for (int i=0; i<ml.length; i++)
                tracer.trace(Tracer.PKCS11_ALL, new Mechanism(ml[i]).toString());
        }

        tracer.trace(Tracer.PKCS11_TIME, "pkcs11 getMechanismList done");
        return ml;
    }

    /**
     * Get list of present slots.
     * @param tokenPresent if true, return only slots with tokens present,
     *  else return all slots.
     * @return An int array with slot ID's, or null if no slots
     */
    public int[] getSlotList(boolean tokenPresent)
        throws Pkcs11Exception
    {
        tracer.trace(Tracer.PKCS11_ALL, "pkcs11 getSlotList(token:" + tokenPresent + ")");
        if (false == isInitialized())
            throw new Pkcs11Exception(Pkcs11Exception.HPJ_NOT_INITIALIZED);

        int[] r;
        // The buffer holds 32 entries, and cnt carries that capacity in and the slot count out.
        // With 3 slots, cnt becomes 3 and the first 3 entries are copied.
        int[] slotList = new int[32];
        // size is in AND output param
        int[] cnt = { slotList.length };

        int ret = impl.getSlotList(tokenPresent, slotList, cnt);

        if (0 != ret)
            throw new Pkcs11Exception(ret);
        if (0 == cnt[0])
            return null;
        // A full buffer is returned as is, without the per-slot trace or the done trace.
        if (slotList.length == cnt[0])
            return slotList;
        r = new int[cnt[0]];
        for (int i=0; i<cnt[0]; i++) {
            r[i] = slotList[i];
            tracer.trace(Tracer.PKCS11_ALL, "pkcs11 getSlotList returns slot " + r[i]);
        }
        tracer.trace(Tracer.PKCS11_TIME, "pkcs11 getSlotList done");
        return r;
    }

    /**
     * This is the PKCS#11 CKF_DONT_BLOCK flag for waitForSlotEvent.
     */
    static private int CKF_DONT_BLOCK = 1;

    class SlotListenerThread extends Thread {
        final long polling;
        /**
         * Read once when the thread is created; later changes of the trace level do not affect it.
         */
        final boolean tracePolling = (tracer.getTraceLevel() >= Tracer.PKCS11_POLL);
        
        public SlotListenerThread(long polling) {
            super("SlotListenerThread");
            this.polling = polling;
        }
        public void run() {
            int ret = 0;
            int oalen = -1;
            while (true)
                {
                    // Any exception, including one thrown by a listener, is swallowed here, and
                    // ret keeps the value from the previous pass.
                    try {
                        int[] slotID = new int[1];
                        if (tracePolling) tracer.trace(Tracer.PKCS11_POLL, "pkcs11 polling start");
                        // With CKF_DONT_BLOCK the call returns at once, so the spacing between
                        // polls comes only from the sleep below.
                        ret = impl.waitForSlotEvent(CKF_DONT_BLOCK, slotID);
                        if (tracePolling) tracer.trace(Tracer.PKCS11_POLL, "pkcs11 polling done");
                        if (Pkcs11Exception.CKR_OK == ret) {
                            Object[] oa = null;
                            synchronized(listeners) {
                                // Listeners are called on a snapshot taken under the lock and run
                                // outside it, so a callback may add or remove listeners without
                                // blocking on this Vector.
                                oa = listeners.toArray();
                            } //sync
                            if (null == oa || 0 ==oa.length)
                                oalen = 0;
                            else {
                                oalen = oa.length;
                                // Entries come in pairs, so the index advances twice per pass. For
                                // [0, L1, -1, L2], the pass at i=0 reads slot 0 and notifies L1 at
                                // index 1. The pass at i=2 then reads -1 and notifies L2 at index
                                // 3. A listener registered for -1 hears events from every slot.
                                for (int i=0; i<oa.length-1; i++) {
                                    int slot = ((Integer)oa[i]).intValue();
                                    i++; // skip to listener
                                    if (-1 == slot || slot == slotID[0]) {
                                        SlotListener r = (SlotListener)oa[i];
                                        r.slotEventOccured(Pkcs11.this, slotID[0]);
                                    }
                                }
                            } //else
                        } //if ret
                    } catch (Exception e) {
                        // ignored; polling goes on
                    }
                    if (Pkcs11Exception.CKR_CRYPTOKI_NOT_INITIALIZED == ret) {
                        listeners.removeAllElements();
                    }
                    // The thread stops in three cases: the library reports it is not initialized,
                    // this thread is no longer the registered listener thread, or an event found
                    // no listeners. Because oalen starts at -1, polling goes on at least until the
                    // first event.
                    if (Pkcs11Exception.CKR_CRYPTOKI_NOT_INITIALIZED == ret ||
                        SlotListenerThread.this != slotListenerThread ||
                        0 == oalen) {
                        return; // we are done.
                    } else {
                        try {
                            // An interrupt from removeSlotListener or removeAllSlotListeners ends
                            // the thread here, on the next sleep at the latest.
                            sleep(polling);
                        } catch (InterruptedException iex) { return; }
                    } 
                } //while
        } //run()
    } // class

    // alternating entries: slot ID (Integer) followed by its SlotListener
    private Vector listeners = new Vector();

    /**
     * The running thread compares itself with this field and exits once the field no longer refers
     * to it, so setting it to null or replacing it retires the old thread.
     */
    private SlotListenerThread slotListenerThread = null;

    /**
     * Add a slot listener. 
     * There can be many slot listeners. An additional listener thread 
     * will be started for the first listener.
     * @param slotID set to -1 to catch events from any slot, or set to 
     *               the index of the specific slot to poll.
     * @param listener slotEvent listener
     * @param interval slot polling interval. Choose small values for speed of 
     *                 event detection, or set to determine CPU consumption. 
     */
    public void addSlotListener(int slotID, SlotListener listener, long interval)
        throws Pkcs11Exception
    {
        if (false == isInitialized())
            throw new Pkcs11Exception(Pkcs11Exception.HPJ_NOT_INITIALIZED);
        synchronized(listeners) {
            // Slot ID and listener are appended as a pair; adding the same listener twice makes it
            // get notified twice.
            listeners.add(new Integer(slotID));
            listeners.add(listener);
            // Only the first listener starts the thread, so the interval passed by later calls is
            // ignored while that thread runs.
            if (null == slotListenerThread) {
                slotListenerThread = new SlotListenerThread(interval);
                slotListenerThread.start();
            }
        }
    }

    /**
     * Remove all slot listeners.
     */
    public void removeAllSlotListeners() {
        synchronized(listeners) {
            listeners.removeAllElements();
            if (null != slotListenerThread) {        
                slotListenerThread.interrupt();
                slotListenerThread = null;            
            }
        }
    }

    /**
     * Remove one slot listener.
     * @param listener to remove 
     */
    public void removeSlotListener(SlotListener listener) {
        synchronized(listeners) {
            int n = listeners.indexOf(listener);
            if (n != -1) {
                // The listener is removed first, so n-1 still points at its slot ID; in the
                // reverse order the listener would shift into n-1. Only the first registration of
                // a listener is removed.
                listeners.removeElementAt(n);
                listeners.removeElementAt(n-1);
            }
            if (listeners.isEmpty() && null != slotListenerThread) {        
                slotListenerThread.interrupt();
                slotListenerThread = null;
            }
        }
    }

    /**
     * Find out if the token in a slot is present or not.
     * @return true if present, false if not present.
     * @param slotID identifies token
     */
    public boolean isTokenPresent(int slotID)
        throws Pkcs11Exception
    {
        if (false == isInitialized())
            throw new Pkcs11Exception(Pkcs11Exception.HPJ_NOT_INITIALIZED);
        
        // Every call queries the native layer; nothing is cached.
        SlotInfo si = getSlotInfo(slotID);
        tracer.trace(Tracer.PKCS11_ALL, "pkcs11 isTokenPresent(" + slotID + ") returns " + si.isTokenPresent());
        return si.isTokenPresent();
    }

    /**
     * Return SlotInfo for a given slot.
     * @return SlotInfo object for the given slot.
     * @param slotID identifies token
     * @see com.hp.pkcs11.SlotInfo
     */
    public SlotInfo getSlotInfo(int slotID)
        throws Pkcs11Exception
    {
        tracer.trace(Tracer.PKCS11_ALL, "pkcs11 getSlotInfo(" + slotID + ")");
        if (false == isInitialized())
            throw new Pkcs11Exception(Pkcs11Exception.HPJ_NOT_INITIALIZED);
        
        Object[] info = new Object[5];
        int ret = impl.getSlotInfo(slotID, info);
        if (0 != ret)
            throw new Pkcs11Exception(ret);        
        SlotInfo si = new SlotInfo(slotID, info);
        tracer.trace(Tracer.PKCS11_ALL, "pkcs11 getSlotInfo(" + slotID + ") done. token present:" + si.isTokenPresent());
        return si;
    }

    /**
     * Return information about the token in a slot.
     * @param slotID identifies token
     * @return A TokenInfo object for the token in the given slot.
     */
    public TokenInfo getTokenInfo(int slotID)
        throws Pkcs11Exception
    {
        tracer.trace(Tracer.PKCS11_ALL, "pkcs11 getTokenInfo(" + slotID + ")");
        if (false == isInitialized())
            throw new Pkcs11Exception(Pkcs11Exception.HPJ_NOT_INITIALIZED);

        Object[] info = new Object[18];
        int ret = impl.getTokenInfo(slotID, info);
        if (0 != ret)
            throw new Pkcs11Exception(ret);
        TokenInfo ti = new TokenInfo(slotID, info);
        tracer.trace(Tracer.PKCS11_TIME, "pkcs11 getTokenInfo done");
        return ti;
    }
        
    /** openSession with specific param. 
     * @exception Pkcs11Exception when the session can not be opened
     */
    public Session openSession(String usage, int slotID, boolean rw)
        throws Pkcs11Exception
    {
        tracer.trace(Tracer.PKCS11_ALL, "pkcs11 openSession");
        if (false == isInitialized())
            throw new Pkcs11Exception(Pkcs11Exception.HPJ_NOT_INITIALIZED);

        int session[] = new int[1];
        // These are PKCS#11 flag values: 2 is CKF_RW_SESSION and 4 is CKF_SERIAL_SESSION, which is
        // always set. rw=true gives flags 6, rw=false gives 4.
        int flags = rw ? Session.CKF_RW_SESSION : 0;
        flags |= Session.CKF_SERIAL_SESSION;
        int ret = impl.openSession(slotID, flags, session);
        if (0 != ret) {
            tracer.trace(Tracer.ERROR, "Error during openSession(" + usage + "," + slotID + "," + flags + "," + session + ") - " + ret);
            throw new Pkcs11Exception(ret);
        }
        Session s = new Session(usage, this, slotID, session[0]);
        tracer.trace(Tracer.PKCS11_TIME, "pkcs11 openSession done");
        return s;
    }

    /** Close all sessions 
     * @param slotID slot of the token 
     */
    public void closeAllSessions(int slotID)
        throws Pkcs11Exception
    {
        tracer.trace(Tracer.PKCS11_ALL, "pkcs11 closeAllSessions(" + slotID + ")");
        if (false == isInitialized())
            throw new Pkcs11Exception(Pkcs11Exception.HPJ_NOT_INITIALIZED);

        int ret = impl.closeAllSessions(slotID);
        tracer.trace(Tracer.PKCS11_TIME, "pkcs11 closeAllSessions done (" + ret + ")");
        if (0 != ret)
            throw new Pkcs11Exception(ret);
    }


    /**
     * Get a read-only session for the given usage on the given slot. 
     */
     public synchronized Session getSlotSession(String usage, int slot)
         throws Pkcs11Exception
    {
        tracer.trace(Tracer.PKCS11_ALL, "pkcs11 getSlotSession(" + usage + "," + slot + ")");
        if (false == isInitialized())
            throw new Pkcs11Exception(Pkcs11Exception.HPJ_NOT_INITIALIZED);

        // Sessions from here are always read-only.
        return openSession(usage, slot, false);
    }

     /** 
      * Get RO session with specific mechanism 
      * @exception Pkcs11Exception unexpected
      * @throws NoSuchAlgorithmException if mech is not supported
      */
     public synchronized Session getMechSession(String usage, int mech)
         throws Pkcs11Exception, NoSuchAlgorithmException
    {
        tracer.trace(Tracer.PKCS11_ALL, "pkcs11 getMechSession(" + usage + "," + new Mechanism(mech) + ")");
        if (false == isInitialized())
            throw new Pkcs11Exception(Pkcs11Exception.HPJ_NOT_INITIALIZED);
            
        int roSlot = Crs.getInstance().getRoSlot();
        // A negative value is treated as no RO slot.
        if (roSlot < 0)
            throw new NoSuchAlgorithmException("RO slot not found for " + new Mechanism(mech));
            
        
        // The list is fetched once and reused for later calls whatever slot getRoSlot returns. A
        // null list is fetched again on the next call, and cFinalize resets it.
        if (null == utilMechs)
            utilMechs = getMechanismList(roSlot);
        
        for (int j=0; null != utilMechs && j<utilMechs.length; j++) {
            if (utilMechs[j] == mech)
                return openSession(usage, roSlot, false);
        }
        throw new NoSuchAlgorithmException("Did not find " + new Mechanism(mech) + " on slot " + roSlot);
    }

    public static void main(String args[]){
        try{
            // This second instance shares the static impl with the singleton. args[0] must be
            // present but is not used by initialize.
            Pkcs11 pkcs11 = new Pkcs11();
            pkcs11.initialize(args[0]);

            SlotListener list = new SlotListener() {
                public void slotEventOccured(Pkcs11 pkcs11, int slotID) {
                    try {
                        System.out.println("Slot event: " + slotID + ", inserted: "
                                           + pkcs11.isTokenPresent(slotID));
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }
            };
            pkcs11.addSlotListener(-1, list, 1000);

            // getSlotList returns null when there are no slots; the resulting NullPointerException
            // lands in the catch below.
            int[] slotList = pkcs11.getSlotList(false);
            for(int i = 0; i < slotList.length; i++){
                System.out.println("SlotId[" + i + "] = " + slotList[i]);
                SlotInfo si = pkcs11.getSlotInfo(slotList[i]);
                if (si.isTokenPresent()) {
                    TokenInfo ti = pkcs11.getTokenInfo(slotList[i]);
                    System.out.println("    " + ti);
                }
            }
            pkcs11.cFinalize();
            System.out.println("finalize");
        }catch(Exception x){
            x.printStackTrace();
        }
        // Counts the threads still alive, including a listener thread that has not yet exited.
        System.out.println("end: " + Thread.activeCount());
    }
}
