package SolroLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

import stubs.InstrumentStandIn;

public class ChangeFirmwareTest
{
    @Rule
    public Cable cable = new Cable();

    @Test
    public void applicationEndingMidPageIsUploadedCheckedAndApplied() throws Exception
    {
        String app = cable.firmware("old.bin", 2, 3, 4, "rc1", "Application", 9000, true).getPath();
        // The instrument starts out holding old.bin.
        InstrumentStandIn instrument = cable.plug(new InstrumentStandIn(cable.end, "6=" + app));
        FwFrameDriver driver = new FwFrameDriver(cable.folder());
        driver.walkToInfoReceived(Cable.PORT_NAME);
        File file = cable.firmware("new.bin", 2, 3, 5, "beta", "New application", 10000, true);
        driver.chooseFile(file);
        driver.awaitFeedback("Firmware file selected - click 'Change firmware' or 'Go to regular mode'");

        driver.click("jButtonChangeFirmware");
        driver.awaitFeedback("Device is rebooting - click 'Stop using port', await reboot, and click 'Refresh COM ports list'");

        // 10000 bytes end in chunk 37 of page 2: sent as a whole chunk, padded with 0xFF. The
        // instrument applies only an image whose CRC over the bytes it received matched.
        assertEquals("0 - 2", driver.text("jLabelFwUploadLastPageNoText"));
        // 10000 = 2 * 4096 + 37 * 48 + 32. Chunk 37 holds 32 file bytes and 16 bytes of 0xFF, so
        // 10016 bytes arrive.
        byte expected[] = Arrays.copyOf(Files.readAllBytes(file.toPath()), (2 * 4096) + (38 * 48));
        Arrays.fill(expected, 10000, expected.length, (byte) 0xFF);
        assertArrayEquals(expected, instrument.images.get(FirmwareTool.FLASH_AREA_APPLICATION_EXECUTION));

        // After the reboot the port can be closed, and the instrument reached again.
        driver.click("jButtonStopUsingPortForDevice");
        driver.awaitFeedback("Stop using port success - close program or select COM Port and click 'Use port'");
        // The same port name is reached again after the reboot.
        driver.walkToInfoReceived(Cable.PORT_NAME);
        // The version and description now come from new.bin's header.
        assertArrayEquals(new Object[] {"Application FW", "Examplo 3000", "3.5.beta", "New application"}, driver.row("jTableFw", 1));
    }
}
