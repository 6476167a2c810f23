/*
 * Stored by ordinal in UploadAttachment JSON, so keep this order.
 */
package com.qualadex.vkontakte;

public enum UploadState {
	Uploading, Uploaded, Done, Error,
}
