/*
 * Checks that persist writes one row per element into tables named after the elements, and that
 * unPersist rebuilds the tree from those rows. Each test opens a fresh unnamed H2 in-memory
 * connection, creates the tables, and closes the connection afterwards, so no rows carry over
 * between tests. rows() flattens a query into a string so that whole tables can be compared in one
 * assertion.
 */
package JavaAPI.XMLable;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PersistTest {
   /**
    * Three levels deep: each of the two items holds an extension. This shows whether numbering
    * restarts under each parent or runs on across the whole document.
    */
   static final String PURCHASE = "<purchase><customer>Ann Lee</customer>"
         + "<item><sku>A-1</sku><qty>2</qty><extension><code>GIFT</code></extension></item>"
         + "<item><sku>B-2</sku><qty>5</qty><extension><code>RUSH</code></extension></item></purchase>";

   /**
    * Opened in open() and closed in close(). Because the in-memory database is unnamed, every test
    * starts with empty tables.
    */
   private Connection con;

   @Before
   public void open() throws Exception {
      con = DriverManager.getConnection("jdbc:h2:mem:");
      Statement st = con.createStatement();
      // note has no matching element in PURCHASE, so its column must stay null after persist, and
      // unPersist must then produce no note element.
      st.execute("create table purchase (order_no varchar(20), customer varchar(80), note varchar(80))");
      st.execute("create table item (order_no varchar(20), item_id varchar(20), sku varchar(20), qty varchar(20))");
      // Each child table repeats the key columns of all its ancestors, so extension rows carry
      // order_no, item_id and their own extension_id.
      st.execute("create table extension (order_no varchar(20), item_id varchar(20),"
            + " extension_id varchar(20), code varchar(20))");
      // These tables, named parent_child, are the ones the persist call with the extra true
      // argument is expected to fill. shop_open has only the key column because open is an empty
      // element.
      st.execute("create table shop (shop_no varchar(20), name varchar(20))");
      st.execute("create table shop_address (shop_no varchar(20), street varchar(20))");
      st.execute("create table shop_open (shop_no varchar(20))");
      st.close();
   }

   @After
   public void close() throws Exception {
      con.close();
   }

   /**
    * Wraps a single column/value pair in the Vector-of-Map form that persist takes.
    */
   private static Vector refs(String column, String value) {
      Map ref = new HashMap();
      ref.put(column, value);
      Vector refVector = new Vector();
      refVector.add(ref);
      return refVector;
   }

   /**
    * Renders each row as comma-separated columns ending in ';'. A SQL NULL comes back from
    * getString as null and is appended as the text "null", for example "42,Ann Lee,null;".
    */
   private String rows(String query) throws Exception {
      Statement st = con.createStatement();
      ResultSet rs = st.executeQuery(query);
      StringBuilder sb = new StringBuilder();
      while (rs.next()) {
         for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
            sb.append(c > 1 ? "," : "").append(rs.getString(c));
         sb.append(";");
      }
      st.close();
      return sb.toString();
   }

   @Test
   public void persistWritesOneRowPerElementNumberedPerParent() throws Exception {
      // Key 42 appears in every row, and item_id counts 1 and 2 in document order. extension_id is
      // 1 under both items, because numbering restarts per parent.
      assertTrue(new XMLable(PURCHASE).persist(con, refs("order_no", "42")));
      assertEquals("42,Ann Lee,null;", rows("select * from purchase"));
      assertEquals("42,1,A-1,2;42,2,B-2,5;", rows("select * from item order by item_id"));
      assertEquals("42,1,1,GIFT;42,2,1,RUSH;", rows("select * from extension order by item_id"));

      XMLable shop = new XMLable("<shop><name>Corner</name><open/><address><street>Main</street></address></shop>");
      // Under the true flag, shop text goes into shop's own name column and address into
      // shop_address. The empty open element still gets a row holding only the key: "9;".
      assertTrue(shop.persist(con, refs("shop_no", "9"), true));
      assertEquals("9,Corner;", rows("select * from shop"));
      assertEquals("9,Main;", rows("select * from shop_address"));
      assertEquals("9;", rows("select * from shop_open"));
   }

   @Test
   public void unPersistReadsBackNestedRows() throws Exception {
      new XMLable(PURCHASE).persist(con, refs("order_no", "42"));
      // Adds an optional note to the shared structure and zero or more extension elements under
      // item. getChildrenContainerMap is keyed by element name and returns Object, so the cast is
      // needed.
      XMLableStructure extension = new XMLableStructure("extension", XMLable.CONTAINER, "0", "*");
      extension.add(new XMLableStructure("code", XMLable.CONTAINER, "1", "1", ".+"));
      XMLableStructure purchase = Example.purchaseStructure();
      purchase.add(new XMLableStructure("note", XMLable.CONTAINER, "0", "1", ".+"));
      ((XMLableStructure) purchase.getChildrenContainerMap().get("item")).add(extension);

      XMLable back = XMLable.unPersist(con, purchase, Collections.singletonMap("order_no", "42"));
      assertEquals("Ann Lee", back.getField("customer"));
      // The null note column yields no note element, so the rebuilt tree still meets note's
      // zero-to-one rule.
      assertNull(back.getFirstByTagName("note"));
      Vector items = back.getByTagName("item");
      assertEquals(2, items.size());
      assertEquals("A-1", ((XMLable) items.get(0)).getField("sku"));
      assertEquals("2", ((XMLable) items.get(0)).getField("qty"));
      assertEquals("B-2", ((XMLable) items.get(1)).getField("sku"));
      assertEquals("5", ((XMLable) items.get(1)).getField("qty"));
      // The validation message is passed as the assertion text, so a failure shows which rule the
      // rebuilt tree broke.
      assertTrue(back.getValidationMessage(), XMLableStructure.validate(back, purchase));
   }
}
