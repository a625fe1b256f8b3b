/*
 * Holds an employee's id, location number, name, phone, email, icon index and notification
 * preferences, all set once by the constructor. Getters expose the id, location, email and
 * preferences, and only the location name can change after construction.
 */
package entities;

public class User {
	private int id;
	private int location;
	private String name;
	private String phone;
	private String email;
	private int icon;
	private int notificationPreferences;
	/**
	 * The constructor leaves this null, and only setLocationName assigns it.
	 */
	private String locationName;

	public User(int id, int location, String name, String phone, String email, int icon, int notificationPreferences) {
		this.id = id;
		this.location = location;
		this.name = name;
		this.phone = phone;
		this.email = email;
		this.icon = icon;
		this.notificationPreferences = notificationPreferences;
	}

	public int getID() {
		return id;
	}

	public int getLocation() {
		return location;
	}

	public String getEmail() {
		return email;
	}

	public int getNotificationPreferences() {
		return notificationPreferences;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}
}
