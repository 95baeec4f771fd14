/*
 * Pairs a result text, empty by default, with an integer state, zero by default. The setters store
 * values unchecked.
 */
package de.daldazo.ecf.internal;

public class RdiResult {
	private String resultValue = "";
	private int resultState = 0;

	public int getResultState() {
		return resultState;
	}

	public void setResultState(int resultState) {
		this.resultState = resultState;
	}
	
	public String getResultValue() {
		return resultValue;
	}

	public void setResultValue(String resultValue) {
		this.resultValue = resultValue;
	}

}
