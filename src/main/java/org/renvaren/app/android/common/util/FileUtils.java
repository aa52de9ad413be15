/*
 * Static helpers over java.io.File for paths given as strings, plus UTF-8 text writing and byte
 * copying. Failures do not reach the caller: writeTextFile and copyFile log the IOException under
 * the tag "FileUtils" and return, and the results of mkdirs and delete are dropped. A caller that
 * needs to know the outcome checks exists afterwards. getPath chooses between a file in the app's
 * files folder and an asset-relative path.
 */
package org.renvaren.app.android.common.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

public final class FileUtils
{
	public static String combine(String folder, String name)
	{
		return new File(folder, name).getPath();
	}

	public static boolean exists(String path)
	{
		return new File(path).exists();
	}

	public static void createFolder(String path)
	{
		// mkdirs also creates any missing parent folders.
		new File(path).mkdirs();
	}

	public static String getFolder(String filePath)
	{
		return new File(filePath).getParent();
	}

	public static void deleteFile(String path)
	{
		new File(path).delete();
	}

	public static void writeTextFile(String content, String path)
	{
		try
		{
			// FileOutputStream creates the file or truncates an existing one. The writer is closed
			// in the finally, so the stream is released even when write throws.
			Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			try
			{
				writer.write(content);
			}
			finally
			{
				writer.close();
			}
		}
		catch (IOException e)
		{
			Log.e("FileUtils", "Cannot write " + path, e);
		}
	}

	public static void writeLines(List<String> lines, String path)
	{
		StringBuilder text = new StringBuilder();
		for (String line : lines)
		{
			// Every line, the last included, ends with '\n', so ["a", "b"] is written as "a\nb\n".
			text.append(line).append('\n');
		}
		writeTextFile(text.toString(), path);
	}

	public static void copyFile(File src, File dst)
	{
		try
		{
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the file, which ends the loop; each pass copies at
				// most 8192 bytes.
				while ((count = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				in.close();
				out.close();
			}
		}
		catch (IOException e)
		{
			Log.e("FileUtils", "Cannot copy " + src, e);
		}
	}

	// Bare names of the files in a folder; null when the folder cannot be listed.
	public static List<String> getFileNames(String folder)
	{
		String[] names = new File(folder).list();
		return (names != null) ? Arrays.asList(names) : null;
	}

	// A copy of the file in the app's data folder comes first; otherwise the bundled asset
	// "folder/name" is meant.
	public static String getPath(Context context, String name, String folder)
	{
		// With folder "audio" and name "x.mp3", the result is the files folder's audio/x.mp3 when
		// that exists, otherwise the string "audio/x.mp3".
		File file = new File(new File(context.getFilesDir(), folder), name);
		return file.exists() ? file.getPath() : folder + "/" + name;
	}
}
