/*
 * Phone-number helpers built on libphonenumber, parsing input with "US" as the default region.
 * They normalize to E.164, format for display, map a calling code to a region, and produce example
 * numbers for input hints.
 */
package com.bradalia.util;

import com.bradalia.app.App;
import com.bradalia.app.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;

public class AugustPhoneUtil {
	
	private final static LogUtil LOG = LogUtil.getLogger(AugustPhoneUtil.class);

	public static String getNormalizedPhoneNumber(String phone) {
		// Null input becomes an empty string rather than "+".
		if (phone == null) {
			phone = "";
		} else {
			try {
				// With "US" as the default region, input without a leading + is read as a US
				// number before being converted to E.164.
				Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(phone, "US");
				phone = PhoneNumberUtil.getInstance().format(number, PhoneNumberFormat.E164);
			} catch (Exception e) { 
				LOG.warn("libPhoneNumber doesn't like the number '{}'.  Cleaning it up ourselves...", phone);
				// Fallback path: any parse failure keeps only the digits and adds a plus sign, so
				// if "12-34" failed to parse the result would be "+1234".
				phone = phone.replaceAll("[^0-9]", "");
				phone = "+" + phone;
			}
		}
		return phone;
	}
	
	public static String getFormattedPhoneNumber(String phone) {
		try {
			Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(phone, "US");
			// On a parse failure the input string is returned unchanged.
			phone = PhoneNumberUtil.getInstance().format(number, PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
			LOG.warn("getPhoneDisplay could not parse phone number '{}'. Displayed phone might not be formatted properly", phone);
		}
		
		return phone;
	}
	
	public static String getRegionCode(String countryCode) {
		String phoneNumberRegion = null;
		if (countryCode != null) {
			// Example: "+ 44" becomes "44", then 44; non-numeric text makes Integer.parseInt throw
			// NumberFormatException to the caller.
			countryCode = countryCode.replace("+", "");
			countryCode = countryCode.replace(" ", "");
			int phoneCountryCode = Integer.parseInt(countryCode);
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			phoneNumberRegion = phoneUtil.getRegionCodeForCountryCode(phoneCountryCode);
			// "ZZ" is libphonenumber's unknown-region code, so unknown calling codes return null.
			if (phoneNumberRegion.equals("ZZ"))
				phoneNumberRegion = null;
		}
			
		return phoneNumberRegion;
	}
	
	public static String getExamplePhoneNumber(String regionCode){
		Phonenumber.PhoneNumber examplePhone = null;
		if (regionCode != null) 
			examplePhone = PhoneNumberUtil.getInstance().getExampleNumber(regionCode);
		
		String examplePhoneString = null;
		// Uses national format; a null region or a region with no example falls back to the
		// generic hint string resource.
		if (examplePhone != null)
			examplePhoneString = PhoneNumberUtil.getInstance().format(examplePhone, PhoneNumberFormat.NATIONAL);
		else 
			examplePhoneString = App.getApp().getString(R.string.SIGNUP_mobile_generic_hint);

		
		return examplePhoneString;
	}
}
