package com.sunmi.reader.sim;

import java.util.Arrays;

/**
 * Stand-in (stubs/): an ISO15693 tag ("iso15693"): 8-byte UID, 28 blocks of 4 bytes with a lock bit
 * each, AFI and DSFID with their locks; answers request frames as the tag does over the air.
 */
public class Iso15693Card extends Card {
	private static final int BLOCKS = 28;
	private static final int IC_REFERENCE = 0x01;
	private final byte[] uid;
	private final byte[] mem = new byte[BLOCKS * 4];
	private final boolean[] locked = new boolean[BLOCKS];
	private int afi;
	private int dsfid;
	private boolean afiLocked;
	private boolean dsfidLocked;

	/** uid: MSB first (E0 ...), null for E0 07 and 6 random bytes; data: blocks from block 0 on. */
	public Iso15693Card(byte[] uid, byte[] data) {
		super("iso15693");
		byte[] r = random(8);
		r[0] = (byte) 0xE0;
		r[1] = 0x07;
		this.uid = exact("uid", uid, r);
		fill(mem, data);
	}

	/** The UID MSB first (E0 07 ...); the air frames carry it LSB first. */
	public byte[] uid() {
		return uid.clone();
	}

	private byte[] uidLsbFirst() {
		byte[] r = new byte[8];
		for (int i = 0; i < 8; i++)
			r[i] = uid[7 - i];
		return r;
	}

	public int blockCount() {
		return BLOCKS;
	}

	/** The block's 4 bytes, or null out of range. */
	public byte[] read(int block) {
		return block < 0 || block >= BLOCKS ? null : slice(mem, block * 4, 4);
	}

	/** False when the block is locked or out of range, or data4 is not 4 bytes. */
	public boolean write(int block, byte[] data4) {
		return read(block) != null && !locked[block] && data4 != null && data4.length == 4 && put(mem, block * 4, data4);
	}

	public boolean locked(int block) {
		return read(block) != null && locked[block];
	}

	/** Locks the block for good; false when out of range or already locked. */
	public boolean lock(int block) {
		if (read(block) == null || locked[block])
			return false;
		return locked[block] = true;
	}

	public int afi() {
		return afi;
	}

	public int dsfid() {
		return dsfid;
	}

	/** False once the AFI is locked. */
	public boolean writeAfi(int value) {
		if (afiLocked)
			return false;
		afi = value & 0xFF;
		return true;
	}

	/** False when already locked. */
	public boolean lockAfi() {
		return !afiLocked && (afiLocked = true);
	}

	/** False once the DSFID is locked. */
	public boolean writeDsfid(int value) {
		if (dsfidLocked)
			return false;
		dsfid = value & 0xFF;
		return true;
	}

	/** False when already locked. */
	public boolean lockDsfid() {
		return !dsfidLocked && (dsfidLocked = true);
	}

	/** Get System Information reply data: info flags 0F, UID (LSB first), DSFID, AFI, block count - 1, block size - 1, IC reference. */
	public byte[] systemInfo() {
		return concat(new byte[] { 0x0F }, uidLsbFirst(),
				new byte[] { (byte) dsfid, (byte) afi, (byte) (BLOCKS - 1), 3, IC_REFERENCE });
	}

	/**
	 * A request frame (flags, command code, [UID LSB first when flag 0x20 is set], parameters; no CRC) →
	 * the reply frame (flags 00 and data, or 01 and an error code), or null when the tag does not answer:
	 * inventory (01), read (20) / write (21) / lock (22) single block, write / lock AFI (27 / 28) and
	 * DSFID (29 / 2A), get system information (2B). Errors: 01 command not supported, 02 format, 10 block
	 * not available, 11 already locked, 12 locked.
	 */
	public byte[] exchange(byte[] request) {
		if (request == null || request.length < 2)
			return null;
		int flags = request[0] & 0xFF;
		int cmd = request[1] & 0xFF;
		if (cmd == 0x01)
			return (flags & 0x04) == 0 || !inventoried(request, flags) ? null
					: concat(new byte[] { 0x00, (byte) dsfid }, uidLsbFirst());
		int p = 2;
		// The select flag (0x10) is ignored, as this stub has no selected state; a real tag given
		// that flag answers only while it is selected.
		if ((flags & 0x20) != 0) {
			if (request.length < 10 || !Arrays.equals(request, 2, 10, uidLsbFirst(), 0, 8))
				return null;
			p = 10;
		}
		int n = request.length - p;
		int block = n > 0 ? request[p] & 0xFF : -1;
		switch (cmd) {
		case 0x20:
			if (n != 1)
				return error(0x02);
			if (read(block) == null)
				return error(0x10);
			return concat((flags & 0x40) != 0 ? new byte[] { 0x00, (byte) (locked[block] ? 1 : 0) } : new byte[] { 0x00 },
					read(block));
		case 0x21:
			if (n != 5)
				return error(0x02);
			return read(block) == null ? error(0x10) : done(write(block, Arrays.copyOfRange(request, p + 1, p + 5)), 0x12);
		case 0x22:
			if (n != 1)
				return error(0x02);
			return read(block) == null ? error(0x10) : done(lock(block), 0x11);
		case 0x27:
			return n != 1 ? error(0x02) : done(writeAfi(block), 0x12);
		case 0x28:
			return n != 0 ? error(0x02) : done(lockAfi(), 0x11);
		case 0x29:
			return n != 1 ? error(0x02) : done(writeDsfid(block), 0x12);
		case 0x2A:
			return n != 0 ? error(0x02) : done(lockDsfid(), 0x11);
		case 0x2B:
			return n != 0 ? error(0x02) : concat(new byte[] { 0x00 }, systemInfo());
		default:
			return error(0x01);
		}
	}

	/** Inventory request [AFI if flag 0x10] mask-length mask: whether this tag answers it. */
	private boolean inventoried(byte[] request, int flags) {
		int p = 2;
		if ((flags & 0x10) != 0) {
			if (request.length < 3)
				return false;
			int wanted = request[p++] & 0xFF;
			if (wanted != 0 && wanted != afi)
				return false;
		}
		if (request.length <= p)
			return false;
		int bits = request[p++] & 0xFF;
		byte[] u = uidLsbFirst();
		// The 16-slot flag (0x20) is never looked at, so every inventory is matched as a one-slot
		// one, its mask taken against the low UID bits.
		if (bits > 64 || request.length != p + (bits + 7) / 8)
			return false;
		for (int i = 0; i < bits; i++)
			if (((u[i / 8] ^ request[p + i / 8]) >> (i % 8) & 1) != 0)
				return false;
		return true;
	}

	private static byte[] done(boolean ok, int errorCode) {
		return ok ? new byte[] { 0x00 } : error(errorCode);
	}

	private static byte[] error(int code) {
		return new byte[] { 0x01, (byte) code };
	}
}
