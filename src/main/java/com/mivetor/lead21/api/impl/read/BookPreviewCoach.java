/*
 * Groups preview data in public collections: image files as a list and a string-keyed map, plus
 * string-keyed maps of parsed playlists, parsed coach pages and audio path strings; nothing here
 * fills them.
 */
package com.mivetor.lead21.api.impl.read;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookPreviewCoach {
	
	public List<GFile> imageList=new ArrayList<GFile>();
	public HashMap<String,GFile> imageMap=new HashMap<String,GFile>();
	
	public  HashMap<String,XmlParserPlaylist.Playlist> previewCoachPlaylistXmlDataMap=new HashMap<String,XmlParserPlaylist.Playlist>();
	public  HashMap<String,BookPageCoach> previewCoachXmlDataMap=new HashMap<String,BookPageCoach>();
	public  HashMap<String,String> previewCoachAudioDataMap=new HashMap<String,String>();

}
