/*
 * Turns a map of CMS parameter strings into public final fields. Missing or unparsable numbers
 * fall back to defaults instead of failing. The CMS type comes from an explicit entry or else from
 * the machine name, and the notice text defaults from that type. The type always lands between
 * TYPE_UNKNOWN and TYPE_TEST, so toString can index CmsTypeString with it.
 */
package com.hp.atrust.cache;

import com.hp.atrust.tools.Version;

import java.util.Map;

public class CmsParam
{
    public final Version version;
    public final String machine;
    public final int tempCertExp;
    public final int raFlags;
    public final Version minClient;
    public final int roType;
    public final int cmsType;
    public final String notice;

    public CmsParam(Map m)
    {
        version = new Version((String)m.get(VERSION));
        machine = (String)m.get(MACHINE);
        int tmp = 0;
        try
        {
            // A missing key gives null, which parseInt rejects with a NumberFormatException; the
            // catch keeps tmp at 0, so "x" or no entry gives 0 while "1" gives 1.
            tmp = Integer.parseInt((String)m.get(TEMPCERTEXP));
        }
        catch (Exception ignore) {}
        tempCertExp = tmp;
        tmp = 0;
        try
        {
            tmp = Integer.parseInt((String)m.get(RAFLAGS));
        }
        catch (Exception ignore) {}
        raFlags = tmp;
        minClient = new Version((String)m.get(MINCLIENT));
        // Unlike the two fields above, roType falls back to ROdefault (3), not 0.
        tmp = ROdefault;
        try
        {
            tmp = Integer.parseInt((String)m.get(ROTYPE));
        }
        catch (Exception ignore) {}
        roType = tmp;
        if (m.containsKey(CMSTYPE))
        {
            tmp = TYPE_UNKNOWN;
            try
            {
                tmp = Integer.parseInt((String)m.get(CMSTYPE));
            }
            catch (Exception ignore) {}
            // Explicit values outside 0..3 become TYPE_UNKNOWN, so "7" and an unparsable string
            // both give 0.
            if ((TYPE_UNKNOWN <= tmp) && (TYPE_TEST >= tmp))
                cmsType = tmp;
            else
                cmsType = TYPE_UNKNOWN;
        }
        else
        {
            // Padding both the list and the name with spaces matches whole names only: "CMS"
            // searches for " CMS " and misses "CMS2". A null machine becomes " null " and yields
            // TYPE_TEST.
            if (-1 <
                " CATRAIN MAUSI ".indexOf(" " + machine + " "))
                cmsType = TYPE_TRAINING;
            else
                if (-1 <
                    " CMSNODE1 CMSNODE2 CMS2 ".indexOf(" " + machine + " "))
                    cmsType = TYPE_PRODUCTION;
                else
                    cmsType = TYPE_TEST;
        }
        // An explicit Notice entry always wins; otherwise training and test systems get a
        // bracketed marker, and other types get an empty string.
        if (m.containsKey(NOTICE))
            notice = (String)m.get(NOTICE);
        else
            if (TYPE_TRAINING == cmsType)
                notice = "[SCHULUNG]";
            else
                if (TYPE_TEST == cmsType)
                    notice = "[TESTSYSTEM]";
                else
                    notice = "";
    }

    public String toString()
    {
        return "CMS version " + version + " on " + machine + " type " +
            CmsTypeString[cmsType] + " notice=\"" + notice +
            "\" \nCMS parameters: ra=" + raFlags + " ro=" + roType +
            " tmpCert=" + tempCertExp + " minV=" + minClient;
    }


    public static final String MACHINE = "Machine".intern();
    public static final String VERSION = "Version".intern();
    public static final String TEMPCERTEXP = "TempCertExp".intern();
    public static final String RAFLAGS = "RAFlags".intern();
    public static final String MINCLIENT = "MinClient".intern();
    public static final String ROTYPE = "ROType".intern();
    public static final String SITE = "Site".intern();
    public static final String CMSTYPE = "CmsType".intern();
    public static final String NOTICE = "Notice".intern();

    public static final int ROissue = 1;
    public static final int ROrevoke = 2;
    public static final int ROissuerevoke = 3;
    /**
     * Its value 3 equals ROissue | ROrevoke.
     */
    private static final int ROdefault = ROissuerevoke;
    public static final int SO = 4;
    public static final int FLAGS_M_PRIVILEGED = 0x1;

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_PRODUCTION = 1;
    public static final int TYPE_TRAINING = 2;
    public static final int TYPE_TEST = 3;

    /**
     * Indexed by the TYPE_ constants, so its order must match their values 0 to 3.
     */
    public static final String[] CmsTypeString =
        {"UNKNOWN", "PRODUCTION", "TRAINING", "TEST"};
}
