package com.ca.intertest.tools;

/**
 * A 64-bit mainframe storage address.
 */
public class MFAddress {
	protected long address;

	public MFAddress(long address) {
		this.address = address;
	}

	/** The full address, 16 hex digits. */
	public String getAddrString() {
		return String.format("%016X", address); //$NON-NLS-1$
	}

	/** The low word, 8 hex digits. */
	public String getLowString() {
		// Keeps only the low 32 bits, so 0x0000000112345678 gives 12345678.
		return String.format("%08X", address & 0xFFFFFFFFL); //$NON-NLS-1$
	}
}
