/*
 * Reads one order from a file, checks it, then writes it to and reads it back from a database.
 * purchaseStructure supplies the rules that validate checks and that unPersist follows to rebuild
 * the tree, and PersistTest reuses it. The tables are created on the same connection just before
 * persist, because persist and unPersist both need them to exist.
 */
package JavaAPI.XMLable;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The README's example: validates the purchase order in the file named by its argument, stores
 * it in an in-memory H2 database with persist, reads it back with unPersist and prints it.
 */
public class Example {
   /**
    * Builds a single purchase holding one customer and one or more item elements, each with one
    * sku and one digits-only qty. The string pair is minimum and maximum occurrence, with "*"
    * leaving the upper count open, and the fifth argument is the pattern the text must match.
    */
   static XMLableStructure purchaseStructure() throws Exception {
      XMLableStructure item = new XMLableStructure("item", XMLable.CONTAINER, "1", "*");
      item.add(new XMLableStructure("sku", XMLable.CONTAINER, "1", "1", ".+"));
      item.add(new XMLableStructure("qty", XMLable.CONTAINER, "1", "1", "[0-9]+"));
      XMLableStructure purchase = new XMLableStructure("purchase", XMLable.CONTAINER, "1", "1");
      purchase.add(new XMLableStructure("customer", XMLable.CONTAINER, "1", "1", ".+"));
      purchase.add(item);
      return purchase;
   }

   public static void main(String[] args) throws Exception {
      XMLable order = new XMLable(new String(Files.readAllBytes(Paths.get(args[0]))));
      XMLableStructure purchase = purchaseStructure();

      // On failure the reason stays on the order and is read with getValidationMessage, and the
      // program exits with status 1 before any database work.
      if (!XMLableStructure.validate(order, purchase)) {
         System.out.println(order.getValidationMessage());
         System.exit(1);
      }

      // An unnamed H2 in-memory database exists only for this connection, so the tables must be
      // created through con itself.
      Connection con = DriverManager.getConnection("jdbc:h2:mem:");
      Statement st = con.createStatement();
      st.execute("create table purchase (order_no int, customer varchar(80))");
      st.execute("create table item (order_no int, item_id int, sku varchar(20), qty int)");
      st.close();

      // persist takes a Vector of key maps; this single entry puts order_no 1001 into the rows it
      // writes.
      Map ref = new HashMap();
      ref.put("order_no", "1001");
      Vector refs = new Vector();
      refs.add(ref);
      order.persist(con, refs);

      // unPersist selects rows by order_no 1001, and toString writes the rebuilt tree as XML text.
      System.out.print(XMLable.unPersist(con, purchase, Collections.singletonMap("order_no", "1001")));
      con.close();
   }
}
