package com.lanrivia.eclipse.usageprofiler.ui.internal.datasources;

import com.lanrivia.common.core.IActivationKey;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.core.IProductKey;
import com.lanrivia.common.core.License;
import com.lanrivia.eclipse.usageprofiler.data.AbstractDataSource;
import com.lanrivia.eclipse.usageprofiler.data.UsageDatum;

import java.util.HashMap;
import java.util.Map;

/**
 * A data source that records the Instantiations products installed.  
 */
public class ProductsDataSource extends AbstractDataSource {
	
	/**
	 * Default Constructor 
	 */
	public ProductsDataSource() {
		super("Instantiations Products");
	}
	
	/* (non-Javadoc)
	 * @see com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource#getDataSourceSummary()
	 */
	public String getDataSourceSummary() {	
		StringBuffer buf = new StringBuffer();
		
		IActivationKey[] activationKeys = License.getLicenseFile().getActivationKeys();

		// populate map of product name to activation key in order to weed out
		// dups; this can occur when multiple keys are present for a product
		Map visitedProducts = new HashMap();
		
        for(int i=0; i<activationKeys.length; i++) {
        	IActivationKey newKey = activationKeys[i];
            // Every activation key is expected to be an IProductKey; any other kind throws
            // ClassCastException.
            IProduct product = ((IProductKey)newKey).getProduct();
            if(product.isInstalled()) {
        		if(visitedProducts.containsKey(product.getName()) == true) {
        			// A new key is skipped when the existing key is licensed and the new one is an
        			// evaluation, or when both are of the same kind and the existing key expires
        			// later. An existing evaluation key is always replaced by a licensed one. For
        			// two licensed keys with 30 and 10 days left, the 30-day key is kept.
        			IActivationKey existingKey = (IActivationKey)visitedProducts.get(product.getName());
        			
        			// keep the existing key if it is licensed and the new one is an eval,
        			// or if both are of the same kind and the existing one expires later
        			if( (((IProductKey)existingKey).getProduct().isEvaluation() == false ||
        					((IProductKey)newKey).getProduct().isEvaluation() == true) &&
        				( (((IProductKey)existingKey).getProduct().isEvaluation() == false &&
        						((IProductKey)newKey).getProduct().isEvaluation() == true) ||
        					existingKey.getDaysUntilExpiration() > newKey.getDaysUntilExpiration())) {
           				continue;        				
        			}
        		}

        		// add or update the map with this product
        		visitedProducts.put(product.getName(), newKey);
        		
                // A line is appended for every accepted key and earlier lines are never removed,
                // so a product whose key is replaced is listed more than once.
                buf.append(product.getName() 
                            + ", " + product.getVersion().toString() 
                            + (product.isEvaluation() ? ", evaluation" : "") 
                            + "\n");
            }
        }
		return buf.toString().trim();
	}
	
	/* (non-Javadoc)
	 * @see com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource#aboutToUpload()
	 */
	public void aboutToUpload() {
		IActivationKey[] activationKeys = License.getLicenseFile().getActivationKeys();
        for(int i=0; i<activationKeys.length; i++) {
            IActivationKey key = activationKeys[i];
            IProduct product = ((IProductKey)key).getProduct();
            if(product.isInstalled()) {
                // Unlike the summary, upload records one datum for every installed key, with no
                // removal of duplicates.
                UsageDatum datum = new UsageDatum("product", product.getName());
                datum.setNote1(product.getVersion().toString());
                datum.setNote2(product.isEvaluation() ? "eval" : "licensed");
                getDataStore().addDatum(datum);
            }
        }
	}
}
