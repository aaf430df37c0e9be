/*
 * Loads a playlist from an encrypted XML file: the file is read fully, decrypted with the
 * LeadUtils process key, then pull-parsed. A tplaylist element creates the Playlist and takes its
 * id, and each tspread element adds its url attribute to the file list in document order. The
 * no-argument parser() then sorts that list with ComparatorPic, and it logs parse or I/O failures
 * and returns null for them.
 */
package com.mivetor.lead21.api.impl.read;

import android.os.Environment;

import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.impl.utils.Logtag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParserPlaylist {

	String mXmlPath;
	/**
	 * Playlist is a non-static inner class, so each instance belongs to an XmlParserPlaylist
	 * object.
	 */
	public class Playlist {
		public String id;
		public List<String> files=new ArrayList<String>();
	}
	public XmlParserPlaylist(String xmlPath){
		mXmlPath=xmlPath;
	}
	/**
	 * Same check as the coach parser: the external storage root when mounted and readable, else
	 * null.
	 */
	public static String getExternalStoragePath() {
        String sdDir = null;
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.getExternalStorageDirectory().canRead();   //判断sd卡是否已挂载且可读  
        if(sdCardExist)   
        {                               
        	//获取根目录
        	sdDir = Environment.getExternalStorageDirectory().getPath();
        } 
        return sdDir;
    }
	/**
	 * Orders file entries by String.compareTo, which compares character codes, so "p10.jpg" sorts
	 * before "p2.jpg" because '1' is less than '2'.
	 */
	public class ComparatorPic implements Comparator{
		
		public int compare(Object o1,Object o2){
			
			String s1=(String)o1;  
	        String s2=(String)o2; 
	        return s1.compareTo(s2);
			
		}
	}  

	public Playlist parser() {
		
		Playlist playlist=null;
		try {
			playlist=parser(mXmlPath);
			ComparatorPic comp = new ComparatorPic();
			// Sorting is skipped when the file is missing and parser(String) returned null.
			if (playlist!=null)
				Collections.sort(playlist.files,comp);
		} catch (XmlPullParserException e) {
			Logtag.warn("1:"+e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Logtag.warn("2:"+e.toString());
			e.printStackTrace();
		}
		if (playlist!=null)
			Logtag.debug("playlist:"+playlist.toString());
		Logtag.debug("playlist:"+playlist);
		return playlist;
	}

	/**
	 * 解析指定路径的加密XML文件
	 * @param xmlPath XML文件的路径
	 * @return 解析完毕的对象，文件不存在时为null
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public Playlist parser(String xmlPath) throws XmlPullParserException, IOException {
		
		// Stays null if the file is missing or the XML has no tplaylist element.
		Playlist playlist=null;
		File file = new File(xmlPath);
		if(file.exists()) {
			FileInputStream in = new FileInputStream(xmlPath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();			
			IOUtils.copy(in, out);
			in.close();
			byte[] content =out.toByteArray();
			out.close();	
			byte[] decrypted=null;

			try {
				// A decryption failure is thrown as an IOException.
				decrypted=LeadUtils.decrypt(content, LeadUtils.getProcessKey());
			} catch (Exception e) {
				throw new IOException(e);
			}
			InputStream is =new ByteArrayInputStream(decrypted);
			
			// 获得pull解析器工厂实例
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// 设置命名空间参数
			factory.setNamespaceAware(true);
			// 获得pull解析器实例
			XmlPullParser xpp = factory.newPullParser();
			// 设置xml中的字符编码方式
			xpp.setInput(is, "UTF-8");
			// 获取事件类型
			int eventType = xpp.getEventType();

			// 当xml没有结束时一直循环
			while (eventType != XmlPullParser.END_DOCUMENT) {
	
				switch (eventType) {
				// 文档开始
				case XmlPullParser.START_DOCUMENT:
					break;
				// 节点开始
				case XmlPullParser.START_TAG:
					// 获得节点名字
					String nodeName = xpp.getName();
					// A tspread must follow the tplaylist element, since its url is appended to
					// playlist.files; every url attribute it carries is added, and duplicates are
					// kept.
					if(nodeName.equalsIgnoreCase("tspread")){
						int attributecount = xpp.getAttributeCount();
						for (int attri = 0; attri < attributecount; attri++) {
							String attrName = xpp.getAttributeName(attri);
							String attrValue = xpp.getAttributeValue(attri);
							if (attrName.equalsIgnoreCase("url")) 
								playlist.files.add(attrValue);
						}
						
					}					
					else if (nodeName.equalsIgnoreCase("tplaylist")){
						// A later tplaylist replaces the earlier object, so only urls after the
						// last one are returned.
						playlist=new Playlist();
						int attributecount = xpp.getAttributeCount();
						for (int attri = 0; attri < attributecount; attri++) {
							String attrName = xpp.getAttributeName(attri);
							String attrValue = xpp.getAttributeValue(attri);
							if (attrName.equalsIgnoreCase("id")) 
								playlist.id=attrValue;
						}
						}
					break;
	
				default:
					break;
				}
				// Text and end-tag events pass through the default branch unchanged.
				eventType = xpp.next();
			}
			if(is!=null)
				is.close();
		}
		return playlist;
	}

}
