/*
 * Holds the metric event names as string constants. Each value is a lowercase, dot-separated path:
 * the screen first, then any sub-area, then the action. Each constant's name is its value
 * upper-cased, with dots turned into underscores. The values must stay distinct, since two equal
 * values could not be told apart as events.
 */
package com.obnetra.android.metrics;

public class EventNames {
	//HOME
	public static final String HOME_VIEWFINDER="home.viewfinder";
	/**
	 * Home entries name the screen reached from home. They are separate strings from that screen's
	 * own open events: home.viewfinder differs from viewfinder.open.
	 */
	public static final String HOME_GALLERY="home.gallery";
	public static final String HOME_MESSAGING="home.messaging";
	public static final String HOME_VIDEOCHAT="home.videochat";
	public static final String HOME_SETTINGS="home.settings";
	public static final String HOME_COMPOSE="home.compose";
	public static final String HOME_EXIT = "home.exit";
	
	//VIEWFINDER
	public static final String VIEWFINDER_SETTINGS = "viewfinder.settings";
	/**
	 * Start and stop are separate events, so each recording yields a pair.
	 */
	public static final String VIEWFINDER_RECORD_START = "viewfinder.record_start";
	public static final String VIEWFINDER_RECORD_STOP = "viewfinder.record_stop";
	public static final String VIEWFINDER_SHARE_BUTTON = "viewfinder.share_button";
	/**
	 * Underscores inside a segment survive in the value. "viewfinder.share_panel.add_contact"
	 * becomes VIEWFINDER_SHARE_PANEL_ADD_CONTACT, and the name alone doesn't show which
	 * underscores were dots.
	 */
	public static final String VIEWFINDER_SHARE_PANEL_ADD_CONTACT = "viewfinder.share_panel.add_contact";
	/**
	 * Online and offline switches are two values, not one toggle with a state.
	 */
	public static final String VIEWFINDER_SWITCH_ONLINE = "viewfinder.switch_online";
	public static final String VIEWFINDER_SWITCH_OFFLINE = "viewfinder.switch_offline";
	public static final String VIEWFINDER_TOGGLE_PRIVACY = "viewfinder.toggle_privacy";
	public static final String VIEWFINDER_OPEN = "viewfinder.open";
	
	//GALLERY
	public static final String GALLERY_OPEN = "gallery.open";
	public static final String GALLERY_SETTINGS = "gallery.settings";
	/**
	 * Context-menu entries for a gallery item share the prefix gallery.item.context. The share
	 * targets email, fb, tw, yt, gtalk and sms form the last segment.
	 */
	public static final String GALLERY_ITEM_CONTEXT_DELETE = "gallery.item.context.delete";
	public static final String GALLERY_ITEM_CONTEXT_SHARE_EMAIL = "gallery.item.context.share.email";
	public static final String GALLERY_ITEM_CONTEXT_SHARE_FB = "gallery.item.context.share.fb";
	public static final String GALLERY_ITEM_CONTEXT_SHARE_TW = "gallery.item.context.share.tw";
	public static final String GALLERY_ITEM_CONTEXT_SHARE_YT = "gallery.item.context.share.yt";
	public static final String GALLERY_ITEM_CONTEXT_SHARE_GTALK = "gallery.item.context.share.gtalk";
	public static final String GALLERY_ITEM_CONTEXT_SHARE_SMS = "gallery.item.context.share.sms";
	public static final String GALLERY_ITEM_CONTEXT_PLAY = "gallery.item.context.play";
	public static final String GALLERY_ITEM_CONTEXT_DETAILS = "gallery.item.context.details";
	/**
	 * Selecting an item is outside the context segment, so it counts apart from any context-menu
	 * choice.
	 */
	public static final String GALLERY_ITEM_SELECT = "gallery.item.select";
	
	//FILEINFO
	public static final String FILEINFO_DELETE = "fileinfo.delete";
	public static final String FILEINFO_BACK = "fileinfo.back";
	/**
	 * The fileinfo share events use the same six target suffixes as the gallery context menu,
	 * under a different prefix.
	 */
	public static final String FILEINFO_SHARE_EMAIL = "fileinfo.share.email";
	public static final String FILEINFO_SHARE_FB = "fileinfo.share.fb";
	public static final String FILEINFO_SHARE_TW = "fileinfo.share.tw";
	public static final String FILEINFO_SHARE_YT = "fileinfo.share.yt";
	public static final String FILEINFO_SHARE_GTALK = "fileinfo.share.gtalk";
	public static final String FILEINFO_SHARE_SMS = "fileinfo.share.sms";
	public static final String FILEINFO_OPEN_TITLE_PRESETS = "fileinfo.open_title_presets";
	public static final String FILEINFO_OPEN = "fileinfo.open";
	public static final String FILEINFO_TOGGLE_PRIVACY = "fileinfo.toggle_privacy";
	public static final String FILEINFO_CLICK_THUMBNAIL = "fileinfo.click_thumbnail";
	public static final String FILEINFO_UPLOAD = "fileinfo.upload";
	
	//COMPOSE
	public static final String MESSAGING_COMPOSE_SELECT_RECIPIENT = "messaging.compose.select_recipient";
	/**
	 * The header says COMPOSE, but the values sit under messaging.compose, which is also distinct
	 * from home.compose.
	 */
	public static final String MESSAGING_COMPOSE_SELECT_FROM_GALLERY = "messaging.compose.select_from_gallery";
	public static final String MESSAGING_COMPOSE_RECORD = "messaging.compose.record";
	public static final String MESSAGING_COMPOSE_OPEN = "messaging.compose.open";
	public static final String MESSAGING_COMPOSE_BACK = "messaging.compose.back";
	public static final String MESSAGING_COMPOSE_SEND = "messaging.compose.send";
	public static final String MESSAGING_COMPOSE_OPEN_TITLE_PRESETS = "messaging.compose.open_title_presets";
	
	//INBOX
	public static final String MESSAGING_INBOX_OPEN = "messaging.inbox.open";
	/**
	 * Inbox events add delete, more, reply_with_text and refresh to the open, play and back set
	 * that the outbox shares.
	 */
	public static final String MESSAGING_INBOX_DELETE = "messaging.inbox.delete";
	public static final String MESSAGING_INBOX_MORE = "messaging.inbox.more";
	public static final String MESSAGING_INBOX_REPLY_WITH_TEXT = "messaging.inbox.reply_with_text";
	public static final String MESSAGING_INBOX_REFRESH = "messaging.inbox.refresh";
	public static final String MESSAGING_INBOX_PLAY = "messaging.inbox.play";
	public static final String MESSAGING_INBOX_BACK = "messaging.inbox.back";
	
	//OUTBOX
	public static final String MESSAGING_OUTBOX_OPEN = "messaging.outbox.open";
	/**
	 * The outbox has only open, delete, play and back.
	 */
	public static final String MESSAGING_OUTBOX_DELETE = "messaging.outbox.delete";
	public static final String MESSAGING_OUTBOX_PLAY = "messaging.outbox.play";
	public static final String MESSAGING_OUTBOX_BACK = "messaging.outbox.back";
	
	
	//SETTINGS
	public static final String SETTINGS_SIGN_OFF = "settings.sign_off";
	public static final String SETTINGS_SHARING_PEOPLE_DELETE = "settings.sharing.people.delete";
	public static final String SETTINGS_QUALITY_HD = "settings.quality.hd";
	public static final String SETTINGS_QUALITY_NORMAL = "settings.quality.normal";
	/**
	 * Location has four levels, live, street, city and off, each its own event.
	 */
	public static final String SETTINGS_LOCATION_LIVE = "settings.location.live";
	public static final String SETTINGS_LOCATION_STREET = "settings.location.street";
	public static final String SETTINGS_LOCATION_CITY = "settings.location.city";
	public static final String SETTINGS_LOCATION_OFF = "settings.location.off";
	/**
	 * Each of fb, tw and yt has an autoshare on and an autoshare off value.
	 */
	public static final String SETTINGS_SHARING_FB_AUTOSHARE_ON = "settings.sharing.fb.autoshare.on";
	public static final String SETTINGS_SHARING_FB_AUTOSHARE_OFF = "settings.sharing.fb.autoshare.off";
	public static final String SETTINGS_SHARING_TW_AUTOSHARE_ON = "settings.sharing.tw.autoshare.on";
	public static final String SETTINGS_SHARING_TW_AUTOSHARE_OFF = "settings.sharing.tw.autoshare.off";
	public static final String SETTINGS_SHARING_YT_AUTOSHARE_ON = "settings.sharing.yt.autoshare.on";
	public static final String SETTINGS_SHARING_YT_AUTOSHARE_OFF = "settings.sharing.yt.autoshare.off";
	/**
	 * Only fb and yt have a network-disabled error. tw has a login event instead.
	 */
	public static final String SETTINGS_SHARING_FB_ERROR_NETWORK_DISABLED = "settings.sharing.fb.error_network_disabled";
	public static final String SETTINGS_SHARING_YT_ERROR_NETWORK_DISABLED = "settings.sharing.yt.error_network_disabled";
	public static final String SETTINGS_SHARING_TW_LOGIN = "settings.sharing.tw.login";
	/**
	 * People entries cover add_phone, add_email and the delete event above.
	 */
	public static final String SETTINGS_SHARING_PEOPLE_ADD_PHONE = "settings.sharing.people.add_phone";
	public static final String SETTINGS_SHARING_PEOPLE_ADD_EMAIL = "settings.sharing.people.add_email";
	public static final String SETTINGS_SHARING_GTALK_CREDENTIALS = "settings.sharing.gtalk.credentials";
	
	//M2M
	public static final String M2M_MAKE_CALL = "m2m.make_call";
	/**
	 * These name call actions and outcomes under the m2m prefix, one value each.
	 */
	public static final String M2M_ONGOING_CALL = "m2m.ongoing_call";
	public static final String M2M_BUSY_CALL = "m2m.busy_call";
	public static final String M2M_ACCEPT_CALL = "m2m.accept_call";
	public static final String M2M_DECLINE_CALL = "m2m.decline_call";
	public static final String M2M_END_CALL = "m2m.end_call";
	public static final String M2M_DISCARD_CALL = "m2m.discard_call";
	public static final String M2M_DOUBLED_CALL = "m2m.doubled_call";
}
