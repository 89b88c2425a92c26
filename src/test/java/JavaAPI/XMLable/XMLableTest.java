/*
 * Checks building an XMLable tree from text or a stream, looking up children, editing, writing XML
 * and deep copying. Lookups by tag name (getField, getFirstByTagName, getByTagName) are checked
 * after each edit. writesXmlThatParsesBackToSameText changes static output settings and restores
 * them in a finally block, so other tests that read toString are unaffected.
 */
package JavaAPI.XMLable;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class XMLableTest {
   private static final String ORDER = "<order id=\"7\"><customer>Ann</customer>"
         + "<item><sku>A-1</sku><qty>2</qty></item><gift/></order>";

   @Test
   public void parsesTextSkippingPrologue() throws Exception {
      // The XML declaration before the root is skipped, and the root element becomes the returned
      // object.
      XMLable order = new XMLable("<?xml version=\"1.0\"?>\n" + ORDER);
      assertEquals("order", order.getElementName());
      assertEquals("7", order.getAttribute("id"));
      assertEquals("Ann", order.getField("customer"));
      assertEquals("A-1", order.getFirstByTagName("item").getField("sku"));
      XMLable gift = order.getFirstByTagName("gift");
      // A self-closed tag parses as EMPTY, and parsing links each child to its parent.
      assertEquals(XMLable.EMPTY, gift.getXMLableType());
      assertSame(order, gift.getParent());
      // getChildren counts only direct children: customer, item and gift, not sku or qty.
      assertEquals(3, order.getChildren().length);
   }

   @Test
   public void textWithNoRootElementFails() {
      // Both an empty string and plain text without a tag fail with XMLableException.
      for (String text : new String[] { "", "just text" }) {
         try {
            new XMLable(text);
            fail("no root element in '" + text + "'");
         } catch (Exception e) {
            assertTrue(e instanceof XMLableException);
         }
      }
   }

   @Test
   public void readsStreamLongerThanBuffer() throws Exception {
      // The text is made to exceed twice INPUT_BUFFER_SIZE, so reading it must refill the buffer
      // more than once.
      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<purchase>\n");
      for (int i = 0; i < 60; i++)
         xml.append("  <item n=\"" + i + "\">\n    <sku>SKU-" + i + "</sku>\n  </item>\n");
      xml.append("</purchase>\n");
      assertTrue(xml.length() > 2 * XMLable.INPUT_BUFFER_SIZE);

      XMLable in = new XMLable(new ByteArrayInputStream(xml.toString().getBytes()));
      // The stream constructor does not parse by itself. The caller first reads the root tag with
      // readSkippingPrologueXMLToken, then passes that name to readXMLChildren to collect the 60
      // children.
      assertEquals("purchase", XMLable.getTagName(in.readSkippingPrologueXMLToken()));
      XMLable[] items = in.readXMLChildren("purchase");
      assertEquals(60, items.length);
      for (int i = 0; i < 60; i++) {
         assertEquals(String.valueOf(i), items[i].getAttribute("n"));
         assertEquals("SKU-" + i, items[i].getField("sku"));
      }
   }

   @Test
   public void editsKeepLookupsInStep() {
      XMLable order = new XMLable("order", XMLable.CONTAINER);
      XMLable first = XMLable.makeSimpleElement("item", "first");
      XMLable second = XMLable.makeSimpleElement("item", "second");
      order.addChild(second);
      // addChild with an index inserts at that position, so first ends up ahead of second.
      order.addChild(0, first);
      order.addChild(XMLable.makeSimpleElement("customer", "Ann"));
      assertEquals(2, order.getByTagName("item").size());
      assertSame(first, order.getChild(0));
      assertEquals("Ann", order.getField("customer"));

      // removeChild with an element returns a boolean and clears the removed child's parent; with
      // an index it returns the removed child.
      assertTrue(order.removeChild(first));
      assertSame(second, order.getFirstByTagName("item"));
      assertNull(first.getParent());
      assertSame(second, order.removeChild(0));
      // Once no item is left, getByTagName returns null rather than an empty Vector, and getField
      // returns "".
      assertNull(order.getByTagName("item"));
      assertEquals("", order.getField("item"));
      assertEquals(1, order.getChildren().length);
   }

   @Test
   public void writesXmlThatParsesBackToSameText() throws Exception {
      XMLable order = new XMLable(ORDER);
      String written = order.toString();
      // Output starts with a UTF-8 declaration and indents two spaces per level. Text-only
      // elements stay on one line, and an empty element is written self-closed.
      assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<order id=\"7\">\n"
            + "  <customer>Ann</customer>\n"
            + "  <item>\n"
            + "    <sku>A-1</sku>\n"
            + "    <qty>2</qty>\n"
            + "  </item>\n"
            + "  <gift/>\n"
            + "</order>\n", written);
      // Parsing the written text and writing it again gives identical output.
      assertEquals(written, new XMLable(written).toString());

      // Indent and newline are static settings shared by every XMLable.
      XMLable.setIndentChar("\t");
      XMLable.setNewLineChar("\r\n");
      try {
         // Each "\n" becomes "\r\n" and each two-space indent becomes a tab, so the depth-two sku
         // line starts with two tabs.
         assertEquals(written.replace("\n", "\r\n").replace("  ", "\t"), order.toString());
      } finally {
         XMLable.setIndentChar("  ");
         XMLable.setNewLineChar("\n");
      }

      XMLable request = new XMLable("<request><id>5</id></request>");
      // With reTry set, the output gains a retry element holding true as the last child of the
      // root.
      request.reTry = true;
      assertTrue(request.toString().endsWith("<retry>true</retry></request>\n"));
   }

   @Test
   public void copyIsDeep() throws Exception {
      XMLable order = new XMLable(ORDER);
      // The copy constructor is deep: changing the copy's nested sku and removing its first child
      // leaves the original unchanged.
      XMLable copy = new XMLable(order);
      assertEquals(order.toString(), copy.toString());
      copy.getFirstByTagName("item").getFirstByTagName("sku").setSimpleElementData("B-2");
      copy.removeChild(0);
      assertEquals("Ann", order.getField("customer"));
      assertEquals("A-1", order.getFirstByTagName("item").getField("sku"));
   }
}
