/*
 * Holds one image's path, source tag, id, order and file name. Built either from explicit values,
 * with the file name cut from the path, or from a JSON object with "id", "ord" and "orig_name".
 */
package com.galmetra.main;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageItem {
	private String path;
	private String sourceTag;
	String imageId, fileName;
	int order;

	public ImageItem(String path, String imageId, int order, String sourceTag) {
		super();
		this.path = path;
		this.sourceTag = sourceTag;
		try {
			this.imageId = imageId;
			this.order = order;
			// Takes the text after the last '/': "/a/b.jpg" gives "b.jpg", and a path without '/'
			// is kept whole since lastIndexOf returns -1.
			this.fileName = path.substring(path.lastIndexOf('/') + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public ImageItem(String path, JSONObject image, String sourceTag) {
		super();
		this.path = path;
		this.sourceTag = sourceTag;
		// A missing key stops the remaining reads: without "ord", order stays 0 and fileName null,
		// while imageId is already set.
		try {
			imageId = image.getString("id");
			order = image.getInt("ord");
			fileName = image.getString("orig_name");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getPath() {
		return path;
	}

	public String getImageId() {
		return imageId;
	}

	public String getSourceTag() {
		return sourceTag;
	}

	public int getOrder() {
		return order;
	}

}
