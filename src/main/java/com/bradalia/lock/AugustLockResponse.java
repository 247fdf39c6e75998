package com.bradalia.lock;

import com.bradalia.proto.AugustLockProtocol;
import com.bradalia.util.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;

/**
 * Base class that represents every packet we receive from the AugustLock
 */
class AugustLockResponse {

    private final static LogUtil LOG = LogUtil.getLogger(AugustLockResponse.class);

    /**
     * Holds one 18-byte packet: 16 bytes that go through the cipher plus 2 trailing bytes.
     */
    ByteBuffer _buffer;

    AugustLockComm _lockComm;

    public AugustLockResponse(AugustLockComm lockComm) {
        _lockComm = lockComm;
    }

    /**
     * Allocates a fresh buffer on every call, so a response object can be reused. A value longer
     * than 18 bytes throws BufferOverflowException. The position is left after the copied bytes.
     */
    public AugustLockResponse init(byte []value) {
        _buffer = _prepareCommandBuffer();
        _buffer.put(value);
        return this;
    }

    /**
     * Decrypt the packet data: the first 16 bytes go through the cipher, the last 2 are copied as they are
     * @param decryptor the cipher used to decrypt the packet
     */
    public void decrypt(Cipher decryptor) {
        // 16 bytes is one cipher block. The 2 trailing bytes are copied across unchanged.
        byte []decrypted = new byte[18];

        if (decryptor == null) {
            LOG.error("Error during packet encryption: encryptor not initialized", new Exception());
        } else {
            try {
                byte []pData = _buffer.array();
                decryptor.update(pData, _buffer.arrayOffset(), 16, decrypted, 0);
                decrypted[16]=pData[_buffer.arrayOffset() + 16];
                decrypted[17]=pData[_buffer.arrayOffset() + 17];

                ((Buffer) _buffer).position(0);
                // Overwrites the packet in place. The position is then reset so later readers
                // start at byte 0.
                _buffer.put(decrypted);
                ((Buffer) _buffer).position(0);
            } catch (Exception e) {
                LOG.error("Error during packet decryption", e);
            }
        }
    }

    /**
     * Validate the security checksum after receiving the packet.
     *
     * @return true if the validation succeeds, false otherwise
     */
    public boolean validateSecurityChecksum() {
        // Retrieval of status in the packet
        boolean ret = false;
        // Only kAugLockAPIStatusOK gives true. The two checksum statuses are logged. Any other
        // non-OK status returns false without a log line.
        int status = _lockComm.getProtocol().augLockValidateSecurityChecksum(_buffer);

        String errorMessage = null;
        if (status == AugustLockProtocol.ApiStatus.kAugLockAPIStatusMissingParameter.getValue()) {
            errorMessage = "Wrong checksum: kAugLockAPIStatusMissingParameter";
        } else if (status == AugustLockProtocol.ApiStatus.kAugLockAPIStatusInvalidChecksum.getValue()) {
            errorMessage = "Wrong checksum: kAugLockAPIStatusInvalidChecksum";
        }

        if (errorMessage != null) {
            LOG.info("========== Checksum validation failed:" + errorMessage);
        }

        if (status == AugustLockProtocol.ApiStatus.kAugLockAPIStatusOK.getValue()) {
            ret = true;
        }

        return ret;
    }

    /**
     * 18 = 16 cipher bytes + 2 trailing bytes.
     */
    protected ByteBuffer _prepareCommandBuffer() {
        return  ByteBuffer.allocate(18);
    }
}
