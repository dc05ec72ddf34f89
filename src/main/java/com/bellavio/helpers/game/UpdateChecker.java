package com.bellavio.helpers.game;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.web.MiscWeb;
import com.bellavio.helpers.web.WebResponse;

import java.util.List;

/**
 * Looks for a newer version of a program. The update file is plain text: the first line is the
 * signature, the second the newest version, the remaining lines the text that comes with it.
 */
public final class UpdateChecker {
	private UpdateChecker() {}

	public static final class Result {
		/** Whether an update file carrying the signature was read. */
		public final boolean Successful;
		public final boolean HasNewVersion;
		/** The newest version, or null when not successful. */
		public final String Version;
		/** The text that comes with the newest version, or null when not successful. */
		public final String OtherData;

		private Result(boolean successful, boolean hasNewVersion, String version, String otherData) {
			Successful = successful;
			HasNewVersion = hasNewVersion;
			Version = version;
			OtherData = otherData;
		}
	}

	/** Fetches the update file; cancelling the task aborts the request. */
	public static Task<Result> checkForUpdatesAsync(String url, String signature, String currentVersion) {
		return MiscWeb.getLinesAsync(url).awaitAndTranslate(response -> read(response, signature, currentVersion));
	}

	private static Result read(WebResponse response, String signature, String currentVersion) {
		List<String> lines = response.Lines;
		if (lines == null || lines.size() < 2 || !lines.get(0).equals(signature))
			return new Result(false, false, null, null);
		String version = lines.get(1).trim();
		String otherData = String.join("\n", lines.subList(2, lines.size()));
		return new Result(true, compareVersions(version, currentVersion) > 0, version, otherData);
	}

	/** Compares dotted versions part by part as numbers, e.g. 1.10.0 is newer than 1.9.2. */
	private static int compareVersions(String a, String b) {
		String[] partsA = a.split("\\."), partsB = b.split("\\.");
		for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
			int partA = i < partsA.length ? Misc.getAsInt(partsA[i], 0) : 0;
			int partB = i < partsB.length ? Misc.getAsInt(partsB[i], 0) : 0;
			if (partA != partB) return Integer.compare(partA, partB);
		}
		return 0;
	}
}
