package de.daldazo.ecf.services.uds;

import asam.d.MCDDiagService;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.services.EcuComMcdService;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Implementierung eines McdService fuer UDS. Abgeleitet von EcuComMcdService.
 */
public class EcuComMcdServiceUDS extends EcuComMcdService
{
   /**
    * Konstruktor fuer die Erzeugung eines Services.
    * 
    * @param parentLogicalLink - logisches Objekt, dem dieser Auftrag zugeordnet ist. Er muss einen logischen Link
    *           kapseln, der fuer UDS gedacht ist.
    * @throws EcuComException wenn es Probleme gibt
    */
   public EcuComMcdServiceUDS(EcuComDiagLogicalLinkUDS parentLogicalLink) throws EcuComException
   {
      // The parameter type limits this constructor to UDS links. The link is passed to
      // EcuComMcdService as given.
      super(parentLogicalLink);
   }

   /**
    * Konstruktor fuer die Erzeugung eines Services mit einer MCDService-Referenz.
    * 
    * @param parentLogicalLink - logisches Objekt, dem dieser Auftrag zugeordnet ist. Er muss einen logischen Link
    *           kapseln, der fuer UDS gedacht ist.
    * @param mcdDiagServiceReference - MCDService-Referenz; wird nicht ausgewertet.
    * @throws EcuComException wenn es Probleme gibt
    */
   public EcuComMcdServiceUDS(EcuComDiagLogicalLinkUDS parentLogicalLink,
         MCDDiagService mcdDiagServiceReference) throws EcuComException
   {
      // Builds the same state as the one-argument constructor, because only parentLogicalLink
      // reaches the superclass.
      super(parentLogicalLink);
   }
}
