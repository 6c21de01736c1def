package SolroLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import stubs.InstrumentStandIn;

/**
 * What reaches the instrument for an image of whole pages, and for one that ends inside chunk 85,
 * the 16-byte tail of a page.
 */
public class UploadAlignmentTest
{
    @ClassRule
    public static Cable cable = new Cable();

    private static InstrumentStandIn instrument;
    private static FwFrameDriver driver;

    @BeforeClass
    public static void start() throws Exception
    {
        instrument = cable.plug(new InstrumentStandIn(cable.end));
        driver = new FwFrameDriver(cable.folder());
    }

    /**
     * Uploads the file and returns what the instrument applied, closing the port after the reboot.
     */
    private static byte[] upload(File file) throws Exception
    {
        // Starts from a closed port each time, which is why the helper ends with Stop using port.
        driver.walkToInfoReceived(Cable.PORT_NAME);
        driver.chooseFile(file);
        driver.awaitFeedback("Firmware file selected - click 'Change firmware' or 'Go to regular mode'");
        driver.click("jButtonChangeFirmware");
        driver.awaitFeedback("Device is rebooting - click 'Stop using port', await reboot, and click 'Refresh COM ports list'");
        // Both images span pages 0 and 1, so the last-page label reads the same for each upload.
        assertEquals("0 - 1", driver.text("jLabelFwUploadLastPageNoText"));
        driver.click("jButtonStopUsingPortForDevice");
        driver.awaitFeedback("Stop using port success - close program or select COM Port and click 'Use port'");
        return instrument.images.get(FirmwareTool.FLASH_AREA_APPLICATION_EXECUTION);
    }

    @Test
    public void wholePagesGoUnpaddedAndEndingInsideChunk85IsPaddedToThePageEnd() throws Exception
    {
        // 8192 bytes is exactly two 4096-byte pages, so the applied image must equal the file with
        // no padding.
        File wholePages = cable.firmware("pages.bin", 2, 1, 0, "", "Two pages", 8192, true);
        assertArrayEquals(Files.readAllBytes(wholePages.toPath()), upload(wholePages));

        // 4096 + 4085 ends 4085 bytes into page 1; with 48-byte chunks, chunk 85 starts at 85 × 48
        // = 4080 and holds the last 16 bytes, so the end falls inside it.
        File inChunk85 = cable.firmware("chunk85.bin", 2, 1, 1, "", "Ends in chunk 85", 4096 + 4085, true);
        byte expected[] = Arrays.copyOf(Files.readAllBytes(inChunk85.toPath()), 8192);
        // The 11 bytes from 8181 to 8191 arrive as 0xFF, so the final chunk is sent whole up to
        // the end of the page.
        Arrays.fill(expected, 4096 + 4085, 8192, (byte) 0xFF);
        assertArrayEquals(expected, upload(inChunk85));
    }
}
