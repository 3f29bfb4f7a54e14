/*
 * Drives a capture end to end. The MAIN toggle starts the service on a new pcap file. Packets sent
 * into the VPN shadow's socket must come out as pcap records, whole and in order, and reopening
 * the app meanwhile must show the running capture. A second test calls startCapture directly on an
 * ordinary file's descriptor and expects one record per read and a return at end of file.
 * records() parses and checks the pcap layout that both tests share.
 */
package jp.co.alneto.android.packetcapture;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ShadowVpnServiceBuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: a capture writes what goes through the VPN into the pcap file. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	/** The records of a pcap file, after checking its header: raw IP, native byte order. */
	private static List<byte[]> records(File pcap) throws Exception {
		ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(pcap.toPath())).order(ByteOrder.nativeOrder());
		// Reading the pcap magic number in native order proves the file was written in the host's
		// byte order; version 2.4 follows.
		assertEquals(0xa1b2c3d4, in.getInt());
		assertEquals(2, in.getShort());
		assertEquals(4, in.getShort());
		// Skips the zone, accuracy and snaplen fields of the 24-byte global header; offset 20
		// holds the link type, where 101 is raw IP.
		in.position(20);
		assertEquals(101, in.getInt());
		List<byte[]> records = new ArrayList<byte[]>();
		while (in.hasRemaining()) {
			// Each record's timestamp must be within a minute of now; the mask reads the seconds
			// as unsigned.
			long seconds = in.getInt() & 0xffffffffL;
			assertTrue(Math.abs(seconds - System.currentTimeMillis() / 1000) < 60);
			// The microseconds field is not checked.
			in.getInt();
			// The captured length sizes the buffer, and it must equal the original length, so no
			// packet was cut short.
			byte[] packet = new byte[in.getInt()];
			assertEquals(packet.length, in.getInt());
			in.get(packet);
			records.add(packet);
		}
		return records;
	}

	/** An IPv4 packet from the VPN's address to this machine, carrying the given bytes. */
	private static byte[] ipv4Packet(String payload) {
		ByteBuffer packet = ByteBuffer.allocate(20 + payload.length());
		packet.put((byte) 0x45).put((byte) 0).putShort((short) packet.capacity()).putInt(0)
				.put((byte) 64).put((byte) 17).putShort((short) 0)
				.put(new byte[] { 10, 8, 0, 1 }).put(new byte[] { 127, 0, 0, 1 }).put(payload.getBytes());
		return packet.array();
	}

	@Test
	public void captureWritesEveryPacketThroughTheVpnUntilRevoked() throws Exception {
		// A null prepare result means consent is already given, so the click starts the service
		// with no consent screen.
		ShadowVpnService.setPrepareResult(null);
		Activity first = TestApp.start().get();
		first.findViewById(R.id.captureToggleButton).performClick();
		Intent intent = shadowOf(first.getApplication()).getNextStartedService();
		File pcap = new File(first.getExternalFilesDir(null),
				TestApp.text(first, R.id.capturePcapFileNameTextView));

		PacketCaptureService service = Robolectric.buildService(PacketCaptureService.class, intent)
				.create().startCommand(0, 1).get();
		// The activity manager must list the service as running, or reopening the app would not
		// treat the capture as live.
		TestApp.setRunning(first, true);
		// Capture runs on another thread; a nonempty file means the pcap header is already
		// written.
		TestApp.await(() -> ShadowVpnServiceBuilder.established() != null && pcap.length() > 0);
		ShadowVpnServiceBuilder vpn = ShadowVpnServiceBuilder.established();
		assertEquals(Arrays.asList("10.8.0.1/32"), vpn.addresses);
		assertEquals(Arrays.asList("0.0.0.0/0"), vpn.routes);
		List<byte[]> sent = Arrays.asList(ipv4Packet("one"), ipv4Packet("two"), ipv4Packet("three"));
		for (byte[] packet : sent) {
			vpn.send(packet);
		}
		// 24-byte global header, plus three 16-byte record headers, plus three 20-byte IP headers,
		// plus 3+3+5 payload bytes: 143 bytes in all.
		TestApp.await(() -> pcap.length() == 24 + 3 * 16 + 3 * 20 + 11);

		// The app is opened again while the capture runs: MAIN recovers the file from the service.
		ActivityController<PacketCaptureActivity> again = TestApp.start();
		Activity activity = again.get();
		assertTrue(((ToggleButton) activity.findViewById(R.id.captureToggleButton)).isChecked());
		assertEquals(pcap.getName(), TestApp.text(activity, R.id.capturePcapFileNameTextView));
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		TestApp.awaitFileList(activity);
		// FILE LIST shows no files while a capture runs, even though its pcap is on disk.
		assertEquals(0, list.getCount());

		service.onRevoke();
		synchronized (service) {
			// The capture thread holds the service until it has closed the file.
			TestApp.setRunning(activity, false);
		}
		// The file is read only after the synchronized block, so every record has been written and
		// the file closed.
		List<byte[]> written = records(pcap);
		assertEquals(sent.size(), written.size());
		for (int i = 0; i < sent.size(); i++) {
			assertArrayEquals(sent.get(i), written.get(i));
		}

		// Pausing and resuming reloads the list now that no service is listed, so the finished
		// file appears.
		again.pause().resume();
		TestApp.awaitFileList(activity);
		assertEquals(1, list.getCount());
		assertEquals(pcap.getName(), ((FileData) list.getItemAtPosition(0)).name);
		ActionBar actionBar = activity.getActionBar();
		actionBar.selectTab(actionBar.getTabAt(0));
		TestApp.idle();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// The 143 bytes traced above, shown with one decimal in bytes.
		assertEquals("143.0 B", TestApp.text(activity, R.id.capturePcapFileSizeTextView));
	}

	@Test
	public void startCaptureWritesOneRecordForEachReadAndReturnsWhenTheDescriptorEnds() throws Exception {
		// An ordinary file takes the TUN descriptor's place: one read returns all its bytes, and
		// the next read meets end of file, which must end startCapture rather than block it.
		File dir = Files.createTempDirectory("capture").toFile();
		File input = new File(dir, "input");
		try (FileOutputStream out = new FileOutputStream(input)) {
			out.write(ipv4Packet("a file ends"));
		}
		File pcap = new File(dir, "out.pcap");
		PacketCaptureService service = Robolectric.buildService(PacketCaptureService.class).get();
		// With no start command, the output path is set directly.
		service.setPCapFileName(pcap.getPath());
		try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY)) {
			service.startCapture(fd.getFd());
		}
		List<byte[]> written = records(pcap);
		assertEquals(1, written.size());
		// The whole file's content must come back as a single record.
		assertArrayEquals(ipv4Packet("a file ends"), written.get(0));
	}
}
