package de.daldazo.framework.events;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventConfig.InterfaceEventMode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Eine Instanz dieser Klasse bietet alle <b>benötigten</b> Informationen um von dem InterfaceEvent
 * auslösenden Thread zu wissen wann der Check der Schnittstelle durchzuführen ist.
 *
 */
public class InterfaceEventConfig
{

    private static final Log LOG = LogFactory.getLog(InterfaceEventConfig.class);

    /**
     * Fields are volatile so the thread checking the interface sees settings changed from another
     * thread without locking.
     */
    private volatile boolean logConnectionTypeAndQuality = true;

    // Der aktuelle Modus
    private volatile InterfaceEventMode mode = InterfaceEventMode.OnDemand;
    // Die aktuelle Zykluszeit wobei 0 bedeutet, dass der Test im Dispatcher durchgeführt
    // wird und < 0 bedeutet, dass keine zyklischen Prüfungen stattfinden.
    protected volatile long period = 0;
    // Wann wurde der letzte Check der Schnittstelle durchgeführt
    private volatile long checkTime = 0;

    public InterfaceEventConfig()
    {
        // The default is timed mode with 3000 ms; this replaces the OnDemand mode and period 0
        // from the field initializers.
        setStateCheckCycleTime(3000);
    }


    /**
     * Liefert ob <code>true</code>, wenn Verbindungstyp und Verbindungsqualität der VCI gelogged werden.
     *
     * @return <code>boolean</code>
     */
    public final boolean shouldLogConnectionTypeAndQuality()
    {
        return logConnectionTypeAndQuality;
    }


    /**
     * Setzt je nach Wert des Flags, ob die Momentanen Werte für Verbindungstyp und Verbindungsqualität
     * geloggt werden sollen oder nicht
     *
     * @param logConnectionTypeAndQuality <code>boolean</code>
     */
    public final void setLogConnectionTypeAndQuality(final boolean logConnectionTypeAndQuality)
    {
        this.logConnectionTypeAndQuality = logConnectionTypeAndQuality;
    }


    /**
     * Setzt den Modus und die Zyklus Wartezeit
     *
     * @param period - Die Wartezeit des Zyklus. Wenn keine regelmäßige Prüfung gewünscht wird,
     *               dann ist dieser Parameter auf einen negativen Wert zu setzen.
     * @return - Der aktuell eingestellte {@code InterfaceEventMode}.
     */
    public final InterfaceEventMode setStateCheckCycleTime(final int period)
    {
        if (period < 0)
        {
            mode = InterfaceEventMode.OnDemand;
            // Every negative input is stored as -1, the value getStateCheckCycleTime documents for
            // checks done by the user.
            this.period = -1;
            LOG.info("Zyklischer InterfaceCheck deaktiviert");
        }
        else if (period == 0)
        {
            mode = InterfaceEventMode.Dispatcher;
            this.period = 0;
            LOG.info("InterfaceCheck im Dispatcher konfiguriert");
        }
        else
        {
            mode = InterfaceEventMode.Timed;
            this.period = period;
            LOG.info("Zeitgesteuerter InterfaceCheck konfiguriert" + ": " + this.period + "ms");
        }
        return mode;
    }


    /**
     * Liefert die in Millisekunden angegebene Wartezeit für die zyklische Prüfung. Wenn der Rückgabewert
     * <code>-1</code> ist, dann wird die Interface Prüfung vom Benutzer durchgeführt. Wenn der Wert
     * <code>0</code> ist, findet die Prüfung der Schnittstelle im Dispatcher statt.
     *
     * @return - Die Wartezeit des Zyklus oder die Information, daß der Benutzer diese übernehmen
     * wird.
     */
    public final int getStateCheckCycleTime()
    {
        // setStateCheckCycleTime only stores int values, so the cast loses nothing for values set
        // there.
        return (int) period;
    }


    /**
     * Liefert den aktuell eingestellten {@code InterfaceEventMode}.
     *
     * @return - Der aktuell eingestellte {@code InterfaceEventMode}.
     * @see InterfaceEventMode
     */
    public final InterfaceEventMode getInterfaceEventMode()
    {
        return mode;
    }


    /**
     * Prüft ob der interne Modus dem als parameter übergebenen enspricht.
     *
     * @return <code>true</code> wenn der Modus übereinstimmt.
     */
    public final boolean isInMode(final InterfaceEventMode checkMode)
    {
        return mode == checkMode;
    }


    /**
     * Führt praktisch <code>lastCheckTime + period - now()</code> durch und liefert diesen Wert zurück.
     *
     * @return Wie lange noch gewartet werden muss. Wenn der Wert <code>0</code> oder negativ ist, dann
     * muss sofort ein Check durchgeführt werden.
     */
    final long calculateWaitTime()
    {
        // Example: last check at 10000, period 3000, now 12500 gives 500 ms left. Until
        // setLastCheckTime is first called, checkTime is 0, so the result is far negative and a
        // check is due at once.
        return checkTime + period - System.currentTimeMillis();
    }
// ---------------------------------------------------------------------------


    /**
     * Setzt die neue Check Zeit
     *
     * @param lastInterfaceTestTime - Zeitpunkt der letzten Prüfung
     */
    final void setLastCheckTime(final long lastInterfaceTestTime)
    {
        // Expects a System.currentTimeMillis() value, because calculateWaitTime subtracts the
        // current time from that clock.
        checkTime = lastInterfaceTestTime;
    }
}
