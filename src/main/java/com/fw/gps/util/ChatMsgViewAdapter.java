/*
 * Backs the voice list with a list of ChatMsgEntity and one MediaPlayer. getView fills a left or
 * right row for each message, and the first call installs an item-click listener on the parent
 * list that plays the tapped message. Only one voice plays at a time: play, removeData and the
 * completion callback all go through stopPlay, which releases the player and clears playing.
 */
package com.fw.gps.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fw.gps.model.ChatMsgEntity;
import com.yw.mk.rsgps.R;

import java.util.List;

/**
 * Rows of the voice list: the device's voices on the left, the user's on the right, each with its
 * date and length. Tapping a row plays its voice; tapping it again, or another row, stops it.
 */
public class ChatMsgViewAdapter extends BaseAdapter {

	private static final int TYPE_DEVICE = 0;
	private static final int TYPE_ME = 1;

	/**
	 * The caller's list is used as it is, not copied, so getData returns the same list the adapter
	 * draws.
	 */
	private List<ChatMsgEntity> data;
	private LayoutInflater mInflater;
	private MediaPlayer mMediaPlayer;
	/**
	 * The voice being played, or null.
	 */
	private ChatMsgEntity playing;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> data) {
		this.data = data;
		this.mInflater = LayoutInflater.from(context);
	}

	public List<ChatMsgEntity> getData() {
		return data;
	}

	public void removeData(int position) {
		// Stops playback first when the removed row is the one playing, so playing never points at
		// a message that is no longer in the list.
		if (data.get(position) == playing) {
			stopPlay();
		}
		data.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// With two view types, the list recycles a right-side row only for another right-side row;
		// getView relies on this when it reuses convertView without checking its layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return data.get(position).isFromMe() ? TYPE_ME : TYPE_DEVICE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = data.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// The layout is chosen only when inflating; a recycled convertView already has the
			// layout for this row's type.
			convertView = mInflater.inflate(entity.isFromMe() ? R.layout.chat_item_right : R.layout.chat_item_left, parent, false);
			holder = new ViewHolder();
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_chat_date);
			holder.tv_length = (TextView) convertView.findViewById(R.id.tv_chat_length);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_date.setText(entity.getDate());
		holder.tv_length.setText(entity.getTime());
		// Taps reach the rows through the list's item click, so the list's long click (delete)
		// keeps working on the whole row.
		if (parent instanceof AdapterView && ((AdapterView<?>) parent).getOnItemClickListener() == null) {
			((AdapterView<?>) parent).setOnItemClickListener(itemClickListener);
		}
		return convertView;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemAtPosition skips the list's header rows.
			Object item = parent.getItemAtPosition(position);
			if (item instanceof ChatMsgEntity) {
				play((ChatMsgEntity) item);
			}
		}
	};

	private void play(ChatMsgEntity entity) {
		// Compared before stopPlay clears playing, so a tap on the row that is playing stops it
		// instead of restarting it.
		boolean again = entity == playing;
		stopPlay();
		if (again) {
			return;
		}
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlay();
				}
			});
			mMediaPlayer.setDataSource(entity.getPath());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			// Set only after start succeeds, so a failure leaves nothing marked as playing.
			playing = entity;
		} catch (Exception e) {
			e.printStackTrace();
			stopPlay();
		}
	}

	public void stopPlay() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		playing = null;
	}

	class ViewHolder {
		TextView tv_date;
		TextView tv_length;
	}
}
