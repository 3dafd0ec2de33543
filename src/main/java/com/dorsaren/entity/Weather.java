/*
 * Reads a weather XML reply and returns the text of every "string" element in document order. The
 * input stream is closed before returning or throwing, so callers must not reuse it.
 */
package com.dorsaren.entity;

import android.util.Xml;

import com.dorsaren.app.AppException;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 天气情况，解析xml返回
 */
public class Weather {
	
	public static final int CONFIG_CACHE_TIMEOUT = 12*60*60*1000;

	/**
	 * 解析xml，依次取出所有string标签的文本
	 * @throws AppException 解析异常
	 * @throws IOException 读写异常
	 */
	public static String[] parse(InputStream inputStream) throws AppException, IOException {
		
		XmlPullParser xmlParser = null;
		// The array has a fixed 100 slots; slots after the last "string" element stay null.
		String[] weather = new String[100];
		
		xmlParser = Xml.newPullParser();
		try {
			
			xmlParser.setInput(inputStream, "UTF-8");
			int evtType = xmlParser.getEventType();
			int i = 0;
			
			while(evtType != XmlPullParser.END_DOCUMENT) {
				
				String tag = xmlParser.getName();
				
				switch (evtType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG :
						if(tag.equalsIgnoreCase("string")){
							// nextText reads the element's text and moves to its end tag, so the
							// following next call resumes after this element.
							weather[i] = xmlParser.nextText();
							i = i + 1;
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
				}
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			throw AppException.xml(e);
		} catch(Exception e){
			throw AppException._null(e);
		} finally {
			// An IOException from close propagates to the caller as declared.
			inputStream.close();
		}
		return weather;
	}
}
