/*
 * Abstract ContentProvider base holding a per-thread Boolean flag, null until set.
 */
package com.mivorio.dev689882.app737204;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
