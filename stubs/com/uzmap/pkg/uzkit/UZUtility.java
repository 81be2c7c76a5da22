// Stands in for the app engine's path helpers: widget:// is the app's assets under widget/,
// fs:// the widget's files folder.
package com.uzmap.pkg.uzkit;

import android.content.Context;

import com.uzmap.pkg.uzcore.uzmodule.WidgetInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {

	private static final String ASSET = "file:///android_asset/";

	public static Context context;

	public static String makeRealPath(String path, WidgetInfo widgetInfo) {
		if (path.startsWith("widget://")) {
			return ASSET + "widget/" + path.substring(9);
		}
		if (path.startsWith("fs://")) {
			return widgetInfo.fsPath + "/" + path.substring(5);
		}
		return path;
	}

	public static InputStream guessInputStream(String path) throws IOException {
		if (path.startsWith(ASSET)) {
			return context.getAssets().open(path.substring(ASSET.length()));
		}
		return new FileInputStream(path);
	}
}
