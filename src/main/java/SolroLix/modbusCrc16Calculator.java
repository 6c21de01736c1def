package SolroLix;

/**
 * Modbus CRC-16: reflected polynomial 0xA001 over each element taken as an unsigned byte. Callers
 * pass the seed (0xFFFF) and put the low byte of the result first on the wire.
 */
public class modbusCrc16Calculator
{
    private static final int POLYNOMIAL = 0xA001;

    /**
     * An empty range (length 0) returns the seed masked to 16 bits. A range running past the
     * array's end throws ArrayIndexOutOfBoundsException.
     */
    public static int calculateCrc16(byte[] data, int start, int length, int seed)
    {
        int crc = seed & 0xFFFF;
        for(int i = start; i < (start + length); i++)
        {
            crc = updateCrc16(crc, data[i]);
        }
        return crc;
    }

    public static int calculateCrc16Int(int[] data, int start, int length, int seed)
    {
        int crc = seed & 0xFFFF;
        for(int i = start; i < (start + length); i++)
        {
            crc = updateCrc16(crc, data[i]);
        }
        return crc;
    }

    private static int updateCrc16(int crc, int value)
    {
        // The mask makes a byte of -1 count as 0xFF. An int above 255 counts only by its low byte.
        crc ^= (value & 0xFF);
        for(int bit = 0; bit < 8; bit++)
        {
            if(0 != (crc & 0x0001))
            {
                // This is the reflected form: the register shifts right, and the polynomial goes
                // in only when the bit shifted out was 1.
                crc = (crc >> 1) ^ POLYNOMIAL;
            }
            else
            {
                crc >>= 1;
            }
        }
        return crc;
    }
}
