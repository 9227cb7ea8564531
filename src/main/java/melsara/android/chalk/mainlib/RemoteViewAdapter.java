/*
 * Backs a grid of remote video feeds, one RemoteView per peer stream. add wraps a MediaStream with
 * its peer id and display name. getView inflates each item's cell once and binds the stream's
 * video to the cell's canvas. On later calls it returns that same view, resized to the current
 * frame size. The remove methods find an item by peer id or by stream identity, detach its
 * renderer, close its stream and take it out of the list.
 */
package melsara.android.chalk.mainlib;

import android.content.Context;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.skyway.Peer.Browser.Canvas;
import io.skyway.Peer.Browser.MediaStream;

class RemoteViewAdapter extends ArrayAdapter<RemoteViewAdapter.RemoteView>
{
    private static final String TAG = "RemoteViewAdapter";
    private final LayoutInflater inflater;
    /**
     * Width and height applied to every cell; getView reads it, so setFrameSize must run before
     * the first item is shown.
     */
    private Size frameSize;

    RemoteViewAdapter(Context context)
    {
        super(context, 0);

        inflater = LayoutInflater.from(context);
    }

    // Return View (required override)
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Log.d(TAG, "getView(" + position + ")");

        View ret = null;

        // Views are cached per item rather than taken from convertView, so the canvas the stream
        // renders to is reused and not rebuilt.
        RemoteView item = getItem(position);

        if(item != null)
        {
            // View
            if (item.viewHolder == null)
            {
                ret = inflater.inflate(R.layout.mesh_remote_grid, parent, false);

                item.viewHolder = ret;

                // Set layout params
                ret.setLayoutParams(new AbsListView.LayoutParams(frameSize.getWidth(), frameSize.getHeight()));

                TextView nameView = ret
                        .findViewById(R.id.nameTextView);
                if (nameView != null) {
                    nameView.setText(item.name);
                }

                item.canvas = ret.findViewById(R.id.canvas);

                // Binds the stream to this canvas with index 0, the same index removeRenderer
                // passes when detaching.
                item.stream.addVideoRenderer(item.canvas, 0);
            }
            else
            {
                ret = item.viewHolder;
                // Adjust layout params
                ViewGroup.LayoutParams lparams = ret.getLayoutParams();
                // Resizes the cached view in place to the latest frame size, then asks the canvas
                // to lay out again.
                lparams.width = frameSize.getWidth();
                lparams.height = frameSize.getHeight();

                item.canvas.requestLayout();
            }
        }
        else
        {
            // If the WebRTCview exists in convertView the old one can be reused
            if(convertView != null)
            {
                // A null item only gets a placeholder: the recycled view or a fresh inflation with
                // no stream bound.
                ret = convertView;
            }
            else
            {
                ret = inflater.inflate(R.layout.mesh_remote_grid, parent, false);
            }
        }

        return ret;
    }

    public void setFrameSize(Size frame_size) {
        frameSize = frame_size;
    }

    // Adds a new remote stream
    public void add(MediaStream stream, String name) {
        // Add the stream to the list
        final RemoteView remoteView = new RemoteView();
        remoteView.name = name;
        // Taken from the stream so that remove(String) can match on it later.
        remoteView.peerId = stream.getPeerId();
        remoteView.stream = stream;
        add(remoteView);
    }

    // Removes a remote stream by peerId
    public void remove(String peerId) {
        {
            RemoteView foundItem = null;

            final int count = getCount();
            for (int i = 0; i < count; ++i) {
                final RemoteView item = getItem(i);
                // Stops at the first match; if several items share a peer id only the earliest is
                // removed.
                if (item != null && item.peerId.equals(peerId)) {
                    foundItem = item;
                    break;
                }
            }

            if (foundItem != null) {
                // Detaches and closes before removal, since an item out of the list is no longer
                // reached by removeAllRenderers.
                removeRenderer(foundItem);

                remove(foundItem);
            }
        }
    }

    // Removes a remote stream
    public void remove(MediaStream stream) {
        {
            RemoteView foundItem = null;

            final int count = getCount();
            for(int i = 0; i < count; ++i)
            {
                final RemoteView item = getItem(i);
                // Matches by reference, not equals, so only the exact stream object passed to add
                // is found.
                if(item != null && item.stream == stream)
                {
                    foundItem = item;
                    break;
                }
            }

            if(foundItem != null)
            {
                // Remove the renderers
                removeRenderer(foundItem);

                remove(foundItem);
            }
        }
    }

    // Removes all remote views
    public void removeAll() {
        {
            final int count = getCount();
            for(int i = 0; i < count; ++i)
            {
                final RemoteView item = getItem(i);
            }
        }

        removeAllRenderers();
    }

    // Removes the renderer for item
    private void removeRenderer(RemoteView item) {
        if(item == null)
        {
            return;
        }

        // Remove the renderer and close the stream
        if(item.canvas != null)
        {
            // Only detached when a canvas was bound, that is once getView built this item's cell;
            // the stream is closed in either case.
            item.stream.removeVideoRenderer(item.canvas, 0);
            item.canvas = null;
        }

        // Clearing viewHolder next means a later getView for this item would inflate and bind a
        // new cell.
        item.stream.close();

        // Remove view
        item.viewHolder = null;
    }

    // Removes all renderers and clears the list
    void removeAllRenderers() {
        // Remove each renderer
        final int count = getCount();
        for(int i = 0; i < count; ++i)
        {
            // Every item's renderer is detached and its stream closed before clear() empties the
            // list.
            removeRenderer(getItem(i));
        }

        clear();
    }

    /**
     * Per-peer record; viewHolder and canvas stay null until getView first builds the cell, and
     * removeRenderer resets them.
     */
    class RemoteView {
        String peerId;
        // The member's name shown on its tile.
        String name;
        MediaStream stream;
        View viewHolder;
        Canvas canvas;
    }
}
