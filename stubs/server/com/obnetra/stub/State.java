// Stand-in for the app's servers: the state that every part of the stub server answers from.
package com.obnetra.stub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Accounts, devices, streams, shares, network links, capabilities and timelines, kept in memory
 * for as long as the server runs. Every method is synchronized on the one instance.
 */
public final class State {

	/** The networks a stream can be shared to, in the order get_all_networks reports them. */
	static final String[] NETWORKS = { "facebook", "twitter", "youtube" };
	/** Uploads a new, limited account may keep. */
	static final int FREE_UPLOAD_LIMIT = 3;

	/**
	 * A refused request: the HTTP status and the reason shown to the user.
	 */
	static final class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Refused(int status, String reason) {
			super(reason);
			this.status = status;
		}
	}

	public static final class Account {
		public final String name;
		final String password;
		final String email;
		/** Per network: -1 not set up, 0 set up, 1 set up with autoshare. */
		final Map<String, Integer> networks = new LinkedHashMap<String, Integer>();
		/** A new account is limited: no video mail, no HD, a small upload limit. */
		public boolean videoMail = false;
		public boolean hdRecording = false;
		public boolean limited = true;
		public int uploadLimit = FREE_UPLOAD_LIMIT;
		String locationSetting = "city";
		String phone;

		Account(String name, String password, String email) {
			this.name = name;
			this.password = password;
			this.email = email;
			for (String network : NETWORKS) {
				networks.put(network, -1);
			}
		}
	}

	public static final class Stream {
		public final String uuid;
		public final Account owner;
		/** title, privacy, description, location, cell, file and sharing_link entries, as the app sets them. */
		final Map<String, String> properties = Collections.synchronizedMap(new LinkedHashMap<String, String>());
		boolean deleted;
		/** Received payloads by refId, until the upload is complete. */
		final TreeMap<Integer, byte[]> parts = new TreeMap<Integer, byte[]>();
		/** The payloads joined in refId order, once the upload is complete; else null. */
		public File file;

		Stream(String uuid, Account owner) {
			this.uuid = uuid;
			this.owner = owner;
			properties.put("title", "");
			properties.put("privacy", "all");
		}

		public String property(String name) {
			return properties.get(name);
		}
	}

	public static final class Share {
		public final String uuid;
		public final Account from;
		/** facebook, twitter, youtube, email or sms. */
		public final String network;
		/** The recipients of an e-mail or SMS share, or the message of a network share. */
		public final String detail;

		Share(String uuid, Account from, String network, String detail) {
			this.uuid = uuid;
			this.from = from;
			this.network = network;
			this.detail = detail;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> devices = new HashMap<String, Account>();
	private final Map<String, Stream> streams = new HashMap<String, Stream>();
	/** "deviceId/shortId" to the stream a device names by short id. */
	private final Map<String, Stream> shortIds = new HashMap<String, Stream>();
	private final List<Share> shares = new ArrayList<Share>();
	private final Map<Account, List<Map<String, Object>>> timelines = new HashMap<Account, List<Map<String, Object>>>();
	/** The Twitter accounts that exist for this server, login to password: only these can be linked. */
	private final Map<String, String> twitterAccounts = new HashMap<String, String>();
	final File dataDir;
	/** The newest app version, announced to a device whose session names an older one; null for none. */
	public volatile String newestVersion;

	State(File dataDir) {
		this.dataDir = dataDir;
	}

	/** 32 lowercase hex digits, the form the app uses for device ids and stream uuids. */
	synchronized String newId() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * Creates the account and signs its first device in.
	 *
	 * @return the new device id
	 */
	synchronized String signUp(String name, String password, String email) throws Refused {
		return newDevice(create(name, password, email));
	}

	/**
	 * @return a new device id for the account
	 */
	synchronized String signIn(String name, String password) throws Refused {
		return newDevice(check(name, password));
	}

	/**
	 * Registers a signed-in device to a new or an existing account, with a phone number.
	 *
	 * @return the account the device now belongs to
	 */
	synchronized Account register(String deviceId, boolean newUser, String name, String password, String email, String phone) throws Refused {
		for (Account a : accounts.values()) {
			if (phone != null && phone.equals(a.phone) && !a.name.equalsIgnoreCase(name)) {
				throw new Refused(409, "Phone number is already registered");
			}
		}
		Account account = newUser ? create(name, password, email) : check(name, password);
		account.phone = phone;
		devices.put(deviceId, account);
		return account;
	}

	private Account create(String name, String password, String email) throws Refused {
		if (name == null || name.trim().isEmpty()) {
			throw new Refused(422, "User name is empty");
		}
		if (password == null || password.isEmpty()) {
			throw new Refused(422, "Password is empty");
		}
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Refused(422, "Invalid e-mail address");
		}
		String key = name.trim().toLowerCase(Locale.ROOT);
		if (accounts.containsKey(key)) {
			throw new Refused(409, "User name is already taken");
		}
		Account account = new Account(name.trim(), password, email);
		accounts.put(key, account);
		return account;
	}

	private Account check(String name, String password) throws Refused {
		Account account = name == null ? null : accounts.get(name.trim().toLowerCase(Locale.ROOT));
		if (account == null || !account.password.equals(password)) {
			throw new Refused(401, "Wrong user name or password");
		}
		return account;
	}

	private String newDevice(Account account) {
		String deviceId = newId();
		devices.put(deviceId, account);
		return deviceId;
	}

	/** The account a device id was given to, or null for an unknown device. */
	public synchronized Account device(String deviceId) {
		return deviceId == null ? null : devices.get(deviceId);
	}

	public synchronized Account account(String name) {
		return name == null ? null : accounts.get(name.toLowerCase(Locale.ROOT));
	}

	/** The account named by user name, e-mail address or phone number, or null. */
	synchronized Account findRecipient(String recipient) {
		for (Account a : accounts.values()) {
			if (a.name.equalsIgnoreCase(recipient) || a.email.equalsIgnoreCase(recipient) || recipient.equals(a.phone)) {
				return a;
			}
		}
		return null;
	}

	synchronized List<String> userNames() {
		List<String> names = new ArrayList<String>();
		for (Account a : accounts.values()) {
			names.add(a.name);
		}
		return names;
	}

	/** The capabilities in the form the app's premium Capabilities reads. */
	synchronized Map<String, Object> capabilities(Account account) {
		int count = 0;
		for (Stream s : streams.values()) {
			if (s.owner == account && !s.deleted) {
				count++;
			}
		}
		Map<String, Object> upload = new LinkedHashMap<String, Object>();
		upload.put("current_count", count);
		upload.put("is_limited", account.limited);
		upload.put("max_limit", account.uploadLimit);
		Map<String, Object> caps = new LinkedHashMap<String, Object>();
		caps.put("video_mail", account.videoMail);
		caps.put("camera_roll_usage", !account.limited);
		caps.put("video_upload_options", upload);
		caps.put("video_upload", !account.limited || count < account.uploadLimit);
		caps.put("hd_video_recording", account.hdRecording);
		return caps;
	}

	synchronized Map<String, Integer> networks(Account account) {
		return new LinkedHashMap<String, Integer>(account.networks);
	}

	/**
	 * @param status -1 not set up, 0 set up, 1 set up with autoshare
	 */
	synchronized void setNetwork(Account account, String network, int status) {
		if (account.networks.containsKey(network)) {
			account.networks.put(network, status);
		}
	}

	/** Makes a Twitter account exist, as a test or a peer sets one up on Twitter. */
	public synchronized void addTwitterAccount(String login, String password) {
		twitterAccounts.put(login, password);
	}

	synchronized boolean isTwitterAccount(String login, String password) {
		return login != null && password != null && password.equals(twitterAccounts.get(login));
	}

	synchronized String locationSetting(Account account) {
		return account.locationSetting;
	}

	synchronized String phone(Account account) {
		return account.phone;
	}

	synchronized void setLocationSetting(Account account, String setting) {
		account.locationSetting = setting;
	}

	/**
	 * The stream with this uuid, created for the account if it is new; a null uuid makes a new
	 * one. Returns null when the uuid belongs to another account.
	 */
	synchronized Stream openStream(Account account, String uuid) {
		Stream s = uuid == null ? null : streams.get(uuid);
		if (s == null) {
			s = new Stream(uuid == null ? newId() : uuid, account);
			streams.put(s.uuid, s);
		}
		return s.owner == account ? s : null;
	}

	public synchronized Stream stream(String uuid) {
		return uuid == null ? null : streams.get(uuid);
	}

	/**
	 * The stream the device names by this short id; with create, a new stream of the account if
	 * there is none.
	 */
	synchronized Stream shortIdStream(String deviceId, int shortId, Account account, boolean create) {
		String key = deviceId + "/" + shortId;
		if (create && !shortIds.containsKey(key)) {
			shortIds.put(key, openStream(account, null));
		}
		return shortIds.get(key);
	}

	/** Forgets the device's short ids that it no longer lists. */
	synchronized void keepShortIds(String deviceId, Set<Integer> kept) {
		shortIds.keySet().removeIf(key -> key.startsWith(deviceId + "/")
				&& !kept.contains(Integer.valueOf(key.substring(deviceId.length() + 1))));
	}

	/** Sets a property; "deleted" (or "delete") deletes the stream and its received bytes. */
	synchronized void setProperty(Stream s, String name, String value) {
		if ("deleted".equals(name) || "delete".equals(name)) {
			s.deleted = true;
			s.parts.clear();
			if (s.file != null) {
				s.file.delete();
				s.file = null;
			}
		} else {
			s.properties.put(name, value);
		}
	}

	synchronized void addPart(Stream s, int refId, byte[] payload) {
		if (!s.deleted && s.file == null) {
			s.parts.put(refId, payload);
		}
	}

	/** The refIds received, as ascending runs of {first, count}. */
	synchronized List<int[]> received(Stream s) {
		List<int[]> runs = new ArrayList<int[]>();
		for (int refId : s.parts.keySet()) {
			int[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
			if (last != null && last[0] + last[1] == refId) {
				last[1]++;
			} else {
				runs.add(new int[] { refId, 1 });
			}
		}
		return runs;
	}

	/**
	 * Completes the upload if every refId in the runs has arrived: the payloads are written in
	 * refId order to one file in the data directory, and dropped from memory.
	 *
	 * @return whether the stream is complete
	 */
	synchronized boolean complete(Stream s, List<int[]> expected) throws IOException {
		if (s.file != null) {
			return true;
		}
		for (int[] run : expected) {
			for (int refId = run[0]; refId < run[0] + run[1]; refId++) {
				if (!s.parts.containsKey(refId)) {
					return false;
				}
			}
		}
		byte[] head = s.parts.isEmpty() ? new byte[0] : s.parts.firstEntry().getValue();
		String type = s.properties.get("content_type") != null ? s.properties.get("content_type")
				: head.length >= 10 && new String(head, 4, 6, StandardCharsets.ISO_8859_1).equals("ftyp3g") ? "video/3gpp" : "video/mp4";
		File file = new File(dataDir, s.uuid + (type.equals("video/3gpp") ? ".3gp" : ".mp4"));
		try (OutputStream out = new FileOutputStream(file)) {
			for (byte[] part : s.parts.values()) {
				out.write(part);
			}
		}
		s.properties.put("content_type", type);
		s.file = file;
		s.parts.clear();
		return true;
	}

	synchronized void addShare(Share share) {
		shares.add(share);
	}

	/** The account's timeline entries, oldest first. */
	synchronized List<Map<String, Object>> timeline(Account account) {
		List<Map<String, Object>> list = timelines.get(account);
		return list == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(list);
	}

	synchronized void addTimelineEntry(Account account, Map<String, Object> entry) {
		List<Map<String, Object>> list = timelines.get(account);
		if (list == null) {
			timelines.put(account, list = new ArrayList<Map<String, Object>>());
		}
		list.add(entry);
	}

	// For GalleryApi's feed page.

	/** The timeline entries of the streams shared with the account, oldest first. */
	synchronized List<Map<String, Object>> sharedWith(Account account) {
		List<Map<String, Object>> list = timelines.get(account);
		return list == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(list);
	}
}
