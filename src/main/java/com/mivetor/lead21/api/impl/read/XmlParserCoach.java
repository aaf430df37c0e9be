/*
 * Loads one coach page from an encrypted XML file: the whole file is read into memory, decrypted
 * with the process key from LeadUtils, and walked with an XmlPullParser. A page element creates
 * the BookPageCoach, and each later highlight or icon element becomes a Highlight or Icon appended
 * to its item list. The constructor's path is kept for the no-argument parser(), which logs any
 * parse or I/O failure and turns it into a null result; parser(String) lets those exceptions
 * propagate.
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

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParserCoach {
	String mXmlPath;
	
	public XmlParserCoach(String xmlPath){
		mXmlPath=xmlPath;
	}
	
	/**
	 * Returns the external storage root path only when storage is mounted and readable, otherwise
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
	 * 解析构造时传入路径的XML文件
	 * 
	 * @return 解析完毕的对象，出错时为null
	 */
	public BookPageCoach parser()  {
		
		BookPageCoach page = null;
		try {
			page=parser(mXmlPath);
		} catch (XmlPullParserException e) {
			Logtag.warn("1:"+e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Logtag.warn("2:"+e.toString());
			e.printStackTrace();
		}
		// A missing file also yields null from parser(String), with no warning logged; in both
		// null cases the next line logs page:null.
		if (page!=null)
			Logtag.debug("page:"+page.toString());
		Logtag.debug("page:"+page);
		return page;
	}

	/**
	 * @param xmlPath XML文件的路径
	 * @return 解析完毕的对象
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public BookPageCoach parser(String xmlPath) throws XmlPullParserException, IOException {
		// Stays null when the file does not exist, so the caller gets null rather than an
		// exception.
		BookPageCoach page=null;
		File file = new File(xmlPath);
		if(file.exists()) {
			// 读取加密的文件内容并解密
			FileInputStream in = new FileInputStream(xmlPath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();			
			// The whole file is buffered because decrypt takes the complete byte array, not a
			// stream.
			IOUtils.copy(in, out);
			in.close();
			byte[] content =out.toByteArray();
			out.close();	
			byte[] decrypted=null;

			// A decryption failure is thrown as an IOException.
			try {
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
				CoachItem coachItem = null;
	
				switch (eventType) {
				// 文档开始
				case XmlPullParser.START_DOCUMENT:
					break;
				// 节点开始
				case XmlPullParser.START_TAG:
					// 获得节点名字
					String nodeName = xpp.getName();
					// Any element other than page, highlight or icon falls through without effect.
					if(!nodeName.equalsIgnoreCase("highlight")&&!nodeName.equalsIgnoreCase("icon")){
          						if ((nodeName.equalsIgnoreCase("page"))){
          						// A second page element would replace the page built so far,
          						// dropping the items already added to it.
          						page=new BookPageCoach();
  								int attributecount = xpp.getAttributeCount();
  								for (int attri = 0; attri < attributecount; attri++) {
  									// 属性名称
  									String attrName = xpp.getAttributeName(attri);
  									// 属性值
  									String attrValue = xpp.getAttributeValue(attri);
  									if (attrName.equalsIgnoreCase("name"))
  										page.name=attrValue;
  									else if (attrName.equalsIgnoreCase("pages"))
  										page.pages=attrValue;
  								}
          						
          						}          						
					}else{
							// Assumes a page element has already appeared, since the item is added
							// to page.coachItems at the end of this branch.
							if(nodeName.equalsIgnoreCase("highlight"))
								coachItem=new Highlight();
							else if(nodeName.equalsIgnoreCase("icon"))
								coachItem=new Icon();
							if (coachItem==null)
								break;
							int attributecount = xpp.getAttributeCount();
							for (int attri = 0; attri < attributecount; attri++) {
								// 属性名称
								String attrName = xpp.getAttributeName(attri);
								// 属性值
								String attrValue = xpp.getAttributeValue(attri);
								// Attribute names match case-insensitively. Width and height are
								// cast to Highlight and scale to Icon, so each is valid only on
								// the matching element, and any unparsable number throws
								// NumberFormatException out of both parser methods.
								if (attrName.equalsIgnoreCase("url"))
									coachItem.url=attrValue;
								else if (attrName.equalsIgnoreCase("x"))
									coachItem.x=Float.parseFloat(attrValue);
								else if (attrName.equalsIgnoreCase("y"))
									coachItem.y=Float.parseFloat(attrValue);
								
								else if (attrName.equalsIgnoreCase("width"))
									((Highlight)coachItem).width=Float.parseFloat(attrValue);
								else if (attrName.equalsIgnoreCase("height"))
									((Highlight)coachItem).height=Float.parseFloat(attrValue);
	
								else if (attrName.equalsIgnoreCase("scale"))
									((Icon)coachItem).scale=Float.parseFloat(attrValue);
								else if (attrName.equalsIgnoreCase("rotation"))
									coachItem.rotation=Float.parseFloat(attrValue);
								
								// 时间值去掉小数部分
								else if (attrName.equalsIgnoreCase("start")){
									// For example, start="1250.75" becomes "1250" and then 1250; a
									// value without a dot is parsed unchanged.
									if (attrValue.indexOf('.')!=-1)
										attrValue=attrValue.substring(0,attrValue.indexOf('.'));
									coachItem.start=Long.parseLong(attrValue);
								}else if (attrName.equalsIgnoreCase("end")){
									if (attrValue.indexOf('.')!=-1)
										attrValue=attrValue.substring(0,attrValue.indexOf('.'));
									coachItem.end=Long.parseLong(attrValue);
								}else if (attrName.equalsIgnoreCase("muted")){
									// Boolean.parseBoolean yields true only for "true" in any
									// letter case, so any other value leaves muted false.
									coachItem.muted=Boolean.parseBoolean(attrValue);
								}
							}
							
							page.coachItems.add(coachItem);
						}								
					
					break;

				default:
					break;
				}
				eventType = xpp.next();
			}
			if(is!=null)
				is.close();
		}
		
		
		return page;
	}

}
