/*
 * Represents a table request parameter whose child parameters are one row per entry of the table's
 * key parameter. createParameterList looks up the key parameter on the parent request and sets it
 * to each of its text-table elements in turn. For each element it fetches the matching database
 * table row and builds an EcuComDiagRequestParameterTableRow. The key parameter's original value
 * is restored in a finally block, so building the list leaves the request unchanged.
 * getParameterByName searches these children by exact short name.
 */
package de.daldazo.ecf.runtime.odx;

import asam.d.MCDDbParameter;
import asam.d.MCDDbTableParameter;
import asam.d.MCDException;
import asam.d.MCDParameter;
import asam.d.MCDRequestParameter;

import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterTexttable;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagTextTableElement;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Klasse zur Kapselung eines Requestparameters, welcher ein Table (dynamische Struktur
 * wie arrays) ist.
 */
public class EcuComDiagRequestParameterTable extends EcuComDiagRequestParameterComplex {
  
  /** Logger */
  private static final Log LOG = LogFactory.getLog(EcuComDiagRequestParameterTable.class);
  
  
  /**
   * Konstruktor
   *
   * @param parentDiagRequest MCD-Parent des Parameters
   * @param mcdParameterReference MCD-Parameter
   * @throws EcuComException 
   */
  protected EcuComDiagRequestParameterTable(final IEcuComDiagRequest parentDiagRequest, 
      final MCDParameter mcdParameterReference) throws EcuComException {
    
    super(parentDiagRequest, mcdParameterReference);
    // Parametertyp Table
    parameterType = 14;
    
  }


  @Override
  protected List<IEcuComDiagRequestParameter> createParameterList() throws EcuComException {

    // Rows are added in the order of the key parameter's text-table elements, one per element.
    final List<IEcuComDiagRequestParameter> diagParameterList = new ArrayList<IEcuComDiagRequestParameter>();

    final MCDRequestParameter mcdRequestParameter = (MCDRequestParameter) getMcdParameter();
    try {
      // Schluesselparameter der Tabelle
      final MCDDbParameter keyParam = mcdRequestParameter.getDbObject().getDbTableKeyParam();

      // der Schlüsselparameter als Requestparam des Requests
      IEcuComDiagRequest request = (IEcuComDiagRequest) getParentDiagObject();
      // The key parameter is a sibling in the parent request, found by the short name stored in
      // the database, and the cast requires it to be a text-table parameter.
      IEcuComDiagRequestParameter paramIdent = request.getParameterByName(keyParam.getShortName());
      IEcuComDiagRequestParameterTexttable param = (IEcuComDiagRequestParameterTexttable) paramIdent;

      // Sichern
      IEcuComDiagValue backupValue = param.getValue();

      try {
      // Schluesselparameter nacheinander auf jedes TextTable-Element stellen
      for (int i = 0; i < param.getTextTableElements().size(); i++) {

        IEcuComDiagTextTableElement textTableElement = param.getTextTableElements().get(i);
        // The value is fetched again on each pass, so every iteration starts from the key's
        // current value.
        IEcuComDiagValue value = param.getValue();

        String longName = textTableElement.getLongName();
        value.setValue(longName);
        // The key has to be written before the row lookup, because the lookup uses this value's
        // MCD value as its key.
        param.setValue(value);

        // Tabellenzeile zum aktuellen Schluesselwert ermitteln
        MCDDbTableParameter tableParameter = mcdRequestParameter.getDbObject().getDbTable().getDbTableRows()
            .getItemByKey(((EcuComDiagValueReadOnly) value).getMcdValueReference());

        // The row's short name and description come from the database table row, while its long
        // name and text id come from the text-table element.
        String shortName = tableParameter.getShortName();
        String textId = textTableElement.getTextID(); // get the TI of the current TextTableEntry
        String description = tableParameter.getDescription();

        IEcuComDiagRequestParameter diagRequestParameter = new EcuComDiagRequestParameterTableRow(
            getParentRequest(), mcdRequestParameter, shortName, longName, textId, description);

        diagParameterList.add(diagRequestParameter);
      }
      } finally {
      // restore old value
      param.setValue(backupValue);
      }

    } catch (final MCDException ex) {
      LOG.error("Fehler bei Initialisierung des Table Parameter fuer einen MCD-Service/Job: "
          + CommonMcd.mkString(ex));
      // On this path the saved key value has already been restored.
      throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3018);
    }

    return diagParameterList;
  }



  @Override
  public IEcuComDiagRequestParameter getParameterByName(String shortName) throws EcuComException {

    // A null or empty name is rejected with code 1001 before any search.
    boolean validParam = shortName != null && shortName.length() > 0;
    if (!validParam) {
      LOG.error("Argument <shortName> ist ungueltig");
      throw new EcuComArgumentException("Argument <shortName> ist ungueltig.", 1001);
    }

    List<IEcuComDiagRequestParameter> parameters = getParameters();
    // Linear search in list order; if two children share a name, the first one is returned.
    for (IEcuComDiagRequestParameter p : parameters) {

      // The match is exact and case-sensitive, and a miss ends in an exception with code 3020
      // rather than a null return.
      if (p.getShortName().equals(shortName)) {
        return p;
      }
    }
    LOG.error("Parameter fuer einen MCD-Service/Job nicht vorhanden: " + shortName);
    throw EcuComMcdExceptionFactory.createEcuComMcdException(new EcuComException(
        "Parameter fuer einen MCD-Service/Job nicht vorhanden: " + shortName), 3020);

  }


}
