package com.nordenia.stencil.lib.ui.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Utils {

	/**
	 * Authority of the app's FileProvider: the package name plus this suffix.
	 */
	private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

	public static void hideKeyboard(View view) {
		if (view != null) {
			((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(View view) {
		((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * @return the whole days from the first date to the second, negative when the second is
	 *         earlier.
	 */
	public static long daysBetween(Date from, Date to) {
		return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
	}

	/**
	 * Opens the file at path: a zipped HTML catalog (a ".ziplf" whose unzipped "_zip" folder holds
	 * an index.html) in ViewerActivity, any other file in an app that views its type. When no app
	 * can, the user is told, and the error is logged for the resource (or else the file) if a
	 * TTAHelper is given.
	 *
	 * @return whether the file was opened
	 */
	public static boolean openFile(Context context, String path, TTAHelper ttaHelper, Resource resource) {
		File file = new File(path);
		Intent intent;
		if (path.endsWith(".ziplf") && new File(path.replace(".ziplf", "_zip"), "index.html").isFile()) {
			intent = new Intent(context, ViewerActivity.class);
			intent.setData(Uri.fromFile(file));
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, file),
					MimeUtils.getType(path));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.stencil__open_file_no_app, Toast.LENGTH_LONG).show();
			if (ttaHelper != null) {
				ttaHelper.sendLog(TTAHelper.ACTION_ERROR, resource != null ? resource.getType().toString() : "File",
						resource != null ? resource.getContent().assetname : file.getName(), "", path, "");
			}
			return false;
		}
	}
}
