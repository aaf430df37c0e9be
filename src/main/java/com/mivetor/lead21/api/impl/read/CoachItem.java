package com.mivetor.lead21.api.impl.read;

import java.io.Serializable;

/**
 * Base of Highlight and Icon. XmlParserCoach drops any fractional part of start and end.
 */
public class CoachItem implements Serializable {
	/**
	 * Keep this ID fixed, since items are serialized when a BookPageCoach is parcelled.
	 */
	private static final long serialVersionUID = -2392842380969551587L;
	// highlight指向不同的文件，比如highlight.swf, underline.swf , drawn_rectangle.swf
	// Icon指向不同的文件比如flying_arrow.swf,star.swf ,飞行的箭头，五角星，问号等
	/** 路径。 指向高亮部分图像，或者icon图标。 */
	public String url;
	/** 横坐标。 */
	public float x;
	/** 纵坐标。 */
	public float y;
	/** 旋转角度。 */
	public float rotation;
	/** 开始时间。 */
	public long start;
	/** 结束时间。 */
	public long end;
	/** 是否被静音 */
	public boolean muted;

}
