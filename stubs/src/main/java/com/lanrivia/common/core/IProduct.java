// Stand-in for the maker's licence library (not available): a product that uses the profiler.
package com.lanrivia.common.core;

public interface IProduct {
	String getName();

	String getVersion();

	boolean isInstalled();

	boolean isEvaluation();
}
