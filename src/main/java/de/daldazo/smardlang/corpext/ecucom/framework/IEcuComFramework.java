/*
 * Declares what a tester can do with the framework: open projects and vehicles, list logical
 * links, read and set com params, detect and select interfaces and PDU APIs, load flash data, and
 * run byte traces and monitors. getEcuComFrameworkState reports the current stage as one of the
 * EcuComFrameworkStates values, 1 to 4, from initialized through project opened and vehicle opened
 * to logically connected. EcuComFrameworkFactory hands out the framework typed as this interface.
 * Many methods declare EcuComException or EcuComMcdException; getLastError and isErrorOccurred
 * expose errors as well.
 */
package de.daldazo.smardlang.corpext.ecucom.framework;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventConfig;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComConnectedInterface;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComInterfaceResource;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterface;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterfaces;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformations;
import de.daldazo.smardlang.corpext.ecucom.framework.monitor.IEcuComLogicalLinkMonitor;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComScheduler;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Schnittstelle des EcuComFrameworks zum Tester.
 */
public interface IEcuComFramework {

    /**
     * @return der aktuelle Zustand, siehe {@link EcuComFrameworkStates}
     */
    int getEcuComFrameworkState();

    /**
     * @return die Namen aller LogicalLinks des geoeffneten Fahrzeugs; bei einem Fehler eine leere Liste
     */
    @Nonnull
    List<String> getLogicalLinkShortNames();

    /**
     * @return der Steuergeraetename aus dem Namen des LogicalLinks
     */
    String getEcuNameFromLogicalLink(String logicalLinkName);

    /**
     * @return die Steuergeraete-Informationen (5-Baud-Tabelle)
     */
    IEcuInformations getEcuInformations();

    /**
     * @return die Konfiguration der Interface-Events
     */
    IEcuComInterfaceEventConfig getInterfaceEventConfig();

    /**
     * Declares no checked exception and reports its outcome as a boolean, as do releaseMCDSystem,
     * resetInterface, setCurrentPduApi and the 5-baud table calls.
     */
    boolean tearDown();

    boolean releaseMCDSystem();

    List<String> getProjectShortNames();

    /**
     * Names the project explicitly and declares no checked exception, unlike the no-argument
     * getProjectVersion below, which declares EcuComException.
     */
    String getProjectVersion(String projectName);

    String getProjectVersion() throws EcuComException;

    void openProject(String myProjectName) throws EcuComException;

    void closeProject() throws EcuComException;

    List<String> getVehicleShortNames();

    void openVehicle(String vehicleInformationName) throws EcuComException;

    void closeVehicle(boolean disconnectInterface) throws EcuComException;

    void closeVehicle() throws EcuComException;

    List<String> getFunctionalLogicalLinkShortNames();

    /**
     * Lists the links of a named vehicle and declares EcuComException, whereas the no-argument
     * getLogicalLinkShortNames above is documented to return an empty list on error.
     */
    List<String> getLogicalLinkShortNames(@Nonnull String vehicleInformationName) throws EcuComException;

    String getEcuComFrameworkVersion();

    String getMcdVersion();

    String getMcdVendorVersion();

    String getMcdVendorName();

    String getMcdVendorProductName();

    <T, ET extends T> IEcuComScheduler<T> createScheduler(@Nonnull ET framework) throws EcuComException;

    IEcuComDiagError getLastError();

    boolean isErrorOccurred();

    List<String> getAdditionalFlashDataFiles(String directoryPath, String variantName);

    /**
     * Takes a directory path and a variant name and declares no checked exception; the load,
     * remove and session calls below work on flash data file names and declare EcuComException.
     */
    void loadNewFlashDataByFilename(String filename) throws EcuComException;

    void removeFlashData() throws EcuComException;

    List<String> getFlashSessionsForFlashData(String flashDataFilename) throws EcuComException;

    /**
     * Marked deprecated, as are getStandardInterfaceNames and getStandardInterface;
     * getStandardInterfaces returns the standard interfaces as one IEcuComStandardInterfaces
     * object.
     */
    @Deprecated List<String> getInterfaceNames() throws EcuComException;

    void lockServer() throws EcuComException;

    void unlockServer() throws EcuComException;

    String getProjectPath() throws EcuComException;

    void setProjectPath(String projectPath) throws EcuComException;

    IEcuComLogicalLinkMonitor createLogicalLinkMonitor(String busName) throws EcuComException;

    IEcuComLogicalLinkMonitor createLogicalLinkMonitor(IEcuComInterfaceResource iEcuComInterfaceResource) throws EcuComException;

    /**
     * All four byte-trace calls are keyed by the same bus name; only openByteTrace also takes the
     * file name.
     */
    void openByteTrace(String busName, String filename) throws EcuComException;

    void startByteTrace(String busName) throws EcuComException;

    void stopByteTrace(String busName) throws EcuComException;

    void closeByteTrace(String busName) throws EcuComException;

    boolean resetInterface();

    void setExtendedSessionAutoHandling(boolean extendedSessionAutoHandling);

    boolean isExtendedSessionAutoHandling();

    void setCheckBattery(boolean checkBattery);

    boolean getCheckBattery();

    /**
     * Com params are addressed by logical link name and com param name, with values as strings;
     * setComParams and the Map getters carry several parameters at once.
     */
    void setComParam(String logicalLinkName, String comParamName, String comParamValue);

    void resetComParam(String logicalLinkName, String comParamName);

    void resetComParams(String logicalLinkName);

    void resetAllComParams();

    IEcuComStandardInterfaces getStandardInterfaces();

    void detectInterfaces() throws EcuComMcdException;

    /**
     * Takes five strings, the last as an array, and declares EcuComException, while the
     * no-argument form declares EcuComMcdException.
     */
    void detectInterfaces(String psm, String psv, String cm, String vdt, String[] da) throws EcuComException;

    @Deprecated String[] getStandardInterfaceNames();

    @Deprecated IEcuComStandardInterface getStandardInterface(String interfaceName);

    List<String> getAvailablePduApis();

    String getCurrentPduApi();

    boolean setCurrentPduApi(String pduApiShortName);

    IEcuComConnectedInterface getConnectedInterface() throws EcuComException;

    IEcuComStandardInterface getConnectedStandardInterface() throws EcuComException;

    boolean isLogicalLinkFunctional(String llname) throws EcuComMcdException;

    boolean isLogicalLinkFunctional(String llname, String vehicleInformationName) throws EcuComMcdException;

    List<String> getServiceNamesForLogicalLink(String logicalLinkName) throws EcuComMcdException;

    boolean isUdsGatewayTransportModusServiceAvailable() throws EcuComMcdException;

    IEcuInformation getEcuInformation(String logicalLinkName) throws EcuComException;

    /**
     * Three read views exist per com param (Default, plain and Config), each as a single-name form
     * and as a Map form for the whole link; only getComParamsConfig declares EcuComException.
     */
    String getComParamDefault(String logicalLinkName, String comParamName);

    Map<String, String> getComParamsDefault(String logicalLinkName);

    String getComParam(String logicalLinkName, String comParamName);

    Map<String, String> getComParams(String logicalLinkName);

    String getComParamConfig(String logicalLinkName, String comParamName);

    Map<String, String> getComParamsConfig(String logicalLinkName) throws EcuComException;

    void setComParams(String logicalLinkName, Map<String, String> comParams);

    /**
     * The 5-baud table calls fit together by type: create5BaudTableEntry returns an
     * IEcuInformation, and set5BaudTables takes a list of them.
     */
    boolean reset5BaudTables();

    boolean set5BaudTables(List<IEcuInformation> ecuInformationList);

    IEcuInformation create5BaudTableEntry(int fiveBaudAddress, String groupFilename, String textid, String shortName, String longName, boolean useSgbdParams, boolean useBaseVariant);

    IEcuComInterfaceEventListener getEcuComInterfaceEventListener();

    void setInterfaceEventListener(IEcuComInterfaceEventListener listener);

    /**
     * Both the argument and the result are boxed Boolean, so unboxing a null result would throw
     * NullPointerException.
     */
    Boolean setCommonTesterPresentHandlerActive(Boolean active);

    Boolean isCommonTesterPresentHandlerActive();
}
