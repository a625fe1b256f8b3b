/*
 * Provides static JDBC helpers for the admin table: checking whether an ID is an admin, listing
 * admins joined with their employee records, deleting an admin and inserting one with a password.
 * Each database method opens its own connection from the shared URL, user and password fields,
 * runs one statement, then closes the statement and connection before returning. Opening the
 * connection and creating the statement share one failure counter, so together they may fail at
 * most `attempts` times before the last SQLException reaches the caller. `pincodeInt` is a pure
 * string check that touches no database.
 */
package database;

import entities.Admin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AdminQueries {
    /**
     * Connection URL taken from the DATABASE_URL environment variable when it is set; otherwise
     * the built-in default is used. It is read once, when the class is loaded.
     */
    private static String database = System.getenv().getOrDefault("DATABASE_URL", "jdbc:mysql://us-cdbr-iron-east-04.cleardb.net/DATABASE_NAME?user=DB_USER&password=DB_PASSWORD");
    private static String user = "DB_USER";
    private static String password = "DB_PASSWORD";
    /**
     * Upper bound on combined connect and statement-creation failures per call; with 3, the first
     * two failures are retried after a 1 ms pause and the third is rethrown.
     */
    private static int attempts = 3;

    /**
     * Returns true when the admin table holds at least one row with this Admin_ID. Only the
     * existence of a row matters; no column is read.
     */
    public static boolean isAdmin(int id) throws ClassNotFoundException, SQLException, InterruptedException {
        System.getenv("VCAP_SERVICES");

        Class.forName("com.mysql.jdbc.Driver");
        int failures = 0;
        while (true) {
            Connection connection;
            try {
                connection = DriverManager.getConnection(database, user, password);
            } catch (SQLException e) {
                // The pre-increment means failures of 1 and 2 retry, and 3 rethrows. The counter
                // is not reset, so a later statement failure also counts toward the same limit.
                if (++failures == attempts) throw e;
                Thread.sleep(1);
                continue;
            }
            while (true) {
                Statement stmt;
                try {
                    stmt = connection.createStatement();
                } catch (SQLException e) {
                    // A statement failure retries on the same open connection rather than
                    // reconnecting. On the final failure the connection is closed before the
                    // exception propagates.
                    if (++failures == attempts) { connection.close(); throw e; }
                    Thread.sleep(1);
                    continue;
                }
                ResultSet results = stmt.executeQuery("SELECT * from admin WHERE Admin_ID = " + id);
                // next() is true only if the query matched a row, so that result becomes the
                // method's answer.
                boolean admin = results.next();
                stmt.close();
                connection.close();
                return admin;
            }
        }
    }

    /**
     * Reports whether Integer.parseInt accepts the string as a whole. For example, "1234" and "-5"
     * give true, while "12a", "", null and out-of-range "9999999999" give false because each
     * raises NumberFormatException.
     */
    public static boolean pincodeInt(String pincode) {

        try {
            Integer.parseInt(pincode);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }

    }

    /**
     * Builds one Admin per admin row, taking the name from the joined employee row with the same
     * ID. Admins with no matching employee row are dropped by the inner join.
     */
    public static Admin[] getAllAdmins() throws SQLException, ClassNotFoundException, InterruptedException {
        System.getenv("VCAP_SERVICES");

        Class.forName("com.mysql.jdbc.Driver");
        int failures = 0;
        while (true) {
            Connection connection;
            try {
                connection = DriverManager.getConnection(database, user, password);
            } catch (SQLException e) {
                if (++failures == attempts) throw e;
                Thread.sleep(1);
                continue;
            }
            while (true) {
                Statement stmt;
                try {
                    stmt = connection.createStatement();
                } catch (SQLException e) {
                    if (++failures == attempts) { connection.close(); throw e; }
                    Thread.sleep(1);
                    continue;
                }
                String query = "SELECT Admin_ID, Finger_Registered_Flag, employee.Name, employee.Location_ID FROM admin INNER JOIN employee ON admin.Admin_ID=employee.Employee_ID";
                ResultSet resultSetAd = stmt.executeQuery(query);
                System.out.println("Executing query: " + query);
                int counter = 0;
                // Moves to the last row to learn the row count and then rewinds so next() starts
                // at the first row. For 3 rows, getRow gives 3 and the array gets 3 slots; for an
                // empty result it gives 0 and an empty array is returned.
                resultSetAd.last();
                int rows = resultSetAd.getRow();
                resultSetAd.beforeFirst();
                Admin[] admin = new Admin[rows];
                while (resultSetAd.next()) {
                    // Only Admin_ID, Name and Finger_Registered_Flag are copied; every other
                    // constructor argument is 0 or an empty string. Location_ID is selected but
                    // not used.
                    admin[counter] = new Admin(resultSetAd.getInt("Admin_ID"), 0, resultSetAd.getString("Name"), "", "", 0, 0, resultSetAd.getInt("Finger_Registered_Flag"), 0);
                    counter++;
                }
                stmt.close();
                connection.close();
                return admin;
            }
        }
    }

    /**
     * Deletes the admin row for this ID. Nothing is reported when no row matches, because the
     * update count is discarded.
     */
    public static void removeAdmin(int id) throws ClassNotFoundException, SQLException, InterruptedException {
        System.getenv("VCAP_SERVICES");

        Class.forName("com.mysql.jdbc.Driver");
        int failures = 0;
        while (true) {
            Connection connection;
            try {
                connection = DriverManager.getConnection(database, user, password);
            } catch (SQLException e) {
                if (++failures == attempts) throw e;
                Thread.sleep(1);
                continue;
            }
            while (true) {
                Statement stmt;
                try {
                    stmt = connection.createStatement();
                } catch (SQLException e) {
                    if (++failures == attempts) { connection.close(); throw e; }
                    Thread.sleep(1);
                    continue;
                }
                String query = "DELETE FROM admin WHERE Admin_ID = " + id;
                stmt.executeUpdate(query);
                System.out.println("Executing query: " + query);
                stmt.close();
                connection.close();
                return;
            }
        }
    }

    /**
     * Inserts an admin row whose ID is written into the SQL text, while the password is bound as
     * the single parameter.
     */
    public static void addAdmin(int id, String newpassword) throws ClassNotFoundException, SQLException, InterruptedException {
        System.getenv("VCAP_SERVICES");

        Class.forName("com.mysql.jdbc.Driver");
        int failures = 0;
        while (true) {
            Connection connection;
            try {
                connection = DriverManager.getConnection(database, user, password);
            } catch (SQLException e) {
                if (++failures == attempts) throw e;
                Thread.sleep(1);
                continue;
            }
            while (true) {
                String query = "INSERT INTO admin (Admin_ID, Password) values(" + id + ", ?)";
                PreparedStatement stmt;
                try {
                    stmt = connection.prepareStatement(query);
                } catch (SQLException e) {
                    if (++failures == attempts) { connection.close(); throw e; }
                    Thread.sleep(1);
                    continue;
                }
                // String.valueOf turns a null password into the four-character text "null" rather
                // than a SQL NULL.
                stmt.setString(1, String.valueOf(newpassword));
                stmt.executeUpdate();
                System.out.println("Executing query: " + query);
                stmt.close();
                connection.close();
                return;
            }
        }
    }

}
