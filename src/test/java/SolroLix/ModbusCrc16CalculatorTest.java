/*
 * Checks both CRC entry points, the byte array one and the int array one, against 0x4B37, the
 * published CRC-16/MODBUS check value for the ASCII digits 1 to 9. It also checks that start and
 * length pick out a range and that a seed continues an earlier CRC.
 */
package SolroLix;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ModbusCrc16CalculatorTest
{
    private static final byte[] CHECK_BYTES = "123456789".getBytes(StandardCharsets.US_ASCII);

    /**
     * Masks each byte to 0 to 255, so the int variant sees the values the byte variant reads as
     * unsigned.
     */
    private static int[] asInts(byte[] bytes)
    {
        int ints[] = new int[bytes.length];
        for(int i = 0; i < bytes.length; i++)
        {
            ints[i] = bytes[i] & 0xFF;
        }
        return ints;
    }

    @Test
    public void bothGiveTheModbusCheckValue()
    {
        assertEquals(0x4B37, modbusCrc16Calculator.calculateCrc16(CHECK_BYTES, 0, 9, 0xFFFF));
        assertEquals(0x4B37, modbusCrc16Calculator.calculateCrc16Int(asInts(CHECK_BYTES), 0, 9, 0xFFFF));
    }

    @Test
    public void bothHonourStartLengthAndSeed()
    {
        // Two padding bytes on each side; start 2 with length 9 covers exactly the nine digits, so
        // the result matches only if the padding is skipped.
        byte framed[] = "xx123456789yy".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x4B37, modbusCrc16Calculator.calculateCrc16(framed, 2, 9, 0xFFFF));
        assertEquals(0x4B37, modbusCrc16Calculator.calculateCrc16Int(asInts(framed), 2, 9, 0xFFFF));

        // The CRC of the first part, as the seed of the rest, gives the CRC of the whole.
        int firstPart = modbusCrc16Calculator.calculateCrc16(CHECK_BYTES, 0, 4, 0xFFFF);
        // Chaining works because the seed is only masked to 16 bits and used as the running
        // register, with no final XOR, so bytes 4 to 8 continue from the state after bytes 0 to 3.
        assertEquals(0x4B37, modbusCrc16Calculator.calculateCrc16(CHECK_BYTES, 4, 5, firstPart));
        assertEquals(0x4B37, modbusCrc16Calculator.calculateCrc16Int(asInts(CHECK_BYTES), 4, 5, firstPart));
    }
}
