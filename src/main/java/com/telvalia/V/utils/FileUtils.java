package com.telvalia.V.utils;

import com.telvalia.V.dlna.dmr.MimeMap;

import java.util.Locale;

/**
 * Media types are decided by extension alone, through MimeMap; file contents are never read.
 */
public class FileUtils {

	/**
	 * "type/subtype" for the name's extension, or the wildcard type (star slash star) when the
	 * extension is missing or not in MimeMap. Never null.
	 */
	public static String getFileMimeType(String fileName) {
		String ext = getExtension(fileName);
		for (int i = 0; i < MimeMap.MIME_MapTable.length; i++) {
			if (MimeMap.MIME_MapTable[i][0].equals(ext)) {
				return MimeMap.MIME_MapTable[i][1];
			}
		}
		return "*/*";
	}

	public static boolean ifImgFile(String fileName) {
		return getFileMimeType(fileName).startsWith("image/");
	}

	public static boolean ifAudioFile(String fileName) {
		return getFileMimeType(fileName).startsWith("audio/");
	}

	public static boolean ifVideoFile(String fileName) {
		return getFileMimeType(fileName).startsWith("video/");
	}

	public static boolean isVideo(String url) {
		return ifVideoFile(url);
	}

	public static boolean isAudio(String url) {
		return ifAudioFile(url);
	}

	public static boolean isImage(String url) {
		return ifImgFile(url);
	}

	public static boolean isMediaUrl(String url) {
		return isVideo(url) || isAudio(url) || isImage(url);
	}

	/**
	 * 1 audio, 2 video, 3 image, 0 anything else.
	 */
	public static int getUrlMediaType(String url) {
		if (isAudio(url)) {
			return 1;
		} else if (isVideo(url)) {
			return 2;
		} else if (isImage(url)) {
			return 3;
		}
		return 0;
	}

	/**
	 * Bytes as "512 B", "1.50 KB", "12.34 MB" or "1.20 GB" (1 KB = 1024 B).
	 */
	public static String showFileSize(long size) {
		if (size < 1024) {
			return size + " B";
		} else if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.2f KB", size / 1024.0);
		} else if (size < 1024 * 1024 * 1024) {
			return String.format(Locale.US, "%.2f MB", size / (1024.0 * 1024));
		}
		return String.format(Locale.US, "%.2f GB", size / (1024.0 * 1024 * 1024));
	}

	/**
	 * Lower-case extension with its dot, taken from the last path segment; "" when it has no dot.
	 * A URL's query and fragment are cut off first, so "http://host/a.mp4?token=1" is a video.
	 */
	private static String getExtension(String fileName) {
		String path = getUrlPath(fileName);
		String name = path.substring(path.lastIndexOf("/") + 1);
		int dot = name.lastIndexOf(".");
		if (dot == -1) {
			return "";
		}
		return name.substring(dot).toLowerCase(Locale.US);
	}

	private static String getUrlPath(String url) {
		String path = url;
		int end = path.indexOf("?");
		if (end != -1) {
			path = path.substring(0, end);
		}
		end = path.indexOf("#");
		if (end != -1) {
			path = path.substring(0, end);
		}
		return path;
	}
}
