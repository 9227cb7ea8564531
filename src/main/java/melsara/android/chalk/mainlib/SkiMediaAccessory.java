/*
 * Inflates the media panel layout and keeps its image, text and button widgets in public fields
 * for callers to fill in. Three buttons hand their clicks to the map fragment: delete, upload, and
 * show-content, which also passes the current uri and the inflated panel.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class SkiMediaAccessory extends View {

    public Uri uri;
    public View view;
    public ImageView userImageView;
    public TextView serverTextView, contentTextView, userTextView, dateTextView, goodCountTextView;
    public ImageView contentImageView;
    public ImageButton goodImageButton, deleteButton, uploadButton, videoPlayButton;
    public View anchorView;

    public SkiMediaAccessory(Activity activity, SkiMapFragment mapFragment) {
        super(activity);

        // With no parent given, the inflated panel is not attached to any hierarchy, and the
        // layout parameters of its root element are not applied.
        view = activity.getLayoutInflater().inflate(R.layout.ski_media_accessory, null);
        userImageView = view.findViewById(R.id.userImageView);
        serverTextView = view.findViewById(R.id.serverTextView);
        contentImageView = view.findViewById(R.id.contentImageView);
        // The id names an edit text, and the TextView field accepts it because EditText extends
        // TextView.
        contentTextView = view.findViewById(R.id.contentEditText);
        userTextView = view.findViewById(R.id.userTextView);
        dateTextView = view.findViewById(R.id.dateTextView);
        goodImageButton = view.findViewById(R.id.goodImageButton);
        goodCountTextView = view.findViewById(R.id.goodCountTextView);

        uploadButton = view.findViewById(R.id.uploadButton);

        deleteButton = view.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener((View)-> {  mapFragment.mediaDeleteAction(); } );

        uploadButton.setOnClickListener((View)-> {  mapFragment.mediaUploadAction(); } );

        videoPlayButton = view.findViewById(R.id.showContentButton);
        // The lambda reads the uri field when the button is clicked, not when the panel is built,
        // so a uri set later is the one passed.
        videoPlayButton.setOnClickListener((View)-> {  mapFragment.mediaVideoPlayAction(uri, view); } );
    }
}
