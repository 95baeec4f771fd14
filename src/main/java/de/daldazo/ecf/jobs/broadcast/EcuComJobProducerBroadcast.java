/*
 * Creates broadcast jobs bound to the broadcast logical link and MCD server given at construction.
 * Each create method returns a new job on every call and passes it both stored references, so all
 * jobs from one producer share the same link and server.
 */
package de.daldazo.ecf.jobs.broadcast;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkBroadcast;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class EcuComJobProducerBroadcast {
    private final EcuComDiagLogicalLinkBroadcast logicalLink;
    private final IEcuComMcdServer mcdServer;

    public EcuComJobProducerBroadcast(EcuComDiagLogicalLinkBroadcast parentLogicalLink, IEcuComMcdServer mcdServer){
        this.logicalLink = parentLogicalLink;
        this.mcdServer = mcdServer;
    }

    public TransportmodeOnBroadcast createTransportmodeOnBroadcast() throws EcuComException{
        return new TransportmodeOnBroadcast(logicalLink, mcdServer);
    }

    public TransportmodeOffBroadcast createTransportmodeOffBroadcast() throws EcuComException{
        return new TransportmodeOffBroadcast(logicalLink, mcdServer);
    }

    public ClearDtcBroadcast createClearDtcBroadcast() throws EcuComException{
        // ClearDtcBroadcast queries the server passed here in isVAS6154 to choose its path.
        return new ClearDtcBroadcast(logicalLink, mcdServer);
    }

    public MuteOnBroadcast createMuteOnBroadcast() throws EcuComException{
        return new MuteOnBroadcast(logicalLink, mcdServer);
    }

    public MuteOffBroadcast createMuteOffBroadcast() throws EcuComException{
        return new MuteOffBroadcast(logicalLink, mcdServer);
    }

}
