package com.vallero.support;

import com.vallero.sqlite.WorkTypeSQL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A work type a citizen may report: the text shown, its value (the work type id) and the custom
 * message shown once a request of that type is sent.
 */
public class WorkType {
	private int id;
	private String text = "";
	private String value = "";
	private String message = "";

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "WorkType [id=" + id + ", Text= " + text + ", Value= " + value + ", Message= " + message + "]";
	}

	/**
	 * Replaces the stored work types with the service's list. The list is the first JSON value of
	 * data; a malformed list leaves the table empty.
	 */
	public void saveWorkTypes(String data, WorkTypeSQL db) {
		db.deleteAllWorkType();
		try {
			JSONArray list = new JSONArray(data);
			for (int i = 0; i < list.length(); i++) {
				JSONObject j = list.getJSONObject(i);
				WorkType wt = new WorkType();
				wt.setText(j.getString("Text"));
				wt.setValue(j.getString("Value"));
				wt.setMessage(j.optString("CustomMessage"));
				db.addWorkType(wt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
