/*
 * Caches one image for a widget as a size-capped file in the app's files directory.
 * copyImageUriToCache picks the stream by URI scheme, decodes it to a Bitmap, then compresses it
 * repeatedly until it fits maxBytes or the bitmap can shrink no further. The last compressed bytes
 * are written even if still above the cap. All failures, including network, decode and file
 * errors, are logged and reported as false.
 */
package syvavo.football.appwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import valrarix._engine30.SysLog;

/**
 * Helpers for the widgets.
 */
public class AppWidgetUtility
{
	/**
	 * Fetches (http, https) or reads (file, content, android.resource) the image at the URI,
	 * re-encodes it in the given format within maxBytes (a JPEG at lower quality, a PNG at half the
	 * size each step) and writes it as getFilesDir()/filename. An existing file is kept unless
	 * overwrite is set. Returns whether the file is there.
	 */
	public static boolean copyImageUriToCache(Context context, Uri uri, String filename, int maxBytes, boolean overwrite, Bitmap.CompressFormat format)
	{
		final File file = new File(context.getFilesDir(), filename);
		// An existing file returns true before any network or decode work; its content is not
		// read.
		if (file.exists() && !overwrite)
		{
			return true;
		}
		InputStream in = null;
		try
		{
			final String scheme = uri.getScheme();
			if ("http".equals(scheme) || "https".equals(scheme))
			{
				final HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
				// Integer division keeps only the status class, so 200 to 299 pass and e.g. 304 or
				// 404 return false.
				if (connection.getResponseCode() / 100 != 2)
				{
					return false;
				}
				in = connection.getInputStream();
			}
			else
			{
				in = context.getContentResolver().openInputStream(uri);
			}
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// decodeStream gives null for data it cannot decode, such as a non-image body.
			if (bitmap == null)
			{
				return false;
			}
			int quality = 90;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(format, quality, bytes);
			// The width and height guard stops the loop at a 1-pixel side, so the written file may
			// still exceed maxBytes.
			while (bytes.size() > maxBytes && bitmap.getWidth() > 1 && bitmap.getHeight() > 1)
			{
				// JPEG steps through quality 90, 70, 50, 30 and then halves the size at quality
				// 30. PNG ignores quality and halves every step, e.g. 800x600, 400x300, 200x150.
				if (format == Bitmap.CompressFormat.JPEG && quality > 30)
				{
					quality -= 20;
				}
				else
				{
					bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
				}
				// Clears the previous attempt so size() measures only the new encoding.
				bytes.reset();
				bitmap.compress(format, quality, bytes);
			}
			final FileOutputStream out = new FileOutputStream(file);
			try
			{
				bytes.writeTo(out);
			}
			finally
			{
				out.close();
			}
			return true;
		}
		catch (Exception e)
		{
			SysLog.writeW("AppWidgetUtility: copying " + uri + " failed: " + e.getMessage());
			return false;
		}
		finally
		{
			// The input stream is closed on every path; a failure to close is ignored because the
			// result is already decided.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
