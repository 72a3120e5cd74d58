// Stand-in for the maker's common library (not available): a code read from this machine.
package com.lanrivia.common.core;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class Machines {
	private Machines() {
	}

	/** A code of this machine: the first hardware address of a network interface, else the host name. */
	public static MachineCode getOneLocalCode() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] address = networkInterface.getHardwareAddress();
				if (address != null && address.length > 0 && !networkInterface.isLoopback()) {
					StringBuilder text = new StringBuilder();
					for (byte b : address) {
						text.append(String.format("%02X", b));
					}
					return new MachineCode(text.toString());
				}
			}
			return new MachineCode(InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			return new MachineCode(System.getProperty("user.name") + "@" + System.getProperty("os.name"));
		}
	}

	public static final class MachineCode {
		private final String text;

		MachineCode(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}
}
