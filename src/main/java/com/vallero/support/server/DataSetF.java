/*
 * Holds the text of six elements taken from a service reply by HandlerF. Every setter appends
 * instead of replacing, because SAX may deliver the text of one element in several pieces; a
 * reused instance therefore concatenates values from successive calls.
 */
package com.vallero.support.server;

public class DataSetF
{
	private String MyDataFResult="";
	private String Data = "";
	private String SecurityStatus = "";
	private String HasErrors = "";
	private String Errors = "";
	private String EllapsedTime = "";
	public String getExtractedString()
	{
		return MyDataFResult;
	}
	public void setMyFResult(String extractedString)
	{
		MyDataFResult = MyDataFResult + extractedString;
	}
	/**
	 * Returns the same accumulated fResult text as getExtractedString.
	 */
	public String MyEditWorkRequestResult(){
		return MyDataFResult;
	}
	public String getData() {
		return Data;
	}
	public void setData(String extractedData) {
		this.Data += extractedData;
	}
	public String getSecurityStatus() {
		return SecurityStatus;
	}
	public void setSecurityStatus(String extractedData) {
		this.SecurityStatus += extractedData;
	}
	public String getHasErrors() {
		return HasErrors;
	}
	public void setHasErrors(String extractedData) {
		this.HasErrors += extractedData;
	}
	public String getErrors() {
		return Errors;
	}
	public void setErrors(String extractedData) {
		this.Errors += extractedData;
	}
	public String getEllapsedTime() {
		return EllapsedTime;
	}
	public void setEllapsedTime(String extractedData) {
		this.EllapsedTime += extractedData;
	}
	
	
}
