package SolroLix;

import static org.junit.Assert.assertEquals;


import org.junit.Rule;
import org.junit.Test;

import stubs.InstrumentStandIn;

/**
 * The receiver's framing rules: an unfinished frame is dropped at the next 0xFE, bare XON/XOFF
 * bytes are dropped, and 0xFC x stands for 255 - x.
 */
public class ReceiverTest
{
    @Rule
    public Cable cable = new Cable();

    /**
     * Puts each reply behind an unfinished frame, with XOFF and XON inside it.
     */
    private static class NoisyInstrument extends InstrumentStandIn
    {
        NoisyInstrument(String port, String... settings) throws Exception
        {
            super(port, settings);
        }

        @Override
        protected void write(byte bytes[], int length)
        {
            // The reply goes out as FE 42 80, its first byte, then XOFF (0x13) and XON (0x11),
            // then the rest.
            byte noisy[] = new byte[length + 6];
            noisy[0] = (byte) 0xFE;
            noisy[1] = (byte) 0x42;
            noisy[2] = (byte) 0x80;
            noisy[3] = bytes[0];
            noisy[4] = (byte) 0x13;
            noisy[5] = (byte) 0x11;
            System.arraycopy(bytes, 1, noisy, 6, length - 1);
            super.write(noisy, noisy.length);
        }
    }

    @Test
    public void escapedBytesAreRestoredAndNoiseIsDropped() throws Exception
    {
        // Serial number bytes 11 FE 40 13 all go out escaped.
        cable.plug(new NoisyInstrument(cable.end, "serial=" + 0x11FE4013, "part=@\u0011\u0013"));
        FwFrameDriver driver = new FwFrameDriver(cable.folder());

        driver.walkToInfoReceived(Cable.PORT_NAME);

        Object identity[] = driver.row("jTableHwIdentity", 0);
        assertEquals(Integer.toString(0x11FE4013), identity[2]);
        assertEquals("@\u0011\u0013", identity[1]);
        // The XOFF was followed by an XON, so the flag must end up clear.
        assertEquals(false, FwFrame.comPortInUseXoff);
    }
}
