/*
 * Holds one device record whose fields are fixed at construction and renders it as a JSON object.
 * arrayToString joins several such objects into a JSON array. The constructor, the getters and
 * toString all read the same private fields, and the class has no setters, so changing a record
 * means building a new one.
 */
package entities;

public class Device {
	private String Device_Name;
	private int Device_ID;
	private String Device_Description;
	private String Hardware;
	private String Model;
	private String Manu;
	private String Status;
	private String MAC;
	private String Serial;
	private String NFC;
	private String locker_position;
	private String OS;
	private String Admin_Comments;
	private String Checkout;

	/**
	 * Parameter order differs from field order: available goes into Status and locker into
	 * locker_position. Callers must pass arguments in the order listed here.
	 */
	public Device(String name, int id, String desc, String hardware,
			String model, String manufacturer, String available, String mac,
			String serial, String nfc, String locker, String os,
			String comments, String checkout) {
		this.Device_Name = name;
		this.Device_ID = id;
		this.Device_Description = desc;
		this.Hardware = hardware;
		this.Model = model;
		this.Manu = manufacturer;
		this.Status = available;
		this.MAC = mac;
		this.Serial = serial;
		this.NFC = nfc;
		this.locker_position = locker;
		this.OS = os;
		this.Admin_Comments = comments;
		this.Checkout = checkout;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String comma = ", ";
		sb.append("{\"name\": \"").append(Json.escape(Device_Name)).append("\"")
				.append(comma);
		sb.append("\"locker\": \"").append(Json.escape(locker_position)).append("\"")
				.append(comma);
		sb.append("\"id\": \"").append(Device_ID).append("\"").append(comma);
		sb.append("\"description\": \"").append(Json.escape(Device_Description))
				.append("\"").append(comma);
		sb.append("\"admincomment\": \"").append(Json.escape(Admin_Comments)).append("\"")
				.append(comma);
		sb.append("\"hardware\": \"").append(Json.escape(Hardware)).append("\"")
				.append(comma);
		sb.append("\"status\": \"").append(Json.escape(Status)).append("\"").append(comma);
		sb.append("\"model\": \"").append(Json.escape(Model)).append("\"").append(comma);
		sb.append("\"manufacturer\": \"").append(Json.escape(Manu)).append("\"")
				.append(comma);
		sb.append("\"mac\": \"").append(Json.escape(MAC)).append("\"").append(comma);
		sb.append("\"os\": \"").append(Json.escape(OS)).append("\"").append(comma);
		sb.append("\"serial\": \"").append(Json.escape(Serial)).append("\"").append(comma);
		sb.append("\"checkout\": \"").append(Json.escape(Checkout)).append("\"")
				.append(comma);
		// The last pair has no trailing comma, so the object closes as valid JSON.
		sb.append("\"nfc\": \"").append(Json.escape(NFC)).append("\"");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Puts commas between elements but not after the last, so two devices give [{...},{...}] and
	 * an empty array gives []. A null array or null element throws NullPointerException.
	 */
	public static String arrayToString(Device[] array) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");

		for (int i = 0; i < array.length; i++) {
			sb.append(array[i].toString());
			if ((i + 1) != array.length) {
				sb.append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public int getID() {
		return Device_ID;
	}

	public String getName() {
		return Device_Name;
	}

	public String getDesc() {
		return Device_Description;
	}

	public String getModel() {
		return Model;
	}

	public String getHardware() {
		return Hardware;
	}

	public String getMAC() {
		return MAC;
	}

	public String getManufacturer() {
		return Manu;
	}

	public String getSerial() {
		return Serial;
	}

	public String getNFC() {
		return NFC;
	}

	public String getStatus() {
		return Status;
	}

	public String getPos() {
		return locker_position;
	}

	public String getOS() {
		return OS;
	}

	public String getComment() {
		return Admin_Comments;
	}

}
