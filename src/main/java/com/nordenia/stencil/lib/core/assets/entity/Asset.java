package com.nordenia.stencil.lib.core.assets.entity;

import java.util.Date;

/**
 * A downloaded feed asset, as the assets table stores it.
 */
public class Asset {
	public String assetId;
	public String assetname;
	public String contentPath;
	public String custom1;
	public String custom4;
	public Date creationDate;
	public Date updateAt;
}
