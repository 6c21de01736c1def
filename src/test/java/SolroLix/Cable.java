package SolroLix;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import stubs.InstrumentStandIn;

/**
 * A virtual serial cable, as a JUnit rule: a socat pty pair whose tool end is INSTRUMENT_LINK
 * (default /dev/ttyUSB0, listed by the tool under its file name) and whose other end takes the
 * instrument's stand-in, beside a temporary folder for the program's home and firmware files.
 */
class Cable extends ExternalResource
{
    static final String LINK = System.getenv().getOrDefault("INSTRUMENT_LINK", "/dev/ttyUSB0");
    /**
     * The tool lists ports by their file name, so "/dev/ttyUSB0" is looked for as "ttyUSB0".
     */
    static final String PORT_NAME = new File(LINK).getName();

    private final TemporaryFolder folder = new TemporaryFolder();
    String end;
    private Process socat;

    @Override
    protected void before() throws Throwable
    {
        folder.create();
        // The instrument's end lives in this cable's own temporary folder, so no two cables share
        // it.
        end = new File(folder.getRoot(), "instrument").getPath();
        if(Files.isSymbolicLink(Paths.get(LINK)))
        {
            // A link left behind would pass for the new cable.
            Files.delete(Paths.get(LINK));
        }
        // raw,echo=0 passes every byte through unchanged and unechoed, so frames arrive as
        // written. inheritIO puts socat's errors in the test output.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end, "pty,raw,echo=0,link=" + LINK).inheritIO().start();
        // socat makes both links after it starts, so the program must not list ports until both
        // exist.
        FwFrameDriver.await("the cable", () -> (new File(end).exists() && new File(LINK).exists()) ? end : null);
    }

    /**
     * Runs the stand-in on the instrument's end until the cable is closed.
     */
    <T extends InstrumentStandIn> T plug(T standIn)
    {
        Thread thread = new Thread(standIn, "instrument");
        thread.setDaemon(true);
        thread.start();
        return standIn;
    }

    @Override
    protected void after()
    {
        socat.destroy();
        try
        {
            // Waiting for socat to exit keeps the next cable from starting while this one still
            // holds LINK.
            socat.waitFor();
        }
        catch(InterruptedException e)
        {
            // This restores the interrupt flag; the folder is still deleted.
            Thread.currentThread().interrupt();
        }
        folder.delete();
    }

    File folder()
    {
        return folder.getRoot();
    }

    /**
     * Writes a firmware file of the given size into the folder. Its header (model 29) sits at
     * 1024, behind the bytes 00 00 0A 20, or at 0; its version suffix and description follow it.
     */
    File firmware(String name, int type, int major, int minor, String suffix, String description, int size, boolean headerAt1024) throws Exception
    {
        // The table is indexed by type, so type must be 0 to 3.
        int base[] = {0, 0x08000000, 0x08009000, 0x08100000};
        ByteBuffer image = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        for(int i = 0; i < size; i++)
        {
            // Bytes vary with position, so a chunk sent in the wrong place or dropped changes the
            // comparison.
            image.put(i, (byte) ((i * 7) + 3));
        }
        int header = headerAt1024 ? 1024 : 0;
        if(headerAt1024)
        {
            // Written little-endian, this int gives the bytes 00 00 0A 20.
            image.putInt(0, 0x200A0000);
        }
        image.putInt(header + 4, type);
        image.putInt(header + 12, 29);
        image.putInt(header + 20, major);
        image.putInt(header + 24, minor);
        // Pointers are addresses, not offsets. For type 2 with the header at 1024, the suffix
        // pointer is 0x08009000 + 1024 + 56 = 0x08009438.
        image.putInt(header + 28, base[type] + header + 56);
        image.putInt(header + 52, base[type] + header + 68);
        image.position(header + 56);
        // The suffix has 12 bytes before the description at 68. A longer one is overwritten, and
        // size must reach past the description's NUL.
        image.put((suffix + "\0").getBytes());
        image.position(header + 68);
        image.put((description + "\0").getBytes());
        File file = new File(folder(), name);
        Files.write(file.toPath(), image.array());
        return file;
    }
}
