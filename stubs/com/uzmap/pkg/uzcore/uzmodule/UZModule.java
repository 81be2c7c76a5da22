// Stands in for the app engine's module base: a module lives on the page's web view, starts
// activities from the page's Activity and gets their results back from the engine.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzkit.UZUtility;

public class UZModule {

	protected final Context mContext;

	public UZModule(UZWebView webView) {
		mContext = webView.getContext();
		UZUtility.context = mContext.getApplicationContext();
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		((Activity) mContext).startActivityForResult(intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	// The engine calls this when the page that holds the module goes away.
	protected void onClean() {
	}

	public WidgetInfo getWidgetInfo() {
		return new WidgetInfo(mContext.getFilesDir().getAbsolutePath());
	}
}
