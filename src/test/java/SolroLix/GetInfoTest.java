package SolroLix;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Rule;
import org.junit.Test;

import stubs.InstrumentStandIn;

public class GetInfoTest
{
    @Rule
    public Cable cable = new Cable();

    @Test
    public void getInfoShowsIdentityAndFirmwareOfEachArea() throws Exception
    {
        // Header at 1024 here and at 0 for the application, so reading both header positions is
        // checked in one run.
        String boot = cable.firmware("boot.bin", 1, 1, 2, "", "Boot", 5000, true).getPath();
        String app = cable.firmware("app.bin", 2, 3, 4, "rc1", "Application", 9000, false).getPath();
        cable.plug(new InstrumentStandIn(cable.end, "0=" + boot, "6=" + app,
                "model=30", "pressure=227", "serial=4242", "part=PN-77", "hw=2.1.B.C", "made=2025-03-09"));
        FwFrameDriver driver = new FwFrameDriver(cable.folder());

        driver.walkToInfoReceived(Cable.PORT_NAME);

        assertArrayEquals(new Object[] {"Examplo 3, 10000 Pa", "PN-77", "4242", "2.1.B.C", "2025-03-09"}, driver.row("jTableHwIdentity", 0));
        // An empty suffix gives a two-part version, while the application's rc1 suffix gives three
        // parts.
        assertArrayEquals(new Object[] {"Bootloader FW", "Examplo 3000", "1.2", "Boot"}, driver.row("jTableFw", 0));
        assertArrayEquals(new Object[] {"Application FW", "Examplo 3000", "3.4.rc1", "Application"}, driver.row("jTableFw", 1));
        // No image was given for the device table, so its row reports a missing image with dashes.
        assertArrayEquals(new Object[] {"Device table", "Image Nonexisting", "-", "-"}, driver.row("jTableFw", 2));
    }
}
