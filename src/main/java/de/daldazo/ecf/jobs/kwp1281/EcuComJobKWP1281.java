package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.EcuComJob;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Dies ist die Oberklasse aller ECF Jobs für KWP 1281.
 *
 */
public class EcuComJobKWP1281 extends EcuComJob {

    /**
     * Standard Konstruktor
     *
     * @param parentLogicalLink
     *            parent dieses Jobs
     * @throws EcuComException
     *             im Fehlerfall
     */
    public EcuComJobKWP1281(final EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Liefert den übergeordneten logischen Link als <code>EcuComDiagLogicalLinkKWP1281</code>.
     *
     * @return liefert den jeweiligen parent als <code>EcuComDiagLogicalLinkKWP1281</code>
     *
     */
    public EcuComDiagLogicalLinkKWP1281 getLogicalLink() {
        // The constructor accepts only an EcuComDiagLogicalLinkKWP1281 parent, which is what this
        // cast relies on.
        return (EcuComDiagLogicalLinkKWP1281) getParentLogicalLink();
    }

    /**
     * liefert die ID des entsprechenden Diensts
     *
     * @return Dienst-ID, hier immer 0
     */
    public int getServiceID() {
        // Fixed at 0 for every job in this hierarchy unless a subclass overrides it. The same
        // holds for getResponseID.
        return 0;
    }

    /**
     * liefert die ID des entsprechenden Diensts in der Antwort
     *
     * @return Antwort-ID, hier immer 0
     */
    public int getResponseID() {
        return 0;
    }

}
