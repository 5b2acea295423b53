package com.hp.atrust.tools;

/** Store the data of each image scanned by the scanner application.
	*/
public class SignedImage
{
	/**
	 * type, cin, csn, format and image are filled by ScannerWrapper from the scanned file.
	 */
	public byte[] image;
	public byte[] signature;
	public String type;
	public String cin;
	public String csn;
	public String format;
	public String certSerialNr;
	public String signTime;
	public String arcId;
}
