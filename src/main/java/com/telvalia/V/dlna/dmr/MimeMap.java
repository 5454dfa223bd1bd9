package com.telvalia.V.dlna.dmr;

/**
 * Rows of {extension with its leading dot in lower case, "type/subtype"}. FileUtils looks types up
 * here by extension, and ImpConnectionManagerService advertises one sink format per row, so every
 * second column must contain exactly one "/".
 */
public class MimeMap {

	public static final String[][] MIME_MapTable = {
			// video
			{".3gp", "video/3gpp"},
			{".3g2", "video/3gpp2"},
			{".asf", "video/x-ms-asf"},
			{".avi", "video/avi"},
			{".divx", "video/divx"},
			{".f4v", "video/x-f4v"},
			{".flv", "video/x-flv"},
			{".m2ts", "video/mp2t"},
			{".m4v", "video/x-m4v"},
			{".mkv", "video/x-matroska"},
			{".mov", "video/quicktime"},
			{".mp4", "video/mp4"},
			{".mpe", "video/mpeg"},
			{".mpeg", "video/mpeg"},
			{".mpg", "video/mpeg"},
			{".mpg4", "video/mp4"},
			{".mts", "video/mp2t"},
			{".rm", "video/vnd.rn-realvideo"},
			{".rmvb", "video/vnd.rn-realvideo"},
			{".ts", "video/mp2t"},
			{".vob", "video/mpeg"},
			{".webm", "video/webm"},
			{".wmv", "video/x-ms-wmv"},
			// audio
			{".aac", "audio/aac"},
			{".amr", "audio/amr"},
			{".ape", "audio/x-ape"},
			{".flac", "audio/flac"},
			{".m4a", "audio/mp4"},
			{".m4b", "audio/mp4"},
			{".mid", "audio/midi"},
			{".midi", "audio/midi"},
			{".mka", "audio/x-matroska"},
			{".mp2", "audio/mpeg"},
			{".mp3", "audio/mpeg"},
			{".mpga", "audio/mpeg"},
			{".oga", "audio/ogg"},
			{".ogg", "audio/ogg"},
			{".opus", "audio/opus"},
			{".wav", "audio/x-wav"},
			{".wma", "audio/x-ms-wma"},
			// image
			{".bmp", "image/bmp"},
			{".gif", "image/gif"},
			{".jpe", "image/jpeg"},
			{".jpeg", "image/jpeg"},
			{".jpg", "image/jpeg"},
			{".png", "image/png"},
			{".wbmp", "image/vnd.wap.wbmp"},
			{".webp", "image/webp"},
			// text
			{".htm", "text/html"},
			{".html", "text/html"},
			{".txt", "text/plain"},
			{".xml", "text/xml"}
	};
}
