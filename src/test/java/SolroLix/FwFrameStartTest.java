/*
 * Starts the program with a temporary home holding a config file, then checks the port list
 * against the serial library's own enumeration and checks the default firmware folder read from
 * the config.
 */
package SolroLix;

import static org.junit.Assert.assertEquals;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FwFrameStartTest
{
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void startListsThePortsAndReadsTheDefaultFolder() throws Exception
    {
        File config = new File(home.getRoot(), "SwemaFwToolConfigFile.txt");
        // One unrelated line and two DefaultFolderFw lines; the expected value shows that the
        // first of them is the one taken.
        Files.write(config.toPath(), "Other\tline\nDefaultFolderFw\t/firmware/here\nDefaultFolderFw\t/not/this\n".getBytes());

        FwFrameDriver driver = new FwFrameDriver(home.getRoot());

        List<String> expected = new ArrayList<>();
        // Built from the same library call, so the test holds for whatever ports the host has,
        // with Bluetooth peripheral entries left out.
        for(SerialPort port : SerialPort.getCommPorts())
        {
            if(!"Bluetooth Peripheral Device".equals(port.getPortDescription()))
            {
                expected.add(port.getSystemPortName() + " " + port.getPortDescription());
            }
        }
        assertEquals(expected, driver.ports());
        assertEquals("/firmware/here", driver.field("defaultFolderFw"));
    }
}
