/*
 * Gives each database table its name. Each nested interface extends the matching interface in
 * StencilContract and adds a TABLENAME constant, so code that refers to one of them sees both the
 * contract's members and the table name. The reports table also carries a fixed column projection,
 * whose positions are named by index constants for reading result columns by position.
 */
package com.nordenia.stencil.lib.core.database;

import com.nordenia.stencil.lib.core.provider.StencilContract;

public interface TableInfo extends StencilContract{

	
	interface PollTableInfo extends StencilContract.PollTableInfo{
		String TABLENAME = "polls";
	}
	

	interface PollOptionTableInfo extends StencilContract.PollOptionTableInfo {
		String TABLENAME = "polls_options";
	}

	interface AssetTableInfo extends StencilContract.AssetTableInfo {
		String TABLENAME = "assets";
	}
	
	
	interface SettingsTableInfo extends StencilContract.SettingsTableInfo{
		String TABLENAME = "settings";
	}
	
	interface ProductTableInfo extends StencilContract.ProductTableInfo {
		String TABLENAME = "products";
	}
	
	interface PriceTableInfo extends StencilContract.PriceTableInfo{
		String TABLENAME = "prices_lists";
	}
	
	interface CartTableInfo extends StencilContract.CartTableInfo {
		String TABLENAME = "carts";
	}
	
	interface CartItemTableInfo extends StencilContract.CartItemTableInfo {
		String TABLENAME = "cart_items";
	}
	

	interface PaymentsTableInfo extends StencilContract.PaymentsTableInfo {
		String TABLENAME = "payments";
	}
	
	interface ReportsTableInfo extends StencilContract.ReportsTableInfo {
		String TABLENAME = "reports";
		
		interface ReportsQuery{
			/**
			 * The column names are qualified with the reports table name, so they stay unambiguous
			 * in a query that joins another table.
			 */
			static final String[] PROJECTION = new String[]{
					"reports._id",
					"reports.reportDate",
					"reports.reportType",
					"reports.reportJson",
			};
			
			/**
			 * Each constant is the index of its column in PROJECTION: ROWID is 0 and JSON is 3.
			 * Reordering the array means renumbering these constants.
			 */
			static final int ROWID = 0;
			static final int DATE = 1;
			static final int TYPE = 2;
			static final int JSON = 3;

		}
	}	
}
