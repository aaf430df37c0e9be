/*
 * Shared string constants: folder and file-name fragments for book assets, the names of the effect
 * sounds, and the keys of the intent extras that pass data between screens.
 */
package com.mivetor.lead21.api.impl.activity;

public class Define {
	
	// path
	public static final String PATH_IMAGE_ICONS="/icons/";
	public static final String PATH_IMAGE_HIGHLIGHTS="/highlights/";
	public static final String PATH_TXT_ALTERNATES="_alternates.txt";
	/**
	 * Online coach assets sit under the xml/oc and audio/oc folders, separate from the preview
	 * coach assets.
	 */
	public static final String PATH_XML_ONLINE_COACH="/xml/oc/";
	public static final String PATH_TXT_PAGELIST="_pagelist.txt";
	public static final String PATH_AUDIO_ONLINE_COACH="/audio/oc/";
	public static final String PATH_IMAGE_SCREEN_READER="/screen_reader/";
	public static final String PATH_XML_SCREEN_READER="/screen_reader/";
	public static final String PATH_AUDIO_SCREEN_READER="/screen_reader/";
	
	/**
	 * Preview coach XML and audio come from their own xml/pr and audio/pr folders.
	 */
	public static final String PATH_XML_PREVIEW_COACH="/xml/pr/";
	public static final String PATH_AUDIO_PREVIEW_COACH="/audio/pr/";
	public static final String FILE_NAME_PLAYLIST_XML_OC_PR_COACH = "playlist_";
	
	// sound
	public static final String SOUND_STAR = "star";
	/**
	 * These sound names are the keys BookReaderPreviewCoachActivity maps to SoundPool ids and
	 * looks up in playSounds.
	 */
	public static final String SOUND_QUESTION_MARK = "question_mark";
	public static final String SOUND_FLYING_ARROW = "flying_arrow";
	public static final String SOUND_DRAWN_OVAL = "drawn_oval";
	public static final String SOUND_BLOCK_ARROW = "block_arrow";
	public static final String SOUND_BLOCK_ARROW_SERIES = "block_arrow_series";
	
	// intent extra key
	public final static String INTENT_EXTRA_KEY_BOOK_NAME = "book_name";
	public final static String INTENT_EXTRA_KEY_BOOK_ID = "book_id";
	public final static String INTENT_EXTRA_KEY_GRADE = "grade";
	public final static String INTENT_EXTRA_KEY_UNIT = "unit";
	public final static String INTENT_EXTRA_KEY_BOOK_FOLDER_NAME= "book_folder_name";
	public final static String INTENT_EXTRA_KEY_PAGE_COACH= "page_coach";
	public final static String INTENT_EXTRA_KEY_PAGE_COACH_IMAGE_1= "page_coach_image_1";
	public final static String INTENT_EXTRA_KEY_PAGE_COACH_IMAGE_2= "page_coach_image_2";
	/**
	 * BookReaderPreviewCoachActivity reads this extra to pick its playlist from the preview coach
	 * data.
	 */
	public final static String INTENT_EXTRA_KEY_PLAYLIST_ID = "playlist_id";
	public final static String INTENT_EXTRA_KEY_READING_PROGRESS = "reading_progress";
	
}
