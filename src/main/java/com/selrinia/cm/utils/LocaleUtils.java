/*
 * Builds, once when the class loads, a sorted unmodifiable list of every ISO country code that
 * Locale reports. Each code is wrapped in a Country, which sorts by display name and compares for
 * equality by two-letter code. getCountry turns a two- or three-letter code into a Country.
 */
package com.selrinia.cm.utils;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Some utility methods related to the Locale API.
 */
public class LocaleUtils {
	private static final List<Country> COUNTRIES = initCountries();

	public static class Country implements Comparable<Country> {
		public enum CodeType {
			ISO_2,
			ISO_3
		}

		private final Locale mLocale;

		private Country(String countryCode) {
			mLocale = new Locale("", countryCode);
		}

		public String getCountryCode(CodeType codeType) {
			return codeType == CodeType.ISO_3 ? mLocale.getISO3Country() : mLocale.getCountry();
		}

		@Override
		public String toString() {
			return mLocale.getDisplayCountry();
		}

		@Override
		public int compareTo(@NonNull Country country) {
			// Sorting uses the display name in the default locale, e.g. "Germany" before "Greece",
			// while equals and hashCode go by the two-letter code.
			return toString().compareTo(country.toString());
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Country && mLocale.getCountry().equals(((Country) obj).mLocale.getCountry());
		}

		@Override
		public int hashCode() {
			return mLocale.getCountry().hashCode();
		}
	}

	private static List<Country> initCountries() {
		String[] countries = Locale.getISOCountries();

		List<Country> mapped = CollectionUtils.map(
				Arrays.asList(countries),
				(CollectionUtils.UnaryFunction<String, Country>) Country::new
		);

		Collections.sort(mapped);

		return Collections.unmodifiableList(mapped);
	}

	public static List<Country> getCountries() {
		return COUNTRIES;
	}

	public static Country getCountry(String countryCode) {
		if (countryCode.length() == 2) {
			// A two-letter code is wrapped directly without checking it against the ISO list, so
			// any two-character string yields a Country.
			return new Country(countryCode);
		} else if (countryCode.length() == 3) {
			// Three-letter codes are resolved by scanning COUNTRIES for a matching ISO-3 code; the
			// comparison is case-sensitive, so "DEU" matches while "deu" reaches the exception.
			for (Country country : getCountries()) {
				if (countryCode.equals(country.getCountryCode(Country.CodeType.ISO_3))) {
					return country;
				}
			}
		}

		throw new IllegalArgumentException("Illegal country code " + countryCode);
	}
}
