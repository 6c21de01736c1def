package SolroLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.InstrumentStandIn;

/**
 * Replies the stand-in never gives by itself, from an instrument the test scripts: an unasked
 * 41/84, C2/81 with errors 18 and 20, and a C2/89 refusing the apply.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceRepliesTest
{
    @ClassRule
    public static Cable cable = new Cable();

    /**
     * Shared by all three tests; set once in start.
     */
    private static ScriptedInstrument instrument;
    private static FwFrameDriver driver;

    private static class ScriptedInstrument extends InstrumentStandIn
    {
        ScriptedInstrument(String port) throws Exception
        {
            super(port);
        }

        /**
         * Sends the go-to-upgrade-mode reply with no request before it; test1 calls this while the
         * program sits in regular mode.
         */
        void sendGoneToFwUpgradeMode()
        {
            reply(FirmwareTool.FC_GEN, FirmwareTool.FC_GEN_SFC_GO_TO_FW_MODE_RES, 4);
        }

        /**
         * Index 2 of the request holds the sub-function and index 4 the flash area; only these
         * three cases are answered with an error frame, and the apply error echoes both area bytes
         * at indexes 4 and 5.
         */
        @Override
        protected void handle(int request[])
        {
            if((FirmwareTool.FC_FW_SFC_FW_VER_REQ == request[2]) && (FirmwareTool.FLASH_AREA_APPLICATION_EXECUTION == request[4]))
            {
                error(FirmwareTool.FC_FW, request[2], FirmwareTool.ERROR_CODE_CRC_WARNING, request[4]);
            }
            else if((FirmwareTool.FC_FW_SFC_FW_VER_REQ == request[2]) && (FirmwareTool.FLASH_AREA_DEVICE_TABLE == request[4]))
            {
                error(FirmwareTool.FC_FW, request[2], FirmwareTool.ERROR_CODE_WRITE_FAILURE, request[4]);
            }
            else if(FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_APPLY_FW == request[2])
            {
                error(FirmwareTool.FC_FW, request[2], FirmwareTool.ERROR_CODE_UNSUPP_SRC_DST, request[4], request[5]);
            }
            else
            {
                super.handle(request);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        instrument = cable.plug(new ScriptedInstrument(cable.end));
        driver = new FwFrameDriver(cable.folder());
    }

    @Test
    public void test1UnaskedGoneToFwUpgradeModeIsAWrongSequence() throws Exception
    {
        // Leaves the port open in regular mode, the state the unasked reply must not change.
        driver.usePort(Cable.PORT_NAME);

        instrument.sendGoneToFwUpgradeMode();
        driver.awaitFeedback("Wrong Button Sequence");
        // The mode label keeps its starting text, so the unasked reply moved the program into no
        // new mode.
        assertEquals("Normally in regular mode when starting", driver.text("jLabelModeText"));
    }

    @Test
    public void test2CrcWarningAndWriteFailureDuringGetInfo() throws Exception
    {
        driver.click("jButtonGoToFwUpgradeMode");
        driver.awaitFeedback("Gone to FW upgrade mode - click 'Get info' or 'Go to regular mode'");
        driver.click("jButtonGetInfo");
        driver.awaitFeedback("Info received - click 'Select firmware file' or 'Go To regular mode'");
        // An error on a version request fills the status column with the error's text and dashes
        // for version and description.
        assertArrayEquals(new Object[] {"Application execution", "CRC Warning", "-", "-"}, driver.row("jTableFw", 1));
        assertArrayEquals(new Object[] {"Device table", "Write Failure", "-", "-"}, driver.row("jTableFw", 2));
    }

    @Test
    public void test3ApplyRefusedAfterUpload() throws Exception
    {
        // A 96-byte application with its header at 0, small enough to upload quickly before the
        // scripted refusal of the apply.
        driver.chooseFile(cable.firmware("small.bin", 2, 1, 0, "", "Small", 96, false));
        driver.awaitFeedback("Firmware file selected - click 'Change firmware' or 'Go to regular mode'");
        driver.click("jButtonChangeFirmware");
        driver.awaitFeedback("Unsupported storage -> execution area when applying FW - try again");
    }
}
