package com.calsavex.mystyle.bean;

import java.util.List;

/**
 * One page of a box's ordered songs.
 */
public class VodList {

	public int total;

	public List<SongsEntity> vodList;
}
