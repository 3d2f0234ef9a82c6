/*
 * Wraps one parsed DOM Document for XPath queries and small edits. The constructors parse a file
 * path, a literal XML string or a stream, with external entities and external DTD loading switched
 * off. The optional namespaces map binds the prefixes used in expressions. Each query builds a
 * fresh XPath and adds the namespace context only when a map exists. On an expression error it
 * prints the stack trace and returns null. The edit helpers act on the same Document, so the nodes
 * they create or import belong to it.
 */
package forth.ri.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLReader
{
	/**
	 * The one document that every query and edit works on; only the constructors set it.
	 */
	Document doc;
	/**
	 * Prefix-to-URI map read by requestNamespaceContext. When it is null, no prefixes are bound
	 * for XPath.
	 */
	HashMap<String,String> namespaces;
	
	public XMLReader(String filepath, HashMap<String,String> namespaces)
	throws SAXException, IOException, ParserConfigurationException {
		this(filepath, namespaces != null);
		this.namespaces = namespaces;
	}
	
	public XMLReader(String xmlsource)
	throws SAXException, IOException, ParserConfigurationException {
		this(xmlsource, false);
	}

	/**
	 * A reader with a namespaces map parses namespace aware, so its prefixed queries match.
	 */
	private XMLReader(String xmlsource, boolean namespaceAware)
	throws SAXException, IOException, ParserConfigurationException {
		// If a file of this name exists it is parsed. Otherwise the string itself is parsed as
		// XML text, read as characters.
		File file = new File(xmlsource); //xmlsource can be both path or xml content

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(namespaceAware);
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		if( file.exists() )	{
			doc = db.parse(file);
		}
		else {
			doc = db.parse(new InputSource(new StringReader(xmlsource)));
		}
	}
	
	public XMLReader(InputStream is, HashMap<String,String> namespaces)
	throws SAXException, IOException, ParserConfigurationException {
		this(is, namespaces != null);
		this.namespaces = namespaces;
	}
	
	public XMLReader(InputStream is)
	throws SAXException, IOException, ParserConfigurationException {
		this(is, false);
	}

	private XMLReader(InputStream is, boolean namespaceAware)
	throws SAXException, IOException, ParserConfigurationException {
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(namespaceAware);
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		doc = db.parse(is);
	}
	
	public Node getADocNodeByXPath(String expression){
		XPath xPath =  XPathFactory.newInstance().newXPath();
		// Without a namespace map, prefixed names in the expression cannot be resolved.
		if ( namespaces!=null )
			xPath.setNamespaceContext( new requestNamespaceContext());
		try {
			XPathExpression xPathExpression = xPath.compile(expression);
			// Returns the first matching node in document order, or null when nothing matches.
			return (Node) xPathExpression.evaluate(doc, XPathConstants.NODE);
		} catch (XPathExpressionException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public NodeList getADocNodeListByXPath(String expression){
		XPath xPath =  XPathFactory.newInstance().newXPath();
		if ( namespaces!=null )
			xPath.setNamespaceContext( new requestNamespaceContext());
		try {
			XPathExpression xPathExpression = xPath.compile(expression);
			// Returns an empty NodeList, not null, when nothing matches.
			return (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public String getADocNodeTextByXPath(String expression){
		XPath xPath =  XPathFactory.newInstance().newXPath();
		if ( namespaces!=null )
			xPath.setNamespaceContext( new requestNamespaceContext());
		try {
			XPathExpression xPathExpression = xPath.compile(expression);
			// Uses XPath string conversion of the first match, so a missing node gives an empty
			// string.
			return (String) xPathExpression.evaluate(doc, XPathConstants.STRING);
		} catch (XPathExpressionException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public Number getADocNodeNumericValueByXPath(String expression){	
		XPath xPath =  XPathFactory.newInstance().newXPath();
		if ( namespaces!=null )
			xPath.setNamespaceContext( new requestNamespaceContext());
		try {
			XPathExpression xPathExpression = xPath.compile(expression);
			// Yields NaN when no node matches or the text is not numeric.
			return (Number) xPathExpression.evaluate(doc, XPathConstants.NUMBER);
		} catch (XPathExpressionException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public Boolean getADocNodeBooleanValueByXPath(String expression){
		XPath xPath =  XPathFactory.newInstance().newXPath();
		if ( namespaces!=null )
			xPath.setNamespaceContext( new requestNamespaceContext());
		try {
			XPathExpression xPathExpression = xPath.compile(expression);
			// Non-empty node sets and non-empty strings convert to true.
			return (Boolean) xPathExpression.evaluate(doc, XPathConstants.BOOLEAN);
		} catch (XPathExpressionException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public NodeList getElementsByTagName(String tagName){
		// Searches the whole document by qualified tag name in document order; "*" matches every
		// element.
		NodeList nodeLst = doc.getElementsByTagName(tagName);
		return nodeLst;
	}
	
	/**
	 * Serializes through an identity transform with default output settings. Returns null if the
	 * transformer cannot be built or fails.
	 */
	public static String xmlToString(Node node) {
		  try {
		    Source source = new DOMSource(node);
		    StringWriter stringWriter = new StringWriter();
		    Result result = new StreamResult(stringWriter);
		    TransformerFactory factory = TransformerFactory.newInstance();
		    Transformer transformer = factory.newTransformer();
		    transformer.transform(source, result);
		    return stringWriter.getBuffer().toString();
		  } catch (TransformerConfigurationException e) {
		    e.printStackTrace();
		  } catch (TransformerException e) {
		    e.printStackTrace();
		  }
		  return null;
	}
	
	public Node createElement(String tagName){
		Node node = doc.createElement(tagName);
		return node;
	}
	
	/**
	 * The attribute belongs to this document but is not attached to any element; pass it to
	 * setNewAttributeNode to place it.
	 */
	public Node createAttribute(String attrName,String attrValue){
		Node node = doc.createAttribute(attrName);
		node.setNodeValue(attrValue);
		return node;
	}
	
	public Node appendChild(Node parentNode,Node newChild){
		return parentNode.appendChild(newChild);
	}
	
	public Node removeChild(Node parentNode,Node oldChild){
		return parentNode.removeChild(oldChild);
	}
	
	public Node insertBefore(Node newChild,Node refChild){
		// Inserts directly under the Document node, not inside an element. A null refChild appends
		// at the end.
		return doc.insertBefore(newChild, refChild);
	}
	
	public Document getDocument(){
		return doc;
	}
	
	/**
	 * Returns false instead of throwing when the nodes are not an Element and an Attr, or when the
	 * DOM rejects the attribute.
	 */
	public boolean setNewAttributeNode(Node elementNode,Node newAttrNode ){
		try {
			((Element) elementNode).setAttributeNode((Attr)newAttrNode);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public Node replaceNode(Node newChild,Node oldChild){
		// oldChild must have a parent. The replaced node is returned.
		return oldChild.getParentNode().replaceChild(newChild,oldChild);
	}
	
	public Node importNodeToDoc(Node newNode, Node nodeRef){ // it returns null value if there is an error case
		try {
			// A deep copy lets nodes from another Document be attached here. The result is the
			// appended copy, not the node passed in.
			Node importedNode = doc.importNode(newNode,true);
			newNode = nodeRef.appendChild(importedNode);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return newNode;
	}
	
	/**
	 * Supports only prefix-to-URI lookup, read from the enclosing reader's namespaces map.
	 */
	private class requestNamespaceContext implements NamespaceContext {
		
		@Override
		public String getNamespaceURI(String prefix){
			if (prefix == null)
				throw new NullPointerException("Null prefix");
			String ns = namespaces.get(prefix);
			if (ns != null)
				return ns;
			// An unmapped prefix resolves to the empty no-namespace URI rather than null.
			return "";
		}

		@Override
		public String getPrefix(String uri){
			throw new UnsupportedOperationException();
		}
		
		@Override
		public Iterator getPrefixes(String uri){
			throw new UnsupportedOperationException();
		}
	}
}
