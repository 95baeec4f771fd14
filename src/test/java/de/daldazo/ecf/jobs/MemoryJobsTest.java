/*
 * Exercises KWP1281 and KWP2000 memory read and write jobs and the Ioctl job of each protocol,
 * checking status codes and returned bytes or values. Unlike the measurement tests, each test
 * opens its own framework on memory.ini and closes it in a finally block, so a failing assertion
 * still releases it. Each test drives several jobs inside one JobTestSupport.run lambda and joins
 * their results into a single " | "-separated string, so the order of fields in that string must
 * match the expected text.
 */
package de.daldazo.ecf.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadEEPROM;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadEEPROMSerial;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadRAM;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadROM;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IWriteEEPROM;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IWriteEEPROMSerial;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMemory;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteMemory;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteMemoryBlock;

import org.junit.jupiter.api.Test;

/**
 * Memory jobs (KWP1281 RAM/ROM/EEPROM, KWP2000 memory, Ioctl) against the ECUs of
 * vehicles/memory.ini.
 */
class MemoryJobsTest {

    /**
     * AIRBAG takes the KWP1281 jobs below and ENGINE the KWP2000 jobs; the job interface cast in
     * each lambda must match the protocol of its link.
     */
    private static final String AIRBAG = "LL_AirbaKWP1281KLINE";

    private static final String ENGINE = "LL_EnginContrModul1KWP2000CAN20";

    /**
     * Prints "null" instead of throwing when a job left no data, so a missing read shows up as a
     * mismatch in the expected string rather than as a NullPointerException; bytes come out as two
     * uppercase hex digits each, so {0x11, 0x0A} gives "110A".
     */
    private static String hex(final byte[] data) {
        return data == null ? "null" : FrameworkUtils.byteArrayToHexString(data);
    }

    @Test
    void kwp1281MemoryJobsAndIoctl() throws Exception {
        final EcuComFramework f = JobTestSupport.open("memory.ini", "Demo", "Car");
        try {
            final String r = JobTestSupport.run(f, AIRBAG, ctx -> {
                final IReadRAM ram = (IReadRAM) ctx.createEcuComJob("ReadRAM");
                // RAM takes an address, a byte count and a control string; "WertLesen" is
                // accepted, while "Lesen" in memoryJobErrorPaths ends in 13. RAM's address 0x1234
                // fits in 16 bits, while ROM's 0x012345 needs 24.
                ram.executeSync(0x1234, 2, "WertLesen");
                final IReadROM rom = (IReadROM) ctx.createEcuComJob("ReadROM");
                rom.executeSync(0x012345, 2);
                final IReadEEPROM eeprom = (IReadEEPROM) ctx.createEcuComJob("ReadEEPROM");
                eeprom.executeSync(0x40, 2);
                final IReadEEPROMSerial serial = (IReadEEPROMSerial) ctx.createEcuComJob("ReadEEPROMSerial");
                serial.executeSync(0x50, 3);
                final IWriteEEPROM write = (IWriteEEPROM) ctx.createEcuComJob("WriteEEPROM");
                // Both EEPROM writes get the same address and byte, and their results are read
                // back through getNewAddress and getNewValue. Integer.toHexString prints lowercase
                // with no padding, hence "60=5a" next to the uppercase output of hex().
                write.executeSync(0x60, (byte) 0x5A);
                final IWriteEEPROMSerial writeSerial = (IWriteEEPROMSerial) ctx.createEcuComJob("WriteEEPROMSerial");
                writeSerial.executeSync(0x60, (byte) 0x5A);
                final de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IIoctl ioctl =
                        (de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IIoctl) ctx.createEcuComJob("Ioctl");
                // The second argument is an Integer here; memoryJobErrorPaths passes the String
                // "41" with the same mode 2 and gets 6.
                ioctl.executeSync(2, 41);
                // Fields follow the order in which the jobs were created, each job giving its
                // status and then its data, and the expected string mirrors that order.
                return ram.getJobStatusCode() + " " + hex(ram.getData()) + " | " + rom.getJobStatusCode() + " " + hex(rom.getData())
                       + " | " + eeprom.getJobStatusCode() + " " + hex(eeprom.getData()) + " | " + serial.getJobStatusCode() + " "
                       + hex(serial.getData()) + " | " + write.getJobStatusCode() + " " + Integer.toHexString(write.getNewAddress())
                       + "=" + Integer.toHexString(write.getNewValue()) + " | " + writeSerial.getJobStatusCode() + " "
                       + Integer.toHexString(writeSerial.getNewAddress()) + "=" + Integer.toHexString(writeSerial.getNewValue())
                       + " | " + ioctl.getJobStatusCode() + " " + ioctl.getResult();
            });
            assertEquals("0 110A | 0 330A | 0 550A | 0 778899 | 0 60=5a | 0 60=5a | 0 42", r);
        } finally {
            JobTestSupport.close(f);
        }
    }

    @Test
    void kwp2000MemoryJobsAndIoctl() throws Exception {
        final EcuComFramework f = JobTestSupport.open("memory.ini", "Demo", "Car");
        try {
            final String r = JobTestSupport.run(f, ENGINE, ctx -> {
                final IReadMemory read = (IReadMemory) ctx.createEcuComJob("ReadMemory");
                // A cell count of 3 yields the three bytes A1A2A3 through getTransferedData; the
                // first argument is 3 in every ReadMemory call in this class.
                read.executeSync(3, 0x012345, 3);
                final IWriteMemory write = (IWriteMemory) ctx.createEcuComJob("WriteMemory");
                write.executeSync(2, 0x1234, (byte) 0x5A);
                final IWriteMemoryBlock block = (IWriteMemoryBlock) ctx.createEcuComJob("WriteMemoryBlock");
                // The data is a hex string: "AABB" has an even length and succeeds, while the odd
                // "AAB" in memoryJobErrorPaths ends in 7.
                block.executeSync(0x2000, "AABB");
                final de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IIoctl ioctl =
                        (de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IIoctl) ctx.createEcuComJob("Ioctl");
                // Mode 1 with a null argument succeeds and returns a string result; on the KWP1281
                // Ioctl, mode 3 with null ends in 5.
                ioctl.executeSync(1, null);
                return read.getJobStatusCode() + " " + hex(read.getTransferedData()) + " | " + write.getJobStatusCode() + " | "
                       + block.getJobStatusCode() + " | " + ioctl.getJobStatusCode() + " " + ioctl.getResult();
            });
            assertEquals("0 A1A2A3 | 0 | 0 | 0 Hello, world!", r);
        } finally {
            JobTestSupport.close(f);
        }
    }

    @Test
    void writeEepromSerialWithAnEchoTooShortToHoldTheValueEndsInItsStatusCode() throws Exception {
        final EcuComFramework f = JobTestSupport.open("memory.ini", "Demo", "Car");
        try {
            final String r = JobTestSupport.run(f, AIRBAG, ctx -> {
                final IWriteEEPROMSerial write = (IWriteEEPROMSerial) ctx.createEcuComJob("WriteEEPROMSerial");
                // Address 0x70 draws an answer too short to hold the value, so the job ends in
                // 8212 (0x2014) and getNewAddress stays 0, unlike the write at 0x60 above;
                // WriteEEPROM at the same address in memoryJobErrorPaths ends in 8193 instead.
                write.executeSync(0x70, (byte) 0x5A);
                return write.getJobStatusCode() + " " + write.getNewAddress();
            });
            assertEquals("8212 0", r);
        } finally {
            JobTestSupport.close(f);
        }
    }

    /** Wrong arguments, a NAK block and a negative response end in the jobs' own status codes. */
    @Test
    void memoryJobErrorPaths() throws Exception {
        final EcuComFramework f = JobTestSupport.open("memory.ini", "Demo", "Car");
        try {
            final String r1281 = JobTestSupport.run(f, AIRBAG, ctx -> {
                final IReadRAM ram = (IReadRAM) ctx.createEcuComJob("ReadRAM");
                ram.executeSync(0x1234, 2, "Lesen");
                // Each status is stored before the job runs again, because the next executeSync
                // replaces it; for ram and ioctl, only the last run is read at the end.
                final int badControl = ram.getJobStatusCode();
                // 0x1000000 is 2^24, one above the largest 24-bit address 0xFFFFFF, which is why
                // this run ends in 11.
                ram.executeSync(0x1000000, 2, "WertLesen");
                final IWriteEEPROM write = (IWriteEEPROM) ctx.createEcuComJob("WriteEEPROM");
                write.executeSync(0x70, (byte) 0x5A);
                final de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IIoctl ioctl =
                        (de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IIoctl) ctx.createEcuComJob("Ioctl");
                // Same mode 2 as the successful call in kwp1281MemoryJobsAndIoctl, but the object
                // is a String rather than an Integer, which gives 6.
                ioctl.executeSync(2, "41");
                final int illegalObject = ioctl.getJobStatusCode();
                ioctl.executeSync(3, null);
                return badControl + " " + ram.getJobStatusCode() + " " + write.getJobStatusCode() + " " + illegalObject + " "
                       + ioctl.getJobStatusCode();
            });
            final String r2000 = JobTestSupport.run(f, ENGINE, ctx -> {
                final IReadMemory read = (IReadMemory) ctx.createEcuComJob("ReadMemory");
                read.executeSync(3, 0x1000000, 3);
                final int badAddress = read.getJobStatusCode();
                // 1001 cells ends in 7 while 3 cells succeed; the test shows only that 1001 is
                // refused, not where the limit lies.
                read.executeSync(3, 0x012345, 1001);
                final int tooManyCells = read.getJobStatusCode();
                // Address 0x000100 is within range and reaches the ECU, whose refusal gives 4113,
                // that is 0x1011, the code for the 7F 35 11 answer named below.
                read.executeSync(3, 0x000100, 3);
                final IWriteMemoryBlock block = (IWriteMemoryBlock) ctx.createEcuComJob("WriteMemoryBlock");
                block.executeSync(0x2000, "AAB");
                return badAddress + " " + tooManyCells + " " + read.getJobStatusCode() + " " + block.getJobStatusCode();
            });
            // 13 unknown control, 11 address beyond 24 bits, 0x2001 NAK, 6 wrong object, 5 unknown mode;
            // 6 address, 7 cell count, 0x1011 upload rejected (7F 35 11), 7 odd hex string
            assertEquals("13 11 8193 6 5 | 6 7 4113 7", r1281 + " | " + r2000);
        } finally {
            JobTestSupport.close(f);
        }
    }
}
