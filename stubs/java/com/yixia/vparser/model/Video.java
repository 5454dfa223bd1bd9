/*
 * Stand-in for the online video parser's result: the page's title, its media link and the page
 * itself.
 */
package com.yixia.vparser.model;

public class Video {

	/** The page's <title>. */
	public String title;
	/** The first media link in the page, absolute. */
	public String videoUri;
	/** The page that was parsed. */
	public String videoSiteUri;
}
