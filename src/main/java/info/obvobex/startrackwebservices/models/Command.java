/*
 * Builds Command objects from a JSON reply: getCommandList checks the "success" flag, walks the
 * "data" array and hands each element to getCommand, which reads name, description, icon and an
 * optional params array of CommandParameter entries. Commands come only from this parsing, as the
 * constructor is private.
 */
package info.obvobex.startrackwebservices.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Command {


	/**
	 * Keys read from each element of the data array.
	 */
	private static final String COMMAND_NAME = "cmd_name";
	private static final String COMMAND_DESCRIPTION = "descr";
	private static final String COMMAND_ICON = "icon";
	private static final String COMMAND_PARAMS = "params";
	
	public static final String IGNITION_ON = "IgnitionOn";
	public static final String IGNITION_OFF = "IgnitionOff";
	public static final String IGNITION_ON_RTC = "IgnitionOnRtc";
	public static final String IGNITION_OFF_RTC = "IgnitionOffRtc";
	public static final String SET_SPEED_LIMIT = "SetSpeedLimit";
	public static final String SET_RPM_LIMIT = "SetRpmLimit";
	public static final String REQUEST_POSITION = "RequestPosition";
	
	private ArrayList<CommandParameter> commandParams;
	private String description;
	private String image;
	private String commandName;

	
	private Command(){
		commandParams = new ArrayList<>();
	}
	
	/**
	 * Returns an empty list, never null, when json is null, success is false or missing, or data
	 * is absent; a JSONException part way, such as a non-object element, stops the loop but keeps
	 * the commands already added.
	 */
	public static ArrayList<Command> getCommandList(final JSONObject json){
		ArrayList<Command> commandList = new ArrayList<>(3);
		
		if(json != null){
			try {
				final boolean success = json.optBoolean("success");
				
				if(success){
					final JSONArray dataArray = json.getJSONArray("data");
					final int arraySize = dataArray.length();
					JSONObject command;
					
					for(int count = 0; count < arraySize; count++){
						command = dataArray.getJSONObject(count);
						// getCommand returns null only for null input, so each object element is
						// added; it is parsed twice and the second result is the one stored.
						if(getCommand(command) != null){
							commandList.add(getCommand(command));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return commandList;
	}
	
	/**
	 * The object exists before the first key is read, so a missing "descr" still returns a command
	 * with its name set but no description, icon or params.
	 */
	private static Command getCommand(final JSONObject commandJson){
		Command command = null;
		
		if(commandJson != null){
			try {
				command = new Command();
				command.setCommandName(commandJson.getString(COMMAND_NAME));
				command.setDescription(commandJson.getString(COMMAND_DESCRIPTION));
				command.setImageString(commandJson.getString(COMMAND_ICON));
				// A missing or non-array params value leaves the list empty; entries that are not
				// objects reach getCommandParam as null, and only non-null results are kept.
				final JSONArray jsonParamArray = commandJson.optJSONArray(COMMAND_PARAMS);
				if(jsonParamArray != null && jsonParamArray.length() > 0){
					CommandParameter commandParameter;
					for(int count = 0; count < jsonParamArray.length(); count++){
						commandParameter = CommandParameter.getCommandParam(jsonParamArray.optJSONObject(count));
						if(commandParameter != null){
							command.commandParams.add(commandParameter);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		return command;
	}
	
	private void setImageString(String path) {
		this.image = path;
	}

	public String getCommandName() {
		return commandName;
	}

	private void setCommandName(final String commandName) {
		this.commandName = commandName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getImageString() {
		return image;
	}

	/**
	 * Returns the field itself, so changes by a caller alter this command.
	 */
	public ArrayList<CommandParameter> getCommandParams() {
		return commandParams;
	}
}
