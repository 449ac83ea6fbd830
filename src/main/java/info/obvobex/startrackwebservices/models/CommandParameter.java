/*
 * Parses one command parameter from a JSONObject through a static factory, since the constructor
 * is private, and exposes the result read-only.
 */
package info.obvobex.startrackwebservices.models;

import org.json.JSONObject;

/**
 * One parameter of a command, such as "kmph" of SetSpeedLimit: its current value and the bounds the
 * server accepts. A value or bound the server did not send stays -1.
 */
public class CommandParameter {

	private static final String PARAM_NAME = "name";
	private static final String PARAM_VALUE = "value";
	private static final String PARAM_MIN = "minv";
	private static final String PARAM_MAX = "maxv";

	private String name;
	private long value = -1;
	private long minv = -1;
	private long maxv = -1;

	private CommandParameter() {
	}

	/**
	 * Returns null when the input is null or has no name.
	 */
	public static CommandParameter getCommandParam(final JSONObject paramJson) {
		// isNull is true both for a missing key and for JSON null, so either one rejects the
		// parameter.
		if (paramJson == null || paramJson.isNull(PARAM_NAME)) {
			return null;
		}
		CommandParameter param = new CommandParameter();
		param.name = paramJson.optString(PARAM_NAME);
		// optLong falls back to -1 when a key is missing or not a number. For example,
		// {"name":"kmph","maxv":120} gives value -1, minv -1 and maxv 120.
		param.value = paramJson.optLong(PARAM_VALUE, -1);
		param.minv = paramJson.optLong(PARAM_MIN, -1);
		param.maxv = paramJson.optLong(PARAM_MAX, -1);
		return param;
	}

	public String getName() {
		return name;
	}

	public long getValue() {
		return value;
	}

	public long getMinv() {
		return minv;
	}

	public long getMaxv() {
		return maxv;
	}
}
