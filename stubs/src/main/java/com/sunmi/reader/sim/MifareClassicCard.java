package com.sunmi.reader.sim;

import java.util.Arrays;

/**
 * Stand-in (stubs/): a Mifare Classic 1K ("m1": 16 sectors of 4 blocks) or 4K ("m1s70": 32 sectors
 * of 4 blocks, then 8 of 16). Block 0 is the read-only manufacturer block (UID, BCC, SAK, ATQA); each
 * sector's last block is its trailer: key A, access bits (stored, not enforced), key B. Reading a
 * trailer gives key A as zeros, as the card does. One sector at a time is authenticated.
 */
public class MifareClassicCard extends TypeACard {
	private final byte[][] blocks;
	private int authSector = -1;

	/** data: blocks from block 0 on (trailers included); block 0 keeps the manufacturer data. */
	public MifareClassicCard(String type, byte[] uid, byte[] data) {
		super(type, uid, 4, type.equals("m1s70") ? 0x02 : 0x04, 0x00, type.equals("m1s70") ? 0x18 : 0x08);
		byte[] mem = new byte[type.equals("m1s70") ? 4096 : 1024];
		byte[] factoryTrailer = Cards.bytes("FFFFFFFFFFFFFF078069FFFFFFFFFFFF");
		for (int b = 3; b < mem.length / 16; b = trailer(b + 1))
			put(mem, b * 16, factoryTrailer);
		fill(mem, data);
		byte[] u = uid();
		byte[] atqa = atqa();
		byte[] block0 = { u[0], u[1], u[2], u[3], (byte) (u[0] ^ u[1] ^ u[2] ^ u[3]), (byte) sak(), atqa[0], atqa[1],
				0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69 };
		System.arraycopy(block0, 0, mem, 0, 16);
		blocks = new byte[mem.length / 16][];
		for (int b = 0; b < blocks.length; b++)
			blocks[b] = Arrays.copyOfRange(mem, b * 16, b * 16 + 16);
	}

	private static int sector(int block) {
		return block < 128 ? block / 4 : 32 + (block - 128) / 16;
	}

	private static int trailer(int block) {
		return block < 128 ? block | 3 : block | 15;
	}

	private boolean valid(int block) {
		return block >= 0 && block < blocks.length;
	}

	/** Whether block lies in the authenticated sector. */
	private boolean open(int block) {
		return valid(block) && sector(block) == authSector;
	}

	/** Checks key6 against key A or B of the trailer of block's sector; success authenticates that sector, failure drops authentication. */
	public boolean auth(int block, boolean keyB, byte[] key6) {
		authSector = -1;
		if (!valid(block) || key6 == null || key6.length != 6)
			return false;
		byte[] t = blocks[trailer(block)];
		if (!Arrays.equals(t, keyB ? 10 : 0, keyB ? 16 : 6, key6, 0, 6))
			return false;
		authSector = sector(block);
		return true;
	}

	/** The block's 16 bytes (a trailer with key A as zeros), or null when its sector is not authenticated. */
	public byte[] read(int block) {
		if (!open(block))
			return null;
		byte[] r = blocks[block].clone();
		// Key B and the access bits always come back as stored; a real card reads key B as zeros
		// where the access bits make it unreadable.
		if (block == trailer(block))
			Arrays.fill(r, 0, 6, (byte) 0);
		return r;
	}

	/** Writes 16 bytes to the block; false for block 0, a sector not authenticated or another length. */
	public boolean write(int block, byte[] data16) {
		if (block == 0 || !open(block) || data16 == null || data16.length != 16)
			return false;
		blocks[block] = data16.clone();
		return true;
	}

	private boolean isData(int block) {
		return block != 0 && open(block) && block != trailer(block);
	}

	/** The value of a value block, or null if the block is not one or its sector is not authenticated. */
	public Integer readValue(int block) {
		if (!isData(block))
			return null;
		byte[] b = blocks[block];
		for (int i = 0; i < 4; i++)
			if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4])
				return null;
		if (b[12] != b[14] || b[13] != b[15] || b[12] != (byte) ~b[13])
			return null;
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | b[3] << 24;
	}

	/** Formats the block as a value block holding value, with its own address as address byte. */
	public boolean initValue(int block, int value) {
		return isData(block) && store(block, value, block);
	}

	private boolean store(int block, int value, int addr) {
		byte[] b = new byte[16];
		for (int i = 0; i < 4; i++) {
			b[i] = b[i + 8] = (byte) (value >> 8 * i);
			b[i + 4] = (byte) ~b[i];
		}
		b[12] = b[14] = (byte) addr;
		b[13] = b[15] = (byte) ~addr;
		blocks[block] = b;
		return true;
	}

	/** Increment (delta > 0) or decrement, then transfer to the same block; false if it is no value block. */
	public boolean addValue(int block, int delta) {
		Integer v = readValue(block);
		return v != null && store(block, v + delta, blocks[block][12]);
	}

	/** Restore the value block from, then transfer it (address byte included) to block to. */
	public boolean copyValue(int from, int to) {
		Integer v = readValue(from);
		return v != null && isData(to) && store(to, v, blocks[from][12]);
	}

	/** Halting also drops the authentication. */
	@Override
	public void halt() {
		super.halt();
		authSector = -1;
	}
}
