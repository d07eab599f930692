package com.calsavex.mystyle.bean;

import com.calsavex.mystyle.abs.HuuhooModel;

import org.json.JSONObject;

/**
 * @ClassName: Record
 * @Description: 录音实体类
 */
public final class Record extends HuuhooModel implements Cloneable {

	private static final long serialVersionUID = 6673376391577499787L;

	/**
	 * @Fields: 名称
	 */
	public String name;

	/**
	 * @Fields: 作者
	 */
	public String author;

	/**
	 * @Fields: 是否需要混合
	 */
	public boolean needMix = false;

	/**
	 * @Fields: 正在混音
	 */
	public boolean isMixing = false;

	/**
	 * @Fields: 是否正在发送
	 */
	public Boolean isSending;

	/**
	 * @Fields: 本地路径
	 */
	public String path;

	/**
	 * @Fields: 混合文件路径
	 */
	public String mixedFile;
	
	public String bgMusicFile;

	public Record() {

	}

	/**
	 * Only the superclass reads the JSON; the fields declared here keep their defaults.
	 */
	public Record(JSONObject json) {
		super(json);
	}

	/**
	 * Public so that callers can copy a Record; the copy comes from the superclass clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
