package com.ixbevo.universalreader.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * A class containing utility methods related to primitive data type
 * 
 */
public class TypeUtil {

	/**
	 * Checks if a string consists of digits only
	 * 
	 * @param string
	 *            the string to be examined
	 * @return true if the string contain all digit or false otherwise
	 */
	public static boolean areDigits(String string) {

		// An empty string returns true, because the loop never runs.
		if (string == null) {
			return false;
		}
		else {
			for (int i = 0; i < string.length(); i++ ) {
				// Character.isDigit accepts any Unicode decimal digit, not only 0 to 9; full-width
				// digits also pass.
				if ( !Character.isDigit( string.charAt( i ) ) ) return false;
			}

			return true;
		}
	}

	/**
	 * Returns the given object as instance of {@code cls}, if it is possible to
	 * do so; {@code null} otherwise
	 * 
	 * @param <T>
	 *            the desired type of the return value
	 * @param obj
	 *            the object to be examined
	 * @param cls
	 *            type information for {@code <T>}
	 * @return the given object as instance of {@code cls}, if it is possible to
	 *         do so; {@code null} otherwise
	 */
	public static <T> T cast(Object obj, Class<T> cls) {

		if (obj == null) {
			return null;
		}
		else {
			// The check uses the runtime class, so an Integer held as Object can be cast to
			// Number.
			if (cls.isAssignableFrom(obj.getClass())) {
				return (T)obj;
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Removes whitespace and commas before parsing, keeping the decimal point. For example, "1,234
	 * 567" becomes "1234567".
	 */
	static String cleanNumber(String string) {

		return string.replaceAll( "[\\s,]+", "" );
	}

	/**
	 * This method provides the same semantics as {@code Object.equals} but
	 * accepts {@code null} reference(s). Note that if only one of the two
	 * references is {@code null}, this method will return {@code false}.
	 * 
	 * @param a
	 *            first object to be compared, maybe {@code null}
	 * @param b
	 *            second object to be compared, maybe {@code null}
	 * @return true if {@code a} and {@code b} are the same object or are equal
	 */
	public static boolean equals(Object a, Object b) {

		if (a == b) {
			return true;
		}
		else if (a == null || b == null) {
			return false;
		}
		else if (!a.getClass().equals(a.getClass())) {
			return false;
		}
		else {
			return a.equals(b);
		}
	}

	/**
	 * Converts the supplied value object into {@code boolean} value. The
	 * conversion follows the following rules:
	 * <ul>
	 * <li>If the supplied value is {@code null}, use {@code defaultValue}</li>
	 * <li>If the supplied value is an {@code Integer}, {@code Long},
	 * {@code Float} or {@code Double}, use {@code false} if it is equal to zero
	 * and {@code true} otherwise</li>
	 * <li>If the supplied value is a {@code Boolean}, use its value</li>
	 * <li>Otherwise, convert it to {@code String} and if its trimmed string
	 * value matches any of the following regular expressions (case sensitive),
	 * use {@code true}:
	 * <ul>
	 * <li>T.*</li>
	 * <li>t.*</li>
	 * <li>Y.*</li>
	 * <li>y.*</li>
	 * <li>1.*</li>
	 * </ul>
	 * </ul>
	 * 
	 * 
	 * @param value
	 *            the object to be converted
	 * @param defaultValue
	 *            the default value to be used if {@code value} is {@code null}
	 * @return the default value if {@code value} is {@code null}; otherwise the
	 *         converted value
	 */
	public static boolean toBoolean(Object value, boolean defaultValue) {

		if (value == null) {
			return defaultValue;
		}
		else if (value instanceof Integer) {
			return ((Integer)value) == 0 ? false : true;
		}
		else if (value instanceof Long) {
			return ((Long)value) == 0 ? false : true;
		}
		else if (value instanceof Float) {
			// For Float and Double, -0.0 counts as zero and gives false, while NaN gives true.
			return ((Float)value) == 0 ? false : true;
		}
		else if (value instanceof Double) {
			return ((Double)value) == 0 ? false : true;
		}
		else if (value instanceof Boolean) {
			return (Boolean)value;
		}
		else {
			// Only the first character after trimming matters. "yes", "TRUE" and "10" give true;
			// "no", "false", "0" and "" give false.
			String stringValue = value.toString().trim();
			return stringValue.startsWith("t")
					|| stringValue.startsWith("T")
					|| stringValue.startsWith("Y")
					|| stringValue.startsWith("y")
					|| stringValue.startsWith("1");
		}
	}

	/**
	 * @see #toBoolean(Object, boolean)
	 */
	public static boolean toBoolean(String value) {

		// Unlike the Object overload, null maps to false rather than to a caller-supplied default.
		if (value == null) {
			return false;
		}
		else {
			String trimmed = value.trim();
			return trimmed.startsWith("Y") || trimmed.startsWith("y")
					|| trimmed.startsWith("T") || trimmed.startsWith("t")
					|| trimmed.startsWith("1");
		}
	}

	public static Date toDate(String string, SimpleDateFormat format) {

		if (format == null) return null;

		try {
			// parse(String) reads from the start and ignores any text after a valid prefix. Only a
			// failure at the start returns null.
			return format.parse(string);
		}
		catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static double toDouble(Object value, double defaultValue) {

		if (value == null) {
			return defaultValue;
		}
		else if (value instanceof Number) {
			// Number values skip string parsing. A Long above 2^53 loses precision here.
			return ((Number)value).doubleValue();
		}

		String s = value.toString();
		if (s.length() == 0) {
			return defaultValue;
		}
		else {
			try {
				// Commas and whitespace are stripped first, so "1,234.5" gives 1234.5. A
				// whitespace-only string strips to "" and returns defaultValue.
				return Double.parseDouble(cleanNumber(s));
			}
			catch (Exception e) {
				return defaultValue;
			}
		}
	}

	/**
	 * Converts a string to a double value
	 * 
	 * @param value
	 *            string to be converted
	 * @param defaultValue
	 *            default value to be returned if the conversion fails
	 * @return a double value from the input string; {@code defaultValue} if
	 *         {@code value} is not a valid double literal
	 */
	public static double toDouble(String value, double defaultValue) {

		try {
			if (value != null && value.length() != 0) {
				// Unlike the Object overload, commas are not stripped here, so "1,234" returns
				// defaultValue.
				return Double.parseDouble(value);
			}
		}
		catch (Exception e) {
		}

		return defaultValue;
	}

	public static float toFloat(Object value, float defaultValue) {

		if (value == null) {
			return defaultValue;
		}
		else if (value instanceof Number) {
			return ((Number)value).floatValue();
		}

		String valueString = value.toString();
		if (valueString.length() == 0) {
			return defaultValue;
		}
		else {
			try {
				return Float.parseFloat(cleanNumber(valueString));
			}
			catch (Exception e) {
				return defaultValue;
			}
		}
	}

	public static float toFloat(String value, float defaultValue) {

		if (value == null) {
			return defaultValue;
		}
		else {
			try {
				// An empty string makes parseFloat throw, so it also returns defaultValue.
				return Float.parseFloat(value);
			}
			catch (Exception e) {
				return defaultValue;
			}
		}
	}

	/**
	 * Translate a byte array into hexadecimal string
	 * 
	 * @param bytes
	 *            the array to be translated
	 * @return hex string representing the bytes
	 */
	public static String toHexString(byte[] bytes) {

		StringBuilder result = new StringBuilder();

		for (byte b : bytes) {
			// & 0xFF maps the signed byte into 0 to 255, so -1 becomes "ff" rather than
			// "ffffffff". Single digits are zero-padded, so 0x0A becomes "0a". The result has two
			// uppercase characters per byte.
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() == 1) {
				result.append("0");
			}

			result.append(hex);
		}

		return result.toString().toUpperCase(Locale.US);
	}

	public static int toInt(Object value, int defaultValue) {

		if (value == null) {
			return defaultValue;
		}
		else if (value instanceof Number) {
			// intValue truncates and narrows. 3.9 gives 3, and a Long outside the int range wraps.
			return ((Number)value).intValue();
		}

		String s = value.toString();
		if (s.length() == 0) {
			return defaultValue;
		}
		else {
			try {
				// parseInt rejects decimals, so "3.9" returns defaultValue while "1,000" gives
				// 1000.
				return Integer.parseInt( cleanNumber( s ) );
			}
			catch (Exception e) {
				return defaultValue;
			}
		}
	}

	public static int[] toInt(String[] strings, int defaultValue) {

		if (strings == null) {
			return null;
		}

		int[] result = new int[strings.length];

		for (int i = 0; i < strings.length; i++ ) {
			// A null element goes through the Object overload's null branch and becomes
			// defaultValue.
			result[i] = toInt(strings[i], defaultValue);
		}

		return result;
	}

	public static Intent toIntent(String string) {

		if (string == null) {
			return null;
		}
		else {
			try {
				// URI_INTENT_SCHEME parses the "intent:" form that Intent.toUri produces. Any
				// parse error yields null.
				return Intent.parseUri(string, Intent.URI_INTENT_SCHEME);
			}
			catch (Exception e) {
				return null;
			}
		}
	}

	public static long toLong(Object value, long defaultValue) {

		if (value == null) {
			return defaultValue;
		}
		else if (value instanceof Number) {
			return ((Number)value).longValue();
		}

		String s = value.toString();
		if (s.length() == 0) {
			return defaultValue;
		}
		else {
			try {
				return Long.parseLong( cleanNumber( s ) );
			}
			catch (Exception e) {
				return defaultValue;
			}
		}
	}

	/**
	 * Generates a 32-characters hexadecimal representing the MD5 of the given
	 * byte array
	 * 
	 * @param bytes
	 *            input byte array
	 * @return a 32-characters hexadecimal representation of the MD5 of
	 *         {@code bytes}
	 */
	public static String toMd5HexString(byte[] bytes) {

		try {
			// An MD5 digest is 16 bytes, which toHexString turns into 32 characters.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(bytes);

			byte[] digest = md5.digest();
			return toHexString(digest);
		}
		catch (NoSuchAlgorithmException e) {
			// this should not happen
			throw new RuntimeException(e);
		}
	}

	/**
	 * Generates a 32-characters hexadecimal string representing the MD5 of the
	 * given string
	 * 
	 * @param string
	 *            input string
	 * @return a 32-characters hexadecimal representation of the MD5 of
	 *         {@code string}
	 */
	public static String toMd5HexString(String string) {

		// getBytes() uses the platform default charset, so the hash of non-ASCII text depends on
		// that charset.
		return toMd5HexString(string.getBytes());
	}

	public static URI toURI(String string) {

		if (string == null || string.length() == 0) {
			return null;
		}
		else {
			try {
				// URI.create throws IllegalArgumentException on bad syntax, and that maps to null
				// here.
				return URI.create(string);
			}
			catch (Exception e) {
				return null;
			}
		}
	}

	public static URL toURL(File file) {

		if (file == null) {
			return null;
		}
		else {
			URI uri = file.toURI();
			if (uri == null) {
				return null;
			}
			else {
				// The conversion goes through the file URI string, so the result uses the file:
				// scheme.
				return toURL(uri.toString());
			}
		}
	}

	public static URL toURL(String string) {

		if (string == null || string.length() == 0) {
			return null;
		}
		else {
			try {
				// A MalformedURLException, including one for an unknown protocol, maps to null.
				return new URL(string);
			}
			catch (Exception e) {
				return null;
			}
		}
	}

	public static Uri toUri(File file) {

		if (file == null) {
			return null;
		}
		else {
			URI uri = file.toURI();
			if (uri == null) {
				return null;
			}
			else {
				return toUri(uri.toString());
			}
		}
	}

	public static Uri toUri(String uriString) {

		if (uriString == null || uriString.length() == 0) {
			return null;
		}
		else {
			try {
				Uri uri = Uri.parse(uriString);
				return uri;
			}
			catch (Exception e) {
				return null;
			}
		}
	}

}
