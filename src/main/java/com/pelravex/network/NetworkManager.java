/*
 * Runs requests through a single daemon worker. addToQueue appends a request and wakes the worker,
 * work takes requests one at a time, perform builds and sends the HTTP call or reads a cached
 * answer, and deliver posts the listener call onto the main looper. The queue and the held flag
 * are guarded by the instance's monitor, which also carries the wait and notify signals. Old cache
 * files are deleted only once, when start runs, so setCacheDirectory and setAutoCacheClean must
 * come before it.
 */
package com.pelravex.network;

import android.os.Handler;
import android.os.Looper;

import com.pelravex.network.events.ActionListener;
import com.pelravex.network.events.NetworkEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The app's request queue: one worker thread sends the queued requests in order and calls their
 * listeners on the main thread. After an IOException the queue holds until retry or
 * continueRequests.
 */
public class NetworkManager {
	/**
	 * Created lazily under the class lock.
	 */
	private static NetworkManager instance;

	private final LinkedList<ConnectionRequest> queue = new LinkedList<ConnectionRequest>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Thread worker;
	/**
	 * Set after an IOException on a request that was not killed; the worker waits while it is set,
	 * until continueRequests clears it.
	 */
	private boolean held;
	private ActionListener errorListener;
	private boolean cacheEnabled;
	private boolean autoCacheClean;
	private File cacheDirectory;

	public static synchronized NetworkManager getInstance() {
		if (instance == null) {
			instance = new NetworkManager();
		}
		return instance;
	}

	public synchronized void start() {
		// A second call does nothing, so only one worker is started and the cache is cleaned at
		// most once.
		if (worker != null) {
			return;
		}
		// listFiles is null when the directory is missing or cannot be read, so nothing is deleted
		// then.
		if (autoCacheClean && cacheDirectory != null && cacheDirectory.listFiles() != null) {
			for (File file : cacheDirectory.listFiles()) {
				file.delete();
			}
		}
		worker = new Thread(new Runnable() {
			public void run() {
				work();
			}
		}, "NetworkManager");
		// A daemon thread does not keep the process alive.
		worker.setDaemon(true);
		worker.start();
	}

	public synchronized void addToQueue(ConnectionRequest request) {
		queue.add(request);
		// Wakes the worker if it waits on an empty queue; while held it goes back to waiting.
		notifyAll();
	}

	/**
	 * Sends the request that failed again, before the others, and goes on.
	 */
	public synchronized void retry(ConnectionRequest request) {
		// addFirst puts the request ahead of any queued while held, and continueRequests then
		// clears the hold and wakes the worker.
		queue.addFirst(request);
		continueRequests();
	}

	/**
	 * Goes on with the queue after a failure, without the failed request.
	 */
	public synchronized void continueRequests() {
		held = false;
		notifyAll();
	}

	public void setErrorListener(ActionListener errorListener) {
		this.errorListener = errorListener;
	}

	public void enableCache(boolean enableCache) {
		this.cacheEnabled = enableCache;
	}

	public void setCacheDirectory(File cacheDirectory) {
		this.cacheDirectory = cacheDirectory;
	}

	public void setAutoCacheClean(boolean autoCacheClean) {
		this.autoCacheClean = autoCacheClean;
	}

	private void work() {
		while (true) {
			ConnectionRequest request;
			synchronized (this) {
				// Waits both when nothing is queued and while a failure holds the queue; an
				// interrupt ends the worker.
				while (held || queue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				request = queue.removeFirst();
			}
			// Killed requests are dropped without being sent and without any listener call.
			if (request.iskilled()) {
				continue;
			}
			// The request's own error listener takes precedence over the manager-wide one.
			ActionListener onError = request.getErrorListener() != null ? request.getErrorListener() : errorListener;
			try {
				NetworkEvent event = new NetworkEvent(request);
				event.setMetaData(perform(request));
				deliver(request.getActionListener(), event);
			} catch (IOException e) {
				synchronized (this) {
					// Only IOExceptions hold the queue, and not when the request was killed
					// meanwhile; other exceptions are reported and the worker goes on to the next
					// request.
					held = !request.iskilled();
				}
				deliver(onError, new NetworkEvent(request, e));
			} catch (Exception e) {
				deliver(onError, new NetworkEvent(request, e));
			}
		}
	}

	/**
	 * The kill check runs on the main thread at delivery time, so a request killed after its
	 * answer arrived still gets no callback; a null listener is skipped.
	 */
	private void deliver(final ActionListener listener, final NetworkEvent event) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null && !event.getConnectionRequest().iskilled()) {
					listener.actionPerformed(event);
				}
			}
		});
	}

	private byte[] perform(ConnectionRequest request) throws Exception {
		StringBuilder args = new StringBuilder();
		// Sorting through a TreeMap makes the string, and so the cache key, independent of map
		// order: {b=2, a=1} becomes a=1&b=2. Values are appended as given, so the caller must have
		// encoded them.
		for (Map.Entry<String, String> argument : new TreeMap<String, String>(request.getArguments()).entrySet()) {
			args.append(args.length() > 0 ? "&" : "").append(argument.getKey()).append('=').append(argument.getValue());
		}
		File cacheFile = null;
		if (cacheEnabled && request.isCacheEnabled() && cacheDirectory != null) {
			// The file name is nm plus the hex SHA-1 of the URL and argument string, so the same
			// URL and arguments map to the same file whatever the method.
			byte[] key = MessageDigest.getInstance("SHA-1").digest((request.getUrl() + "?" + args).getBytes("UTF-8"));
			cacheFile = new File(cacheDirectory, "nm" + new BigInteger(1, key).toString(16));
			if (cacheFile.exists()) {
				// A cache hit sets an empty header map, as no connection was made.
				request.setHeaders(new TreeMap<String, List<String>>());
				return read(new FileInputStream(cacheFile));
			}
		}
		boolean upload = request instanceof FileUploadRequest;
		String url = request.getUrl();
		// Only plain GETs carry the arguments in the URL, joined with & when the URL already has a
		// query.
		if (!request.isPost() && !upload && args.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + args;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		for (Map.Entry<String, String> property : request.getRequestsProperties().entrySet()) {
			connection.setRequestProperty(property.getKey(), property.getValue());
		}
		if (request.getCookies() != null) {
			connection.setRequestProperty("Cookie", request.getCookies());
		}
		if (upload) {
			// nanoTime makes the boundary differ from one request to the next.
			String boundary = "----NetworkManager" + System.nanoTime();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = connection.getOutputStream();
			for (Map.Entry<String, String> field : request.getArguments().entrySet()) {
				// Values are URL-decoded back, since multipart fields carry raw text; here the
				// arguments go in map order, not sorted.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
						+ URLDecoder.decode(field.getValue(), "UTF-8") + "\r\n").getBytes("UTF-8"));
			}
			FileUploadRequest file = (FileUploadRequest) request;
			// The file part is always named file and typed image/ plus the request's file type.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getFileName()
					+ "\"\r\nContent-Type: image/" + file.getFileType() + "\r\n\r\n").getBytes("UTF-8"));
			out.write(file.getFileBytes());
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
		} else if (request.isPost()) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(args.toString().getBytes("UTF-8"));
			out.close();
		}
		// getInputStream throws an IOException on HTTP error statuses, which holds the queue in
		// work.
		byte[] data = read(connection.getInputStream());
		// Case-insensitive keys let callers look headers up in any case; the null key of the
		// status line is skipped, as this comparator cannot take null.
		TreeMap<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (header.getKey() != null) {
				headers.put(header.getKey(), header.getValue());
			}
		}
		request.setHeaders(headers);
		// Only answers that were read in full get written to the cache.
		if (cacheFile != null) {
			FileOutputStream out = new FileOutputStream(cacheFile);
			out.write(data);
			out.close();
		}
		return data;
	}

	/**
	 * Reads to the end of the stream in 8 KB chunks, then closes it.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
