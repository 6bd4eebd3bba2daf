package com.vallero.support;

/**
 * One image id of a request, as ImageIdSQL stores it.
 */
public class ImageId {
	public String imageId;
	public String guid;

	public String getImageId() {
		return imageId;
	}
	public String getGuid() {
		return guid;
	}
}
