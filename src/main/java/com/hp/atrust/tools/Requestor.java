package com.hp.atrust.tools;

import com.smarttrust.cm.sdk.Request;

/** Interface to transfer a new user.
 */
public interface Requestor
{
	/** Get the request to register.
	* @return	A Request object to register.
	*/
	Request getRequest() throws Exception;
}
