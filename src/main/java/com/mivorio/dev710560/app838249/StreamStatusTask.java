package com.mivorio.dev710560.app838249;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads a live stream's SHOUTcast status page (/7.html): listeners, status, bitrate and the title now playing.
class StreamStatusTask extends AsyncTask<String, Void, AudioItemResult> implements InfoLoadTask {
	interface ItemCallback {
		void onResult(AudioItemResult result);

		// url as given to execute (the screens compare it with the item's URI); code: -1 a page that cannot be parsed,
		// -2 a network error, -3 a malformed URL. Called on the worker thread.
		void onError(String url, int code);
	}

	private static final int MAX_CHARS = 16384;
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

	private volatile ItemCallback callback;

	StreamStatusTask(ItemCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioItemResult doInBackground(String... urls) {
		String base = urls[0];
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		try {
			String page = read(base + "/7.html");
			// A page without a body, or one that ran past MAX_CHARS, gives an empty result without
			// an error call.
			int start = page != null ? page.indexOf("<body>") : -1;
			int end = start >= 0 ? page.indexOf("</body>", start) : -1;
			if (end < 0) {
				return AudioItemResult.empty();
			}
			// The limit of 7 keeps commas in the title inside the last field: "1,1,5,100,3,128,A,
			// B" gives the title "A, B".
			String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
			if (fields.length < 7) {
				// Too few fields is reported like an unparsable number, as code -1.
				throw new NumberFormatException("Fields missing: " + page);
			}
			return new AudioItemResult(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
					number(fields[4]), number(fields[5]), fields[6].trim());
		} catch (NumberFormatException e) {
			error(urls[0], -1);
		} catch (MalformedURLException e) {
			error(urls[0], -3);
		} catch (IOException e) {
			error(urls[0], -2);
		}
		// Every error path still returns an empty result, which onPostExecute delivers unless the
		// task was cancelled.
		return AudioItemResult.empty();
	}

	private static int number(String field) {
		return Integer.parseInt(field.trim());
	}

	// The page, or null when it runs past MAX_CHARS (a server that sends its audio stream instead).
	private String read(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// 10 s to connect and 20 s for each read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			// A SHOUTcast v1 server sends the status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			String charset = "UTF-8";
			// A null content type becomes "null", finds no match and leaves UTF-8; an unknown
			// charset name throws UnsupportedEncodingException, an IOException, reported as -2.
			Matcher matcher = CHARSET.matcher(String.valueOf(connection.getContentType()));
			if (matcher.find()) {
				charset = matcher.group(1);
			}
			Reader reader = new InputStreamReader(connection.getInputStream(), charset);
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[4096];
			int n;
			while ((n = reader.read(buffer)) > 0) {
				page.append(buffer, 0, n);
				// Checked after each append, so at most MAX_CHARS + 4095 chars are ever held.
				if (page.length() >= MAX_CHARS) {
					return null;
				}
			}
			return page.toString();
		} finally {
			connection.disconnect();
		}
	}

	private void error(String url, int code) {
		// Read once, because onCancelled on the main thread can clear the field between the check
		// and the call.
		ItemCallback callback = this.callback;
		if (callback != null) {
			callback.onError(url, code);
		}
	}

	@Override
	protected void onCancelled() {
		// Clearing the callback stops later error calls from the worker thread.
		callback = null;
	}

	@Override
	protected void onPostExecute(AudioItemResult result) {
		if (!isCancelled() && callback != null) {
			callback.onResult(result != null ? result : AudioItemResult.empty());
		}
	}
}
