/*
 * Stand-in for the central server (not available): reads and keeps the records of the central
 * folder that the order and enroll replies are computed from.
 */
package com.nordenia.leaplibrary.messaging.handlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

final class CentralData {

	static final int ERROR_NOT_READ = 500;

	private CentralData() {
	}

	/** @return the file's JSON, or null when the folder has no such file */
	static JsonElement read(File central, String path) throws LeapException {
		File file = new File(central, path);
		if (!file.exists()) {
			return null;
		}
		try (Reader in = new FileReader(file)) {
			return JsonParser.parseReader(in);
		} catch (IOException e) {
			throw new LeapException(ERROR_NOT_READ, MobileLibraryManager.DOMAIN, e.getMessage());
		}
	}

	/** @return the list the file holds, empty when the folder has no such file */
	static JsonArray readList(File central, String path) throws LeapException {
		JsonElement list = read(central, path);
		return list == null ? new JsonArray() : list.getAsJsonArray();
	}

	/**
	 * @return the id of the next record kept in the folder: the prefix and the next number after
	 *         the records kept there
	 */
	static String nextId(File central, String folder, String prefix) {
		String[] kept = new File(central, folder).list();
		return prefix + (1001 + (kept == null ? 0 : kept.length));
	}

	/** Keeps a record as folder/&lt;id&gt;.json. */
	static void keep(File central, String folder, String id, JsonObject record) throws LeapException {
		File dir = new File(central, folder);
		dir.mkdirs();
		try (Writer out = new FileWriter(new File(dir, id + ".json"))) {
			out.write(record.toString());
		} catch (IOException e) {
			throw new LeapException(ERROR_NOT_READ, MobileLibraryManager.DOMAIN, e.getMessage());
		}
	}

	/** @return the value as text, "" when absent or null */
	static String text(JsonObject object, String key) {
		return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
	}

	static double number(JsonObject object, String key) {
		return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsDouble() : 0d;
	}

	static JsonObject status(String message) {
		JsonObject status = new JsonObject();
		status.addProperty("Message", message);
		return status;
	}
}
