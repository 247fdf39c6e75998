/*
 * Builds an 18-byte lock command packet that runs as a BLEOperation. One of the init methods
 * allocates the buffer, hands its backing array to the base init, records the command and priority
 * and marks the operation as stalling. initSecure also flags it as secure; encrypt then rewrites
 * the buffer in place, and validateSecurityChecksum asks the lock's protocol to check it.
 * isComplete needs both the base completion flag and _fullyComplete.
 */
package com.bradalia.lock;

import com.bradalia.ble.BLECommCallback;
import com.bradalia.ble.BLEOperation;
import com.bradalia.proto.AugustLockProtocol;
import com.bradalia.util.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;

public class AugustLockOperation extends BLEOperation {
    private static final LogUtil LOG = LogUtil.getLogger(AugustLockOperation.class);

    AugustLockComm _lockComm;

    public enum Command {
        UNLOCK,
        LOCK,
        LOCK_STATUS,

        SECURE_UNLOCK_1,
        SECURE_UNLOCK_2,
        INIT_LOCK_0,
        INIT_LOCK_1,
        INIT_LOCK_2,
        GET_TIME,
        SET_TIME,

        GET_LOCK_EVENT_COUNT,
        GET_LOCK_EVENTS,
        GET_BATT,
        SEC_LOCK_TO_MOBILE_KEY_EXCHANGE,
        SEC_INITIALIZATION_COMMAND,

        DISCONNECT,
        SET_ORIENTATION,
        SET_TOLERANCE,
        CALIBRATE,

        GET_PARAM,
        SET_PARAM,
        GET_STATUS,

        // OTA commands ----------------------------------------------------------------------------------------------------------
        OTA_QUERY_STATUS,
        OTA_RESET_ASSET,
        OTA_CREATE_ASSET,
        OTA_SET_AND_MODIFY_CURRENT,
        OTA_SEND_DATA,
        OTA_PROGRAM,
        // end of OTA commands----------------------------------------------------------------------------------------------------

        // key commands
        SET_HIGH_KIV,
        SET_LOW_KIV,
        COMMIT_KIV,
        DELETE_KIV,
        SET_PARAM_TO_REPORT;
    }

    /**
     * Set only by initSecure.
     */
    boolean _bSecure;

    Command _command;
    ByteBuffer _buffer;
    /**
     * Returned as-is by getValue; null until something assigns it.
     */
    Long _value;

    /**
     * Both this and the base complete flag must be true for isComplete.
     */
    boolean _fullyComplete;

    public AugustLockOperation(AugustLockComm lockComm) {
        _lockComm = lockComm;
    }

    /**
     * Uses operation type 3; the buffer is allocated first because its array, offset and 18-byte
     * capacity are passed to the base init. An init method must run before encrypt or
     * validateSecurityChecksum, which read _buffer.
     */
    public AugustLockOperation init(AugustLockOperation.Command command, int operationPriority, BLECommCallback callback) {
        _buffer = _prepareCommandBuffer();
        super.init(3, null, null, _buffer.array(), _buffer.arrayOffset(), _buffer.capacity(), callback);
        _command = command;
        priority = operationPriority;
        stall = true;
        return this;
    }

    /**
     * Same as the other init but with the caller's operation type in place of 3.
     */
    public AugustLockOperation init(AugustLockOperation.Command command, int operationPriority, int operationType, BLECommCallback callback) {
        _buffer = _prepareCommandBuffer();
        super.init(operationType, null, null, _buffer.array(), _buffer.arrayOffset(), _buffer.capacity(), callback);
        _command = command;
        priority = operationPriority;
        stall = true;
        return this;
    }



    public boolean isComplete() {
        return complete && _fullyComplete;
    }

    public Long getValue() {
        return _value;
    }

    public AugustLockOperation initSecure(AugustLockOperation.Command command, int operationPriority, BLECommCallback callback) {
        _buffer = _prepareCommandBuffer();
        super.init(3, null, null, _buffer.array(), _buffer.arrayOffset(), _buffer.capacity(), callback);
        _bSecure = true;
        _command = command;
        priority = operationPriority;
        stall = true;
        return this;
    }

    /**
     * Encrypts bytes 0 to 15 with one cipher update, keeps bytes 16 and 17 in plain form, then
     * writes all 18 bytes back from position 0 and rewinds. A null cipher or any thrown error is
     * logged and leaves the buffer as it was, since the write happens only after update succeeds.
     */
    public void encrypt(Cipher encryptor) {

        // ciphertext is 16 bytes of plain text ( encrypted )
        // with 2 bytes copied from the plain text to the end of the packet
        byte[] ciphertext = new byte[18];
        if(encryptor == null) {
            LOG.error("Error during packet encryption: encryptor not initialized", new Exception());
            return;
        }
        try {
            byte[] plaintext = _buffer.array();

            encryptor.update(plaintext, _buffer.arrayOffset(), 16, ciphertext, 0);

            // we need to copy the 2 salt bytes from the plaintext, not ciphertext
            ciphertext[16] = plaintext[_buffer.arrayOffset()+16];
            ciphertext[17] = plaintext[_buffer.arrayOffset()+17];
            ((Buffer) _buffer).position(0);
            _buffer.put(ciphertext);
            ((Buffer) _buffer).position(0);

        } catch (Throwable t) {
            LOG.error("Error during packet encryption: " + t.getMessage(), t);
        }
        return;
    }

    /**
     * True only when the protocol returns the kAugLockAPIStatusOK status value for the current
     * buffer.
     */
    public boolean validateSecurityChecksum() {
        int checksumstatus = _lockComm.getProtocol().augLockValidateSecurityChecksum(_buffer);
        if(checksumstatus == AugustLockProtocol.ApiStatus.kAugLockAPIStatusOK.getValue()) {
            return true;
        } else {
            return false;
        }
    }


    public Command getCommand() {
        return _command;
    }

    /**
     * Puts the command name in the format string and the base description in %s.
     */
    public String toString() {
        return String.format("{ command: " + _command + ", %s }", super.toString());
    }

    protected ByteBuffer _prepareCommandBuffer() {
        // All packets to or from the lock are 18 bytes long.
        return ByteBuffer.allocate(18);
    }

}
