/*
 * Collects, in document order, the DataRecordParameterData objects that the parser adds for one
 * MESSAGE element.
 */
package de.daldazo.ecf.utils.datarecordfileparser;

import java.util.ArrayList;
import java.util.List;

public class DataRecordMessage {

	private List <DataRecordParameterData> parameterDataSets = null;

	public DataRecordMessage() {

		parameterDataSets = new ArrayList <DataRecordParameterData> ();

	}

	public void addParameterData(DataRecordParameterData parameterData) {

		if (parameterDataSets == null)
			parameterDataSets = new ArrayList <DataRecordParameterData> ();

		parameterDataSets.add(parameterData);

	}

	public List <DataRecordParameterData> getParameterDataSets() {
		// Returns the internal list itself, so changes a caller makes affect this message.
		return parameterDataSets;
	}
}
