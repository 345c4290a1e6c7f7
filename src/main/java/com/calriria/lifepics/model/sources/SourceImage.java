/*
 * A serializable record of one selectable picture: the source it came from, its ids, its URLs, its
 * full-size dimensions and an optional seeded ImageRepresentation. Its identity is the image id
 * alone, because equals and hashCode use only mImageId. That id must be set before the object is
 * compared or put into a hash-based collection. The square and orientation checks are worked out
 * from the stored full width and height.
 */
package com.calriria.lifepics.model.sources;

import com.calriria.lifepics.model.sources.ImageSource.SourceType;
import com.calriria.lifepics.model.sources.seeded.ImageRepresentation;

import java.io.Serializable;

/**
 * Serializing also writes mFolder and userInfo, so whatever objects they hold must be serializable
 * when they are non-null.
 */
public class SourceImage implements Serializable {
	public enum SourceImageOrientation {
		SOURCE_IMAGE_ORIENTATION_UNKNOWN,
		SOURCE_IMAGE_ORIENTATION_LANDSCAPE,
		SOURCE_IMAGE_ORIENTATION_SQUARE,
	};
	
	public enum SourceImageType {
		SOURCE_IMAGE_TYPE_NONE,
		SOURCE_IMAGE_TYPE_DEVICE,
		SOURCE_IMAGE_TYPE_LIFE_PICS,
		SOURCE_IMAGE_TYPE_FACEBOOK,
		SOURCE_IMAGE_TYPE_INSTAGRAM,
		SOURCE_IMAGE_TYPE_GOOGLE,
		SOURCE_IMAGE_TYPE_FLICKR,
		SOURCE_IMAGE_TYPE_SMUG_MUG,
		SOURCE_IMAGE_TYPE_SEEDED,
		/**
		 * As the last constant, its ordinal equals the number of constants before it, which is
		 * nine.
		 */
		SOURCE_IMAGE_TYPE_COUNT,
	};

	private SourceFolder mFolder;
	private SourceImageType mImageType;
	private SourceType mImageSourceType;
	private String mImageId;
	/**
	 * Kept apart from mImageId and set only through its own setter, so an image keeps its source
	 * id after it gets an uploaded id.
	 */
	private String mUploadedImageId;

	private String mFullUrl;
	private String mThumbnailUrl;

	/**
	 * Both dimensions start at 0 until set, so an image with no size counts as square.
	 */
	private int mFullImageWidth;
	private int mFullImageHeight;
	
	private ImageRepresentation userInfo;

	public SourceImage() {}
	
	@Override
	public boolean equals(Object rhs) {
		// This needs a non-null id on this object, and it casts the argument without checking its
		// type.
		return getImageId().equals(((SourceImage) rhs).getImageId());
	}

	@Override
	public int hashCode() {
		return getImageId().hashCode();
	}

	public SourceType getImageSourceType() {
		return mImageSourceType;
	}

	public void setImageSourceType(SourceType imageSourceType) {
		mImageSourceType = imageSourceType;
	}

	public String getImageId() {
		return mImageId;
	}

	public void setImageId(String imageId) {
		mImageId = imageId;
	}

	public String getUploadedImageId() {
		return mUploadedImageId;
	}

	public void setUploadedImageId(String uploadedImageId) {
		mUploadedImageId = uploadedImageId;
	}

	public SourceImageType getImageType() {
		return mImageType;
	}

	public void setImageType(SourceImageType imageType) {
		mImageType = imageType;
	}
 
	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		mThumbnailUrl = thumbnailUrl;
	}

	public String getFullUrl() {
		return mFullUrl;
	}

	public void setFullUrl(String fullUrl) {
		mFullUrl = fullUrl;
	}

	/**
	 * The value is stored as an ImageRepresentation but returned as Object, so callers cast it
	 * back.
	 */
	public Object getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(ImageRepresentation userInfo) {
		this.userInfo = userInfo;
	}

	public int getFullImageWidth() {
		return mFullImageWidth;
	}

	public void setFullImageWidth(int fullImageWidth) {
		mFullImageWidth = fullImageWidth;
	}

	public int getFullImageHeight() {
		return mFullImageHeight;
	}

	public void setFullImageHeight(int fullImageHeight) {
		mFullImageHeight = fullImageHeight;
	}

	public boolean isSquareSized() {
		// Exact equality only: 800 by 799 is not square, while an unsized 0 by 0 is.
		return (mFullImageWidth == mFullImageHeight);
	}

	public SourceFolder getFolder() {
		return mFolder;
	}

	public void setFolder(SourceFolder folder) {
		mFolder = folder;
	}

	/**
	 * For example, 800 by 600 gives LANDSCAPE, while 600 by 600 or an unsized 0 by 0 gives SQUARE;
	 * UNKNOWN is never returned here.
	 */
	public SourceImageOrientation getImageOrientation() {
		int width = getFullImageWidth();
		int height = getFullImageHeight();
		
		if (width > height) {
			return SourceImageOrientation.SOURCE_IMAGE_ORIENTATION_LANDSCAPE;
		} else if (width < height) {
			return SourceImageOrientation.SOURCE_IMAGE_ORIENTATION_LANDSCAPE;
		} else {
			return SourceImageOrientation.SOURCE_IMAGE_ORIENTATION_SQUARE;
		}
	}
}
