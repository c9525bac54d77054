/*
 * Wraps a Context to give the app's private files directory, where ServerXMLInfo.read looks for
 * info.xml before it falls back to the shipped asset.
 */
package com.synoza.util;

import android.content.Context;

import java.io.File;

/**
 * Locates the app's files. The file folder holds the info.xml that points the app at its server.
 */
public class OperationFileHelper
{

	private final Context context;

	public OperationFileHelper(Context context)
	{
		this.context = context;
	}

	public File getFileFolder()
	{
		return context.getFilesDir();
	}
}
