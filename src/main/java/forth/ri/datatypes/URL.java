package forth.ri.datatypes;

import forth.ri.log4j.RILogger;

import java.net.MalformedURLException;

/**
 * URL class
 *
 */
public class URL {

	private String url;
	
	public URL() {
	}
	
	/**
	 * @param url
	 * @throws MalformedURLException
	 */
	public URL(String url) throws MalformedURLException {
		seturl(url);
	}
	/*
	* RETRIEVE THE VALUE OF FILE URL
	*/	
	public String geturl(){
		return url;
	}
	
	/*
	* SET THE VALUE OF A FILE URL
	*/		
	public void seturl(String location) throws MalformedURLException{
		if(location!=null){
			location = URL.validURL(location);
			RILogger.logText("URL.seturl()>>>>"+location, "TRACE");
			this.url = location;
		}else{
			// A null location clears the value, and geturl and toString then return null.
			this.url = null;
		}
	}
	
	public String toString(){
		return geturl();
	}	

	/*
	* RETURNS THE STRING IF IT IS A VALID URL, OTHERWISE TREATS IT AS A
	* LOCAL FILE PATH AND RETURNS IT AS A file:/// URL
	*/
	public static String validURL(String urlStr) throws MalformedURLException{
		
			try{
				java.net.URL parsedUrl = new java.net.URL(urlStr);
				RILogger.logText("URL.validURL()>>>>"+parsedUrl, "TRACE");
				return urlStr;
			}catch(Exception urlMalformed){
				try{
					urlStr = urlStr.replace("\\", "/");
					String fileUrl = "file:///"+urlStr;
					new java.net.URL(fileUrl);
					return fileUrl;
				}catch(Exception fileWrong){
					throw new MalformedURLException(urlStr);
				}
		}
	}
}
