/*
 * Opens an HttpURLConnection with timeouts and optional Accept and User-Agent headers, checks the
 * response's media type against a set, and streams the body into a file. download passes the total
 * length to a DownloadCallback once, then asks it whether to stop each time another chunk's worth
 * of bytes has arrived.
 */
package com.mivorio.dev710560.app838249;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

// Opens an HTTP(S) connection and streams its body into a file, reporting progress chunk by chunk.
final class HttpDownloader {
	interface DownloadCallback {
		void setTotalBytes(long totalBytes);

		int getChunkSize();

		// Returns true when the download is to stop.
		boolean reportProgress(long progressBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * connect() runs before returning, so connection failures surface here as IOException; a null
	 * header argument leaves that header unset.
	 */
	static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		connection.connect();
		return connection;
	}

	/**
	 * Only the media type counts, trimmed, lower-cased and stripped of parameters: "Audio/MPEG;
	 * charset=x" is looked up as "audio/mpeg". A response without Content-Type gives false.
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String type = connection.getContentType();
		if (type == null) {
			return false;
		}
		int semicolon = type.indexOf(';');
		if (semicolon >= 0) {
			type = type.substring(0, semicolon);
		}
		return mimeTypes.contains(type.trim().toLowerCase(Locale.US));
	}

	// A download that fails or is stopped leaves no file behind.
	static void download(HttpURLConnection connection, File destination, DownloadCallback callback) throws IOException {
		boolean complete = false;
		try {
			// getContentLength gives -1 when the length is unknown, and the callback receives that
			// -1.
			callback.setTotalBytes(connection.getContentLength());
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(destination);
				try {
					byte[] buffer = new byte[8192];
					long bytes = 0;
					long nextReport = callback.getChunkSize();
					boolean stopped = false;
					int count;
					while (!stopped && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						bytes += count;
						// A report needs at least one chunk size of new bytes: with chunks of
						// 100000 and full 8192-byte reads, the first report comes at 106496 bytes
						// and the next is due at 206496.
						if (bytes >= nextReport) {
							stopped = callback.reportProgress(bytes);
							nextReport = bytes + callback.getChunkSize();
						}
					}
					// complete stays false if the callback stopped or a read or write threw, so
					// the outer finally deletes the partial file.
					complete = !stopped;
				}
				finally {
					out.close();
				}
			}
			finally {
				in.close();
			}
		}
		finally {
			connection.disconnect();
			if (!complete) {
				destination.delete();
			}
		}
	}
}
