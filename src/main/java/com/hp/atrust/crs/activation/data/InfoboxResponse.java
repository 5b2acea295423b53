package com.hp.atrust.crs.activation.data;

/**
 * Holds the data for standard infobox updates.
 *
 */
public class InfoboxResponse {

	/**
	 * smartcard command for file
	 */
	private String apduCommand;
	
	/**
	 * smartcard response to command
	 */
	private String apduResponse;


	/**
	 * Stores the command and response strings as given, without parsing or checking either one.
	 */
	public InfoboxResponse(String apduCommand, String apduResponse) {
		super();
		this.apduCommand = apduCommand;
		this.apduResponse = apduResponse;
	}

	public String getApduCommand() {
		return apduCommand;
	}

	public String getApduResponse() {
		return apduResponse;
	}

}
