package com.calsavex.mystyle.controller.model;

import java.util.List;

/**
 * Carousel pictures, as paths relative to the media server or full URLs.
 */
public class CarouselEntity {

	private List<String> picUrl;

	public List<String> getPicUrl() {
		return picUrl;
	}
}
