/*
 * Holds one device request, pairing numeric ids for the requestor, location and device with their
 * display names, and renders it as JSON either singly or as an array. The id fields, status, dates
 * and return date have setters. The names and the permanent flag are fixed at construction.
 */
package entities;

public class Ticket {
	private int _id;
	private int _requestor;
	private long _requestDate;
	private int _location;
	private int _deviceId;
	private String _status;
	/**
	 * Set and read through setStatusDatefields and getStatusDatefields; the setter's parameter is
	 * a count of milliseconds.
	 */
	private long _statusDateFields; 
	private String _returnDate;
	private String username;
	private String locationname;
	private String devicename;
	private String permanent;

	/**
	 * devicename comes before locationname in this parameter list, so swapping the call arguments
	 * swaps the names that toString outputs.
	 */
	public Ticket(int id, int requestor, long requestDate, int location, int deviceId, String status, long statusDateFields, String returnDate, 
			String username, String devicename, String locationname, int permanent) {
		_id = id;
		_requestor = requestor;
		_requestDate = requestDate;
		_location = location;
		_deviceId = deviceId;
		_status = status;
		_statusDateFields = statusDateFields;
		_returnDate = returnDate;
		this.username = username;
		this.locationname = locationname;
		this.devicename = devicename;
		// The int flag is stored as text: 0 becomes No, and any other value, including a negative
		// one, becomes Yes.
		if (permanent == 0){
			this.permanent = "No";
		}else{
			this.permanent = "Yes";
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String comma = ", ";
		// Numeric ids are written unquoted. requestDate and the status date are left out of the
		// JSON. permanent is appended without escaping because it can only hold Yes or No.
		sb.append("{\"requestor\": ").append(_requestor).append(comma);
		sb.append("\"id\": ").append(_id).append(comma);
		sb.append("\"location\": ").append(_location).append(comma);
		sb.append("\"deviceID\": ").append(_deviceId).append(comma);
		sb.append("\"status\": \"").append(Json.escape(_status)).append("\"").append(comma);
		sb.append("\"username\": \"").append(Json.escape(username)).append("\"").append(comma);
		sb.append("\"locationname\": \"").append(Json.escape(locationname)).append("\"").append(comma);
		sb.append("\"devicename\": \"").append(Json.escape(devicename)).append("\"").append(comma);
		sb.append("\"permanent\": \"").append(permanent).append("\"").append(comma);
		sb.append("\"return\": \"").append(Json.escape(_returnDate)).append("\"");
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Uses the same joining rule as the other entities: commas only between elements, and [] for
	 * an empty array.
	 */
	public static String arrayToString(Ticket[] array) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");

		for (int i = 0 ; i < array.length; i++) {
			sb.append(array[i].toString());
			if((i+1) != array.length){
				sb.append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}

	public int getRequestor() {
		return _requestor;
	}

	public void setRequestor(int requestor) {
		this._requestor = requestor;
	}

	public long getRequestDate() {
		return _requestDate;
	}

	public void setRequestDate(long requestDate) {
		this._requestDate = requestDate;
	}

	public int getLocation() {
		return _location;
	}

	public void setLocation(int location) {
		this._location = location;
	}

	public int getDeviceId() {
		return _deviceId;
	}

	public void setDeviceId(int deviceId) {
		this._deviceId = deviceId;
	}

	public String getStatus() {
		return _status;
	}

	public void setStatus(String _status) {
		this._status = _status;
	}

	public String getReturnDate() {
		return _returnDate;
	}

	public void setReturnDate(String _returnDate) {
		this._returnDate = _returnDate;
	}
	
	public void setStatusDatefields(long milliseconds) {
		_statusDateFields = milliseconds;
	}

	public long getStatusDatefields() {
		return this._statusDateFields;
	}

	public String getDeviceName(){
		return this.devicename;
	}
	
	public String getRequestorName(){
		return this.username;
	}
	
}
