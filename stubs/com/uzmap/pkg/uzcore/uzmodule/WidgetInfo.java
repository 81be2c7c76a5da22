// Stands in for the app engine's description of the running widget: where its fs:// files lie.
package com.uzmap.pkg.uzcore.uzmodule;

public class WidgetInfo {

	public final String fsPath;

	public WidgetInfo(String fsPath) {
		this.fsPath = fsPath;
	}
}
