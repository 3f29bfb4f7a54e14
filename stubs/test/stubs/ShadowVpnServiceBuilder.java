/*
 * Stand-in for the device's VPN, which Robolectric's host does not have: a shadow of
 * VpnService.Builder, registered for every run in robolectric.properties. It keeps the addresses
 * and routes it is given, and establish() returns a descriptor that behaves as a TUN device: a
 * UDP socket bound on 127.0.0.1, each read of which gives one whole datagram, as a TUN read gives
 * one whole IP packet. send() puts one packet's bytes into it; it makes no traffic of its own.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	private static volatile ShadowVpnServiceBuilder sEstablished;

	@RealObject
	private VpnService.Builder mRealBuilder;
	public final List<String> addresses = new ArrayList<String>();
	public final List<String> routes = new ArrayList<String>();
	private DatagramChannel mTun;

	/** The builder whose VPN was established last, or null while none is. */
	public static ShadowVpnServiceBuilder established() {
		return sEstablished;
	}

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		// No check is made: the platform builder throws IllegalArgumentException for an invalid
		// address or prefix, while this one records anything.
		addresses.add(address + "/" + prefixLength);
		return mRealBuilder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		routes.add(address + "/" + prefixLength);
		return mRealBuilder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		// Returns a descriptor whether or not the app was prepared, where the platform gives null
		// for an app that is not prepared.
		mTun = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		try {
			Method fdVal = mTun.getClass().getMethod("getFDVal");
			fdVal.setAccessible(true);
			final int fd = (Integer) fdVal.invoke(mTun);
			sEstablished = this;
			return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
				@Override
				public int getFd() {
					return fd;
				}

				@Override
				public void close() throws IOException {
					sEstablished = null;
					mTun.close();
				}
			};
		} catch (ReflectiveOperationException e) {
			mTun.close();
			throw new IOException(e);
		}
	}

	/** Puts one packet into the TUN device, as the device does for a packet routed to the VPN. */
	public void send(byte[] packet) throws IOException {
		try (DatagramChannel sender = DatagramChannel.open()) {
			sender.send(ByteBuffer.wrap(packet), mTun.getLocalAddress());
		}
	}
}
