/*
 * Holds one cave-of-the-day record with its id, display name, live timestamp and cave data string.
 * The constructor is private, so outside code gets instances only from readJson. The class is
 * Serializable so whole lists of records can be stored and restored.
 */
package com.lorvibex.bdtc.caveoftheday;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CaveOfTheDay implements Serializable {
	
	private static final long serialVersionUID = -2829124207476011147L;
	
	private long id;
	private String name;
	private long liveDate;
	private String caveData;
	
	private CaveOfTheDay() {
		
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getLiveDate() {
		return liveDate;
	}

	public String getCaveData() {
		return caveData;
	}
	
	public void setCaveData(String caveData) {
		this.caveData = caveData;
	}
	
	public void setLiveDate(long liveDate) {
		this.liveDate = liveDate;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns null for a null object. A missing key, including the nested caveData object or its
	 * data field, throws JSONException, so no half-filled cave is returned.
	 */
	public static CaveOfTheDay readJson(final JSONObject jObj) throws JSONException {
		if (jObj == null) {
			return null;
		}
		
		final CaveOfTheDay cave = new CaveOfTheDay();
		cave.id = jObj.getLong("id");
		cave.name = jObj.getString("name");
		cave.liveDate = jObj.getLong("liveDate");
		
		final JSONObject jCaveData = jObj.getJSONObject("caveData");
		cave.caveData = jCaveData.getString("data");
		
		return cave;
	}

}
