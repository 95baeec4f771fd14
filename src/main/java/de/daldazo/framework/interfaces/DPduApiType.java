/*
 * Names the D-PDU API family a VciType is bound to.
 */
package de.daldazo.framework.interfaces;

public enum DPduApiType {

    Volkswagen,

    Softing,

    Unknown
}
