/*
 * Stand-in for the online video-site parser: it fetches the page and takes its <title> and the
 * first link (href or src) to a media file in it. Sites that build their player links in script
 * are not understood.
 */
package com.yixia.vparser;

import android.content.Context;

import com.yixia.vparser.model.Video;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VParser {

	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern MEDIA_LINK = Pattern.compile(
			"(?:href|src)\\s*=\\s*[\"']([^\"'\\s>]+?\\.(?:mp4|m4v|m3u8|flv|f4v|3gp|webm|mkv|avi|mov|ts|mp3|m4a|aac|ogg|wav)(?:[?#][^\"'\\s>]*)?)[\"']",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern CHARSET = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * @param context unused: fetching a page needs no context
	 */
	public VParser(Context context) {
	}

	/**
	 * Fetches the page (blocking; call it off the main thread).
	 *
	 * @return the page's video, or null when the fetch fails or the page links no media file
	 */
	public Video parse(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				String page = read(connection);
				Matcher link = MEDIA_LINK.matcher(page);
				if (!link.find()) {
					return null;
				}
				Video video = new Video();
				// Relative links resolve against the page's address after any redirect.
				video.videoUri = new URL(connection.getURL(), link.group(1).replace("&amp;", "&")).toString();
				video.videoSiteUri = url;
				Matcher title = TITLE.matcher(page);
				video.title = title.find() ? title.group(1).trim() : url;
				return video;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the body in the charset the response names, else UTF-8.
	 */
	private static String read(HttpURLConnection connection) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = connection.getInputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		Charset charset = Charset.forName("UTF-8");
		String contentType = connection.getContentType();
		if (contentType != null) {
			Matcher m = CHARSET.matcher(contentType);
			if (m.find() && Charset.isSupported(m.group(1))) {
				charset = Charset.forName(m.group(1));
			}
		}
		return new String(out.toByteArray(), charset);
	}
}
