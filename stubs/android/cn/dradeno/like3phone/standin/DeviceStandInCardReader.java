// Stands in for the Lakala device's RF card reader: the card in its field comes from the system
// property like3phone.device.card, read at each call; unset or empty means no card. The value is the
// card's memory from block 0 on: hex digits (spaces and colons ignored, e.g.
// "04A1B2C3 D4 08 0400 62636465666768 69"), or text taken as UTF-8 bytes when it is not hex or starts
// with "text:" (e.g. "text:VIP0001"). It is padded with zeros to whole 16-byte blocks; the UID is its
// first 4 bytes. The card answers type 32. A read needs open, a card, and auth of the block's sector
// (4 blocks a sector); any key is taken.
package cn.dradeno.like3phone.standin;

import com.lkl.cloudpos.aidl.rfcard.AidlRFCard;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class DeviceStandInCardReader extends AidlRFCard.Stub {
    private static final int CARD_TYPE = 32;
    private static final int BLOCK_SIZE = 16;
    private static final int BLOCKS_PER_SECTOR = 4;

    private boolean opened;
    private int authSector = -1;

    @Override
    public synchronized boolean open() {
        opened = true;
        authSector = -1;
        return true;
    }

    @Override
    public synchronized boolean close() {
        opened = false;
        authSector = -1;
        return true;
    }

    @Override
    public boolean isExist() {
        return card() != null;
    }

    @Override
    public synchronized int getCardType() {
        return opened && card() != null ? CARD_TYPE : 0;
    }

    @Override
    public synchronized byte[] reset(int cardType) {
        authSector = -1;
        byte[] card = card();
        if (!opened || card == null) {
            return null;
        }
        return Arrays.copyOf(card, 4);
    }

    @Override
    public synchronized int auth(int keyType, byte sector, byte[] key, byte[] atr) {
        if (!opened || card() == null) {
            authSector = -1;
            return -1;
        }
        authSector = sector & 0xFF;
        return 0;
    }

    @Override
    public synchronized int readBlock(byte block, byte[] data) {
        byte[] card = card();
        int index = block & 0xFF;
        if (!opened || card == null || data == null || authSector != index / BLOCKS_PER_SECTOR
                || (index + 1) * BLOCK_SIZE > card.length) {
            return -1;
        }
        int length = Math.min(BLOCK_SIZE, data.length);
        System.arraycopy(card, index * BLOCK_SIZE, data, 0, length);
        return length;
    }

    private static byte[] card() {
        String value = System.getProperty(DeviceStandInService.CARD);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        byte[] bytes;
        if (value.startsWith("text:")) {
            bytes = value.substring(5).getBytes(StandardCharsets.UTF_8);
        } else {
            String hex = value.replaceAll("[\\s:]", "");
            if (hex.matches("([0-9A-Fa-f]{2})+")) {
                bytes = new byte[hex.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
            } else {
                bytes = value.getBytes(StandardCharsets.UTF_8);
            }
        }
        int blocks = Math.max(1, (bytes.length + BLOCK_SIZE - 1) / BLOCK_SIZE);
        return Arrays.copyOf(bytes, blocks * BLOCK_SIZE);
    }
}
