/*
 * Parses an XML string into an Element tree with the Android pull parser, and reads single values
 * from that tree with a small slash-separated path syntax. getElement walks the parser events
 * once. It uses each start tag's depth to find its parent and returns the element at depth 1.
 * getXPathValue then steps through child names and ends at an attribute, the element's own text,
 * or a child's text.
 */
package com.brinetec.android.plugin.util.xml;

import android.util.Xml;

import com.brinetec.android.plugin.util.Stream;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtil {
	
    /**  
     * 解析xml 返回Element对象
     * @param xml - xml
     * @return Element
     */
	public static Element getElement(String xml) throws XmlPullParserException, IOException {
		Element result = null;
		
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(Stream.String2InputStream(xml), "utf-8"); // 设置输入流
		int eventType = parser.getEventType();
		Element tempEle = null;
		// tempLevel is the depth of the previous start tag, tempEle is the last element opened,
		// and parentElement is where new children are attached.
		int tempLevel = 1;
		Element parentElement = null;
		boolean isChildNode = false;
		while (eventType != XmlPullParser.END_DOCUMENT){
			if (eventType == XmlPullParser.START_TAG){
				Element ele = new Element();
				int currLevel = parser.getDepth();
				ele.setName(parser.getName());
				
				// 获得属性
				int count = parser.getAttributeCount();
				for (int i = 0; i < count; i++) {
					Attribute attr = new Attribute();
					attr.setName(parser.getAttributeName(i));
					attr.setValue(parser.getAttributeValue(i));
					
					ele.getAttributes().add(attr);
					ele.getAttributeMap().put(attr.getName(), attr);
				}
				
				if (currLevel == 1) {
					result = ele;
				}else {
					// Going one level deeper makes the previous start tag the parent; a tag at the
					// same depth keeps the current parent.
					if (currLevel > tempLevel) {
						parentElement = tempEle;
					}
					// 回到上层时，逐级向上找到当前层级的父节点
					for (int level = currLevel; level < tempLevel && parentElement.getParentElement() != null; level++) {
						parentElement = parentElement.getParentElement();
					}
					ele.setParentElement(parentElement);
					parentElement.getChildElements().add(ele);
					parentElement.getChildElementMap().put(ele.getName(), ele);
					tempLevel = currLevel;
				}
		
				tempEle = ele;
				isChildNode = true;
			}
			
			// Text is stored only between a start tag and the next end tag. A later text event for
			// the same element replaces the earlier one.
			if (eventType == XmlPullParser.TEXT && isChildNode) {
				tempEle.setText(parser.getText());    // 获得text
			}
			if(eventType == XmlPullParser.END_TAG){
				isChildNode = false;
			}
			eventType = parser.next(); // get next tag			
		}

		return result;
	}
	
    /**  
     * 通过XPath获取节点值
     * @param element - xml
     * @param path - XPath
     * @return 节点值
     */
	public static String getXPathValue(Element element, String path) {
		// The first name in the path is a child of the given element, not the element itself. For
		// example, "/a/b/@id" goes into child a and then into b. It returns null as soon as a
		// named child is missing.
		while(true) {
			if (path.startsWith("/")) {
				path = path.substring(1); 
			}
			if (path.contains("/")) {
				String childName = path.substring(0, path.indexOf("/"));
				element = element.getChildElement(childName);
				if (element == null) {
					return null;
				}
				path = path.substring(path.indexOf("/") + 1);
			}else {
				break;				
			}
		}

		// The last segment works as follows: "@x" returns attribute x, "text()" returns this
		// element's text, and any other name returns that child's text, or null if the child is
		// absent.
		if (path.startsWith("@")) {
			Attribute attr = element.getAttribute(path.substring(1));
			if (attr == null) {
				return null;
			}
			return attr.getValue();
		}else {
			if (path.equals("text()")) {
				return element.getText();
			}else {
				Element ele = element.getChildElement(path);
				if (ele == null) {
					return null;
				}else {
					return ele.getText();
				}				
			}	
			
		}
	
	}
	

}
