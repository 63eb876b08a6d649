/*
 * Stores one static Android Context; log config loading fails until setContext supplies one.
 */
package com.app.shared.core;

import android.content.Context;

public final class ContextHolder {
	private static Context context;
	private ContextHolder(){}
	
	public static Context getContext() {return context;}
	public static void setContext(Context newContext) {context = newContext;}
}
