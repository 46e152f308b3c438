package com.elnerio.mttb.android;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 Holds the track map of a loop as a list of JSON objects and converts it to and from JSON.
 */

public class Loop {
	
	private ArrayList <JSONObject> trackMapArray;
	
	public void setTrackMapArray(ArrayList <JSONObject> inV)
	{
		trackMapArray = inV;
	}


	protected ArrayList <JSONObject> getTrackMapArray()
	{
		return trackMapArray;
	}
	
	public String toJSON() {
	
		JSONArray jsArray = new JSONArray(this.trackMapArray);
		
		return jsArray.toString();
	}
	
	/**
	 * Never returns null. If parsing fails, the returned loop has no track map set and its getter
	 * yields null.
	 */
	public static Loop fromJSON(String inJSON) {
		
		Loop newLoop = new Loop();
		ArrayList<JSONObject> array = new ArrayList <JSONObject>();
		
		try {
	
			// A malformed string, or an element that is not an object, throws here. The partly
			// filled list is then discarded.
			JSONArray jsArray = new JSONArray(inJSON);
			
			for (int i = 0; i < jsArray.length(); i++) {
				array.add(jsArray.getJSONObject((i)));
			}
			
			//add array to the new loop
			newLoop.setTrackMapArray(array);		
			return newLoop;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reached only after a JSONException.
		return newLoop;
	}
}
