/*
 * Stand-in for the instrument, which is a device and can't be had here. It sits on one end of a
 * virtual serial cable (a socat pty pair, started by stubs/instrument.sh) and answers the tool as
 * ../shared/device-protocol.md tells: raw "%3!" in regular mode, framed requests in FW upgrade mode.
 * It is no part of the tool.
 */
package stubs;

import SolroLix.FirmwareTool;
import SolroLix.modbusCrc16Calculator;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class InstrumentStandIn implements Runnable
{
    /**
     * Room of each storage area. Area 3 holds what fits between the bootloader and application base
     * addresses, area 8 what fits between the application and device table base addresses.
     */
    private static final Map<Integer, Integer> STORAGE_ROOM = Map.of(
            FirmwareTool.FLASH_AREA_BOOTLOADER_STORAGE, 0x9000,
            FirmwareTool.FLASH_AREA_APPLICATION_STORAGE, 0xF7000);

    /**
     * Base address of each FW type. String pointers in an image header are absolute.
     */
    private static final Map<Integer, Integer> BASE_ADDRESS = Map.of(
            FirmwareTool.FW_TYPE_BOOTLOADER, 0x08000000,
            FirmwareTool.FW_TYPE_APPLICATION, 0x08009000,
            FirmwareTool.FW_TYPE_DEVICE_TABLE, 0x08100000);

    /**
     * The image each flash area holds, by area number. Execution areas are named at start and
     * written by apply; storage areas are written when an upload's CRC check matches.
     */
    public final Map<Integer, byte[]> images = new ConcurrentHashMap<>();
    private final Properties settings = new Properties();
    private final RandomAccessFile port;
    private boolean fwUpgradeMode = false;
    private int uploadArea = -1;
    private byte[] upload;

    /**
     * @param portPath the stand-in's end of the cable
     * @param args     AREA=FILE for an initial image (e.g. 6=app.bin), or an identity setting:
     *                 model, pressure, serial, part, hw (1.0.A.A), made (YYYY-MM-DD)
     */
    public InstrumentStandIn(String portPath, String... args) throws IOException
    {
        for(String arg : args)
        {
            String[] keyValue = arg.split("=", 2);
            if(keyValue[0].matches("\\d+"))
            {
                images.put(Integer.parseInt(keyValue[0]), Files.readAllBytes(Paths.get(keyValue[1])));
            }
            else
            {
                settings.setProperty(keyValue[0], keyValue[1]);
            }
        }
        port = new RandomAccessFile(portPath, "rw");
    }

    public static void main(String[] args) throws IOException
    {
        new InstrumentStandIn(args[0], Arrays.copyOfRange(args, 1, args.length)).run();
    }

    /**
     * Reads the cable until it is gone. In regular mode only the raw "%3!" counts; in FW upgrade
     * mode bytes between 0xFE and 0xFD form a frame, with 0xFC x standing for 255 - x.
     */
    @Override
    public void run()
    {
        int frame[] = new int[300];
        int length = -1;
        boolean escape = false;
        int lastThree = 0;
        try
        {
            int value;
            while((value = port.read()) >= 0)
            {
                if(!fwUpgradeMode)
                {
                    lastThree = ((lastThree << 8) | value) & 0xFFFFFF;
                    if(0x253321 == lastThree)
                    {
                        lastThree = 0;
                        fwUpgradeMode = true;
                        reply(FirmwareTool.FC_GEN, FirmwareTool.FC_GEN_SFC_GO_TO_FW_MODE_RES, 4);
                    }
                }
                else if(escape)
                {
                    escape = false;
                    if((length >= 0) && (length < frame.length))
                    {
                        frame[length++] = 255 - value;
                    }
                }
                else if(FirmwareTool.FEFDFC_START_TOKEN == value)
                {
                    length = 0;
                }
                else if(FirmwareTool.FEFDFC_ESCAPE_TOKEN == value)
                {
                    escape = true;
                }
                else if((FirmwareTool.FEFDFC_END_TOKEN == value) && (length >= 0))
                {
                    handle(Arrays.copyOf(frame, length));
                    length = -1;
                }
                else if((length >= 0) && (length < frame.length))
                {
                    frame[length++] = value;
                }
            }
        }
        catch(IOException e)
        {
            // The cable is gone: nothing more to answer.
        }
    }

    /**
     * Answers one decoded frame: [0] receiver, [1] function, [2] sub-function, [3] sender, then
     * fields, then the CRC of all before it, low byte first.
     */
    protected void handle(int request[])
    {
        int n = request.length - 2;
        if(n < 4)
        {
            return;
        }
        int function = request[1];
        int subFunction = request[2];
        int crc = modbusCrc16Calculator.calculateCrc16Int(request, 0, n, 0xFFFF);
        if(crc != (request[n] + (request[n + 1] << 8)))
        {
            error(function, subFunction, FirmwareTool.ERROR_CODE_CRC_BAD);
        }
        else if((FirmwareTool.FC_GEN == function) && (FirmwareTool.FC_GEN_SFC_GO_TO_REGULAR_MODE_REQ == subFunction))
        {
            reply(FirmwareTool.FC_GEN, FirmwareTool.FC_GEN_SFC_GO_TO_REGULAR_MODE_RES, 4);
            fwUpgradeMode = false;
        }
        else if((FirmwareTool.FC_GEN == function) && (FirmwareTool.FC_GEN_SFC_REBOOT_REQ == subFunction))
        {
            reply(FirmwareTool.FC_GEN, FirmwareTool.FC_GEN_SFC_REBOOT_RES, 4);
            // A reboot starts the instrument in regular mode, with what was applied.
            upload = null;
            uploadArea = -1;
            fwUpgradeMode = false;
        }
        else if(FirmwareTool.FC_FW == function)
        {
            handleFw(request);
        }
        else
        {
            error(function, subFunction, FirmwareTool.ERROR_CODE_BAD_FUNC_SUBFUNC);
        }
    }

    private void handleFw(int request[])
    {
        int subFunction = request[2];
        int area = request[4];
        switch(subFunction)
        {
        case FirmwareTool.FC_FW_SFC_HW_IDENTITY_REQ:
            sendHwIdentity();
            break;

        case FirmwareTool.FC_FW_SFC_FW_VER_REQ:
            if(images.containsKey(area))
            {
                sendFwInfo(area, images.get(area));
            }
            else
            {
                error(FirmwareTool.FC_FW, subFunction, FirmwareTool.ERROR_CODE_IMAGE_NONEXISTING, area);
            }
            break;

        case FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_INIT:
            int size = (request[5] << 24) + (request[6] << 16) + (request[7] << 8) + request[8];
            if(!STORAGE_ROOM.containsKey(area))
            {
                error(FirmwareTool.FC_FW, subFunction, FirmwareTool.ERROR_CODE_EXEC_AREA_NONEXISTING);
            }
            else if(size > STORAGE_ROOM.get(area))
            {
                error(FirmwareTool.FC_FW, subFunction, FirmwareTool.ERROR_CODE_IMAGE_TOO_BIG);
            }
            else
            {
                // The storage area is erased: flash reads 0xFF until a chunk is written.
                images.remove(area);
                upload = new byte[size];
                Arrays.fill(upload, (byte) 0xFF);
                uploadArea = area;
                reply(FirmwareTool.FC_FW, FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_INIT, 6, area);
            }
            break;

        case FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_CH_6:
        case FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_CH_2:
            int offset = (((request[5] << 8) + request[6]) * 4096) + (request[7] * 48);
            int dataLength = request.length - 10;
            if((null == upload) || (area != uploadArea))
            {
                error(FirmwareTool.FC_FW, subFunction, FirmwareTool.ERROR_CODE_WRONG_STORAGE_AREA, area, request[5], request[6], request[7]);
            }
            else if((offset + dataLength) > upload.length)
            {
                error(FirmwareTool.FC_FW, subFunction, FirmwareTool.ERROR_CODE_OUT_OF_BOUNDS, area, request[5], request[6], request[7]);
            }
            else
            {
                for(int i = 0; i < dataLength; i++)
                {
                    upload[offset + i] = (byte) request[8 + i];
                }
                reply(FirmwareTool.FC_FW, subFunction | 0x80, 8, area, request[5], request[6], request[7]);
            }
            break;

        case FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_CRC_CHECK:
            int imageCrc = (request[5] << 8) + request[6];
            if((null == upload) || (area != uploadArea))
            {
                error(FirmwareTool.FC_FW, subFunction, FirmwareTool.ERROR_CODE_WRONG_STORAGE_AREA);
            }
            else if(imageCrc != modbusCrc16Calculator.calculateCrc16(upload, 0, upload.length, 0xFFFF))
            {
                error(FirmwareTool.FC_FW, subFunction, FirmwareTool.ERROR_CODE_IMAGE_CRC_MISMATCH);
            }
            else
            {
                images.put(area, upload);
                reply(FirmwareTool.FC_FW, FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_CRC_CHECK, 7, area, request[5], request[6]);
            }
            break;

        case FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_ABORT:
            upload = null;
            uploadArea = -1;
            reply(FirmwareTool.FC_FW, FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_ABORT, 5, area);
            break;

        case FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_APPLY_FW:
            int destination = request[5];
            if(!(((FirmwareTool.FLASH_AREA_BOOTLOADER_STORAGE == area) && (FirmwareTool.FLASH_AREA_BOOTLOADER_EXECUTION == destination))
              || ((FirmwareTool.FLASH_AREA_APPLICATION_STORAGE == area) && (FirmwareTool.FLASH_AREA_APPLICATION_EXECUTION == destination))
              || ((FirmwareTool.FLASH_AREA_APPLICATION_STORAGE == area) && (FirmwareTool.FLASH_AREA_DEVICE_TABLE == destination))))
            {
                error(FirmwareTool.FC_FW, subFunction, FirmwareTool.ERROR_CODE_UNSUPP_SRC_DST, area, destination);
            }
            else if(!images.containsKey(area))
            {
                error(FirmwareTool.FC_FW, subFunction, FirmwareTool.ERROR_CODE_IMAGE_NONEXISTING, area, destination);
            }
            else
            {
                images.put(destination, images.get(area));
                reply(FirmwareTool.FC_FW, FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_APPLY_FW, 6, area, destination);
            }
            break;

        default:
            error(FirmwareTool.FC_FW, subFunction, FirmwareTool.ERROR_CODE_BAD_FUNC_SUBFUNC);
            break;
        }
    }

    /**
     * 42/80 with header version 1: HW version, manufacturing date, model, pressure type, serial
     * number and part number, from the settings.
     */
    private void sendHwIdentity()
    {
        String hw[] = settings.getProperty("hw", "1.0.A.A").split("\\.");
        String made[] = settings.getProperty("made", "2026-01-15").split("-");
        int model = Integer.parseInt(settings.getProperty("model", Integer.toString(FirmwareTool.MODEL_SWEMA_3000)));
        int pressure = Integer.parseInt(settings.getProperty("pressure", Integer.toString(FirmwareTool.TYPE_1500_PA)));
        int serial = Integer.parseInt(settings.getProperty("serial", "1001"));
        int fields[] = new int[31];
        fields[2] = 1;  // header version
        fields[3] = Integer.parseInt(hw[0]);
        fields[4] = Integer.parseInt(hw[1]);
        fields[5] = hw[2].charAt(0);
        fields[6] = hw[3].charAt(0);
        fields[9] = Integer.parseInt(made[0]) - 2000;
        fields[10] = Integer.parseInt(made[1]);
        fields[11] = Integer.parseInt(made[2]);
        putBigEndian(fields, 13, 2, model);
        putBigEndian(fields, 15, 2, pressure);
        putBigEndian(fields, 19, 4, serial);
        putString(fields, 23, 8, settings.getProperty("part", "PN-1001").getBytes(), 0);
        reply(FirmwareTool.FC_FW, FirmwareTool.FC_FW_SFC_HW_IDENTITY_RES, 35, fields);
    }

    /**
     * 42/81 from the header of an image: at 1024 when the image starts with 00 00 0A 20, else at 0;
     * little-endian fields, string pointers absolute from the type's base address.
     */
    private void sendFwInfo(int area, byte image[])
    {
        int header = ((0x00 == image[0]) && (0x00 == image[1]) && (0x0A == image[2]) && (0x20 == image[3])) ? 1024 : 0;
        int type = littleEndian(image, header + 4);
        int base = BASE_ADDRESS.getOrDefault(type, 0);
        int fields[] = new int[55];
        fields[0] = area;
        putBigEndian(fields, 5, 4, type);
        putBigEndian(fields, 9, 4, littleEndian(image, header + 12));
        putBigEndian(fields, 17, 4, littleEndian(image, header + 20));
        putBigEndian(fields, 21, 4, littleEndian(image, header + 24));
        putString(fields, 25, 10, image, littleEndian(image, header + 28) - base);
        putString(fields, 35, 19, image, littleEndian(image, header + 52) - base);
        reply(FirmwareTool.FC_FW, FirmwareTool.FC_FW_SFC_FW_VER_RES, 59, fields);
    }

    /**
     * An error reply: function and sub-function with the top bit set, the code at [4], then the
     * extra fields, padded to the length the tool reads for that reply.
     */
    protected void error(int function, int subFunction, int errorCode, int... extra)
    {
        int n = 5;
        if(FirmwareTool.FC_FW == function)
        {
            switch(subFunction)
            {
            case FirmwareTool.FC_FW_SFC_HW_IDENTITY_REQ:
            case FirmwareTool.FC_FW_SFC_FW_VER_REQ:
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_ABORT:
                n = 6;
                break;
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_CH_6:
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_CH_2:
                n = 9;
                break;
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_CRC_CHECK:
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_APPLY_FW:
                n = 7;
                break;
            default:
                break;
            }
        }
        int fields[] = new int[1 + extra.length];
        fields[0] = errorCode;
        System.arraycopy(extra, 0, fields, 1, extra.length);
        reply(function | 0x80, subFunction | 0x80, n, fields);
    }

    /**
     * Sends [0] 0xFF (the tool), [1] function, [2] sub-function, [3] 0xF8 (this instrument), the
     * fields from [4] up to n, then the CRC, framed and escaped as the tool's encoderSender does.
     */
    protected synchronized void reply(int function, int subFunction, int n, int... fields)
    {
        int payload[] = new int[n + 2];
        payload[0] = FirmwareTool.DUMMY_SENDER_ADDRESS;
        payload[1] = function;
        payload[2] = subFunction;
        payload[3] = FirmwareTool.FALLBACK_ADDRESS;
        System.arraycopy(fields, 0, payload, 4, Math.min(fields.length, n - 4));
        int crc = modbusCrc16Calculator.calculateCrc16Int(payload, 0, n, 0xFFFF);
        payload[n] = crc & 0xFF;
        payload[n + 1] = (crc >> 8) & 0xFF;
        byte framed[] = new byte[(payload.length * 2) + 2];
        int length = 0;
        framed[length++] = (byte) FirmwareTool.FEFDFC_START_TOKEN;
        for(int value : payload)
        {
            if((FirmwareTool.FEFDFC_ESCAPE_TOKEN == value) || (FirmwareTool.FEFDFC_START_TOKEN == value) || (FirmwareTool.FEFDFC_END_TOKEN == value)
             || (FirmwareTool.FEFDFC_XON_TOKEN == value) || (FirmwareTool.FEFDFC_XOFF_TOKEN == value) || (FirmwareTool.FEFDFC_ALPHA_TOKEN == value))
            {
                framed[length++] = (byte) FirmwareTool.FEFDFC_ESCAPE_TOKEN;
                framed[length++] = (byte) (255 - value);
            }
            else
            {
                framed[length++] = (byte) value;
            }
        }
        framed[length++] = (byte) FirmwareTool.FEFDFC_END_TOKEN;
        write(framed, length);
    }

    /**
     * Puts bytes on the cable.
     */
    protected void write(byte bytes[], int length)
    {
        try
        {
            port.write(bytes, 0, length);
        }
        catch(IOException e)
        {
            // The cable is gone: the reply is lost, as on a real line.
        }
    }

    private static int littleEndian(byte data[], int index)
    {
        return (data[index] & 0xFF) + ((data[index + 1] & 0xFF) << 8) + ((data[index + 2] & 0xFF) << 16) + ((data[index + 3] & 0xFF) << 24);
    }

    private static void putBigEndian(int fields[], int index, int count, int value)
    {
        for(int i = 0; i < count; i++)
        {
            fields[index + i] = (value >> (8 * (count - 1 - i))) & 0xFF;
        }
    }

    /**
     * Copies a zero-ended string of at most max characters; the fields after it stay zero.
     */
    private static void putString(int fields[], int index, int max, byte source[], int start)
    {
        for(int i = 0; (i < max) && (start >= 0) && ((start + i) < source.length) && (0 != source[start + i]); i++)
        {
            fields[index + i] = source[start + i] & 0xFF;
        }
    }
}
