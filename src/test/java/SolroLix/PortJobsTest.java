package SolroLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.InstrumentStandIn;

/**
 * Use port, Go to FW upgrade mode, Go to regular mode and Stop using port, in that order, with
 * the instrument's stand-in on the cable; then Refresh while the open port has moved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortJobsTest
{
    @ClassRule
    public static Cable cable = new Cable();

    private static FwFrameDriver driver;

    @BeforeClass
    public static void start() throws Exception
    {
        cable.plug(new InstrumentStandIn(cable.end));
        driver = new FwFrameDriver(cable.folder());
    }

    /**
     * An open port drops out of the list and returns once it is closed, so this shows whether the
     * program is holding the cable.
     */
    private static boolean listed() throws Exception
    {
        return driver.ports().contains(Cable.PORT_NAME + " Pseudo-Terminal Device");
    }

    @Test
    public void test1UsePort() throws Exception
    {
        // No port is selected yet, so Use port is rejected with the wrong-sequence feedback before
        // the proper attempt.
        driver.click("jButtonUsePortForDevice");
        driver.awaitFeedback("Wrong button sequence - select COM port and click 'Use port'");

        driver.usePort(Cable.PORT_NAME);
        assertEquals("Using port " + Cable.PORT_NAME + " Pseudo-Terminal Device", driver.text("jLabelPortUseState"));
        assertFalse(listed());
    }

    @Test
    public void test2GoToFwUpgradeMode() throws Exception
    {
        driver.click("jButtonGoToFwUpgradeMode");
        driver.awaitFeedback("Gone to FW upgrade mode - click 'Get info' or 'Go to regular mode'");
        assertEquals("In FW upgrade mode", driver.text("jLabelModeText"));
    }

    @Test
    public void test3GoToRegularMode() throws Exception
    {
        driver.click("jButtonGoToRegularMode");
        driver.awaitFeedback("Gone to regular mode - click 'Stop using port' or 'Go to FW upgrade mode'");
        assertEquals("In regular mode", driver.text("jLabelModeText"));
    }

    @Test
    public void test4StopUsingPort() throws Exception
    {
        driver.click("jButtonStopUsingPortForDevice");
        driver.awaitFeedback("Stop using port success - close program or select COM Port and click 'Use port'");
        assertEquals("Not using port", driver.text("jLabelPortUseState"));
        assertTrue(listed());
    }

    @Test
    public void test5RefreshAfterTheOpenPortMoved() throws Exception
    {
        // Test4 closed the port, so it is opened again before the link is moved.
        driver.usePort(Cable.PORT_NAME);

        // The instrument reboots and comes back under another name while the old one is open.
        Path moved = Paths.get(Cable.LINK + "1");
        // Renaming the link makes the open port's name vanish and a new name appear, as after a
        // reboot under another name.
        Files.move(Paths.get(Cable.LINK), moved);
        try
        {
            driver.click("jButtonRefreshComPortsList");
            // The click is queued on the Swing thread, so the list is polled until the new name
            // shows up.
            FwFrameDriver.await("the moved port listed", () -> driver.ports().contains(moved.getFileName() + " Pseudo-Terminal Device") ? moved : null);
        }
        finally
        {
            // Puts the link back under its usual name even if the wait fails.
            Files.move(moved, Paths.get(Cable.LINK));
        }
    }
}
