/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent.transport.aq;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A connection to the agent's queue database. It understands just the statements the program
 * sends: the DBMS_AQADM calls CREATE_QUEUE_TABLE, CREATE_QUEUE, START_QUEUE, STOP_QUEUE and
 * DROP_QUEUE_TABLE (which drops the queues of the table), CREATE TABLE, CREATE SEQUENCE and
 * SELECT COUNT(*) FROM a table. Errors carry the database's ORA- codes; a table that does not
 * exist gives ORA-00942. The database keeps no rows, so a count is 0.
 */
public class AQConnection {

  private static final Logger logger = Logger.getLogger(AQConnection.class.getName());

  private static final Pattern AQADM_CALL =
    Pattern.compile("(?is)\\s*BEGIN\\s+DBMS_AQADM\\.(\\w+)\\s*\\((.*)\\)\\s*;\\s*END\\s*;\\s*");
  private static final Pattern ARGUMENT =
    Pattern.compile("(?is)\\s*(?:(\\w+)\\s*=>\\s*)?('(?:[^']|'')*'|\\w+)\\s*(?:,|\\z)");
  private static final Pattern CREATE =
    Pattern.compile("(?is)\\s*CREATE\\s+(TABLE|SEQUENCE)\\s+(\"[^\"]+\"|\\w+).*");
  private static final Pattern COUNT =
    Pattern.compile("(?is)\\s*SELECT\\s+COUNT\\s*\\(\\s*\\*\\s*\\)\\s+FROM\\s+(\"[^\"]+\"|\\w+)\\s*");

  private static final String TABLE = "TABLE";
  private static final String SEQUENCE = "SEQUENCE";
  private static final String QUEUE_TABLE = "QUEUE_TABLE";
  private static final String QUEUE = "QUEUE";

  private final DSPoolAQConnectionFactory pool;
  private boolean closed;

  AQConnection(DSPoolAQConnectionFactory pool) {
    this.pool = pool;
  }

  void close() {
    closed = true;
  }

  public void updateDatabase(String sql) throws SQLException {
    checkOpen();
    synchronized (pool) {
      Properties objects = getObjects();
      Matcher call = AQADM_CALL.matcher(sql);
      Matcher create = CREATE.matcher(sql);
      if (call.matches()) {
        runAqAdm(objects, call.group(1).toUpperCase(), call.group(2));
      } else if (create.matches()) {
        String name = identifier(create.group(2));
        if (objects.getProperty(name) != null) {
          throw new SQLException("ORA-00955: name is already used by an existing object");
        }
        objects.setProperty(name, create.group(1).toUpperCase());
      } else {
        throw new SQLException("ORA-00900: invalid SQL statement");
      }
      try {
        pool.saveObjects();
      } catch (IOException e) {
        throw new SQLException(e.getMessage(), e);
      }
    }
    logger.log(Level.FINE, "Executed {0}", sql);
  }

  /**
   * Runs SELECT COUNT(*) FROM a table and returns its one row.
   */
  public List<Object[]> queryDatabase(String sql) throws SQLException {
    checkOpen();
    Matcher count = COUNT.matcher(sql);
    if (!count.matches()) {
      throw new SQLException("ORA-00900: invalid SQL statement");
    }
    synchronized (pool) {
      String kind = getObjects().getProperty(identifier(count.group(1)));
      if (!TABLE.equals(kind) && !QUEUE_TABLE.equals(kind)) {
        throw new SQLException("ORA-00942: table or view does not exist");
      }
    }
    List<Object[]> rows = new ArrayList<Object[]>();
    rows.add(new Object[] { Integer.valueOf(0) });
    return rows;
  }

  private void runAqAdm(Properties objects, String procedure, String argumentText) throws SQLException {
    Map<String, String> named = new HashMap<String, String>();
    List<String> positional = new ArrayList<String>();
    Matcher argument = ARGUMENT.matcher(argumentText);
    while (argument.lookingAt()) {
      String value = argument.group(2);
      if (value.startsWith("'")) {
        value = value.substring(1, value.length() - 1).replace("''", "'");
      }
      if (argument.group(1) != null) {
        named.put(argument.group(1).toUpperCase(), value.toUpperCase());
      } else {
        positional.add(value.toUpperCase());
      }
      argument.region(argument.end(), argumentText.length());
    }
    if ("CREATE_QUEUE_TABLE".equals(procedure)) {
      String table = argument(named, positional, "QUEUE_TABLE", 0);
      if (objects.getProperty(table) != null) {
        throw new SQLException("ORA-24001: cannot create QUEUE_TABLE, " + table + " already exists");
      }
      objects.setProperty(table, QUEUE_TABLE);
    } else if ("CREATE_QUEUE".equals(procedure)) {
      String queue = argument(named, positional, "QUEUE_NAME", 0);
      String table = argument(named, positional, "QUEUE_TABLE", 1);
      if (!QUEUE_TABLE.equals(objects.getProperty(table))) {
        throw new SQLException("ORA-24002: QUEUE_TABLE " + table + " does not exist");
      }
      if (objects.getProperty(queue) != null) {
        throw new SQLException("ORA-24006: cannot create QUEUE, " + queue + " already exists");
      }
      objects.setProperty(queue, QUEUE + " " + table + " STOPPED");
    } else if ("START_QUEUE".equals(procedure) || "STOP_QUEUE".equals(procedure)) {
      String queue = argument(named, positional, "QUEUE_NAME", 0);
      String kind = objects.getProperty(queue);
      if (kind == null || !kind.startsWith(QUEUE + " ")) {
        throw new SQLException("ORA-24010: QUEUE " + queue + " does not exist");
      }
      String table = kind.split(" ")[1];
      objects.setProperty(queue, QUEUE + " " + table + ("START_QUEUE".equals(procedure) ? " STARTED" : " STOPPED"));
    } else if ("DROP_QUEUE_TABLE".equals(procedure)) {
      String table = argument(named, positional, "QUEUE_TABLE", 0);
      if (!QUEUE_TABLE.equals(objects.getProperty(table))) {
        throw new SQLException("ORA-24002: QUEUE_TABLE " + table + " does not exist");
      }
      objects.remove(table);
      for (Iterator<Object> i = objects.values().iterator(); i.hasNext();) {
        if (((String) i.next()).startsWith(QUEUE + " " + table + " ")) {
          i.remove();
        }
      }
    } else {
      throw new SQLException("PLS-00302: component '" + procedure + "' must be declared");
    }
  }

  private static String argument(Map<String, String> named, List<String> positional, String name, int position)
    throws SQLException {
    String value = named.get(name);
    if (value == null && position < positional.size()) {
      value = positional.get(position);
    }
    if (value == null) {
      throw new SQLException("PLS-00306: wrong number or types of arguments, " + name + " missing");
    }
    return value;
  }

  /**
   * A quoted identifier keeps its case; any other is upper-cased, as the database does.
   */
  private static String identifier(String name) {
    return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
  }

  private Properties getObjects() throws SQLException {
    try {
      return pool.getObjects();
    } catch (IOException e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  private void checkOpen() throws SQLException {
    if (closed) {
      throw new SQLException("Closed connection");
    }
  }
}
