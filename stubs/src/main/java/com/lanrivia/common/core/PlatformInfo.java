// Stand-in for the maker's common library (not available): names the running IDE.
package com.lanrivia.common.core;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;

public final class PlatformInfo {
	private PlatformInfo() {
	}

	/** The running product's name, else the running application's ID. */
	public static String getIDEName() {
		IProduct product = Platform.getProduct();
		if (product != null && product.getName() != null) {
			return product.getName();
		}
		return System.getProperty("eclipse.application", "Eclipse");
	}
}
