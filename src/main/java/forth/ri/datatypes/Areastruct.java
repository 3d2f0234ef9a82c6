/*
 * Mutable holder for an area record's key, URI, creation time, content, dataset number and MIME
 * type URI, with a helper that flattens it to text.
 */
package forth.ri.datatypes;

import java.net.URI;

public class Areastruct {

	int key;
	URI areaId;
	TimeStamp creationtime;
	String content;
	int dataset;
	URI mimetypeuri;
	
	
		public void setkey(int key) {
		this.key = key;
		}

		public void setareaId(URI areaId) {
			this.areaId = areaId;
		}

		public void setcreationtime(TimeStamp creationtime) {
			this.creationtime = creationtime;
		}

		public void setcontent(String content) {
			this.content = content;
		}

		public void setdataset(int dataset) {
			this.dataset = dataset;
		}
		
		public void setmimetypeuri(URI mimetypeuri) {
			this.mimetypeuri = mimetypeuri;
		}

		public int getkey() {
			return key;
		}

		public URI getareaId() {
			return areaId;
		}

		public TimeStamp getcreationtime() {
			return creationtime;
		}

		public String getcontent() {
			return content;
		}

		public int getdataset() {
			return dataset;
		}
		
		public URI getmimetypeuri() {
			return mimetypeuri;
		}

		/**
		 * Joins areaId, creation time, dataset and MIME type with no separators, leaving out key
		 * and content. A null field appears as "null".
		 */
		public static String struct2Text(Areastruct astruct){
			String txt = "";
			txt += astruct.getareaId();
			txt += astruct.getcreationtime();
			txt += astruct.getdataset();
			txt += astruct.getmimetypeuri();
			return txt;
			
		}
		
}
