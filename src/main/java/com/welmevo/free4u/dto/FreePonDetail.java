/*
 * Models a Parse object of class FreePonDetail as a bean. Dates, phone details and status live in
 * Java fields that setters write and getters read directly, without going through ParseObject's
 * key-value data. Only the object id is also handed to the superclass. Creation and update
 * timestamps are overridden the same way, so they report what was last set locally.
 */
package com.welmevo.free4u.dto;

import com.parse.ParseObject;

public class FreePonDetail extends ParseObject {

	
	
	
	/**
	 * Copy of the id; getObjectId reads the superclass value instead.
	 */
	String  objectId = null;
	 java.sql.Date downloadedDate = null;				   
	 java.sql.Date endDate = null;						
	 String phoneId = null;           
	 String phoneSo = null;           
	 String phoneSoVersione = null; 
	 java.sql.Date startDate = null;						
	 String statusFlag = null;
	 java.sql.Date usageDate = null;
	 java.sql.Date createdAt=null;
	 java.sql.Date updatedAt=null;
	
	
	  public FreePonDetail() {
	
	    // Binds every instance to the FreePonDetail class name on the Parse server.
	    super("FreePonDetail");
	  }

	public FreePonDetail(ParseObject theFreePonInfo)
	{
		this();
	}


	/**
	 * Returns the id the ParseObject itself keeps, which setObjectId also sets.
	 */
	@Override
	public String getObjectId() {
		return super.getObjectId();
	}


	/**
	 * Keeps the local copy and the ParseObject's own id in step.
	 */
	@Override
	public void setObjectId(String objectId) {
		this.objectId = objectId;
		super.setObjectId(objectId);
	}


	public java.sql.Date getDownloadedDate() {
		return downloadedDate;
	}


	public void setDownloadedDate(java.sql.Date downloadedDate) {
		this.downloadedDate = downloadedDate;
	}


	public java.sql.Date getEndDate() {
		return endDate;
	}


	public void setEndDate(java.sql.Date endDate) {
		this.endDate = endDate;
	}


	public String getPhoneId() {
		return phoneId;
	}


	public void setPhoneId(String phoneId) {
		this.phoneId = phoneId;
	}


	public String getPhoneSo() {
		return phoneSo;
	}


	public void setPhoneSo(String phoneSo) {
		this.phoneSo = phoneSo;
	}


	public String getPhoneSoVersione() {
		return phoneSoVersione;
	}


	public void setPhoneSoVersione(String phoneSoVersione) {
		this.phoneSoVersione = phoneSoVersione;
	}


	public java.sql.Date getStartDate() {
		return startDate;
	}


	public void setStartDate(java.sql.Date startDate) {
		this.startDate = startDate;
	}


	public String getStatusFlag() {
		return statusFlag;
	}


	public void setStatusFlag(String statusFlag) {
		this.statusFlag = statusFlag;
	}


	public java.sql.Date getUsageDate() {
		return usageDate;
	}


	public void setUsageDate(java.sql.Date usageDate) {
		this.usageDate = usageDate;
	}



	/**
	 * Returns the value from setCreatedAt, not the server timestamp; null until set.
	 */
	@Override
	public java.sql.Date getCreatedAt() {
		return createdAt;
	}


	public void setCreatedAt(java.sql.Date createdAt) {
		this.createdAt = createdAt;
	}


	/**
	 * Likewise returns the value from setUpdatedAt, null until set.
	 */
	@Override
	public java.sql.Date getUpdatedAt() {
		return updatedAt;
	}


	public void setUpdatedAt(java.sql.Date updatedAt) {
		this.updatedAt = updatedAt;
	}
	
	
}
