/*
 * Reuses the usage profiler's preference page for a product described by fixed values: named
 * Example Product, version 1.0.0, installed, and not an evaluation.
 */
package com.lanrivia.example.product;

import com.lanrivia.common.core.IProduct;
import com.lanrivia.eclipse.usageprofiler.ui.preferences.UsageProfilerPreferencePage;

/**
 * The example product's usage profiling page under Window > Preferences.
 */
public class ExampleUsagePreferencePage extends UsageProfilerPreferencePage {

	public ExampleUsagePreferencePage() {
		super(new IProduct() {
			public String getName() {
				return "Example Product";
			}

			public String getVersion() {
				return "1.0.0";
			}

			public boolean isInstalled() {
				return true;
			}

			public boolean isEvaluation() {
				return false;
			}
		});
	}
}
