/*
 * Walks one program instance to info received once in start; the tests then run in name order, so
 * each one builds on the state the previous one left. Test2 and test3 first go back to regular
 * mode and redo upgrade mode and Get info before choosing their file. Test4 has no file of its own
 * and acts on the file chosen in test3.
 */
package SolroLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.InstrumentStandIn;

/**
 * Select firmware file, with the header at 1024, then of an unknown type, then at 0; the last
 * file, a bootloader over the room of its storage area, is then refused by Change firmware.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SelectFirmwareFileTest
{
    @ClassRule
    public static Cable cable = new Cable();

    /**
     * Shared by the ordered tests, which rely on the program state it carries from one to the
     * next.
     */
    private static FwFrameDriver driver;

    @BeforeClass
    public static void start() throws Exception
    {
        cable.plug(new InstrumentStandIn(cable.end));
        driver = new FwFrameDriver(cable.folder());
        driver.walkToInfoReceived(Cable.PORT_NAME);
    }

    @Test
    public void test1HeaderAt1024() throws Exception
    {
        File file = cable.firmware("app.bin", 2, 3, 5, "beta", "New application", 10000, true);
        driver.chooseFile(file);
        driver.awaitFeedback("Firmware file selected - click 'Change firmware' or 'Go to regular mode'");

        assertArrayEquals(new Object[] {"Application FW", "Examplo 3000", "3.5.beta", "New application"}, driver.row("jTableSelectedNewFw", 0));
        byte content[] = Files.readAllBytes(file.toPath());
        // The shown CRC is the byte-array CRC over the whole file with seed 0xFFFF, written in
        // decimal because an int is joined to the string.
        assertEquals("CRC: " + modbusCrc16Calculator.calculateCrc16(content, 0, content.length, 0xFFFF), driver.text("jLabelSelectedNewFwCrc"));
        assertEquals("Size: 10000", driver.text("jLabelSelectedNewFwSize"));
        assertEquals(file.getPath(), driver.text("jLabelUploadFileNameText"));
        String config = new String(Files.readAllBytes(new File(cable.folder(), "SwemaFwToolConfigFile.txt").toPath()));
        // Choosing a file rewrites the config file with one DefaultFolderFw line, holding the
        // canonical path of the folder the file came from.
        assertEquals("\nDefaultFolderFw\t" + cable.folder().getCanonicalPath() + "\n", config);
    }

    @Test
    public void test2UnknownTypeWithStringPointersOutsideTheHeader() throws Exception
    {
        driver.click("jButtonGoToRegularMode");
        driver.awaitFeedback("Gone to regular mode - click 'Stop using port' or 'Go to FW upgrade mode'");
        // The program is already in upgrade mode with info received, so it goes back to regular
        // mode before the next file is chosen.
        driver.fwUpgradeModeAndInfo();

        // An application's header whose type is then changed to 7: with no base address for it,
        // the string pointers fall far outside the header.
        File file = cable.firmware("odd.bin", 2, 1, 0, "x", "Odd", 2000, false);
        byte content[] = Files.readAllBytes(file.toPath());
        // With the header at 0, byte 4 is the low byte of the little-endian type field; setting it
        // to 7 leaves an application header with a type the fixture has no base address for.
        content[4] = 7;
        Files.write(file.toPath(), content);
        driver.chooseFile(file);
        driver.awaitFeedback("Firmware file selected - click 'Change firmware' or 'Go to regular mode'");
        // The unknown type is named as such, and the description comes back empty rather than
        // failing the selection.
        assertArrayEquals(new Object[] {"Unknown FW", "Examplo 3000", "1.0", ""}, driver.row("jTableSelectedNewFw", 0));

        driver.click("jButtonChangeFirmware");
        // Change firmware finds no destination area for that type and stops before any upload.
        driver.awaitFeedback("No destination area selection");
    }

    @Test
    public void test3HeaderAt0() throws Exception
    {
        driver.click("jButtonGoToRegularMode");
        driver.awaitFeedback("Gone to regular mode - click 'Stop using port' or 'Go to FW upgrade mode'");
        driver.fwUpgradeModeAndInfo();

        // A bootloader of 0x9100 bytes with its header at 0; test4 then applies this selection.
        driver.chooseFile(cable.firmware("boot.bin", 1, 2, 0, "", "Big boot", 0x9100, false));
        driver.awaitFeedback("Firmware file selected - click 'Change firmware' or 'Go to regular mode'");

        assertArrayEquals(new Object[] {"Bootloader FW", "Examplo 3000", "2.0", "Big boot"}, driver.row("jTableSelectedNewFw", 0));
        assertEquals("Size: " + 0x9100, driver.text("jLabelSelectedNewFwSize"));
    }

    @Test
    public void test4ChangeFirmwareRefusesBootloaderOverItsRoom() throws Exception
    {
        // Acts on the bootloader chosen in test3, so this test cannot run alone.
        driver.click("jButtonChangeFirmware");
        driver.awaitFeedback("Image too big");
    }
}
