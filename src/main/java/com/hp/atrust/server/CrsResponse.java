/*
 * Builds the XML reply for one parsed request and frames it for the socket. The constructor picks
 * a body by request type (an error, supervision only, card identity or certificate pickup), and
 * each body embeds a supervision value made from the time of day, a factor sent with the request
 * and whether an SSL certificate is loaded. It then prefixes a 0xff marker and a four-digit UTF-8
 * length. All work happens in the constructor, so the framed string is complete before getBytes
 * turns it into the bytes to send.
 */
package com.hp.atrust.server;

import com.hp.atrust.crs.Crs;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CrsResponse
{
    /**
     * Holds the framed reply: the marker character, the four length digits and the XML body. It is
     * also read directly for tracing before sending.
     */
    protected String respString = null;
    /**
     * Stays 0 when the request is null or when calcSupervision throws, so error replies then carry
     * 0.
     */
    public int supervision = 0;

    public CrsResponse(CrsRequest req)
    {
        // check for errors
        if (null == req)
        {
            CrsServer.debug(new Exception("Request==null"));
            respString = makeError(null, 100, "Internal error");
        }
        else
        {
            // Supervision is computed before the switch because every make method reads the field.
            // If anything here throws, the catch builds an error whose code is the request type.
            try
            {
                // calculate supervision info
                supervision = calcSupervision(req.supervision);
                switch (req.type)
                {
                case -2:
                    respString = makeError(req, 99, "Request failed");
                    break;
                case -1:
                    respString = makeError(req, 101, "Invalid request");
                    break;
                case 0:
                    respString = makeError(req, 102, "No request");
                    break;
                case 1:
                    respString = makeSuper(req);
                    break;
                case 2:
                    respString = makeCard(req);
                    break;
                case 3:
                    respString = makeXccp(req);
                    break;
                default:
                    respString = makeError(req, 103, "Invalid request type");
                    break;
                }
            }
            catch (Throwable t)
            {
                CrsServer.debug(t);
                respString = makeError(req, req.type, t.toString());
            }
        }
        // now prepend length info, independent where respString was generated
        int len = respString.getBytes(StandardCharsets.UTF_8).length;
        // Only the last four decimal digits of the body's UTF-8 length are kept. For example, a
        // 57-byte body gives "000057", cut to "0057", and the frame is char 0xff followed by
        // "0057".
        String prefix = "0000"+String.valueOf(len);
        prefix = String.valueOf((char)0xff) + prefix.substring(prefix.length()-4);
        respString = prefix + respString;
    }
    
    /**
     * The marker is written as the single byte 0xff; the length digits and the body follow as
     * UTF-8.
     */
    public byte[] getBytes()
    {
        if (null != respString)
        {
            // A Java char 0xff would encode as two bytes in UTF-8, so the first character is
            // dropped and a raw 0xff byte is written in its place.
            byte[] rest = respString.substring(1).getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[1 + rest.length];
            out[0] = (byte)0xff;
            System.arraycopy(rest, 0, out, 1, rest.length);
            return out;
        }
        else
            return new byte[0];
    }
    
    /* Supervision different for each response:
     * (minutes on that day*factor%911)*2 + (cert present?1:0) */
    private int calcSupervision(int factor)
    {
        Calendar cal = new GregorianCalendar();
        // Minutes since local midnight, from 0 to 1439; for example, 14:30 gives 870.
        int m = cal.get(cal.HOUR_OF_DAY)*60 + cal.get(cal.MINUTE);
        CrsServer.debug("m="+m+" ("+cal.get(cal.HOUR_OF_DAY)+":"+cal.get(cal.MINUTE)+")");
        // The lowest bit of the result carries this flag: it is odd when a certificate is loaded
        // and even otherwise.
        int c = (null == Crs.getInstance().getSSLCertificate() ? 0 : 1);
        // The remainder is taken of the product, not of m. For example, factor 3 at 14:30 gives
        // 2610 % 911 = 788, times 2 is 1576, plus 1 with a certificate gives 1577.
        return (factor*m%911)*2 + c;
    }
    
    private String makeError(CrsRequest req, int code, String msg)
    {
        // The request's own error detail, if any, is appended in parentheses after the fixed
        // message.
        if (null != req)
            if (null != req.errMsg)
                msg = msg + " ("+req.errMsg+")";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<A-Trust-CRS>\n" +
        "	<Supervision Value=\""+supervision+"\"/>\n" +
        "	<CertData CIN=\"\" SigCertID=\"\" EncCertID=\"\"/>\n" +
        "	<Card Status=\"NOK\" Message=\""+escape(msg)+" ("+code+")\"/>\n" +
        "</A-Trust-CRS>";
    }

    private String makeSuper(CrsRequest req)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<A-Trust-CRS>\n" +
        "	<Supervision Value=\""+supervision+"\"/>\n" +
        "</A-Trust-CRS>";
    }

    private String makeCard(CrsRequest req)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<A-Trust-CRS>" +
        "	<Supervision Value=\""+supervision+"\"/>\n" +
        "	<Card-Identity CardNr=\""+escape(""+req.cardNr)+"\" PubKeyB=\""+escape(""+req.pubKeyB)+"\" PubKeyE=\""+escape(""+req.pubKeyE)+"\"/>\n" +
        "	<Card Status=\""+escape(""+req.cardStatus)+"\" Message=\""+escape(""+req.cardMsg)+"\"/>\n" +
        "</A-Trust-CRS>";
    }

    private String makeXccp(CrsRequest req)
    {
        // The reply is OK only when there is no pickup error and the new CIN and both certificate
        // IDs are non-empty. Otherwise the message is the pickup error, or a fixed text when the
        // error is empty.
        boolean ok = (null == req.pickupError || 0 == req.pickupError.length()) &&
        null != req.newCin && 0 != req.newCin.length() &&
        null != req.newSigCert && 0 != req.newSigCert.length() &&
        null != req.newEncCert && 0 != req.newEncCert.length();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<A-Trust-CRS>\n" +
        "	<Supervision Value=\""+supervision+"\"/>\n" +
        "	<CertData CIN=\""+escape(""+req.newCin)+"\" SigCertID=\""+escape(""+req.newSigCert)+"\" EncCertID=\""+escape(""+req.newEncCert)+"\"/>\n" +
        (ok ? "	<Card Status=\"OK\"/>\n" :
             "	<Card Status=\"NOK\" Message=\""+escape(null==req.pickupError || 0==req.pickupError.length() ? "Es wurden keine Zertifikate ausgestellt" : ""+req.pickupError)+"\"/>\n") +
         "</A-Trust-CRS>";
    }

    /**
     * Replaces the five XML-special characters with entities so values stay valid inside
     * double-quoted attributes. A null argument yields the text "null".
     */
    private static String escape(String s)
    {
        if (null == s)
            return "null";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i=0; i<s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
}
