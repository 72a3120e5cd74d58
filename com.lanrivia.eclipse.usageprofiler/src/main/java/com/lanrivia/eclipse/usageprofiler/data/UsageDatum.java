package com.lanrivia.eclipse.usageprofiler.data;

/**
 * One entry of a usage data store: a type, an ID within that type, a count and two optional notes.
 * Counted events pass a count; recorded values keep theirs in note 1 and start with count 0.
 */
public class UsageDatum {

	private String type;
	private String id;
	private int count;
	private String note1;
	private String note2;

	public UsageDatum() {
	}

	public UsageDatum(String type, String id) {
		this(type, id, 0);
	}

	public UsageDatum(String type, String id, int count) {
		this.type = type;
		this.id = id;
		this.count = count;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getNote1() {
		return note1;
	}

	public void setNote1(String note1) {
		this.note1 = note1;
	}

	public String getNote2() {
		return note2;
	}

	public void setNote2(String note2) {
		this.note2 = note2;
	}

	public UsageDatum copy() {
		UsageDatum datum = new UsageDatum(type, id, count);
		datum.setNote1(note1);
		datum.setNote2(note2);
		return datum;
	}
}
