package com.hp.atrust.server;

import com.hp.atrust.explorer.CommonData;
import com.hp.atrust.tools.Tracer;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * TCP Server for CrsRequests. This uses a background thread to wait for connection establish.
 */
public class CrsServer
{
    /**
     * All state is static: one server per JVM, serving one client at a time.
     */
    private static Tracer tracer = null;
    private static ServerSocket listenerSocket = null;
    private static Socket connectionSocket = null;
    private static Thread listenerThread = null;
    private static int port = 0;
    private static volatile boolean started = false;
    protected static final int BUF_SIZE = 1024;
    
    /** 
     * Start background thread to wait for connections to port.
     * @param port Port number to listen on.
     */
    public static void start(int port)
    {
        tracer = CommonData.getInstance().tracer;
        tracer.trace(Tracer.INFO, "CRS Server starting");
        // started is cleared only by stop(), so a second start() never creates a second listener
        // thread.
        if (started)
            debug("CRS Server is already running, start request ignored.");
        else
        {
            started = true;
            CrsServer.port = port;
            // start background thread
            listenerThread = new Thread("CrsServerThread")
            {
                public void run()
                {
                    // The thread is renamed with its hash code so several runs stay apart in the
                    // trace.
                    setName("CrsServerThread "+hashCode());
                    waitForConnect();
                }
            };
            listenerThread.start();
        }
    }

    /**
     * Reset connections, restart listening.
     */
    protected static void reset()
    {
        if (null != tracer)
            tracer.trace(Tracer.INFO, "CRS Server reset");
        try
        {
            if (null != connectionSocket)
                connectionSocket.close();
        }
        catch (Throwable t)
        {
            // can we do anything if we cannot close?
        }
        try
        {
            if (null != listenerSocket)
                listenerSocket.close();
        }
        catch (Throwable t)
        {
            // can we do anything when close failed?
        }
        connectionSocket = null;
        listenerSocket = null;
    }

    /**This method will be started in a backgound thread and waits for connects.
     * As soon as connected, it will call waitForData(), waiting for data to arrive.
     */
    private static void waitForConnect()
    {
        while (started)
        {
            try
            {
                debug("Waiting for connection on port "+port);
                // A new ServerSocket is opened for every client and closed right after accept.
                // Further clients are refused until the current connection ends.
                listenerSocket = new ServerSocket(port, 0);
                connectionSocket = listenerSocket.accept(); // ...wait for connection...
                debug("Connected from "+connectionSocket.getInetAddress());
            }
            catch (Throwable t)
            {
                // After stop() closes the socket, accept fails with started false and nothing is
                // traced. Any other failure is traced and followed by a 10 s pause. The loop then
                // tries again unless the server was stopped.
                if (started) // only report unexpected errors
                {
                    debug(t);
                    try { Thread.sleep(10000); } catch (InterruptedException ie){}
                }
                continue;
            }
            finally
            {
                // listenerSocket is null if the constructor failed; the resulting exception is
                // swallowed here.
                try { listenerSocket.close(); } catch (Throwable t2) { }
                listenerSocket = null;
            }
            // listener is closed while busy, so no new clients may connect; now waiting for data:
            try
            {
                // EOF means the client closed normally and is not traced. Other errors are traced
                // only while the server is still started.
                waitForData();
            }
            catch (EOFException eof)
            {
                // expected at End Of Connection
            }
            catch (Throwable t)
            {
                // unexpected
                if (started)
                    debug(t);
            }
            // ok this connection is finished, no connectionSocket needed anymore.
            try
            {
                if (null != connectionSocket)
                    connectionSocket.close();
            }
            catch (Throwable t3)
            {
                // cannot at least close this -> new connects can be refused... we should check this...
            }
        }
    }

    /** This method will wait for data to arrive from client. If data was received, it will analyze it,
     * and in case the request was not complete it will wait for some more data to arrive.
     * The response to a complete request will be sent immediately.
     * EOF can only happen when the client closed the connection.
     * @throws IOException if reading from socket failed.
     */
    private static void waitForData() throws IOException
    {
        BufferedInputStream bis = new BufferedInputStream(connectionSocket.getInputStream());
        byte[] buf = new byte[BUF_SIZE];
        String s;
        // One request collects chunks until append reports it complete. It is then replaced, so
        // the next request starts empty.
        CrsRequest req =  new CrsRequest();
        while (started)
        {
            s = "";
            int len = bis.read(buf);
            // read returns -1 only at end of stream, which ends this connection.
            if (0 > len)
                throw new EOFException(); // connection closed by client
            for (int i=0; i<len; i++)
            {
                int d = (new Byte(buf[i])).intValue();
                d = (d+256)%256;
                s += Integer.toHexString(d) + "/" + d + " ";
            }
            s = new String(buf, 0, len); // should rather be utf-8, if this really is exactly when sent by client. TBD !!
            debug("Received "+s.length()+" bytes: "+s);
            if (req.append(s))
            {
                // build response
                send(new CrsResponse(req));
                req = new CrsRequest();
            }
        }
    }

    /** Send response to client.
     * @param resp response
     */
    public static void send(CrsResponse resp)
    {
        if (null == resp)
            return;
        // Nothing is written once stop() has been called.
        if (!started)
            return;
        debug("Sending response :"+resp.respString);
        try
        {
            OutputStream os = connectionSocket.getOutputStream();
            os.write(resp.getBytes());//encoding?
        }
        catch (Throwable t)
        {
            debug(t);
            // reset closes both sockets, so the pending read in waitForData fails and, while
            // started, the loop opens a new listener.
            reset(); // some Exception -> important to reset now
        }
    }

    /** 
     * Stop listening, call reset. 
     */
    public static void stop()
    {
        if (null != tracer)
            tracer.trace(Tracer.INFO, "CRS Server stopping");
        // started is cleared before interrupt and reset, so the exceptions these cause in the
        // listener thread are treated as expected and not traced.
        started = false;
        if (null != listenerThread)
            listenerThread.interrupt();
        reset();
    }

    /**
     * @see Tracer
     * @param t Throwable to put into Tracer
     */
    protected static void debug(Throwable t)
    {
        // Tracing failures are swallowed so that logging can never break socket handling.
        try
        {
            if (null != tracer)
                tracer.traceError(t);
        }
        catch (Throwable t2)
        {
            // cannot trace either...
        }
    }

    /**
     * @see Tracer
     * @param o Object to put into Tracer
     */
    protected static void debug(Object o)
    {
        try
        {
            if (null != tracer)
                tracer.trace(Tracer.INFO, o.toString());
        }
        catch (Throwable t2)
        {
            // cannot trace...
        }
    }

    /**
     * @see Tracer
     * @param level Trace level
     * @param o Object to put into Tracer
     */
    protected static void debug(int level, Object o)
    {
        try
        {
            if (null != tracer)
                tracer.trace(level, o.toString());
        }
        catch (Throwable t2)
        {
            // cannot trace...
        }
    }
}
