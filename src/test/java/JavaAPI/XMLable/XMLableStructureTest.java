/*
 * Checks XMLableStructure.validate against an order structure that mixes a required and an
 * optional attribute, text patterns, occurrence bounds, an empty element and a free-form notes
 * container. On failure, validate leaves a message on the document and returns false; on success
 * the message is null. Most failure tests compare that exact message, and the messageFor helpers
 * first assert that validation fails before returning it.
 */
package JavaAPI.XMLable;

import static org.junit.Assert.*;

import org.junit.Test;

public class XMLableStructureTest {
   private static final String ITEMS = "<item><sku>A-1</sku><qty>2</qty></item>";

   /**
    * In the attribute constructor the third argument is the required flag: id must be present and
    * all digits, while rush is optional and limited to yes or no.
    */
   private static XMLableStructure order() throws Exception {
      XMLableStructure order = new XMLableStructure("order", XMLable.CONTAINER, "1", "1");
      order.addAttribute(new XMLableStructure("id", "[0-9]+", true));
      order.addAttribute(new XMLableStructure("rush", "yes|no", false));
      order.add(new XMLableStructure("customer", XMLable.CONTAINER, "1", "1", ".+"));
      XMLableStructure item = new XMLableStructure("item", XMLable.CONTAINER, "1", "*");
      item.add(new XMLableStructure("sku", XMLable.CONTAINER, "1", "1", ".+"));
      item.add(new XMLableStructure("qty", XMLable.CONTAINER, "1", "1", "[0-9]+"));
      order.add(item);
      // gift may appear zero or one time as an empty element, and its wrap attribute is optional.
      XMLableStructure gift = new XMLableStructure("gift", XMLable.EMPTY, "0", "1");
      gift.addAttribute(new XMLableStructure("wrap", "yes|no", false));
      order.add(gift);
      XMLableStructure notes = new XMLableStructure("notes", XMLable.CONTAINER, "0", "1");
      // A child built with no arguments lets notes hold any content. The passing test puts nested
      // any, thing and x elements inside notes.
      notes.add(new XMLableStructure());
      order.add(notes);
      return order;
   }

   /**
    * Passes the XML as the assertion message, so a document that wrongly validates is named in the
    * failure.
    */
   private static String messageFor(String xml, XMLableStructure structure) throws Exception {
      XMLable doc = new XMLable(xml);
      assertFalse(xml, XMLableStructure.validate(doc, structure));
      return doc.getValidationMessage();
   }

   /**
    * Supplies the required id, so only rules about the body can fail.
    */
   private static String messageFor(String body) throws Exception {
      return messageFor("<order id=\"7\">" + body + "</order>", order());
   }

   @Test
   public void validatesPurchaseOrder() throws Exception {
      XMLable doc = new XMLable("<order id=\"7\" rush=\"no\"><customer>Ann</customer>" + ITEMS + ITEMS
            + "<gift wrap=\"yes\"/><notes><any a=\"1\"><thing/><x>y</x></any></notes></order>");
      assertTrue(XMLableStructure.validate(doc, order()));
      assertNull(doc.getValidationMessage());
      // The minimal valid order has only id, customer and one item: rush, gift and notes may all
      // be left out.
      assertTrue(XMLableStructure.validate(new XMLable("<order id=\"7\"><customer>Ann</customer>" + ITEMS
            + "</order>"), order()));
   }

   @Test
   public void attributeRules() throws Exception {
      // A document with no attributes at all gets a different message from one that has attributes
      // but lacks id.
      assertEquals("Element 'order' requires attributes",
            messageFor("<order><customer>Ann</customer>" + ITEMS + "</order>", order()));
      assertEquals("Element 'order' requires attribute 'id'",
            messageFor("<order rush=\"no\"><customer>Ann</customer>" + ITEMS + "</order>", order()));
      // Wraps gift alone in a box so that its wrap pattern is the only rule that can fail. The
      // gift structure is reused from order() through its name map.
      XMLableStructure box = new XMLableStructure("box", XMLable.CONTAINER, "1", "1");
      box.add(order().getChildrenContainerMap().get("gift"));
      assertEquals("Element 'gift', attribute 'wrap=\"maybe\"' is not valid",
            messageFor("<box><gift wrap=\"maybe\"/></box>", box));
      assertEquals("Element 'order' has extra attributes",
            messageFor("<order id=\"7\" x=\"1\"><customer>Ann</customer>" + ITEMS + "</order>", order()));
      // item declares no attributes, so any attribute on it is rejected with this message rather
      // than the extra-attributes one.
      assertEquals("Element 'item' should not have attributes",
            messageFor("<customer>Ann</customer><item n=\"1\"><sku>A-1</sku><qty>2</qty></item>"));
   }

   @Test
   public void elementRules() throws Exception {
      assertEquals("PCDATA 'two' is not valid for element 'qty'",
            messageFor("<customer>Ann</customer><item><sku>A-1</sku><qty>two</qty></item>"));
      // A body with customer but no item falls short of item's minimum of one.
      assertEquals("Minimum occurance of 1 for element 'item' not reached",
            messageFor("<customer>Ann</customer>"));
      assertEquals("Maximum occurance of 1 for element 'customer' violated",
            messageFor("<customer>Ann</customer><customer>Bob</customer>" + ITEMS));
      assertEquals("Expected element of name 'customer', but got 'client' instead",
            messageFor("<client>Ann</client>" + ITEMS));
      // customer is declared CONTAINER, so a self-closed customer is rejected as the wrong element
      // type before its text is checked.
      assertEquals("Expected container element 'customer', but got empty element 'customer' instead",
            messageFor("<customer/>" + ITEMS));
      // The free-form notes content is accepted; only the undeclared element after notes is
      // reported.
      assertEquals("Extra element found: extra",
            messageFor("<customer>Ann</customer>" + ITEMS + "<notes><a/></notes><extra>1</extra>"));
      // Built from a name and type, the element has no text at all, so the report is missing
      // PCDATA rather than text failing the pattern.
      XMLable bare = new XMLable("sku", XMLable.CONTAINER);
      assertFalse(XMLableStructure.validate(bare, new XMLableStructure("sku", XMLable.CONTAINER, "1", "1", ".+")));
      assertEquals("Expected PCDATA in element 'sku'", bare.getValidationMessage());
   }

   @Test
   public void containerWithNoChildStructures() throws Exception {
      // A container declared with no child structures accepts an empty body but rejects any child
      // element.
      XMLableStructure blank = new XMLableStructure("blank", XMLable.CONTAINER, "1", "1");
      assertTrue(XMLableStructure.validate(new XMLable("<blank></blank>"), blank));
      assertEquals("Extra element found: x", messageFor("<blank><x>1</x></blank>", blank));
   }
}
