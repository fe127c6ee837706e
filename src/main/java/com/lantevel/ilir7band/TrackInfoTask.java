package com.lantevel.ilir7band;

import android.os.AsyncTask;

/**
 * A background task that fetches what the track info dialog shows about a track: the tags of an
 * asset or remote file (AssetInfoTask, RemoteInfoTask) or the status of a live stream
 * (MetadataFetchTask). Screens keep the running one so they can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
