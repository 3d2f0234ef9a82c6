/*
 * Mutable record of one transaction step: a table, a row key name and value, text for the undo and
 * commit actions on that row, and a field name and value. The transaction id is fixed by the
 * constructor because its setter is private. The other fields start null, and the key starts at 0,
 * until set.
 */
package forth.ri.datatypes;

public class Transactionjob {

	
	private int key;
	private String transactionid;
	private String tblname;
	private String rowkeyname;
	private String rowkeyvalue;
	private String undoactiononrow;
	private String commitactiononrow;
	private String fieldname;
	private String fieldvalue;
	
	
	public Transactionjob(String transactionid){
		setTransactionid(transactionid);
	}

	
	public int getKey() {
		return key;
	}


	public void setKey(int key) {
		this.key = key;
	}


	public String getTransactionid() {
		return transactionid;
	}


	private void setTransactionid(String transactionid) {
		this.transactionid = transactionid;
	}


	public String getTblname() {
		return tblname;
	}


	public void setTblname(String tblname) {
		this.tblname = tblname;
	}



	public String getRowkeyname() {
		return rowkeyname;
	}


	public void setRowkeyname(String rowkeyname) {
		this.rowkeyname = rowkeyname;
	}


	public String getRowkeyvalue() {
		return rowkeyvalue;
	}


	public void setRowkeyvalue(String rowkeyvalue) {
		this.rowkeyvalue = rowkeyvalue;
	}


	public String getUndoactiononrow() {
		return undoactiononrow;
	}


	/**
	 * Named with a capital A, unlike its getter getUndoactiononrow.
	 */
	public void setUndoActiononrow(String undoactiononrow) {
		this.undoactiononrow = undoactiononrow;
	}


	public String getCommitactiononrow() {
		return commitactiononrow;
	}


	public void setCommitactiononrow(String commitactiononrow) {
		this.commitactiononrow = commitactiononrow;
	}


	public String getFieldname() {
		return fieldname;
	}


	public void setFieldname(String fieldname) {
		this.fieldname = fieldname;
	}


	public String getFieldvalue() {
		return fieldvalue;
	}


	public void setFieldvalue(String fieldvalue) {
		this.fieldvalue = fieldvalue;
	}

	

	
	
}
