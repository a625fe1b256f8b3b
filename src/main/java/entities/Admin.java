/*
 * An administrator record: a User plus a finger-registration value and a pincode, both ints that
 * only the constructor sets.
 */
package entities;

public class Admin extends User {
	private int fingerRegistered;
	private int pincode;

	public Admin(int id, int location, String name, String phone, String email, int icon, int notificationPreferences, int fingerRegistered, int pincode) {
		super(id, location, name, phone, email, icon, notificationPreferences);
		this.fingerRegistered = fingerRegistered;
		this.pincode = pincode;
	}
}
