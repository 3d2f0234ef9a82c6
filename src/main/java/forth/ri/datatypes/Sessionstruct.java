/*
 * Plain holder for a session id, user id, creation time and expiration time.
 */
package forth.ri.datatypes;

import java.net.URI;

public class Sessionstruct {

	URI sessionId;
	URI userId;
	TimeStamp  creationtime;
	int expirationtime;
	
		
	/**
	 * Despite its name, this sets sessionId. Creation time, by contrast, can be set only from this
	 * package or a subclass.
	 */
	public void setkey(URI sessionId) {
		this.sessionId = sessionId;
	}
	
	public void setuserId(URI userId) {
		this.userId  = userId;
	}

	protected void setcreationtime(TimeStamp creationtime) {
		this.creationtime = creationtime;
	}

	public void setexpirationtime(int expirationtime) {
		this.expirationtime = expirationtime;
	}


	public URI getsessionId() {
		return sessionId;
	}
	
	public URI getuserId() {
		return userId;
	}
	
	public TimeStamp getcreationtime() {
		return creationtime;
	}

	public int getexpirationtime() {
		return expirationtime;
	}

}
