/*
 * Forwards the six fields of each log call unchanged to the usage report service. A failure is
 * logged locally and swallowed, so callers never see a LeapException from logging.
 */
package com.nordenia.stencil.lib.core.director;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each log to the Mobile Library's usage reports.
 */
public class TTAHelperImpl implements TTAHelper {

	private static final Logger LOG = LoggerFactory.getLogger(TTAHelperImpl.class);

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Override
	public void sendLog(String action, String code, String description, String causeCode, String causeType, String targetId) {
		try {
			mobileLibraryManager.getUsageReportService().report(action, code, description, causeCode, causeType, targetId);
		} catch (LeapException e) {
			// Only the error's description is logged, not its stack trace.
			LOG.error("usage report not sent: {}", e.description);
		}
	}
}
