package com.hp.atrust.server;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Used for testing XCCP-Server. Simple UI to enter server and xml request and display response.
 */
public class XccpTest
{
    private final String myHost = "203.0.113.10";
    /**
     * Every connection uses this port. The host is taken from the text field.
     */
    private final int myPort = 4567;

    private final String msg =""+
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
        "<XCCP>\n"+
        "	<XCCP-Request>\n"+
        "		<Header Version='1' Requestor='Test' Timestamp='3/25/2005 11:42:27 AM'/>\n"+
        "		<RA-Search><RA-Filter RACode='10301' RABranch='1'/>\n"+
        "		<RA-Fields>RACode</RA-Fields><RA-Fields>RABranch</RA-Fields>"+
        "<RA-Fields>Address1</RA-Fields><RA-Fields>Address2</RA-Fields>"+
        "<RA-Fields>Address3</RA-Fields><RA-Fields>Address4</RA-Fields>\n"+
        "		</RA-Search>\n"+
        "	</XCCP-Request>\n"+
        "</XCCP>";
    
    private Socket sock = null;

    public static void main(String[] args)
    {
        new XccpTest();
    }

    Frame f = null;
    Button sendButton = null;
    TextArea req = null;
    TextArea resp = null;
    TextField server = null;
    
    boolean connected = false;
    
    XccpTest()
    {
        // Create a frame
        f = new Frame("XCCP Test-Client");
        f.setLayout(new FlowLayout());
        f.add(req = new TextArea(msg, 5, 40));
        f.add(resp = new TextArea("", 5, 40));
        f.add(server = new TextField("203.0.113.10", 12));
        f.add(sendButton = new Button("Send"));
        sendButton.addActionListener(new ActionListener()
        {
            // send runs on the AWT event thread, so the UI waits while it connects and writes.
            public void actionPerformed(ActionEvent e) { send(); }
        });
        // adapter
        f.addWindowListener(new WindowAdapter(){public void windowClosing(WindowEvent e){System.exit(0);}});
        f.setLocation(500, 300);
        f.setSize(330, 280);
        f.show();
    }
    
    /** Create connection */
    private void connect() throws IOException
    {
        try
        {
            status("Connecting ...");
            sock = new Socket(server.getText(), myPort);
            // Backgound thread to receive responses
            new Thread(){public void run(){receive();}}.start();
            status("Connected.");
        }
        catch (IOException e)
        {
            status(e);
            sock = null;
            throw e;
        }
    }
    
    /** create connection, send xml */
    private synchronized void send()
    {
        try
        {
            // Each send closes any previous connection and opens a new one. The old receiver then
            // ends with an exception that shows up as status.
            if (null != sock)
                disconnect();
            connect();
            // ok now send:
            status("Sending ...");
            resp.setText("");
            OutputStream os = sock.getOutputStream();
            byte[] ba = req.getText().getBytes("UTF-8");
            // The length is the UTF-8 byte count, not the character count.
            int len = ba.length;
            // the XCCP Header: 14 bytes: 8 bytes protocol ("XCCPCSIM"), 2 bytes version, 4 bytes length (msb first)
            byte[] header = { 0x58, 0x43, 0x43, 0x50, 0x43, 0x53, 0x49, 0x4D, 0, 1, 0, 0, 0, 0};
            // now take len bitwise:
            for (int i=0; i<4; i++)
                header[13-i] = (byte)((len >> i*8)%0x100);
            // The length goes into the last four header bytes, MSB first. For example, 300 (0x12C)
            // gives 0, 0, 0x01, 0x2C.
            os.write(header);
            // now send content:
            os.write(ba);
            status("Sent "+len+" bytes.");
        }
        catch (Exception e)
        {
            status(e);
        }
    }

    /** Will be executed in background thread, receive data from server and display it in resp TextArea. */
    private void receive()
    {
        try
        {
            BufferedInputStream bis = new BufferedInputStream(sock.getInputStream());
            InputStreamReader isr = new InputStreamReader(bis, "UTF-8");
            char[] buf = new char[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop. A blocking read into a
            // non-empty buffer does not return 0.
            while (0 < (len = isr.read(buf)))
            {
                // The stream is decoded as UTF-8; characters spanning reads are kept whole by the reader.
                resp.setText(resp.getText()+new String(buf, 0, len));
                status("Received "+len+" characters.");
            }
        }
        catch (Exception e)
        {
            status(e);
        }
    }

    /** Close connection */
    private void disconnect() throws IOException
    {
        try
        {
            status("Disconnecting ...");
            if (null != sock)
                sock.close();
            sock = null;
            status("Disconnected.");
        }
        catch (IOException e)
        {
            status(e);
            throw e;
        }
    }
    
    /** Display status information.
     * @param o Object. If Throwable, message will be visible in frame title */
    private void status(Object o)
    {
        // A throwable shows its message in the title. Every status is also printed to the console.
        if (o instanceof Throwable)
            f.setTitle(((Throwable)o).getMessage());
        else
            f.setTitle(o.toString());
        System.out.println(o);
    }
}
