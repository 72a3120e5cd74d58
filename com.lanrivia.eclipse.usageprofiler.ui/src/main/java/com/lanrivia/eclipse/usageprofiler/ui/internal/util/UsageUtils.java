package com.lanrivia.eclipse.usageprofiler.ui.internal.util;

import com.lanrivia.common.core.Machines;
import com.lanrivia.common.core.PlatformInfo;
import com.lanrivia.eclipse.usageprofiler.UsageProfilerPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.SWT;
import org.osgi.framework.Bundle;

public class UsageUtils {

	public static String getOS() {
		return Platform.getOS();
	}

	public static String getOSName() {
		return System.getProperty("os.name");
	}

	/**
	 * Returns whether or not the OS is Linux.
	 */
	public static boolean isLinux() {
		return "linux".equalsIgnoreCase(getOSName());
	}

	/**
	 * Returns the contents of the <i>release</i> info file typically available on
	 * Linux distros. This method will return "" if the information cannot be determined.
	 */
	public static String getLinuxDistroName() {

		// The files are tried in this order and the first readable one wins. Only its first line
		// is returned, and an empty file gives "" without trying the rest.
		String[] files = new String[] {
			"/etc/lsb-release", "/etc/release", "/etc/lsb_release", "/proc/version_signature",
			"/proc/version", "/etc/issue"
		};

		for (int i = 0; i < files.length; i++) {
			File file = new File(files[i]);
			if (file.exists() && file.canRead()) {
				try {
					return getFileContents(file);
				} catch (IOException e) {
					// Ignore.
				}
			}
		}

		return "";
	}

	/**
	 * Is the current platform MacOS?
	 */
	public static boolean isMac() {
		return getOSName().toLowerCase().startsWith("mac");
	}

	/**
	 * Returns the current SWT platform.
	 */
	public static String getSWTPlatform() {
		return SWT.getPlatform();
	}

	public static String getCurrentLocale() {
		return Locale.getDefault().toString();
	}

	public static String getEclipseProductName() {
		return PlatformInfo.getIDEName();
	}

	public static String getEclipseVersion() {
		// Cached in a static field. The "0.0.0" fallback is cached too, so a failed lookup is not
		// retried.
		if (ideVersion == null) {
			try {
				ideVersion = getVersionString("org.eclipse.ui");
			} catch (Exception e) {
				// Ignore.
			}

			if (ideVersion == null || ideVersion.length() == 0) {
				// Fall back to a default version.
				ideVersion = "0.0.0";
			}
		}

		return ideVersion;
	}

	/**
	 * Return unique id for install instance. This is the MD5 of a local machine code.
	 */
	public static String getInstanceID() {
		if (instanceID == null) {
			instanceID = calculateInstanceID();
		}

		return instanceID;
	}

	/**
	 * Returns the current compiler compliance level (e.g. "1.4").
	 */
	public static String getCompilerComplianceLevel() {
		try {
			// Any Throwable, including a linkage error, gives "".
			return JavaCore.getOption(JavaCore.COMPILER_COMPLIANCE);
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * Returns the default JVM used to launch applications, falling back to the
	 * compiler compliance level. A typical result might be jdk1.6.0_04 or jre1.4.
	 * It is possible for there to be no default JVM set, in which case the
	 * version of the running VM will be used.
	 */
	public static String getDefaultJVM() {
		// A name with no digit, such as "jdk", is replaced by the compliance level, e.g. "jre1.6".
		// If the level is empty the result is just "jre".
		String jvmName = getDefaultJVMImpl();
		// Use the JVM name only if it contains a version number.
		if (containsDigits(jvmName) && !jvmName.startsWith("MyEclipse"))
			return jvmName;

		// Fallback to the compiler compliance level.
		return "jre" + getCompilerComplianceLevel();
	}

	/**
	 * Returns the name of the default JVM install, or the version of the
	 * running VM.
	 */
	private static String getDefaultJVMImpl() {
		// Throwable is caught so that linkage errors also end up as "".
		try {
			IVMInstall defaultJVM = JavaRuntime.getDefaultVMInstall();
			if (defaultJVM == null)
				return System.getProperty("java.version");

			String name = defaultJVM.getName();
			// Generic names are replaced by the install directory name, e.g. "jdk1.6.0_04".
			if ("eclipse".equals(name) || "jdk".equals(name) || name.startsWith("MyEclipse")) {
				// Use the install directory name instead.
				name = defaultJVM.getInstallLocation().getName();
			}

			return name;
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * Returns whether the specified string contains any digits.
	 */
	private static boolean containsDigits(String text) {
		if (text == null)
			return false;

		for (int i = 0; i < text.length(); i++) {
			if (Character.isDigit(text.charAt(i)))
				return true;
		}

		return false;
	}

	/**
	 * Computes the MD5 checksum of a byte array as a hex string.
	 * 
	 * @param data
	 *            the byte array.
	 * @return the computed checksum of the data.
	 */
	static public String calculateMD5(byte[] data) {
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException exception) {
			throw new RuntimeException(exception.getMessage());
		}

		messageDigest.update(data);

		StringBuffer buf = new StringBuffer();
		byte digest[] = messageDigest.digest();
		for (int i = 0; i < digest.length; i++) {
			// Each byte gives two hex digits, high nibble first. The & 0x0f drops sign extension,
			// so (byte) -1 gives "ff" and 0x0A gives "0a". MD5's 16 bytes give 32 characters.
			buf.append(Integer.toHexString((digest[i] >> 4) & 0x0f));
			buf.append(Integer.toHexString(digest[i] & 0x0f));
		}
		return buf.toString();
	}

	/**
	 * Return unique id for install instance. This is the MD5 of a local machine code.
	 */
	private static String calculateInstanceID() {
		byte[] data = Machines.getOneLocalCode().getText().getBytes();
		// Upper-cased, so the ID is 32 characters from 0-9 and A-F.
		return calculateMD5(data).toUpperCase();
	}

	// ---- Strings ----------------------------

	public static String[] splitString(String string, String separator, boolean trimSubstrings) {
		// string must not be null. Empty pieces are kept, e.g. "a, b,,c" with "," and trimming
		// gives ["a", "b", "", "c"].
		return splitString(string, 0, string.length(), separator, trimSubstrings, true);
	}

	public static String[] splitString(String string, int start, int end, String separator,
			boolean trimSubstrings, boolean includeEmptyStrings) {
		// An empty or reversed range gives an empty array, not one empty string.
		if (end <= start)
			return new String[0];

		ArrayList substringList = new ArrayList();

		int startIndex = start;
		int separatorLength = separator.length();
		int separatorIndex = string.indexOf(separator, startIndex);

		// Separators found at or after end are ignored, so only [start, end) is split.
		while (separatorIndex >= 0 && separatorIndex < end) {
			addToList(
					substringList,
					string.substring(startIndex, separatorIndex),
					trimSubstrings,
					includeEmptyStrings);

			startIndex = separatorIndex + separatorLength;
			separatorIndex = string.indexOf(separator, startIndex);
		}

		addToList(
				substringList,
				string.substring(startIndex, end),
				trimSubstrings,
				includeEmptyStrings);

		if (substringList.isEmpty()) {
			return new String[0];
		} else {
			String[] substrings = new String[substringList.size()];
			substringList.toArray(substrings);

			return substrings;
		}
	}

	public static String pluralize(int count, String single) {
		// The count uses the default locale's grouping, e.g. 1 gives "1 file", 0 gives "0 files"
		// and 1200 gives "1,200 files" in an English locale.
		if (count == 1)
			return NumberFormat.getNumberInstance().format(count) + " " + single;
		else
			return NumberFormat.getNumberInstance().format(count) + " " + single + "s";
	}

	// ---- Implementations ----------------------------

	public static long getMaxRuntimeMemory() {
		Runtime runtime = Runtime.getRuntime();

		// Attempt to fetch the maxMemory() method via reflection.
		try {
			// Looked up by reflection; any failure returns -1.
			Method method = runtime.getClass().getMethod("maxMemory", null);

			Long value = (Long) method.invoke(runtime, null);
			return value.longValue();
		} catch (Throwable e) {
			// Ignore.
		}

		return -1;
	}

	public static String getNextUploadDate() {
		// Return empty string if running with runtime workspace.
		if (UsageProfilerPlugin.getPlugin().isRuntimeWorkspace())
			return "";

		long uploadTime = UsageProfilerPlugin.getPlugin().getNextUploadTime();
		// SHORT date and time in the default locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		return df.format(new Date(uploadTime));
	}

	// ---- Helpers ----------------------------

	private static void addToList(ArrayList list, String string, boolean trimSubstrings,
			boolean includeEmptyStrings) {
		if (trimSubstrings)
			string = string.trim();

		if (includeEmptyStrings || string.length() > 0)
			list.add(string);
	}

	/**
	 * Returns the Bundle-Version of the plugin with the specified ID, or
	 * <code>null</code> if there is no such plugin.
	 */
	private static String getVersionString(String pluginId) {
		Bundle bundle = Platform.getBundle(pluginId);
		if (bundle == null)
			return null;

		return bundle.getHeaders().get("Bundle-Version");
	}

	/**
	 * Returns the first line of a file, trimmed, or <code>""</code> if the file
	 * is empty.
	 */
	private static String getFileContents(File file) throws IOException {
		// Only the first line is read.
		BufferedReader in = new BufferedReader(new FileReader(file));
		String line = in.readLine();
		in.close();
		if (line != null) {
			return line.trim();
		} else {
			return "";
		}
	}

	/**
	 * Convert the specified string to one that is CSV safe (ie. can be inserted into a comma
	 * separated file).
	 */
	public static String encodeString(String string) {
		if (string == null)
			return string;

		// Only strings containing commas, returns, newlines or back slashes need
		// to be encoded.
		if (string.indexOf(',') == -1 && string.indexOf('\n') == -1 && string.indexOf('\r') == -1
				&& string.indexOf('\\') == -1)
			return string;

		// Backslash is escaped first so that the other escapes can be decoded unambiguously, e.g.
		// "a,b\c" becomes "a\_b\\c". The output never contains a comma, CR or LF.
		StringBuffer buf = new StringBuffer(string.length());
		char[] chars = string.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {
				case '\\':
					buf.append("\\\\");
					break;
				case '\r':
					buf.append("\\r");
					break;
				case '\n':
					buf.append("\\n");
					break;
				case ',':
					buf.append("\\_");
					break;
				default:
					buf.append(chars[i]);
					break;
			}
		}
		return buf.toString();
	}

	/**
	 * Decodes a string that was encoded by {@link #encodeString(String)}.
	 */
	public static String decodeString(String string) {
		if (string == null)
			return string;

		// Only strings containing back slashes need to be decoded.
		if (string.indexOf('\\') == -1)
			return string;

		StringBuffer buf = new StringBuffer(string.length());
		char[] chars = string.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// A lone trailing backslash is copied as it is. A backslash followed by an unknown
			// character drops both characters.
			if (chars[i] == '\\' && i + 1 < chars.length) {
				// Try to decode the next character.
				i++;
				if (chars[i] == '\\') {
					buf.append('\\');
				} else if (chars[i] == 'n') {
					buf.append('\n');
				} else if (chars[i] == 'r') {
					buf.append('\r');
				} else if (chars[i] == '_') {
					buf.append(',');
				}
			} else {
				buf.append(chars[i]);
			}
		}
		return buf.toString();
	}

	/**
	 * Round-trips each sample through encodeString and decodeString, including the empty string,
	 * null, a lone backslash and a lone comma.
	 */
	public static void main(String[] args) {
		test("one two,three");
		test("one two\r\nthree\\");
		test("");
		test(null);
		test("\\");
		test(",");
	}

	private static void test(String text) {
		System.out.println("[" + text + "]");

		String encoded = encodeString(text);
		System.out.println("[" + encoded + "]");

		String decoded = decodeString(encoded);
		System.out.println("[" + decoded + "]");

		System.out.println();
	}

	// ---- Statics ----------------------------

	private static String instanceID;
	private static String ideVersion;
}
