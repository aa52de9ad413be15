/*
 * Reads text or lines from either a bundled asset or a file on disk, and writes text files through
 * FileUtils. The source is chosen by whether the path is absolute. Every reader goes through open,
 * which picks the asset manager or a FileInputStream, and then openReader, which decodes UTF-8.
 * The reader is closed in a finally block once it has been read, and a read failure returns null
 * instead of throwing. configure must be called before initialize, which fills an empty id or
 * package name of that app info from the context.
 */
package org.renvaren.app.android.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.util.FileUtils;
import org.renvaren.app.lib.common.AppInfo;
import org.renvaren.app.lib.common.io.FileProvider;
import org.renvaren.app.lib.common.util.StringUtils;

/**
 * File and asset access of a session. A path that is not absolute names a bundled asset.
 */
public class ActivityHelper implements FileProvider
{
	private Context context;
	private AppInfo appInfo;

	public ActivityHelper(Context context)
	{
		this.context = context;
	}

	/**
	 * Static variant for plain file paths only; a missing or unreadable file gives null.
	 */
	public static StringBuilder readFile(String path)
	{
		try
		{
			return readText(new FileInputStream(path));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static boolean isResourceAsset(String path)
	{
		// Example: "data/books.txt" is relative, so it is read from the assets;
		// "/sdcard/books.txt" is read from disk.
		return !new File(path).isAbsolute();
	}

	private static BufferedReader openReader(InputStream stream) throws IOException
	{
		return new BufferedReader(new InputStreamReader(stream, "UTF-8"));
	}

	private static StringBuilder readText(InputStream stream) throws IOException
	{
		StringBuilder text = new StringBuilder();
		BufferedReader reader = openReader(stream);
		try
		{
			char[] buffer = new char[8192];
			int count;
			// read returns -1 at the end of the stream, which ends the loop; each pass appends at
			// most 8192 chars.
			while ((count = reader.read(buffer)) > 0)
			{
				text.append(buffer, 0, count);
			}
		}
		finally
		{
			reader.close();
		}
		return text;
	}

	private InputStream open(String path, boolean resAsset) throws IOException
	{
		return resAsset ? context.getAssets().open(path) : new FileInputStream(path);
	}

	public void configure(AppInfo appInfo)
	{
		this.appInfo = appInfo;
	}

	// Gives the app info the identity of the installed package where the configuration named none.
	public void initialize()
	{
		// appInfo is set only by configure, so calling this first throws a NullPointerException.
		if (StringUtils.isEmpty(appInfo.getId()))
		{
			appInfo.setId(context.getPackageName());
		}
		if (StringUtils.isEmpty(appInfo.getPackageName()))
		{
			appInfo.setPackageName(context.getPackageName());
		}
	}

	public String getExternalPath(String folder)
	{
		File root = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable, and the internal
		// files folder is used then.
		return new File(root != null ? root : context.getFilesDir(), folder).getPath();
	}

	public String getDataFolder()
	{
		return context.getFilesDir().getAbsolutePath();
	}

	@Override
	public List<String> readLines(String path, boolean resAsset)
	{
		try
		{
			List<String> lines = new ArrayList<String>();
			BufferedReader reader = openReader(open(path, resAsset));
			try
			{
				String line;
				// Line terminators are dropped; an empty source gives an empty list, and a failed
				// read gives null.
				while ((line = reader.readLine()) != null)
				{
					lines.add(line);
				}
			}
			finally
			{
				reader.close();
			}
			return lines;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public StringBuilder readText(String path, boolean resAsset)
	{
		try
		{
			return readText(open(path, resAsset));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public List<String> readLinesFromFile(String path)
	{
		return readLines(path, isResourceAsset(path));
	}

	public String readTextFromFile(String path)
	{
		StringBuilder text = readText(path, isResourceAsset(path));
		// A failed read is passed on as null, not as an empty string.
		return (text != null) ? text.toString() : null;
	}

	public void writeText(String path, String text)
	{
		FileUtils.writeTextFile(text, path);
	}
}
