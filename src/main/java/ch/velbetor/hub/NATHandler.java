/*
 * Rewrites the destination of UDP datagrams, either to a fixed local forward destination or back
 * to a remembered sender. rememberSourceDestination records which source sent traffic to which
 * target address and port, and getSourceByTarget looks that record up. handle uses a configured
 * local destination when one is set; otherwise it uses the lookup to send a reply back to the
 * original source. The mapping list is shared, guarded by synchronizing on the handler, and
 * entries are never removed.
 */
package ch.velbetor.hub;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NATHandler {
	protected class SourceAddressPort {
		InetAddress SourceAddress;
		int SourcePort;
		InetAddress TargetAddress;
		int TargetPort;
	}

	/**
	 * Mapping records in insertion order; a lookup returns the first record whose target matches.
	 */
	protected Vector<SourceAddressPort> SourceAddressPort = new Vector<SourceAddressPort>();

	protected InetAddress LocalForwardDestinationAddress;
	/**
	 * -1 means no forward port is set; handle only applies ports above zero.
	 */
	protected int LocalForwardDestinationPort = -1;

	private static Logger	logger = Logger.getLogger(NATHandler.class.getCanonicalName());

	/**
	 * After any call the address is non-null, because getByName either returns an address or
	 * throws. From then on, handle always takes the forward branch and never uses the remembered
	 * mappings.
	 */
	public void setLocalForwardDestination(String ip, int port) throws Exception {
		if (ip != null) {
			LocalForwardDestinationAddress = InetAddress.getByName(ip);
		} else {
			LocalForwardDestinationAddress = InetAddress.getLocalHost();
		}
		if (port > 0) {
			LocalForwardDestinationPort = port;
		} else {
			LocalForwardDestinationPort = -1;
		}
	}

	public void rememberSourceDestination(InetAddress fromAddress, int fromPort, DatagramPacket packet, InetAddress toAddress, String senderName, int forwardport) {
		SourceAddressPort map;

		// The packet and senderName arguments are not used; only the addresses and ports are
		// recorded.
		if ((fromAddress != null) && (toAddress != null)) {
			// A record is added only when no record exists yet for this target and port. The first
			// source seen for a target keeps the mapping, and later senders to the same target do
			// not replace it.
			map = getSourceByTarget(toAddress, forwardport);
			if ((map == null) || (map.TargetAddress.equals(toAddress) == false) || (map.TargetPort != forwardport)) {
				map = new SourceAddressPort();
				map.SourceAddress = fromAddress;
				map.SourcePort = fromPort;
				map.TargetAddress = toAddress;
				map.TargetPort = forwardport;
				synchronized (this) {
					SourceAddressPort.addElement(map);
				}
			}
		}
		System.err.println("FROM "+fromAddress+":"+fromPort+"  TO "+toAddress+":"+forwardport);
	}

	/**
	 * Linear search under the handler lock; returns null for a null target or when nothing
	 * matches.
	 */
	public SourceAddressPort getSourceByTarget(InetAddress target, int port) {
		int i;
		SourceAddressPort p;

		if (target != null) {
			synchronized (this) {
				for (i = 0; i < SourceAddressPort.size(); i++) {
					p = SourceAddressPort.elementAt(i);
					if ((p.TargetAddress.equals(target)) && (p.TargetPort == port)) {
						return p;
					}
				}
			}
		}
		return null;
	}

	public boolean handle(DatagramPacket p) throws Exception {
		SourceAddressPort backaddress;
		boolean b;

		b = false;
		// Forward mode only replaces the fields that are configured. With just a port set, for
		// example, the packet keeps its original address.
		if ((LocalForwardDestinationAddress != null) || (LocalForwardDestinationPort > 0)) {
			if (LocalForwardDestinationAddress != null) {
				p.setAddress(LocalForwardDestinationAddress);
			}
			if (LocalForwardDestinationPort > 0) {
				p.setPort(LocalForwardDestinationPort);
			}
			b = true;
		} else {
			backaddress = getSourceByTarget(p.getAddress(), p.getPort());
			if (backaddress != null) {
				if (Const.VerboseLevel > 2) {
					logger.log(Level.INFO, "NATHandler found source " + backaddress.SourceAddress.getHostAddress() + " port " + backaddress.SourcePort + " for packet coming from " + p.getAddress().getHostAddress() + " port " + p.getPort());
				}
				p.setAddress(backaddress.SourceAddress);
				p.setPort(backaddress.SourcePort);
				b = true;
			} else {
				logger.log(Level.WARNING, "NATHandler found NO source for packet coming from " + p.getAddress().getHostAddress() + " port "+p.getPort());
			}
		}
		return b;
	}
}
