/*
 * Robolectric tests for the DB singleton and the DAOs around it. They cover queueing a gallery
 * video for upload, reconciling its packet ledger with server reports, pending titles, sharings,
 * locations and cell ids, outbox and inbox messages, and the wake-up codes of DB.dbMonitor. Before
 * each test, open pops monitor codes 1, 2, 3, 4 and 6 and takes DB.getInstance(); after each test,
 * close drops the database. The helpers write zero-filled files into the app's files dir, save a
 * limited upload quota as the premium status, and build AVPackets of size 100 that the ledger
 * tests queue.
 */
package com.obnetra.android.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.obnetra.android.QikApp;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.database.model.UploadState;
import com.obnetra.android.network.ParsedRLE;
import com.obnetra.android.premium.Capabilities;
import com.obnetra.android.premium.PremiumStatusStorage;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

	private DB db;

	@Before
	public void open() {
		// A code raised by an earlier test would otherwise still be reported by hasDBUpdates, and
		// the monitor test expects exact codes.
		for (int code : new int[] { 1, 2, 3, 4, 6 }) {
			DB.dbMonitor.popUpdate(code);
		}
		db = DB.getInstance();
	}

	@After
	public void close() {
		// Dropping the database after each test keeps streams, packets and messages from one test
		// out of the next one's counts.
		db.dropDatabase();
	}

	/**
	 * Writes size zero bytes to the named file in the files dir and returns its path, which
	 * StreamMetadataDao.getEntryByFilename takes as the lookup key.
	 */
	private static String video(String name, int size) throws Exception {
		File file = new File(QikApp.context().getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		return file.getPath();
	}

	/** A limited account that has used `used` of `max` uploads. */
	private static void uploadsUsed(int used, int max) throws Exception {
		// The JSON marks the account as limited, with current_count set to used and max_limit set
		// to max. With (2, 2) the first upload below is refused, and with (1, 2) it is accepted.
		new PremiumStatusStorage(QikApp.context()).save(Capabilities.build("{\"video_mail\":false,\"camera_roll_usage\":false,"
				+ "\"video_upload_options\":{\"current_count\":" + used + ",\"is_limited\":true,\"max_limit\":" + max + "}}"));
	}

	private static AVPacket packet(int streamId, int refId) {
		AVPacket p = new AVPacket();
		p.streamId = streamId;
		p.refId = refId;
		p.size = 100;
		return p;
	}

	/** The refIds of the stream's packets not yet sent, in order. */
	public static int[] unsentRefIds(DB db, int streamId) {
		// A null result counts as no pending packets. Sorting makes the comparison independent of
		// the order the query returns.
		AVPacket[] packets = db.getPendingAVPackets(streamId);
		int[] ids = new int[packets == null ? 0 : packets.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = packets[i].refId;
		}
		Arrays.sort(ids);
		return ids;
	}

	@Test
	public void galleryVideoUploadsInChunksUntilTheServerHasThemAll() throws Exception {
		// 70000 bytes turns into three packets with refIds 0, 1 and 2 once the upload is queued.
		String file = video("a.mp4", 70000);
		StreamMetadataDao dao = new StreamMetadataDao();
		StreamMetadataImpl meta = StreamMetadataDao.getEntryByFilename(file);
		int id = meta.getStreamId();
		assertEquals(UploadState.LOCAL, meta.getUploadState());

		// The quota is used up, so uploadStream returns false and nothing reaches
		// getStreamsToUpload.
		uploadsUsed(2, 2);
		assertFalse(dao.uploadStream(meta));
		assertEquals(0, db.getStreamsToUpload().length);
		uploadsUsed(1, 2);
		// A file of 2 GB or more cannot be cut into packets, so it is not queued.
		File big = new File(video("big.mp4", 0));
		RandomAccessFile sparse = new RandomAccessFile(big, "rw");
		// 3L << 30 is 3,221,225,472 bytes. setLength makes the file that long without writing
		// data.
		sparse.setLength(3L << 30);
		sparse.close();
		assertFalse(dao.uploadStream(StreamMetadataDao.getEntryByFilename(big.getPath())));
		assertEquals(0, db.getStreamsToUpload().length);
		// The big file is removed so that it is not found again later in the test.
		big.delete();
		assertTrue(dao.uploadStream(meta));
		assertEquals(id, db.getStreamsToUpload()[0].streamId);
		// The first stream has short id 1.
		assertEquals(1, db.getStreamsToUpload()[0].shortId);
		assertArrayEquals(new int[] { 0, 1, 2 }, unsentRefIds(db, id));
		// The stream size equals the file length.
		assertEquals(70000, db.getStreamSize(id));

		// Giving the stream a server uuid moves the stored entry from LOCAL to UPLOADING.
		db.setStreamAvailable(id, "uuid-1");
		assertEquals(UploadState.UPLOADING, StreamMetadataDao.getEntryByFilename(file).getUploadState());
		// The server holds every chunk of the file.
		db.onAVPacketReport(id, ParsedRLE.parse(ParsedRLE.fromOffsets(db.getStreamSize(id)).toBytes()));
		// With every chunk reported as held, no packet is left pending and the call returns null
		// instead of an empty array.
		assertNull(db.getPendingAVPackets(id));
		db.setStreamUploaded(id);
		assertEquals(UploadState.UPLOADED, StreamMetadataDao.getEntryByFilename(file).getUploadState());
		assertEquals(0, db.getStreamsToUpload().length);
	}

	@Test
	public void uploadStatesFollowTheStreamFlags() throws Exception {
		String file = video("b.mp4", 10);
		int id = StreamMetadataDao.getEntryByFilename(file).getStreamId();
		// Requesting the stream alone already shows as UPLOADING and counts as one pending stream.
		db.setStreamRequested(id, true);
		assertEquals(UploadState.UPLOADING, StreamMetadataDao.getEntryByFilename(file).getUploadState());
		assertEquals(1, db.getPendingStreamCount());
		// Finishing needs a started upload.
		db.setStreamUploaded(id);
		assertEquals(UploadState.UPLOADING, StreamMetadataDao.getEntryByFilename(file).getUploadState());
		// Once the stream has a uuid, it no longer counts as pending.
		db.setStreamAvailable(id, "uuid-2");
		assertEquals(0, db.getPendingStreamCount());
		db.setStreamUploaded(id);
		// Clearing uploading streams leaves an already uploaded one as UPLOADED.
		db.clearUploadingStreams();
		assertEquals(UploadState.UPLOADED, StreamMetadataDao.getEntryByFilename(file).getUploadState());

		// Un-requesting resets the entry to LOCAL, and checkAndResetUploadState then reports true.
		db.setStreamRequested(id, false);
		StreamMetadataImpl reset = StreamMetadataDao.getEntryByFilename(file);
		assertEquals(UploadState.LOCAL, reset.getUploadState());
		assertTrue(reset.checkAndResetUploadState());
	}

	@Test
	public void packetLedgerFollowsTheServersReports() {
		// onUploadStart returns the new stream id. Four packets with refIds 0 to 3 are queued for
		// it.
		int id = db.onUploadStart(1, "/sdcard/e.mp4", 2);
		for (int ref = 0; ref < 4; ref++) {
			LivePacketQueue.staticAdd(packet(id, ref));
		}
		// Packet 0 is recorded as sent, so only 1, 2 and 3 stay unsent.
		db.onAVPacketSent(packet(id, 0));
		// Adding an unsent packet again keeps it sent.
		LivePacketQueue.staticAdd(packet(id, 0));
		assertArrayEquals(new int[] { 1, 2, 3 }, unsentRefIds(db, id));
		assertTrue(db.haveDataToSend());

		// The server holds 1 and 2 only, so 0 goes back to unsent.
		db.onAVPacketReport(id, ParsedRLE.fromIntArray(new int[] { 2, 1 }));
		assertArrayEquals(new int[] { 0, 3 }, unsentRefIds(db, id));
		// An empty report puts all four packets back to unsent, and the uploading status drops to
		// 0 percent.
		db.onAVPacketReport(id, ParsedRLE.getEmpty());
		assertEquals(4, db.getUnsentAVPacketsCount(id));
		assertEquals(0, db.getStreamUploadingStatus(id).second().intValue());
		// Reporting every refId of the stream brings the status to 100 and leaves no parsed
		// packets.
		db.onAVPacketReport(id, ParsedRLE.fromIntArray(db.getAVPacketsRefIds(id)));
		assertEquals(100, db.getStreamUploadingStatus(id).second().intValue());
		assertEquals(0, db.getParsedPacketsCount(id));

		db.deleteStreamPackets(id);
		assertFalse(db.haveDataToSend());
	}

	@Test
	public void metadataStaysPendingUntilMarkedComplete() {
		int id = db.onUploadStart(1, "/sdcard/f.mp4", 3);
		// The property stays in getPendingProperties until onStreamProperty acknowledges it with a
		// server id, here 7.
		db.setStreamProperty(id, "title", "Ann's trip", false);
		assertEquals("Ann's trip", db.getPendingProperties()[0].value);
		db.onStreamProperty(id, "title", 7);
		assertNull(db.getPendingProperties());
		// A changed value has to be sent again.
		db.setStreamProperty(id, "title", "Renamed", false);
		assertEquals(1, db.getPendingProperties(id).length);

		// Two sharings are queued. Acknowledging the first pending one, the SMS, leaves only the
		// email one.
		db.setStreamSharing(id, "sms", null, "+100", true);
		db.setStreamSharing(id, "email", null, "a@example.com", false);
		db.onStreamShareSuccess(db.getPendingSharings()[0].shareId, 8);
		assertEquals("email", db.getPendingSharings(id)[0].network);
		// Cancelling the stream's shares clears the remaining pending sharing.
		db.onStreamShareCancelled(id);
		assertNull(db.getPendingSharings());

		db.setStreamLocation(id, "1.5", "2.5", 100, "fine");
		// A location is acknowledged by its own row id, while a cell id below is acknowledged by
		// the stream id.
		db.onStreamLocation(db.getPendingLocations()[0].id, 9);
		assertNull(db.getPendingLocations());
		db.setStreamCellId(id, "cell", "coarse");
		db.onStreamCellId(id, 10);
		assertNull(db.getPendingCellIds());
	}

	@Test
	public void sharesQueueOnlyForStoredStreamsAndSmsGoesToTheOutbox() throws Exception {
		// The metadata has stream id 0 and a path that was never stored, so no sharing is queued.
		com.obnetra.android.database.dao.Sharing.shareViaEmail(
				new StreamMetadataImpl(0, null, null, "/sdcard/none.mp4", 0, 0, 0, UploadState.LOCAL, null), "a@example.com", null);
		assertNull(db.getPendingSharings());

		StreamMetadataImpl meta = StreamMetadataDao.getEntryByFilename(video("g.mp4", 10));
		com.obnetra.android.database.dao.Sharing.shareViaSMS(meta, "+100", "Ann");
		// The SMS recipient is kept as the sharing's recipients.
		assertEquals("+100", db.getPendingSharings()[0].recipients);
		// Without a uuid the message can't name the video yet; the upload's uuid reaches the outbox.
		assertNull(db.composeMessage(meta.getStreamId(), "me"));
		db.setStreamAvailable(meta.getStreamId(), "uuid-3");
		// After the uuid arrives, the SMS shows up in the outbox with that uuid and the recipient
		// name given to shareViaSMS.
		Message sent = db.getOutboxMessages()[0];
		assertEquals("uuid-3", sent.streamUuid);
		assertEquals("+100", sent.recipientName);
		// No title was set for this stream, so the composed message carries "Untitled".
		assertEquals("Untitled", db.composeMessage(meta.getStreamId(), "me").title);
	}

	@Test
	public void inboxKeepsOneMessagePerTimeAndHidesDeletedOnes() {
		db.addIncomingMessage("u1", "link", "ann", "Ann's video", 1, 1000, "here");
		// u2 has the same time, 1000, as u1. Only u1 is kept, and the inbox lists the newest
		// first.
		db.addIncomingMessage("u2", null, "bob", "Same time", 1, 1000, null);
		db.addIncomingMessage("u3", null, "bob", "Later", 1, 2000, null);
		Message[] inbox = db.getInboxMessages(0);
		assertEquals(2, inbox.length);
		assertEquals("u3", inbox[0].streamUuid);
		assertEquals("Ann's video", inbox[1].title);
		db.markAsRead("u3");
		// Once u3 is read and u1 is deleted, no unread message is left and one message remains.
		db.deleteMessageFromInbox("u1");
		assertEquals(0, db.getUnreadMessagesCount());
		assertEquals(1, db.getInboxMessages(0).length);
	}

	@Test
	public void monitorWakesTheWaitingSenderAndKeepsTheCodeUntilPopped() throws Exception {
		final int[] woken = new int[1];
		// The sender thread blocks in hasDBUpdates for up to 20 s and stores the code it gets
		// back.
		Thread sender = new Thread() {
			public void run() {
				woken[0] = DB.dbMonitor.hasDBUpdates(20000);
			}
		};
		sender.start();
		// The pause gives the thread time to start waiting before the change is made.
		Thread.sleep(200);
		// Queueing a sharing wakes the waiting thread with code 1. The same steps also leave code
		// 6 raised.
		db.setStreamSharing(db.onUploadStart(1, "/sdcard/h.mp4", 3), "twitter", "hi", null, true);
		sender.join(5000);
		assertFalse(sender.isAlive());
		assertEquals(1, woken[0]);
		// A code stays reported until it is popped. After popping 1, a zero-timeout check returns
		// 6, and after popping 6 it returns 0.
		DB.dbMonitor.popUpdate(1);
		assertEquals(6, DB.dbMonitor.hasDBUpdates(0));
		DB.dbMonitor.popUpdate(6);
		assertEquals(0, DB.dbMonitor.hasDBUpdates(0));
	}
}
