package de.daldazo.framework.interfaces;

/**
 * Capabilities a VciType may declare. Each type holds a fixed set, and UnsupportedVci declares
 * none.
 */
public enum VciFeature {

    BatteryRecognition,
    IgnitionRecognition,
    SerialNumber,

    /**
     * The VCI is directly bound to a vehicle and its VIN.
     */
    VIN,

    /**
     * This VCI is connected via another VCI just like the OBD connection does.
     */
    GatewayVci,

    /**
     * Device connected to a DoIP Vehicle.
     */
    WithGateway,

    /**
     * Feature to represent the fact if the VCI is currently connected.
     */
    Connectable;
}
