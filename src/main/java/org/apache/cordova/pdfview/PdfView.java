/*
 * A Cordova plugin that downloads a document into Downloads/EH and opens it. execute reads the
 * arguments and calls showPdf, which calls downloadFile. downloadFile runs DownloadTask as an
 * AsyncTask and blocks on a CountDownLatch until the task counts down. It then builds a VIEW
 * intent, or falls back to PdfViewActivity when no app can handle the type. The fields intent,
 * error, file and countDown are shared between the calling thread and the task and are reset at
 * the start of each download. Failures travel as string codes in error, and an empty string means
 * success.
 */
package org.apache.cordova.pdfview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class PdfView extends CordovaPlugin {
	static CallbackContext callbackContext = null;
	Intent intent;
	String error;
	File file;
	/**
	 * A latch cannot be reset once it reaches zero, so downloadFile replaces it for every
	 * download.
	 */
	private CountDownLatch countDown = new CountDownLatch(1);

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		PdfView.callbackContext = callbackContext;
		if ("showPdf".equals(action)) {
			String url = (String) args.get(0);
			String token = null;
			String mimeType = null;
			// With more than one argument, indexes 1 to 4 are all read. Fewer than five arguments
			// makes get throw JSONException out of execute.
			if (args.length() > 1) {
				token = (String) args.get(1);
				String username = (String) args.get(2);
				String password = (String) args.get(3);
				mimeType = (String) args.get(4);
			}
			String message = showPdf(url, token, mimeType);
			PluginResult result;
			// An empty message means success; otherwise the message is sent as the error.
			if(message.equals("")) {
				result = new PluginResult(Status.OK, "true");
			} else {
				result = new PluginResult(Status.ERROR, message);
			}
			callbackContext.sendPluginResult(result);
		}
		return true;
	}

	/*
	 * Metodo que descarga el PDF y lo muestra
	 */
	public String showPdf(String url, String token, String mimeType) {
		String result="";
		try {
			Intent target = downloadFile(url, token, mimeType);
			if (target != null) {
				// The viewer is started with request code 0 only when an intent was built.
				cordova.startActivityForResult(this, target, 0);
			}else {
				result = error;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = e.toString();
		}
		return result;
	}

	/*
	 * Obtiene el mime type a partir de la extension de la URL
	 */
	private static String getMimeType(String url) {
		// For example, ".../doc.pdf" yields "pdf" and then "application/pdf". An unknown extension
		// yields null.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/*
	 * Metodo que descarga el archivo
	 */
	private Intent downloadFile(String path, String token, String mimeType) {
		intent = null;
		error = "";
		// A fresh latch for this download, counted down once by the task.
		countDown = new CountDownLatch(1);
		// obteniendo directorio de descarga de archivos local
		File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/EH/");
		// Si no existe lo creo
		if (!downloadDir.exists()) {
			downloadDir.mkdirs();
		}

		// When "compId=" is present, the file name is the text after its first occurrence, up to
		// any second one. For example, "...?compId=42.pdf" gives "42.pdf". Otherwise the name is
		// the text after the last '/'.
		String[] splittedUrl = path.split("compId=");

		String fsPath = "";

		if (splittedUrl.length > 1) {
			fsPath = downloadDir.getAbsolutePath() + "/" + splittedUrl[1];
		} else {
			String name = path.substring(path.lastIndexOf('/') + 1, path.length());
			fsPath = downloadDir.getAbsolutePath() + "/" + name;
		}
		// A name that resolves outside the download directory, such as "../x", ends with
		// CREATE_FILE_ERROR before any network access.
		if (!isInsideDirectory(downloadDir, new File(fsPath))) {
			error = "CREATE_FILE_ERROR";
			return null;
		}
		file = new File(fsPath);
		if (isNetworkAvailable()) {
			// call Asynctask to perform network operation on separate thread
			try {
				new DownloadTask(path, fsPath, token, mimeType).execute();
				// Blocks the calling thread until the task counts down, which it does on both
				// success and failure. An interruption here is recorded as DOWNLOAD_ERROR.
				countDown.await();
			} catch (Exception e) {
				error = "DOWNLOAD_ERROR";
			}
		} else {
			error = "CONNECTION_ERROR";
		}

		// Checks the disk, so a file already present under the same name also passes. In that case
		// error is cleared to "".
		if (file.exists()) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			String type = (mimeType == null || mimeType.equals("")) ? getMimeType(path) : mimeType;
			intent.setDataAndType(Uri.fromFile(file), type);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// Falls back to the bundled viewer, which is given the path as an extra.
			if (isIntentAvailable(cordova.getActivity(), intent) == false) {
				intent = new Intent(cordova.getActivity(), PdfViewActivity.class);
				intent.putExtra("net.sf.andpdf.extra.PDFFILENAME", fsPath);
			}
			error = "";
		} else if (error.equals("")) {
			// A CONNECTION_ERROR or DOWNLOAD_ERROR set above is kept.
			error = "CREATE_FILE_ERROR";
		}
		return intent;
	}

	/*
	 * Check that a file lies within the given directory
	 */
	private static boolean isInsideDirectory(File dir, File candidate) {
		// The trailing separator stops a sibling such as ".../EHX/a" from matching ".../EH". It
		// also rejects the directory itself.
		try {
			String base = dir.getCanonicalPath();
			String target = candidate.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/*
	 * Check if network is available
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) cordova.getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True only when an active network is reported as connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/*
	 * Method to check whether an activity is available to handle the intent
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Counts only activities that accept the default category.
		return list.size() > 0;
	}

	/*
	 * Proceso asincrono para descargar archivo.
	 */
	class DownloadTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Holds the token given to execute.
		 */
		private final String authorization;
		private final String path;
		private final String fsPath;
		private final String mimeType;

		public DownloadTask(String path, String fsPath, String authorization, String mimeType) {
			this.path = path;
			this.fsPath = fsPath;
			this.authorization = authorization;
			this.mimeType = mimeType;
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				URL url = new URL(path);
				URLConnection ucon = url.openConnection();

				if (authorization != null && !authorization.equals("")) {
					// The token is sent as given after "Basic ", with no encoding applied here.
					String basicAuth = "Basic " +authorization;
					ucon.setRequestProperty("Authorization", basicAuth);
				}

				InputStream is = ucon.getInputStream();
				byte[] ba;
				try {
					// Reads the whole response into memory before writing the file.
					ba = IOUtils.toByteArray(is);
				} finally {
					is.close();
				}

				FileUtils.writeByteArrayToFile(file, ba);

				// Also builds an intent here. downloadFile rebuilds it after the latch is
				// released.
				intent = new Intent(Intent.ACTION_VIEW);

				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				String type = (mimeType == null || mimeType.equals("")) ? getMimeType(path) : mimeType;
				intent.setDataAndType(Uri.fromFile(file), type);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				if (isIntentAvailable(cordova.getActivity(), intent) == false) {
					intent = new Intent(cordova.getActivity(), PdfViewActivity.class);

					intent.putExtra("net.sf.andpdf.extra.PDFFILENAME", fsPath);
				}


			} catch (Exception e) {
				// Any exception, such as a bad URL or a failed connection, ends as DOWNLOAD_ERROR.
				error = "DOWNLOAD_ERROR";

			}
			// When everything is done unlock the code
			countDown.countDown();

			return null;
		}
	}
}
