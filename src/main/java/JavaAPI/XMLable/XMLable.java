package JavaAPI.XMLable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * A class for parsing and serializing XML.  XMLable objects are
 * one of three types: Container, PCDATA, and EMPTY.  You can
 * specify a type for a node of the XML tree with the type
 * constructor argument.
 * 
 * Allows serializing application data in an XML stream using JDBC.
 */
public class XMLable {
   /**
    * CONTAINER represents an XMLable that can have subcomponents.
    */

   public static final int CONTAINER = 0;

   /**
    * PCDATA represents an XMLable that only has string data.
    */

   public static final int PCDATA = 1;

   /**
    * EMPTY represents an XMLable that has no subcomponents nor data.
    */

   public static final int EMPTY = 2;

   /**
    * ATTRIBUTE represents an XML attribute name-value pair.
    */

   public static final int ATTRIBUTE = 3;

   /**
    * ANY represents an XMLable with many different types of components.
    */

   public static final int ANY = 47;

   static final int INPUT_BUFFER_SIZE = 1024;

   private static PatternCompiler compiler = new Perl5Compiler();

   /**
    * SINGLELINE_MASK lets '.' match newlines, so the lazy ".*?" bodies can cross line breaks.
    */
   private static int COMPILE_OPTS = Perl5Compiler.SINGLELINE_MASK;

   /**
    * Matches "<?name ... ?>" with the whitespace around it.
    */
   private static String PROLOGUE = "\\s*<\\?\\s*[^\\s\\?]+\\s*.*?\\s*\\?>\\s*";

   /**
    * The first alternative is a bare tag with its name in group 1. The second puts the name in
    * group 2 and the attribute text in group 3. The attribute text may not end in '/', so "<a
    * b=\"1\"/>" falls through to EMPTY_ELEMENT.
    */
   private static String START_ELEMENT = "\\s*<([^\\s/>]+)>\\s*|\\s*<([^\\s/>]+)\\s+(\\S[^>]+?[^/])>\\s*";

   private static String END_ELEMENT = "\\s*</([^\\s>]+)>\\s*";

   /**
    * Same group layout as START_ELEMENT: name in group 1 or 2, attributes in group 3.
    */
   private static String EMPTY_ELEMENT = "\\s*<([^\\s/>]+)/>\\s*|\\s*<([^\\s/>]+)\\s+(\\S[^>]+?)/>\\s*";

   /**
    * Group 1 is the text up to, but not including, the next '<'. Leading and trailing whitespace
    * are kept.
    */
   private static String PCDATA_PATTERN = "(\\s*[^<]+\\s*)<";

   /**
    * A value runs to the next '"', so values cannot contain a double quote.
    */
   private static String ATTR_PATTERN = "(\\S+?)=\"(.*?)\"";

   private static String LEADING_WS_PATTERN = "\\s+.*";

   protected static Pattern prologuePattern;

   protected static Pattern startPattern;

   protected static Pattern endPattern;

   protected static Pattern emptyPattern;

   protected static Pattern pcdataPattern;

   protected static Pattern attributePattern;

   protected static Pattern leadingWsPattern;

   protected static String newLineChar = "\n";

   protected static String indentChar = "  ";
   
   static {
      // If any pattern fails to compile, the error is only printed and that pattern and the ones
      // after it stay null.
      try {
         prologuePattern = compiler.compile(PROLOGUE, COMPILE_OPTS);
         startPattern = compiler.compile(START_ELEMENT, COMPILE_OPTS);
         endPattern = compiler.compile(END_ELEMENT, COMPILE_OPTS);
         emptyPattern = compiler.compile(EMPTY_ELEMENT, COMPILE_OPTS);
         pcdataPattern = compiler.compile(PCDATA_PATTERN, COMPILE_OPTS);
         attributePattern = compiler.compile(ATTR_PATTERN, COMPILE_OPTS);
         leadingWsPattern = compiler.compile(LEADING_WS_PATTERN, COMPILE_OPTS);
      } catch (MalformedPatternException e) {
         System.err.println("Could not compile static expression: " + 
               e.getMessage());
      }
   }
   public boolean reTry = false; 
   private String message = null;

   protected String pcdata = null;

   protected String element = null;

   private XMLable parent = null;

   protected Vector children = null;
   
   protected Map childrenMap = null;
   // map< String, Vector< Xmlable > > 

   protected int type = -1;

   private Map attributes = null;

   private InputStream input = null;

   private ByteArrayOutputStream bout = null;

   /**
    * Constructs an XMLable.  Use the setXXX() methods to set the fields.
    */

   public XMLable() {
   }

   /**
    * Constructs an XMLable.
    * 
    * @param xmlStr
    *            The data of the XMLable
    * @param attributes
    *            The attributes of the XMLable
    * @param type
    *            The XMLable type
    */

   public XMLable(String xmlStr, Map attributes, int type) {
      initXMLable(xmlStr, attributes, type);
   }

   /**
    * Constructs an XMLable.
    * 
    * @param xmlStr
    *            The element name or data of the XMLable
    * @param type
    *            The XMLable type
    */

   public XMLable(String xmlStr, int type) {
      initXMLable(xmlStr, null, type);
   }

   /**
    * Constructs an XMLable.
    * 
    * @param in
    *            An InputStream to read the XMLable from
    */

   public XMLable(InputStream in) {
      initXMLableInputStream(in);
   }

   /**
    * Constructs an XMLable.
    * 
    * @param xmlable
    *            An XMLable to replicate.
    */

   public XMLable(XMLable xmlable) {
      initXMLableFromXMLable(xmlable);
   }

   /**
    * Constructs an XMLable.
    * 
    * @param str
    *            An XML string to initialize from
    */

   public XMLable(String str) throws Exception {
      initXMLableInputStream(new ByteArrayInputStream(str.getBytes()));

      // The root must be a start tag, so a self-closing root is rejected. Anything after the
      // root's end tag stays unread in the buffer.
      String root = readSkippingPrologueXMLToken(); // get the root element

      PatternMatcher matcher = new Perl5Matcher();

      if (!matcher.matches(root, startPattern))
         throw new XMLableException("Bad root element!");

      // Copies the root's name, type and attributes into this object. Its children are then read
      // from this object's own stream.
      initXMLableFromXMLable(readXMLElement(matcher, CONTAINER)); // set the
                                                                  // root
                                                                  // element

      root = getElementName(); // get the root element's tag name
      addChildren(readXMLChildren(root)); // set the root element's children
   }

   /**
    * Deep copy. PCDATA copies only the text, attributes go into a new map, and each child is
    * copied recursively and reparented to the copy. The copy itself has no parent.
    */
   protected void initXMLableFromXMLable(XMLable xmlable) {
      if (xmlable.type == PCDATA) {
         initXMLable(xmlable.pcdata, null, PCDATA);
         return;
      }

      initXMLable(xmlable.getElementName(), xmlable.getAttributes(),
            xmlable.type);

      if (type == CONTAINER) {
         Iterator childrenIt = xmlable.children.iterator();
         while (childrenIt.hasNext())
            addChild(new XMLable((XMLable) childrenIt.next())); // recursive
      }
   }

   protected void initXMLableInputStream(InputStream in) {
      input = in;
      bout = new ByteArrayOutputStream();
   }

   /**
    * An unknown type only prints a message and leaves type at -1.
    */
   protected void initXMLable(String xmlStr, Map attributes, int type) {
      switch (type) {
         case CONTAINER:
            initContainer(xmlStr, attributes);
            break;
         case PCDATA:
            initPcData(xmlStr);
            break;
         case EMPTY:
            initEmpty(xmlStr, attributes);
            break;
         default:
            System.err.println("Invalid XMLable type!");
            break;
      }
   }

   /**
    * Copies into a new map. A null argument leaves attributes null.
    */
   protected void initAttributes(Map attributes) {
      if (attributes != null) {
         this.attributes = new HashMap();
         this.attributes.putAll(attributes);
      }
   }

   protected void initContainer(String name, Map attributes) {
      type = CONTAINER;
      element = name;
      initAttributes(attributes);
      children = new Vector();
   }

   protected void initPcData(String pcdata) {
      type = PCDATA;
      this.pcdata = pcdata;
   }

   protected void initEmpty(String name, Map attributes) {
      type = EMPTY;
      element = name;
      initAttributes(attributes);
   }

   protected boolean isStartTag(String tag) {
      PatternMatcher matcher = new Perl5Matcher();
      return matcher.matches(tag, startPattern);
   }

   /**
    * Returns the XML type of the XMLable
    */

   public int getXMLableType() {
      return type;
   }

   /**
    * static method to get rid of the attributes and the start character '<' and
    * the terminating character '>'.
    */

   public static String getTagName(String tag) {
      // For example, "<a x=\"1\">" gives "a". Text or a prologue gives null.
      PatternMatcher matcher = new Perl5Matcher();

      if (!matcher.matches(tag, startPattern)
            && !matcher.matches(tag, endPattern)
            && !matcher.matches(tag, emptyPattern))
         return null;

      MatchResult result = matcher.getMatch();

      String name = result.group(1);

      if (name == null)
         name = result.group(2);

      return name;
   }

   /**
    * Returns the leading indent characters to use when the doXml() method is
    * used (the default is two spaces)
    */

   public static String getIndentChar() {
      return indentChar;
   }

   /**
    * Returns the newline characters to use when the doXml() method is used
    */

   public static String getNewLineChar() {
      return newLineChar;
   }

   /**
    * Sets the leading indent characters to use when the doXml() method is used
    * (the default is two spaces)
    */

   public static void setIndentChar(String indentChar) {
      // Static, so it changes the output of every XMLable.
      XMLable.indentChar = indentChar;
   }

   /**
    * Sets the newline characters to use when the doXml() method is used
    */

   public static void setNewLineChar(String newLineChar) {
      XMLable.newLineChar = newLineChar;
   }

   /**
    * Serializes the XMLable and writes it to an OutputStream
    * 
    * @param out
    *            The OutputStream to write the XMLable to
    */

   public void doXml(OutputStream out) throws IOException {
      doXml(out, 0);
   }

   /**
    * An internal callback method.
    */

   public void doXml(OutputStream out, int level) throws IOException {
      // Only a node with no parent writes the prologue. A subtree that is still attached writes
      // none.
      if (parent == null) {
         String prologue = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
               + getNewLineChar();
         out.write(prologue.getBytes());
      }

      StringBuffer indentBuffer = new StringBuffer();

      for (int i = 0; i < level; i++)
         indentBuffer.append(getIndentChar());

      String indent = indentBuffer.toString();

      switch (type) {
         case CONTAINER:
            String newline, endTagIndent;

            // A container whose only child is text is written on one line, <a>text</a>, the same
            // test isSimple() uses.
            if (children.size() == 1
                  && getChild(0).getXMLableType() == XMLable.PCDATA) {
               newline = "";
               endTagIndent = "";
            } else {
               newline = getNewLineChar();
               endTagIndent = indent;
            }

            String startTag = indent + "<" + element
                  + getAttributesString() + ">" + newline;
            out.write(startTag.getBytes());

            for (int i = 0; i < children.size(); i++)
               ((XMLable) children.get(i)).doXml(out, level + 1);
            // For an element named "request" (any case) with reTry set, <retry>true</retry> is
            // written just before the end tag, after whatever children it has.
            String retryTag = "";
            if (element != null && element.equalsIgnoreCase("request") && reTry) {
               retryTag = "<retry>true</retry>";
            }   
            String endTag = endTagIndent + retryTag + "</" +  
                  element + ">" + getNewLineChar();
            out.write(endTag.getBytes());
            break;
         case PCDATA:
            // Text is written out as stored.
            out.write(pcdata.getBytes());
            break;
         case EMPTY:
            String emptyTag = indent + "<" + element
                  + getAttributesString() + "/>" + getNewLineChar();
            out.write(emptyTag.getBytes());
            break;
      }
   }

   protected void setParent(XMLable parent) {
      this.parent = parent;
   }
   
   /**
    * Indexes element children by name; text children are not indexed. An entry is removed once its
    * vector empties, so getByTagName returns null rather than an empty vector and
    * getFirstByTagName can take index 0.
    */
   private void addToChildrenMap( XMLable child ) {
      if( child.type != XMLable.CONTAINER && child.type != XMLable.EMPTY ) return;
      if( childrenMap == null ) childrenMap = new HashMap();
      if( childrenMap.get( child.element ) == null )
         childrenMap.put( child.element, new Vector() );
      Vector foundVector = (Vector)childrenMap.get( child.element );
      foundVector.add( child );
   }
   
   private boolean removeFromChildrenMap( XMLable child ) {
      if( child.type != XMLable.CONTAINER && child.type != XMLable.EMPTY ) return false;
      if( childrenMap == null ) return false;
      if( childrenMap.get( child.element ) == null )
         return false;
      Vector foundVector = (Vector)childrenMap.get( child.element );
      // Vector.remove uses equals(). XMLable does not override it, so only this exact child object
      // is removed.
      boolean success = foundVector.remove( child );
      if( foundVector.size() == 0 )
         childrenMap.remove( child.element );
      return success;
   }


   /**
    * Adds a child XMLable at a specific index.
    * 
    * @param position
    *            The index to add the child at.  The first index is 0.
    * @param child
    *            The child XMLable to add
    */

   public void addChild(int position, XMLable child) {
      child.setParent(this);
      children.add(position, child);
      this.addToChildrenMap(child);
   }

   /**
    * Adds a child to the end of the children Vector.
    * 
    * @param child
    *            The child XMLable to add
    */

   public void addChild(XMLable child) {
      this.addChild(children.size(), child);
   }

   public boolean removeChild(XMLable child) {
      child.setParent(null);
      this.removeFromChildrenMap(child);
      return children.remove(child);
   }

   public XMLable removeChild(int index) {
      XMLable child = (XMLable) children.get(index);
      this.removeFromChildrenMap(child);
      child.setParent(null);
      return (XMLable) children.remove(index);
   }

   /**
    * Consecutive positions keep the array's order.
    */
   public void addChildren(int position, XMLable[] children) {
      for (int i = 0; i < children.length; i++)
         this.addChild(position + i, children[i]);
   }

   public void addChildren(XMLable[] children) {
      this.addChildren(this.children.size(), children);
   }

   public XMLable getChild(int index) {
      return (XMLable) children.get(index);
   }

   /**
    * Returns an array of the XMLable's children
    */

   public XMLable[] getChildren() {
      // PCDATA and EMPTY nodes have no children vector and return an empty array.
      if (children == null)
         return new XMLable[0];

      XMLable[] childrenArray = new XMLable[children.size()];
      return (XMLable[]) children.toArray(childrenArray);
   }

   /**
    * Returns the XMLable's parent
    */

   public XMLable getParent() {
      return parent;
   }

   public static XMLable makeSimpleElement(String elementName, String pcdataChars) {
      XMLable pcdata, element;
      pcdata = new XMLable(pcdataChars, PCDATA);
      element = new XMLable(elementName, CONTAINER);
      element.addChild(pcdata);
      return element;
   }

   public String getSimpleElementData() {
      return getChild(0).pcdata;
   }

   public void setSimpleElementData(String value) {
      getChild(0).pcdata = value;
   }

   /**
    * Returns the XMLable's element name
    */

   public String getElementName() {
      return element;
   }

   protected String readXMLToken() throws XMLableException {
      String token;

      try {
         String boutStr = bout.toString();

         PatternMatcher matcher = new Perl5Matcher();

         int tokenType = -1;

         // If the buffer already holds a complete token, nothing is read. Otherwise 1024-byte
         // chunks are read until one appears. Text is only recognised once the following '<' has
         // arrived.
         if ((tokenType = foundToken(boutStr, matcher)) == -1) {
            int bytesRead = 0;

            int bufsize = INPUT_BUFFER_SIZE;
            byte[] buf = new byte[bufsize];

            bytesRead = input.read(buf, 0, bufsize);

            // The stream ended with no complete token buffered, for example when a closing tag
            // never arrives. This surfaces as an XMLableException "Malformed XML".
            if (bytesRead == -1)
               throw new Exception("Malformed XML");

            while (bytesRead != -1) {
               bout.write(buf, 0, bytesRead);

               boutStr = bout.toString();

               if ((tokenType = foundToken(boutStr, matcher)) != -1)
                  break;

               bytesRead = input.read(buf, 0, bufsize);
            }
         }

         // tokenType stays -1 only if the stream ended after some reads without forming a token.
         // Then nothing is consumed and "" is returned.
         MatchResult result = matcher.getMatch();

         token = null;

         // A PCDATA token is group 1, which excludes the '<' that ended it, so that '<' stays
         // buffered for the next tag. Every other token is the whole match, including its
         // surrounding whitespace.
         if (tokenType != -1) {
            if (tokenType != PCDATA)
               token = result.toString();
            else
               // Make a user defined PCDATA token
               token = result.group(1);

            // The consumed part is cut off by byte count. This relies on the match starting at
            // offset 0 (matchesPrefix) and on token.getBytes() giving the same bytes that
            // bout.toString() decoded.
            byte tokenBytes[] = token.getBytes();
            int tokenSize = tokenBytes.length;

            byte boutBytes[] = bout.toByteArray();
            int boutSize = boutBytes.length;

            bout.reset();
            bout.write(boutBytes, tokenSize, boutSize - tokenSize);
         }

      } catch (Exception e) {
         throw new XMLableException(e.getMessage());
      }

      return (token == null) ? "" : token;
   }

   private int foundToken(String data, PatternMatcher matcher) {
      int tokenType = -1;

      // Order matters. Every tag pattern allows leading whitespace, and so does PCDATA, since
      // whitespace is not '<'. Testing tags and the prologue before PCDATA keeps the whitespace
      // between tags with the tag instead of turning it into a text child. The prologue gets type
      // 1000, which is neither -1 nor PCDATA, so it is consumed whole.
      if (matcher.matchesPrefix(data, startPattern)
            || matcher.matchesPrefix(data, endPattern))
         tokenType = CONTAINER;
      else if (matcher.matchesPrefix(data, emptyPattern))
         tokenType = EMPTY;
      else if (matcher.matchesPrefix(data, prologuePattern))
         tokenType = 1000; // Hack to skip PCDATA Prologue
      else if (matcher.matchesPrefix(data, pcdataPattern))
         tokenType = PCDATA;

      return tokenType;
   }

   /**
    * Returns the next XML token scanned, skipping any XML prologues.
    */

   public String readSkippingPrologueXMLToken() throws XMLableException {
      String xmlToken = readXMLToken();

      PatternMatcher matcher = new Perl5Matcher();

      // Ignore all xml prologues (e.g. <?xml ... ?>)

      while (xmlToken != null && matcher.matches(xmlToken, prologuePattern))
         xmlToken = readXMLToken();

      return xmlToken;
   }

   public XMLable readXMLChild(String parentName) throws XMLableException {
      String xmlToken = readXMLToken();

      xmlToken = xmlToken.trim();

      // Only this parent's own end tag ends the child list, compared as an exact string after
      // trimming. Any other token that is neither a start tag nor an empty tag becomes a PCDATA
      // child.
      if (xmlToken.equals("</" + parentName + ">")) // Cant use
                                                    // !isStartTag( xmlToken )
                                                    // here.
         return null;

      if (xmlToken == null)
         return null;

      PatternMatcher matcher = new Perl5Matcher();

      if (matcher.matches(xmlToken, startPattern)) {
         return readXMLChildCONTAINER(matcher);
      } else if (matcher.matches(xmlToken, emptyPattern)) {
         return readXMLChildEMPTY(matcher);
      } else
         return new XMLable(xmlToken, PCDATA);
   }

   public XMLable[] readXMLChildren(String parentName) throws XMLableException {
      Vector xmlableVector = new Vector();

      XMLable xmlable = readXMLChild(parentName);

      while (xmlable != null) {
         xmlableVector.add(xmlable);
         xmlable = readXMLChild(parentName);
      }

      // A childless element gets one empty PCDATA child. It then serialises inline as <a></a>,
      // isSimple() is true and getSimpleElementData() returns "".
      if (xmlableVector.size() == 0) // handle an empty set of children as a
                                     // special case
         xmlableVector.add(new XMLable("", PCDATA));

      XMLable[] xmlables = new XMLable[xmlableVector.size()];

      return (XMLable[]) xmlableVector.toArray(xmlables);
   }

   private XMLable readXMLChildCONTAINER(PatternMatcher matcher)
         throws XMLableException {
      XMLable element = readXMLElement(matcher, CONTAINER);
      element.addChildren(readXMLChildren(element.getElementName()));
      return element;
   }

   private XMLable readXMLChildEMPTY(PatternMatcher matcher)
         throws XMLableException {

      XMLable element = readXMLElement(matcher, EMPTY);
      return element;
   }

   protected XMLable readXMLElement(PatternMatcher matcher, int type)
         throws XMLableException {
      MatchResult match = matcher.getMatch();
      String name = match.group(1);

      if (name == null)
         name = match.group(2);

      XMLable element = null;

      // groups() counts group 0. It is 4 for start and empty tags, so groups() - 1 is the
      // attribute group.
      if (match.groups() >= 3) {
         String attributeData = match.group(match.groups() - 1);

         // Blank attribute text gives no attribute map at all rather than an empty one.
         if (attributeData != null && !attributeData.matches("^\\s*$")) {
            Map attributes = readAttributes(attributeData);
            element = new XMLable(name, attributes, type);
         } else
            element = new XMLable(name, type);
      } else
         element = new XMLable(name, type);

      return element;
   }

   /**
    * Parses name="value" pairs. For example, a="1" b="2" gives {a=1, b=2}. a="1"b="2" stops after
    * a and then fails on the leftover text. A repeated name also fails. Returns null, not an empty
    * map, when no pair is found.
    */
   protected static Map readAttributes(String data) throws XMLableException {
      PatternMatcher matcher = new Perl5Matcher();
      Map attributes = new HashMap();

      data = data.trim();

      while (matcher.matchesPrefix(data, attributePattern)) {
         MatchResult match = matcher.getMatch();

         String attName = match.group(1);
         String attValue = match.group(2);

         if (attributes.containsKey(attName))
            throw new XMLableException("Duplicate attribute '" + attName
                  + "' found");

         attributes.put(match.group(1), match.group(2));
         data = data.substring(match.group(0).length(), data.length());

         // another attribute must be separated by whitespace
         if (!matcher.matches(data, leadingWsPattern))
            break;

         data = data.trim();
      }

      if (!data.trim().equals(""))
         throw new XMLableException("Extra characters(s) found in attributes!");

      if (attributes.size() == 0)
         attributes = null;

      return attributes;
   }

   public Map getAttributes() {
      return attributes;
   }

   /**
    * Attribute order follows HashMap iteration and is not fixed.
    */
   private String getAttributesString() {
      StringBuffer attrsStr = new StringBuffer("");

      if (attributes != null) {
         Iterator keysIt = attributes.keySet().iterator();

         while (keysIt.hasNext()) {
            String attrName = (String) keysIt.next();
            String attrValue = (String) attributes.get(attrName);
            attrsStr.append(" " + attrName + "=" + "\"" + attrValue + "\"");
         }
      }

      return attrsStr.toString();
   }

   /**
    * Returns the value for the passed attribute name.  If the attribute does
    * not exist, null is returned.
    */

   public String getAttribute(String attrName) {
      return (attributes == null) ? null: (String) attributes.get(attrName);
   }

   public boolean persist(Connection con, Vector refVector) throws SQLException {
      return persist(con, refVector, false);
   }

   /**
    * refVector.get(0) is a map of column values shared down the tree. Every row gets them as
    * columns, and executeInsert writes back any value that a simple child replaced, so descendants
    * see the new value.
    */
   public boolean persist(Connection con, Vector refVector,
         boolean uniquifyTableNames) throws SQLException {
      String tableName = getTableName(uniquifyTableNames);

      XMLable[] nonTrivialChildren = executeInsert(con, tableName, refVector,
            this.getChildren());

      if (nonTrivialChildren == null)
         return false;

      int count = 0;
      // insert the associated children
      // get the item id and extension id first so that children can reference
      // them

      for (int i = 0; i < nonTrivialChildren.length; ++i) {

         String childTableName = nonTrivialChildren[i].getElementName();

         // Children named "item" or "extension" get a running "<name>_id" from one counter shared
         // by both. For example, item, extension, item get item_id 1, extension_id 2 and item_id
         // 3. The key exists only while that child and its descendants persist.
         if (childTableName.equals("item")
               || childTableName.equals("extension")) {
            count++;

            ((Map) refVector.get(0)).put(childTableName + "_id",
                  String.valueOf(count));

         }
         // Stops at the first insert that affects no rows. Rows already inserted are left in place
         // by this method.
         if (!nonTrivialChildren[i].persist(con, refVector, uniquifyTableNames))
            return false;
         ((Map) refVector.get(0)).remove(childTableName + "_id");
      }

      return true;
   }

   /**
    * With uniquify set, ancestor names are prefixed. For example, item under order gives
    * "order_item".
    */
   private String getTableName(boolean uniquifyTableName) {
      StringBuffer sb = new StringBuffer();
      sb.append(this.getElementName());

      if (uniquifyTableName) {
         XMLable currentXMLable = this;
         XMLable parent;

         while ((parent = currentXMLable.getParent()) != null) {
            sb.insert(0, parent.getElementName() + "_");
            currentXMLable = currentXMLable.getParent();
         }
      }

      return sb.toString();
   }

   /**
    * The INSERT gets every shared ref column plus each child whose first child is text. Other
    * children are returned for recursive insertion. Table and column names go into the SQL text;
    * only the values are bound.
    */
   private XMLable[] executeInsert(Connection con, String table,
         Vector refVector, XMLable[] children) throws SQLException {
      Map refMap = (Map) refVector.get(0);

      StringBuffer query = new StringBuffer("INSERT INTO " + table + "\n");
      Map insertedMap = new HashMap();
      Vector nonTrivialChildrenVector = new Vector();

      Iterator refKeysIt = refMap.keySet().iterator();
      while (refKeysIt.hasNext()) {
         String column = (String) refKeysIt.next();
         String value = (String) refMap.get(column);
         insertedMap.put(column, value);
      }

      // Only child 0 is read, so any extra children of a simple element are not stored.
      for (int childIndex = 0; childIndex < children.length; childIndex++)
         if (children[childIndex].getChildren().length > 0
               && children[childIndex].getChild(0).getXMLableType() == PCDATA) {
            String column = children[childIndex].getElementName();
            String value = children[childIndex].getSimpleElementData();
            insertedMap.put(column, value);
         } else
            nonTrivialChildrenVector.add(children[childIndex]);

      // insertedMap must not be empty. The column list and the bound values both iterate the same
      // unchanged map, so their orders agree.
      Iterator cIt = insertedMap.keySet().iterator();
      query.append("\t\t(" + (String) cIt.next());
      while (cIt.hasNext()) {
         String column = (String) cIt.next();
         query.append("," + column);
      }
      query.append(")\n\tVALUES\n\t(?");
      for (int placeholderIndex = 1; placeholderIndex < insertedMap.values()
            .size(); placeholderIndex++)
         query.append(",?");
      query.append(")");

      PreparedStatement ps = con.prepareStatement(query.toString());
      int result;
      try {
         Iterator vIt = insertedMap.values().iterator();
         int paramIndex = 0;
         while (vIt.hasNext()) {
            String nextValue = (String) vIt.next();
            ps.setObject(paramIndex + 1, nextValue);
            paramIndex++;
         }

         result = ps.executeUpdate();
      } finally {
         ps.close();
      }

      if (result == 0)
         return null;

      // For each key already in the shared map, copies this row's value back, including one a
      // simple child replaced.
      if (refVector.size() > 0) {
         Map topMap = (Map) refVector.get(0);
         Iterator topKeysIt = topMap.keySet().iterator();
         while (topKeysIt.hasNext()) {
            String column = (String) topKeysIt.next();
            topMap.put(column, (String) insertedMap.get(column));
         }
      }

      XMLable[] nonTrivialChildrenArray = new XMLable[nonTrivialChildrenVector
            .size()];

      return (XMLable[]) nonTrivialChildrenVector
            .toArray(nonTrivialChildrenArray);
   }

   private static String unPersist(Connection con, XMLableStructure structure,
         String searchFields) throws SQLException {
      return unPersist(con, structure, searchFields, new Object[0]);
   }

   /**
    * Each nested table is queried once, with the same where clause and values. Its whole fragment
    * is then placed into every row of this table, so every table needs the search columns.
    */
   private static String unPersist(Connection con, XMLableStructure structure,
         String searchFields, Object[] searchValues) throws SQLException {
      String table = structure.getName();

      StringBuffer selectStmtBuf = new StringBuffer("select ");
      Vector nonTrivialVec = new Vector();

      int stringElementCount = 0;

      for (int i = 0; i < structure.size(); i++) {
         XMLableStructure element = (XMLableStructure) structure.get(i);

         if (element.isSimple()) {
            if (++stringElementCount > 1)
               selectStmtBuf.append(",");
            selectStmtBuf.append(" " + element.getName());
         } else {
            String subXml = unPersist(con, element,
                  searchFields, searchValues);
            nonTrivialVec.add(subXml);
         }
      }

      selectStmtBuf.append(" from " + table + " " + " where " + searchFields);

      return unPersist(con, structure, selectStmtBuf.toString(), nonTrivialVec,
            searchValues);
   }

   private static String unPersist(Connection con, XMLableStructure structure,
         String query, Vector nonTrivialVec) throws SQLException {
      return unPersist(con, structure, query, nonTrivialVec, new Object[0]);
   }

   /**
    * Values are bound as strings. Column data is copied into the XML text as stored.
    */
   private static String unPersist(Connection con, XMLableStructure structure,
         String query, Vector nonTrivialVec, Object[] queryValues)
         throws SQLException {
      String elementName = structure.getName();

      PreparedStatement stmt = con.prepareStatement(query);
      try {
         for (int p = 0; p < queryValues.length; p++)
            stmt.setString(p + 1, String.valueOf(queryValues[p]));
         ResultSet rs = stmt.executeQuery();

         StringBuffer tempXmlBuf = new StringBuffer();

         while (rs.next()) {
            tempXmlBuf.append("<" + elementName + ">");
            int nonTrivialVecCount = 0;
            for (int i = 0; i < structure.size(); i++) {
               XMLableStructure element = (XMLableStructure) structure.get(i);

               if (element.isSimple()) {
                  String data = rs.getString(element.getName());
                  // A NULL column is an element that persist was not given.
                  if (data != null)
                     tempXmlBuf.append("<" + element.getName() + ">" + data + "</"
                           + element.getName() + ">");
               } else {
                  tempXmlBuf.append(nonTrivialVec.get(nonTrivialVecCount));

                  nonTrivialVecCount++;
               }

            }
            tempXmlBuf.append("</" + elementName + ">");
         }

         rs.close();

         return tempXmlBuf.toString();
      } finally {
         stmt.close();
      }
   }

   /**
    * This examines each of the Top Level elements as defined by the
    * XMLableStructure and builds the XML by putting the data from the resultset
    * of the corresponding database tables into the XML using the
    * XMLableStructure that is defined. This is an organized way of creating an
    * XML file by recursively going through the structure of the table and
    * putting them into XML format. Takes a Connection object that establishes
    * connections to the database, a XMLableStructure that defines the structure
    * of the XML that is to be created and also a Map object that contains the
    * fields that has to be matched in the database to obtain the results(the
    * "Where" clause of the SQL statement).
    */
   public static XMLable unPersist(Connection con, XMLableStructure structure,
         Map searchFields) throws Exception {
      Set keySet = searchFields.keySet();
      Iterator keysIterator = keySet.iterator();
      StringBuffer sb = new StringBuffer();
      Vector values = new Vector();
      int i = 0;

      // Builds "a= ? and b= ?" with the values collected in the same order as the fields.
      while (keysIterator.hasNext()) {
         if (i > 0)
            sb.append(" and ");

         String field = (String) keysIterator.next();
         String value = (String) searchFields.get(field);

         sb.append(field + "= ?");
         values.add(value);
         i++;
      }
      // Parsing keeps only the first top-level row. With no rows, the empty text fails with an
      // XMLableException.
      return new XMLable(unPersist(con, structure, sb.toString(), values.toArray()));

   }

   /**
    * Returns true if the passed XMLable has a CONTAINER or EMPTY type.
    */

   public static boolean isElement(XMLable xmlable) {
      return (xmlable.type == CONTAINER || xmlable.type == EMPTY);
   }

   /**
    * Return true if the XMLable has a CONTAINER or EMPTY type.
    */

   public boolean isElement() {
      return isElement(this);
   }

   /**
    * Serializes the XMLable and returns the result in a Java String
    */

   public String toString() {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();

      // Returns null only if doXml throws.
      try {
         doXml(bout);
      } catch (IOException ioe) {
         return null;
      }

      return bout.toString();
   }

   /**
    * Set the validation message
    */

   public void setValidationMessage(String str) {
      // Only the first message is kept; later calls do nothing.
      if (message == null)
         message = str;
   }

   /**
    * Get the validation message
    */

   public String getValidationMessage() {
      return message;
   }
   
   public String getPcData() {
      return pcdata;
   }

   public Vector getByTagName(String name) {
      if(this.childrenMap == null) return null;
      return (Vector)childrenMap.get( name );
   }
   
   public XMLable getFirstByTagName(String name) {
      Vector childrenVec = getByTagName(name);
      if(childrenVec == null)
         return null;
      else
         return (XMLable)childrenVec.get(0);
   }
   
   /**
    * Checks the type first, so nodes without a children vector return false.
    */
   public boolean isSimple() {
      return( type == XMLable.CONTAINER && children.size() == 1 && getChild(0).getXMLableType() == XMLable.PCDATA );
   }
   
   public Iterator iterator( String name ) {
      Vector vec = getByTagName( name );
      return vec == null ? null : vec.iterator();
   }
   
   /**
    * Returns "" when there is no such child.
    */
   public static String getField( XMLable xml, String field ) {
      XMLable fieldXml = xml.getFirstByTagName( field );
      return fieldXml == null ? "" : fieldXml.getSimpleElementData();
   }
   
   public String getField( String field ) {
      return getField( this, field );
   }
   
   public int indexOf( XMLable child ) {
      if( children == null ) return -1;
      return children.indexOf( child );
   }
   
   public int indexOf( XMLable child, int index ) {
      if( children == null ) return -1;
      return children.indexOf( child, index );
   }
}
