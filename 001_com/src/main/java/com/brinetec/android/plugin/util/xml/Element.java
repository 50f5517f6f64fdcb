/*
 * Holds one parsed XML element: its name, text, attributes, child elements and a link to its
 * parent. Attributes and children are each kept twice, as an ordered list and as a map keyed by
 * name. The setters are package-private, so only code in this package, such as the parser, fills
 * the tree.
 */
package com.brinetec.android.plugin.util.xml;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @Description: XML Element元素
 */

public class Element {
	private String name;
	private String text;
	/**
	 * Filled in step with childElementMap: the list keeps every child in document order, while the
	 * map keeps only the last child added under each name.
	 */
	private List childElements = new LinkedList();
	private List attributes = new LinkedList();
	private Map childElementMap = new HashMap();
	private Map attributeMap = new HashMap();
	private Element parentElement;
	
	public String getName() {
		return name;
	}
	public String getText() {
		return text;
	}
	public List getChildElements() {
		return childElements;
	}
	public List getAttributes() {
		return attributes;
	}
	public Map getChildElementMap() {
		return childElementMap;
	}
	public Map getAttributeMap() {
		return attributeMap;
	}
	public Element getParentElement() {
		return parentElement;
	}
	
	/**
	 * Returns null when no child has this name; if siblings share a name, the last one put in the
	 * map is returned.
	 */
	public Element getChildElement(String name) {
		return (Element)childElementMap.get(name);
	}
	public Attribute getAttribute(String name) {
		return (Attribute)attributeMap.get(name);
	}
	
	void setName(String name) {
		this.name = name;
	}
	void setText(String text) {
		this.text = text;
	}
	void setChildElements(List childElements) {
		this.childElements = childElements;
	}
	void setAttributes(List attributes) {
		this.attributes = attributes;
	}
	void setChildElementMap(Map childElementMap) {
		this.childElementMap = childElementMap;
	}
	void setAttributeMap(Map attributeMap) {
		this.attributeMap = attributeMap;
	}
	void setParentElement(Element parentElement) {
		this.parentElement = parentElement;
	}
	
}
