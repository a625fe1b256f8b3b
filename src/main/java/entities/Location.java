/*
 * Holds a site record, including counts of its devices and employees, and renders it as a JSON
 * object or a list of them as a JSON array. Only the two counts and the employee flag have
 * setters; the other fields are fixed at construction.
 */
package entities;

public class Location {
	private int id;
	private String name;
	private String address;
	private String town;
	private String state;
	private String zip;
	private int employee_flag;
	private int numDevices;
	private int numEmployees;
	private String lat;
	private String lng;
	
	/**
	 * The last two arguments are numDevice and then numEmployee, placed after lat and lng, which
	 * differs from the field order.
	 */
	public Location(int id, String name, String address, String town, String state, String zip, int flag, String lat, String lng, int numDevice, int numEmployee) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.town = town;
		this.state = state;
		this.zip = zip;
		this.numDevices = numDevice;
		this.numEmployees = numEmployee;
		this.employee_flag = flag;	
		this.lat = lat;
		this.lng = lng;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String comma = ", ";
		// Double quotes in name, address and town become &quot; before escaping, so a name of Main
		// "A" reaches the JSON as Main &quot;A&quot;. The state, lat, lng and zip values are only
		// escaped.
		sb.append("{\"name\": \"").append(Json.escape(name.replace("\"", "&quot;"))).append("\"").append(comma);
		sb.append("\"id\": ").append(id).append(comma);
		sb.append("\"address\": \"").append(Json.escape(address.replace("\"", "&quot;"))).append("\"").append(comma);
		sb.append("\"town\": \"").append(Json.escape(town.replace("\"", "&quot;"))).append("\"").append(comma);
		sb.append("\"state\": \"").append(Json.escape(state)).append("\"").append(comma);
		
		// The id and both counts are written as bare JSON numbers. employee_flag is not written at
		// all.
		sb.append("\"numDevices\":").append(numDevices).append(comma);
		sb.append("\"numEmployees\":").append(numEmployees).append(comma);
		
		sb.append("\"lat\": \"").append(Json.escape(lat)).append("\"").append(comma);
		// The longitude is emitted under the key long, while the getter is named getLng.
		sb.append("\"long\": \"").append(Json.escape(lng)).append("\"").append(comma);
		sb.append("\"zip\": \"").append(Json.escape(zip)).append("\"");
		sb.append("}");
		return sb.toString();
	}
	
	public static String arrayToString(Location[] array) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("[");
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i].toString());
			if((i+1) != array.length){
				sb.append(",");
			}
		}
		sb.append("]");		
		return sb.toString();
	}
	
	public int getID() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getTown() {
		return town;
	}
	
	public String getState() {
		return state;
	}
	
	public String getZip() {
		return zip;
	}
	
	public void setEmployeeFlag(int ID) {
		employee_flag = ID;
	}
	
	public int getEmployeeFlag() {
		return employee_flag;
	}
	
	public String getLat() {
		return lat;
	}
	
	public String getLng() {
		return lng;
	}

	public void setNumDevices(int num) {
		this.numDevices = num;
		
	}

	public void setNumEmployees(int num) {
		this.numEmployees = num;
	}



}
