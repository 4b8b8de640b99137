package com.drarevan.mysmoklog;

/**
 * One row of the app's lists: an optional section header (with an optional background image), a
 * front icon, an icon, a title, a subtitle, and an id or tag telling the click handlers which
 * record the row stands for.
 */
public class ListViewRow {
	private int mId;
	private String mHeader;
	/**
	 * Nothing here sets mShowHeader back to false, so once a row gets a header it stays a
	 * section's first row.
	 */
	private boolean mShowHeader;
	/**
	 * The int fields are 0 until set; the tests compare icons against R.drawable ids.
	 */
	private int mHeaderImage;
	private int mFrontIcon;
	private int mIcon;
	private String mTitle;
	private String mSubtitle;
	/**
	 * Click handlers identify the record by mId or mTag, so one of the two must be filled for a
	 * clickable row.
	 */
	private String mTag;

	public int getId() { return mId; }
	public void setId(int id) { mId = id; }

	// Giving a row a header text makes it the first row of a section.
	public void setShowHeader(String header) {
		mHeader = header;
		mShowHeader = true;
	}
	public boolean getShowHeader() { return mShowHeader; }
	public String getHeader() { return mHeader; }

	public int getHeaderImage() { return mHeaderImage; }
	public void setHeaderImage(int headerImage) { mHeaderImage = headerImage; }

	public int getFrontIcon() { return mFrontIcon; }
	public void setFrontIcon(int frontIcon) { mFrontIcon = frontIcon; }

	public int getIcon() { return mIcon; }
	public void setIcon(int icon) { mIcon = icon; }

	public String getTitle() { return mTitle; }
	public void setTitle(String title) { mTitle = title; }

	public String getSubtitle() { return mSubtitle; }
	public void setSubtitle(String subtitle) { mSubtitle = subtitle; }

	public String getTag() { return mTag; }
	public void setTag(String tag) { mTag = tag; }
}
