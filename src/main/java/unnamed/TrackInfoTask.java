package unnamed;

import android.os.AsyncTask;

/** A track or stream info lookup; the activities keep one and may cancel it. */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
