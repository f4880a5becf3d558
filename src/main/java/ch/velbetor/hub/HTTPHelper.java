/*
 * Sends one HTTP request with a fixed user agent and SOAP action header, writes the parameters as
 * the body only for POST, prints the request and response code to standard output, and returns the
 * response body, or null after any exception.
 */
package ch.velbetor.hub;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Simple helper class to get a page by HTTP GET and POST.
 *
 */
public class HTTPHelper {
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	
	public static String getHTMLPage(String url, String parameters, String method, String contentType) {
		String result = null;
		HttpURLConnection con = null;
		try {
			URL obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();
	 
			con.setRequestMethod(method);
	 
			// add request header
			con.setRequestProperty("User-Agent", "C2CHub");
			if (contentType != null) con.setRequestProperty("Content-Type", contentType);
			con.setRequestProperty("SOAPAction","\"http://tempuri.org/GetPhoneNumber\"");
	 
			// Send post request
			if (METHOD_POST.equals(method) && parameters != null) {
				// The length counts characters, which matches the bytes sent because writeBytes
				// writes one low byte per character.
				con.setRequestProperty("Content-Length", Integer.toString(parameters.length()));
				con.setDoOutput(true);
	 
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(parameters);
				wr.flush();
				wr.close();
			}
	 
			// Reading the body of an error response throws here, so result stays null.
			int responseCode = con.getResponseCode();
			System.out.println("\nSending '" + method + "' request to URL : " + url);
			System.out.println("parameters : " + parameters);
			System.out.println("Response Code : " + responseCode);
	 
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line;
			StringBuffer response = new StringBuffer();
	 
			// readLine drops line terminators, so "a\nb" is returned as "ab".
			while ((line = br.readLine()) != null) {
				response.append(line);
			}
			
			br.close();
			result = response.toString();	
		}
		catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
		finally {
			// also closes the streams that an exception left open
			if (con != null) con.disconnect();
		}
		
		return result;
	}
}
