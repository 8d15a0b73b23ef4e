/*
 * Runs as an AsyncTask that downloads media files into the app cache directory, naming each file
 * by the last segment of its URL. doInBackground first keeps the non-rest items whose cached copy
 * is missing or fails its MD5 checksum. It then sums their Content-Length values so progress can
 * be reported as one percentage across all files. Each file is deleted, fetched again and
 * rechecked; a checksum failure logs an analytics event and cancels the task, which leads to
 * onFailed, while a run that finishes leads to onComplete.
 */
package br.com.qualerio.progress.util;

import android.os.AsyncTask;

import br.com.qualerio.progress.WorkoutApplication;
import br.com.qualerio.progress.analytics.Analytics;
import br.com.qualerio.progress.data.model.ItemDownloadable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DownloadItems extends AsyncTask<Void, Integer, Void> {

	private List<ItemDownloadable> itemList;
	private OnDownloadWorkouts onDownloadWorkouts;
	private OnProgressUpdate onProgressUpdate;

	public DownloadItems(List<ItemDownloadable> itemList, OnDownloadWorkouts onDownloadWorkouts,
	                     OnProgressUpdate onProgressUpdate) {
		this.onDownloadWorkouts = onDownloadWorkouts;
		this.onProgressUpdate = onProgressUpdate;
		this.itemList = itemList;
	}

	/**
	 * Streams the file in 1 KB chunks into an MD5 digest and returns it as lowercase hex. Any
	 * failure, such as a missing or unreadable file, yields null, which isItemNotDownloaded treats
	 * as a mismatch.
	 */
	private static String fileToMD5(String filePath) {
	    InputStream inputStream = null;
	    try {
	        inputStream = new FileInputStream(filePath);
	        byte[] buffer = new byte[1024];
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        int numRead = 0;
	        // read returns -1 at end of stream, and the numRead > 0 guard keeps that final -1 out
	        // of the digest.
	        while (numRead != -1) {
	            numRead = inputStream.read(buffer);
	            if (numRead > 0)
	                digest.update(buffer, 0, numRead);
	        }
	        byte [] md5Bytes = digest.digest();
	        return convertHashToString(md5Bytes);
	    } catch (Exception e) {
	        return null;
	    } finally {
	    	if (inputStream!=null) {
    			try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
	    }
	}

	private static String convertHashToString(byte[] md5Bytes) {
	    String returnVal = "";
	    for (int i = 0; i < md5Bytes.length; i++) {
	        // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: 0x0a
	        // gives 266, then "10a", then "0a"; and -1 masks to 255, then 511, then "1ff", then
	        // "ff".
	        returnVal += Integer.toString(( md5Bytes[i] & 0xff ) + 0x100, 16).substring(1);
	    }
	    return returnVal;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// Runs on the UI thread and passes the first published value, a cumulative 0–100
		// percentage, to the listener.
		onProgressUpdate.onUpdate(progress[0]);
	}

	@Override
	protected Void doInBackground(Void... voids) {
		List<ItemDownloadable> notDownloadedItems = getNotDownloadedItems(itemList);

		// The total expected bytes is summed before any download starts and serves as the
		// denominator for every progress value.
		long listOfDownloadItemsSize = getDownloadableItemListSize(notDownloadedItems);
		long downloadedItemsSize = 0;

		for (ItemDownloadable itemDownloadable : notDownloadedItems) {

			// Items with an empty URL are skipped before the checksum check, so they never cancel
			// the task.
			if (itemDownloadable.getUrl().isEmpty()) continue;

			// This name is derived the same way in isItemNotDownloaded, so both refer to the same
			// cache file.
			String fileName = getVideoName(itemDownloadable.getUrl());

			try {
				String pathToRead = WorkoutApplication.getContext().getCacheDir().getAbsolutePath();
				File dir = new File(pathToRead);

				if(!dir.exists())
					dir.mkdirs();

				File file = new File(dir, fileName);
				InputStream input;
				FileOutputStream output;
				byte data[];
				int count;

				URL url = new URL(itemDownloadable.getUrl());

				// A file still present here failed its checksum, so it is removed before a fresh
				// copy is fetched.
				if (file.exists()) {
					file.delete();
				}

				// If the delete failed, nothing is downloaded and the checksum check below cancels
				// the task.
				if (!file.exists()) {
					URLConnection connection = url.openConnection();
					input = connection.getInputStream();

					output = new FileOutputStream(file);
					file.setReadable(true);

					data = new byte[1024];

					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
						downloadedItemsSize += count;
						// Progress counts bytes across all files: 500 bytes out of a 2000-byte
						// total publishes 25.
						publishProgress((int) (downloadedItemsSize * 100 / listOfDownloadItemsSize));
					}

					output.flush();
					output.close();
					input.close();
				}

			} catch (Exception e) {
				Timber.d("Exception on download item %s", itemDownloadable.getUrl());
				Timber.d("Exception: %s", e.getMessage());
			}

			// Abort the whole task when a downloaded file fails the checksum.
			if(isItemNotDownloaded(itemDownloadable)){
				// This branch is also reached when the download above threw, because the file is
				// then missing or partial. cancel(true) makes AsyncTask call onCancelled instead
				// of onPostExecute.
				Analytics.INSTANCE.customEventWithParameter("checksum_failed",itemDownloadable.getUrl());
				cancel(true);
				break;
			}
		}
        return null;
	}

	@Override
	protected void onCancelled(Void param) {
		super.onCancelled(param);

		// Runs after the checksum cancel, so the listener gets onFailed and not onComplete for
		// this run.
		onDownloadWorkouts.onFailed();
	}

	private String getVideoName(String url) {
		String[] split = url.split("/");
		// Returns the text after the last slash, so a URL ending in /a/clip.mp4 gives clip.mp4.
		return split[split.length - 1];
	}
	
	/**
	 * Keeps non-rest items whose cached file is missing or fails its checksum, and adds each URL
	 * only once so a video shared by several items is fetched a single time.
	 */
	private List<ItemDownloadable> getNotDownloadedItems(List<ItemDownloadable> itemList) {
		List<ItemDownloadable> notDownloadedList = new ArrayList<>();
		List<String> filteredItems = new ArrayList<>();

		for (ItemDownloadable item : itemList) {
			if (!item.isRest()){
				String url = item.getUrl();

				if(filteredItems.contains(url)){
					continue;
				}

				if(isItemNotDownloaded(item)){
					notDownloadedList.add(item);
					filteredItems.add(url);
				}
			}
		}
		Timber.d("*************************************************************");
		Timber.d("Not downloaded Items : ");
		for (ItemDownloadable nonDownloadedItem : notDownloadedList) {
			Timber.d(nonDownloadedItem.getUrl());
		}
		Timber.d("*************************************************************");
		return notDownloadedList;
	}

	private boolean isItemNotDownloaded(ItemDownloadable item){
		String mediaPath = WorkoutApplication.getContext().getCacheDir().getAbsolutePath() + "/" +getVideoName(item.getUrl());
		File media = new File(mediaPath);
		if(!media.exists()){
			Timber.d("Video NOT exist -> url: %s", item.getUrl());
			return true;
		}

		String fileMD5 = fileToMD5(mediaPath);
		boolean mediaValid = (fileMD5!=null)&&(fileMD5.equals(item.getChecksum()));
		Timber.d("Video Exist and is: %s -> url: %s", mediaValid, item.getUrl());
		return !mediaValid;

	}

	/**
	 * Opens a connection for each item only to read its Content-Length; an item whose URL or
	 * connection throws is left out of the total.
	 */
	private long getDownloadableItemListSize(List<ItemDownloadable> downloadableList) {

		long totalSize = 0;
		URL url;
		URLConnection urlConnection;
		ArrayList<String> urlList = new ArrayList<>();

		for (ItemDownloadable downloadableItem : downloadableList) {
			try {
				String downloadableUrl = downloadableItem.getUrl();
				url = new URL(downloadableUrl);
				urlConnection = url.openConnection();
				int sizeOfItem = urlConnection.getContentLength();
				totalSize += sizeOfItem;
				urlList.add(downloadableUrl);
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return totalSize;
	}
	
	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		Analytics.INSTANCE.customEvent("WorkoutItem Downloaded");
		// Called only when the task wasn't cancelled, that is, when no item failed the
		// post-download checksum check.
		onDownloadWorkouts.onComplete();

	}

 	public interface OnDownloadWorkouts{
		void onComplete();
		void onFailed();
	}

	public interface OnProgressUpdate {
		void onUpdate(Integer progress);
	}

}
