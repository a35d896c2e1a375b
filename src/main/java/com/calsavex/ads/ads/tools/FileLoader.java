package com.calsavex.ads.ads.tools;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.calsavex.ads.Controller;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileLoader {

	public static final String ANDROID_LOCAL_RESOURCE = "android.resource://";
	public static final String TAG = "FileLoader";
	private OnLoadedListener listener;
	private CacheDownloadTask downloadTask;
	private String cachePath;
	private String cacheDir;
	private String url;
	private boolean loaded = false;
	/**
	 * In seconds and multiplied by 1000 for URLConnection, so the default 5 becomes 5000 ms.
	 */
	private int connTimeoutSec = 5;
	private int readTimeoutSec = 30;
	/**
	 * Written by the download task and read in onPostExecute to choose the callback.
	 */
	private boolean loadFailed = false;

	public FileLoader(String url) {
		this.url = url;

		// Local resources need no cache, so cacheDir and cachePath stay null; every method checks
		// the same prefix before touching them.
		if (this.url.contains(ANDROID_LOCAL_RESOURCE)) {
			return;
		}

		this.cacheDir = Controller.getInstance().getContext().getCacheDir()
				+ File.separator + "calsavex.ads-cache";

		// The cache file name is the URL's hash in hex, a '-', then everything after the last
		// '/', query string included. For example, ".../a/clip.mp4" becomes
		// "<cache>/calsavex.ads-cache/<hash>-clip.mp4", so URLs ending in the same segment keep
		// apart.
		this.cachePath = this.cacheDir
				+ File.separator
				+ Integer.toHexString(this.url.hashCode()) + "-"
				+ this.url.split("/")[this.url.split("/").length - 1];

	}

	public void setListener(OnLoadedListener l) {
		this.listener = l;
	}

	public void setConnTimeoutSec(int timeout){
		this.connTimeoutSec = timeout;
	}
	public void setReadTimeoutSec(int timeout){
		this.readTimeoutSec = timeout;
	}

	public void exec() {

		if (this.url.contains(ANDROID_LOCAL_RESOURCE)) {
			if (this.listener != null){
				this.listener.onLoaded();
			}
			return;
		}

		// mkdir creates only the last directory and just returns false when it already exists.
		new File(this.cacheDir).mkdir();

		final File file = new File(this.cachePath);

		// Any non-empty file counts as a finished download, which is why the task deletes partial
		// files on failure. If the file can't be made readable, exec returns without calling the
		// listener or starting a download.
		if (file.exists() && file.length() != 0) {
			if (!file.canRead()) {
				file.setReadable(true);
			}

			if (file.canRead()) {
				this.loaded = true;
				if (this.listener != null) {
					this.listener.onLoaded();
				}
			}
		} else {
			this.loaded = false;
			this.downloadTask = new CacheDownloadTask();
			// THREAD_POOL_EXECUTOR lets several loaders download in parallel instead of queueing
			// on AsyncTask's serial executor.
			this.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					this.url, this.cachePath);
		}

	}

	public boolean isFileLoaded() {
		return this.loaded;
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Before loaded is set, or when the cached file is missing or empty, the remote URL is
	 * returned. The cached path is parsed as a bare path without a file scheme.
	 */
	public Uri getUri() {

		if (this.url.contains(ANDROID_LOCAL_RESOURCE)) {
			return Uri.parse(this.url);
		}

		final File file = new File(this.cachePath);

		if (!file.canRead()) {
			file.setReadable(true);
		}

		if (this.loaded && file.exists() && file.length() > 0) {
			return Uri.parse(this.cachePath);
		} else {
			return Uri.parse(this.url);
		}

	}



	public static abstract class OnLoadedListener {
		public abstract void onLoaded();

		public abstract void onLoadError();
	}

	/**
	 * An inner class, so it can set the outer loader's loaded and loadFailed fields and reach its
	 * listener.
	 */
	class CacheDownloadTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadFailed = false;
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			Log.i(TAG, "Caching media file: " + cachePath);
			final String srcPath = strings[0];
			final String destFilePath = strings[1];

			final File file = new File(destFilePath);

			// Rechecked on the worker thread in case the file appeared since exec; an existing
			// non-empty file counts as success with no download.
			if (!file.exists() || file.length() == 0) {
				InputStream input = null;
				FileOutputStream out = null;
				try {
					final URL url = new URL(srcPath);
					final URLConnection connection = url.openConnection();
					connection.setConnectTimeout(connTimeoutSec * 1000);
					connection.setReadTimeout(readTimeoutSec * 1000);
					connection.connect();

					input = connection.getInputStream();

					final BufferedInputStream bis = new BufferedInputStream(
							input, 5 * 1024);
					out = new FileOutputStream(
							destFilePath);
					final byte[] buffer = new byte[5 * 1024];
					int len;
					while ((len = bis.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.flush();
					out.close();
					bis.close();
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
					closeQuietly(out);
					closeQuietly(input);
					// Deleting the partial file keeps the next exec from treating a truncated
					// download as cached.
					file.delete();
					loadFailed = true;
					return false;
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);


			// Runs on the main thread; success marks the loader loaded, so getUri then returns the
			// cached path.
			if (loadFailed) {
				if (FileLoader.this.listener != null) {
					FileLoader.this.listener.onLoadError();
				}
			} else {
				FileLoader.this.loaded = true;
				if (FileLoader.this.listener != null) {
					FileLoader.this.listener.onLoaded();
				}
			}
		}
	}
}
