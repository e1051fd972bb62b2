/*
 * Builds one list from several sources. MediaDatasource's cursor gives the count, and
 * StreamMetadataDao gives each row's metadata by position. Two maps are filled asynchronously:
 * thumbnails by position from thumbnailHandler, and upload percent by stream id from onEvent. Each
 * refresh resets the cursor and drops the thumbnails, since a position may now hold another video,
 * while progress survives because it is keyed by stream id. A share may leave the screen for a
 * contact pick or the Twitter text; sharedFile carries the file name across, and onActivityResult
 * looks the metadata up again by it.
 */
package com.obnetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetra.android.contacts.Contact;
import com.obnetra.android.contacts.Factory;
import com.obnetra.android.database.dao.MediaDatasource;
import com.obnetra.android.database.dao.Sharing;
import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.database.model.StreamMetadataImpl.UploadState;
import com.obnetra.android.network.NetworkEvent;
import com.obnetra.android.network.NetworkEventDispatcher;
import com.obnetra.android.ui.DeleteStreamDialog;
import com.obnetra.android.ui.DialogBuilder;
import com.obnetra.android.ui.GalleryContextMenuAdapter;
import com.obnetra.android.ui.ShareDialogAdapter;
import com.obnetra.android.ui.ShareToTwitter;
import com.obnetra.android.ui.fileinfo.StreamDetails;
import com.obnetra.android.utilities.QikUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * "My videos", the first tab of GalleryTab: the videos of the media store with their thumbnails,
 * titles and upload states. A tap opens a video's details; a long press offers play, more, share
 * and delete. GalleryTab hands it the network service's events.
 */
public class QikGallery extends ListActivity {

    /**
     * The size handed to uploadThumbnail for every row.
     */
    private static final int THUMBNAIL_SIZE = 64;

    /** Request codes of the contact picks and of the Twitter text. */
    private static final int PICK_SMS = 1;
    /**
     * onActivityResult tells the results apart by these codes; PICK_SMS versus PICK_EMAIL also
     * decides whether the contact's phone or e-mail is used.
     */
    private static final int PICK_EMAIL = 2;
    private static final int TWITTER_TEXT = 3;

    /** The networks in ShareDialogAdapter's order. */
    private static final String[] SHARE_TARGETS = { Sharing.YOUTUBE, Sharing.FACEBOOK, Sharing.TWITTER, "email", Sharing.SMS };

    /**
     * Used by the adapter, the click handlers and DeleteStreamDialog; closed in onDestroy.
     */
    private final StreamMetadataDao streamDao = new StreamMetadataDao();
    /**
     * A null value marks a thumbnail already asked for that has not come back, or never will; a
     * missing key means it has not been asked for yet.
     */
    private final Map<Integer, Bitmap> thumbnails = new HashMap<Integer, Bitmap>();
    /** Upload progress in percent by stream id, as the uploading events report it. */
    private final Map<Integer, Integer> progress = new HashMap<Integer, Integer>();
    /**
     * Created in onCreate; refresh, onEvent and thumbnailHandler all redraw through it.
     */
    private VideosAdapter adapter;
    /** The video a share waits for a contact or a Twitter text for. */
    private String sharedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        adapter = new VideosAdapter();
        setListAdapter(adapter);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry may be null, and showContextMenu then returns without a dialog.
                showContextMenu(streamDao.getEntryByIndex(position));
                // Returning true consumes the long press, so onListItemClick does not also fire
                // for it.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onDestroy() {
        streamDao.close();
        super.onDestroy();
    }

    /**
     * Reads the media store again, as videos may have been recorded, deleted or renamed.
     */
    private void refresh() {
        // Thumbnails are keyed by position, so they go with the old cursor; otherwise a row could
        // show the picture of the video formerly at that position. Progress is keyed by stream id
        // and is kept.
        MediaDatasource.getInstance().hardResetCursor();
        thumbnails.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A null entry makes openDetails do nothing.
        openDetails(streamDao.getEntryByIndex(position));
    }

    private void openDetails(StreamMetadataImpl meta) {
        if (meta != null) {
            Intent intent = new Intent(this, StreamDetails.class);
            // StreamDetails finds the video by its file name alone.
            intent.putExtra(StreamDetails.STREAM_FILENAME, meta.getFileName());
            startActivity(intent);
        }
    }

    /**
     * Dialogs go to the tab host's window, as a tab's own activity has none to show them in.
     */
    private Activity host() {
        // getParent is null when the activity runs outside the tab host.
        return getParent() != null ? getParent() : this;
    }

    private void showContextMenu(final StreamMetadataImpl meta) {
        if (meta == null) {
            return;
        }
        // Items 0 to 3 of GalleryContextMenuAdapter map to play, details, share and delete in this
        // switch, so the two must keep the same order.
        new AlertDialog.Builder(host()).setAdapter(new GalleryContextMenuAdapter(this), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    QikUtil.playVideoFile(QikGallery.this, meta.getFileName());
                    break;
                case 1:
                    openDetails(meta);
                    break;
                case 2:
                    showShareMenu(meta);
                    break;
                case 3:
                    // The Runnable calls refresh, so the list is reread whenever the dialog
                    // invokes it.
                    DeleteStreamDialog.create(host(), streamDao, meta, new Runnable() {
                        public void run() {
                            refresh();
                        }
                    }).show();
                    break;
                }
            }
        }).show();
    }

    private void showShareMenu(final StreamMetadataImpl meta) {
        new AlertDialog.Builder(host()).setAdapter(new ShareDialogAdapter(this), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes SHARE_TARGETS directly, e.g. item 2 shares to Twitter.
                share(meta, SHARE_TARGETS[which]);
            }
        }).show();
    }

    /**
     * A network must be set up before a video is shared to it; e-mail and SMS first ask for the
     * contact. The network service uploads a video that is not uploaded yet before it shares it.
     */
    private void share(StreamMetadataImpl meta, String target) {
        // Connectivity is checked first, before any contact is picked.
        if (!QikUtil.isConnected()) {
            DialogBuilder.noNetworkError(host()).show();
            return;
        }
        // Set before branching so onActivityResult can find the video after a pick or the Twitter
        // screen; the YouTube and Facebook paths set it but never read it.
        sharedFile = meta.getFileName();
        if ("email".equals(target) || Sharing.SMS.equals(target)) {
            // E-mail and SMS come before the isNetworkAvailable check, so they never hit it.
            Intent pick = new Intent(Intent.ACTION_PICK, Factory.newContactManager().KContactsListContentUri());
            startActivityForResult(pick, "email".equals(target) ? PICK_EMAIL : PICK_SMS);
        } else if (!Sharing.isNetworkAvailable(target)) {
            DialogBuilder.createInfoDialog(getString(R.string.errordialog_title), getString(R.string.srv_not_have_set_up), host()).show();
        } else if (Sharing.TWITTER.equals(target)) {
            // Twitter first asks for the text; the share itself happens in onActivityResult.
            startActivityForResult(new Intent(this, ShareToTwitter.class), TWITTER_TEXT);
        } else {
            if (Sharing.YOUTUBE.equals(target)) {
                Sharing.shareToYoutube(meta);
            } else {
                Sharing.shareToFacebook(meta);
            }
            // Only YouTube and Facebook reach this branch, so for a target of YOUTUBE the hint
            // names YouTube, and otherwise Facebook.
            String network = getString(Sharing.YOUTUBE.equals(target) ? R.string.youtube : R.string.facebook);
            showHint(String.format(getString(R.string.qtn_qik_share_progress), network));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled activity may return no data, and nothing can be shared without the stored
        // file name either; both cases end here.
        if (sharedFile == null || data == null) {
            return;
        }
        // Looked up again by file name, as the metadata object from before the pick is not kept.
        StreamMetadataImpl meta = StreamMetadataDao.getEntryByFilename(sharedFile);
        // ShareToTwitter signals success with its own result code, not RESULT_OK.
        if (requestCode == TWITTER_TEXT && resultCode == ShareToTwitter.RESULT_CODE) {
            Sharing.shareToTwitter(meta, data.getStringExtra(ShareToTwitter.TEXT));
            showHint(String.format(getString(R.string.qtn_qik_share_progress), getString(R.string.twitter)));
        } else if (resultCode == RESULT_OK && (requestCode == PICK_SMS || requestCode == PICK_EMAIL)) {
            Contact contact = Contact.create(data.getData(), this);
            // Contact.create may give null for the returned uri, and the share is then dropped
            // silently.
            if (contact == null) {
                return;
            }
            // For example, a PICK_SMS result uses the contact's phone, and a PICK_EMAIL result its
            // e-mail address.
            String recipient = requestCode == PICK_SMS ? contact.getPhone() : contact.getEmail();
            if (QikUtil.isEmpty(recipient)) {
                DialogBuilder.createInfoDialog(getString(R.string.gallery_error_dialog_title),
                        getString(requestCode == PICK_SMS ? R.string.gallery_error_no_phone : R.string.gallery_error_no_email), host()).show();
                return;
            }
            // Without a contact name the recipient address itself is shown and sent as the name.
            String name = contact.getName() != null ? contact.getName() : recipient;
            if (requestCode == PICK_SMS) {
                Sharing.shareViaSMS(meta, recipient, name);
            } else {
                Sharing.shareViaEmail(meta, recipient, name);
            }
            showHint(String.format(getString(R.string.qtn_sharing_with_s), name));
        }
    }

    /**
     * Upload progress and finished uploads change the list. Events come from the network
     * service's thread.
     */
    public void onEvent(NetworkEvent event) {
        // The maps and the adapter are touched only on the UI thread, through runOnUiThread.
        if (event.type() == NetworkEventDispatcher.NetworkEvents.UPLOADING) {
            final NetworkEvent.Uploading uploading = (NetworkEvent.Uploading) event;
            runOnUiThread(new Runnable() {
                public void run() {
                    if (uploading.uploadingStreams != null) {
                        // uploadingStreams pairs a stream id with a percent; e.g. (12, 40) sets 40
                        // on the bar of the row whose stream id is 12.
                        progress.put(uploading.uploadingStreams.first(), uploading.uploadingStreams.second());
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        } else if (event.type() == NetworkEventDispatcher.NetworkEvents.UPLOAD_FINISHED
                || event.type() == NetworkEventDispatcher.NetworkEvents.UPLOAD_STARTED) {
            // Start and finish change the upload state that the dao reports, so a redraw is
            // enough.
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void onError(String message) {
        // showHint posts to the UI thread, so onError may be called from the network service's
        // thread.
        showHint(message);
    }

    private void showHint(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(QikGallery.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Thumbnails arrive as messages whose what is the list position; -1 and -2 only tell that the
     * thumbnail queue went idle or started.
     */
    private final Handler thumbnailHandler = new Handler() {
        // Created on the main thread with the activity, so handleMessage runs there too and may
        // touch the map and the adapter.
        @Override
        public void handleMessage(Message msg) {
            // The negative codes fail the first test, and a message without a Bitmap is ignored as
            // well.
            if (msg.what >= 0 && msg.obj instanceof Bitmap) {
                // Replaces the null that getView put in when it asked for this thumbnail.
                thumbnails.put(msg.what, (Bitmap) msg.obj);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private class VideosAdapter extends BaseAdapter {

        public int getCount() {
            // The count comes from the cursor while the rows come from the dao by the same index,
            // so both must describe the same list.
            return MediaDatasource.getInstance().getCount();
        }

        public Object getItem(int position) {
            return streamDao.getEntryByIndex(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(QikGallery.this).inflate(R.layout.gallery_item, parent, false);
            StreamMetadataImpl meta = streamDao.getEntryByIndex(position);
            if (meta == null) {
                // Without metadata, the view is returned as it was inflated or recycled.
                return view;
            }
            // An empty title falls back to MediaDatasource's name.
            String title = meta.getTitle();
            ((TextView) view.findViewById(R.id.title)).setText(title.length() > 0 ? title : MediaDatasource.getInstance().getName());

            TextView state = (TextView) view.findViewById(R.id.upload_state);
            ProgressBar bar = (ProgressBar) view.findViewById(R.id.upload_progress);
            Integer percent = progress.get(meta.getStreamId());
            // Visibility is set for every row, because recycled views keep the last row's state.
            bar.setVisibility(meta.getUploadState() == UploadState.UPLOADING ? View.VISIBLE : View.GONE);
            if (meta.getUploadState() == UploadState.UPLOADED) {
                state.setText(R.string.fileinfo_stream_uploaded);
            } else if (meta.getUploadState() == UploadState.UPLOADING) {
                state.setText(R.string.gallery_stream_uploading);
                // Before the first uploading event for this stream the bar shows 0.
                bar.setProgress(percent != null ? percent : 0);
            } else {
                state.setText(R.string.gallery_stream_local);
            }

            ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            Bitmap bitmap = thumbnails.get(position);
            if (bitmap != null) {
                thumbnail.setImageBitmap(bitmap);
            } else {
                thumbnail.setImageResource(R.drawable.gallery_thumbnail);
                // Asked for once; a video without a frame to show keeps the placeholder.
                if (!thumbnails.containsKey(position)) {
                    // The null entry goes in first, so later getView calls for this position do
                    // not ask again while the thumbnail is being made.
                    thumbnails.put(position, null);
                    // The position comes back as the message's what, which thumbnailHandler uses
                    // as the map key.
                    streamDao.uploadThumbnail(meta, THUMBNAIL_SIZE, thumbnailHandler, position);
                }
            }
            return view;
        }
    }
}
