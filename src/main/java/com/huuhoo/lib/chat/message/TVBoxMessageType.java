package com.huuhoo.lib.chat.message;

/**
 * The kinds of box message by their type number.
 */
public enum TVBoxMessageType {

	/** 包厢重置：清除设置并重启 */
	BOX_ROOM_RESET(9),
	/** any number this box does not know */
	UNKNOWN(-1);

	private final int value;

	TVBoxMessageType(int value) {
		this.value = value;
	}

	/**
	 * Never null: an unknown number gives UNKNOWN.
	 */
	public static TVBoxMessageType getTypeFromInt(int value) {
		for (TVBoxMessageType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
