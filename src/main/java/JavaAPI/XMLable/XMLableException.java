/*
 * Checked exception thrown when an XMLableStructure's type forbids the requested operation.
 */
package JavaAPI.XMLable;

public class XMLableException
	extends Exception
{
	public XMLableException()
	{
		super();
	}
	
	public XMLableException(String message)
	{
		super(message);
	}

}
