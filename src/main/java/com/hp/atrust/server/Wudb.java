/*
 * Stores an issued card's data by calling a stored database function through JDBC and returns that
 * function's integer result. update runs initialize once to load the driver and read the URL, user
 * and password from shared settings. It then opens a connection if none is held, binds the eleven
 * values through setParam, executes, and closes the connection again in its finally block. Any
 * failure goes to the tracer's error handler with a message from the "crs" bundle, and the method
 * then returns -1.
 */
package com.hp.atrust.server;

import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.Tracer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.ResourceBundle;

/**
 * Wudb: Class to access an Oracle DB, storing data of issued cards.
 */
public class Wudb
{
    /**
     * Set only for the duration of one update call; disconnect resets it to null afterwards.
     */
    private static Connection conn = null;
    private static boolean initialized = false;
    private static String connect_url = null;
    private static String connect_user = null;
    private static String connect_pwd = null;
    private static Tracer tracer = null;
	/**
	 * Loaded when the class initializes; the error texts for failed updates and failed connections
	 * come from here.
	 */
	private static ResourceBundle resSE = ResourceBundle.getBundle("crs");

    private static void initialize() throws Exception
    {
        CommonData commonData = CommonData.getInstance();
        if (null == tracer)
            tracer = commonData.tracer;
        // Load the Oracle JDBC driver
        Class.forName ("oracle.jdbc.OracleDriver");
        tracer.trace("Oracle JDBC driver loaded");
        connect_url = commonData.getString("wudb.url", "jdbc:oracle:thin:@db.example:1521:BP");
        connect_user = commonData.getString("wudb.user", "example_user");
        connect_pwd = commonData.getString("wudb.pwd", "PASSWORD_PLACEHOLDER");
        if (commonData.getBool("wudb.trace", false))
            DriverManager.setLogStream(tracer.getPrintStream());
        initialized = true;
    }

    private static void connect() throws Exception
    {
        if (!initialized)
            initialize();
        conn = DriverManager.getConnection (connect_url, connect_user, connect_pwd);
        tracer.trace("Connection established to "+connect_url);
        // With auto-commit on, the function's changes are committed as soon as the call executes,
        // with no explicit commit.
        conn.setAutoCommit(true);
    }

    private static void disconnect()
    {
        try
        {
            if (null != conn)
                conn.close();
            tracer.trace("Connection closed");
        }
        catch (Exception e)
        {
            // A close failure is only logged; conn is still cleared below, so the next update
            // reconnects.
            tracer.trace(Tracer.INFO, "Connection could not be closed");
        }
        conn = null;
    }

    /**
     * Null data, or an empty string for a NUMERIC parameter, binds SQL NULL. Other NUMERIC text is
     * parsed as BigDecimal, and a non-numeric value throws into update's handler. Every other
     * type, DATE included, is bound as a string.
     */
    private static void setParam(CallableStatement cs, int nr, int type, String data) throws Exception
    {
        if (null == data)
            cs.setNull(nr, type);
        else
            if (Types.NUMERIC == type)
                if (0 == data.length())
                    cs.setNull(nr, type);
                else
                    cs.setBigDecimal(nr, new BigDecimal(data));
            else
                cs.setString(nr, data);
    }
    
    protected static int update(String matrikelnummer, String extcardnumber, String cin, 
    							String sigcertserial, String enccertserial, 
    							String placeofbirth, String documenttype, String documentnumber, 
    							String issueauthority, String issuedate, String nationality)
    {
        // Stays -1 unless the stored function returned a value, so callers can tell that the
        // update failed.
        int result = -1;
        try
        {
            if (!initialized)
                initialize();
            if (null == conn)
                connect();
            try
            {
	            // The sql statement
	            CallableStatement cs = 
		        	conn.prepareCall("begin :1 :="
		        					 +"ausstell_stud_store(:2,:3,:4,:5,:6,:7,:8,:9,:10,:11,:12); end;");
	            cs.registerOutParameter(1, Types.INTEGER); // Rückgabewert der Funktion
	            setParam(cs, 2, Types.NUMERIC,    matrikelnummer);
	            // The card number arrives as hexadecimal and is bound as decimal; for example,
	            // "00000000000000FF" becomes "255". A null or non-hex value throws before
	            // execution.
	            setParam(cs, 3, Types.NUMERIC,    new BigInteger(extcardnumber, 16).toString());
	            setParam(cs, 4, Types.NUMERIC,    sigcertserial);
	            setParam(cs, 5, Types.NUMERIC,    enccertserial);
	            setParam(cs, 6, Types.NUMERIC,    cin);
	            setParam(cs, 7, Types.VARCHAR,    placeofbirth);
	            setParam(cs, 8, Types.VARCHAR,    documenttype);
	            setParam(cs, 9, Types.VARCHAR,    documentnumber);
	            setParam(cs, 10,Types.VARCHAR,    issueauthority);
	            // yyyymmdd -> dd-mm-yyyy
	            setParam(cs, 11,Types.DATE,       (null != issuedate && 8==issuedate.length() ? issuedate.substring(6, 8)+"-"+issuedate.substring(4, 6)+"-"+issuedate.substring(0, 4) : issuedate));
	            setParam(cs, 12,Types.VARCHAR,    nationality); 
	            tracer.trace(Tracer.INFO, "Statement prepared: "
	            			 +matrikelnummer+"/"+extcardnumber+"/"+cin+"/"+sigcertserial+"/"+enccertserial+"/"
	            			 +placeofbirth+"/"+documenttype+"/"+documentnumber+"/"+issueauthority+"/"+issuedate+"/"
	            			 +nationality);
	            cs.execute();
	            tracer.trace("Statement executed");
	            // Parameter 1 receives the stored function's return value, registered as INTEGER
	            // above.
	            result = cs.getInt(1); // Änderungen sollten jetzt schon in DB sein, da autocommit.
	            cs.close();
	            tracer.trace(Tracer.INFO, "WUDB Result returned: "+result);
            }
            catch (Throwable t)
            {
    			tracer.handleError(t, resSE.getString("msg_WudbUpdate")+"\n"+t.toString());
            }
            finally
            {
                // The connection is closed here whether the call succeeded or failed.
                disconnect();
             }
        }
        catch (Throwable t)
        {
			tracer.handleError(t, resSE.getString("msg_WudbConnect")+"\n"+t.toString());
            // After a failed initialize or connect, conn is cleared so the next call tries to
            // connect again.
            conn = null;
        }
        return result;
    }

    static void main(String args[]) throws Exception
    {
    	// Sets up tracing directly rather than through shared settings, then runs one update with
    	// fixed sample values and traces the result.
    	tracer = Tracer.getInstance();
    	tracer.setTraceLevel(Tracer.DEBUG);
    	tracer.trace("Test program started");
        int r = Wudb.update("0000001","00000000000000FF","100000000001","10001","10002","Wien","FUEH","12345678","BP Wien","20031114","AT");
    	tracer.trace("Test result was : "+r);
     }


}
