// Stand-in for the maker's licence library (not available).
package com.lanrivia.common.core;

public interface IProductKey extends IActivationKey {
	IProduct getProduct();
}
