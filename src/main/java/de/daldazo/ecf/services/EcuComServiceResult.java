/*
 * Generic mutable holder for a variant name, a status code and results of type T, kept both as a
 * list and as one value, with plain accessors that check nothing.
 */
package de.daldazo.ecf.services;

import java.util.ArrayList;
import java.util.List;

public class EcuComServiceResult< T > {

    private String variantName = "";
    /**
     * Stays -1 until setServcieStatusCode is called.
     */
    private int serviceStatusCode = -1;
    private List< T > serviceResults = new ArrayList< T >();
    private T serviceResult = null;


    public String getVariantName() {
        return variantName;
    }


    public void setVariantName( final String variantName ) {
        this.variantName = variantName;
    }


    public int getServiceStatusCode() {
        return serviceStatusCode;
    }


    public void setServcieStatusCode( final int newServiceStatusCode ) {
        this.serviceStatusCode = newServiceStatusCode;
    }


    public List< T > getServiceResults() {
        return serviceResults;
    }


    public void setServiceResults( final List< T > serviceResults ) {
        // Stores the given list itself, not a copy, and accepts null.
        this.serviceResults = serviceResults;
    }


    public T getServiceResult() {
        return serviceResult;
    }


    public void setServiceResult( final T serviceResult ) {
        this.serviceResult = serviceResult;
    }
}
