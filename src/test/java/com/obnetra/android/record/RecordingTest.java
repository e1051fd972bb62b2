/*
 * Builds MP4 files byte by byte and checks how recordings are cut into upload packets, from the
 * box search up to a whole recording made in the viewfinder and uploaded. The mp4 helper nests
 * boxes made by box and trak, and writes them into the app's files directory through write. The
 * packets helper prints what the finalizer or the live recorder stored in DB, so a whole packet
 * layout can be checked with one string comparison. The viewfinder test also needs a signed-up
 * user, a connected network service and the stub server, which the shared GalleryTest fixture sets
 * up and tears down around each test.
 */
package com.obnetra.android.record;

import static com.obnetra.android.GalleryTest.await;
import static com.obnetra.android.GalleryTest.startNetworkService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;

import com.obnetra.android.GalleryTest;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.SigningIn;
import com.obnetra.android.database.AVPacket;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.UploadState;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.record.util.BoxFinder;
import com.obnetra.android.ui.fileinfo.StreamDetails;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTest.Wallpapers.class)
public class RecordingTest {
	/**
	 * CameraWrapper loads WallpaperManager, whose Robolectric shadow names a class SDK 35 lacks;
	 * this empty shadow takes its place.
	 */
	@Implements(WallpaperManager.class)
	public static class Wallpapers {
	}

	/**
	 * Expected back from the recording parameters as the video aux once the finalizer has parsed
	 * the moov, so it is stored verbatim inside the avcC box.
	 */
	private static final byte[] AVCC = { 1, 0x42, 0, 0x1e, -1, -31, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, -50 };
	/**
	 * Written into the esds payload of the mp4a entry and expected back as the audio aux.
	 */
	private static final byte[] AUDIO_CONFIG = { 0x12, 0x10 };

	/**
	 * The GalleryTest fixture is held rather than inherited, so each test gets its database,
	 * server and preferences setup without also running GalleryTest's own tests.
	 */
	private final GalleryTest gallery = new GalleryTest();

	@Before
	public void setUp() throws Exception {
		gallery.setUp();
	}

	@After
	public void tearDown() throws Exception {
		gallery.tearDown();
	}

	/**
	 * Writes a box as a 4-byte big-endian size, which counts the 8-byte header itself, then the
	 * 4-letter ASCII type, then the parts concatenated in order. For example, box("ftyp", 4, 4 and
	 * 8 bytes) is 24 bytes long and begins with size 24.
	 */
	private static byte[] box(String type, byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		// The size is computed once the payload is complete, so nested boxes report their full
		// length, children included.
		return ByteBuffer.allocate(8 + out.size()).putInt(8 + out.size()).put(type.getBytes(StandardCharsets.US_ASCII))
				.put(out.toByteArray()).array();
	}

	/**
	 * Wraps a sample entry in trak/mdia/minf/stbl/stsd, with the handler type placed after 8 zero
	 * bytes in hdlr; this is enough for the finalizer to find the track kind and its config box.
	 */
	private static byte[] trak(String handler, byte[] sampleEntry) {
		// The stsd prefix is a zeroed version/flags word followed by an entry count of 1.
		return box("trak", box("mdia", box("hdlr", new byte[8], handler.getBytes(StandardCharsets.US_ASCII), new byte[12]),
				box("minf", box("stbl", box("stsd", new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 }, sampleEntry)))));
	}

	/**
	 * An MP4 file as a recorder writes it: ftyp, and a moov (H.264 video, AAC audio) before or after
	 * a 64-bit mdat of mediaSize bytes.
	 */
	static byte[] mp4(boolean moovFirst, int mediaSize) {
		// 24 bytes in all, a length the viewfinder test relies on to compute where the moov
		// begins.
		byte[] ftyp = box("ftyp", "isom".getBytes(), new byte[4], "isomavc1".getBytes());
		byte[] esds = { 0, 0, 0, 0, 3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 2, AUDIO_CONFIG[0],
				AUDIO_CONFIG[1], 6, 1, 2 };
		// The zero fillers pad each sample entry's fixed fields, so avcC and esds start where a
		// parser expects the child boxes.
		byte[] moov = box("moov", trak("vide", box("avc1", new byte[78], box("avcC", AVCC))),
				trak("soun", box("mp4a", new byte[28], box("esds", esds))));
		// A 32-bit size of 1 means a 64-bit size follows the type, so the mdat header is 16 bytes
		// and its size counts those 16 plus the media bytes.
		ByteBuffer mdat = ByteBuffer.allocate(16 + mediaSize).putInt(1).put("mdat".getBytes()).putLong(16 + mediaSize);
		// The media bytes count 0, 1, … and wrap at 256, so a packet cut at the wrong offset, or
		// an upload that reorders data, shows up in the byte comparison.
		for (int i = 0; i < mediaSize; i++) {
			mdat.put((byte) i);
		}
		ByteBuffer file = ByteBuffer.allocate(ftyp.length + moov.length + mdat.capacity()).put(ftyp);
		// With moovFirst the order is ftyp, moov, mdat; otherwise it is ftyp, mdat, moov, which is
		// the layout a recorder has while it is still writing.
		return (moovFirst ? file.put(moov).put(mdat.array()) : file.put(mdat.array()).put(moov)).array();
	}

	private static File write(String name, byte[] bytes) throws Exception {
		// Files go in the app's files directory, so each test's files stay in the Robolectric
		// sandbox.
		File file = new File(QikApp.context().getFilesDir(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** The stream's packets in DB, in refId order, each as "refId:offset+size", then A (audio/video) and L (last). */
	private static String packets(int streamId) {
		AVPacket[] packets = DB.getInstance().getPendingAVPackets(streamId);
		// Sorting by refId makes the string independent of the order DB returns the rows in.
		Arrays.sort(packets, Comparator.comparingInt(p -> p.refId));
		StringBuilder text = new StringBuilder();
		for (AVPacket p : packets) {
			text.append(p.refId).append(':').append(p.offset).append('+').append(p.size).append(p.containsAV ? "A" : "")
					.append(p.last ? "L" : "").append(' ');
		}
		// trim drops the trailing space, so two packets print as "0:0+900 1:900+32768A" with no
		// space at the end.
		return text.toString().trim();
	}

	@Test
	public void boxFinderFindsABoxRightAfterAPartialMatchAndNothingPastTheEnd() throws Exception {
		// The 'm' at offset 3 starts a match that fails at the next byte; the finder must restart
		// there and report "mdat" at offset 4, not skip past it.
		try (RandomAccessFile file = new RandomAccessFile(write("partial", new byte[] { 0, 0, 0, 'm', 'm', 'd', 'a', 't' }), "r")) {
			assertEquals(4, new BoxFinder().findBoxOffset(file.getChannel(), "mdat".getBytes()));
		}
		// The second read gets 2 bytes; the buffer's older bytes past them must not complete "moov".
		try (RandomAccessFile file = new RandomAccessFile(write("stale", "00v0000moo".getBytes()), "r")) {
			// The file holds no complete "moov", so the only right answer is -1.
			assertEquals(-1, new BoxFinder(8).findBoxOffset(file.getChannel(), "moov".getBytes()));
		}
	}

	@Test
	public void finalizerCutsTheFileIntoPacketsFlagsTheLastOneAndKeepsTheAux() throws Exception {
		// moov first, and media data of exactly two packets
		byte[] mp4 = mp4(true, 2 * 32768);
		// This is the byte count before the first media byte: ftyp, moov and the 16-byte mdat
		// header. It is the size and end of packet 0, which holds no A/V data.
		int data = mp4.length - 2 * 32768;
		File file = write("head.mp4", mp4);
		// The value 2 passed here is the protocol, which decides that the file is cut into
		// packets.
		int streamId = DB.getInstance().onUploadStart(1, file.getPath(), 2);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		StreamFinalizer finalizer = new StreamFinalizer(file.getPath(), new StreamPacketizer(null, SystemClock.uptimeMillis()), in,
				in.getChannel(), data, streamId, 2, QikApp.context(), null, Quality.NORMAL, 90, null);
		// The header packet takes refId 0, and the media packets are numbered from 1, as the
		// expected string shows.
		finalizer.setAVPacketRefId(1);
		// run is called on the test thread, so the packets, the aux data and the closed channel
		// can all be checked right afterwards.
		finalizer.run();
		// The 65536 media bytes make exactly two packets of 32768, each marked A, and only the
		// second one is marked L.
		assertEquals("0:0+" + data + " 1:" + data + "+32768A 2:" + (data + 32768) + "+32768AL", packets(streamId));
		assertArrayEquals(AVCC, RecordingParameters.getRecordingParameters(Quality.NORMAL).getVideoAux());
		assertArrayEquals(AUDIO_CONFIG, RecordingParameters.getRecordingParameters(Quality.NORMAL).getAudioAux());
		// The finalizer closes the channel it was given, even though the test opened it.
		assertFalse(in.getChannel().isOpen());
		// The finished file is handed to the media scanner, which Robolectric's shadow records.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));

		// A file uploaded whole (protocol 3) is not cut here, and is closed all the same.
		in = new RandomAccessFile(file, "r");
		// Protocol 3 is used here, in contrast to protocol 2 above.
		int other = DB.getInstance().onUploadStart(2, file.getPath(), 3);
		new StreamFinalizer(file.getPath(), new StreamPacketizer(null, 0), in, in.getChannel(), data, other, 3, QikApp.context(), null,
				Quality.NORMAL, 90, null).run();
		// No pending packets exist for this stream, not even a header packet.
		assertNull(DB.getInstance().getPendingAVPackets(other));
		assertFalse(in.getChannel().isOpen());
	}

	@Test
	public void viewfinderRecordsLiveToTheServerAndItsBadgeSwitchesTheService() throws Exception {
		// Signed up right now: SigningIn has the network service fetch the new user's free uploads.
		String name = "camera" + System.nanoTime();
		// commit writes the preferences synchronously, so SigningIn reads these credentials when
		// it is created.
		QikApp.context().getSharedPreferences(QikApp.context().getString(R.string.file_preferences), 0).edit()
				.putString("username", name).putString("password", "pw").putString("email", name + "@example.com").commit();
		// The "signed up" extra is what makes SigningIn ask the network service for the new user's
		// free uploads.
		SigningIn signingIn = Robolectric.buildActivity(SigningIn.class, new Intent().putExtra("signed up", true)).setup().get();
		await("signed up", signingIn::isFinishing);
		NetworkService service = startNetworkService(true);
		// Robolectric only records services started with startService. Each recorded intent for
		// NetworkService is handed to the running instance, so the commands SigningIn sent
		// actually take effect; other services are drained and ignored.
		for (Intent started; (started = shadowOf(QikApp.appContext).getNextStartedService()) != null;) {
			if (NetworkService.class.getName().equals(started.getComponent().getClassName())) {
				service.onStartCommand(started, 0, 1);
			}
		}
		await("capabilities", () -> QikUtil.getUploadsLeft() > 0);
		await("online", service::isConnected);

		// setup drives the activity through create, start and resume.
		ActivityController<Viewfinder> controller = Robolectric.buildActivity(Viewfinder.class).setup();
		Viewfinder viewfinder = controller.get();
		// Idling the main looper runs work the Viewfinder posted while it started, before its
		// views are used.
		shadowOf(Looper.getMainLooper()).idle();
		View badge = viewfinder.findViewById(R.id.connection_status);
		badge.performClick();
		// Each click on the connection badge toggles the service, first off and then back on, and
		// the toggle is applied asynchronously, so the test waits for it.
		await("offline", () -> !service.isConnected());
		badge.performClick();
		await("online again", service::isConnected);

		// The fake holder stands in for a real display surface: creating it and reporting a
		// 640×480 size is what lets the preview start and enables the record button.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) viewfinder.findViewById(R.id.preview)).getFakeSurfaceHolder();
		viewfinder.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, 640, 480);
		View record = viewfinder.findViewById(R.id.record);
		assertTrue(record.isEnabled());
		record.performClick();
		assertTrue(viewfinder.isRecordingStarted());
		// The stream's client id is what its packets and DB rows are keyed by.
		int streamId = viewfinder.getCurrentStreamClientId();

		// Robolectric's recorder writes nothing: the file is written here, the moov box only at the stop.
		byte[] mp4 = mp4(false, 70000);
		// This is the offset of the moov box in the moov-last file: 24 bytes of ftyp, then the
		// 16-byte mdat header, then 70000 media bytes.
		int moov = 24 + 16 + 70000;
		// Mode "rw" keeps the recorder's file as it is, so writing at offset 0 and later seeking
		// to moov lays the parts out exactly as in mp4.
		try (RandomAccessFile out = new RandomAccessFile(viewfinder.getFilename(), "rw")) {
			out.write(mp4, 0, moov);
		}
		// Advancing the main looper's clock by a second lets the timed live packetizing run on
		// what has been written so far.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Two packets must be live before the moov arrives; this shows upload starts during
		// recording and does not wait for the stop.
		await("live packets", () -> DB.getInstance().getAVPacketsCount(streamId) == 2);
		try (RandomAccessFile out = new RandomAccessFile(viewfinder.getFilename(), "rw")) {
			out.seek(moov);
			out.write(mp4, moov, mp4.length - moov);
		}
		// Stopping the recording finalizes the file, since the moov is now there, and opens
		// StreamDetails for it.
		record.performClick();
		assertFalse(viewfinder.isRecordingStarted());
		Intent details = shadowOf(viewfinder).getNextStartedActivity();
		assertEquals(StreamDetails.class.getName(), details.getComponent().getClassName());
		assertTrue(details.getBooleanExtra(StreamDetails.LAUNCHED_FROM_VIEWFINDER, false));

		String file = viewfinder.getFilename();
		await("uploaded", () -> StreamMetadataDao.getEntryByFilename(file).getUploadState() == UploadState.UPLOADED);
		String uuid = DB.getInstance().getStream(streamId).streamUuid;
		// The server's copy must equal the file byte for byte, so the live packets and the ones
		// cut at the stop fit together without gaps or overlaps.
		assertArrayEquals(mp4, Files.readAllBytes(StubServer.get().state.stream(uuid).file.toPath()));
		// Taking the activity through pause, stop and destroy releases it before tearDown.
		controller.pause().stop().destroy();
	}
}
