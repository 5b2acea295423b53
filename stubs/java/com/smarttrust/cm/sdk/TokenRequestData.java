/*
 * Stand-in for com.smarttrust.cm.sdk.TokenRequestData of the SmartTrust certificate manager (CCM) client SDK:
 * what one requested certificate shall hold.
 */
package com.smarttrust.cm.sdk;

import java.security.PublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Subject, public key, key usage and further data of one requested certificate. Subject
 * attributes are kept under the names the data keys "&lt;name&gt;.Value" use for the same
 * attribute.
 */
public class TokenRequestData {

	/** Subject attribute name ("CountryName", "SurName", ...) to value, in the order set. */
	final Map<String, String> subject = new LinkedHashMap<String, String>();

	/** Further data: extensions, custom attributes, validity, RA data. */
	final Map<String, String> data = new LinkedHashMap<String, String>();

	/** DER SubjectPublicKeyInfo. */
	byte[] publicKey = null;

	KeyUsage keyUsage = null;

	public TokenRequestData() {
	}

	public void setCountryName(String value) {
		subject.put("CountryName", value);
	}

	public void setSurname(String value) {
		subject.put("SurName", value);
	}

	public void setGivenName(String value) {
		subject.put("GivenName", value);
	}

	public void setTitle(String value) {
		subject.put("Title", value);
	}

	public void setCommonName(String value) {
		subject.put("CommonName", value);
	}

	public void setInitials(String value) {
		subject.put("Initials", value);
	}

	public void setDMDName(String value) {
		subject.put("DMDName", value);
	}

	public void setStateOrProvince(String value) {
		subject.put("StateOrProvinceName", value);
	}

	public void setLocality(String value) {
		subject.put("LocalityName", value);
	}

	public void setStreetAddress(String value) {
		subject.put("StreetAddress", value);
	}

	public void setOrganization(String value) {
		subject.put("OrganisationName", value);
	}

	public void setOrganizationUnit(String value) {
		subject.put("OrganisationalUnit", value);
	}

	public void setTelephoneNumber(String value) {
		subject.put("TelephoneNumber", value);
	}

	public void setEmailAddress(String value) {
		subject.put("EmailAddress", value);
	}

	public void setData(String key, String value) {
		data.put(key, value);
	}

	public void setPublicKey(PublicKey key) {
		publicKey = key.getEncoded();
	}

	/**
	 * @param subjectPublicKeyInfo the key as DER SubjectPublicKeyInfo
	 */
	public void setPublicKey(byte[] subjectPublicKeyInfo) {
		publicKey = subjectPublicKeyInfo;
	}

	public void setKeyUsage(KeyUsage usage) {
		keyUsage = usage;
	}

	/**
	 * Appends this entry's fields (see Connector), each name with the given prefix. A subject
	 * attribute is sent as the data key "&lt;name&gt;.Value", unless that data key is set too,
	 * which then wins.
	 */
	void write(StringBuilder f, String prefix) {
		f.append(Request.field(prefix + "publicKey", null == publicKey ? "" : Base64.getEncoder().encodeToString(publicKey)));
		f.append(Request.field(prefix + "keyUsage", null == keyUsage ? "" : keyUsage.names()));
		for (Map.Entry<String, String> e : subject.entrySet()) {
			if (!data.containsKey(e.getKey() + ".Value")) {
				write(f, prefix + e.getKey() + ".Value", e.getValue());
			}
		}
		for (Map.Entry<String, String> e : data.entrySet()) {
			write(f, prefix + e.getKey(), e.getValue());
		}
	}

	private static void write(StringBuilder f, String key, String value) {
		if (null != value && 0 != value.length()) {
			f.append(Request.field(key, value));
		}
	}
}
