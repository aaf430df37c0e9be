/*
 * Extends CoachItem with a highlight rectangle's width and height, which XmlParserCoach fills from
 * a highlight element, and names three highlight file names as constants.
 */
package com.mivetor.lead21.api.impl.read;

import java.io.Serializable;

public class Highlight extends CoachItem implements Serializable{
	private static final long serialVersionUID = -541650000226087784L;
	/** 高亮矩形的宽度。 */
	public float width;
	/** 高亮矩形的高度。 */
	public float height;
	

	public final static String URL_HIGHLIGHT_HIGHLIGHT="highlight.swf";
	public final static String URL_HIGHLIGHT_DRAWN_RECTANGLE="drawn_rectangle.swf";
	public final static String URL_HIGHLIGHT_UNDERLINE="underline.swf";

}
