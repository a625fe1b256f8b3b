/*
 * Provides static JDBC helpers for the devices table: listing a renter's devices, all devices or
 * only available ones, marking devices as returning, and adding, editing or deleting a device.
 * Every method connects with the shared URL and credentials, retries connection and statement
 * creation under one failure counter capped by `attempts`, runs its SQL, and closes the statement
 * and connection before returning. The three listing methods size their Device array by jumping to
 * the last row, then fill it in row order using the same fourteen-column mapping. addDevice
 * derives each new Device_ID from the current highest one instead of letting the database assign
 * it.
 */
package database;

import entities.Device;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DeviceQueries {
    /**
     * Connection URL read once at class load from DATABASE_URL, falling back to the built-in
     * default when the variable is absent.
     */
    private static String database = System.getenv().getOrDefault("DATABASE_URL", "jdbc:mysql://us-cdbr-iron-east-04.cleardb.net/DATABASE_NAME?user=DB_USER&password=DB_PASSWORD");
    private static String user = "DB_USER";
    private static String password = "DB_PASSWORD";
    /**
     * Shared retry limit: a method gives up on the third failure counted across connecting and
     * creating its statement, pausing 1 ms after each earlier failure.
     */
    private static int attempts = 3;

    /**
     * Returns the devices whose Renter equals userID and whose Status is neither of the two values
     * excluded in the query. The result is empty when the renter has no such devices.
     */
    public static Device[] getUserDevices(String userID) throws SQLException, ClassNotFoundException, InterruptedException {
        System.getenv("VCAP_SERVICES");

        Class.forName("com.mysql.jdbc.Driver");
        int failures = 0;
        while (true) {
            Connection connection;
            try {
                connection = DriverManager.getConnection(database, user, password);
            } catch (SQLException e) {
                // failures starts at 0, so the first two connection failures sleep and loop back,
                // and the third rethrows. The same counter keeps its value when statement creation
                // fails later.
                if (++failures == attempts) throw e;
                Thread.sleep(1);
                continue;
            }
            while (true) {
                // The status values are SQL string literals in double quotes, which the database
                // must accept as strings. Only the renter ID is a bound parameter.
                String query = "SELECT * FROM devices WHERE Renter = ? AND Status <> \"Available\" AND Status <> \"Returning \"";
                PreparedStatement stmt;
                try {
                    stmt = connection.prepareStatement(query);
                } catch (SQLException e) {
                    // Preparing the statement is retried on the already-open connection. The
                    // connection is closed only when the limit is reached and the exception is
                    // rethrown.
                    if (++failures == attempts) { connection.close(); throw e; }
                    Thread.sleep(1);
                    continue;
                }
                // Binding userID as a parameter keeps its text out of the SQL string; a null
                // userID binds a SQL NULL, so `Renter = NULL` matches no rows.
                stmt.setString(1, userID);
                ResultSet resultSet = stmt.executeQuery();
                System.out.println("Executing query: " + query);
                int counter = 0;
                // last() followed by getRow() gives the row count, and beforeFirst() rewinds so
                // the loop below reads each row once. With 4 matching rows the array has 4 slots
                // filled at indexes 0 to 3.
                resultSet.last();
                int rows = resultSet.getRow();
                resultSet.beforeFirst();
                Device[] devices = new Device[rows];
                while (resultSet.next()) {
                    // The constructor takes values in this fixed order: name, numeric Device_ID,
                    // description, hardware, model, manufacturer, status, MAC, serial, NFC, locker
                    // position, OS, admin comments and borrow date. Every listing method repeats
                    // this order, so a change to the Device constructor has to be made in all
                    // three places.
                    devices[counter] = new Device(resultSet.getString("Device_Name"), resultSet.getInt("Device_ID"),
                            resultSet.getString("Device_Description"),
                            resultSet.getString("Hardware"), resultSet.getString("Model"), resultSet.getString("Manufacturer"),
                            resultSet.getString("Status"), resultSet.getString("MAC_Address"), resultSet.getString("Serial_Num"),
                            resultSet.getString("NFC_ID"), resultSet.getString("Locker_Position"), resultSet.getString("Operating_System"), resultSet.getString("Admin_Comments"), resultSet.getString("Borrow_Date"));
                    counter++;
                }
                stmt.close();
                connection.close();
                return devices;
            }
        }

    }

    /**
     * Returns every row of the devices table in the order the database returns them, because the
     * query has no ORDER BY.
     */
    public static Device[] getAllDevices() throws SQLException, ClassNotFoundException, InterruptedException {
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
                String query = "SELECT * FROM devices";
                ResultSet resultSet = stmt.executeQuery(query);
                System.out.println("Executing query: " + query);
                int counter = 0;
                // The array is sized from the row count before any Device is built, so counter
                // never exceeds the array's last index; an empty table yields a zero-length array.
                resultSet.last();
                int rows = resultSet.getRow();
                resultSet.beforeFirst();
                Device[] devices = new Device[rows];
                while (resultSet.next()) {
                    devices[counter] = new Device(resultSet.getString("Device_Name"), resultSet.getInt("Device_ID"),
                            resultSet.getString("Device_Description"),
                            resultSet.getString("Hardware"), resultSet.getString("Model"), resultSet.getString("Manufacturer"),
                            resultSet.getString("Status"), resultSet.getString("MAC_Address"), resultSet.getString("Serial_Num"),
                            resultSet.getString("NFC_ID"), resultSet.getString("Locker_Position"), resultSet.getString("Operating_System"), resultSet.getString("Admin_Comments"), resultSet.getString("Borrow_Date"));
                    counter++;
                }
                stmt.close();
                connection.close();
                return devices;
            }
        }

    }

    /**
     * Returns only the devices whose Status equals the Available literal. Apart from the WHERE
     * clause, it behaves the same as getAllDevices.
     */
    public static Device[] getAvailableDevices() throws SQLException, ClassNotFoundException, InterruptedException {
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
                String query = "SELECT * FROM devices WHERE Status = \"Available\"";
                ResultSet resultSet = stmt.executeQuery(query);
                System.out.println("Executing query: " + query);
                int counter = 0;
                resultSet.last();
                int rows = resultSet.getRow();
                resultSet.beforeFirst();
                Device[] devices = new Device[rows];
                while (resultSet.next()) {
                    devices[counter] = new Device(resultSet.getString("Device_Name"), resultSet.getInt("Device_ID"),
                            resultSet.getString("Device_Description"),
                            resultSet.getString("Hardware"), resultSet.getString("Model"), resultSet.getString("Manufacturer"),
                            resultSet.getString("Status"), resultSet.getString("MAC_Address"), resultSet.getString("Serial_Num"),
                            resultSet.getString("NFC_ID"), resultSet.getString("Locker_Position"), resultSet.getString("Operating_System"), resultSet.getString("Admin_Comments"),resultSet.getString("Borrow_Date"));
                    counter++;
                }
                stmt.close();
                connection.close();
                return devices;
            }
        }

    }

    /**
     * Sets Status to Returning for each device ID listed in the bracketed text, reusing one
     * prepared statement for every ID.
     */
    public static void returnDevices(String devices) throws ClassNotFoundException, SQLException, InterruptedException {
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
                // The ID is bound as a string parameter, so each element of the parsed list is
                // sent exactly as it was split.
                String query = "UPDATE devices SET Status = \"Returning\" WHERE Device_ID = ?";
                PreparedStatement stmt;
                try {
                    stmt = connection.prepareStatement(query);
                } catch (SQLException e) {
                    if (++failures == attempts) { connection.close(); throw e; }
                    Thread.sleep(1);
                    continue;
                }
                // input looks like "[1, 2, 3]"
                String deviceArray[] = devices.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\s", "").split(",");
                // Brackets and all whitespace are removed before splitting on commas. For example,
                // "[1, 2, 3]" becomes "1,2,3" and then the three IDs 1, 2 and 3, each executed as
                // its own update. An input of "[]" leaves one empty string, which is still bound
                // and executed once.
                for (int i = 0; i < deviceArray.length; i++) {
                    stmt.setString(1, deviceArray[i]);
                    stmt.executeUpdate();
                    System.out.println("Executing query: " + query);
                }
                stmt.close();
                connection.close();
                return;
            }
        }
    }

    /**
     * Inserts the device under a newly computed Device_ID. The device's own ID is ignored, and
     * Borrow_Date is not part of the insert.
     */
    public static void addDevice(Device device) throws SQLException, ClassNotFoundException, InterruptedException {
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
                // results starts at -1 so the loop runs at least once; id holds the value chosen
                // on the latest pass.
                int results = -1, id = 0;
                // new ID is one past the highest existing one; repeat until a row is inserted
                while (results <= 0) {
                    String query = "SELECT * from devices ORDER BY Device_ID";
                    ResultSet resultSet = stmt.executeQuery(query);
                    System.out.println("Executing query: " + query);
                    // Rows are ordered by Device_ID ascending, so the last row holds the highest
                    // ID. With IDs 1, 4 and 7 the next ID is 8, and with an empty table last() is
                    // false, so the new ID is 1.
                    id = resultSet.last() ? resultSet.getInt("Device_ID") : 0;
                    id++;
                    // The computed ID is placed in the SQL text, and the twelve placeholders
                    // follow the column list order from Device_Name to Admin_Comments. The
                    // setString indexes below must stay in that same order.
                    query = "INSERT INTO devices (Device_ID,Device_Name,Device_Description,MAC_Address,Manufacturer,Hardware,Model,Serial_Num,Status,NFC_ID,Locker_Position,Operating_System,Admin_Comments) VALUES ("
                            + id + ",?,?,?,?,?,?,?,?,?,?,?,?);";
                    PreparedStatement insert = connection.prepareStatement(query);
                    insert.setString(1, String.valueOf(device.getName()));
                    insert.setString(2, String.valueOf(device.getDesc()));
                    insert.setString(3, String.valueOf(device.getMAC()));
                    insert.setString(4, String.valueOf(device.getManufacturer()));
                    insert.setString(5, String.valueOf(device.getHardware()));
                    insert.setString(6, String.valueOf(device.getModel()));
                    insert.setString(7, String.valueOf(device.getSerial()));
                    insert.setString(8, String.valueOf(device.getStatus()));
                    insert.setString(9, String.valueOf(device.getNFC()));
                    insert.setString(10, String.valueOf(device.getPos()));
                    insert.setString(11, String.valueOf(device.getOS()));
                    insert.setString(12, String.valueOf(device.getComment()));
                    // executeUpdate returns the number of inserted rows. A result of 0 or less
                    // sends the loop back to recompute the ID and try again, while an SQLException
                    // ends the method instead.
                    results = insert.executeUpdate();
                    insert.close();
                    System.out.println("Executing query: " + query);
                }
                stmt.close();
                connection.close();
                return;
            }
        }

    }

    /**
     * Overwrites twelve columns of the row whose Device_ID equals device.getID(). Device_ID and
     * Borrow_Date are left unchanged, and no error is raised when no row matches.
     */
    public static void modifyDevice(Device device) throws ClassNotFoundException, SQLException, InterruptedException {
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
                // The SET order here differs from addDevice: Admin_Comments, Operating_System and
                // Locker_Position take placeholders 10, 11 and 12. The bindings below follow this
                // order, not the insert's.
                String query = "UPDATE devices SET Device_Name = ?, Device_Description = ?, MAC_Address = ?, Manufacturer = ?" +
                        ", Hardware = ?, Model = ?, Serial_Num = ?, Status = ?, NFC_ID = ?" +
                        ", Admin_Comments = ?, Operating_System = ?" +
                        ", Locker_Position = ? WHERE Device_ID = " + device.getID();
                PreparedStatement stmt;
                try {
                    stmt = connection.prepareStatement(query);
                } catch (SQLException e) {
                    if (++failures == attempts) { connection.close(); throw e; }
                    Thread.sleep(1);
                    continue;
                }
                stmt.setString(1, String.valueOf(device.getName()));
                stmt.setString(2, String.valueOf(device.getDesc()));
                stmt.setString(3, String.valueOf(device.getMAC()));
                stmt.setString(4, String.valueOf(device.getManufacturer()));
                stmt.setString(5, String.valueOf(device.getHardware()));
                stmt.setString(6, String.valueOf(device.getModel()));
                stmt.setString(7, String.valueOf(device.getSerial()));
                stmt.setString(8, String.valueOf(device.getStatus()));
                stmt.setString(9, String.valueOf(device.getNFC()));
                // String.valueOf stores the text "null" when a getter returns null, so such fields
                // never become SQL NULL through this method.
                stmt.setString(10, String.valueOf(device.getComment()));
                stmt.setString(11, String.valueOf(device.getOS()));
                stmt.setString(12, String.valueOf(device.getPos()));
                stmt.executeUpdate();
                System.out.println("Executing query: " + query);
                stmt.close();
                connection.close();
                return;
            }
        }
    }

    /**
     * Deletes the device row with this ID, placed directly in the SQL text; the affected-row count
     * is not checked.
     */
    public static void deleteDevice(int id) throws ClassNotFoundException, SQLException, InterruptedException {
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
                String query = "DELETE from devices WHERE Device_ID = " + id;
                stmt.executeUpdate(query);
                System.out.println("Executing query: " + query);
                stmt.close();
                connection.close();
                return;
            }
        }
    }
}
