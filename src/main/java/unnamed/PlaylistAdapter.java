/*
 * Binds each playlist position to a row with the item's title, or its URI when the title is null
 * or empty, plus a description that is hidden when empty. The adapter holds the caller's Playlist
 * and reads the current index and player state from it at bind time. A change to that object shows
 * only after setPlaylist or another notify call. Row taps and context-menu creation are forwarded
 * with the row's adapter position.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.CaldeTec.Hits.AudioItem;
import com.CaldeTec.Hits.AudioService;
import com.CaldeTec.Hits.Playlist;
import com.CaldeTec.Hits.R;

/**
 * Rows of a playlist: title and description of each item. The current row is activated and
 * shows the player state as an icon. Taps and context menus go to the activity.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface TrackClickListener { void onTrackClick(int position); }
	public interface ContextMenuListener { void onCreateTrackContextMenu(ContextMenu menu, int position); }

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private final TextView title;
		private final TextView description;

		public ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener trackClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * May be null; the list is then empty, because getItemCount returns 0.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context c, TrackClickListener l, ContextMenuListener m, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(c);
		this.trackClickListener = l;
		this.contextMenuListener = m;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/**
	 * Null without a playlist. Binding never reaches this case, because the count is then 0.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist p) {
		playlist = p;
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are attached once per holder and read getAdapterPosition when the event fires,
		// so a recycled row reports its current position. That position can be NO_POSITION (-1)
		// while the row is being removed.
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackClickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		String title = item.title == null || item.title.isEmpty() ? item.uri : item.title;
		holder.title.setText(title);
		boolean hasDescription = item.description != null && !item.description.isEmpty();
		holder.description.setText(hasDescription ? item.description : "");
		// GONE rather than INVISIBLE lets the row shrink when there is no description.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

		// Only the current row is activated and gets an icon. Every other row has its drawable
		// reset to 0, which is needed because holders are reused across positions.
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		holder.title.setCompoundDrawablesWithIntrinsicBounds(current ? stateIcon(playlist.playerState) : 0, 0, 0, 0);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	/**
	 * Playing, Paused and Preparing map to platform icons. Any other state, null included, gives
	 * 0, which means no drawable.
	 */
	private static int stateIcon(AudioService.State state) {
		if (state == AudioService.State.Playing) {
			return android.R.drawable.ic_media_play;
		} else if (state == AudioService.State.Paused) {
			return android.R.drawable.ic_media_pause;
		} else if (state == AudioService.State.Preparing) {
			return android.R.drawable.ic_popup_sync;
		}
		return 0;
	}
}
