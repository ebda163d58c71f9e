/*
 * Fetches one HTTP resource on its own thread. It sends a GET, or a POST with postData as the
 * body, and adds any "Key: Value" lines from headers. The body is read up to a known
 * Content-Length, or until end of stream when no length is found or a transfer encoding is set.
 * The bytes and a status are then passed to MainCanvas.onFetchComplete. The owner's currentFetcher
 * field works as cancellation: the thread checks it between stages and inside each read loop, and
 * delivers nothing once another fetcher has replaced it. bytesRead and contentLength are volatile
 * so other threads can follow progress, and close releases whatever streams and connection are
 * still open.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

class HttpFetcher extends Thread {
	MainCanvas owner;
	String url;
	String headers;
	volatile byte[] postData;
	volatile int contentLength = -1;
	volatile int bytesRead;
	volatile HttpConnection connection;
	volatile InputStream inputStream;
	volatile OutputStream outputStream;

	public void run() {
		// negative status values mark the stage at which the request failed
		int status = -9;
		byte data[] = null;
		try {
			// Stops early if this fetch was superseded before it started.
			if (owner.currentFetcher != this)
				throw new Exception();
			// Connector mode 1 is READ and mode 3 is READ_WRITE, which POST needs for its body.
			// The true argument asks for timeout exceptions.
			int mode = postData == null ? 1 : 3;
			connection = (HttpConnection) Connector.open(url, mode, true);
			connection.setRequestMethod(postData == null ? "GET" : "POST");
			status = -11;
			if (postData != null)
				connection.setRequestProperty("Content-Type",
						"application/octet-stream");
			if (headers != null) {
				// Each line is split at its first colon and runs to the next newline. For example,
				// "A: b\nC: d" sets A=b and C=d. Parsing stops at the first remaining text without
				// a colon.
				for (int start = 0; start < headers.length();) {
					int colon = headers.indexOf(':', start);
					if (colon < 0)
						break;
					int lineEnd = headers.indexOf('\n', colon);
					if (lineEnd < 0)
						lineEnd = headers.length();
					String key = headers.substring(start, colon).trim();
					String value = headers.substring(colon + 1, lineEnd).trim();
					connection.setRequestProperty(key, value);
					start = lineEnd + 1;
				}

			}
			int responseCode;
			if (postData != null) {
				if (owner.currentFetcher != this)
					throw new Exception();
				status = -13;
				connection.setRequestProperty("Content-Length", Integer
						.toString(postData.length));
				outputStream = ((OutputConnection) connection)
						.openOutputStream();
				outputStream.write(postData);
				try {
					outputStream.close();
				} catch (Throwable ignored) {
				}
				outputStream = null;
				postData = null;
			}
			// If the response code cannot be read, the fetch continues as if the server had
			// returned 200.
			try {
				responseCode = connection.getResponseCode();
			} catch (Exception exception) {
				responseCode = HttpConnection.HTTP_OK;
			}
			// -12 marks a 200 response whose body read failed. Other codes are reported as they
			// are, even if the read fails.
			status = responseCode == HttpConnection.HTTP_OK ? -12 : responseCode;
			inputStream = connection.openInputStream();
			contentLength = -1;
			// With a transfer encoding present, the length lookups are skipped and the body is
			// read until end of stream.
			boolean hasEncoding = false;
			try {
				String encoding = connection.getEncoding();
				if (encoding != null)
					hasEncoding = encoding.trim().length() != 0;
			} catch (Throwable ignored) {
			}
			if (!hasEncoding) {
				try {
					contentLength = connection.getHeaderFieldInt(
							"Content-Length", -1);
				} catch (Throwable ignored) {
				}
				// Falls back to scanning up to 50 header keys case-insensitively. Setting index to
				// 50 ends the loop at the first match.
				if (contentLength < 0) {
					String lengthHeader = connection.getHeaderField("Content-Length");
					try {
						if (lengthHeader == null) {
							String lowerName = "Content-Length".toLowerCase();
							for (int index = 0; index < 50; index++)
								try {
									String headerKey = connection.getHeaderFieldKey(index);
									if (headerKey != null
											&& lowerName.equals(headerKey.toLowerCase())) {
										lengthHeader = connection.getHeaderField(index);
										if (lengthHeader != null)
											index = 50;
									}
								} catch (Throwable ignored) {
								}

						}
						if (lengthHeader != null)
							contentLength = Integer.parseInt(lengthHeader.trim());
					} catch (Throwable ignored) {
					}
				}
				if (contentLength < 0) {
					try {
						contentLength = (int) connection.getLength();
					} catch (Throwable ignored) {
					}
				}
			}
			if (owner.currentFetcher != this)
				throw new Exception();
			// The known-length path reads at most 1024 bytes per call, sized by availableChunk,
			// and pauses between reads.
			if (contentLength > 0) {
				MainCanvas.pause(25);
				ByteArrayOutputStream received = new ByteArrayOutputStream(
						Math.min(contentLength, 1024));
				byte chunk[] = new byte[1024];
				while (owner.currentFetcher == this && bytesRead < contentLength) {
					int read = inputStream.read(chunk, 0, Math.min(chunk.length,
							availableChunk()));
					if (read == -1)
						break;
					received.write(chunk, 0, read);
					bytesRead += read;
					MainCanvas.pause(25);
				}
				data = received.toByteArray();
			} else {
				// The unknown-length path copies through PrefetchInputStream until writeTo returns
				// -1. Afterwards bytesRead is set to the true total.
				bytesRead = 0;
				PrefetchInputStream prefetch = new PrefetchInputStream(
						inputStream);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(
						1024);
				int count = 0;
				while (owner.currentFetcher == this
						&& (count = prefetch
								.writeTo(buffer)) != -1) {
					bytesRead += count;
					MainCanvas.pause(25);
				}
				bytesRead = buffer.size();
				data = buffer.toByteArray();
			}
			// Only a fully read body sets status to the plain response code.
			status = responseCode;
		} catch (Throwable throwable) {
			// bytesRead of -1 signals failure, and status keeps the marker of the stage that
			// failed.
			bytesRead = -1;
		}
		try {
			if (owner.currentFetcher == this)
				MainCanvas.onFetchComplete(owner, status, data);
		} catch (Throwable ignored) {
		}
		close();
	}

	/**
	 * Returns a read size that never passes contentLength. For example, with nothing reported
	 * available, contentLength 3000 and bytesRead 2500, it gives min(1024, 500) = 500.
	 */
	private int availableChunk() {
		int available;
		try {
			available = inputStream.available();
		} catch (Exception exception) {
			available = 0;
		}
		if (available <= 0)
			available = 1024;
		return Math.min(available, contentLength - bytesRead);
	}

	/**
	 * Each resource is nulled after closing, so a repeat call skips it.
	 */
	synchronized void close() {
		try {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
		} catch (Throwable ignored) {
		}
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Throwable ignored) {
		}
		try {
			if (connection == null) {
				return;
			} else {
				((Connection) (connection)).close();
				connection = null;
				return;
			}
		} catch (Throwable ignored) {
			return;
		}
	}
}
