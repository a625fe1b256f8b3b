/*
 * Provides static JDBC helpers for the employee table: inserting an employee, two update variants,
 * loading one employee along with their location address, storing a notification preference,
 * testing existence and listing admin employees. Most methods open a connection with the shared
 * URL and credentials, retry connect and statement creation under one failure counter limited by
 * `attempts`, run their SQL, and close everything before returning. getAllAdmins makes a single
 * attempt with no retry loop, so its first connection or statement failure reaches the caller.
 * Text fields are bound as parameters, while numeric IDs and values are concatenated into the SQL.
 */
package database;

import entities.User;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class EmployeeQueries {
    /**
     * Connection URL resolved once at class load from DATABASE_URL, otherwise from the built-in
     * default.
     */
    private static String database = System.getenv().getOrDefault("DATABASE_URL", "jdbc:mysql://us-cdbr-iron-east-04.cleardb.net/DATABASE_NAME?user=DB_USER&password=DB_PASSWORD");
    private static String user = "DB_USER";
    private static String password = "DB_PASSWORD";
    /**
     * Combined failure limit for connecting and creating a statement in each retrying method: two
     * retries with a 1 ms pause, then the third failure is rethrown.
     */
    private static int attempts = 3;

    /**
     * Inserts an employee with the given ID (sso) and location. Name, phone and email are bound
     * parameters, and a duplicate Employee_ID surfaces as the SQLException thrown by
     * executeUpdate.
     */
    public static void addEmployee(int sso,int loc,String name,String ph,String email) throws SQLException, ClassNotFoundException, InterruptedException {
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
                // sso and loc are ints, so concatenating them can only produce numeric literals;
                // the three ? marks map to Name, Phone_Number and Email in that order.
                String query = "INSERT INTO employee (Employee_ID,Location_ID,Name,Phone_Number,Email) VALUES ("+
                        sso+", "+ loc+ ", ?, ?, ?);";
                PreparedStatement stmt;
                try {
                    stmt = connection.prepareStatement(query);
                } catch (SQLException e) {
                    if (++failures == attempts) { connection.close(); throw e; }
                    Thread.sleep(1);
                    continue;
                }
                // String.valueOf turns null arguments into the text "null", so a missing phone or
                // email is stored as that word and not as SQL NULL.
                stmt.setString(1, String.valueOf(name));
                stmt.setString(2, String.valueOf(ph));
                stmt.setString(3, String.valueOf(email));
                System.out.println("Executing query: " + query);
                stmt.executeUpdate();
                stmt.close();
                connection.close();
                return;
            }
        }
    }

    /**
     * Updates name, phone, location and email for one employee. Java picks this overload over the
     * icon variant by argument order alone: updateEmployee(5, "A", "555", 2, "a@b") lands here
     * because the int comes fourth.
     */
    public static void updateEmployee(int  id, String name, String phone, int  location, String email) throws ClassNotFoundException, SQLException, InterruptedException
    {
        // Logged before any connection attempt, so the line appears even when the update later
        // fails.
        System.out.println("Updating employee "+id+": "+name+".\nPhone: "+phone + ", location: "+ location);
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
                String query = "";
                query+=("UPDATE employee SET ");
                query+=("Name=?");
                query+=(", Phone_Number=?");
                query+=(", Location_ID=");
                // Location and ID are appended as numbers, leaving only three placeholders: 1 for
                // Name, 2 for Phone_Number and 3 for Email.
                query+=(location);
                query+=(", Email=?");
                query+=(" WHERE Employee_ID=");
                query+=(id);
                PreparedStatement stmt;
                try {
                    stmt = connection.prepareStatement(query);
                } catch (SQLException e) {
                    if (++failures == attempts) { connection.close(); throw e; }
                    Thread.sleep(1);
                    continue;
                }
                stmt.setString(1, String.valueOf(name));
                stmt.setString(2, String.valueOf(phone));
                stmt.setString(3, String.valueOf(email));
                System.out.println("Executing query: " + query);
                stmt.executeUpdate();
                stmt.close();
                connection.close();
                return;
            }
        }
    }

    /**
     * Updates name, phone, email and Img_Index for one employee. It is selected when the int comes
     * third, as in updateEmployee(5, "A", 3, "555", "a@b"), and it leaves Location_ID untouched.
     */
    public static void updateEmployee(int  id, String name, int icon, String phone, String email) throws ClassNotFoundException, SQLException, InterruptedException
    {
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
                String query = "";
                query+=("UPDATE employee SET ");
                query+=("Name=?");
                query+=(", Phone_Number=?");
                query += (", Email =?");
                // Placeholders are 1 for Name, 2 for Phone_Number and 3 for Email; the icon and ID
                // are appended as numbers after them.
                query+=(", Img_Index=");
                query+=(icon);
                query+=(" WHERE Employee_ID=");
                query+=(id);
                PreparedStatement stmt;
                try {
                    stmt = connection.prepareStatement(query);
                } catch (SQLException e) {
                    if (++failures == attempts) { connection.close(); throw e; }
                    Thread.sleep(1);
                    continue;
                }
                // Logging happens only after the statement was prepared, so nothing is printed
                // when every attempt fails.
                System.out.println("Updating employee "+id+": "+name+".\nPhone: "+phone + ", icon: "+ icon + ", email: "+ email);
                stmt.setString(1, String.valueOf(name));
                stmt.setString(2, String.valueOf(phone));
                stmt.setString(3, String.valueOf(email));
                System.out.println(query);
                stmt.executeUpdate();
                stmt.close();
                connection.close();
                return;
            }
        }
    }

    /**
     * Loads one employee and then fills in the location name with a second query that uses the
     * Location_ID just read. Both queries run on the same Statement.
     */
    public static User getEmployeeByID(int id) throws ClassNotFoundException, SQLException, InterruptedException
    {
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
                ResultSet resultSet = stmt.executeQuery("Select * FROM employee WHERE Employee_ID = " + id);
                // The return value of next() is not checked, so an unknown ID leads to an
                // SQLException from the first column read instead of a null result.
                resultSet.next();
                User employee = new User(id, resultSet.getInt("Location_ID"), resultSet.getString("Name"), resultSet.getString("Phone_Number"), resultSet.getString("Email"),resultSet.getInt("Img_Index"), resultSet.getInt("Notification_Preference"));
                // Executing a new query on the same Statement closes the employee ResultSet; this
                // is fine because all of its columns were already copied into the User.
                resultSet = stmt.executeQuery("SELECT Address FROM location WHERE Location_ID = " + employee.getLocation());
                resultSet.next();
                employee.setLocationName(resultSet.getString("Address"));
                stmt.close();
                connection.close();
                return employee;
            }
        }
    }

    /**
     * Writes the preference number for one employee; both ints are concatenated into the SQL, and
     * nothing changes when no row matches the ID.
     */
    public static void updateNotificationPreferences(int client, int preferences) throws SQLException, ClassNotFoundException, InterruptedException
    {
        System.getenv("VCAP_SERVICES");

        Class.forName("com.mysql.jdbc.Driver");
        int failures = 0;
        while (true) {
            Connection connect;
            try {
                connect = DriverManager.getConnection(database, user, password);
            } catch (SQLException e) {
                if (++failures == attempts) throw e;
                Thread.sleep(1);
                continue;
            }
            while (true) {
                Statement statement;
                try {
                    statement = connect.createStatement();
                } catch (SQLException e) {
                    if (++failures == attempts) { connect.close(); throw e; }
                    Thread.sleep(1);
                    continue;
                }
                // The trailing semicolon is part of the SQL text sent to the driver.
                String query = "UPDATE employee SET Notification_Preference = " + preferences + " WHERE Employee_ID = " + client + ";";
                statement.executeUpdate(query);
                System.out.println("Executing query: " + query);
                statement.close();
                connect.close();
                return;
            }
        }
    }

    /**
     * Returns whether any employee row has this ID, closing the statement and connection on both
     * paths.
     */
    public static boolean employeeExists(int sso) throws ClassNotFoundException, InterruptedException, SQLException {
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
                String query = "SELECT * from employee WHERE Employee_ID = " + sso;
                ResultSet set = stmt.executeQuery(query);
                System.out.println("Executing query: " + query);
                // One row is enough to answer true; further rows are never read.
                if(set.next()) {
                    stmt.close();
                    connection.close();
                    return true;
                }
                stmt.close();
                connection.close();
                return false;
            }
        }
    }

    /**
     * Lists employees that are also admins, narrowed to Employee_ID 0 by the WHERE clause, so at
     * most the rows for that ID are returned. It has no retry loop and does not sleep, which is
     * why InterruptedException is not declared.
     */
    public static User[] getAllAdmins() throws SQLException, ClassNotFoundException
    {
        System.getenv("VCAP_SERVICES");

        Class.forName("com.mysql.jdbc.Driver");
        // A single connection attempt, so the first SQLException here propagates immediately.
        Connection connect = DriverManager.getConnection(database, user, password);
        Statement statement = connect.createStatement();
        String query = "select * from employee join admin on employee.Employee_ID=Admin.Admin_ID";
        query += " WHERE Employee_ID = 0;";
        System.out.println("Executing query: " + query);
        ResultSet results = statement.executeQuery(query);

        // Jumping to the last row gives the row count for sizing the array; beforeFirst then
        // rewinds so next() visits each row.
        results.last();
        User[] admins = new User[results.getRow()];
        results.beforeFirst();
        // Rows are numbered from 1, so row 1 is stored at index 0. Each User is built in the same
        // field order getEmployeeByID uses, but without the location name.
        while(results.next())
              admins[results.getRow()-1] = new User(results.getInt("Employee_ID"), results.getInt("Location_ID"),
                    results.getString("Name"), results.getString("Phone_Number"), results.getString("Email"), results.getInt("Img_Index"), results.getInt("Notification_Preference"));
        statement.close();
        connect.close();
        return admins;
    }
}
