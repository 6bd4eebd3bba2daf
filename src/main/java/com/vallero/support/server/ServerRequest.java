/*
 * Posts a service request and turns the XML reply into a DataSetF. sendToServer sends a prepared
 * body to the fixed endpoint, and parseResponse and loginResponse accept only status 200 before
 * running HandlerF over the body. getToken chains the service sign-in through both steps. The HTTP
 * calls block the calling thread, and the shared static ErrorMessage is overwritten on failure but
 * never reset here.
 */
package com.vallero.support.server;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.vallero.support.Settings;
import com.vallero.support.SignInResult;

import java.io.ByteArrayOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.XMLReader;

public class ServerRequest {
	static String ErrorMessage ="";
	/**
	 * Sends s as UTF-8 with a SOAP 1.2 content type; any failure, including a network error, is
	 * printed and returns null, so callers must expect a null response.
	 */
	public static HttpResponse sendToServer(String s){
		HttpPost httppost = new HttpPost("https://map.provider.example/ws7/t.asmx");
		HttpResponse response = null;
			HttpClient httpclient = new DefaultHttpClient();
			try {
				StringEntity se = new StringEntity( s , "UTF-8");
				se.setContentType("text/xml");
				httppost.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
				httppost.setEntity(se);
				ByteArrayOutputStream mystream = new ByteArrayOutputStream();
				httppost.getEntity().writeTo(mystream);
				response =  httpclient.execute(httppost);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return response;
	}

	// parser factory that does not load external entities, where the platform allows turning them off
	private static SAXParserFactory newParserFactory() {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// HandlerF matches localName, which only a namespace-aware parser fills in
		spf.setNamespaceAware(true);
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		return spf;
	}

	/**
	 * Returns null when the status is not 200 (after setting ErrorMessage), when r is null, or
	 * when parsing throws; otherwise it returns the handler's DataSetF, even if no recognised
	 * element was found.
	 */
	public static DataSetF parseResponse(HttpResponse r){
		DataSetF parsedDataSetF = null;
		try{
			if (r.getStatusLine().getStatusCode()!= 200){
								
				ErrorMessage = "No Response from server";	
			}
			else{
				HttpEntity responseEntity = r.getEntity();
				SAXParserFactory spf = newParserFactory();
				SAXParser sp = spf.newSAXParser();
			
				HandlerF myHandlerF = new HandlerF();
				Long start = System.currentTimeMillis();
				sp.parse(WS.retrieveInputStream(responseEntity),myHandlerF);
				// Logs the parse time in milliseconds under the tag "Time".
				Log.d("Time",String.valueOf(System.currentTimeMillis()-start));
				parsedDataSetF = myHandlerF.getParsedFData();
			
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return parsedDataSetF;
	}
	/**
	 * On a non-200 status, reads the body as error text and shows it in a long Toast and in a
	 * dialog, so this must run on a UI thread with a Context able to host a dialog. Parse errors
	 * on a 200 reply are dropped and null is returned.
	 */
	public static DataSetF loginResponse(HttpResponse r, final Context c){
		DataSetF parsedDataSetF = null;
		int statusCode = 0;
				try {
					HttpEntity responseEntity;
					statusCode = r.getStatusLine().getStatusCode();
					if (statusCode != 200){
						try {
							responseEntity = r.getEntity();
							ByteArrayOutputStream ostream = new ByteArrayOutputStream();
							responseEntity.writeTo(ostream);
							String sError = ostream.toString();
							Toast.makeText(c, sError, Toast.LENGTH_LONG).show();
							MsgBox("Error Login: ", sError,c);
						} catch (Exception e) {
							MsgBox("Error Login: ", "Error getting Error from Server", c);
						}
						
					}else{
						try {
							responseEntity = r.getEntity();
							SAXParserFactory spf = newParserFactory();
							SAXParser sp = spf.newSAXParser();
							XMLReader xr = sp.getXMLReader();
							HandlerF myHandlerF = new HandlerF();
							xr.setContentHandler(myHandlerF);
							xr.parse(WS.retrieveInputStream(responseEntity));
							parsedDataSetF = myHandlerF.getParsedFData();
						} catch (Exception p) {
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			return parsedDataSetF;
		}

	/**
	 * AlertDialog dismisses itself when a button is pressed, so the empty Close listener is
	 * enough.
	 */
	private static void MsgBox(String Title, String msg, Context c) {

		new AlertDialog.Builder(c).setTitle(Title).setMessage(msg)
				.setNeutralButton("Close",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg,
									int sumthin) {
							}
						}).show();
	}
	/**
	 * Returns the service token from SignInResult.setTempToken, or an empty string when no reply
	 * was parsed, when fResult is exactly "none", or when Data is empty.
	 */
	public static String getToken(Settings s){
		String token = "";
		HttpResponse response = ServerRequest.sendToServer(WS.f_template(CreateJSONObject.getServiceToken()));
		DataSetF tempToken = ServerRequest.parseResponse(response);
		if (tempToken == null || tempToken.getExtractedString().equals("none")){
			ErrorMessage = "No result in web service response";
			return token; 
		}
		else{
			if(!tempToken.getData().equals("")) {
				token = SignInResult.setTempToken(tempToken);
			}
		}
		return token;
	}
	
}
