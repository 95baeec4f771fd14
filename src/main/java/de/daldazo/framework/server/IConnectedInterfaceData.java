/*
 * Describes state for which VCI is currently connected and which was last connected. Each is held
 * as an IConnectedVCI that pairs a VCI with an optional gateway VCI. IVCIData carries one VCI's
 * long name, serial number, DoIP flag and VIN, with has-checks for the optional ones. Both nested
 * types provide NONE forms for the disconnected state; these print "<nicht verbunden>" and are
 * equal only to themselves.
 */
package de.daldazo.framework.server;

public interface IConnectedInterfaceData {

    void resetLastConnected ();

    IConnectedVCI lastConnected ();

    boolean hasLastConnected ();

    void clearCurrentlyConnected ();

    void setCurrentlyConnected (IVCIData connectedMcdVCI);

    /**
     * The two-argument form also records a gateway VCI alongside the main one.
     */
    void setCurrentlyConnected (IVCIData connectedMcdVCI, IVCIData connectedMcdVCIGateway);

    IConnectedVCI currentlyConnected ();

    boolean hasCurrent ();

    interface IVCIData {
        String longName ();

        String serialNumber ();

        boolean hasSerialNumber ();

        boolean isDoIP ();

        String vin ();

        boolean hasVIN ();

        @Override int hashCode ();

        @Override boolean equals (Object o);

        /**
         * Shared sentinel: empty strings, false from every check, hash 31 and identity equality,
         * so it equals no IVCIData instance but itself.
         */
        IVCIData NONE = new IVCIData() {
            public String toString () {
                return "<nicht verbunden>";
                }

            @Override public int hashCode () {
                return 31;
                }

            @Override public boolean equals (Object obj) {
                return this == obj;
                }

            @Override public String longName () {
                return "";
                }

            @Override public String serialNumber () {
                return "";
                }

            @Override public boolean hasSerialNumber () {
                return false;
                }

            @Override public boolean isDoIP () {
                return false;
                }

            @Override public String vin () {
                return "";
                }

            @Override public boolean hasVIN () {
                return false;
                }
            };
        }

    interface IConnectedVCI {
        IVCIData vci ();

        boolean hasVCI ();

        IVCIData vciGateway ();

        boolean hasVCIGateway ();

        IConnectedVCI copyWithVCI (IVCIData connectedMcdVCI);

        IConnectedVCI copyWithVCIGateway (IVCIData connectedMcdVCIGateway);

        @Override int hashCode ();

        @Override boolean equals (Object o);

        /**
         * Abstract base for a disconnected IConnectedVCI: both VCIs report IVCIData.NONE and both
         * has-checks return false, while copyWithVCI and copyWithVCIGateway stay abstract for the
         * subclass to supply.
         */
        abstract class NONE implements IConnectedVCI {
            @Override public String toString () {
                return "<nicht verbunden>";
                }

            @Override public int hashCode () {
                return 31;
                }

            @Override public boolean equals (Object obj) {
                return this == obj;
                }

            @Override public IVCIData vci () {
                return IVCIData.NONE;
                }

            @Override public boolean hasVCI () {
                return false;
                }

            @Override public IVCIData vciGateway () {
                return IVCIData.NONE;
                }

            @Override public boolean hasVCIGateway () {
                return false;
                }
            }
        }
}
