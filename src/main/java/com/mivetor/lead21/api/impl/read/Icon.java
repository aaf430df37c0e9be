/*
 * Extends CoachItem with a package-private scale, which XmlParserCoach sets from an icon element's
 * scale attribute, and names five icon file names as constants.
 */
package com.mivetor.lead21.api.impl.read;

import java.io.Serializable;

public class Icon extends CoachItem implements Serializable {
	private static final long serialVersionUID = -4579628343438047352L;
	/** 缩放比例。 */
	float scale;

	public final static String URL_ICON_FLYING_ARROW="flying_arrow.swf";
	public final static String URL_ICON_STAR="star.swf";
	public final static String URL_ICON_QUESTION_MARK="question_mark.swf";
	public final static String URL_ICON_BLOCK_ARROW="block_arrow.swf";
	public final static String URL_ICON_BLOCK_ARROW_SERIES="block_arrow_series.swf";
}
