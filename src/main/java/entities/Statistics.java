/*
 * Carries one aggregated count for a combination of status, type and manufacturer at a coordinate,
 * and renders it, or an array of them, as JSON.
 */
package entities;

public class Statistics {
	private String _status;
	private String _type;
	private String _manu;
	private int _count;
	private String _latitude;
	private String _longitude;

	public Statistics(String status, String type, String manu, int count, String latitude, String longitude) {
		_status = status;
		_type = type;
		_manu = manu;
		_count = count;
		_latitude = latitude;
		_longitude = longitude;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String comma = ", ";
		sb.append("{\"status\": \"").append(Json.escape(_status)).append("\"").append(comma);
		sb.append("\"type\": \"").append(Json.escape(_type)).append("\"").append(comma);
		sb.append("\"manu\": \"").append(Json.escape(_manu)).append("\"").append(comma);
		// count is written as a bare number, while the coordinates stay quoted strings under the
		// keys lat and lng.
		sb.append("\"count\": ").append(_count).append(comma);
		sb.append("\"lat\": \"").append(Json.escape(_latitude)).append("\"").append(comma);
		sb.append("\"lng\": \"").append(Json.escape(_longitude)).append("\"");
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Commas go only between elements, so an empty array yields [].
	 */
	public static String arrayToString(Statistics[] array) {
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
}
