package com.nordenia.networkbuilder.core.propay.entity;

/** A card brand of the CardTrademarks setting. */
public class TradeMark {
	public String id;
	public String description;
	public String gatewayId;

	@Override
	public String toString() {
		return description;
	}
}
