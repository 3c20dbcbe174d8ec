package com.nordenia.stencil.lib.core.provider;

/**
 * The column contracts of the app's tables; TableInfo adds each one's table name.
 */
public interface StencilContract {

	interface PollTableInfo {
	}

	interface PollOptionTableInfo {
	}

	interface AssetTableInfo {
	}

	interface SettingsTableInfo {
	}

	interface ProductTableInfo {
	}

	interface PriceTableInfo {
	}

	interface CartTableInfo {
	}

	interface CartItemTableInfo {
	}

	interface PaymentsTableInfo {
	}

	interface ReportsTableInfo {
	}
}
