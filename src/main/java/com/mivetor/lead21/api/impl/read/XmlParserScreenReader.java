/*
 * Builds a tree of timed words from an encrypted XML file: the file is read fully, decrypted with
 * the LeadUtils process key and pull-parsed into a Page of Flows, each Flow holding Blocks of
 * Words with start and end times and a bounding box. The parser keeps the current flow, block and
 * word in local variables. Start tags create or fill them, and end tags attach each finished child
 * to its parent, so elements must nest as page, flow, block, word. The no-argument parser()
 * returns null on parse or I/O errors.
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
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParserScreenReader {
	String mXmlPath;
	public class Word {
		public long start;
		public long end;
		String word;
        float xMax;
        float xMin;
        float yMax;
        float yMin;

	}

	public class Block {
		public List<Word> words=new ArrayList<Word>();
	}

	public class Flow{
		public float x;
		public float y;
		public String label;
		public String clipName;
		public List<Block> blocks=new ArrayList<Block>();
	}
	public class Page {		
		public List<Flow> flows=new ArrayList<Flow>();
		/**
		 * Logs, for each flow, its clip name followed by every word's text, times, and x then y
		 * bounds as min,max pairs.
		 */
		public void print(){
			for(Flow flow :flows){
				Logtag.debug("clipName:"+flow.clipName);
			for(Block block:flow.blocks){
				for(Word word :block.words){
					Logtag.debug("word:"+word.word+","+word.start+"->"+word.end+	"|"+word.xMin+","+word.xMax+"|"+word.yMin+","+word.yMax);
				}
			}
			}
		}
	}
	public XmlParserScreenReader(String xmlPath){
		mXmlPath=xmlPath;
	}
	/**
	 * External storage root when mounted and readable, otherwise null.
	 */
	public static String getExternalStoragePath() {
        String sdDir = null;
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.getExternalStorageDirectory().canRead();   
        if(sdCardExist)   
        {                               
        	//获取根目录
        	sdDir = Environment.getExternalStorageDirectory().getPath();
        } 
        return sdDir;
    }
	/**
	 * Exceptions are only printed, not logged through Logtag; a missing file also returns null.
	 */
	public Page parser()  {
		try {
			return parser(mXmlPath);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Page parser(String xmlPath) throws XmlPullParserException, IOException {
		// Current flow, block and word; each stays set until the next start tag of the same kind,
		// and the matching end tags add them to their parents.
		Flow flow=null;
		Block block=null;
		Word word=null;
		
		Page page=null;
		File file = new File(xmlPath);
		if(file.exists()) {
			// 读取加密的文件内容并解密
			FileInputStream in = new FileInputStream(xmlPath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();			
			IOUtils.copy(in, out);
			in.close();
			byte[] content =out.toByteArray();
			out.close();			
			byte[] decrypted=null;
			// Decryption errors are logged at debug level and thrown as an IOException.
			try {
				decrypted=LeadUtils.decrypt(content, LeadUtils.getProcessKey());
			} catch (Exception e) {
				Logtag.debug("error when descypt: "+e.getMessage());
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
					// Start and end go straight through Long.parseLong, so unlike the coach parser
					// a fractional time throws NumberFormatException, which neither parser method
					// catches.
					if (nodeName.equalsIgnoreCase("word")){
						word=new Word();
						int attributecount = xpp.getAttributeCount();
						for (int attri = 0; attri < attributecount; attri++) {
							// 属性名称
							String attrName = xpp.getAttributeName(attri);
							// 属性值
							String attrValue = xpp.getAttributeValue(attri);
							if (attrName.equalsIgnoreCase("end"))
								word.end=Long.parseLong(attrValue);
							else if (attrName.equalsIgnoreCase("start"))
								word.start=Long.parseLong(attrValue);
							else if (attrName.equalsIgnoreCase("xMax"))
								word.xMax=Float.parseFloat(attrValue);
							else if (attrName.equalsIgnoreCase("xMin"))
								word.xMin=Float.parseFloat(attrValue);
							else if (attrName.equalsIgnoreCase("yMax"))
								word.yMax=Float.parseFloat(attrValue);
							else if (attrName.equalsIgnoreCase("yMin"))
								word.yMin=Float.parseFloat(attrValue);
						}
						// 下一个事件为单词文本
						eventType = xpp.next();
						// The event after the start tag is taken as the word text. The loop's
						// next() then continues from that event; an empty word's end tag is
						// handled by the loop itself.
						if (eventType != XmlPullParser.TEXT) {
							// Continue skips the loop's trailing next(), so the already-fetched
							// event, such as the word's end tag, is handled by the switch on the
							// next pass.
							continue;
						}
						word.word=xpp.getText();
					}else if (nodeName.equalsIgnoreCase("block")){
						block=new Block();
					}else if (nodeName.equalsIgnoreCase("clip")){
							// Takes the clip element's first attribute whatever its name, and
							// needs a flow to have been opened already.
							flow.clipName=xpp.getAttributeValue(0);
						}
					else if (nodeName.equalsIgnoreCase("flow")){
						flow=new Flow();
							int attributecount = xpp.getAttributeCount();
							for (int attri = 0; attri < attributecount; attri++) {
								// 属性名称
								String attrName = xpp.getAttributeName(attri);
								// 属性值
								String attrValue = xpp.getAttributeValue(attri);
								// iconxy 的格式为 "x,y"
								if (attrName.equalsIgnoreCase("iconxy")){
									// Splits at the last comma: iconxy="12.5,40" gives x=12.5 and
									// y=40.
									flow.x=Float.parseFloat(attrValue.substring(0,attrValue.lastIndexOf(',')));
									flow.y=Float.parseFloat(attrValue.substring(attrValue.lastIndexOf(',')+1,attrValue.length()));
								}else if (attrName.equalsIgnoreCase("label"))
									flow.label=attrValue;
							}
						}else if (nodeName.equalsIgnoreCase("page")){
						// A later page element replaces the page, dropping flows added before it.
						page=new Page();
						}
					
					break;
				// 节点结束
				case XmlPullParser.END_TAG:
					 nodeName = xpp.getName();

					if (nodeName.equalsIgnoreCase("block"))
					 {
						// The block is added when it closes, after its words were added by their
						// own end tags.
						flow.blocks.add(block);
					 }
					else if(nodeName.equalsIgnoreCase("word"))
					 {
						 // An empty word element is still added, with null text.
						 block.words.add(word);
					 } else if (nodeName.equalsIgnoreCase("flow"))
						{
							page.flows.add(flow);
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
		
		
		// Null if the file is missing or no page element appeared.
		return page;
	}

}
