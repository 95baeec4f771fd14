/*
 * A row that pairs a current part number and software version or data container with the part
 * number and data container to use after an update, plus a free-text comment. Values are set only
 * through a constructor, since there are no setters.
 */
package de.daldazo.ecf.internal;

/**
  * A single entry of the software team table.
  */
public class SttEntry {

	private String currentPartNumber;
	private String currentSwVersionOrDatacontainer;
	private String partNumberAfterUpdate;
	private String updateDatacontainer;
	private String comment;

	/**
	 * Leaves every field null, and with no setters such an entry stays empty, so every getter
	 * returns null.
	 */
	public SttEntry() {
		this.currentPartNumber = null;
		this.currentSwVersionOrDatacontainer = null;
		this.partNumberAfterUpdate = null;
		this.updateDatacontainer = null;
		this.comment = null;
	}

	/**
	 * Stores the arguments exactly as given, with no null checks or trimming.
	 */
	public SttEntry(String currentPartNumber, String currentSwVersionOrDatacontainer, String partNumberAfterUpdate, String updateDatacontainer, String comment) {
		this.currentPartNumber = currentPartNumber;
		this.currentSwVersionOrDatacontainer = currentSwVersionOrDatacontainer;
		this.partNumberAfterUpdate = partNumberAfterUpdate;
		this.updateDatacontainer = updateDatacontainer;
		this.comment = comment;
	}

	public String getComment() {
		return this.comment;
	}

	public String getCurrentPartNumber() {
		return this.currentPartNumber;
	}

	public String getCurrentSwVersionOrDatacontainer() {
		return this.currentSwVersionOrDatacontainer;
	}

	public String getPartNumberAfterUpdate() {
		return this.partNumberAfterUpdate;
	}

	public String getUpdateDatacontainer() {
		return this.updateDatacontainer;
	}
}
