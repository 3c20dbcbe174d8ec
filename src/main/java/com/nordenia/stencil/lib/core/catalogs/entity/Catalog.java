/*
 * Wraps an Asset with the read state, download progress, and book flags that the catalog views
 * need. There are two factories. The first builds a fully downloaded catalog and derives the
 * preview path from the asset's own contentPath. The second builds an in-progress catalog and asks
 * the lite-content service for a separate preview asset in the given feed.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.stencil.lib.core.assets.entity.Asset;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Catalog {
	private Asset asset;
	private boolean wasRead;
	private float downloadProgress;
	private String previewImagePath;
	private boolean isDynamic;
	private boolean isBookDynamic;
	private boolean isBookWithProducts;
	private boolean hasResources;

	/**
	 * Progress is fixed at 1, so catalogs made here never report downloading.
	 */
	public static Catalog create(Asset asset, boolean wasRead, boolean isDynamic
					,boolean isBookDynamic, boolean isBookWithProducts, boolean hasResources) {
		Catalog result = new Catalog();
		result.asset = asset;
		result.downloadProgress = 1F;
		result.wasRead = wasRead;
		result.isDynamic = isDynamic;
		result.isBookDynamic = isBookDynamic;
		result.isBookWithProducts = isBookWithProducts;
		String filename = asset.assetId;
		// The asset id is matched literally, and only its first occurrence in contentPath is
		// replaced. Example: id "cat.ziplf" in ".../cat.ziplf" gives ".../FP_cat.jpglf".
		result.previewImagePath = asset.contentPath.replaceFirst(Pattern.quote(filename), Matcher.quoteReplacement(getPreviewFilename(filename)));
		result.hasResources = hasResources;
		return result;
	}

	/**
	 * All flags start false and previewImagePath stays empty unless the feed holds the preview
	 * asset and the lookup does not throw.
	 */
	public static Catalog create(Asset asset, float downloadProgress, String feedId, LiteContentMModuleManager liteContentMModuleManager) {
		Catalog result = new Catalog();
		result.asset = asset;
		result.downloadProgress = downloadProgress;
		result.wasRead = false;
		result.isDynamic = false;
		result.isBookDynamic = false;
		result.isBookWithProducts = false;
		result.previewImagePath = "";

		// Preview asset name derived from the asset id
		String previewAssetName = getPreviewFilename(asset.assetId);
		try {
			//Obtenemos el asset para el preview
			AssetContentVO previewAssetContentVO = liteContentMModuleManager.getLiteContentMService().getAsset(feedId, previewAssetName);
			if(previewAssetContentVO != null) {
				result.previewImagePath = previewAssetContentVO.getContentPath();
			}

		} catch (LeapException e) {
			System.out.println(e);
		}
		return result;
	}

	/**
	 * The filename must contain a dot, or substring(0, -1) throws. The extension after the last
	 * dot is dropped. Example: "cat.pdf" gives "--T--cat.jpglf", and "a.b.ziplf" gives
	 * "FP_a.b.jpglf".
	 */
	private static String getPreviewFilename(String filename) {
		int index = filename.lastIndexOf('.');
		return filename.endsWith(".ziplf") ? "FP_" + filename.substring(0, index) + ".jpglf" : "--T--" + filename.substring(0, index) + ".jpglf";
	}

	public Asset getContent() {
		return this.asset;
	}

	public boolean isReaded() {
		return this.wasRead;
	}

	/**
	 * Any progress below 1 counts as downloading.
	 */
	public boolean isDownloading() {
		return this.downloadProgress < 1F;
	}

	public float getDownloadProgress() {
		return this.downloadProgress;
	}

	public String getPreviewImagePath() {
		return previewImagePath;
	}

	public void setProgress(float progress) {
		this.downloadProgress = progress;
	}

	/**
	 * Uses the update time when present, otherwise the creation date, which must then be non-null.
	 */
	public long getDate(){
		Date date = null;
		if(asset.updateAt != null){
			date = asset.updateAt;
		} else {
			date = asset.creationDate;
		}
		return date.getTime();
	}

	public boolean isDynamic() {
		return isDynamic;
	}

	public boolean isBookDynamic() {
		return isBookDynamic;
	}

	public boolean isBookWithProducts() {
		return isBookWithProducts;
	}

	public boolean hasReources() {
		return hasResources;
	}
}
