package com.calsavex.mystyle.abs;

/**
 * A paged request: start is the index of the first item, count the page size.
 */
public class LoadMoreRequest extends HuuhooRequest {

	private static final long serialVersionUID = 1L;

	public int start = 0;

	public int count = 20;
}
