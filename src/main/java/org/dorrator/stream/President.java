/*
 * Carries one president's name, first and last day in office, summary and thumbnail image bytes as
 * a serializable bean; each setter stores the reference it is given, so a Date or byte array
 * passed in stays shared with whoever passed it.
 */
package org.dorrator.stream;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the PRESIDENT table, as the servlets build it and the template shows it.
 * 
 */
public class President implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private Date officeStart;
	private Date officeEnd;
	private String summary;
	private byte[] thumbnail;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getOfficeStart() {
		return officeStart;
	}

	public void setOfficeStart(Date officeStart) {
		this.officeStart = officeStart;
	}

	public Date getOfficeEnd() {
		return officeEnd;
	}

	public void setOfficeEnd(Date officeEnd) {
		this.officeEnd = officeEnd;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}
}
