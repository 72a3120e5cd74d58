// Stand-in for the maker's licence library (not available). It always refuses: the licence file
// holds no activation key, and nothing here makes one.
package com.lanrivia.common.core;

public final class License {
	private static final LicenseFile LICENSE_FILE = new LicenseFile();

	private License() {
	}

	public static LicenseFile getLicenseFile() {
		return LICENSE_FILE;
	}

	public static final class LicenseFile {
		private LicenseFile() {
		}

		public IActivationKey[] getActivationKeys() {
			return new IActivationKey[0];
		}
	}
}
