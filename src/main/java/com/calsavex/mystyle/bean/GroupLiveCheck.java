package com.calsavex.mystyle.bean;

/**
 * The server's answer to a start or end of a group live.
 */
public class GroupLiveCheck {

	public enum StartOrEnd {
		START, END
	}

	public String liveid;
}
