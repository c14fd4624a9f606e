/*
 * Holds one row of batch debugging link data as ten public string fields: job, step, program,
 * owner, IMS user and transaction, IP name, system id, selection and backup host name. Each field
 * has a getter and a setter. The empty-string defaults are always overwritten by the only
 * constructor, so passing null for an argument leaves that field null.
 */
package com.ca.intertest.wizards;

/*
 * Create a row of data for Debugging
 */
public class BatchLinkRow {

	static final String cacopyright = "Copyright \u00a9 2017 CA";

	/**
	 * The fields are public, so callers can change them directly as well as through the setters,
	 * and nothing checks the values.
	 */
	public String jobname = "";
	public String stepname = "";
	public String program = "";
	public String owner = "";
	public String imsUserId = "";
	public String imsTransaction = "";
	public String ipName = "";
	public String systemId = "";
	public String selection = "";
	public String backupHostname = "";

	/**
	 * Arguments map to fields by position, but three are renamed: userId goes to imsUserId,
	 * transaction to imsTransaction and hostname to backupHostname.
	 */
	public BatchLinkRow(String jobname, String stepname, String program, String owner, String userId, String transaction, String ipName,
			String systemId, String selection, String hostname) {
		this.jobname = jobname;
		this.stepname = stepname;
		this.program = program;
		this.owner = owner;
		this.imsUserId = userId;
		this.imsTransaction = transaction;
		this.ipName = ipName;
		this.systemId = systemId;
		this.selection = selection;
		this.backupHostname = hostname;
	}

	public String getJobname() {
		return jobname;
	}

	public void setJobname(String jobname) {
		this.jobname = jobname;
	}

	public String getStepname() {
		return stepname;
	}

	public void setStepname(String stepname) {
		this.stepname = stepname;
	}

	public String getProgram() {
		return program;
	}

	public void setProgram(String program) {
		this.program = program;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getImsUserId() {
		return imsUserId;
	}

	public void setImsUserId(String userId) {
		this.imsUserId = userId;
	}

	public String getImsTransaction() {
		return imsTransaction;
	}

	public void setImsTransaction(String transaction) {
		this.imsTransaction = transaction;
	}

	public String getIpName() {
		return ipName;
	}

	public void setIpName(String ipName) {
		this.ipName = ipName;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getSelection() {
		return selection;
	}

	public void setSelection(String selection) {
		this.selection = selection;
	}

	public String getBackupHostname() {
		return backupHostname;
	}

	public void setBackupHostname(String backupHostname) {
		this.backupHostname = backupHostname;
	}

}
