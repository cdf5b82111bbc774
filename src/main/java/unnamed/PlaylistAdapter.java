package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

import com.CaldeTec.Hits.AudioItem;
import com.CaldeTec.Hits.Playlist;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface TrackClickListener { void onTrackClick(int position); }
	public interface ContextMenuListener { void onCreateTrackContextMenu(ContextMenu menu, int position); }

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View itemView) { super(itemView); }
	}

	public PlaylistAdapter(Context c, TrackClickListener l, ContextMenuListener m, Playlist playlist, int rowLayoutResId) { }
	public AudioItem getItem(int position) { throw new UnsupportedOperationException("TODO"); }
	public void setPlaylist(Playlist p) { throw new UnsupportedOperationException("TODO"); }
	@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { throw new UnsupportedOperationException("TODO"); }
	@Override public void onBindViewHolder(ViewHolder holder, int position) { throw new UnsupportedOperationException("TODO"); }
	@Override public int getItemCount() { throw new UnsupportedOperationException("TODO"); }
}
