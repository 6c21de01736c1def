/*
 * Holds the shared constants of a firmware-upgrade protocol: framing bytes, firmware types, device
 * addresses, function and subfunction codes, error codes with display text, flash area numbers,
 * and enums that name the steps of the info, upgrade, upload and hardware-ID procedures. Only
 * constants and nested enums are declared, so nothing here keeps state or runs logic. Every
 * response subfunction is its request value with bit 0x80 set, and every error function code is
 * its function code with 0x80 set. errorCodeTextArray is meant to be indexed directly by an error
 * code.
 */
package SolroLix;

public class FirmwareTool {

    /**
     * 0x11 and 0x13 are the standard ASCII DC1 and DC3 bytes that are used for XON/XOFF software
     * flow control.
     */
    public static final int FEFDFC_XON_TOKEN         = 0x11;
    public static final int FEFDFC_XOFF_TOKEN        = 0x13;

    public static final int FEFDFC_ALPHA_TOKEN       = 0x40;
    /**
     * The escape, end and start tokens are the consecutive values 0xFC, 0xFD and 0xFE.
     */
    public static final int FEFDFC_ESCAPE_TOKEN      = 0xFC;
    public static final int FEFDFC_END_TOKEN         = 0xFD;
    public static final int FEFDFC_START_TOKEN       = 0xFE;

    /**
     * Firmware image kinds are numbered 1 to 3, with no type using 0.
     */
    public static final int FW_TYPE_BOOTLOADER       = 1;
    public static final int FW_TYPE_APPLICATION      = 2;
    public static final int FW_TYPE_DEVICE_TABLE     = 3;

    /**
     * Both addresses lie above 247, the top of the standard Modbus unicast address range, so
     * neither can clash with a normally configured device address.
     */
    public static final int FALLBACK_ADDRESS         = 0xF8; //248
    public static final int DUMMY_SENDER_ADDRESS     = 0xFF; //255

    // General function
    public static final int FC_GEN                   = 0x41;
    /**
     * The error code is the function code with the high bit set: 0x41 | 0x80 = 0xC1. This follows
     * the Modbus convention for exception responses.
     */
    public static final int FC_GEN_ERROR             = 0xC1;

    // Firmware tool related function
    public static final int FC_FW                    = 0x42;
    public static final int FC_FW_ERROR              = 0xC2;

    /**
     * The same rule applies here: 0x6B | 0x80 = 0xEB.
     */
    public static final int FC_TS                    = 0x6B;
    public static final int FC_TS_ERROR              = 0xEB;

    /**
     * These are subfunctions of FC_GEN. Each response value is the request value OR 0x80, so a
     * heartbeat request 0x00 is answered with 0x80 and a reboot request 0x01 with 0x81.
     */
    public static final int FC_GEN_SFC_HEARTBEAT_REQ         = 0x00;
    public static final int FC_GEN_SFC_HEARTBEAT_RES         = (FC_GEN_SFC_HEARTBEAT_REQ | 0x80);

    public static final int FC_GEN_SFC_REBOOT_REQ            = 0x01;
    public static final int FC_GEN_SFC_REBOOT_RES            = FC_GEN_SFC_REBOOT_REQ | 0x80;

    public static final int FC_GEN_SFC_MODBUS_ADDR_GET_REQ   = 0x02;
    public static final int FC_GEN_SFC_MODBUS_ADDR_GET_RES   = FC_GEN_SFC_MODBUS_ADDR_GET_REQ | 0x80;

    public static final int FC_GEN_SFC_MODBUS_ADDR_SET_REQ   = 0x03;
    public static final int FC_GEN_SFC_MODBUS_ADDR_SET_RES   = FC_GEN_SFC_MODBUS_ADDR_SET_REQ | 0x80;

    public static final int FC_GEN_SFC_GO_TO_FW_MODE_REQ     = 0x04;
    public static final int FC_GEN_SFC_GO_TO_FW_MODE_RES     = FC_GEN_SFC_GO_TO_FW_MODE_REQ | 0x80;

    public static final int FC_GEN_SFC_GO_TO_REGULAR_MODE_REQ= 0x05;
    public static final int FC_GEN_SFC_GO_TO_REGULAR_MODE_RES= FC_GEN_SFC_GO_TO_REGULAR_MODE_REQ | 0x80;

    /**
     * FC_FW subfunctions reuse the numbers 0x00 upward that FC_GEN also uses, so a subfunction
     * value means something only when it is read together with its function code.
     */
    public static final int FC_FW_SFC_HW_IDENTITY_REQ        = 0x00;
    public static final int FC_FW_SFC_HW_IDENTITY_RES        = FC_FW_SFC_HW_IDENTITY_REQ | 0x80;

    public static final int FC_FW_SFC_FW_VER_REQ             = 0x01;
    public static final int FC_FW_SFC_FW_VER_RES             = FC_FW_SFC_FW_VER_REQ | 0x80;

    public static final int FC_FW_SFC_FW_BRAND_MODEL_REQ     = 0x02;
    public static final int FC_FW_SFC_FW_BRAND_MODEL_RES     = FC_FW_SFC_FW_BRAND_MODEL_REQ | 0x80;

    /**
     * The upload subfunctions run from 0x03 to 0x0A, so their responses run from 0x83 to 0x8A.
     */
    public static final int FC_FW_SFC_FW_UPLOAD_REQ_INIT     = 0x03;
    public static final int FC_FW_SFC_FW_UPLOAD_RES_INIT     = FC_FW_SFC_FW_UPLOAD_REQ_INIT | 0x80;

    public static final int FC_FW_SFC_FW_UPLOAD_REQ_CH_6     = 0x04;
    public static final int FC_FW_SFC_FW_UPLOAD_RES_CH_6     = FC_FW_SFC_FW_UPLOAD_REQ_CH_6 | 0x80;

    public static final int FC_FW_SFC_FW_UPLOAD_REQ_CH_2     = 0x05;
    public static final int FC_FW_SFC_FW_UPLOAD_RES_CH_2     = FC_FW_SFC_FW_UPLOAD_REQ_CH_2 | 0x80;

    public static final int FC_FW_SFC_FW_UPLOAD_REQ_CH_BIT_FIELD     = 0x06;
    public static final int FC_FW_SFC_FW_UPLOAD_RES_CH_BIT_FIELD     = FC_FW_SFC_FW_UPLOAD_REQ_CH_BIT_FIELD | 0x80;

    public static final int FC_FW_SFC_FW_UPLOAD_REQ_CRC_CHECK= 0x07;
    public static final int FC_FW_SFC_FW_UPLOAD_RES_CRC_CHECK= FC_FW_SFC_FW_UPLOAD_REQ_CRC_CHECK | 0x80;

    public static final int FC_FW_SFC_FW_UPLOAD_REQ_ABORT    = 0x08;
    public static final int FC_FW_SFC_FW_UPLOAD_RES_ABORT    = FC_FW_SFC_FW_UPLOAD_REQ_ABORT | 0x80;

    public static final int FC_FW_SFC_FW_UPLOAD_REQ_APPLY_FW = 0x09;
    public static final int FC_FW_SFC_FW_UPLOAD_RES_APPLY_FW = FC_FW_SFC_FW_UPLOAD_REQ_APPLY_FW | 0x80;

    public static final int FC_FW_SFC_FW_UPLOAD_REQ_CLEAR_STOR_AREA = 0x0A;
    public static final int FC_FW_SFC_FW_UPLOAD_RES_CLEAR_STOR_AREA = FC_FW_SFC_FW_UPLOAD_REQ_CLEAR_STOR_AREA | 0x80;

    /**
     * Error codes run from 0 to 21, with no constant for 17 or 19.
     */
    public static final int ERROR_CODE_NONE                  = 0;
    public static final int ERROR_CODE_CRC_BAD               = 1;

    public static final int ERROR_CODE_RECORD_NONEXISTING    = 2;

    public static final int ERROR_CODE_IMAGE_NONEXISTING     = 3;

    public static final int ERROR_CODE_STOR_AREA_NONEXISTING = 4;

    public static final int ERROR_CODE_IMAGE_TOO_BIG         = 5;

    public static final int ERROR_CODE_IMAGE_CRC_MISMATCH    = 6;

    public static final int ERROR_CODE_BAD_FUNC_SUBFUNC      = 7;

    public static final int ERROR_CODE_WRONG_STORAGE_AREA    = 8;

    public static final int ERROR_CODE_WRONG_PAGE            = 9;

    public static final int ERROR_CODE_WRONG_CHUNK           = 10;

    public static final int ERROR_CODE_PAGE_INCOMPLETE       = 11;

    public static final int ERROR_CODE_EXEC_AREA_NONEXISTING = 12;

    public static final int ERROR_CODE_COPYING_FAILED        = 13;

    public static final int ERROR_CODE_RECORD_CREATION_FAILED= 14;

    public static final int ERROR_CODE_OUT_OF_BOUNDS         = 15;

    public static final int ERROR_CODE_AREA_NONEXISTING      = 16;

    public static final int ERROR_CODE_CRC_WARNING           = 18;

    public static final int ERROR_CODE_WRITE_FAILURE         = 20;

    public static final int ERROR_CODE_UNSUPP_SRC_DST        = 21;

    public static final int MODEL_SWEMA_3000                 = 29;

    public static final int MODEL_SWEMA_3                    = 30;

    public static final int TYPE_1500_PA                     = 225;

    public static final int TYPE_10000_PA                    = 227;

    /**
     * The array has 22 entries, at indexes 0 to 21, and each index equals the error code it
     * describes. Indexes 17 and 19 hold "Unknown Error" so that the later entries stay aligned.
     * For example, code 18 gives "CRC Warning". A code below 0 or above 21 used as an index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] errorCodeTextArray = {
            "No Error",
            "CRC Error",
            "Record Nonexisting",
            "Image Nonexisting",
            "Storage Area Nonexisting",
            "Image Too Big",
            "Image CRC Mismatch",
            "Bad Function & Subfunction",
            "Wrong Storage Area",
            "Wrong Page",
            "Wrong Chunk",
            "Page Incomplete",
            "Exec Area Nonexisting",
            "Copoying Failed",
            "Record Creation Failed",
            "Out of Bounds",
            "Area Nonexisting",
            "Unknown Error",
            "CRC Warning",
            "Unknown Error",
            "Write Failure",
            "Unsupported Source & Destination",
    };

    /**
     * Flash areas are numbered 0 to 9 without gaps.
     */
    public static final int FLASH_AREA_BOOTLOADER_EXECUTION         = 0;

    public static final int FLASH_AREA_FLASH_LAYOUT                 = 1;

    public static final int FLASH_AREA_BOOTL_EXEC_FLASH_LAYOUT      = 2;

    public static final int FLASH_AREA_BOOTLOADER_STORAGE           = 3;

    public static final int FLASH_AREA_FW_UPGRADE_STATUS            = 4;

    public static final int FLASH_AREA_DEVICE_TABLE                 = 5;

    public static final int FLASH_AREA_APPLICATION_EXECUTION        = 6;

    public static final int FLASH_AREA_UNUSED                       = 7;

    public static final int FLASH_AREA_APPLICATION_STORAGE          = 8;

    public static final int FLASH_AREA_HW_IDENTITY                  = 9;

    /**
     * State machine for the get info procedure
     */
    public enum getInfoState {

        /**
         * The enum constants reuse flash area names, but their ordinals do not match the int
         * constants of the same name. For example, FLASH_AREA_APPLICATION_EXECUTION has ordinal 3
         * here, while the int constant is 6. Converting between the two therefore needs an
         * explicit mapping, not ordinal().
         */
        IDLE,
        SENT_HW_REQ,
        FLASH_AREA_BOOTLOADER_EXECUTION,
        FLASH_AREA_APPLICATION_EXECUTION,
        FLASH_AREA_BOOTLOADER_STORAGE,
        FLASH_AREA_APPLICATION_STORAGE,
        FLASH_AREA_DEVICE_TABLE,

    }

    /**
     * The states follow one full upgrade session in declaration order, from claiming the port
     * through firmware mode, info retrieval, selection and change, reboot, and back to regular
     * mode. The mode states correspond to the GO_TO_FW_MODE and GO_TO_REGULAR_MODE subfunctions.
     */
    public enum yellowBrickRoadState {
        IDLE,
        PORT_IN_USE,
        SENT_GO_TO_FW_UPGRADE_MODE,
        GONE_TO_FW_UPGRADE_MODE,
        SENT_GET_INFO,
        INFO_RECEIVED,
        NEW_FW_SELECTED,
        CHANGING_FW,
        SENT_REBOOT,
        SENDING_GO_TO_REGULAR_MODE,
        GONE_TO_REGULAR_MODE
    }

    /**
     * The states follow the FC_FW upload subfunctions: init, page content, bit-field request, CRC
     * check, abort and apply. UPLOAD_COMPLETE sits between the CRC check and the abort and apply
     * states.
     */
    public enum fwUploadState {
        IDLE,
        SENT_FW_UPLOAD_INIT,
        RECEIVED_UPLOAD_INIT_OK,
        SENDING_PAGE_CONTENT,
        REQUESTING_BIT_FIELD,
        REQUESTING_CRC_CHECK,
        UPLOAD_COMPLETE,
        ABORTING,
        APPLYING,
    }

    /**
     * State machine for HW ID creation procedure
     */
    public enum hwIdCreationState {
        /**
         * The password sequence has three steps, first, mid and last. The first and mid steps each
         * have a SENT and a RECEIVED_OK state, while the last step has only a SENT state.
         */
        IDLE,
        SENT_PASSWORD_SEQUENCE_FIRST,
        RECEIVED_PASSWORD_SEQUENCE_FIRST_OK,
        SENT_PASSWORD_SEQUENCE_MID,
        RECEIVED_PASSWORD_SEQUENCE_MID_OK,
        SENT_PASSWORD_SEQUENCE_LAST,
    }
}
