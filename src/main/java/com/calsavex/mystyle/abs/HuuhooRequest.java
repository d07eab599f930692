package com.calsavex.mystyle.abs;

import java.io.Serializable;

/**
 * A request's public non-static fields, less those marked NotRequestValue, are its parameters.
 */
public class HuuhooRequest implements Serializable {

	private static final long serialVersionUID = 1L;
}
