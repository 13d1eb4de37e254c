/*
 * Stand-in for outside code that is not available here, written from the project's callers.
 */
package oracle.cloud.cpi.agent.transport.aq;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A connection to the agent's queue database. It understands just the statements the program
 * sends: the DBMS_AQADM calls CREATE_QUEUE_TABLE and DROP_QUEUE_TABLE, CREATE TABLE, CREATE
 * SEQUENCE and SELECT COUNT(*) FROM a table. Other statements (the queue calls) change nothing. A
 * table that does not exist gives ORA-00942. The database keeps no rows, so a count is 0.
 */
public class AQConnection {

  private static final Logger logger = Logger.getLogger(AQConnection.class.getName());

  private static final Pattern QUEUE_TABLE_CALL =
    Pattern.compile("(?is)\\s*BEGIN\\s+DBMS_AQADM\\.(CREATE|DROP)_QUEUE_TABLE\\s*\\(\\s*QUEUE_TABLE\\s*=>\\s*'((?:[^']|'')*)'.*");
  private static final Pattern CREATE =
    Pattern.compile("(?is)\\s*CREATE\\s+(TABLE|SEQUENCE)\\s+(\"[^\"]+\"|\\w+).*");
  private static final Pattern COUNT =
    Pattern.compile("(?is)\\s*SELECT\\s+COUNT\\s*\\(\\s*\\*\\s*\\)\\s+FROM\\s+(\"[^\"]+\"|\\w+)\\s*");

  private static final String TABLE = "TABLE";
  private static final String QUEUE_TABLE = "QUEUE_TABLE";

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
      Matcher queueTable = QUEUE_TABLE_CALL.matcher(sql);
      Matcher create = CREATE.matcher(sql);
      if (queueTable.matches()) {
        String table = queueTable.group(2).replace("''", "'").toUpperCase();
        if ("CREATE".equalsIgnoreCase(queueTable.group(1))) {
          objects.setProperty(table, QUEUE_TABLE);
        } else {
          objects.remove(table);
        }
      } else if (create.matches()) {
        objects.setProperty(identifier(create.group(2)), create.group(1).toUpperCase());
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
      throw new SQLException("Statement not supported here: " + sql);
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
