/*
 * Wraps a parsed DOM document for XPath lookups and small edits. Every constructor builds the
 * document with external entities and external DTD loading turned off. The two-argument forms also
 * keep a prefix-to-namespace map, which each query installs through the inner
 * requestNamespaceContext so that prefixed names resolve. Each query method compiles the
 * expression, evaluates it against doc to the wanted result type, and returns null after printing
 * the trace when the expression fails. The edit helpers create, attach, replace and import nodes
 * within the same doc.
 */
package forth.ri.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import org.xml.sax.SAXException;

public class XMLReader {

   /**
    * Set by every constructor and read by all queries and edit helpers.
    */
   Document doc;
   /**
    * Maps prefix to namespace URI. It is null unless a two-argument constructor ran.
    */
   HashMap <String, String> namespaces;

   public XMLReader (String filepath, HashMap <String, String> namespaces)
         throws SAXException, IOException, ParserConfigurationException{

      // Parses through the one-argument form, then keeps the caller's map by reference for later
      // queries.
      this(filepath);
      this.namespaces = namespaces;
   }

   public XMLReader (String xmlsource)
         throws SAXException, IOException, ParserConfigurationException{


      File file = new File(xmlsource);
      // The features set next stop the parser from fetching outside entities or DTDs named in the
      // input.
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder db;
      db = dbf.newDocumentBuilder();

      // The argument is taken as a path when a file exists there. Otherwise the string itself is
      // parsed as XML text, encoded in the platform default charset, so a mistyped path reaches
      // the parser as malformed XML.
      if (file.exists()) {
         this.doc = db.parse(file);
      }
      else {
         ByteArrayInputStream is = new ByteArrayInputStream(xmlsource.getBytes());
         this.doc = db.parse(is);
      }

   }//end constructor


   public XMLReader (InputStream is, HashMap <String, String> namespaces)
         throws SAXException, IOException, ParserConfigurationException{

      this(is);
      this.namespaces = namespaces;
   }

   public XMLReader (InputStream is)
         throws SAXException, IOException, ParserConfigurationException{

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder db;
      db = dbf.newDocumentBuilder();
      this.doc = db.parse(is);
   }

   /**
    * Returns the XML node fit for the Xpath expression
    *
    * @param expression XPath expression
    * @returns Node
    */
   public Node getADocNodeByXPath(String expression){

      XPath xPath = XPathFactory.newInstance().newXPath();
      if(namespaces != null) {
         // A fresh XPath is made on each call, so the namespace map is read at query time and
         // later changes to it apply.
         xPath.setNamespaceContext(new requestNamespaceContext());
      }

      try{
         XPathExpression xPathExpression = xPath.compile(expression);
         // Yields the first matching node in document order, or null when nothing matches.
         Node node = (Node)xPathExpression.evaluate(doc,XPathConstants.NODE);
         return node;
      }
      catch (XPathExpressionException ex){
         ex.printStackTrace();
      }
      return null;
   }


   /**
    * Returns the list of XML nodes fit for the Xpath expression
    *
    * @param expression XPath expression
    * @returns NodeList
    */
   public NodeList getADocNodeListByXPath(String expression){

      XPath xPath = XPathFactory.newInstance().newXPath();
      if(namespaces != null) {
         xPath.setNamespaceContext(new requestNamespaceContext());
      }

      try{
         XPathExpression xPathExpression = xPath.compile(expression);
         // An empty NodeList, not null, comes back when nothing matches; null means the expression
         // failed.
         NodeList nodeLst = (NodeList)xPathExpression.evaluate(doc,XPathConstants.NODESET);
         return nodeLst;
      }
      catch (XPathExpressionException ex){
         ex.printStackTrace();
      }
      return null;
   }

   /**
    * Returns the XML node text fit for the Xpath expression
    *
    * @param expression XPath expression
    * @returns String
    */
   public String getADocNodeTextByXPath(String expression){

      XPath xPath = XPathFactory.newInstance().newXPath();
      if(namespaces != null) {
         xPath.setNamespaceContext(new requestNamespaceContext());
      }

      try{
         XPathExpression xPathExpression = xPath.compile(expression);
         // String conversion gives the text of the first matched node, including its descendants'
         // text, or an empty string when nothing matches.
         String nodeTxt = (String)xPathExpression.evaluate(doc,XPathConstants.STRING);
         return nodeTxt;
      }
      catch (XPathExpressionException ex){
         ex.printStackTrace();
      }
      return null;
   }


   /**
    * Returns the XML node numeric value fit for the Xpath expression
    *
    * @param expression XPath expression
    * @returns Number if found or null
    */
   public Number getADocNodeNumericValueByXPath(String expression){

      XPath xPath = XPathFactory.newInstance().newXPath();
      if(namespaces != null) {
         xPath.setNamespaceContext(new requestNamespaceContext());
      }

      try{
         XPathExpression xPathExpression = xPath.compile(expression);
         // Numeric conversion gives NaN, not null, when the match is missing or not numeric; null
         // means the expression failed.
         Number nodeValue = (Number)xPathExpression.evaluate(doc,XPathConstants.NUMBER);
         return nodeValue;
      }
      catch (XPathExpressionException ex){
         ex.printStackTrace();
      }
      return null;
   }

   /**
    * Returns the XML node Boolean value fit for the Xpath expression
    *
    * @param expression XPath expression
    * @returns Boolean value if found otherwise null
    */
   public Boolean getADocNodeBooleanValueByXPath(String expression){

      XPath xPath = XPathFactory.newInstance().newXPath();
      if(namespaces != null) {
         xPath.setNamespaceContext(new requestNamespaceContext());
      }

      try{
         XPathExpression xPathExpression = xPath.compile(expression);
         // True for a non-empty node set, a non-empty string, or a number that is neither zero nor
         // NaN.
         Boolean nodeBool = (Boolean)xPathExpression.evaluate(doc,XPathConstants.BOOLEAN);
         return nodeBool;
      }
      catch (XPathExpressionException ex){
         ex.printStackTrace();
      }
      return null;
   }

   /**
    * Returns the XML nodes fit for the tagName
    *
    * @param tagName tag name
    * @returns NodeList
    */
   public NodeList getElementsByTagName(String tagName){
      // Searches the whole document in document order; * matches every element.
      NodeList nodeLst = doc.getElementsByTagName(tagName);

      return nodeLst;
   }

   //Retrieve node xml string
   public static String xmlToString(Node node) {

      try {
         Source source = new DOMSource(node);
         StringWriter stringWriter = new StringWriter();
         Result result = new StreamResult(stringWriter);
         TransformerFactory factory = TransformerFactory.newInstance();
         Transformer transformer = factory.newTransformer();
         // An identity transform serializes the node with its subtree. On failure the trace is
         // printed and null is returned.
         transformer.transform(source, result);
         return stringWriter.getBuffer().toString();

      } catch (TransformerConfigurationException e) {
         e.printStackTrace();

      } catch (TransformerException e) {
         e.printStackTrace();
      }

      return null;
   }


   public Node createElement(String tagName) {

      Node node;

      // The new element belongs to doc but has no parent until it is passed to appendChild or
      // insertBefore.
      node = doc.createElement(tagName);
      return node;
   }

   public Node createAttribute(String attrName, String attrValue) {

      Node node;

      // Also detached; attach it with setNewAttributeNode.
      node = doc.createAttribute(attrName);
      node.setNodeValue(attrValue);

      return node;
   }

   public Node appendChild(Node parentNode, Node newChild){
      return parentNode.appendChild(newChild);
   }

   public Node removeChild(Node parentNode, Node oldChild){
      return parentNode.removeChild(oldChild);
   }

   public Node insertBefore(Node newChild, Node refChild){
      // Works at document level, so refChild must be a direct child of doc, or null to append. A
      // document accepts only one root element.
      return doc.insertBefore(newChild, refChild);
   }

   public Document getDocument(){
      return doc;
   }


   public boolean setNewAttributeNode(Node elementNode, Node newAttrNode) {
      // Returns false when the nodes are not an element and an attribute, or when the attribute
      // already belongs to another element. An existing attribute with the same name is replaced.
      try {
         ((Element)elementNode).setAttributeNode((Attr)newAttrNode);
         return true;
      }
      catch (Exception e) {
         e.printStackTrace();
      }

      return false;
   }


   /**
    * Replace oldChild with newChild in doc
    */
   public Node replaceNode(Node newChild, Node oldChild){
      // oldChild must have a parent. The detached oldChild is returned.
      return (Node) oldChild.getParentNode().replaceChild(newChild, oldChild);
   }


   /**
    * Imports a node from a document other than the doc of this doc and appends it to the doc of this doc and as a child node of nodeRef
    */
   public Node importNodeToDoc(Node newNode, Node nodeRef){
      try {
         // Makes a deep copy owned by doc and leaves newNode untouched in its own document. The
         // copy is what gets appended and returned.
         Node importedNode = doc.importNode(newNode, true);
         newNode = (Node) nodeRef.appendChild(importedNode);
         return newNode;
      }
      catch(Exception ex) {
         ex.printStackTrace();
      }

      return null;


   }

   class requestNamespaceContext implements NamespaceContext {

      @Override
      public String getNamespaceURI(String prefix) {

         if(prefix == null) throw new NullPointerException("Null prefix");
         // A prefix missing from the map resolves to an empty string, which stands for no
         // namespace.
         String ns = namespaces.get(prefix);
         if (ns != null) {
            return ns;
         }
         else {
            return "";
         }
      }

      @Override
      public String getPrefix(String uri) {
         // Reverse lookups from URI to prefix are not supported and throw.
         throw new UnsupportedOperationException();
      }

      @Override
      public Iterator getPrefixes(String uri) {
         throw new UnsupportedOperationException();
      }
   }

}//EoC
