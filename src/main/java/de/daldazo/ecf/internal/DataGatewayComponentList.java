/*
 * Mutable holder of eight int values: two addresses, a bus system, a protocol, nominal and extra
 * component counts, and a status value with its index. All start at zero and are set and read one
 * at a time; nothing here relates one field to another or limits its range.
 */
package de.daldazo.ecf.internal;

public class DataGatewayComponentList {

    private int kl5BaudAddress = 0;

    private int tpDestinAddress = 0;

    private int busSystem = 0;

    private int commProtocol = 0;

    /**
     * Nominal and extra counts are stored separately; no total is computed here.
     */
    private int nominalComponents = 0;

    private int extraComponents = 0;

    /**
     * statusInfoValue and statusInfoIndex are set independently; no check ties the index to the
     * value.
     */
    private int statusInfoValue = 0;

    private int statusInfoIndex = 0;

    // =================================================================================================================================

    public int getBusSystem()
    {
        return busSystem;
    }

    public void setBusSystem( int busSystem )
    {
        this.busSystem = busSystem;
    }

    public int getExtraComponents()
    {
        return extraComponents;
    }

    public void setExtraComponents( int extraComponents )
    {
        this.extraComponents = extraComponents;
    }

    public int getKl5BaudAddress()
    {
        return kl5BaudAddress;
    }

    public void setKl5BaudAddress( int kl5BaudAddress )
    {
        this.kl5BaudAddress = kl5BaudAddress;
    }

    public int getNominalComponents()
    {
        return nominalComponents;
    }

    public void setNominalComponents( int nominalComponents )
    {
        this.nominalComponents = nominalComponents;
    }

    public int getStatusInfoIndex()
    {
        return statusInfoIndex;
    }

    public void setStatusInfoIndex( int statusInfoIndex )
    {
        this.statusInfoIndex = statusInfoIndex;
    }

    public int getStatusInfoValue()
    {
        return statusInfoValue;
    }

    public void setStatusInfoValue( int statusInfoValue )
    {
        this.statusInfoValue = statusInfoValue;
    }

    public int getTpDestinAddress()
    {
        return tpDestinAddress;
    }

    public void setTpDestinAddress( int tpDestinAddress )
    {
        this.tpDestinAddress = tpDestinAddress;
    }

    public int getCommProtocol()
    {
        return commProtocol;
    }

    /**
     * Accepts any int, negative ones included; no range is enforced for this or any other field.
     */
    public void setCommProtocol( int comProtocol )
    {
        this.commProtocol = comProtocol;
    }

}
