/*
 * An abstract ContentProvider base whose only state is a per-thread Boolean flag.
 */
package com.CaldeTec.Hits;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();
}
