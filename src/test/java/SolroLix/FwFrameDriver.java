package SolroLix;

import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Drives FwFrame as a user does: starts it as main does, selects in its port list, clicks its
 * buttons, answers its file chooser and reads its labels and tables on the Swing thread.
 */
class FwFrameDriver
{
    /**
     * Each wait may take up to 30 s, about 1500 polls of 20 ms.
     */
    private static final long TIMEOUT_MILLIS = 30000;

    private final FwFrame frame;

    /**
     * Starts the program with its home directory (and so its config file) in home.
     */
    FwFrameDriver(File home) throws Exception
    {
        // Set before main, so the program reads and writes its config file in home. The property
        // stays set for the rest of the JVM.
        System.setProperty("user.home", home.getPath());
        FwFrame.main(new String[0]);
        // mainFrame is polled, as it may still be null when main returns.
        frame = await("the window", () -> (FwFrame) staticField("mainFrame"));
        await("the window shown", () -> frame.isShowing() ? frame : null);
    }

    void click(String button) throws Exception
    {
        JButton jButton = field(button);
        // invokeLater, not invokeAndWait: a click that opens a modal file chooser would otherwise
        // block the test thread. Callers await the click's effect.
        SwingUtilities.invokeLater(jButton::doClick);
    }

    /**
     * Selects the port list entry of the given system port name, as a user's click does.
     */
    void selectPort(String portName) throws Exception
    {
        JList<String> list = field("jListComPorts");
        onEdt(() ->
        {
            for(int i = 0; i < list.getModel().getSize(); i++)
            {
                // Entries are "name description". Matching on name plus a space keeps "ttyUSB0"
                // from matching "ttyUSB01".
                if(list.getModel().getElementAt(i).startsWith(portName + " "))
                {
                    list.setSelectedIndex(i);
                    return null;
                }
            }
            // An AssertionError is no Exception, so onEdt does not catch it. It reaches the test
            // wrapped in InvocationTargetException from invokeAndWait.
            throw new AssertionError(portName + " is not listed");
        });
    }

    List<String> ports() throws Exception
    {
        JList<String> list = field("jListComPorts");
        return onEdt(() ->
        {
            List<String> entries = new ArrayList<>();
            for(int i = 0; i < list.getModel().getSize(); i++)
            {
                entries.add(list.getModel().getElementAt(i));
            }
            return entries;
        });
    }

    String text(String label) throws Exception
    {
        JLabel jLabel = field(label);
        return onEdt(jLabel::getText);
    }

    Object[] row(String table, int row) throws Exception
    {
        JTable jTable = field(table);
        return onEdt(() ->
        {
            Object cells[] = new Object[jTable.getColumnCount()];
            for(int column = 0; column < cells.length; column++)
            {
                cells[column] = jTable.getValueAt(row, column);
            }
            return cells;
        });
    }

    /**
     * Waits, with a time-out, until the label shows the expected text.
     */
    void awaitText(String label, String expected) throws Exception
    {
        // Keeps the last read so a time-out can say what the label showed instead.
        AtomicReference<String> last = new AtomicReference<>();
        try
        {
            await(label + " to read '" + expected + "'", () ->
            {
                last.set(text(label));
                return expected.equals(last.get()) ? last.get() : null;
            });
        }
        catch(AssertionError e)
        {
            throw new AssertionError(e.getMessage() + ", but it reads '" + last.get() + "'");
        }
    }

    void awaitFeedback(String expected) throws Exception
    {
        awaitText("jLabelFeedbackText", expected);
    }

    /**
     * Clicks "Select firmware file" and answers the file chooser with the given file.
     */
    void chooseFile(File file) throws Exception
    {
        click("jButtonSelectFirmwareFile");
        // Every showing window is searched on each poll, as the chooser sits somewhere inside its
        // dialog.
        JFileChooser chooser = await("the file chooser", () -> onEdt(() ->
        {
            for(Window window : Window.getWindows())
            {
                if(window.isShowing())
                {
                    JFileChooser found = findChooser(window);
                    if(null != found)
                    {
                        return found;
                    }
                }
            }
            return null;
        }));
        // invokeLater, because approving closes the modal dialog and the program goes on from
        // there. Callers await the feedback.
        SwingUtilities.invokeLater(() ->
        {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /**
     * Selects the port and clicks Use port, awaited, from a closed port.
     */
    void usePort(String portName) throws Exception
    {
        selectPort(portName);
        click("jButtonUsePortForDevice");
        awaitFeedback("Port use attempt success - click 'Go to FW upgrade mode' or 'Stop using port'");
    }

    /**
     * Use port, Go to FW upgrade mode and Get info, each awaited, from a closed port.
     */
    void walkToInfoReceived(String portName) throws Exception
    {
        usePort(portName);
        fwUpgradeModeAndInfo();
    }

    /**
     * Go to FW upgrade mode and Get info, each awaited, from an open port in regular mode.
     */
    void fwUpgradeModeAndInfo() throws Exception
    {
        click("jButtonGoToFwUpgradeMode");
        awaitFeedback("Gone to FW upgrade mode - click 'Get info' or 'Go to regular mode'");
        click("jButtonGetInfo");
        awaitFeedback("Info received - click 'Select firmware file' or 'Go To regular mode'");
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception
    {
        Field field = FwFrame.class.getDeclaredField(name);
        // The name must match a field declared in FwFrame itself, or NoSuchFieldException is
        // thrown. A wrong T fails with ClassCastException at the caller.
        field.setAccessible(true);
        return (T) field.get(frame);
    }

    private static Object staticField(String name) throws Exception
    {
        Field field = FwFrame.class.getDeclaredField(name);
        field.setAccessible(true);
        // A null instance works only for a static field.
        return field.get(null);
    }

    private static JFileChooser findChooser(java.awt.Container container)
    {
        for(java.awt.Component component : container.getComponents())
        {
            if(component instanceof JFileChooser)
            {
                return (JFileChooser) component;
            }
            if(component instanceof java.awt.Container)
            {
                JFileChooser found = findChooser((java.awt.Container) component);
                if(null != found)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Must not be called on the Swing thread, where invokeAndWait throws an Error. Checked
     * exceptions from the call are rethrown on the caller's thread.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                result.set(call.call());
            }
            catch(Exception e)
            {
                failure.set(e);
            }
        });
        if(null != failure.get())
        {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Polls until the call gives a value, failing after the time-out.
     */
    static <T> T await(String what, Callable<T> call) throws Exception
    {
        // A null value means "not yet". An exception from the call ends the wait at once, without
        // retrying.
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while(System.currentTimeMillis() < end)
        {
            T value = call.call();
            if(null != value)
            {
                return value;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
        // fail always throws; the return is never reached.
        return null;
    }
}
