package com.hp.atrust.cmsUtil;

import com.hp.atrust.cccp.CccpRequest;
import com.hp.atrust.cccp.CccpResponse;
import com.hp.atrust.constants.Common;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.explorer.CommonData;

import java.util.Map;
import java.util.ResourceBundle;

/**
 * A utility class to retrieve time off the server.
 */
public class TimeFetcher {
	private static ResourceBundle resSE=ResourceBundle.getBundle("crs");

	/**
	 * Get the current time off the CMS.
	 * @return The time as sent by the CMS.
	 */
	public static final String getCurrentCmsTime() throws Exception {
		CommonData commonData = CommonData.getInstance();

		CccpRequest req = new CccpRequest(CccpAction.CMS_TIME, commonData.raCode, commonData.raBranch);
		CccpResponse res = commonData.cccpDisp.send(req);
		// Both positive and negative return values fail; only negative adds the
		// contact-administrator text.
		if( 0 < res.getRetVal() ) { throw new Exception(res.getMessage()); }
		else if ( 0 > res.getRetVal() ) { throw new Exception(res.getMessage()+"\n"+resSE.getString("msg_PleaseContactSystemAdm")); }

		Map retVals=res.getValues(1);
		if( null!=retVals ) {
			String time=(String)retVals.get(Common.TIME);
			// Only a 17-character value is accepted; anything else falls through to the exception.
			if( null!=time && 17==time.length() ) {
				return time;
			}
		}

		throw new Exception("BUG: Couldn't retrieve 14 digit time from CMS.");
	}
}
