package JavaAPI.XMLable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
* Class that stores the structure of an XMLable object.  Valid types are
* CONTAINER, PCDATA, EMPTY, and ATTRIBUTE.<p>
*
* This XMLableStructure can be used to validate a given XMLable against
* the structure.
*/
public class XMLableStructure 
{
	private String name;
	//Ordered childrenContainerMap - so we can traverse them
	private Map childrenContainerMap;
	private Vector children;
	private Vector attributes;

	private int type;
	private String minOccur;
	private String maxOccur;
	//Attributes only
	private boolean required = false;
	private int index = 0;

	private static PatternCompiler compiler = new Perl5Compiler();
	/**
	 * Passed to Perl5Compiler.compile for every PCDATA and attribute pattern, so all patterns
	 * share the same compile options.
	 */
	private static int COMPILE_OPTS = Perl5Compiler.SINGLELINE_MASK;

	private Pattern pattern = null;

	/**
	 * Constructor that takes in the name (tag), type, minOccur, maxOccur value.
	 * Init it as an empty vector (ready to take in children, or attrs.
	 * 
	 * @param String tag name
	 * @param int type
	 * @param String minOccur
	 * @param String maxOccur
	 */
	public XMLableStructure(String name, int type, 
		String minOccur, String maxOccur)
	{
		initStructure(name, type, minOccur, maxOccur);
	}

	/**
	 * Constructor with no arguments.  Sets the name to "ANY", allowing
	 * an XMLableStructure to be used to validate element with any name.
	 * In other words, the tag name of the element does not matter, only
	 * what follows it (attributes and children).
	 */
	public XMLableStructure()
	{
		// ANY is the wildcard type; validate returns true as soon as the first child
		// structure has this type, so nothing below it is checked.
		initStructure("ANY", XMLable.ANY, "1", "1");
	}

	/**
	 * Constructor for a PCDATA element.  The String parameter is a regular
	 * expression which represents the pattern (format) by which the PCDATA
	 * should match.
	 *
	 * @param String pattern
	 * @throws MalformedPatternException if the pattern pass is not valid regexp
	 * @see #validate(XMLable, XMLableStructure)
	 */
	public XMLableStructure(String regexp)
			throws MalformedPatternException
	{
		// Only pattern and type are set here; name, minOccur, maxOccur and children stay null, so
		// this structure cannot take children and getName returns null.
		this.pattern = compiler.compile(regexp, COMPILE_OPTS);
		this.type = XMLable.PCDATA;
	}

	/**
	 * Constructor for an ATTRIBUTE element.  The String parameter is a regular
	 * expression which represents the pattern (format) by which the attribute
	 * should match.
	 *
	 * @param String patter
	 * @throws MalformedPatternException if the pattern pass is not valid regexp
	 * @see #validate(XMLable, XMLableStructure)
	 */
	public XMLableStructure(String name, String regexp, boolean required)
			throws MalformedPatternException
	{
		this.name = name;
		this.required = required;
		this.pattern = compiler.compile(regexp, COMPILE_OPTS);
		this.type = XMLable.ATTRIBUTE;
	}

	/**
	 * Constructor for a "simple" element, meaning an element than contains
	 * PCDATA, but no children or attributes.  Wraps up several method calls
	 * into one convenient constructor.
	 *
	 * @param String name tag name
	 * @param String regular expession describing its pcdata style
	 * @throw MalformedPatternException if the String pattern is bad
	 */
	public XMLableStructure(String name, int type, String minOccur, String maxOccur, String regexp)
			throws MalformedPatternException, XMLableException
	{
		initStructure(name, type, minOccur, maxOccur);
		// Fails with XMLableException unless type is CONTAINER, because only then does initStructure
		// create the children vector.
		this.add(new XMLableStructure(regexp));
	}

	/**
	 * Initializes this structure.  This should only be called once, and within the
	 * constructors.
	 *
	 * @param String the tag's name (or "ANY")
	 * @param int type of tag (see constants in XMLable class)
	 * @param String minOccur description (* or an ineteger)
	 * @param String maxOccur description (* or an ineteger)
	 */
	private void initStructure(String name, int type, String minOccur, String maxOccur)
	{
		this.name = name;
		//No children associated with any non-container element
		if (type == XMLable.CONTAINER)
		{
			// Only CONTAINER gets a children vector; for every other type children stays null, so add
			// throws and size, get and getChildrenStructures fail on null.
			this.children = new Vector();
		}
		this.type = type;
		this.minOccur = minOccur;
		this.maxOccur = maxOccur;
	}

	/**
	 * Return true if this structure is a simple item.  A simple item
	 * has exactly one child, and that child is PCDATA.
	 *
	 * @return boolean true is simple element, false if not
	 */
	public boolean isSimple()
	{
		// Null children covers every type other than CONTAINER; exactly one PCDATA child makes the
		// element simple.
		if (null == children
				|| children.size() != 1)
			return false;
		else if (((XMLableStructure)children.get(0)).getType() == XMLable.PCDATA)
			return true;
		else
			return false;
	}

	/**
	 * Return true if the structure is an attribute that is required.
	 *
	 * @rturn boolean true if required, false if not
	 */
	public boolean isRequired()
	{
		return this.required;
	}

	/**
	 * This adds an attribute to the list.  It will throw an exception if the this
	 * XMLableStructure is not a container
	 *
	 * @parm XMLableStructure attribute to add
	 * @throws XMLableException if this doesn't support attributes
	 * @see XMLable#CONTAINER
	 * @see XMLable#EMPTY
	 */
	public void addAttribute(XMLableStructure attr)
			throws XMLableException
	{
		// Only CONTAINER and EMPTY may hold attributes; the vector is created on first use, so
		// getAttributes returns null until then.
		if (type != XMLable.CONTAINER
				&& type != XMLable.EMPTY)
			throw new XMLableException("XML type " + type + " cannot have attributes");
		if (this.attributes == null)
			this.attributes = new Vector();
		this.attributes.add(attr);
	}

	/**
	 * Returns the iterator of attributes, or null if it doesn't have any
	 *
	 * @return Iteator or attributes, or null
	 */
	public Iterator getAttributes()
	{
		if (this.attributes == null)
			return null;
		return this.attributes.iterator();
	}

	/**
	 * Adds the given object onto the end of this XMLableStructure.
	 * 
	 * @param Object item to add (must be type XMLableStructure)
	 * @throws XMLableException if this item cannot have children
	 */
	public void add(Object obj)
			throws XMLableException
	{
		// Containers are also kept by name in an insertion-ordered map; a second container with
		// the same name replaces the first in the map but both stay in the vector.
		if (null == children)
			throw new XMLableException("This XMLable type cannot have children");
		//Is XMLable is type CONTAINER or EMPTY
		//put it into childrenContainerMap
		if (((XMLableStructure)obj).getType() == XMLable.CONTAINER
			|| ((XMLableStructure)obj).getType() == XMLable.EMPTY)
		{
			if (childrenContainerMap == null)
				childrenContainerMap = new LinkedHashMap();
			childrenContainerMap.put(((XMLableStructure)obj).getName(),
					obj);
		}
		//Have to have in vector
		children.add(obj);
	}

	/**
	 * Returns the object at the given index, as type
	 * XMLableStructure
	 *
	 * @param int index (0-based)
	 * @return XMLableStructure child
	 */
	public Object get(int i)
	{
		return children.get(i);
	}

	/**
	 * Returns the number of elements
	 *
	 * @return int number
	 */
	public int size()
	{
		return children.size();
	}

	/**
	 * Returns the name of this XMLableStructure
	 *
	 * @return String name of element or attribute
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the next child structure in the children vector
	 *
	 * @return next child
	 */
	public XMLableStructure getNextChild()
	{
		// The cursor only moves forward; call reset to walk the children again from the start.
		if (null == children
				|| children.size() == 0
				|| index >= children.size())
			return null;
		else
			return (XMLableStructure)children.get(index++);
	}

	/**
	 * Returns the type of element.
	 * @see XMLable
	 *
	 * @return int type of element
	 */
	public int getType()
	{
		return this.type;
	}

	/**
	 * Returns the minOccur attribute.
	 *
	 * @return String minOccur
	 */
	public String getMinOccur()
	{
		return minOccur;
	}

	/**
	 * Returns the maxOccur attribute.
	 * 
	 * @return String maxOccur
	 */
	public String getMaxOccur()
	{
		return maxOccur;
	}

	/**
	 * Sets the index to zero.
	 */
	public void reset()
	{
		index = 0;
	}

	/**
	 * Returns the map of children whose type is
	 * CONTAINER or EMPTY, or null if not.
	 *
	 * @return children container map (SEQUENCE)
	 */
	public Map getChildrenContainerMap()
	{
		return this.childrenContainerMap;
	}

	/**
	 * Validates the XMLable data against the structure given by the
	 * XMLableStructure.
	 * 
	 * @param XMLable to validate
	 * @param XMLableStructure 
	 * @return true (and XMLable isValid message = it is valid), or false (and
	 *   XMLable isValid message tells you why it wasn't valid)
	 */
	public static boolean validate(XMLable xmlable, XMLableStructure xs)
		throws XMLableException
	{
		// Name, type and attributes are checked first, so a failure here leaves the message from
		// validateNameAndType.
		if (!validateNameAndType(xmlable, xs))
			return false;
		if (xs.getType() == XMLable.PCDATA)
		{
			boolean result = xs.validatePcData(xmlable.pcdata);
			if (!result)
			{
				XMLable parent = xmlable.getParent();
				String extraMessage = "";
				if (null != parent)
					extraMessage = " for element '" + parent.getElementName() + "'";
				xmlable.setValidationMessage("PCDATA '" + xmlable.pcdata + "' is not valid" + extraMessage);
			}
			return result;
		}
		//ATTRIBUTE cannot be at this level - validate them from outside the call to validate.
		//EMPTY has no children; its name, type and attributes were checked above.
		if (xs.getType() == XMLable.ATTRIBUTE
				|| xs.getType() == XMLable.EMPTY)
			return true;
		//Now must iterate through children, analyzing: minOccur, maxOccur, and pattern
		XMLable children[] = xmlable.getChildren();
		int numChildren = children.length;
		int currentElementCount = 0;

		Iterator structures = xs.getChildrenStructures();
		//In forloop, must first test if done before using.
		XMLableStructure current = nextChild(structures);

		// A structure with no children leaves current null; the code below handles that.
		if (current != null && current.getType() == XMLable.ANY)
			return true;

		int i = 0;
		// i may reach numChildren so that a structure still waiting for its minOccur gets one more
		// pass, where it fails and the count check runs.
		for (; current != null && i <= numChildren; )
		{
			boolean success = false;
			if (i >= numChildren)
				success = false;
			else
			{
				current.reset();
				success = validate(children[i], current);
			}
			int minOccur = -1;
			int maxOccur = -1;
			if (current.getType() == XMLable.CONTAINER
				|| current.getType() == XMLable.EMPTY)
			{
				// "*" becomes -1: no minimum for minOccur, unbounded for maxOccur. PCDATA keeps -1 for
				// both.
				String minOccurStr = current.getMinOccur();
				if (minOccurStr.equals("*"))
					minOccur = -1;
				else
					minOccur = Integer.parseInt(minOccurStr);
				String maxOccurStr = current.getMaxOccur();
				if (maxOccurStr.equals("*"))
					maxOccur = -1;
				else
					maxOccur = Integer.parseInt(maxOccurStr);
			}
			if (!success)
			{
				// A PCDATA structure that does not match ends validation at once; there is no
				// optional PCDATA.
				if (current.getType() == XMLable.PCDATA)
				{
					if (i < numChildren)
						xmlable.setValidationMessage(children[i].getValidationMessage());
					else
						xmlable.setValidationMessage("Expected PCDATA in element '" + xmlable.getElementName() + "'");
					return false;
				}
				else
				{
					//Must make sure minOccur reached before incrementing to look
					//	for new type
					if (currentElementCount < minOccur)
					{
						//Set validation message to their message
						if (i < numChildren)
						{
							xmlable.setValidationMessage(children[i].getValidationMessage());
						}
						//And my own message
						xmlable.setValidationMessage("Minimum occurance of " + minOccur
								+ " for element '" + current.getName() + "' not reached");
						return false;
					}
					currentElementCount = 0;
					current = nextChild(structures);
				}
			}
			else
			{
				currentElementCount++;
				//Goto next child
				i++;
				//If PCDATA, only allowed one
				if (current.getType() == XMLable.PCDATA)
				{
					currentElementCount = 0;
					current = nextChild(structures);
				}
				//If maxOccur reached, switch
				else if (maxOccur != -1 && currentElementCount == maxOccur)
				{
					//If this is a new element, and maxOccur reached, this is an error
					if (i < numChildren
						&& XMLable.isElement(children[i])
						&& children[i].getElementName().equals(current.getName()))
					{
						xmlable.setValidationMessage("Maximum occurance of " + maxOccur
								+ " for element '" + current.getName() + "' violated");
						return false;
					}
					currentElementCount = 0;
					current = nextChild(structures);
				}
			}
		}
		// Children left after all structures are used up are an error, except a single empty
		// PCDATA child, which counts as an empty element.
		if (i < numChildren)
		{
			//If PCDATA == "" and only one pcdata
			if (children[i].getXMLableType() == XMLable.PCDATA
					&& numChildren == 1
					&& children[i].pcdata.equals(""))
			{
				return true;
			}
			//Give validation message of child
			xmlable.setValidationMessage(children[i].getValidationMessage());
			//And me
			if (XMLable.isElement(children[i]))
			{
				xmlable.setValidationMessage("Extra element found: " + children[i].getElementName());
				return false;
			}
			else if (children[i].getXMLableType() == XMLable.PCDATA)
				xmlable.setValidationMessage("Extra PCDATA found: " + children[i].pcdata);
			else
				xmlable.setValidationMessage("'" + xmlable.getElementName() + "' has too many children");
			return false;
		}
		return true;
	}

	/**
	 * Validates that the xmlable and xs are of the same name (tag) and type
	 * (container simple, pcdata, etc).  Returns true if so, false if not.
	 * In the is unacceptable, then it also sets the validation message for the
	 * pass XMLable object.
	 * 
	 * @param XMLable
	 * @param XMLableStructure
	 * @return true if it is the same, false if not
	 */
	public static boolean validateNameAndType(XMLable xmlable, XMLableStructure xs)
		throws XMLableException
	{
		int xmlType = xmlable.getXMLableType();
		int xsType = xs.getType();
		
		// Types must match exactly, so an EMPTY element never matches a CONTAINER structure and
		// the reverse.
		if (xmlType != xsType)
		{
			if (xmlType == XMLable.PCDATA)
				xmlable.setValidationMessage("Expected element '"
						+ xs.getName() + "', but got PCDATA '"
						+ xmlable.pcdata + "' instead");
			else if (xsType == XMLable.PCDATA)
				xmlable.setValidationMessage("Expected PCDATA, but got element '"
						+ xmlable.getElementName() + "' instead");
			else if (xsType == XMLable.EMPTY)
				xmlable.setValidationMessage("Expected empty element '"
						+ xs.getName() + "', but got container element '"
						+ xmlable.getElementName() + "' instead");
			else
				xmlable.setValidationMessage("Expected container element '"
						+ xs.getName() + "', but got empty element '"
						+ xmlable.getElementName() + "' instead");
			return false;
		}
		//Only element types for this point on
		if (xsType != XMLable.CONTAINER
				&& xsType != XMLable.EMPTY)
			return true;

		// Names are compared only for element types; this is an exact, case-sensitive match.
		if (!xs.getName().equals(xmlable.getElementName()))
		{
			xmlable.setValidationMessage("Expected element of name '"
					+ xs.getName() + "', but got '" + xmlable.getElementName()
					+ "' instead");
			return false;
		}
		//Need to verify that ATTRIBUTE data is valid
		else if (!validateAttributes(xmlable, xs))
			return false;

		return true;
	}

	/**
	 * Validates that the xmlable has valid attributes when checked against
	 * the xs.
	 */
	public static boolean validateAttributes(XMLable xml, XMLableStructure xs)
		throws XMLableException
	{
		//Use map, and remove values when they are found.
		//At end, if any remaining - flag error
		Map xmlAtts = null;
		if (xml.getAttributes() != null)
			xmlAtts = new LinkedHashMap(xml.getAttributes());
		Iterator xsAtts = xs.getAttributes();
		if (xmlAtts != null && xsAtts == null)
		{
			xml.setValidationMessage("Element '" + xml.getElementName()
					+ "' should not have attributes");
			return false;
		}
		if (xmlAtts == null && xsAtts != null)
		{
			boolean attrsRequired = false;
			//If at least one required attribute, then must have attributes
			while (xsAtts.hasNext() == true)
			{
				XMLableStructure xsAtt = (XMLableStructure) xsAtts.next();
				// Fails on the first required attribute; attributes that are all optional allow an
				// element with none.
				attrsRequired |= xsAtt.isRequired();
				if (attrsRequired == true)
				{
					xml.setValidationMessage("Element '" + xml.getElementName()
							+ "' requires attributes");
					return false;
				}
			}
			return true;
		}
		else if (xmlAtts == null && xsAtts == null)
			return true;

		//Validate the attributes
		xsAtts = xs.getAttributes();
		while (xsAtts.hasNext() == true)
		{
			XMLableStructure xsAtt = (XMLableStructure) xsAtts.next();
			String xsAttName = xsAtt.getName();
			String xmlAttValue = (String)xmlAtts.get(xsAttName);
			//If not in this element, and required - fail
			if (xmlAttValue == null
					&& xsAtt.isRequired() == true)
			{
				xml.setValidationMessage("Element '" + xml.getElementName()
						+ "' requires attribute '" + xsAttName + "'");
				return false;
			}
			//If xsAtt not required and not in this element, then fine
			if (xmlAttValue == null
					&& xsAtt.isRequired() == false)
			{
				continue;
			}
			//Remove from this
			xmlAtts.remove(xsAttName);
			//Validate it
			if (xsAtt.validateAttribute(xmlAttValue) == false)
			{
				xml.setValidationMessage("Element '" + xml.getElementName()
						+ "', attribute '" + xsAttName + "=" + "\"" + xmlAttValue
						+ "\"' " + "is not valid");
				return false;
			}
		}
		//If any left over, then those are invalid
		if (xmlAtts.size() > 0)
		{
			xml.setValidationMessage("Element '" + xml.getElementName()
					+ "' has extra attributes");
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the pcdata is valid, as measured against the
	 * pattern
	 *
	 * @param String pcdata
	 * @return boolean true or false
	 */
	public boolean validatePcData(String pcdata)
		throws XMLableException
	{
		if (type != XMLable.PCDATA
			|| pattern == null)
			throw new XMLableException("This XMLableStructure is not PCDATA");
		PatternMatcher matcher = new Perl5Matcher();
		// matches needs the whole string to fit the pattern, not just a substring; a new matcher
		// is made on each call.
		return matcher.matches(pcdata, pattern);
	}

	/**
	 * Returns true if the attribute is valid, as measured against the
	 * pattern.
	 *
	 * @param String value to validate
	 * @return boolean true or false
	 */
	public boolean validateAttribute(String value)
			throws XMLableException
	{
		//If not ATTRIBUTE, or no pattern defined, then error
		if (type != XMLable.ATTRIBUTE
				|| pattern == null)
			throw new XMLableException("This XMLableStructure is not an ATTRIBUTE");
		PatternMatcher matcher = new Perl5Matcher();
		return matcher.matches(value, this.pattern);
	}

	/**
	 * Returns the pattern as a String.
	 *
	 * @return String pattern
	 */
	public String getPattern()
	{
		// Throws NullPointerException for structures built without a regexp.
		return pattern.getPattern();
	}

	/**
	 * Returns the iterator of children
	 *
	 * @return Iterator children
	 */
	public Iterator getChildrenStructures()
	{
		return children.iterator();
	}

	/**
	 * Gets the next XMLableStructure child of the iterator.
	 * It must be of type XMLableStructure or null.
	 *
	 * @param Iterator of children
	 * @return XMLableStructure of iterator, or null if no more children
	 */
	public static XMLableStructure nextChild(Iterator it)
	{
		if (it.hasNext())
			return (XMLableStructure)it.next();
		else
			return null;
	}
}
