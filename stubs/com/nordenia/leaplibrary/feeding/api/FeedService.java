/*
 * Stand-in for the Mobile Library's feed service (the maker's SDK, not available). A feed is a
 * folder of the central folder, feeds/<feedId>/, holding records.json (a list of records whose
 * keys are the columns of the app's table) and the files that records name by their "assetid".
 * After startup the stand-in "downloads" each subscribed feed: it copies those files into app
 * storage (unzipping a .ziplf archive into <name>_zip/, and its folder single/, the portrait pages,
 * into <name>_zip_single/), reports the progress, and then hands the
 * records, with "contentpath" set to the copy, to the feed's delegates. A feed that the folder
 * does not hold is left as it is.
 */
package com.nordenia.leaplibrary.feeding.api;

import android.content.ContentValues;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;

import standin.gateway.CardGateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FeedService {

	public boolean isPausedDownload;

	private final Map<String, List<FeedDelegate>> delegates = new LinkedHashMap<String, List<FeedDelegate>>();
	private File storage;
	private File central;

	public synchronized void subscribe(String feedId, FeedDelegate delegate) {
		if (!delegates.containsKey(feedId)) {
			delegates.put(feedId, new ArrayList<FeedDelegate>());
		}
		delegates.get(feedId).add(delegate);
	}

	public synchronized void pauseDownloads() throws DataAccessException {
		isPausedDownload = true;
	}

	public synchronized void resumeDownloads() throws DataAccessException {
		isPausedDownload = false;
		notifyAll();
	}

	/** Where a feed's downloaded files are kept; null before the first sync. */
	public synchronized File getFeedFolder(String feedId) {
		return storage == null ? null : new File(storage, feedId);
	}

	/**
	 * Downloads every subscribed feed of the central folder and hands its records on; run on a
	 * background thread after startup.
	 */
	public void sync(File central, File storage) {
		Map<String, List<FeedDelegate>> feeds;
		synchronized (this) {
			this.central = central;
			this.storage = storage;
			feeds = new LinkedHashMap<String, List<FeedDelegate>>(delegates);
		}
		for (Map.Entry<String, List<FeedDelegate>> feed : feeds.entrySet()) {
			try {
				List<AssetContentVO> records = download(feed.getKey(), feed.getValue());
				if (records != null && feed.getKey().equals("settings")) {
					// a PaymentsNetworkUrl on the loopback address starts the card gateway stand-in
					for (AssetContentVO record : records) {
						CardGateway.serveSetting(record.getValues().getAsString("key"), record.getValues().getAsString("value"));
					}
				}
				if (records != null) {
					for (FeedDelegate delegate : feed.getValue()) {
						delegate.feedUpdated(feed.getKey(), records);
					}
				}
			} catch (IOException | InterruptedException e) {
				System.out.println("Feed " + feed.getKey() + " not downloaded: " + e);
			}
		}
	}

	/**
	 * Downloads the feeds again from the central folder of the last sync.
	 */
	public void reconcile() throws DataAccessException {
		File lastCentral, lastStorage;
		synchronized (this) {
			lastCentral = central;
			lastStorage = storage;
		}
		if (lastCentral == null) {
			throw new DataAccessException("No feed has been synchronized yet");
		}
		sync(lastCentral, lastStorage);
	}

	private List<AssetContentVO> download(String feedId, List<FeedDelegate> listeners) throws IOException, InterruptedException {
		File source = new File(central, "feeds" + File.separator + feedId);
		List<AssetContentVO> records = new ArrayList<AssetContentVO>();
		File recordsFile = new File(source, "records.json");
		if (!recordsFile.isFile()) {
			return null;
		}
		long total = 0;
		List<JsonObject> objects = new ArrayList<JsonObject>();
		try (FileReader reader = new FileReader(recordsFile)) {
			for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
				JsonObject object = element.getAsJsonObject();
				objects.add(object);
				File file = fileOf(source, object);
				total += file == null ? 0 : file.length();
			}
		}
		long copied = 0;
		long started = System.currentTimeMillis();
		File target = getFeedFolder(feedId);
		target.mkdirs();
		for (JsonObject object : objects) {
			ContentValues values = toValues(object);
			File file = fileOf(source, object);
			if (file != null && file.isFile()) {
				synchronized (this) {
					while (isPausedDownload) {
						wait();
					}
				}
				File copy = new File(target, file.getName());
				if (copy.length() != file.length()) {
					copy(file, copy);
				}
				if (file.getName().endsWith(".ziplf")) {
					File pages = new File(target, file.getName().replace(".ziplf", "_zip"));
					unzip(copy, pages);
					File single = new File(target, file.getName().replace(".ziplf", "_zip_single"));
					if (new File(pages, "single").isDirectory() && !single.isDirectory()) {
						new File(pages, "single").renameTo(single);
					}
				}
				values.put("contentpath", copy.getAbsolutePath());
				copied += file.length();
				long millis = Math.max(1, System.currentTimeMillis() - started);
				for (FeedDelegate delegate : listeners) {
					delegate.downloadProgress(feedId, file.getName(), total == 0 ? 1F : copied / (float) total, (int) (copied / millis));
				}
			}
			records.add(new AssetContentVO(feedId, values));
		}
		return records;
	}

	private static File fileOf(File source, JsonObject object) {
		JsonElement assetId = object.get("assetid");
		return assetId == null || assetId.isJsonNull() ? null : new File(source, assetId.getAsString());
	}

	private static ContentValues toValues(JsonObject object) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			JsonElement value = entry.getValue();
			if (value.isJsonNull()) {
				values.putNull(entry.getKey());
			} else if (value.isJsonPrimitive() && ((JsonPrimitive) value).isNumber()) {
				Number number = value.getAsNumber();
				if (number.doubleValue() == Math.rint(number.doubleValue()) && !value.getAsString().contains(".")) {
					values.put(entry.getKey(), number.longValue());
				} else {
					values.put(entry.getKey(), number.doubleValue());
				}
			} else if (value.isJsonPrimitive()) {
				values.put(entry.getKey(), value.getAsString());
			} else {
				values.put(entry.getKey(), value.toString());
			}
		}
		return values;
	}

	private static void copy(File from, File to) throws IOException {
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			pipe(in, out);
		}
	}

	private static void unzip(File zip, File folder) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File file = new File(folder, entry.getName());
				if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						pipe(in, out);
					}
				}
			}
		}
	}

	private static void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
	}
}
