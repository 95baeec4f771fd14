/*
 * Immutable value holding one network participant of an interface as five strings. The private
 * constructor forces creation through of, which takes all five values, or ofNonDoIP, which sets
 * every value except the IP to an empty string. The getters return the stored strings unchanged.
 */
package de.daldazo.smardlang.corpext.ecucom.framework.interfaces;

import javax.annotation.Nonnull;

/**
 * Ein Netzteilnehmer einer Schnittstelle: Logical Address, IP-Adresse, EID, VIN und GroupID.
 * Unveraenderlich.
 */
public final class PVendorData {

    @Nonnull
    private final String logicalAddress;
    @Nonnull
    private final String ip;
    @Nonnull
    private final String eid;
    @Nonnull
    private final String vin;
    @Nonnull
    private final String groupId;

    private PVendorData(@Nonnull final String logicalAddress, @Nonnull final String ip, @Nonnull final String eid,
                        @Nonnull final String vin, @Nonnull final String groupId) {
        this.logicalAddress = logicalAddress;
        this.ip = ip;
        this.eid = eid;
        this.vin = vin;
        this.groupId = groupId;
    }

    /**
     * Netzteilnehmer einer DoIP-Schnittstelle.
     */
    @Nonnull
    public static PVendorData of(@Nonnull final String logicalAddress, @Nonnull final String ip, @Nonnull final String eid,
                                 @Nonnull final String vin, @Nonnull final String groupId) {
        // All five arguments are Strings passed in order, so swapping two of them still compiles
        // and goes unnoticed.
        return new PVendorData(logicalAddress, ip, eid, vin, groupId);
    }

    /**
     * Netzteilnehmer einer Schnittstelle ohne DoIP: nur die IP-Adresse, die uebrigen Werte sind leer.
     */
    @Nonnull
    public static PVendorData ofNonDoIP(@Nonnull final String ip) {
        // For example, ofNonDoIP(ip) makes getIp return ip, while getLogicalAddress, getEid,
        // getVin and getGroupId each return an empty string.
        return new PVendorData("", ip, "", "", "");
    }

    @Nonnull
    public String getLogicalAddress() {
        return logicalAddress;
    }

    @Nonnull
    public String getIp() {
        return ip;
    }

    @Nonnull
    public String getEid() {
        return eid;
    }

    @Nonnull
    public String getVin() {
        return vin;
    }

    @Nonnull
    public String getGroupId() {
        return groupId;
    }
}
