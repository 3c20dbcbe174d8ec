/*
 * Stand-in for the Mobile Library's usage reports (the maker's SDK, not available): each report
 * is kept as one JSON line in app storage (usage_reports.json), where a run can read it back.
 */
package com.nordenia.leaplibrary.api;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UsageReportService {

	private final File file;

	UsageReportService(File storage) {
		this.file = new File(storage, "usage_reports.json");
	}

	public synchronized void report(String action, String code, String description, String causeCode, String causeType, String targetId) {
		JsonObject report = new JsonObject();
		report.addProperty("action", action);
		report.addProperty("code", code);
		report.addProperty("description", description);
		report.addProperty("causeCode", causeCode);
		report.addProperty("causeType", causeType);
		report.addProperty("targetId", targetId);
		report.addProperty("date", new Date().getTime());
		try (Writer out = new FileWriter(file, true)) {
			out.write(report.toString() + "\n");
		} catch (IOException e) {
			System.out.println("Usage report not kept: " + e);
		}
	}

	/** The reports kept so far, oldest first, one JSON object each. */
	public synchronized List<String> getReports() throws IOException {
		List<String> reports = new ArrayList<String>();
		if (file.isFile()) {
			try (BufferedReader in = new BufferedReader(new FileReader(file))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					reports.add(line);
				}
			}
		}
		return reports;
	}
}
