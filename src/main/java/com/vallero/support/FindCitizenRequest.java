/*
 * Holds one request record as public string fields with getters and setters, and refreshes the
 * stored request table from a response string. saveMyRequests cuts a fixed wrapper off the
 * response and parses the rest as a JSON array. It then clears the table through deleteRequests,
 * copies each element's values into the cr fields of the shared Settings object, and hands that
 * object to addResult. The record's own fields play no part in that import: the Settings object
 * carries each row, and after the call it still holds the values of the last element read.
 */
package com.vallero.support;

import com.vallero.sqlite.FindCitizenRequestSQL;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindCitizenRequest {
	/**
	 * Neither constructor sets this, so it stays 0 until setId is called, and toString prints that
	 * 0.
	 */
	private int id;
	public String requestid;
	public String guid;
	public String username;
	public String modifiedusername;
	public String createdate;
	public String modifieddate;
	public String worktypename;
	public String worktypecolor;
	public String status;
	public String webx;
	public String weby;
	public String description;
	public String address;

	public FindCitizenRequest() {

	}

	/**
	 * Fills every field except id; modified_username is stored in modifiedusername.
	 */
	public FindCitizenRequest(String requestid, String guid, String username,
			String modified_username, String createdate,
			String modifieddate, String worktypename, String worktypecolor,
			String status, String webx, String weby, String description,
			String address) {
		super();
		this.requestid = requestid;
		this.guid = guid;
		this.username = username;
		this.modifiedusername = modified_username;
		this.createdate = createdate;
		this.modifieddate = modifieddate;
		this.worktypename = worktypename;
		this.worktypecolor = worktypecolor;
		this.status = status;
		this.webx = webx;
		this.weby = weby;
		this.description = description;
		this.address = address;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRequestId() {
		return requestid;
	}

	public void setRequestId(String requestid) {
		this.requestid = requestid;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getModUsername() {
		return modifiedusername;
	}

	public void setModUsername(String modifiedusername) {
		this.modifiedusername = modifiedusername;
	}

	public String getCreateDate() {
		return createdate;
	}

	public void setCreateDate(String createdate) {
		this.createdate = createdate;
	}

	public String getModifiedDate() {
		return modifieddate;
	}

	public void setModifiedDate(String modifieddate) {
		this.modifieddate = modifieddate;
	}

	public String getWorkTypeName() {
		return worktypename;
	}

	public void setWorkTypeName(String worktypename) {
		this.worktypename = worktypename;
	}

	public String getWorkTypeColor() {
		return worktypecolor;
	}

	public void setWorkTypeColor(String worktypecolor) {
		this.worktypecolor = worktypecolor;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getWebX() {
		return webx;
	}

	public void setWebX(String webx) {
		this.webx = webx;
	}

	public String getWebY() {
		return weby;
	}

	public void setWebY(String weby) {
		this.weby = weby;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String toString() {
		return "Submit Received [id=" + id + ", Request Id= " + requestid
				+ ", Guid= " + guid + ", Username= " + username
				+ ", Modified UserName= " + modifiedusername + ", Create Date= "
				+ createdate + ", Modified Date= " + modifieddate
				+ ", Work Type Name= " + worktypename + ", Work Type Color= "
				+ worktypecolor + ", Status= " + status
				+ ", WebX= " + webx + ", WebY= " + weby
				+ ", Description= " + description + ", Address= " + address
				+ "]";
	}
	
	public void saveMyRequests(String data, Settings s, FindCitizenRequestSQL db)
    {
      // Drops the first 19 characters and the last one. This runs outside the try, so null data,
      // or data shorter than 20 characters, throws to the caller. Exactly 20 characters leaves an
      // empty string, which JSONArray rejects and the catch absorbs.
      String requests = data.substring(19, data.length() - 1);

      try
      {
    	  // Stored rows are deleted once the array parses, so malformed JSON keeps them. An empty
    	  // array leaves the table empty.
    	  JSONArray object = new JSONArray(requests);
    	  db.deleteRequests();
          
          for (int i = 0; i < object.length(); i++)
          {
              // getString throws JSONException when a key is absent, which ends the loop in the
              // catch. Rows added before that remain, and later elements are not read.
              JSONObject j = object.getJSONObject(i);                  
              
              s.crId = j.getString("Id");
              s.crGuid = j.getString("Guid");
              s.crUserName = j.getString("CreatedUserName");
              s.crModifiedUserName = j.getString("ModifiedUserName");
              // Keeps the characters between the first six and the last two, so the 11-character
              // value "abcdefXYZgh" becomes "XYZ". A value shorter than 8 characters throws and
              // stops the import.
              s.crCreateDate = j.getString("CreatedDate").substring(6,j.getString("CreatedDate").length()-2);
              
              String TempModifiedDate = j.getString("ModifiedDate");
              s.crModifiedDate = TempModifiedDate.substring(6,TempModifiedDate.length()-2);
              
              s.crWorkTypeName = j.getString("WorkTypeName");
              s.crWorkTypeColor = j.getString("WorkTypeColor");
              s.crStatus = j.getString("StatusName");
              s.crWebX = j.getString("WebX");
              s.crWebY = j.getString("WebY");
              s.crDescription = j.getString("Description");
              s.crAddress = j.getString("Address");
              
              // Called once per element, with s holding that element's values; the next iteration
              // overwrites them.
              db.addResult(s);
          }
      }
      catch (Exception E)
      {
          // Failures are only printed, so the caller gets no signal, and the table keeps whatever
          // was added before the failure.
          E.printStackTrace();
      }
    }
}
