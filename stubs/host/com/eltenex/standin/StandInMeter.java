/*
 * Stand-in for the Bluetooth signal meter, which can't be had here. Host
 * side only, not part of the app: it runs inside a Robolectric test.
 *
 * It joins Robolectric's Bluetooth as a paired device and answers on the RFCOMM socket the app
 * opens to it, in the meter's frames: 104 bytes, FE, type, payload, 16-bit sum. On its own it sends
 * a hardware-info frame (type 0x0D) every second, each differing from the one before. It reads the
 * app's commands (3D ... CRC8) and answers each from what it asked: spectrum frames (0x00-0x02)
 * around the asked frame, lock/measure frames with constellation points and NIT/SDT descriptors
 * for the asked frequency and symbol rate (0x05/0x07 DVB-S, 0x06/0x08 DVB-S2, 0x0B/0x0A DVB-T,
 * 0x04/0x03 DVB-T2), the firmware-request reply (0xFF) followed by an XMODEM receiver. Every
 * command with a good CRC8 is recorded.
 *
 * Usage in a test:
 *   StandInMeter meter = StandInMeter.pair();    // Bluetooth on, meter paired at StandInMeter.ADDRESS
 *   meter.setVersions(134, 42);                  // optional, before connecting: older firmware
 *   meter.setSupplyVolts(0);                     // optional: on battery (12 V DC supply until set)
 *   meter.setOffAir(498);                        // optional: terrestrial MHz that answer unlocked
 *   ... the app connects (device list or stored "mac_address") ...
 *   meter.getCommands(); meter.getDiseqcCommands(); meter.getReceivedFirmware();
 * The socket hook is the shadow StandInMeter$ShadowMeterDevice: register it in
 * robolectric.properties (shadows=...) or with @Config(shadows = StandInMeter.ShadowMeterDevice.class).
 * A device at any other address does not answer: connecting to it fails.
 */
package com.eltenex.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.eltenex.finder500.base.CRC8;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInMeter {
	/** The app knows its meter by this part of the device name (BluetoothFragment). */
	public static final String NAME = "Dr.HD 500 stand-in";
	public static final String ADDRESS = "00:80:25:50:00:01";
	/** The versions of the firmware shipped in assets/bin (drhd_134_43_0.bin). */
	public static final int HARD_VERSION = 134, SOFT_VERSION = 43;

	private static final int SOH = 0x01, EOT = 0x04, ACK = 0x06, NAK = 0x15;
	private static final byte[] HARDWARE_ID = {0x13, 0x40, 0x50, 0x00, 0x00, 0x2B, 0x01, 0x06};
	// Carriers the stand-in "receives": satellite IF in MHz with symbol rate in kS/s, and
	// terrestrial multiplexes (8 MHz wide).
	private static final int[][] SAT_CARRIERS = {{1016, 27500}, {1179, 22000}, {1318, 27500}, {1421, 30000},
			{1640, 27500}, {1836, 22000}, {2023, 27500}};
	private static final int[] TER_CARRIERS = {490, 546, 602, 666, 722, 786};
	// LNB supply in volts for each power mode the app asks for (3 and 5 add the 22 kHz tone)
	private static final int[] LNB_VOLTS = {0, 5, 13, 13, 18, 18, 0, 0};

	private static volatile StandInMeter meter;

	private final BluetoothDevice device;
	private volatile int hardVersion = HARD_VERSION, softVersion = SOFT_VERSION;
	private volatile float supplyVolts = 12;
	private volatile int batteryMillivolts = 8000;
	private volatile int testResults = 0x0F;
	private volatile boolean reachable = true;
	private volatile Set<Integer> offAir = new HashSet<>();
	private volatile Link link;
	private final List<byte[]> commands = new ArrayList<>();
	private volatile byte[] receivedFirmware;

	private StandInMeter(BluetoothDevice device) {
		this.device = device;
	}

	/**
	 * Turns Bluetooth on and adds the meter to the paired devices. It is the meter the app reaches
	 * at ADDRESS from then on (a meter paired before is switched off).
	 */
	public static StandInMeter pair() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		shadowAdapter.setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setName(NAME);
		shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<>();
		if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
		bonded.add(device);
		shadowAdapter.setBondedDevices(bonded);
		if (meter != null) meter.switchOff();
		meter = new StandInMeter(device);
		return meter;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/** Hardware and software version reported in the hardware-info frames. */
	public void setVersions(int hardVersion, int softVersion) {
		this.hardVersion = hardVersion;
		this.softVersion = softVersion;
	}

	/** External DC supply in volts, 12 until set (0 = on battery). A firmware update needs 9 V or more. */
	public void setSupplyVolts(float volts) {
		supplyVolts = volts;
	}

	/** Battery voltage; below 6120 mV the app reports the battery discharged. */
	public void setBatteryMillivolts(int millivolts) {
		batteryMillivolts = millivolts;
	}

	/** Self-test bits (Pic, SMT, Stress, Final); hardware 134 is workable only with 0x0F. */
	public void setTestResults(int bits) {
		testResults = bits;
	}

	/** Drops the link (the app sees it lost) and answers no connection until switchOn(). */
	public void switchOff() {
		reachable = false;
		Link current = link;
		if (current != null) current.open = false;
	}

	public void switchOn() {
		reachable = true;
	}

	/** Terrestrial frequencies in MHz with nothing on the air: tuned to, they answer without lock. */
	public void setOffAir(Integer... megahertz) {
		offAir = new HashSet<>(Arrays.asList(megahertz));
	}

	public boolean isConnected() {
		Link current = link;
		return current != null && current.open && current.socket.isConnected();
	}

	/** Every command received with a good CRC8, in order, whole (3D ... crc). */
	public List<byte[]> getCommands() {
		synchronized (commands) {
			return new ArrayList<>(commands);
		}
	}

	/** The data bytes of the DiSEqC commands received (without 3D, length, padding and CRC). */
	public List<byte[]> getDiseqcCommands() {
		List<byte[]> result = new ArrayList<>();
		for (byte[] command : getCommands()) {
			if ((command[1] & 0xF0) == 0x50) {
				result.add(Arrays.copyOfRange(command, 2, 2 + ((command[1] & 0xFF) - 0x50) / 2));
			}
		}
		return result;
	}

	/** The firmware of the last completed XMODEM upload (padded to 128-byte blocks), or null. */
	public byte[] getReceivedFirmware() {
		return receivedFirmware;
	}

	private void attach(BluetoothSocket socket) {
		Link previous = link;
		if (previous != null) previous.open = false;
		link = new Link(socket);
		link.start();
	}

	/** Length of a command from its second byte (the packet mode is its high nibble). */
	private static int commandLength(int b1) {
		switch (b1 >> 4) {
			case 0:
				return 8;
			case 1:
			case 4:
			case 6:
			case 7:
			case 8:
			case 9:
				return 6;
			case 3:
				return 4;
			case 5:
				int n = (b1 - 0x50) / 2;
				return n + (n % 2 == 0 ? 4 : 3);
			default:
				return -1;
		}
	}

	private static byte[] frame(int type) {
		byte[] frame = new byte[104];
		frame[0] = (byte) 0xFE;
		frame[1] = (byte) type;
		return frame;
	}

	private static void putShort(byte[] frame, int index, int value) {
		frame[index] = (byte) (value >> 8);
		frame[index + 1] = (byte) value;
	}

	private static byte[] bcd(String digits) {
		byte[] result = new byte[digits.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/** One link: the socket the app opened, fed and drained by two threads as long as it lasts. */
	private class Link {
		final BluetoothSocket socket;
		final OutputStream toApp;
		final InputStream fromApp;
		final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
		final Random random = new Random();
		volatile boolean open = true;
		volatile boolean bootloader;
		int infoCounter;
		int lastPower;
		// the spectrum frame last asked for: begin and width in MHz
		int frameBegin = 950, frameSpan = 1200;

		Link(BluetoothSocket socket) {
			this.socket = socket;
			ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
			toApp = shadowSocket.getInputStreamFeeder();
			fromApp = shadowSocket.getOutputStreamSink();
		}

		void start() {
			Thread feeder = new Thread(this::feed, "StandInMeter-feed");
			Thread drainer = new Thread(this::drain, "StandInMeter-drain");
			feeder.setDaemon(true);
			drainer.setDaemon(true);
			feeder.start();
			drainer.start();
		}

		boolean waitConnected() throws InterruptedException {
			for (int i = 0; i < 600 && open && !socket.isConnected(); i++) {
				Thread.sleep(50);
			}
			return open && socket.isConnected();
		}

		/** The only writer to the app: queued replies, hardware info every second, NAKs. */
		void feed() {
			try {
				if (!waitConnected()) return;
				long nextInfo = 0, nextNak = 0, bootloaderSince = 0;
				while (open && socket.isConnected()) {
					byte[] reply = replies.poll(50, TimeUnit.MILLISECONDS);
					if (reply != null) {
						toApp.write(reply);
						toApp.flush();
						// Frames go one at a time, so each of the app's reads gets one.
						if (reply.length == 104) Thread.sleep(25);
						continue;
					}
					long now = System.currentTimeMillis();
					if (bootloader) {
						if (bootloaderSince == 0) {
							bootloaderSince = now;
							nextNak = now + 1000;
						}
						// When the app goes quiet: asks for the upload (NAK), or repeats the last
						// answer, every second. The app has two readers on the link while it
						// uploads, and the one that is not waiting for the answer can take it.
						if (now >= nextNak && now - lastReceived > 1000) {
							toApp.write(lastAnswer);
							toApp.flush();
							nextNak = now + 1000;
							if (blocks == 0 && now - bootloaderSince > 60000) bootloader = false;
						}
					} else {
						bootloaderSince = 0;
						if (now >= nextInfo) {
							toApp.write(hardwareInfo());
							toApp.flush();
							nextInfo = now + 1000;
						}
					}
				}
			} catch (IOException | InterruptedException e) {
				// the app closed its side
			} finally {
				open = false;
				// When the app closed the socket, its blocked read ends now rather than seconds
				// later (a pipe's reader looks again only every second).
				if (!socket.isConnected()) {
					try {
						toApp.close();
					} catch (IOException e) {
						// already closed
					}
				}
			}
		}

		/** The only reader of the app's commands (and of the firmware blocks in the bootloader). */
		void drain() {
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			try {
				if (!waitConnected()) return;
				while (open) {
					// Polled: the app writes without flush, which would leave a blocking read waiting
					// up to a second; and its sending thread ends and restarts with pause/resume.
					if (fromApp.available() == 0) {
						if (!socket.isConnected()) break;
						Thread.sleep(5);
						continue;
					}
					pending.write(fromApp.read());
					lastReceived = System.currentTimeMillis();
					byte[] bytes = pending.toByteArray();
					int used = bootloader ? takeBlock(bytes) : takeCommand(bytes);
					if (used > 0) {
						pending.reset();
						pending.write(bytes, used, bytes.length - used);
					}
				}
			} catch (IOException | InterruptedException e) {
				// ends the link
			} finally {
				open = false;
			}
		}

		/** Returns how many leading bytes were used up (a command, or a byte skipped to resync). */
		int takeCommand(byte[] bytes) {
			if ((bytes[0] & 0xFF) != 0x3D) return 1;
			if (bytes.length < 2) return 0;
			int length = commandLength(bytes[1] & 0xFF);
			if (length < 0) return 1;
			if (bytes.length < length) return 0;
			if (CRC8.compute(bytes, 0, length - 1) != (bytes[length - 1] & 0xFF)) return 1;
			byte[] command = Arrays.copyOf(bytes, length);
			synchronized (commands) {
				commands.add(command);
			}
			answer(command);
			return length;
		}

		void answer(byte[] c) {
			int mode = (c[1] & 0xF0) >> 4;
			switch (mode) {
				case 3: // service
					if (c[2] == 2) { // firmware request: the meter names its hardware and waits
						byte[] reply = frame(0xFF);
						reply[2] = (byte) hardVersion;
						replies.add(sum(reply));
						blocks = 0;
						lastAnswer = NAK;
						firmware.reset();
						bootloader = true;
					}
					break;
				case 0: // DVB-S/S2 measures: IF, symbol rate
					lastPower = (c[2] & 0xE0) >> 5;
					satellite((c[3] & 0xFF) << 8 | (c[4] & 0xFF), (c[5] & 0xFF) << 8 | (c[6] & 0xFF), (c[2] & 0x10) != 0, false);
					break;
				case 1: // DVB-T/T2 measures: frequency
					lastPower = (c[2] & 0xE0) >> 5;
					terrestrial((c[3] & 0xFF) << 8 | (c[4] & 0xFF), (c[2] & 0x10) != 0);
					break;
				case 4: // blind scan around the IF: the nearest carrier
					lastPower = (c[2] & 0xE0) >> 5;
					int fc = (c[3] & 0x1F) << 8 | (c[4] & 0xFF);
					int[] found = null;
					for (int[] carrier : SAT_CARRIERS) {
						if (Math.abs(carrier[0] - fc) < 60 && (found == null || Math.abs(carrier[0] - fc) < Math.abs(found[0] - fc))) found = carrier;
					}
					if (found != null) satellite(found[0], found[1], false, true);
					else satellite(fc, 0, false, true); // nothing found: no lock
					spectrum();
					break;
				case 6:
				case 7:
				case 8:
				case 9: // spectrum
					lastPower = (c[2] & 0xE0) >> 5;
					spectrumFrame(mode, c);
					spectrum();
					break;
			}
		}

		/**
		 * Decodes the frame the app asks for: centre/begin in bytes 3-4, span code in byte 3 bits
		 * 7-5 (and its high bit in byte 1 in modes 6 and 8).
		 */
		void spectrumFrame(int mode, byte[] c) {
			int fc = (c[3] & 0x1F) << 8 | (c[4] & 0xFF);
			int low = (c[3] & 0xE0) >> 5;
			boolean narrow = false;
			int offset = low;
			if (mode == 6) {
				narrow = (c[1] & 0x01) != 0;
			} else if (mode == 8 || mode == 9) {
				int code = mode == 8 ? (c[1] & 0x03) << 3 | low : (low >= 3 ? 8 + low : 16 + low);
				offset = code - 11;
			}
			int[] wide = {2000, 1600, 1200, 800, 700, 600, 300, 1200};
			int[] small = {72, 40, 24, 16, 8, 72, 72, 72};
			frameSpan = narrow ? small[offset & 7] : wide[offset & 7];
			frameBegin = narrow ? fc - frameSpan / 2 : fc;
		}

		/** Three frames of 100 levels (0..254) over the frame last asked for. */
		void spectrum() {
			for (int slice = 0; slice < 3; slice++) {
				byte[] frame = frame(slice);
				for (int i = 0; i < 100; i++) {
					float f = frameBegin + (slice * 100 + i) * frameSpan / 300f;
					float level = 40 + random.nextInt(10);
					for (int[] carrier : SAT_CARRIERS) level += carrierLevel(f, carrier[0], carrier[1] * 1.35f / 1000);
					for (int carrier : TER_CARRIERS) level += carrierLevel(f, carrier, 7.6f);
					frame[2 + i] = (byte) Math.min(254, (int) level);
				}
				replies.add(sum(frame));
			}
		}

		float carrierLevel(float f, float centre, float width) {
			double x = (f - centre) / (width / 2);
			return (float) (140 / (1 + Math.pow(x, 8)));
		}

		/** Lock/info frame (0x05 S, 0x06 S2) then measures with constellation (0x07, 0x08). */
		void satellite(int intermediate, int symbolRate, boolean s2, boolean blindScan) {
			boolean lock = intermediate > 0 && (!blindScan || symbolRate > 0);
			int reported = symbolRate > 0 ? symbolRate : 27500;
			float snr = 11 + random.nextFloat();
			byte[] info = frame(s2 ? 0x06 : 0x05);
			if (s2) {
				info[2] = 32;
				int mer = Math.round(2 * 32 * 32 / (float) Math.pow(10, snr / 10));
				info[3] = (byte) (mer >> 6);
				info[4] = (byte) (mer & 0x3F);
			} else {
				info[2] = (byte) Math.round(8 * Math.pow(10, snr / 10));
			}
			int offset = Math.round(0.4f * 65536 / 96);
			info[7] = (byte) offset;
			info[8] = (byte) (offset >> 8);
			putShort(info, 9, intermediate & 0x7FFF);
			if (lock) info[9] |= (byte) 0x80;
			int rawRate = (int) ((reported * 65536L + 95999) / 96000); // rounded up: the app truncates
			info[11] = (byte) rawRate;
			info[12] = (byte) (rawRate >> 8);
			info[13] = (byte) (lock ? 1 : 0);
			if (lock) descriptors(info, 14, intermediate, reported, s2);
			replies.add(sum(info));
			if (!lock || blindScan) return;

			// the app works out MER from 160 points (4 frames): a measure request gets that many
			for (int n = 0; n < 4; n++) {
				byte[] measures = frame(s2 ? 0x08 : 0x07);
				if (s2) {
					System.arraycopy(info, 2, measures, 2, 3);
					measures[7] = 0x46; // 8PSK 3/4
					measures[10] = 0x40; // BER count
					measures[12] = (byte) random.nextInt(4); // corrected errors
				} else {
					measures[2] = info[2];
					measures[3] = 0x20; // uncorrected count valid (bytes 10-11 = 0)
					measures[7] = 0x40; // 3/4
				}
				int power = 1800 + random.nextInt(40);
				measures[5] = (byte) (power >> 5);
				measures[6] = (byte) (power & 0x1F);
				measures[21] = 1;
				points(measures, s2 ? 8 : 4, snr);
				replies.add(sum(measures));
			}
		}

		/** Lock/info frame (0x0B T, 0x04 T2) then measures with constellation (0x0A, 0x03). */
		void terrestrial(int frequency, boolean t2) {
			if (offAir.contains(frequency)) {
				byte[] info = frame(t2 ? 0x04 : 0x0B);
				putShort(info, 2, 0xFFFF); // no signal: lowest C/N
				putShort(info, t2 ? 10 : 11, frequency & 0x7FFF);
				replies.add(sum(info));
				return;
			}
			float cn = 24 + random.nextFloat();
			int raw = Math.round(65536 / (float) Math.pow(10, (cn - 2) / 10));
			byte[] info = frame(t2 ? 0x04 : 0x0B);
			putShort(info, 2, raw);
			if (t2) {
				putShort(info, 10, frequency & 0x7FFF);
			} else {
				info[4] = 0x10; // 64QAM
				info[5] = 0x08; // 2/3
				info[6] = 0x01; // GI 1/32, 8k
				putShort(info, 7, 0x0101); // cell id
				putShort(info, 11, frequency & 0x7FFF);
			}
			info[13] = 1;
			descriptors(info, 14, 0, 0, false);
			replies.add(sum(info));

			byte[] measures = frame(t2 ? 0x03 : 0x0A);
			putShort(measures, 2, raw);
			int power = (int) ((60 + random.nextFloat() + 12.7272f) / 0.14545f) << 6;
			if (t2) {
				putShort(measures, 5, power);
				measures[9] = 0x10; // BER errors
				measures[10] = 3; // lsqse
				measures[12] = 0x48; // 64QAM 2/3
				putShort(measures, 13, 0x0101); // cell id
				putShort(measures, 15, 0x3001); // network id
				measures[17] = 0x03; // FFT 8k, GI 1/32, as the app reads it
			} else {
				putShort(measures, 4, power);
				measures[8] = 0x10; // BER errors
				putShort(measures, 9, 0x1000); // packets
			}
			measures[21] = 1;
			points(measures, 64, cn);
			replies.add(sum(measures));
		}

		/** 40 (y, x) points from byte 22 around 128, the noise following the SNR. */
		void points(byte[] frame, int modulation, float snr) {
			double sigma = 38 * Math.pow(10, -snr / 20);
			for (int i = 0; i < 40; i++) {
				double x, y;
				if (modulation == 64) {
					x = (random.nextInt(8) * 2 - 7) * 12;
					y = (random.nextInt(8) * 2 - 7) * 12;
				} else {
					double angle = 2 * Math.PI * random.nextInt(modulation) / modulation + (modulation == 4 ? Math.PI / 4 : 0);
					x = 54 * Math.cos(angle);
					y = 54 * Math.sin(angle);
				}
				frame[22 + 2 * i] = (byte) Math.max(0, Math.min(255, 128 + y + random.nextGaussian() * sigma));
				frame[23 + 2 * i] = (byte) Math.max(0, Math.min(255, 128 + x + random.nextGaussian() * sigma));
			}
		}

		/**
		 * Network name, satellite delivery data (satellites only: frequency from the IF on a
		 * universal LNB, 19.2E, H) and two services, ending with 0.
		 */
		void descriptors(byte[] frame, int index, int intermediate, int symbolRate, boolean s2) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] network = "Stand-in".getBytes();
			out.write(0x40);
			out.write(network.length);
			out.write(network, 0, network.length);
			if (intermediate > 0) {
				int frequency = intermediate + (lastPower == 3 || lastPower == 5 ? 10600 : 9750); // power modes 3, 5: 22 kHz
				out.write(0x43);
				out.write(0x0B);
				out.write(bcd(String.format("%08d", frequency * 100)), 0, 4);
				out.write(bcd("0192"), 0, 2);
				out.write(0x80 | (LNB_VOLTS[lastPower] == 13 ? 0x20 : 0) | (s2 ? 0x04 | 0x02 : 0x01)); // east, V (13 V) or H, S2 8PSK or S QPSK
				byte[] rate = bcd(String.format("%07d", symbolRate * 10) + "0");
				out.write(rate, 0, 3);
				out.write((rate[3] & 0xF0) | 0x03); // 3/4
			}
			service(out, 0x01, "SI", "Stand-in TV", 101);
			service(out, 0x02, "SI", "Stand-in FM", 201);
			out.write(0);
			byte[] bytes = out.toByteArray();
			System.arraycopy(bytes, 0, frame, index, bytes.length);
		}

		void service(ByteArrayOutputStream out, int type, String provider, String name, int sid) {
			byte[] providerBytes = provider.getBytes();
			byte[] nameBytes = name.getBytes();
			out.write(0x48);
			out.write(3 + providerBytes.length + nameBytes.length);
			out.write(type);
			out.write(providerBytes.length);
			out.write(providerBytes, 0, providerBytes.length);
			out.write(nameBytes.length);
			out.write(nameBytes, 0, nameBytes.length);
			out.write(sid >> 8);
			out.write(sid);
			out.write(0); // free to air
		}

		/** Hardware info; byte 23 counts up so that every frame differs from the one before. */
		byte[] hardwareInfo() {
			byte[] frame = frame(0x0D);
			putShort(frame, 2, Math.round(batteryMillivolts * 1024 / 11673.6f));
			int volts = LNB_VOLTS[lastPower];
			putShort(frame, 4, volts == 0 ? 0 : Math.round((volts * 10 + 3.3f) * 1024 / 206.848f));
			putShort(frame, 6, Math.round(supplyVolts * 10 * 1024 / 206.848f));
			putShort(frame, 8, volts == 0 ? 0 : Math.round(120 * 0.05f * 1024 * 13 / 20 / 40.96f));
			frame[10] = (byte) ((supplyVolts > 8 ? 1 : 0) | lastPower << 1);
			frame[11] = (byte) hardVersion;
			frame[13] = (byte) softVersion;
			System.arraycopy(HARDWARE_ID, 0, frame, 14, 8);
			frame[23] = (byte) infoCounter++;
			frame[27] = (byte) testResults;
			return sum(frame);
		}

		byte[] sum(byte[] frame) {
			int sum = 0;
			for (int i = 0; i < 102; i++) sum += frame[i] & 0xFF;
			frame[102] = (byte) (sum >> 8);
			frame[103] = (byte) sum;
			return frame;
		}

		// XMODEM receiver (8-bit checksum, as the app sends)
		volatile int blocks, lastAnswer;
		volatile long lastReceived;
		final ByteArrayOutputStream firmware = new ByteArrayOutputStream();

		int takeBlock(byte[] bytes) {
			int expected = (blocks + 1) & 0xFF;
			if (bytes[0] == EOT && blocks > 0) {
				receivedFirmware = firmware.toByteArray();
				// The meter will restart with the firmware it got, the one shipped with the app;
				// it stays quiet until the app drops the link.
				softVersion = SOFT_VERSION;
				lastAnswer = ACK;
				replies.add(new byte[]{ACK});
				return 1;
			}
			if (bytes[0] != SOH) return 1;
			// A block whose number is not the next one is skipped a byte at a time with no answer,
			// whereas an XMODEM receiver ACKs a repeat of the last block and drops it.
			if (bytes.length >= 3 && ((bytes[1] & 0xFF) != expected || (bytes[2] & 0xFF) != (~expected & 0xFF))) return 1;
			if (bytes.length < 132) return 0;
			int sum = 0;
			for (int i = 3; i < 131; i++) sum += bytes[i];
			if ((byte) sum == bytes[131]) {
				firmware.write(bytes, 3, 128);
				blocks++;
				lastAnswer = ACK;
			} else {
				lastAnswer = NAK;
			}
			replies.add(new byte[]{(byte) lastAnswer});
			return 132;
		}
	}

	/**
	 * Hands the socket the app creates for the meter's address to the meter. Robolectric 4.18.1
	 * shadows only createRfcommSocketToServiceRecord; the app asks for the insecure one.
	 */
	@Implements(BluetoothDevice.class)
	public static class ShadowMeterDevice extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice realDevice;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(java.util.UUID uuid) throws IOException {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			StandInMeter current = meter;
			if (current != null && current.reachable && current.device.getAddress().equals(realDevice.getAddress())) {
				current.attach(socket);
			} else {
				// Nothing answers at this address: connect() fails.
				ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
				shadowSocket.setConnectException(new IOException("no answer from " + realDevice.getAddress()));
				socket.close();
			}
			return socket;
		}
	}
}
