package com.ixtafen.cocacola.londonbeat.server;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * The countries offered on the share screen, sorted by English name. countryValue holds the
 * names the spinner shows and countryKey, at the same index, the ISO 3166 three-letter code sent
 * to the server as countryId.
 */
public class UploadCountryNames {

	public static final String[] countryKey;
	public static final String[] countryValue;

	static {
		String[] codes = Locale.getISOCountries();
		Locale[] countries = new Locale[codes.length];
		for (int i = 0; i < codes.length; i++) {
			countries[i] = new Locale("", codes[i]);
		}
		Arrays.sort(countries, new Comparator<Locale>() {
			public int compare(Locale a, Locale b) {
				return a.getDisplayCountry(Locale.ENGLISH).compareTo(b.getDisplayCountry(Locale.ENGLISH));
			}
		});
		countryKey = new String[countries.length];
		countryValue = new String[countries.length];
		for (int i = 0; i < countries.length; i++) {
			countryKey[i] = countries[i].getISO3Country();
			countryValue[i] = countries[i].getDisplayCountry(Locale.ENGLISH);
		}
	}
}
