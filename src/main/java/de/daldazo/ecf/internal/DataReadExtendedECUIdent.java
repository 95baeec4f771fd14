/*
 * Holds extended identification text (component code, factory and test bench numbers, company
 * identifier, production date, modification state) plus an integer response format. Every string
 * starts empty rather than null, some through field initializers and some through the constructor.
 * Readers can therefore compare or concatenate without null checks until a setter stores null.
 */
package de.daldazo.ecf.internal;

public class DataReadExtendedECUIdent {
	private String componentCode = "";
	private String factoryNumber;
	private String testBenchNumber;
	private String companyIdentifier = "";
	private String productionDate = "";
	private String modificationState = "";
	private int responseFormat;

	/**
	 * Completes the defaults that the field declarations leave unset. Without these assignments,
	 * factoryNumber and testBenchNumber would start as null.
	 */
	public DataReadExtendedECUIdent() {
		testBenchNumber = "";
		factoryNumber = "";
		responseFormat = 0;
	}

	public String getComponentCode() {
		return componentCode;
	}

	public void setComponentCode(String componentCode) {
		this.componentCode = componentCode;
	}

	public String getFactoryNumber() {
		return factoryNumber;
	}

	public void setFactoryNumber(String factoryNumber) {
		this.factoryNumber = factoryNumber;
	}

	public String getTestBenchNumber() {
		return testBenchNumber;
	}

	public void setTestBenchNumber(String testBenchNumber) {
		this.testBenchNumber = testBenchNumber;
	}

	public String getCompanyIdentifier() {
		return companyIdentifier;
	}

	public void setCompanyIdentifier(String companyIdentifier) {
		this.companyIdentifier = companyIdentifier;
	}

	public String getProductionDate() {
		return productionDate;
	}

	public void setProductionDate(String productionDate) {
		this.productionDate = productionDate;
	}

	public String getModificationState() {
		return modificationState;
	}

	public void setModificationState(String modificationState) {
		this.modificationState = modificationState;
	}

	public int getResponseFormat() {
		return responseFormat;
	}

	public void setResponseFormat(int responseFormat) {
		this.responseFormat = responseFormat;
	}
	
}
