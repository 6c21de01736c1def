/*
 * Runs a desktop window that drives a device's bootloader over a serial port: it reads the
 * hardware, firmware and device-table details, then uploads a new image and has the device apply
 * it. The button handlers move one shared state field, yellowBrickRoadState, through a fixed
 * order: open port, enter upgrade mode, get info, select file, change firmware, then reboot and
 * close the port. Clicks out of that order only change the feedback text. Outgoing requests are
 * built as int frames ending in a CRC16 and are wrapped by encoderSender. A jSerialComm data
 * listener unframes incoming bytes into the static inputDataArray and passes each complete frame
 * to processReceivedMessage, which checks it, fills the tables and sends the next request, so info
 * gathering and the page-by-chunk upload each move forward one reply at a time. A text file in the
 * user's home folder remembers the folder of the first chosen firmware file.
 */
package SolroLix;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * The window keeps its widgets in instance fields. Protocol, receive and upload state are static,
 * so the anonymous serial listener and every handler read and write the same values. main creates
 * the one frame that uses them.
 */
public class FwFrame extends javax.swing.JFrame
{
    /**
     * Counts every port that getCommPorts reported on the last listing, including ports the filter
     * then leaves out. It is the bound of the filtering loop in fwFrameGetComPortsList.
     */
    private static int numComPorts;
    /**
     * Set once in main, when the frame is built on the event dispatch thread.
     */
    private static FwFrame mainFrame;
    /**
     * Holds the non-Bluetooth ports from the latest listing and is replaced as a whole on every
     * refresh. The use-port handler matches the selected name only against the ports seen at the
     * last refresh, so a port plugged in after it can't be opened until the list is refreshed.
     */
    private static ArrayList<SerialPort> comPortsList;
    
    /**
     * Null whenever no port is open: the use-port handler sets it after openPort succeeds, and the
     * stop handler closes the port and clears it. The send helpers write to it directly, so the
     * handlers test it for null before sending.
     */
    private static SerialPort comPortInUse = null;
    
    // input buffer AND serial communication parameters
    private static int inputDataArray[] = new int[200];
    /**
     * Index of the next free slot in inputDataArray, so once the end token is stored it equals the
     * frame length. A start token sets it back to zero, which drops any partly received frame.
     */
    private static int inputDataCounter = 0;
    /**
     * Turns on framed, escaped sending in encoderSender and token decoding in the listener. It is
     * only assigned here, so both directions use the framing, and the receive path stores bytes
     * only under it.
     */
    private static boolean feFdFcEncoding = true;
    /**
     * Remembers that an escape token was seen. It lives outside the read loop because the escaped
     * byte may come in the next listener event.
     */
    private static boolean fefdfcEscapeReceived = false;
    /**
     * Set once an end token has been stored. While it is set the listener reads nothing, and it is
     * cleared right after processReceivedMessage returns, so each frame is parsed before the
     * buffer is written again.
     */
    private static boolean fefdfcMessageComplete = false;
    /**
     * Latched by storeInputByte when a byte does not fit in the buffer. Every later store then
     * fails until a start token, or the handling of a refused end token, clears it, so a frame
     * that is too long is dropped whole instead of being parsed cut short.
     */
    private static boolean inputDataOverflow = false;

    /**
     * Records which request of the get-info chain is waiting for its reply: the hardware identity,
     * then one flash area after another. A reply that doesn't fit the current step is reported as
     * unexpected and sets this back to IDLE.
     */
    private static FirmwareTool.getInfoState getInfoProgress = FirmwareTool.getInfoState.IDLE;
    /**
     * Public flag: an XOFF token from the device sets it and an XON token clears it. The listener
     * uses up these tokens and never stores them in the frame buffer.
     */
    public static boolean comPortInUseXoff = false;
    /**
     * FW type code last reported for the bootloader storage area by updateFwTableSuccess;
     * updateFwTableFailure sets it back to -1 when the query for that area fails.
     */
    private static int fwTypeBootloaderStorage = -1;
    /**
     * FW type code last reported for the application storage area, kept the same way as
     * fwTypeBootloaderStorage and reset to -1 on a failed query.
     */
    private static int fwTypeApplicationStorage = -1;
    
    // Firmware upload-specific parameters and variables
    private static FirmwareTool.fwUploadState fwUploadState = FirmwareTool.fwUploadState.IDLE;
    /**
     * Full path of the chosen file. jLabelUploadFileNameText shows it, and the change-firmware
     * handler reads that label's starting text '-' as meaning no file has been chosen.
     */
    private static String fwUploadPathAndName;        // includes name
    /**
     * The file picked in the chooser. It is opened twice: once for the 1200-byte header and once
     * for the whole image.
     */
    private static File fwUploadFile;
    /**
     * Used only for the header read and closed straight after it.
     */
    private static FileInputStream fwUploadFileInputStream;
    /**
     * The whole image, read from disk into a 640 KiB buffer. The change-firmware handler pads its
     * tail with 0xFF up to the aligned size, and each chunk request copies a slice of it starting
     * at fwUploadCurrentIdx.
     */
    private static byte fwUploadFileArray[];
    /**
     * CRC16 of the raw file bytes, seeded with 0xFFFF. It is only shown in jLabelSelectedNewFwCrc;
     * the device is given fwUploadFileAlignedSizeCrc instead.
     */
    private static int fwUploadFileCrc = -1;
    /**
     * CRC16 over the padded image up to fwUploadFileAlignedByteSize. It goes out in the init
     * request and again in every CRC check request, including the ones resent after a corrupted
     * reply.
     */
    private static int fwUploadFileAlignedSizeCrc;
    /**
     * Number of bytes returned by the whole-file read, or -1 before any file has been read. The
     * change handler does nothing while it is -1.
     */
    private static int fwUploadFileSize = -1;
    /**
     * Image length rounded up to whole pages, or on a partial last page up to the end of its last
     * 48-byte chunk, or of the 16-byte chunk 85. This is the size announced to the device in the
     * init request.
     */
    private static int fwUploadFileAlignedByteSize;
    /**
     * The storage area the upload writes to, set by the change handler. Every upload reply must
     * carry it in byte 4; a chunk, bit-field or CRC-check reply that doesn't is answered with an
     * abort.
     */
    private static int fwUploadFlashArea;
    /**
     * Zero-based index of the final page. Reaching it together with fwUploadLastPageLastChunkNo
     * ends the stream of chunks.
     */
    private static int fwUploadLastPageNo;
    /**
     * Number of the final chunk on the last page, from 0 to 85; the value 85 means the last page
     * is filled right up to its 16-byte tail.
     */
    private static int fwUploadLastPageLastChunkNo;
    /**
     * Page currently being sent. Chunk and bit-field replies echo it big-endian in bytes 5 and 6,
     * and a mismatch aborts the upload.
     */
    private static int fwUploadCurrentPageNo; 
    /**
     * Chunk within the current page, from 0 to 85. Chunk replies echo it in byte 7, and a mismatch
     * only resends the current chunk.
     */
    private static int fwUploadCurrentChunkNo;
    /**
     * Offset in fwUploadFileArray of the current chunk's first byte. It grows by 48 for each chunk
     * and by 16 after chunk 85, so every page starts at a multiple of 4096.
     */
    private static int fwUploadCurrentIdx;
    /**
     * When true, finishing a page's last chunk moves straight on to the next page. When false,
     * each page ends with a bit-field request and the broadcast bit field is used. The value also
     * goes to the device as byte 11 of the init request.
     */
    private static boolean fwUploadWritePageOnLastChunk = true;
    /**
     * Twelve byte-wide masks. When page writes on the last chunk are off, the change handler sets
     * them all to 0xFF and page-incomplete bit-field replies AND their bytes into them, so a bit
     * stays set only if every such reply had it set.
     */
    private static int fwUploadBroadcastBitField[] = new int[12];
    /**
     * FW type taken from the chosen file's header by updateSelFwTable. The change handler picks
     * the storage area from it, and the CRC check handler picks the source and destination areas
     * of the apply command from it.
     */
    private static int fwUploadSelectedFileFwType = -1;
    
    // Control variables
    private static FirmwareTool.yellowBrickRoadState yellowBrickRoadState = FirmwareTool.yellowBrickRoadState.IDLE;
    
    /**
     * The config file lives in the user's home directory, which is why jLabelConfigFileHint tells
     * the user where to edit it.
     */
    private String userHome = System.getProperty("user.home");
    /**
     * Full path of the config file, built in the constructor and used again when a folder line is
     * appended.
     */
    private String configFile;
    /**
     * The folder the file chooser opens in. It is null until it is read from the config file or
     * recorded after the first file choice.
     */
    private String defaultFolderFw = null;
    /**
     * True when the config file was read without error but had no DefaultFolderFw line, so the
     * first file choice appends one.
     */
    private boolean addDefaultFolderFw = false;
    /**
     * True when the config file is missing, so the first file choice creates it while appending
     * the folder line.
     */
    private boolean addConfigFile = false;
    
    /**
     * Creates new form FwFrame
     */
    public FwFrame()
    {
        // The widgets must exist before setListData below and before any error text is written to
        // jLabelFeedbackText.
        initComponents();
                
        // Replaces the list's placeholder model with the real ports. At startup no port is open,
        // so every non-Bluetooth port is listed.
        jListComPorts.setListData(fwFrameGetComPortsList());
        
        
        // The file name is fixed and is joined to the home folder with the platform separator, so
        // the same name is looked up on every system.
        configFile = userHome + System.getProperty("file.separator") + "SwemaFwToolConfigFile.txt";
        // Only an existing regular file is read; a directory with that name counts as missing and
        // sets addConfigFile instead.
        File f = new File(configFile);
        if(f.exists() && !f.isDirectory())
        { 
            // Then read default firmware folder
            try(BufferedReader br = new BufferedReader(new FileReader(configFile))) 
            {
                String line;
                // Lines are scanned in file order and the first matching key wins, so a line
                // appended later never overrides an earlier one.
                while ((line = br.readLine()) != null) 
                {
                    // process the line.
                    if((line.length() > 15) && (line.substring(0,15).equals("DefaultFolderFw")))
                    { 
                        // The key is 15 characters and is followed by one separator character, so
                        // the value starts at index 16: 'DefaultFolderFw\tD' gives 'D'. The length
                        // test above skips a line holding only the key.
                        defaultFolderFw = line.substring(16);
                        break;
                    }
                }
                // Reached only when the whole file was read without error and no line matched. An
                // IOException skips this test and leaves both flags false, so nothing is appended
                // to the file later.
                if(null == defaultFolderFw)
                {
                    addDefaultFolderFw = true;
                }
            }
            catch(IOException ex)
            {
                // The read error is only shown in the feedback line, and the chooser then opens in
                // its default folder unless a key line was matched before the error.
                jLabelFeedbackText.setText("IO Exception");
            }
        }
        else
        {
            addConfigFile = true;
        }
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates every widget first, then configures each one and adds it at fixed pixel
        // coordinates in an AbsoluteLayout. The handlers reach the widgets through the fields
        // declared at the end of the class.
        jButtonGroupFwDownload = new javax.swing.ButtonGroup();
        jScrollPaneComPorts = new javax.swing.JScrollPane();
        jListComPorts = new javax.swing.JList<>();
        jLabelComPortsHeader = new javax.swing.JLabel();
        jButtonUsePortForDevice = new javax.swing.JButton();
        jLabelPortUseState = new javax.swing.JLabel();
        jButtonRefreshComPortsList = new javax.swing.JButton();
        jButtonStopUsingPortForDevice = new javax.swing.JButton();
        jLabelFeedbackText = new javax.swing.JLabel();
        jButtonGoToRegularMode = new javax.swing.JButton();
        jButtonGoToFwUpgradeMode = new javax.swing.JButton();
        jButtonGetInfo = new javax.swing.JButton();
        jLabelHwIdentity = new javax.swing.JLabel();
        jScrollPaneHwIdentity = new javax.swing.JScrollPane();
        jTableHwIdentity = new javax.swing.JTable();
        jLabelFwHeader = new javax.swing.JLabel();
        jScrollPaneFw = new javax.swing.JScrollPane();
        jTableFw = new javax.swing.JTable();
        jButtonSelectFirmwareFile = new javax.swing.JButton();
        jLabelSelectedNewFw = new javax.swing.JLabel();
        jLabelSelectedNewFwCrc = new javax.swing.JLabel();
        jLabelSelectedNewFwSize = new javax.swing.JLabel();
        jLabelUploadFileNameText = new javax.swing.JLabel();
        jScrollPaneSelectedNewFw = new javax.swing.JScrollPane();
        jTableSelectedNewFw = new javax.swing.JTable();
        jButtonChangeFirmware = new javax.swing.JButton();
        jLabelFwUploadLastPageNo = new javax.swing.JLabel();
        jLabelFwUploadCurrentPageNo = new javax.swing.JLabel();
        jLabelFwUploadLastPageNoText = new javax.swing.JLabel();
        jLabelFwUploadCurrentPageNoText = new javax.swing.JLabel();
        jLabelModeText = new javax.swing.JLabel();
        jLabelConfigFileHint = new javax.swing.JLabel();

        // Closing the window ends the program.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Examplo Firmware Tool v1.4");
        // Minimum, maximum and preferred size are the same and resizing is off, so the fixed
        // positions below stay inside the window.
        setMaximumSize(new java.awt.Dimension(1205, 740));
        setMinimumSize(new java.awt.Dimension(1205, 740));
        setName("mainFrame"); // NOI18N
        setPreferredSize(new java.awt.Dimension(1205, 740));
        setResizable(false);
        // AbsoluteLayout places each widget by the AbsoluteConstraints given when it is added, so
        // moving a widget means editing its coordinates.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // Placeholder model holding one entry; the constructor replaces it with the port list
        // right after this method returns.
        jListComPorts.setModel(new javax.swing.AbstractListModel<String>() {
            String[] strings = { "Dummy" };
            public int getSize() { return strings.length; }
            public String getElementAt(int i) { return strings[i]; }
        });
        jScrollPaneComPorts.setViewportView(jListComPorts);

        getContentPane().add(jScrollPaneComPorts, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 38, 240, 93));

        jLabelComPortsHeader.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jLabelComPortsHeader.setText("1. Select COM port");
        getContentPane().add(jLabelComPortsHeader, new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 15, 114, -1));

        jButtonUsePortForDevice.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jButtonUsePortForDevice.setText("2. Use port");
        // Each button's listener only forwards to its handler method, and the handler checks
        // yellowBrickRoadState before it does anything.
        jButtonUsePortForDevice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUsePortForDeviceActionPerformed(evt);
            }
        });
        getContentPane().add(jButtonUsePortForDevice, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 149, 240, -1));
        jButtonUsePortForDevice.getAccessibleContext().setAccessibleName("");

        // The use-port and stop handlers update this label to show which port, if any, is open.
        jLabelPortUseState.setText("Not using port");
        getContentPane().add(jLabelPortUseState, new org.netbeans.lib.awtextra.AbsoluteConstraints(276, 153, 355, -1));

        jButtonRefreshComPortsList.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jButtonRefreshComPortsList.setText("Refresh COM ports list");
        jButtonRefreshComPortsList.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRefreshComPortsListActionPerformed(evt);
            }
        });
        getContentPane().add(jButtonRefreshComPortsList, new org.netbeans.lib.awtextra.AbsoluteConstraints(273, 38, -1, 93));

        jButtonStopUsingPortForDevice.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jButtonStopUsingPortForDevice.setText("Y. Stop using port");
        jButtonStopUsingPortForDevice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonStopUsingPortForDeviceActionPerformed(evt);
            }
        });
        getContentPane().add(jButtonStopUsingPortForDevice, new org.netbeans.lib.awtextra.AbsoluteConstraints(700, 149, 211, -1));

        // The main feedback line: nearly every handler and every reply branch writes its result or
        // the next expected click here.
        jLabelFeedbackText.setFont(new java.awt.Font("Segoe UI", 0, 16)); // NOI18N
        jLabelFeedbackText.setText("Welcome to Examplo Firmware Tool - select COM port and click 'Use port'");
        getContentPane().add(jLabelFeedbackText, new org.netbeans.lib.awtextra.AbsoluteConstraints(430, 70, 700, -1));

        jButtonGoToRegularMode.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jButtonGoToRegularMode.setText("X. Go to regular mode");
        jButtonGoToRegularMode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonGoToRegularModeActionPerformed(evt);
            }
        });
        getContentPane().add(jButtonGoToRegularMode, new org.netbeans.lib.awtextra.AbsoluteConstraints(700, 190, 211, -1));

        jButtonGoToFwUpgradeMode.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jButtonGoToFwUpgradeMode.setText("3. Go to FW upgrade mode");
        jButtonGoToFwUpgradeMode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonGoToFwUpgradeModeActionPerformed(evt);
            }
        });
        getContentPane().add(jButtonGoToFwUpgradeMode, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 190, 240, -1));

        jButtonGetInfo.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jButtonGetInfo.setText("4. Get info");
        jButtonGetInfo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonGetInfoActionPerformed(evt);
            }
        });
        getContentPane().add(jButtonGetInfo, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 231, 240, -1));

        jLabelHwIdentity.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jLabelHwIdentity.setText("Hardware & identity");
        getContentPane().add(jLabelHwIdentity, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 272, -1, -1));

        // One-row hardware table, filled in place by setValueAt from the identity updaters. Its
        // columns take model (0), part number (1), serial number (2), HW version (3) and
        // manufacturing date (4).
        jTableHwIdentity.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null, null}
            },
            new String [] {
                "Model", "Part number", "Serial number", "HW version", "Manufacturing date"
            }
        ) {
            // getColumnClass returns these per-column classes. Column 1 is declared Object while
            // the rest are String, and the identity updaters write strings into every column.
            Class[] types = new Class [] {
                java.lang.String.class, Object.class, java.lang.String.class, java.lang.String.class, java.lang.String.class
            };
            // All cells are read-only, so the table only displays what the device or the file
            // reported.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTableHwIdentity.setFocusable(false);
        jTableHwIdentity.setMaximumSize(new java.awt.Dimension(1100, 20));
        jTableHwIdentity.setRowSelectionAllowed(false);
        jTableHwIdentity.setShowVerticalLines(true);
        jScrollPaneHwIdentity.setViewportView(jTableHwIdentity);

        getContentPane().add(jScrollPaneHwIdentity, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 294, 1160, 47));

        jLabelFwHeader.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jLabelFwHeader.setText("Firmware");
        getContentPane().add(jLabelFwHeader, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 359, -1, -1));

        // Firmware table whose rows are chosen by flash area in updateFwTableSuccess and
        // updateFwTableFailure: bootloader execution goes to row 0, application execution to row 1
        // and the device table to row 2.
        jTableFw.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "FW type", "Model", "FW version", "FW description"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTableFw.setFocusable(false);
        jTableFw.setMaximumSize(new java.awt.Dimension(1100, 40));
        jTableFw.setRowSelectionAllowed(false);
        jTableFw.setShowVerticalLines(true);
        jScrollPaneFw.setViewportView(jTableFw);

        getContentPane().add(jScrollPaneFw, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 381, 1160, 79));

        jButtonSelectFirmwareFile.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jButtonSelectFirmwareFile.setText("5. Select firmware / device table file");
        jButtonSelectFirmwareFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSelectFirmwareFileActionPerformed(evt);
            }
        });
        getContentPane().add(jButtonSelectFirmwareFile, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 478, 240, -1));

        jLabelSelectedNewFw.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jLabelSelectedNewFw.setText("Selected new firmware");
        jLabelSelectedNewFw.setName(""); // NOI18N
        getContentPane().add(jLabelSelectedNewFw, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 519, 151, -1));

        jLabelSelectedNewFwCrc.setText("-");
        getContentPane().add(jLabelSelectedNewFwCrc, new org.netbeans.lib.awtextra.AbsoluteConstraints(184, 519, -1, -1));

        jLabelSelectedNewFwSize.setText("-");
        getContentPane().add(jLabelSelectedNewFwSize, new org.netbeans.lib.awtextra.AbsoluteConstraints(282, 519, -1, -1));

        jLabelUploadFileNameText.setText("-");
        getContentPane().add(jLabelUploadFileNameText, new org.netbeans.lib.awtextra.AbsoluteConstraints(390, 519, -1, -1));

        // One-row table describing the chosen file, filled from its header by updateSelFwTable
        // before anything is sent to the device.
        jTableSelectedNewFw.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null}
            },
            new String [] {
                "FW type", "Model", "FW version", "FW description"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTableSelectedNewFw.setFocusable(false);
        jTableSelectedNewFw.setMaximumSize(new java.awt.Dimension(1100, 20));
        jTableSelectedNewFw.setRowSelectionAllowed(false);
        jTableSelectedNewFw.setShowVerticalLines(true);
        jScrollPaneSelectedNewFw.setViewportView(jTableSelectedNewFw);

        getContentPane().add(jScrollPaneSelectedNewFw, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 541, 1160, 47));

        // The change button starts the upload only in NEW_FW_SELECTED; in other states its handler
        // only shows a hint.
        jButtonChangeFirmware.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jButtonChangeFirmware.setText("6. Change firmware / device table");
        jButtonChangeFirmware.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonChangeFirmwareActionPerformed(evt);
            }
        });
        getContentPane().add(jButtonChangeFirmware, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 606, 240, -1));

        // The page labels show upload progress. The change handler sets the page range and
        // 'Erasing', and reply handling writes the number of each page as it starts.
        jLabelFwUploadLastPageNo.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jLabelFwUploadLastPageNo.setText("Pages");
        getContentPane().add(jLabelFwUploadLastPageNo, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 647, -1, -1));

        jLabelFwUploadCurrentPageNo.setFont(new java.awt.Font("Segoe UI", 1, 12)); // NOI18N
        jLabelFwUploadCurrentPageNo.setText("Current page");
        getContentPane().add(jLabelFwUploadCurrentPageNo, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 669, -1, -1));

        jLabelFwUploadLastPageNoText.setText("-");
        getContentPane().add(jLabelFwUploadLastPageNoText, new org.netbeans.lib.awtextra.AbsoluteConstraints(100, 647, -1, -1));

        jLabelFwUploadCurrentPageNoText.setText("-");
        getContentPane().add(jLabelFwUploadCurrentPageNoText, new org.netbeans.lib.awtextra.AbsoluteConstraints(100, 669, -1, -1));

        jLabelModeText.setText("Normally in regular mode when starting");
        getContentPane().add(jLabelModeText, new org.netbeans.lib.awtextra.AbsoluteConstraints(276, 193, -1, -1));

        // The hint names a fixed Windows-style path, while the constructor builds the real path
        // from user.home.
        jLabelConfigFileHint.setText("After first use, the default path to your firmware folder can be edited in file C:\\Users\\YourUserName\\SwemaFwToolConfigFile.txt");
        getContentPane().add(jLabelConfigFileHint, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 485, -1, -1));

        // pack sizes the frame to its preferred size, which equals the fixed size set above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Switches to the Nimbus look and feel if the runtime has it, otherwise keeps the default one,
     * then builds and shows the frame on the event dispatch thread.
     */
    public static void main(String args[])
    {
        try
        {
            // The first installed look and feel named Nimbus is used; if none matches, the loop
            // ends without changing anything.
            for(UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
            {
                if("Nimbus".equals(info.getName()))
                {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch(ClassNotFoundException ex)
        {
            // Each of these failures is only logged at SEVERE, and startup continues with the
            // current look and feel.
            java.util.logging.Logger.getLogger(FwFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch(InstantiationException ex)
        {
            java.util.logging.Logger.getLogger(FwFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch(IllegalAccessException ex)
        {
            java.util.logging.Logger.getLogger(FwFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch(UnsupportedLookAndFeelException ex)
        {
            java.util.logging.Logger.getLogger(FwFrame.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The frame is created inside invokeLater, so the constructor, with its port listing and
        // config read, runs on the event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                mainFrame = new FwFrame();
                mainFrame.setVisible(true);
            }
        });
    }
    
    /**
     * A click opens a port only in IDLE; in every other state nothing changes except the hint
     * naming the expected next click. On success the port is set to 28800 baud and a data listener
     * is attached. The listener unframes the device's replies and passes each complete frame to
     * processReceivedMessage.
     */
    private void jButtonUsePortForDeviceActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonUsePortForDeviceActionPerformed
    {//GEN-HEADEREND:event_jButtonUsePortForDeviceActionPerformed
        // Try to use the selected port
        // If success, get that COM port ready and change textarea
        // If no success, change textarea to say so
            
        if(FirmwareTool.yellowBrickRoadState.IDLE == yellowBrickRoadState)
        {
            // The entries are the name-and-description strings built by fwFrameGetComPortsList;
            // null means nothing is selected.
            String selVal = jListComPorts.getSelectedValue();
            if(null != selVal)
            {
                // Cutting at the first space gives back the system port name: 'COM3 USB Serial
                // Device' becomes 'COM3'.
                selVal = selVal.substring(0,selVal.indexOf(" "));
            }
            if(null != selVal)
            {
                // Because of the short-circuit &&, openPort is tried only on a port whose name
                // matches the selection.
                for(SerialPort comPort : comPortsList)
                {
                    if((selVal.equals(comPort.getSystemPortName())) && (comPort.openPort()))
                    { 
                        comPortInUse = comPort;
                        comPortInUse.setBaudRate(28800);
                        // Listing the ports again now that comPortInUse is set removes the open
                        // port from the selection list.
                        jListComPorts.setListData(fwFrameGetComPortsList());
                        jLabelPortUseState.setText("Using port " + comPortInUse.getSystemPortName() + " " + comPortInUse.getPortDescription());
                        jLabelFeedbackText.setText("Port use attempt success - click 'Go to FW upgrade mode' or 'Stop using port'");
                        
                        // From here only the go-to-upgrade-mode and stop buttons are accepted.
                        yellowBrickRoadState = FirmwareTool.yellowBrickRoadState.PORT_IN_USE;

                        // Registered once for each successful open. The callback decodes bytes
                        // into the static input buffer, so one reply may be spread over several
                        // events.
                        comPortInUse.addDataListener(new SerialPortDataListener()
                        {
                            @Override
                            public int getListeningEvents()
                            {
                                // Only data-available events are asked for; serialEvent still
                                // drops any other event type.
                                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
                            }

                            @Override
                            public void serialEvent(SerialPortEvent event)
                            {
                                if(event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) 
                                {
                                    return;
                                }
        
                                // While a finished frame has not been handled yet, new bytes stay
                                // in the port's buffer and are read in a later event.
                                if(!fefdfcMessageComplete)
                                {
                                    // Get data
                                    int bytesAvailableCount = comPortInUse.bytesAvailable();
                                    // Bytes are read one at a time so each can be compared with
                                    // the framing tokens before it is stored.
                                    byte newDataByteArray[] = new byte[1];
                                    while(bytesAvailableCount > 0)
                                    {
                                        bytesAvailableCount--;
                                        comPortInUse.readBytes(newDataByteArray, 1);
                                        // Masking with 0xFF turns the signed byte into the range 0
                                        // to 255, the range the tokens and frame fields are
                                        // compared in.
                                        int intVal = (newDataByteArray[0] & 0xFF);

                                        if(feFdFcEncoding)
                                        {
                                            if(fefdfcEscapeReceived)
                                            {
                                                // An escaped byte travels as 255 minus its value, so
                                                // subtracting again gives it back: a value v is sent
                                                // as the escape token followed by 255 - v, and 255 -
                                                // (255 - v) = v. The restored byte is stored even if
                                                // it equals a token.
                                                storeInputByte(255 - intVal);
                                                fefdfcEscapeReceived = false;
                                            }
                                            else
                                            {
                                                if(FirmwareTool.FEFDFC_ESCAPE_TOKEN == intVal)
                                                {
                                                    fefdfcEscapeReceived = true;
                                                }
                                                else if(FirmwareTool.FEFDFC_START_TOKEN == intVal)
                                                {
                                                    // A start token begins a new frame: whatever was
                                                    // partly received is dropped and an earlier overflow
                                                    // is cleared.
                                                    inputDataCounter = 0;
                                                    inputDataOverflow = false;
                                                }
                                                else if(FirmwareTool.FEFDFC_END_TOKEN == intVal)
                                                {
                                                    // The end token is stored as well, so the frame in
                                                    // inputDataArray ends with it. The break leaves any
                                                    // later bytes unread until the next event.
                                                    if(storeInputByte(intVal))
                                                    {
                                                        fefdfcMessageComplete = true;
                                                        break;
                                                    }
                                                    // Frame did not fit in the input buffer - drop it
                                                    inputDataOverflow = false;
                                                    // Reset, like the overflow flag, so the bytes that
                                                    // follow fill the buffer from its start.
                                                    inputDataCounter = 0;
                                                }
                                                else if(FirmwareTool.FEFDFC_XON_TOKEN == intVal)
                                                {
                                                    // Flow-control tokens only switch comPortInUseXoff
                                                    // and never become part of the frame.
                                                    comPortInUseXoff = false;
                                                }
                                                else if(FirmwareTool.FEFDFC_XOFF_TOKEN == intVal)
                                                {
                                                    comPortInUseXoff = true;
                                                }
                                                else
                                                {
                                                    // Every other byte is frame content; after an
                                                    // overflow these stores fail without any message
                                                    // until the next start token.
                                                    storeInputByte(intVal);
                                                }
                                            }
                                        }

                                        // When the counted bytes are used up, bytesAvailable is
                                        // asked again, so bytes that came in during the loop are
                                        // read in the same event.
                                        if(0 == bytesAvailableCount)
                                        {
                                            bytesAvailableCount = comPortInUse.bytesAvailable();
                                        }
                                    } // while

                                    if(fefdfcMessageComplete)
                                    {
                                        // processReceivedMessage reads the frame straight from
                                        // inputDataArray. The flag is cleared only after it
                                        // returns, so no new bytes are stored while it parses.
                                        processReceivedMessage();
                                        fefdfcMessageComplete = false;
                                    } 
                                } // if(!fefdfcMessageComplete)   
                            }  // public void serialEvent(SerialPortEvent event)
                        });  //    comPortInUse.addDataListener(new SerialPortDataListener()
                    } // if((selVal.equals(comPort.getSystemPortName())) && (comPort.openPort()))
                }
                // Still null here means that no listed port had the selected name or that openPort
                // failed.
                if(null == comPortInUse)
                {
                    jLabelPortUseState.setText("Not using port");
                    jLabelFeedbackText.setText("Port use attempt failure");
                }
            }
            else
            {
                // Reached when nothing is selected in the list.
                jLabelFeedbackText.setText("Wrong button sequence - select COM port and click 'Use port'");
            }
        }
        else if(FirmwareTool.yellowBrickRoadState.PORT_IN_USE == yellowBrickRoadState)
        {
            // This branch and the ones after it leave the state and the port alone and only tell
            // the user which clicks the current state accepts.
            jLabelFeedbackText.setText("Wrong button sequence - click 'Go to FW upgrade mode' or 'Stop using port'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_GO_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Gone to FW upgrade mode' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.GONE_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Get info' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_GET_INFO == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Info received' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.INFO_RECEIVED == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Select firmware file' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.NEW_FW_SELECTED == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Change firmware' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.CHANGING_FW == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Rebooting into new FW' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_REBOOT == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Stop using port', await reboot, and click 'Refresh COM ports list'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENDING_GO_TO_REGULAR_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Gone to regular mode' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.GONE_TO_REGULAR_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Go to FW upgrade mode' or 'Stop using port'");
        }
    }//GEN-LAST:event_jButtonUsePortForDeviceActionPerformed

    /**
     * Lists the ports again in any state; an open port stays hidden.
     */
    private void jButtonRefreshComPortsListActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonRefreshComPortsListActionPerformed
    {//GEN-HEADEREND:event_jButtonRefreshComPortsListActionPerformed
        // Check what COM ports are available and update pane
        jListComPorts.setListData(fwFrameGetComPortsList());
    }//GEN-LAST:event_jButtonRefreshComPortsListActionPerformed

    /**
     * Closes the port only in PORT_IN_USE, GONE_TO_REGULAR_MODE or SENT_REBOOT and returns the
     * flow to IDLE; every other state only gets a hint. SENT_REBOOT is included so the port can be
     * let go while the device restarts.
     */
    private void jButtonStopUsingPortForDeviceActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonStopUsingPortForDeviceActionPerformed
    {//GEN-HEADEREND:event_jButtonStopUsingPortForDeviceActionPerformed
        // Stop using port and set textarea saying so and close port
        if((FirmwareTool.yellowBrickRoadState.PORT_IN_USE == yellowBrickRoadState)
         ||(FirmwareTool.yellowBrickRoadState.GONE_TO_REGULAR_MODE == yellowBrickRoadState)
         ||(FirmwareTool.yellowBrickRoadState.SENT_REBOOT == yellowBrickRoadState))
        {
            if(null != comPortInUse)
            {
                // The port is closed before the reference is dropped, so the handle is released
                // and the next listing shows the port again.
                comPortInUse.closePort();
                comPortInUse = null;
                jLabelPortUseState.setText("Not using port");
                jLabelFeedbackText.setText("Stop using port success - close program or select COM Port and click 'Use port'");
                // With no port open, only the use-port button is accepted next.
                yellowBrickRoadState = FirmwareTool.yellowBrickRoadState.IDLE;
            }
            else
            {
                jLabelFeedbackText.setText("Was not using port");
            }
            // The list is rebuilt in both branches, so ports that appear after a device reboot
            // show up.
            jListComPorts.setListData(fwFrameGetComPortsList());

        }
        else if(FirmwareTool.yellowBrickRoadState.IDLE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - select COM port and click 'Use port'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_GO_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Gone to FW upgrade mode' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.GONE_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Get info' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_GET_INFO == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Info received' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.INFO_RECEIVED == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Select firmware file' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.NEW_FW_SELECTED == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Change firmware' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.CHANGING_FW == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Rebooting into new FW' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENDING_GO_TO_REGULAR_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Gone to regular mode' or restart instrument and FW upgrade tool");
        }
    }//GEN-LAST:event_jButtonStopUsingPortForDeviceActionPerformed

    /**
     * Starts upgrade mode from PORT_IN_USE or GONE_TO_REGULAR_MODE. The state becomes
     * SENT_GO_TO_FW_UPGRADE_MODE before the bytes go out, so a reply handled by the listener finds
     * the state it checks for.
     */
    private void jButtonGoToFwUpgradeModeActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonGoToFwUpgradeModeActionPerformed
    {//GEN-HEADEREND:event_jButtonGoToFwUpgradeModeActionPerformed
        if((FirmwareTool.yellowBrickRoadState.PORT_IN_USE == yellowBrickRoadState)
         ||(FirmwareTool.yellowBrickRoadState.GONE_TO_REGULAR_MODE == yellowBrickRoadState))
        {
            // In these states a null port only shows a message, and the state stays where it is.
            if(null != comPortInUse)
            {
                jLabelFeedbackText.setText("Sent Go To FW upgrade mode");
                yellowBrickRoadState = FirmwareTool.yellowBrickRoadState.SENT_GO_TO_FW_UPGRADE_MODE;
                sendGoToFwUpgradeMode();
            }
            else
            {
                jLabelFeedbackText.setText("Not using port");
            }
        }
        else if(FirmwareTool.yellowBrickRoadState.IDLE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - select COM port and click 'Use port'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_GO_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Gone to FW upgrade mode' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.GONE_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Get info' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_GET_INFO == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Info received' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.INFO_RECEIVED == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Select firmware file' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.NEW_FW_SELECTED == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Change firmware' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.CHANGING_FW == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Rebooting into new FW' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_REBOOT == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Stop using port', await reboot, and click 'Refresh COM ports list'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENDING_GO_TO_REGULAR_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Gone to regular mode' or restart instrument and FW upgrade tool");
        }
    }//GEN-LAST:event_jButtonGoToFwUpgradeModeActionPerformed

    /**
     * Accepted from GONE_TO_FW_UPGRADE_MODE, INFO_RECEIVED and NEW_FW_SELECTED, which are all
     * before an upload starts; CHANGING_FW and the waiting states are refused with a hint.
     */
    private void jButtonGoToRegularModeActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonGoToRegularModeActionPerformed
    {//GEN-HEADEREND:event_jButtonGoToRegularModeActionPerformed
        // This should never happen while uploading or in mid-update with Bootloader...
        if((FirmwareTool.yellowBrickRoadState.GONE_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
        ||(FirmwareTool.yellowBrickRoadState.INFO_RECEIVED == yellowBrickRoadState)
        ||(FirmwareTool.yellowBrickRoadState.NEW_FW_SELECTED == yellowBrickRoadState))
        {
            // IDLE is what remains if no port is open. With a port, it is replaced by
            // SENDING_GO_TO_REGULAR_MODE right away.
            yellowBrickRoadState = FirmwareTool.yellowBrickRoadState.IDLE;
            if(null != comPortInUse)
            {
                jLabelFeedbackText.setText("Sent Go to regular mode");
                // Set before the request goes out, because the reply handler only moves to
                // GONE_TO_REGULAR_MODE from this state.
                yellowBrickRoadState = FirmwareTool.yellowBrickRoadState.SENDING_GO_TO_REGULAR_MODE;
                sendGoToRegularMode();
            }
            else
            {
                jLabelFeedbackText.setText("Not Using Port");
            }
        }
        else if(FirmwareTool.yellowBrickRoadState.IDLE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - select COM port and click 'Use port'");
        }
        else if(FirmwareTool.yellowBrickRoadState.PORT_IN_USE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Go to FW upgrade mode' or 'Stop using port'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_GO_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Gone to FW upgrade mode' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_GET_INFO == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Info received' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.CHANGING_FW == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Rebooting into new FW' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_REBOOT == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Stop using port', await reboot, and click 'Refresh COM ports list'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENDING_GO_TO_REGULAR_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Gone to regular mode' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.GONE_TO_REGULAR_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Go to FW upgrade mode' or 'Stop using port'");
        }
    }//GEN-LAST:event_jButtonGoToRegularModeActionPerformed

    /**
     * Accepted only in NEW_FW_SELECTED. It maps the file's FW type to a storage area, rounds the
     * image size up to the page and chunk grid, pads the gap with 0xFF, takes the CRC of the
     * padded image and sends the init request. Chunks are sent only once the init reply arrives.
     */
    private void jButtonChangeFirmwareActionPerformed(java.awt.event.ActionEvent evt) //GEN-FIRST:event_jButtonChangeFirmwareActionPerformed
    {
        if(FirmwareTool.yellowBrickRoadState.NEW_FW_SELECTED == yellowBrickRoadState)
        {
            // Stays -1 when the FW type is none of the three known ones, which leads to the 'No
            // destination area selection' message.
            int area = -1;
            // The filename label keeps '-' until a file has been chosen, so this is the test that
            // a file was chosen.
            if(jLabelUploadFileNameText.getText().equalsIgnoreCase("-") == false)
            {
                if(FirmwareTool.FW_TYPE_BOOTLOADER == fwUploadSelectedFileFwType)
                {
                    area = FirmwareTool.FLASH_AREA_BOOTLOADER_STORAGE;  // Bootloader storage area
                }
                else if(FirmwareTool.FW_TYPE_APPLICATION == fwUploadSelectedFileFwType)
                {
                    area = FirmwareTool.FLASH_AREA_APPLICATION_STORAGE;  // Application storage area
                }
                else if(FirmwareTool.FW_TYPE_DEVICE_TABLE == fwUploadSelectedFileFwType)
                {
                    // A device table is uploaded into the application storage area; the apply
                    // command later copies it to the device table area instead of the application
                    // execution area.
                    area = FirmwareTool.FLASH_AREA_APPLICATION_STORAGE;  // Application storage area for device table update
                }

                if(area >= 0)
                {
                    // -1 means no file was read. In that case nothing is sent, no message is shown
                    // and the state stays NEW_FW_SELECTED.
                    if(fwUploadFileSize != -1)
                    {
                        // A page holds 4096 bytes, sent as chunks 0 to 84 of 48 bytes each (4080
                        // bytes) followed by chunk 85 with the last 16 bytes.
                        int fullPageCount = fwUploadFileSize / 4096;
                        int lastPartialPageByteCount = fwUploadFileSize - (fullPageCount * 4096);
                        if(0 == lastPartialPageByteCount)
                        {
                            // Whole pages need no padding: for 8192 bytes, fullPageCount is 2, the
                            // last page is 1 and it ends on chunk 85.
                            fwUploadFileAlignedByteSize = fullPageCount * 4096;
                            fwUploadLastPageNo = fullPageCount - 1;
                            fwUploadLastPageLastChunkNo = 85;
                            fwUploadFileAlignedSizeCrc = modbusCrc16Calculator.calculateCrc16(fwUploadFileArray, 0, fwUploadFileAlignedByteSize, 0xFFFF);
                        }
                        else
                        {
                            // The partial page becomes the last page, numbered right after the
                            // full ones.
                            fwUploadLastPageNo = fullPageCount;

                            // Example: 5000 bytes give one full page and 904 bytes more; 904 / 48
                            // = 18 full chunks (864 bytes), leaving 40 bytes.
                            int fullChunk6Count = (lastPartialPageByteCount / 48);
                            // last chunk could be a part of a chunk if we chunk by 48 bytes
                            int lastPartialChunkByteCount = lastPartialPageByteCount - (fullChunk6Count * 48);
                            // Continuing the example, 4096 + 864 = 4960 bytes are covered by whole
                            // chunks.
                            fwUploadFileAlignedByteSize = (fullPageCount * 4096) + (fullChunk6Count * 48);
                            if(0 == lastPartialChunkByteCount)
                            {
                                // Example: 4096 + 96 bytes give 2 full chunks and nothing left
                                // over, so chunk 1 ends the image at 4192 bytes and the padding
                                // loop below writes nothing.
                                fwUploadLastPageLastChunkNo = fullChunk6Count - 1;  // Minus one since numbering starts at 0
                            }
                            else
                            {
                                // The leftover bytes take one more chunk: in the 5000-byte example
                                // that is chunk 18, and the aligned size grows by 48 to 5008.
                                fwUploadLastPageLastChunkNo = fullChunk6Count;
                                // 85 full chunks fill 4080 bytes, so a remainder, at most 15
                                // bytes, falls into the 16-byte tail chunk: 4096 + 4085 bytes give
                                // 4096 + 4080 + 16 = 8192.
                                if(85 == fullChunk6Count)
                                {
                                    fwUploadFileAlignedByteSize += 16;
                                }
                                else
                                {
                                    fwUploadFileAlignedByteSize += 48;
                                }
                            }
                            // Bytes from the end of the file up to the aligned size are set to
                            // 0xFF, so the CRC and the last chunk cover known values; in the
                            // 5000-byte example indexes 5000 to 5007 are filled.
                            int padIdx = fwUploadFileSize;
                            while(padIdx < fwUploadFileAlignedByteSize)
                            {
                                fwUploadFileArray[padIdx++] = (byte) 0xFF;
                            }
                            // The CRC covers the padded length, the same bytes the chunks will
                            // carry, so the device's check can match it.
                            fwUploadFileAlignedSizeCrc = modbusCrc16Calculator.calculateCrc16(fwUploadFileArray, 0, fwUploadFileAlignedByteSize, 0xFFFF);
                        }

                        // With page writes on the last chunk turned off, the bit field starts as
                        // all ones and is narrowed by the replies.
                        if(!fwUploadWritePageOnLastChunk)
                        {
                            for(int n=0; n<12; n++)
                            {
                                fwUploadBroadcastBitField[n] = 0xFF;
                            }
                        }

                        // Write values used for firmware upload
                        fwUploadFlashArea = area;
                        // SENT_FW_UPLOAD_INIT is set before the request goes out, because the init
                        // reply handler checks for it.
                        fwUploadState = FirmwareTool.fwUploadState.SENT_FW_UPLOAD_INIT;
                        jLabelFeedbackText.setText("Uploading FW");
                        // Shows the page range, for example '0 - 1' for the 5000-byte image.
                        jLabelFwUploadLastPageNoText.setText("0 - " + Integer.toString(fwUploadLastPageNo));
                        jLabelFwUploadCurrentPageNoText.setText("Erasing");
                        // In CHANGING_FW every button handler except the refresh only shows a wait
                        // message, until a valid apply reply moves the flow to SENT_REBOOT.
                        yellowBrickRoadState = FirmwareTool.yellowBrickRoadState.CHANGING_FW;
                        sendFwUploadInit(fwUploadFlashArea, fwUploadFileAlignedByteSize, fwUploadFileAlignedSizeCrc, fwUploadWritePageOnLastChunk);
                    }
                }
                else if(-1 == area)
                {
                    jLabelFeedbackText.setText("No destination area selection");
                }
                else
                {
                    jLabelFeedbackText.setText("Invalid destination area selection");
                }
            }
            else
            {
                jLabelFeedbackText.setText("No upload file selection");
            }
        }
        else if(FirmwareTool.yellowBrickRoadState.IDLE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - select COM port and click 'Use port'");
        }
        else if(FirmwareTool.yellowBrickRoadState.PORT_IN_USE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Go to FW upgrade mode' or 'Stop using port'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_GO_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Gone to FW upgrade mode' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.GONE_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Get info' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_GET_INFO == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Info received' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.INFO_RECEIVED == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Select firmware file' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.CHANGING_FW == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Rebooting into new FW' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_REBOOT == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Stop using port', await reboot, and click 'Refresh COM ports list'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENDING_GO_TO_REGULAR_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Gone to regular mode' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.GONE_TO_REGULAR_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Go to FW upgrade mode' or 'Stop using port'");
        }
    }//GEN-LAST:event_jButtonChangeFirmwareActionPerformed

    /**
     * Accepted only in INFO_RECEIVED. It opens a chooser in the remembered folder and reads a
     * 1200-byte header and the whole file. It then shows size and CRC, fills the selected-file
     * table and moves to NEW_FW_SELECTED. The first successful choice may also store its folder in
     * the config file.
     */
    private void jButtonSelectFirmwareFileActionPerformed(java.awt.event.ActionEvent evt) //GEN-FIRST:event_jButtonSelectFirmwareFileActionPerformed
    {
        if(FirmwareTool.yellowBrickRoadState.INFO_RECEIVED == yellowBrickRoadState)
        {
            JFileChooser fileChooser;
            // The remembered folder comes from the config file or from a folder stored earlier in
            // this run.
            if(null != defaultFolderFw)
            {
                fileChooser = new JFileChooser(defaultFolderFw);

            }
            else
            {
                fileChooser = new JFileChooser();
            }
            // The dialog is modal, so the handler waits here until the user closes it.
            int result = fileChooser.showOpenDialog(null);
            if(result == JFileChooser.APPROVE_OPTION)
            {
                // user selects a file
                fwUploadFile = fileChooser.getSelectedFile();
                // Perhaps also perform some validity checks (e.g. correct file type)

                fwUploadPathAndName = fwUploadFile.getPath();
                // The label text doubles as the file-chosen marker that the change handler checks.
                jLabelUploadFileNameText.setText(fwUploadPathAndName);
                // Upload file validation 
                byte[] readArray = new byte[1200];
                try
                {
                    fwUploadFileInputStream = new FileInputStream(fwUploadFile);
                    // The header feeds updateSelFwTable. In a file shorter than 1200 bytes the
                    // rest of the array stays zero, which that method reads as empty strings.
                    fwUploadFileInputStream.read(readArray, 0, 1200);   // Read header
                    fwUploadFileInputStream.close();
                    // Read whole file
                    FileInputStream strm = new FileInputStream(fwUploadFile);
                    // A new 640 KiB buffer is made for each choice, so padding from an earlier
                    // upload can't end up in this image.
                    fwUploadFileArray = new byte[640 * 1024];
                    // The return value is the number of bytes read. For an empty file it is -1,
                    // which the change handler treats as no file read.
                    fwUploadFileSize = strm.read(fwUploadFileArray);
                    strm.close();
                    // Calculate file CRC
                    fwUploadFileCrc = modbusCrc16Calculator.calculateCrc16(fwUploadFileArray, 0, fwUploadFileSize, 0xFFFF);  //File CRC 
                    jLabelSelectedNewFwCrc.setText("CRC: " + Integer.toString(fwUploadFileCrc));
                    jLabelSelectedNewFwSize.setText("Size: " + Integer.toString(fwUploadFileSize));
                    // The table is filled from the header alone, so it shows what the file says
                    // about itself before anything is sent.
                    updateSelFwTable(readArray);
                    // The state moves on even if the config write below fails.
                    yellowBrickRoadState = FirmwareTool.yellowBrickRoadState.NEW_FW_SELECTED;
                    jLabelFeedbackText.setText("Firmware file selected - click 'Change firmware' or 'Go to regular mode'");

                    // The folder is stored at most once: only while none is known and the file or
                    // its key was missing. After a write defaultFolderFw is set, so later choices
                    // skip this block.
                    if((null == defaultFolderFw) && ((true == addConfigFile) || (true == addDefaultFolderFw)))
                    {
                        try 
                        {
                            // Write default firmware folder
                            defaultFolderFw = fwUploadFile.getCanonicalFile().getParent();
                            // The line uses the same key and tab layout the constructor parses.
                            // The leading newline puts it on its own line even if the file has no
                            // final newline.
                            String str = "\nDefaultFolderFw\t" + defaultFolderFw + "\n";
                            // CREATE makes the file if it is missing, and APPEND keeps the lines
                            // already in it.
                            Files.write(Paths.get(configFile), str.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                        }
                        catch(IOException e) 
                        {
                            jLabelFeedbackText.setText("IO Exception");
                        }
                    }
                }
                catch(IOException e)
                {
                    // A read failure leaves the state at INFO_RECEIVED, so the user can choose
                    // again.
                    jLabelFeedbackText.setText("IO exception");
                }
            }
            else
            {
                jLabelFeedbackText.setText("No file selection");
            }
        }
        else if(FirmwareTool.yellowBrickRoadState.IDLE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - select COM port and click 'Use port'");
        }
        else if(FirmwareTool.yellowBrickRoadState.PORT_IN_USE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Go to FW upgrade mode' or 'Stop using port'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_GO_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Gone to FW upgrade mode' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.GONE_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Get info' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_GET_INFO == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Info received' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.NEW_FW_SELECTED == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Change firmware' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.CHANGING_FW == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Rebooting into new FW' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_REBOOT == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Stop using port', await reboot, and click 'Refresh COM ports list'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENDING_GO_TO_REGULAR_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Gone to regular mode' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.GONE_TO_REGULAR_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Go to FW upgrade mode' or 'Stop using port'");
        }
    }//GEN-LAST:event_jButtonSelectFirmwareFileActionPerformed

    /**
     * Accepted only in GONE_TO_FW_UPGRADE_MODE. It starts a chain in which each reply handled by
     * processReceivedMessage sends the next request: first the hardware identity, then FW info for
     * bootloader execution, application execution and the device table.
     */
    private void jButtonGetInfoActionPerformed(java.awt.event.ActionEvent evt) //GEN-FIRST:event_jButtonGetInfoActionPerformed
    {
        if(FirmwareTool.yellowBrickRoadState.GONE_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
        {
            if(null != comPortInUse)
            {
                // Start getting info
                getInfoProgress = FirmwareTool.getInfoState.SENT_HW_REQ;
                // Both state fields are set before sending, so the first reply is matched against
                // SENT_HW_REQ and SENT_GET_INFO.
                yellowBrickRoadState = FirmwareTool.yellowBrickRoadState.SENT_GET_INFO;
                sendFwRequestHwIdentityInfo();
            }
            else
            {
                jLabelFeedbackText.setText("Failure - no port in use");
            }
        }
        else if(FirmwareTool.yellowBrickRoadState.IDLE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - select COM port and click 'Use port'");
        }
        else if(FirmwareTool.yellowBrickRoadState.PORT_IN_USE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Go to FW upgrade mode' or 'Stop using port'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_GO_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Gone to FW upgrade mode' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_GET_INFO == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Info received' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.INFO_RECEIVED == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Select firmware file' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.NEW_FW_SELECTED == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Change firmware' or 'Go to regular mode'");
        }
        else if(FirmwareTool.yellowBrickRoadState.CHANGING_FW == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Rebooting into new FW' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENT_REBOOT == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Stop using port', await reboot, and click 'Refresh COM ports list'");
        }
        else if(FirmwareTool.yellowBrickRoadState.SENDING_GO_TO_REGULAR_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Await 'Gone to regular mode' or restart instrument and FW upgrade tool");
        }
        else if(FirmwareTool.yellowBrickRoadState.GONE_TO_REGULAR_MODE == yellowBrickRoadState)
        {
            jLabelFeedbackText.setText("Wrong button sequence - click 'Go to FW upgrade mode' or 'Stop using port'");
        }
    }//GEN-LAST:event_jButtonGetInfoActionPerformed
    
    //------------------------------------------------------------------------------------------------------------------
    // Instance methods
    private String[] fwFrameGetComPortsList()
    {
        // COM ports
        SerialPort[] comPortsArray = SerialPort.getCommPorts();
        // The count covers all ports, including the Bluetooth ones dropped below.
        numComPorts = comPortsArray.length;
        
        // Filter and collect the relevant COM ports
        comPortsList = new  ArrayList<SerialPort>();
        
        int i;
        for(i=0; i<numComPorts; i++)
        {
            // Ports whose description is exactly the Bluetooth text are left out of comPortsList,
            // so they can't be opened from the list.
            String str = comPortsArray[i].getPortDescription();
            // BLUETOOTH IS NOT INTERESTING
            if(!str.equals("Bluetooth Peripheral Device"))
            {
                comPortsList.add(comPortsArray[i]);
            }
        }
        
        // Put strings in return list, leaving out the port in use. Only the ports left in take a
        // slot, so an open port that vanished (device rebooted) takes none.
        ArrayList<String> retStr = new ArrayList<String>();
        for(SerialPort comPort : comPortsList)
        {
            // The open port is identified by its system port name, which no other port shares.
            if((null == comPortInUse) ||!(comPortInUse.getSystemPortName().equals(comPort.getSystemPortName())))
            {
                // Name first, then the description, with a space between them; the use-port
                // handler cuts at that first space.
                retStr.add(comPort.getSystemPortName() + " " + comPort.getPortDescription());
            }
        }
        // With no eligible ports the array is empty and the list shows nothing.
        return retStr.toArray(new String[0]);
    }
    
    /**
     * Stores one decoded byte and reports whether it fit. After one refusal the overflow flag
     * makes every later store fail too, so a frame longer than the buffer is dropped instead of
     * cut short. The listener uses the false return for the end token to throw the frame away.
     */
    private static boolean storeInputByte(int value)
    {
        // The buffer holds 200 bytes: the 200th store goes to index 199 and succeeds, the 201st
        // fails.
        if(!inputDataOverflow && (inputDataCounter < inputDataArray.length))
        {
            inputDataArray[inputDataCounter++] = value;
            return true;
        }
        inputDataOverflow = true;
        return false;
    }
    
    /**
     * Dispatches the frame in inputDataArray on the function code in byte 1 and the subfunction in
     * byte 2. Each branch first checks the frame's CRC16, seeded with 0xFFFF over the bytes before
     * it and stored low byte first. It then checks that the reply fits the current state and sends
     * the next request, which is how info gathering and the upload move forward one reply at a
     * time.
     */
    private void processReceivedMessage()
    {
        // Byte 0 is not examined. Buffer values are already 0 to 255, so the masks change nothing.
        int functionCode = inputDataArray[1] & 0xFF;
        int subFunctionCode = inputDataArray[2] & 0xFF;
        // In each branch crcCalc covers the n bytes starting at index 0, and crcMess rebuilds the
        // sent value from bytes n and n+1, low byte first.
        int crcCalc, crcMess;
        
        if(FirmwareTool.FC_GEN == functionCode)  // Device bootloader functions
        {
            switch(subFunctionCode)
            {
            case FirmwareTool.FC_GEN_SFC_REBOOT_RES:  // Device reboot
                // A 6-byte reply: 4 header bytes, then the CRC at indexes 4 and 5, matching the
                // request layout.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 4, 0xFFFF);
                crcMess = ((inputDataArray[5] & 0xFF) << 8) + (inputDataArray[4] & 0xFF);
                if(crcCalc == crcMess)
                {
                    // The state stays SENT_REBOOT, where 'Stop using port' closes the port.
                    jLabelFeedbackText.setText("Device is rebooting - click 'Stop using port', await reboot, and click 'Refresh COM ports list'");
                }
                else
                {
                    jLabelFeedbackText.setText("CRC error in reboot response");
                }
                break;
            
            case FirmwareTool.FC_GEN_SFC_GO_TO_FW_MODE_RES:  // Go to firmware upgrade mode response
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 4, 0xFFFF);
                crcMess = ((inputDataArray[5] & 0xFF) << 8) + (inputDataArray[4] & 0xFF);
                if(crcCalc == crcMess)
                {
                    // A valid reply in any other state only shows a message and changes nothing.
                    if(FirmwareTool.yellowBrickRoadState.SENT_GO_TO_FW_UPGRADE_MODE == yellowBrickRoadState)
                    {
                        yellowBrickRoadState = FirmwareTool.yellowBrickRoadState.GONE_TO_FW_UPGRADE_MODE;
                        jLabelModeText.setText("In FW upgrade mode");
                        jLabelFeedbackText.setText("Gone to FW upgrade mode - click 'Get info' or 'Go to regular mode'");
                    }
                    else
                    {
                        jLabelFeedbackText.setText("Wrong Button Sequence");
                    }
                }
                else
                {
                    jLabelFeedbackText.setText("CRC error in Go to FW mode response");
                }                     
                break;
                
            case FirmwareTool.FC_GEN_SFC_GO_TO_REGULAR_MODE_RES:  // Go to regular mode response
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 4, 0xFFFF);
                crcMess = ((inputDataArray[5] & 0xFF) << 8) + (inputDataArray[4] & 0xFF);
                if(crcCalc == crcMess)
                {
                    // The label changes even outside SENDING_GO_TO_REGULAR_MODE, but the state
                    // moves on only from that state.
                    if(FirmwareTool.yellowBrickRoadState.SENDING_GO_TO_REGULAR_MODE == yellowBrickRoadState)
                    {
                        yellowBrickRoadState = FirmwareTool.yellowBrickRoadState.GONE_TO_REGULAR_MODE;
                        jLabelModeText.setText("In regular mode");
                    }
                    jLabelFeedbackText.setText("Gone to regular mode - click 'Stop using port' or 'Go to FW upgrade mode'");
                }
                else
                {
                    jLabelFeedbackText.setText("CRC error in Go to regular mode response");
                } 
                break;
                
            default:
                break;
            }
        }
        else if(FirmwareTool.FC_FW == functionCode)  // Firmware upgrade functions
        {
            switch(subFunctionCode)
            {
            case FirmwareTool.FC_FW_SFC_HW_IDENTITY_RES:  // Hardware and identity information
                // Byte 6 selects the layout. With 0 the CRC covers 27 bytes and sits at 27 and 28;
                // with any other value it covers 35 bytes at 35 and 36. The 8 extra bytes hold the
                // part number that updateHwIdentityTableSuccess reads when the value is 1.
                int ver = inputDataArray[6] & 0xFF;
                if(0 == ver)   // We have a legacy header
                {
                    crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 27, 0xFFFF);
                    crcMess = ((inputDataArray[28] & 0xFF) << 8) + (inputDataArray[27] & 0xFF);
                }
                else
                {
                    crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 35, 0xFFFF);
                    crcMess = ((inputDataArray[36] & 0xFF) << 8) + (inputDataArray[35] & 0xFF); 
                }
                if(crcCalc == crcMess)
                {
                    // Only a reply to the hardware request continues the chain; the next request
                    // asks for FW info on the bootloader execution area.
                    if(FirmwareTool.getInfoState.SENT_HW_REQ == getInfoProgress)
                    {
                        updateHwIdentityTableSuccess();
                        sendFwRequestFwInfo(FirmwareTool.FC_FW_SFC_FW_VER_REQ, FirmwareTool.FLASH_AREA_BOOTLOADER_EXECUTION);
                        getInfoProgress = FirmwareTool.getInfoState.FLASH_AREA_BOOTLOADER_EXECUTION;
                    }
                    else
                    {
                        jLabelFeedbackText.setText("Unexpected HW & identity response message");
                        getInfoProgress = FirmwareTool.getInfoState.IDLE;
                    }
                }
                else
                {
                    jLabelFeedbackText.setText("CRC error");
                    getInfoProgress = FirmwareTool.getInfoState.IDLE;
                }
                break;
                
            case FirmwareTool.FC_FW_SFC_FW_VER_RES:  // Requested FW and device table information
                // The FW info reply carries the CRC at 59 and 60 over the first 59 bytes, and byte
                // 4 names the flash area the answer belongs to.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 59, 0xFFFF);
                crcMess = ((inputDataArray[60] & 0xFF) << 8) + (inputDataArray[59] & 0xFF);
                if(crcCalc == crcMess)
                {
                    int area = inputDataArray[4] & 0xFF;
                    // The table row comes from the reply's own area byte, whatever step the chain
                    // is in.
                    updateFwTableSuccess(area);

                    // Each step asks for the next area: bootloader execution leads to application
                    // execution and then the device table. The storage branches lead from
                    // bootloader storage to application storage and then the device table.
                    if(FirmwareTool.getInfoState.FLASH_AREA_BOOTLOADER_EXECUTION == getInfoProgress)
                    {
                        sendFwRequestFwInfo(FirmwareTool.FC_FW_SFC_FW_VER_REQ, FirmwareTool.FLASH_AREA_APPLICATION_EXECUTION);
                        getInfoProgress = FirmwareTool.getInfoState.FLASH_AREA_APPLICATION_EXECUTION;
                    }
                    else if(FirmwareTool.getInfoState.FLASH_AREA_APPLICATION_EXECUTION == getInfoProgress)
                    {
                        sendFwRequestFwInfo(FirmwareTool.FC_FW_SFC_FW_VER_REQ, FirmwareTool.FLASH_AREA_DEVICE_TABLE);
                        getInfoProgress = FirmwareTool.getInfoState.FLASH_AREA_DEVICE_TABLE;
                    }
                    else if(FirmwareTool.getInfoState.FLASH_AREA_BOOTLOADER_STORAGE == getInfoProgress)
                    {
                        sendFwRequestFwInfo(FirmwareTool.FC_FW_SFC_FW_VER_REQ, FirmwareTool.FLASH_AREA_APPLICATION_STORAGE);
                        getInfoProgress = FirmwareTool.getInfoState.FLASH_AREA_APPLICATION_STORAGE;
                    }
                    else if(FirmwareTool.getInfoState.FLASH_AREA_APPLICATION_STORAGE == getInfoProgress)
                    {
                        sendFwRequestFwInfo(FirmwareTool.FC_FW_SFC_FW_VER_REQ, FirmwareTool.FLASH_AREA_DEVICE_TABLE);
                        getInfoProgress = FirmwareTool.getInfoState.FLASH_AREA_DEVICE_TABLE;
                    }
                    else if(FirmwareTool.getInfoState.FLASH_AREA_DEVICE_TABLE == getInfoProgress)
                    {
                        // The device table reply ends the chain, and the flow moves to
                        // INFO_RECEIVED only from SENT_GET_INFO.
                        getInfoProgress = FirmwareTool.getInfoState.IDLE;
                        if(FirmwareTool.yellowBrickRoadState.SENT_GET_INFO == yellowBrickRoadState)
                        {
                            yellowBrickRoadState = FirmwareTool.yellowBrickRoadState.INFO_RECEIVED;
                            jLabelFeedbackText.setText("Info received - click 'Select firmware file' or 'Go To regular mode'");
                            
                        }
                        else
                        {
                            jLabelFeedbackText.setText("Wrong button sequence");
                        }
                    }
                }
                else
                {
                    jLabelFeedbackText.setText("CRC error");
                    getInfoProgress = FirmwareTool.getInfoState.IDLE;
                }
                break;
                
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_INIT:  // FW upload init message response
                // Init reply: the CRC covers 6 bytes and sits at 6 and 7, and the storage area is
                // echoed in byte 4.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 6, 0xFFFF);
                crcMess = ((inputDataArray[7] & 0xFF) << 8) + (inputDataArray[6] & 0xFF);
                if(crcCalc == crcMess)
                {
                    if(FirmwareTool.fwUploadState.SENT_FW_UPLOAD_INIT == fwUploadState)
                    {
                        int area = inputDataArray[4] & 0xFF;
                        // A matching area starts the upload at page 0, chunk 0, offset 0. A
                        // different area ends the upload state without sending an abort request.
                        if(area == fwUploadFlashArea)
                        {
                            fwUploadCurrentPageNo = 0;
                            fwUploadCurrentChunkNo = 0;
                            fwUploadCurrentIdx = 0;
                            fwUploadState = FirmwareTool.fwUploadState.SENDING_PAGE_CONTENT;
                            // Only the first chunk is sent here; each later chunk is sent when the
                            // reply to the previous one arrives.
                            sendFwUploadChunkRequest(fwUploadFlashArea, fwUploadCurrentPageNo, fwUploadCurrentChunkNo, fwUploadFileArray, fwUploadCurrentIdx);
                        }
                        else
                        {
                            jLabelFeedbackText.setText("Wrong flash area response");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                    }
                    else
                    {
                        jLabelFeedbackText.setText("Unexpected FW upload init response");
                        fwUploadState = FirmwareTool.fwUploadState.IDLE;
                    }                    
                }
                else
                {
                    jLabelFeedbackText.setText("CRC error");
                    fwUploadState = FirmwareTool.fwUploadState.IDLE;
                }
                break;
                
            // Both chunk sizes share one reply layout: area at 4, page big-endian at 5 and 6,
            // chunk at 7, CRC at 8 and 9.
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_CH_6:  // Program chunk response
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_CH_2:  // Program chunk response
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 8, 0xFFFF);
                crcMess = ((inputDataArray[9] & 0xFF) << 8) + (inputDataArray[8] & 0xFF);
                if(crcCalc == crcMess)
                {
                    if(FirmwareTool.fwUploadState.SENDING_PAGE_CONTENT == fwUploadState)
                    {
                        int area = inputDataArray[4] & 0xFF;
                        if(area == fwUploadFlashArea)
                        {
                            // Example: bytes 0x00 and 0x01 give page 1.
                            int page = ((inputDataArray[5] & 0xFF) << 8) + (inputDataArray [6] & 0xFF);
                            if(page == fwUploadCurrentPageNo)
                            {
                                int chunk = inputDataArray[7] & 0xFF;
                                // A reply for a different chunk is answered by sending the current
                                // chunk again, so a stale reply doesn't move the upload forward.
                                if(chunk == fwUploadCurrentChunkNo)
                                {
                                    if(page == fwUploadLastPageNo)
                                    {
                                        // The final chunk leads to the whole-image CRC check, or
                                        // to a bit-field request when page writes on the last
                                        // chunk are off.
                                        if(chunk == fwUploadLastPageLastChunkNo)
                                        {
                                            if(fwUploadWritePageOnLastChunk)
                                            {
                                                fwUploadState = FirmwareTool.fwUploadState.REQUESTING_CRC_CHECK;
                                                sendFwUploadCrcCheckRequest(fwUploadFlashArea, fwUploadFileAlignedSizeCrc);
                                            }
                                            else
                                            {
                                                fwUploadState = FirmwareTool.fwUploadState.REQUESTING_BIT_FIELD;
                                                sendFwUploadBitFieldRequest(fwUploadFlashArea, fwUploadCurrentPageNo);
                                            }
                                        }
                                        else
                                        {
                                            // Within a page each 48-byte chunk moves the offset on
                                            // by 48: for the 5000-byte image, chunk 18 of page 1
                                            // starts at 4096 + 18 * 48 = 4960.
                                            fwUploadCurrentChunkNo++;
                                            fwUploadCurrentIdx += 48;
                                            sendFwUploadChunkRequest(fwUploadFlashArea, fwUploadCurrentPageNo, fwUploadCurrentChunkNo, fwUploadFileArray, fwUploadCurrentIdx);
                                        }
                                    }
                                    else 
                                    {
                                        // Chunk 85 is the 16-byte tail at page offset 4080, so
                                        // adding 16 reaches the next page's start 4096 bytes
                                        // further on.
                                        if(chunk == 85)
                                        {
                                            if(fwUploadWritePageOnLastChunk)
                                            {
                                                fwUploadCurrentPageNo++;
                                                fwUploadCurrentChunkNo = 0;
                                                fwUploadCurrentIdx += 16;
                                                // The progress label shows the page that has just
                                                // begun.
                                                jLabelFwUploadCurrentPageNoText.setText(Integer.toString(fwUploadCurrentPageNo));
                                                sendFwUploadChunkRequest(fwUploadFlashArea, fwUploadCurrentPageNo, fwUploadCurrentChunkNo, fwUploadFileArray, fwUploadCurrentIdx);
                                            }
                                            else
                                            {
                                                fwUploadState = FirmwareTool.fwUploadState.REQUESTING_BIT_FIELD;
                                                sendFwUploadBitFieldRequest(fwUploadFlashArea, fwUploadCurrentPageNo);
                                            }
                                        }
                                        else
                                        {
                                            // Chunk 84 at page offset 4032 plus 48 gives 4080,
                                            // where chunk 85 begins.
                                            fwUploadCurrentChunkNo++;
                                            fwUploadCurrentIdx += 48;
                                            sendFwUploadChunkRequest(fwUploadFlashArea, fwUploadCurrentPageNo, fwUploadCurrentChunkNo, fwUploadFileArray, fwUploadCurrentIdx);
                                        }
                                    }
                                }
                                else // wrong chunk - repeat request
                                {
                                    sendFwUploadChunkRequest(fwUploadFlashArea, fwUploadCurrentPageNo, fwUploadCurrentChunkNo, fwUploadFileArray, fwUploadCurrentIdx);
                                }
                            }
                            else
                            {
                                // Unlike a chunk mismatch, a page mismatch aborts the upload; the
                                // abort reply sets the state back to IDLE.
                                jLabelFeedbackText.setText("Success response with wrong page - aborting upload");
                                fwUploadState = FirmwareTool.fwUploadState.ABORTING;
                                sendFwUploadAbortCommand(fwUploadFlashArea);
                            }
                        }
                        else
                        {
                            jLabelFeedbackText.setText("Success response with wrong area - aborting upload");
                            fwUploadState = FirmwareTool.fwUploadState.ABORTING;
                            sendFwUploadAbortCommand(fwUploadFlashArea);
                        }
                    }
                    else
                    {
                        jLabelFeedbackText.setText("FW upload success response when not sending image");
                        fwUploadState = FirmwareTool.fwUploadState.IDLE;
                    }                  
                }
                else
                {
                    // A reply with a bad CRC counts as lost, and the current chunk is sent again.
                    sendFwUploadChunkRequest(fwUploadFlashArea, fwUploadCurrentPageNo, fwUploadCurrentChunkNo,  fwUploadFileArray, fwUploadCurrentIdx);
                }
                break;
                
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_CH_BIT_FIELD:  // Broadcast read status response message
                // The bit-field reply carries its CRC at 19 and 20 over the first 19 bytes.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 19, 0xFFFF);
                crcMess = ((inputDataArray[20] & 0xFF) << 8) + (inputDataArray[19] & 0xFF);
                if(crcCalc == crcMess)
                {
                    if(FirmwareTool.fwUploadState.REQUESTING_BIT_FIELD == fwUploadState)
                    {
                        int area = inputDataArray[4] & 0xFF;
                        if(area == fwUploadFlashArea)
                        {
                            int page = ((inputDataArray[5] & 0xFF) << 8) + (inputDataArray [6] & 0xFF);
                            if(page == fwUploadCurrentPageNo)
                            {
                                // After the last page the upload goes on to the CRC check.
                                // Otherwise the next page begins at chunk 0, 16 bytes past the
                                // start of chunk 85.
                                if(page == fwUploadLastPageNo)
                                {
                                    fwUploadState = FirmwareTool.fwUploadState.REQUESTING_CRC_CHECK;
                                    sendFwUploadCrcCheckRequest(fwUploadFlashArea, fwUploadFileAlignedSizeCrc);
                                }
                                else
                                {
                                    fwUploadCurrentPageNo++;
                                    fwUploadCurrentChunkNo = 0;
                                    fwUploadCurrentIdx += 16;
                                    fwUploadState = FirmwareTool.fwUploadState.SENDING_PAGE_CONTENT;
                                    jLabelFwUploadCurrentPageNoText.setText(Integer.toString(fwUploadCurrentPageNo));
                                    sendFwUploadChunkRequest(fwUploadFlashArea, fwUploadCurrentPageNo, fwUploadCurrentChunkNo, fwUploadFileArray, fwUploadCurrentIdx);
                                }
                            }
                            else
                            {
                                jLabelFeedbackText.setText("Success response with wrong page - aborting upload");
                                fwUploadState = FirmwareTool.fwUploadState.ABORTING;
                                sendFwUploadAbortCommand(fwUploadFlashArea);
                            }
                        }
                        else
                        {
                            jLabelFeedbackText.setText("Success response with wrong area - aborting upload");
                            fwUploadState = FirmwareTool.fwUploadState.ABORTING;
                            sendFwUploadAbortCommand(fwUploadFlashArea);
                        }
                    }
                    else
                    {
                        jLabelFeedbackText.setText("FW upload success response when not requesting bit field");
                        fwUploadState = FirmwareTool.fwUploadState.IDLE;
                    }                  
                }
                else
                {
                    sendFwUploadBitFieldRequest(fwUploadFlashArea, fwUploadCurrentPageNo);
                }
                break;
                
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_CRC_CHECK:  // CRC check response
                // CRC check reply: CRC over 7 bytes at 7 and 8, area in byte 4.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 7, 0xFFFF);
                crcMess = ((inputDataArray[8] & 0xFF) << 8) + (inputDataArray[7] & 0xFF);
                if(crcCalc == crcMess)
                {
                    if(FirmwareTool.fwUploadState.REQUESTING_CRC_CHECK == fwUploadState)
                    {
                        int area = inputDataArray[4] & 0xFF;
                        if(area == fwUploadFlashArea)
                        {
                            // The upload is complete; the apply command goes out next.
                            fwUploadState = FirmwareTool.fwUploadState.APPLYING;
                            // The apply request names a storage area as source and an execution
                            // area as destination, both chosen by the FW type read from the file.
                            jLabelFeedbackText.setText("Upload complete with CRC match");
                            // Start apply process according to the uploaded image type
                            if(FirmwareTool.FW_TYPE_BOOTLOADER == fwUploadSelectedFileFwType)
                            {
                                // Apply bootloader
                                sendFwUploadApplyFwCommand(FirmwareTool.FLASH_AREA_BOOTLOADER_STORAGE, FirmwareTool.FLASH_AREA_BOOTLOADER_EXECUTION);
                            }
                            else if(FirmwareTool.FW_TYPE_APPLICATION == fwUploadSelectedFileFwType)
                            {
                                // Apply application
                                sendFwUploadApplyFwCommand(FirmwareTool.FLASH_AREA_APPLICATION_STORAGE, FirmwareTool.FLASH_AREA_APPLICATION_EXECUTION);
                            }
                            else if(FirmwareTool.FW_TYPE_DEVICE_TABLE == fwUploadSelectedFileFwType)
                            {
                                // Apply Device table
                                sendFwUploadApplyFwCommand(FirmwareTool.FLASH_AREA_APPLICATION_STORAGE, FirmwareTool.FLASH_AREA_DEVICE_TABLE);
                            }

                        }
                        else
                        {
                            jLabelFeedbackText.setText("Success response with wrong area - aborting upload");
                            fwUploadState = FirmwareTool.fwUploadState.ABORTING;
                            sendFwUploadAbortCommand(fwUploadFlashArea);
                        }
                    }
                    else
                    {
                        jLabelFeedbackText.setText("FW upload success response when not requesting CRC check");
                        fwUploadState = FirmwareTool.fwUploadState.ABORTING;
                        sendFwUploadAbortCommand(fwUploadFlashArea);
                    }                  
                }
                else
                {
                    // A corrupted CRC check reply sends the same check request again.
                    sendFwUploadCrcCheckRequest(fwUploadFlashArea, fwUploadFileAlignedSizeCrc);
                }
                break;
                
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_ABORT:  // Abort image upload response
                // An abort reply for any area sets the state to IDLE; the area only decides which
                // message is shown.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 5, 0xFFFF);
                crcMess = ((inputDataArray[6] & 0xFF) << 8) + (inputDataArray[5] & 0xFF);
                if(crcCalc == crcMess)
                {
                    int area = inputDataArray[4] & 0xFF;
                    if(area == fwUploadFlashArea)
                    {
                        fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        jLabelFeedbackText.setText("FW upload aborted");
                    }
                    else
                    {
                        fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        jLabelFeedbackText.setText("FW upload abort response when not aborting");
                    }
                }
                else
                {
                    fwUploadState = FirmwareTool.fwUploadState.IDLE;
                    jLabelFeedbackText.setText("CRC error in FW upload abort response");
                }
                break;
                
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_APPLY_FW:  // Apply new FW response
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 6, 0xFFFF);
                crcMess = ((inputDataArray[7] & 0xFF) << 8) + (inputDataArray[6] & 0xFF);
                if(crcCalc == crcMess)
                {
                    // Only in CHANGING_FW does a valid apply reply lead on. The reboot request
                    // follows, and its reply leaves the state at SENT_REBOOT.
                    if(FirmwareTool.yellowBrickRoadState.CHANGING_FW == yellowBrickRoadState)
                    {
                        // Perform the reboot
                        yellowBrickRoadState = FirmwareTool.yellowBrickRoadState.SENT_REBOOT;
                        jLabelFeedbackText.setText("Rebooting into new FW - click 'Stop using port', await reboot, and click 'Refresh COM ports list'");

                        sendGenReboot();
                    }
                }
                else
                {
                    jLabelFeedbackText.setText("CRC error in Apply FW image response");
                }
                break;
                
            default:
                break;
            }
        }      
        else if(FirmwareTool.FC_GEN_ERROR == functionCode)  // Device bootloader error responses
        {
            switch(subFunctionCode)
            {
            case FirmwareTool.FC_GEN_SFC_REBOOT_RES:  // Device reboot
                // General error replies put an error code in byte 4, so the CRC covers 5 bytes and
                // sits at 5 and 6.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 5, 0xFFFF);
                crcMess = ((inputDataArray[6] & 0xFF) << 8) + (inputDataArray[5] & 0xFF);
                if(crcCalc == crcMess)
                {
                    int errorCode = inputDataArray[4] & 0xFF;
                    // A bad-CRC code only changes the label, so the user can click again; any
                    // other code also sets fwUploadState to IDLE.
                    if(FirmwareTool.ERROR_CODE_CRC_BAD == errorCode)
                    {
                        jLabelFeedbackText.setText("CRC error in Reboot message to device");
                    }
                    else
                    {
                        jLabelFeedbackText.setText("Unknown error in Reboot response");
                        fwUploadState = FirmwareTool.fwUploadState.IDLE;
                    }
                }
                else
                {
                    jLabelFeedbackText.setText("CRC error in Reboot response");
                }
                break;

            case FirmwareTool.FC_GEN_SFC_GO_TO_FW_MODE_RES:  // Go to firmware upgrade mode response error message
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 5, 0xFFFF);
                crcMess = ((inputDataArray[6] & 0xFF) << 8) + (inputDataArray[5] & 0xFF);
                if(crcCalc == crcMess)
                {
                    int errorCode = inputDataArray[4] & 0xFF;
                    if(FirmwareTool.ERROR_CODE_CRC_BAD == errorCode)
                    {
                        jLabelFeedbackText.setText("CRC error in Go to FW mode message to device");
                    }
                    else
                    {
                        jLabelFeedbackText.setText("Unknown error in Go to FW mode response");
                        fwUploadState = FirmwareTool.fwUploadState.IDLE;
                    }
                }
                else
                {
                    jLabelFeedbackText.setText("CRC error in Go to FW mode response");
                } 
                break;
                
            case FirmwareTool.FC_GEN_SFC_GO_TO_REGULAR_MODE_RES:  // Go to regular mode response error message
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 5, 0xFFFF);
                crcMess = ((inputDataArray[6] & 0xFF) << 8) + (inputDataArray[5] & 0xFF);
                if(crcCalc == crcMess)
                {
                    int errorCode = inputDataArray[4] & 0xFF;
                    if(FirmwareTool.ERROR_CODE_CRC_BAD == errorCode)
                    {
                        jLabelFeedbackText.setText("CRC error in Go to regular mode message to device");
                    }
                    else
                    {
                        jLabelFeedbackText.setText("Unknown error in Go to regular mode response");
                        fwUploadState = FirmwareTool.fwUploadState.IDLE;
                    }
                }
                else
                {
                    jLabelFeedbackText.setText("CRC error in Go to regular mode response");
                } 
                break;
                
            default:
                break;
            }
        } 
        else if(FirmwareTool.FC_FW_ERROR == functionCode)  // Firmware upgrade error responses
        {
            switch(subFunctionCode)
            {
            case FirmwareTool.FC_FW_SFC_HW_IDENTITY_RES:  // Hardware and identity info error response
                // Identity error reply: code in byte 4, CRC over 6 bytes at 6 and 7.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 6, 0xFFFF);
                crcMess = ((inputDataArray[7] & 0xFF) << 8) + (inputDataArray[6] & 0xFF);
                if(crcCalc == crcMess)
                {
                    // A failed identity query still continues the chain, so the firmware rows are
                    // read even when the identity can't be.
                    if(FirmwareTool.getInfoState.SENT_HW_REQ == getInfoProgress)
                    {
                        int errorCode = inputDataArray[4] & 0xFF;
                        updateHwIdentityTableFailure(errorCode);
                        sendFwRequestFwInfo(FirmwareTool.FC_FW_SFC_FW_VER_REQ, FirmwareTool.FLASH_AREA_BOOTLOADER_EXECUTION);
                        getInfoProgress = FirmwareTool.getInfoState.FLASH_AREA_BOOTLOADER_EXECUTION;
                    }
                    else
                    {
                        jLabelFeedbackText.setText("Unexpected HW & identity error message");
                        getInfoProgress = FirmwareTool.getInfoState.IDLE;
                    }
                }
                else
                {
                    jLabelFeedbackText.setText("CRC error in received message");
                    getInfoProgress = FirmwareTool.getInfoState.IDLE;
                }
                break;
                
            case FirmwareTool.FC_FW_SFC_FW_VER_RES:  // Requested FW info error response
                // FW info error reply: code in byte 4, area in byte 5. The chain moves on just as
                // after a success, so one failing area doesn't stop the rest.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 6, 0xFFFF);
                crcMess = ((inputDataArray[7] & 0xFF) << 8) + (inputDataArray[6] & 0xFF);
                if(crcCalc == crcMess)
                {
                    int errorCode = inputDataArray[4] & 0xFF;
                    int area = inputDataArray[5] & 0xFF;
                    updateFwTableFailure(area, errorCode);
                    if(FirmwareTool.getInfoState.FLASH_AREA_BOOTLOADER_EXECUTION == getInfoProgress)
                    {
                        sendFwRequestFwInfo(FirmwareTool.FC_FW_SFC_FW_VER_REQ, FirmwareTool.FLASH_AREA_APPLICATION_EXECUTION);
                        getInfoProgress = FirmwareTool.getInfoState.FLASH_AREA_APPLICATION_EXECUTION;
                    }
                    else if(FirmwareTool.getInfoState.FLASH_AREA_APPLICATION_EXECUTION == getInfoProgress)
                    {
                        sendFwRequestFwInfo(FirmwareTool.FC_FW_SFC_FW_VER_REQ, FirmwareTool.FLASH_AREA_DEVICE_TABLE);
                        getInfoProgress = FirmwareTool.getInfoState.FLASH_AREA_DEVICE_TABLE;
                    }
                    else if(FirmwareTool.getInfoState.FLASH_AREA_BOOTLOADER_STORAGE == getInfoProgress)
                    {
                        sendFwRequestFwInfo(FirmwareTool.FC_FW_SFC_FW_VER_REQ, FirmwareTool.FLASH_AREA_APPLICATION_STORAGE);
                        getInfoProgress = FirmwareTool.getInfoState.FLASH_AREA_APPLICATION_STORAGE;
                    }
                    else if(FirmwareTool.getInfoState.FLASH_AREA_APPLICATION_STORAGE == getInfoProgress)
                    {
                        sendFwRequestFwInfo(FirmwareTool.FC_FW_SFC_FW_VER_REQ, FirmwareTool.FLASH_AREA_DEVICE_TABLE);
                        getInfoProgress = FirmwareTool.getInfoState.FLASH_AREA_DEVICE_TABLE;
                    }
                    else if(FirmwareTool.getInfoState.FLASH_AREA_DEVICE_TABLE == getInfoProgress)
                    {
                        getInfoProgress = FirmwareTool.getInfoState.IDLE;
                        if(FirmwareTool.yellowBrickRoadState.SENT_GET_INFO == yellowBrickRoadState)
                        {
                            yellowBrickRoadState = FirmwareTool.yellowBrickRoadState.INFO_RECEIVED;
                            jLabelFeedbackText.setText("Info received - click 'Select firmware file' or 'Go To regular mode'");
                        }
                        else 
                        {
                            jLabelFeedbackText.setText("Wrong button sequence");
                        }
                    }
                    else 
                    {
                        // Outside a known step the chain stops and progress goes back to IDLE.
                        jLabelFeedbackText.setText("Unexpected FW version message");
                        getInfoProgress = FirmwareTool.getInfoState.IDLE;
                    }
                }
                else
                {
                    jLabelFeedbackText.setText("CRC error in received message");
                    getInfoProgress = FirmwareTool.getInfoState.IDLE;
                }
                break;
                
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_INIT:  // FW upload error init message response
                // Every init error reply ends the upload: fwUploadState is set to IDLE after this
                // block, whichever branch ran.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 5, 0xFFFF);
                crcMess = ((inputDataArray[6] & 0xFF) << 8) + (inputDataArray[5] & 0xFF);
                if(crcCalc == crcMess)
                {
                    int errorCode = inputDataArray[4] & 0xFF;
                    if(FirmwareTool.fwUploadState.SENT_FW_UPLOAD_INIT == fwUploadState)
                    {
                        if(FirmwareTool.ERROR_CODE_IMAGE_TOO_BIG == errorCode)
                        {
                            jLabelFeedbackText.setText("Image too big");
                        }
                        else if(FirmwareTool.ERROR_CODE_CRC_BAD == errorCode)
                        {
                            jLabelFeedbackText.setText("CRC error detected By device");
                        }
                        else if(FirmwareTool.ERROR_CODE_EXEC_AREA_NONEXISTING == errorCode)
                        {
                            jLabelFeedbackText.setText("Storage area nonexisting or not supported for upload");
                        }
                        else
                        {
                            jLabelFeedbackText.setText("Unknown error in upload init response");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                    }
                    else
                    {
                        jLabelFeedbackText.setText("Unexpected image upload init response");
                    }  
                }
                else
                {
                    jLabelFeedbackText.setText("CRC error");
                }
                fwUploadState = FirmwareTool.fwUploadState.IDLE;
                break;
                
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_CH_6:  // Program chunk error response message
                // Chunk error replies have the error code at 4 and the CRC over 9 bytes at 9 and
                // 10.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 9, 0xFFFF);
                crcMess = ((inputDataArray[10] & 0xFF) << 8) + (inputDataArray[9] & 0xFF);
                if(crcCalc == crcMess)
                {
                    int errorCode = inputDataArray[4] & 0xFF;
                    if(FirmwareTool.fwUploadState.SENDING_PAGE_CONTENT == fwUploadState)
                    {
                        // A bad-CRC code is answered by sending the same chunk again; every other
                        // code ends the upload at IDLE.
                        if(FirmwareTool.ERROR_CODE_CRC_BAD == errorCode)
                        {
                            sendFwUploadChunkRequest(fwUploadFlashArea, fwUploadCurrentPageNo, fwUploadCurrentChunkNo, fwUploadFileArray, fwUploadCurrentIdx);
                        }
                        else if(FirmwareTool.ERROR_CODE_WRONG_STORAGE_AREA == errorCode)
                        {
                            jLabelFeedbackText.setText("Wrong area error when uploading FW image");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else if(FirmwareTool.ERROR_CODE_WRONG_PAGE == errorCode)
                        {
                            jLabelFeedbackText.setText("Wrong page error when uploading FW image");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else if(FirmwareTool.ERROR_CODE_WRITE_FAILURE == errorCode)
                        {
                            jLabelFeedbackText.setText("Write failure error message when uploading FW image");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else
                        {
                            jLabelFeedbackText.setText("Unknown error in chunk 6 response");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                    }
                    else
                    {
                        jLabelFeedbackText.setText("Chunk upload error message when not uploading");
                        fwUploadState = FirmwareTool.fwUploadState.IDLE;
                    }  
                }
                else
                {
                    sendFwUploadChunkRequest(fwUploadFlashArea, fwUploadCurrentPageNo, fwUploadCurrentChunkNo, fwUploadFileArray, fwUploadCurrentIdx);
                }
                break;
                
            // Handled like the 48-byte chunk error, with a wrong-chunk code listed as well.
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_CH_2:  // Chunk 2 error response message
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 9, 0xFFFF);
                crcMess = ((inputDataArray[10] & 0xFF) << 8) + (inputDataArray[9] & 0xFF);
                if(crcCalc == crcMess)
                {
                    int errorCode = inputDataArray[4] & 0xFF;
                    if(FirmwareTool.fwUploadState.SENDING_PAGE_CONTENT == fwUploadState)
                    {
                        if(FirmwareTool.ERROR_CODE_CRC_BAD == errorCode)
                        {
                            sendFwUploadChunkRequest(fwUploadFlashArea, fwUploadCurrentPageNo, fwUploadCurrentChunkNo, fwUploadFileArray, fwUploadCurrentIdx);
                        }
                        else if(FirmwareTool.ERROR_CODE_WRONG_STORAGE_AREA == errorCode)
                        {
                            jLabelFeedbackText.setText("Wrong area error when uploading FW image");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else if(FirmwareTool.ERROR_CODE_WRONG_PAGE == errorCode)
                        {
                            jLabelFeedbackText.setText("Wrong page error when uploading FW image");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else if(FirmwareTool.ERROR_CODE_WRONG_CHUNK == errorCode)
                        {
                            jLabelFeedbackText.setText("Wrong chunk error when uploading FW image");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else if(FirmwareTool.ERROR_CODE_WRITE_FAILURE == errorCode)
                        {
                            jLabelFeedbackText.setText("Write failure error message when uploading FW image");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else
                        {
                            jLabelFeedbackText.setText("Unknown error in chunk 2 response");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                    }
                    else
                    {
                        jLabelFeedbackText.setText("Chunk upload error message when not uploading");
                        fwUploadState = FirmwareTool.fwUploadState.IDLE;
                    }  
                }
                else
                {
                    sendFwUploadChunkRequest(fwUploadFlashArea, fwUploadCurrentPageNo, fwUploadCurrentChunkNo, fwUploadFileArray, fwUploadCurrentIdx);
                }
                break;
                
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_CH_BIT_FIELD:  // Broadcast read status error response message
                // Bit-field error reply: CRC over 20 bytes at 20 and 21, error code at 4.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 20, 0xFFFF);
                crcMess = ((inputDataArray[21] & 0xFF) << 8) + (inputDataArray[20] & 0xFF);
                if(crcCalc == crcMess)
                {
                    int errorCode = inputDataArray[4] & 0xFF;
                    if(FirmwareTool.fwUploadState.SENDING_PAGE_CONTENT == fwUploadState)
                    {
                        if(FirmwareTool.ERROR_CODE_CRC_BAD == errorCode)
                        {
                            sendFwUploadBitFieldRequest(fwUploadFlashArea, fwUploadCurrentPageNo);
                        }
                        else if(FirmwareTool.ERROR_CODE_WRONG_STORAGE_AREA == errorCode)
                        {
                            jLabelFeedbackText.setText("Wrong area error when requesting bit field during uploading");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else if(FirmwareTool.ERROR_CODE_WRONG_PAGE == errorCode)
                        {
                            jLabelFeedbackText.setText("Wrong page error when requesting bit field during uploading");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else if(FirmwareTool.ERROR_CODE_WRITE_FAILURE == errorCode)
                        {
                            jLabelFeedbackText.setText("Write failure error message when requesting bit field during uploading");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else if(FirmwareTool.ERROR_CODE_PAGE_INCOMPLETE == errorCode) // last message accepted - content does NOT matter
                        {
                            // Update possible bit field here
                            if(!fwUploadWritePageOnLastChunk)
                            {
                                // Bytes 8 to 19 of the reply are ANDed into the twelve entries, so
                                // a bit stays 1 only while every such reply had it as 1. The
                                // upload state is left as it is.
                                int m = 8;
                                for(int n=0; n<12; n++)
                                {
                                    fwUploadBroadcastBitField[n] = fwUploadBroadcastBitField[n] & (inputDataArray[m++] & 0xFF);
                                }
                            }
                        }
                        else
                        {
                            jLabelFeedbackText.setText("Unknown error in bit field response");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                    }
                    else
                    {
                        jLabelFeedbackText.setText("Chunk upload error message when not uploading");
                        fwUploadState = FirmwareTool.fwUploadState.IDLE;
                    }  
                }
                else
                {
                    sendFwUploadBitFieldRequest(fwUploadFlashArea, fwUploadCurrentPageNo);
                }
                break;
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_CRC_CHECK:  // CRC check error response
                // CRC check error reply: CRC over 7 bytes at 7 and 8. A bad-CRC code resends the
                // check, and every other code ends the upload.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 7, 0xFFFF);
                crcMess = ((inputDataArray[8] & 0xFF) << 8) + (inputDataArray[7] & 0xFF);
                if(crcCalc == crcMess)
                {
                    int errorCode = inputDataArray[4] & 0xFF;
                    if(FirmwareTool.fwUploadState.REQUESTING_CRC_CHECK == fwUploadState)
                    {
                        if(FirmwareTool.ERROR_CODE_CRC_BAD == errorCode)
                        {
                            sendFwUploadCrcCheckRequest(fwUploadFlashArea, fwUploadFileAlignedSizeCrc);
                        }
                        else if(FirmwareTool.ERROR_CODE_IMAGE_CRC_MISMATCH == errorCode)
                        {
                            jLabelFeedbackText.setText("CRC check mismatch");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else if(FirmwareTool.ERROR_CODE_WRONG_PAGE == errorCode)
                        {
                            jLabelFeedbackText.setText("Wrong page in CRC check response");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else
                        {
                            jLabelFeedbackText.setText("Unknown error in CRC check response");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                    }
                    else
                    {
                        jLabelFeedbackText.setText("CRC check response when not requesting it");
                        fwUploadState = FirmwareTool.fwUploadState.IDLE;
                    }                  
                }
                else
                {
                    sendFwUploadCrcCheckRequest(fwUploadFlashArea, fwUploadFileAlignedSizeCrc);
                }
                break;
                
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_ABORT:  // Abort image upload error response message
                // Abort error reply: a bad-CRC code repeats the abort, and a corrupted reply also
                // sends the abort again and sets ABORTING.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 6, 0xFFFF);
                crcMess = ((inputDataArray[7] & 0xFF) << 8) + (inputDataArray[6] & 0xFF);
                if(crcCalc == crcMess)
                {
                    int errorCode = inputDataArray[4] & 0xFF;
                    if(FirmwareTool.fwUploadState.ABORTING == fwUploadState)
                    {
                        if(FirmwareTool.ERROR_CODE_CRC_BAD == errorCode)
                        {
                            sendFwUploadAbortCommand(fwUploadFlashArea);
                        }
                        else if(FirmwareTool.ERROR_CODE_WRONG_STORAGE_AREA == errorCode)
                        {
                            jLabelFeedbackText.setText("Upload abort error response: wrong storage area");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else
                        {
                            jLabelFeedbackText.setText("Unknown error in abort response");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                    }
                    else
                    {
                        jLabelFeedbackText.setText("Upload abort response when not aborting");
                    }     
                }
                else
                {
                    fwUploadState = FirmwareTool.fwUploadState.ABORTING;
                    sendFwUploadAbortCommand(fwUploadFlashArea);
                }
                break;
                
            case FirmwareTool.FC_FW_SFC_FW_UPLOAD_RES_APPLY_FW:  // Apply new FW image error response message
                // Apply error reply: every outcome here sets fwUploadState back to IDLE and shows
                // a message.
                crcCalc = modbusCrc16Calculator.calculateCrc16Int(inputDataArray, 0, 7, 0xFFFF);
                crcMess = ((inputDataArray[8] & 0xFF) << 8) + (inputDataArray[7] & 0xFF);
                if(crcCalc == crcMess)
                {
                    int errorCode = inputDataArray[4] & 0xFF;
                    if(FirmwareTool.fwUploadState.APPLYING == fwUploadState)
                    {
                        if(FirmwareTool.ERROR_CODE_CRC_BAD == errorCode)
                        {
                            jLabelFeedbackText.setText("CRC error when applying FW - try again");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else if(FirmwareTool.ERROR_CODE_IMAGE_NONEXISTING == errorCode)
                        {
                            jLabelFeedbackText.setText("Invalid storage area when applying FW - try again");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else if(FirmwareTool.ERROR_CODE_UNSUPP_SRC_DST == errorCode)
                        {
                            jLabelFeedbackText.setText("Unsupported storage -> execution area when applying FW - try again");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                        else
                        {
                            jLabelFeedbackText.setText("Unknown error in apply FW response");
                            fwUploadState = FirmwareTool.fwUploadState.IDLE;
                        }
                    }
                    else
                    {
                        jLabelFeedbackText.setText("Apply FW response when not applying");
                        fwUploadState = FirmwareTool.fwUploadState.IDLE;
                    }                  
                }
                else
                {
                    jLabelFeedbackText.setText("CRC error when applying FW - try again");
                    fwUploadState = FirmwareTool.fwUploadState.IDLE;
                }
                break;
                
            default:
                break;
            }
        }
    }
    
    /**
     * Sends a frame of int values from 0 to 255. With framing on, it writes a start token, then
     * each byte, except that a byte equal to one of the six token values becomes the escape token
     * followed by 255 minus the value, then an end token. With framing off, it writes the bytes
     * unchanged.
     */
    private void encoderSender(SerialPort port, int inputArray[], int inputLength)
    {
        // Counts the bytes placed in the buffer, which is also how many get written.
        int encodedLength = 0;
        if(feFdFcEncoding)
        {
            // send using encoding
            byte sendArray[] = new byte[(inputLength << 1) + 2];  // * 2 allows for encoding and +2 for framing char
            
            // Worst case for the buffer: 6 input bytes that all need escaping take 1 + 12 + 1 = 14
            // bytes, which is (6 << 1) + 2.
            sendArray[encodedLength++] = (byte) FirmwareTool.FEFDFC_START_TOKEN;  // framing
            for(int i=0; i<inputLength; i++)
            {
                int intVal = inputArray[i];
                // All six token values are escaped, so none of them appears unescaped between the
                // start and end tokens.
                if((FirmwareTool.FEFDFC_ESCAPE_TOKEN != intVal) && (FirmwareTool.FEFDFC_START_TOKEN != intVal) && (FirmwareTool.FEFDFC_END_TOKEN != intVal) && (FirmwareTool.FEFDFC_XON_TOKEN != intVal) && (FirmwareTool.FEFDFC_XOFF_TOKEN != intVal) && (FirmwareTool.FEFDFC_ALPHA_TOKEN != intVal))
                {
                    sendArray[encodedLength++] = (byte) intVal;
                }
                else
                {
                    sendArray[encodedLength++] = (byte) FirmwareTool.FEFDFC_ESCAPE_TOKEN;  // escape
                    // The listener undoes this by taking 255 minus the received value.
                    sendArray[encodedLength++] = (byte) (255 - intVal);
                }
            }
            // Only encodedLength bytes are written, not the whole buffer: 6 bytes with no tokens
            // among them go out as 8.
            sendArray[encodedLength++] = (byte) FirmwareTool.FEFDFC_END_TOKEN;  // framing
            
            // Then send
            port.writeBytes(sendArray, encodedLength);
        }
        else
        {
            // send without encoding
            byte sendArray[] = new byte[inputLength];
            // Without framing each value is narrowed to a byte and sent as is.
            for(int i=0; i<inputLength; i++)
            {
                sendArray[i] = (byte) inputArray[i];
            }
            port.writeBytes(sendArray, inputLength);
        }
    }
    
    // Bootloader programmed
    private void sendGoToFwUpgradeMode()
    {
        // These three bytes go straight to the port without framing or CRC, unlike every other
        // request in this class.
        byte sendArray[] = new byte[3];

        sendArray[0] = 0x25;   // '%'
        sendArray[1] = 0x33;   // '3'
        sendArray[2] = 0x21;   // '!'
        comPortInUse.writeBytes(sendArray, 3);
    }
    
    // Bootloader programmed
    private void sendGoToRegularMode()
    {
        // The 6-byte layout shared by the general commands: address, function code, subfunction,
        // sender, then the CRC16 over the first four bytes, low byte at 4 and high byte at 5, the
        // order processReceivedMessage reads back.
        int sendArray[] = new int[6];

        sendArray[0] = FirmwareTool.FALLBACK_ADDRESS;
        sendArray[1] = FirmwareTool.FC_GEN;
        sendArray[2] = FirmwareTool.FC_GEN_SFC_GO_TO_REGULAR_MODE_REQ;
        sendArray[3] = FirmwareTool.DUMMY_SENDER_ADDRESS;
        int crc = modbusCrc16Calculator.calculateCrc16Int(sendArray, 0, 4, 0xFFFF);
        sendArray[4] = (crc & 0xFF);
        // Shifting right by 8 and masking keeps the high byte of the 16-bit CRC.
        sendArray[5] = (crc >> 8) & 0xFF;
        
        encoderSender(comPortInUse, sendArray, 6);
    }
    
    // Bootloader programmed
    private void sendGenHeartbeat()
    {
        // Same 6-byte layout, carrying the heartbeat subfunction.
        int sendArray[] = new int[6];

        sendArray[0] = FirmwareTool.FALLBACK_ADDRESS;
        sendArray[1] = FirmwareTool.FC_GEN;
        sendArray[2] = FirmwareTool.FC_GEN_SFC_HEARTBEAT_REQ;
        sendArray[3] = FirmwareTool.DUMMY_SENDER_ADDRESS;
        int crc = modbusCrc16Calculator.calculateCrc16Int(sendArray, 0, 4, 0xFFFF);
        sendArray[4] = (crc & 0xFF);
        sendArray[5] = (crc >> 8) & 0xFF;
        encoderSender(comPortInUse, sendArray, 6);
    }
    
    // Bootloader programmed
    private void sendGenReboot()
    {
        // Same 6-byte layout. It is sent after a valid apply reply, and its reply only updates the
        // label.
        int sendArray[] = new int[6];

        sendArray[0] = FirmwareTool.FALLBACK_ADDRESS;
        sendArray[1] = FirmwareTool.FC_GEN;
        sendArray[2] = FirmwareTool.FC_GEN_SFC_REBOOT_REQ;
        sendArray[3] = FirmwareTool.DUMMY_SENDER_ADDRESS;
        int crc = modbusCrc16Calculator.calculateCrc16Int(sendArray, 0, 4, 0xFFFF);
        sendArray[4] = (crc & 0xFF);
        sendArray[5] = (crc >> 8) & 0xFF;
        encoderSender(comPortInUse, sendArray, 6);
    }
    
    // Bootloader programmed
    private void sendGenModbusAddressGet()
    {
        // Same 6-byte layout, carrying the address-get subfunction.
        int sendArray[] = new int[6];

        sendArray[0] = FirmwareTool.FALLBACK_ADDRESS;
        sendArray[1] = FirmwareTool.FC_GEN;
        sendArray[2] = FirmwareTool.FC_GEN_SFC_MODBUS_ADDR_GET_REQ;
        sendArray[3] = FirmwareTool.DUMMY_SENDER_ADDRESS;
        int crc = modbusCrc16Calculator.calculateCrc16Int(sendArray, 0, 4, 0xFFFF);
        sendArray[4] = (crc & 0xFF);
        sendArray[5] = (crc >> 8) & 0xFF;
        encoderSender(comPortInUse, sendArray, 6);
    }
    
    // Bootloader programmed
    private void sendGenModbusAddressSet(int address)
    {
        // Seven bytes: the new address goes in byte 4, so the CRC covers 5 bytes and moves to
        // indexes 5 and 6.
        int sendArray[] = new int[7];

        sendArray[0] = FirmwareTool.FALLBACK_ADDRESS;
        sendArray[1] = FirmwareTool.FC_GEN;
        sendArray[2] = FirmwareTool.FC_GEN_SFC_MODBUS_ADDR_SET_REQ;
        sendArray[3] = FirmwareTool.DUMMY_SENDER_ADDRESS;
        sendArray[4] = address;
        int crc = modbusCrc16Calculator.calculateCrc16Int(sendArray, 0, 5, 0xFFFF);
        sendArray[5] = (crc & 0xFF);
        sendArray[6] = (crc >> 8) & 0xFF;
        encoderSender(comPortInUse, sendArray, 7);
    }
    
    // Bootloader programmed
    private void sendFwRequestHwIdentityInfo()
    {
        // Byte 4 is a zero payload byte, which gives the 7-byte shape shared with the FW info
        // request.
        int sendArray[] = new int[7];

        sendArray[0] = FirmwareTool.FALLBACK_ADDRESS;
        sendArray[1] = FirmwareTool.FC_FW;
        sendArray[2] = FirmwareTool.FC_FW_SFC_HW_IDENTITY_REQ;
        sendArray[3] = FirmwareTool.DUMMY_SENDER_ADDRESS;
        sendArray[4] = 0x00;
        int crc = modbusCrc16Calculator.calculateCrc16Int(sendArray, 0, 5, 0xFFFF);
        sendArray[5] = (crc & 0xFF);
        sendArray[6] = (crc >> 8) & 0xFF;
        encoderSender(comPortInUse, sendArray, 7);
    }

    // Bootloader programmed
    private void  sendFwRequestFwInfo(int subFunction, int area)
    {
        // The caller passes the subfunction and the flash area, so one helper serves every step of
        // the info chain.
        int sendArray[] = new int[7];

        sendArray[0] = FirmwareTool.FALLBACK_ADDRESS;
        sendArray[1] = FirmwareTool.FC_FW;
        sendArray[2] = subFunction;
        sendArray[3] = FirmwareTool.DUMMY_SENDER_ADDRESS;
        sendArray[4] = area;
        int crc = modbusCrc16Calculator.calculateCrc16Int(sendArray, 0, 5, 0xFFFF);
        sendArray[5] = (crc & 0xFF);
        sendArray[6] = (crc >> 8) & 0xFF;
        encoderSender(comPortInUse, sendArray, 7);
    }
    
    // Bootloader programmed
    private void sendFwUploadInit(int storageArea, int size, int imageCrc, boolean writeToFlashAtPageEnd)
    {
        // Fourteen bytes: header, storage area, image size big-endian in 5 to 8, image CRC high
        // byte first in 9 and 10, the page-write flag in 11, and the frame CRC low byte first in
        // 12 and 13.
        int sendArray[] = new int[14];

        sendArray[0] = FirmwareTool.FALLBACK_ADDRESS;
        sendArray[1] = FirmwareTool.FC_FW;
        sendArray[2] = FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_INIT;
        sendArray[3] = FirmwareTool.DUMMY_SENDER_ADDRESS;
        sendArray[4] = storageArea & 0xFF;  // 0x03 or 0x08
        
        // Example: an aligned size of 5008 (0x1390) gives the bytes 00 00 13 90.
        sendArray[5] = (size >> 24) & 0xFF;   // MSB
        sendArray[6] = (size >> 16) & 0xFF;
        sendArray[7] = (size >> 8) & 0xFF;
        sendArray[8] = size & 0xFF;           // LSB
        
        // The image CRC is written high byte first, the reverse of the frame CRC at the end.
        sendArray[9] = (imageCrc >> 8) & 0xFF;
        sendArray[10] = imageCrc & 0xFF;
        
        if(writeToFlashAtPageEnd)
        {
            sendArray[11] = 0x01;
        }
        else
        {
            sendArray[11] = 0x00;
        }
        int crc = modbusCrc16Calculator.calculateCrc16Int(sendArray, 0, 12, 0xFFFF);
        sendArray[12] = (crc & 0xFF);
        sendArray[13] = (crc >> 8) & 0xFF;
        
        encoderSender(comPortInUse, sendArray, 14);
    }
    
    // Bootloader programmed
    private void sendFwUploadChunkRequest(int area, int page, int chunk, byte dataArray[], int startIdx)
    {
        // Builds a chunk request of 8 header bytes, the data and 2 CRC bytes: 58 values for a
        // 48-byte chunk and 26 for the 16 bytes of chunk 85, with the data copied from dataArray
        // starting at startIdx.
        int dataCount;
        int sendArray[];
        
        // Chunk 85 is the 16 byte tail of a page, all others carry 48 bytes
        if(85 == chunk)
        {
            // Each size has its own subfunction, and the reply handler accepts the reply codes of
            // both.
            dataCount = 16;
            sendArray = new int[dataCount + 10];
            sendArray[2] = FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_CH_2;
        }
        else
        {
            dataCount = 48;
            sendArray = new int[dataCount + 10];
            sendArray[2] = FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_CH_6;
        }
        
        sendArray[0] = FirmwareTool.FALLBACK_ADDRESS;
        sendArray[1] = FirmwareTool.FC_FW;
        sendArray[3] = FirmwareTool.DUMMY_SENDER_ADDRESS;
        sendArray[4] = area;
        // Example: page 1, chunk 18 gives the bytes 00 01 12.
        sendArray[5] = (page >> 8) & 0xFF;
        sendArray[6] = page & 0xFF;
        sendArray[7] = chunk & 0xFF;
        for(int idx=0; idx<dataCount; idx++)
        {
            // Masking turns each signed file byte into 0 to 255 before encoderSender compares it
            // with the tokens.
            sendArray[8 + idx] = dataArray[startIdx + idx] & 0xFF;
        }
        
        // The CRC covers header and data together, dataCount + 8 values.
        int crc = modbusCrc16Calculator.calculateCrc16Int(sendArray, 0, (dataCount+8), 0xFFFF);
        sendArray[dataCount+8] = crc & 0xFF;
        sendArray[dataCount+9] = (crc >> 8) & 0xFF;
        encoderSender(comPortInUse, sendArray, dataCount+10);
    }
    
    // Bootloader programmed
    private void sendFwUploadBitFieldRequest(int area, int page)
    {
        // Nine bytes: area, page big-endian, and the CRC over the first 7 bytes.
        int sendArray[] = new int[9];

        sendArray[0] = FirmwareTool.FALLBACK_ADDRESS;
        sendArray[1] = FirmwareTool.FC_FW;
        sendArray[2] = FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_CH_BIT_FIELD;
        sendArray[3] = FirmwareTool.DUMMY_SENDER_ADDRESS;
        sendArray[4] = area;
        sendArray[5] = (page >> 8) & 0xFF;
        sendArray[6] = page & 0xFF;
        int crc = modbusCrc16Calculator.calculateCrc16Int(sendArray, 0, 7, 0xFFFF);
        sendArray[7] = (crc & 0xFF);
        sendArray[8] = (crc >> 8) & 0xFF;
        encoderSender(comPortInUse, sendArray, 9);
    }
    
    // Bootloader programmed
    private void  sendFwUploadCrcCheckRequest(int area, int imageCrc)
    {
        // Nine bytes: area, the 16-bit image CRC high byte first, and the frame CRC over the first
        // 7 bytes.
        int sendArray[] = new int[9];

        sendArray[0] = FirmwareTool.FALLBACK_ADDRESS;
        sendArray[1] = FirmwareTool.FC_FW;
        sendArray[2] = FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_CRC_CHECK;
        sendArray[3] = FirmwareTool.DUMMY_SENDER_ADDRESS;
        sendArray[4] = area;
        sendArray[5] = (imageCrc >> 8) & 0xFF;
        sendArray[6] = imageCrc & 0xFF;
        int crc = modbusCrc16Calculator.calculateCrc16Int(sendArray, 0, 7, 0xFFFF);
        sendArray[7] = (crc & 0xFF);
        sendArray[8] = (crc >> 8) & 0xFF;
        encoderSender(comPortInUse, sendArray, 9);
    }
    
    // Bootloader programmed
    private void sendFwUploadAbortCommand(int area)
    {
        // Seven bytes: area plus CRC. It is sent on mismatched replies and sent again after abort
        // errors with a bad-CRC code.
        int sendArray[] = new int[7];
        sendArray[0] = FirmwareTool.FALLBACK_ADDRESS;
        sendArray[1] = FirmwareTool.FC_FW;
        sendArray[2] = FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_ABORT;
        sendArray[3] = FirmwareTool.DUMMY_SENDER_ADDRESS;
        sendArray[4] = area;           
        int crc = modbusCrc16Calculator.calculateCrc16Int(sendArray, 0, 5, 0xFFFF);
        sendArray[5] = (crc & 0xFF);
        sendArray[6] = (crc >> 8) & 0xFF;
        encoderSender(comPortInUse, sendArray, 7);
    }
    
    // Bootloader programmed
    private void sendFwUploadApplyFwCommand(int srcArea, int dstArea)
    {
        // Eight bytes: source storage area in 4, destination execution area in 5, and the CRC over
        // the first 6.
        int sendArray[] = new int[8];

        sendArray[0] = FirmwareTool.FALLBACK_ADDRESS;
        sendArray[1] = FirmwareTool.FC_FW;
        sendArray[2] = FirmwareTool.FC_FW_SFC_FW_UPLOAD_REQ_APPLY_FW;
        sendArray[3] = FirmwareTool.DUMMY_SENDER_ADDRESS;
        sendArray[4] = srcArea;      // storage area
        sendArray[5] = dstArea;      // execution area
        int crc = modbusCrc16Calculator.calculateCrc16Int(sendArray, 0, 6, 0xFFFF);
        sendArray[6] = (crc & 0xFF);
        sendArray[7] = (crc >> 8) & 0xFF;
        encoderSender(comPortInUse, sendArray, 8);
    }
    
    // Updates the table - in the future, an object array should be passed as parameter
    // Successful return value
    private void updateHwIdentityTableSuccess()
    {
        // Fills the hardware row from the identity reply that is still in inputDataArray. Bytes 7
        // and 8 print as numbers and bytes 9 and 10 as characters, so the values 1, 2, 'A', 'B'
        // give '1.2.A.B'.
        StringBuilder strBld = new StringBuilder();
        
        strBld.append(Integer.toString(inputDataArray[7]));
        strBld.append(".");
        strBld.append(Integer.toString(inputDataArray[8]));
        strBld.append(".");
        strBld.append((char) inputDataArray[9]);
        strBld.append(".");
        strBld.append((char) inputDataArray[10]);
                
        jTableHwIdentity.setValueAt(strBld.toString(), 0, 3);   // HW revision
        
        strBld = new StringBuilder();
        // A year byte below 10 gets '200' in front and any other gets '20', so the year always has
        // four digits. Month and day below 10 get a leading zero, so 4 prints as '04'.
        int val = inputDataArray[13] & 0xFF;
        if(val < 10)
        {
            strBld.append("200");
        }
        else
        {
            strBld.append("20");
        }
        strBld.append(Integer.toString(val));
        strBld.append("-");
        val = inputDataArray[14] & 0xFF;
        if(val < 10)
        {
            strBld.append("0");
        }
        strBld.append(Integer.toString(val));
        strBld.append("-");
        val = inputDataArray[15] & 0xFF;
        if(val < 10)
        {
            strBld.append("0");
        }
        strBld.append(Integer.toString(val));
        jTableHwIdentity.setValueAt(strBld.toString(), 0, 4);  // Manufacturing date

        strBld = new StringBuilder();
        // The model code is big-endian in bytes 17 and 18. An unknown code adds nothing, so the
        // cell may start with a comma or stay empty.
        val = ((inputDataArray[17] & 0xFF) << 8) + (inputDataArray[18] & 0xFF);
        if(FirmwareTool.MODEL_SWEMA_3000 == val)
        {
            strBld.append("Examplo 3000");
        }
        else if(FirmwareTool.MODEL_SWEMA_3 == val) 
        {
            strBld.append("Examplo 3");
        }
        // Two type words, at 19-20 and at 21-22, each add a pressure range text when they hold a
        // known code.
        val = ((inputDataArray[19] & 0xFF) << 8) + (inputDataArray[20] & 0xFF);
        if(FirmwareTool.TYPE_1500_PA == val) 
        {
            strBld.append(", 1500 Pa");
        }
        else if(FirmwareTool.TYPE_10000_PA == val) 
        {
            strBld.append(", 10000 Pa");
        }
        val = ((inputDataArray[21] & 0xFF) << 8) + (inputDataArray[22] & 0xFF);
        if(FirmwareTool.TYPE_1500_PA == val) 
        {
            strBld.append(", 1500 Pa");
        }
        else if(FirmwareTool.TYPE_10000_PA == val)
        {
            strBld.append(", 10000 Pa");
        }
        jTableHwIdentity.setValueAt(strBld.toString(), 0, 0);  // Equipment type name

        // Serial number: bytes 23 to 26, big-endian.
        val = ((inputDataArray[23] & 0xFF) << 24) + ((inputDataArray[24] & 0xFF) << 16) + ((inputDataArray[25] & 0xFF) << 8) + (inputDataArray[26] & 0xFF);
        jTableHwIdentity.setValueAt(Integer.toString(val),   0, 2);   // Serial number
        
        int ver = inputDataArray[6] & 0xFF;
        // Only version 1 carries a part number. Any other version leaves the cell empty, as does a
        // zero first byte.
        if(1 == ver) // Major version == 1
        {
            // Extended header
            int tempint = inputDataArray[27] & 0xFF;
            if(tempint > 0)
            {
                strBld = new StringBuilder();
                // The do-while appends the first character, already known to be nonzero, and then
                // looks ahead. It stops at a zero byte or after 8 characters, so 'A', 'B', 0 gives
                // 'AB'.
                int i=0;
                do
                {
                    strBld.append((char) tempint);
                } while((++i < 8) && ((tempint = (inputDataArray[27 + i] & 0xFF)) != 0));
                jTableHwIdentity.setValueAt(strBld.toString(), 0, 1);  // Part number
            }
            else
            {
                jTableHwIdentity.setValueAt("", 0, 1);  // No part number
            }
        }
        else
        {
            jTableHwIdentity.setValueAt("", 0, 1);  // No part number
        }
    }
    
    /**
     * Shows the error text for the code in the model cell and dashes in the others, so a failed
     * identity query is visible while the info chain goes on.
     */
    private void updateHwIdentityTableFailure(int errorCode)
    {
        jTableHwIdentity.setValueAt(FirmwareTool.errorCodeTextArray[errorCode],   0, 0);  // Model (series)
        jTableHwIdentity.setValueAt("-",   0, 1);   // Part no
        jTableHwIdentity.setValueAt("-",   0, 2);   // Serial no
        jTableHwIdentity.setValueAt("-",   0, 3);   // HW rev
        jTableHwIdentity.setValueAt("-",   0, 4);   // Manufcaturing date
    }
    
    /**
     * Fills one firmware row from a FW info reply. It reads the type from bytes 9 to 12, the model
     * from 13 to 16, and the major and minor version from 21 to 24 and 25 to 28, all big-endian.
     * It then reads a version suffix of up to 10 characters from byte 29 and a description of up
     * to 24 from byte 39, each ending at the first zero.
     */
    private void updateFwTableSuccess(int area)
    {
        int fwType = ((inputDataArray[9] & 0xFF) << 24) + ((inputDataArray[10] & 0xFF) << 16) + ((inputDataArray[11] & 0xFF) << 8) + (inputDataArray[12] & 0xFF);
        String strFwType;
        // An unknown type code still fills the row, labelled as unknown.
        switch(fwType)
        {
        case FirmwareTool.FW_TYPE_BOOTLOADER:
            strFwType = "Bootloader FW";
            break;
        case FirmwareTool.FW_TYPE_APPLICATION:
            strFwType = "Application FW";
            break;
        case FirmwareTool.FW_TYPE_DEVICE_TABLE:
            strFwType = "Device table";
            break;
        default:
            strFwType = "Unknown FW";
            break;
        }

        int row;
        switch(area)
        {
        case FirmwareTool.FLASH_AREA_BOOTLOADER_EXECUTION:
            row = 0;
            break;
            
        case FirmwareTool.FLASH_AREA_BOOTLOADER_STORAGE:
            row = 3;
            // The storage areas also record the reported FW type in fwTypeBootloaderStorage and
            // fwTypeApplicationStorage.
            fwTypeBootloaderStorage = fwType;
            break;

        case FirmwareTool.FLASH_AREA_DEVICE_TABLE:
            row = 2;
            break;
            
        case FirmwareTool.FLASH_AREA_APPLICATION_EXECUTION:
            row = 1;
            break;
            
        case FirmwareTool.FLASH_AREA_APPLICATION_STORAGE:
            row = 4;
            fwTypeApplicationStorage = fwType;
            break;

        default:
            row = -1;
            break;
        }
        // An unknown area leaves the table unchanged.
        if(row >= 0)
        {
            jTableFw.setValueAt(strFwType,   row, 0);   // Firmware type
            int modelCode = ((inputDataArray[13] & 0xFF) << 24) + ((inputDataArray[14] & 0xFF) << 16) + ((inputDataArray[15] & 0xFF) << 8) + (inputDataArray[16] & 0xFF);
            // An unknown model code leaves the model cell as it was.
            if(FirmwareTool.MODEL_SWEMA_3000 == modelCode)
            {
                jTableFw.setValueAt("Examplo 3000",   row, 1);   // Model
            }
            else if(FirmwareTool.MODEL_SWEMA_3 == modelCode) 
            {
                jTableFw.setValueAt("Examplo 3",   row, 1);   // Model
            }
            int valMaj = ((inputDataArray[21] & 0xFF) << 24) + ((inputDataArray[22] & 0xFF) << 16) + ((inputDataArray[23] & 0xFF) << 8) + (inputDataArray[24] & 0xFF);
            int valMin = ((inputDataArray[25] & 0xFF) << 24) + ((inputDataArray[26] & 0xFF) << 16) + ((inputDataArray[27] & 0xFF) << 8) + (inputDataArray[28] & 0xFF);
            StringBuilder strBld = new StringBuilder();
            strBld.append(Integer.toString(valMaj));
            strBld.append(".");            
            strBld.append(Integer.toString(valMin));
            
            // Example: major 1, minor 4 and suffix bytes 'b', 0 give '1.4.b'; a zero at byte 29
            // adds no dot.
            int i = 29;
            int idx_top = 39;
            if(0 != inputDataArray[i])
            {
                strBld.append(".");
                while((i < idx_top) && (0 != inputDataArray[i]))
                {
                    strBld.append((char) inputDataArray[i++]);
                }
            }            
            jTableFw.setValueAt(strBld.toString(),   row, 2);   // Version number   
            strBld = new StringBuilder();
            
            // The description runs from byte 39 up to byte 62, so it holds at most 24 characters.
            i = 39;
            idx_top = 63;
            if(0 != inputDataArray[i])
            {
                while((i < idx_top) && (0 != inputDataArray[i]))
                {
                    strBld.append((char) inputDataArray[i++]);
                }
            }
            jTableFw.setValueAt(strBld.toString(),   row, 3);   // Description
        }
    }
    
        /**
         * Marks one firmware row as failed: the area name goes in the type column, the error text
         * in the model column, and dashes in version and description. For the storage areas the
         * recorded FW type goes back to -1.
         */
        private void updateFwTableFailure(int area, int errorCode)
    {
        int row;
        String areaName;
        switch(area)
        {
        case FirmwareTool.FLASH_AREA_BOOTLOADER_EXECUTION:
            row = 0;
            areaName = "Bootloader execution";
            break;
            
        case FirmwareTool.FLASH_AREA_BOOTLOADER_STORAGE:
            row = 3;
            areaName = "Bootloader storage";
            fwTypeBootloaderStorage = -1;
            break;

        case FirmwareTool.FLASH_AREA_DEVICE_TABLE:
            row = 2;
            areaName = "Device table";
            break;
            
        case FirmwareTool.FLASH_AREA_APPLICATION_EXECUTION:
            row = 1;
            areaName = "Application execution";
            break;
            
        case FirmwareTool.FLASH_AREA_APPLICATION_STORAGE:
            row = 4;
            areaName = "Application storage";
            fwTypeApplicationStorage = -1;
            break;
            

        default:
            row = -1;
            // Unknown areas get row -1, so nothing is written.
            areaName = " ";
        }
        if(row >= 0)
        {
            jTableFw.setValueAt(areaName,   row, 0);   // Firmware type
            jTableFw.setValueAt(FirmwareTool.errorCodeTextArray[errorCode],   row, 1);   // Model
            jTableFw.setValueAt("-",   row, 2);  
            jTableFw.setValueAt("-",   row, 3);  
        }
    } 
        
    /**
     * Reads the header of the selected file. Its fields are little-endian, and the header sits at
     * offset 1024 when the file starts with the bytes 00 00 0A 20, and at 0 otherwise.
     */
    private void updateSelFwTable(byte fileHeaderArray[])
    {
        // The header's first four bytes decide where the fields begin; each field below is read
        // little-endian, lowest byte first.
        int offset;
        if(((fileHeaderArray[0] & 0xFF) == 0x00) && ((fileHeaderArray[1] & 0xFF) == 0x00) && ((fileHeaderArray[2] & 0xFF) == 0x0A) && ((fileHeaderArray[3] & 0xFF) == 0x20))
        {
            offset = 1024;
        }
        else
        {
            offset = 0;
        }

        // Example: bytes 01 00 00 00 at offset + 4 give type 1.
        int fwType = ((fileHeaderArray[offset + 7] & 0xFF) << 24) + ((fileHeaderArray[offset + 6] & 0xFF) << 16) + ((fileHeaderArray[offset + 5] & 0xFF) << 8) + (fileHeaderArray[offset + 4] & 0xFF);
        // Kept for the change handler, which picks the storage area from it, and for the apply
        // step after the CRC check.
        fwUploadSelectedFileFwType = fwType;
        String strFwType;
        int baseAddress;
                
        // Each known type also picks the base address that the header's string pointers are
        // measured from; an unknown type uses 0.
        switch(fwType)
        {
        case FirmwareTool.FW_TYPE_BOOTLOADER:
            strFwType = "Bootloader FW";
            baseAddress = 0x08000000;
            break;
        case FirmwareTool.FW_TYPE_APPLICATION:
            strFwType = "Application FW";
            baseAddress = 0x08009000;
            break;
        case FirmwareTool.FW_TYPE_DEVICE_TABLE:
            strFwType = "Device Table";
            baseAddress = 0x08100000;
            break;
        default:
            strFwType = "Unknown FW";
            baseAddress = 0;
            break;
        }
        jTableSelectedNewFw.setValueAt(strFwType,   0, 0);   // Firmware type
        
        // The model code is little-endian at offset + 12; an unknown code leaves the model cell as
        // it was.
        int modelCode = ((fileHeaderArray[offset + 15] & 0xFF) << 24) + ((fileHeaderArray[offset + 14] & 0xFF) << 16) + ((fileHeaderArray[offset + 13] & 0xFF) << 8) + (fileHeaderArray[offset + 12] & 0xFF);
        if(FirmwareTool.MODEL_SWEMA_3000 == modelCode)
        {
            jTableSelectedNewFw.setValueAt("Examplo 3000",   0, 1);   // Model
        }
        else if(FirmwareTool.MODEL_SWEMA_3 == modelCode) 
        {
            jTableSelectedNewFw.setValueAt("Examplo 3",   0, 1);   // Model
        }
            
        // The words at offset + 20 and offset + 24 print as 'major.minor'.
        int valMaj = ((fileHeaderArray[offset + 23] & 0xFF) << 24) + ((fileHeaderArray[offset + 22] & 0xFF) << 16) + ((fileHeaderArray[offset + 21] & 0xFF) << 8) + (fileHeaderArray[offset + 20] & 0xFF);
        int valMin = ((fileHeaderArray[offset + 27] & 0xFF) << 24) + ((fileHeaderArray[offset + 26] & 0xFF) << 16) + ((fileHeaderArray[offset + 25] & 0xFF) << 8) + (fileHeaderArray[offset + 24] & 0xFF);

        StringBuilder strBld = new StringBuilder();
        strBld.append(Integer.toString(valMaj));
        strBld.append(".");            
        strBld.append(Integer.toString(valMin));

        // A pointer to the version suffix, read from offset + 28. It is an address, not an index,
        // until the base is subtracted.
        int addrSuffix = ((fileHeaderArray[offset + 31] & 0xFF) << 24) + ((fileHeaderArray[offset + 30] & 0xFF) << 16) + ((fileHeaderArray[offset + 29] & 0xFF) << 8) + (fileHeaderArray[offset + 28] & 0xFF);
        // For example, a pointer of base + 0x100 becomes index 0x100. An index outside the
        // 1200-byte header that was read leaves the string out.
        addrSuffix -= baseAddress;
        // The suffix holds at most 10 characters (0x0A) and stops early at a zero byte or at the
        // end of the header array. The index counts from the start of the array, not from offset.
        int i = addrSuffix;
        int idx_top = 0x0A + addrSuffix;
        if((0 <= i) && (i < fileHeaderArray.length) && (0 != fileHeaderArray[i]))
        {
            strBld.append(".");
            while((i < idx_top) && (i < fileHeaderArray.length) && (0 != fileHeaderArray[i]))
            {
                strBld.append((char) fileHeaderArray[i++]);
            }
        }
        jTableSelectedNewFw.setValueAt(strBld.toString(),   0, 2);   // Version number

        // Description pointer at offset + 52, handled like the suffix but allowing up to 24
        // characters (0x18).
        int addrSwVerDescr = ((fileHeaderArray[offset + 55] & 0xFF) << 24) + ((fileHeaderArray[offset + 54] & 0xFF) << 16) + ((fileHeaderArray[offset + 53] & 0xFF) << 8) + (fileHeaderArray[offset + 52] & 0xFF);
        addrSwVerDescr -= baseAddress;
        strBld = new StringBuilder();
        i = addrSwVerDescr;
        idx_top = 0x18 + addrSwVerDescr;
        // The bounds checks make a pointer below the base, or one past the header, give an empty
        // description. Example: base + 0x140 reads from index 320 up to 343.
        if((0 <= i) && (i < fileHeaderArray.length) && (0 != fileHeaderArray[i]))
        {
            while((i < idx_top) && (i < fileHeaderArray.length) && (0 != fileHeaderArray[i]))
            {
                strBld.append((char) fileHeaderArray[i++]);
            }
        }
        jTableSelectedNewFw.setValueAt(strBld.toString(), 0, 3);   // Description
    }

    // Variables declaration//GEN-BEGIN:variables
    private JButton jButtonChangeFirmware;
    private JButton jButtonGetInfo;
    private JButton jButtonGoToFwUpgradeMode;
    private JButton jButtonGoToRegularMode;
    private ButtonGroup jButtonGroupFwDownload;
    private JButton jButtonRefreshComPortsList;
    private JButton jButtonSelectFirmwareFile;
    private JButton jButtonStopUsingPortForDevice;
    private JButton jButtonUsePortForDevice;
    private JLabel jLabelFwHeader;
    private JLabel jLabelConfigFileHint;
    private JLabel jLabelComPortsHeader;
    /**
     * The one place where handlers and reply processing report results and the next expected
     * click.
     */
    private JLabel jLabelFeedbackText;
    private JLabel jLabelFwUploadCurrentPageNo;
    private JLabel jLabelFwUploadCurrentPageNoText;
    private JLabel jLabelFwUploadLastPageNo;
    private JLabel jLabelFwUploadLastPageNoText;
    private JLabel jLabelHwIdentity;
    private JLabel jLabelModeText;
    private JLabel jLabelPortUseState;
    private JLabel jLabelSelectedNewFw;
    private JLabel jLabelUploadFileNameText;
    private JLabel jLabelSelectedNewFwCrc;
    private JLabel jLabelSelectedNewFwSize;
    /**
     * Its entries are the name-and-description strings from fwFrameGetComPortsList, and the open
     * port is left out.
     */
    private JList<String> jListComPorts;
    private JScrollPane jScrollPaneComPorts;
    private JScrollPane jScrollPaneHwIdentity;
    private JScrollPane jScrollPaneFw;
    private JScrollPane jScrollPaneSelectedNewFw;
    /**
     * Written by both updateFwTableSuccess and updateFwTableFailure, at the row chosen by the
     * flash area.
     */
    private JTable jTableFw;
    private JTable jTableHwIdentity;
    private JTable jTableSelectedNewFw;
    // End of variables declaration//GEN-END:variables
}
