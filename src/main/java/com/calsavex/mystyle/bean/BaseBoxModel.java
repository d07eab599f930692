package com.calsavex.mystyle.bean;

/**
 * The business server's answer, {"items": ...}, as Gson reads it.
 */
public class BaseBoxModel<T> {

	private T items;

	public T getItems() {
		return items;
	}
}
