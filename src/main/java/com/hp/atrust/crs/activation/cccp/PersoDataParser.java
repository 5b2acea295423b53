package com.hp.atrust.crs.activation.cccp;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

/**
 * The persodata sent from the server contains APDUs in binary format (as described on
 * CCC+ specification). To generate a list of APDUs the binary persodata needs to be parsed.
 *
 */

public class PersoDataParser {

    /**
     * One parsed record: an optional two-byte EF to select first, the command bytes, and an
     * eight-byte signature.
     */
    private class DataEntry {
        public byte[] ef;
        public byte[] cmd;
        public byte[] sig;
    }

    private List<DataEntry> PersoRecords = new ArrayList<>();


    /**
     * persodata (as returned from server) in base64 format
     * @param PersoData
     * @return true if parsing was successfull
     */
    public boolean parse(String PersoData) {

        // An empty string returns true without resetting, so records from an earlier parse are
        // kept.
        if (PersoData.length() <= 0) {
            return true;
        }

        byte[] data = null;
        try {
            // Invalid base64 makes the decoder throw; this is reported as false rather than thrown
            // on.
            data = Base64.getDecoder().decode(PersoData);
        } catch(Exception e) {
            return false;
        }

        if (null == data) {
            return false;
        }

        return parse(data);
    }

    /**
     * parseses persodata in binary format.
     * @param persoData parsing binary persodata
     * @return true if parsing was successfull
     */
    private boolean parse(byte[] persoData) {
        // Each binary parse starts a new list. A failed parse keeps the records read before the
        // error.
        PersoRecords = new ArrayList<>();

        if (persoData.length <= 0) {
            return true;
        }

        try {
            int idx = 0;
            // The header is four bytes: byte 1 holds the record count, bytes 2 and 3 are reserved,
            // and byte 0 is not read.
            int NUM_RECORDS = persoData[1] & 0xff;
            idx += 2;
            idx += 2; // reserved

            // Each record is a 2-byte EF, a 1-byte length L, L command bytes, then 8 signature
            // bytes. For example, L=5 gives a 16-byte record.
            for (int i = 0; i < NUM_RECORDS; i++) {
                DataEntry d = new DataEntry();

                // if EF is set to 0x0000 the cmd is not a SELECT command
                if (0 == persoData[idx] && 0 == persoData[idx + 1]) {
                    d.ef = null;
                } else {
                    d.ef = new byte[2];
                    d.ef[0] = persoData[idx];
                    d.ef[1] = persoData[idx + 1];
                }
                idx += 2;

                // The mask reads the length as unsigned, 0..255.
                int len = (int)persoData[idx] & 0xff;
                idx += 1;
                d.cmd = new byte[len];
                System.arraycopy(persoData, idx, d.cmd, 0, d.cmd.length);
                idx += len;

                d.sig = new byte[8];
                System.arraycopy(persoData, idx, d.sig, 0, d.sig.length);
                idx += d.sig.length;

                PersoRecords.add(d);
            }
        } catch (Exception e) {
            // Truncated data shows up as an index exception and is reported as false.
            return false;
        }

        return true;
    }

    private static void addDelimitierIfRequired(StringBuilder sb) {
        if (sb.length() > 0) {
            sb.append("|");
        }
    }

    /**
     * generates the APDU list as used by the smartcard class
     * @param ApduList stringbuffer for the apdu list
     * @param SmResponseValues stringbuffer for the expected MAC of the SM block response
     */
    public void generateApduList(StringBuilder ApduList, StringBuilder SmResponseValues) {

        // Both builders get exactly one "|"-separated entry per APDU, so executeApduBlock can
        // match entries by position.
        for (DataEntry d : PersoRecords) {

            // add select to apdu list if defined in response
            if (null != d.ef) {
                addDelimitierIfRequired(ApduList);
                // SELECT by file ID with the record's EF. The ";9000" suffix is the status word
                // executeApduBlock expects.
                String cmd = "00A4000C02" + DatatypeConverter.printHexBinary(d.ef) + ";9000";
                ApduList.append(cmd);

                addDelimitierIfRequired(SmResponseValues);
                SmResponseValues.append("x"); // X --> response is not checked!
            }

            // add apdu cmd to list if defined in response
            if (null != d.cmd) {
                String cmd = DatatypeConverter.printHexBinary(d.cmd);
                addDelimitierIfRequired(ApduList);
                ApduList.append(cmd);

                // Eight signature bytes become 16 hex characters, the MAC expected at the end of
                // this command's response.
                String sig = DatatypeConverter.printHexBinary(d.sig);
                addDelimitierIfRequired(SmResponseValues);
                SmResponseValues.append(sig);
            }
        }
    }
}
