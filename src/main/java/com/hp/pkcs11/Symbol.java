package com.hp.pkcs11;

import java.lang.reflect.Field;

/**
 * Utility class for getting symbolic names of the CK_ system constants.
 *
 */
class Symbol
{
	public static String name(int code, Class cls)
	{
		return name(code,cls,null);
	} /* name */

	/**
	 * Returns the name of the first declared field of cls whose int value equals code and whose
	 * name starts with prefix, or any name when prefix is null. Fields that cannot be read as
	 * static ints are skipped. With no match, returns for example "Unknown X: 0x12 (CKR_)".
	 */
	public static String name(int code, Class cls, String prefix)
	{
		Field[] fields = cls.getDeclaredFields();

		for (int i = 0; i < fields.length; i++)
		{
			try
			{
				int v = fields[i].getInt(null);
				String s = fields[i].getName();

				if (((code == v) && ((null == prefix) || s.startsWith(prefix))))
				{
					return s;
				} /* if */
			} /* try */
			catch (Exception e)
			{
				/* ignore */;
			} /* catch */
		} /* for */

		return "Unknown "+cls.getName()+": 0x"+Integer.toHexString(code)+(null != prefix?" ("+prefix+")":"");
	} /* name */

} /* Symbol */
