package com.calsavex.mystyle.controller.model;

import com.google.gson.annotations.SerializedName;

/**
 * The body of the box command that asks the box to check a scanned QR code, as Gson reads it.
 */
public class BoxCommandBodyForValidQRCode {

	private String requestId;
	@SerializedName("QRCode")
	private String qrCode;
	private String groupId;
	private String groupGuid;
	private String groupHead;
	private String groupName;
	private String groupOwnerId;
	private String storeLogo;
	private int placeType;

	public String getRequestId() {
		return requestId;
	}

	public String getQRCode() {
		return qrCode;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupGuid() {
		return groupGuid;
	}

	public String getGroupHead() {
		return groupHead;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupOwnerId() {
		return groupOwnerId;
	}

	public String getStoreLogo() {
		return storeLogo;
	}

	public int getPlaceType() {
		return placeType;
	}
}
