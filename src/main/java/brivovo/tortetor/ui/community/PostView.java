/*
 * Shows one community post as a tappable card and keeps its like state in step with the server.
 * setPost fills the labels and starts background downloads for the author avatar and, by post
 * type, a video thumbnail, a photo or a link preview image. Each download callback checks that the
 * card still shows the same post before it touches any view, because setPost can be called again
 * on the same card. Taps go through init's listeners either to likePost or to navigation:
 * fragments are pushed onto the hosting BottomNavigationActivity, or activities are started.
 * updateEngagementStatus builds the summary line from the bound post's liked flag and likeCount,
 * which the like handlers change in place.
 */
package brivovo.tortetor.ui.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.network.ApiClient;
import app.page.edit.LocationDetailFragment;
import brivovo.tortetor.BlurBuilder;
import brivovo.tortetor.R;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.videolibrary.PlaybackActivity;
import model.PostEntry;
import pages.PostDetailFragment;

import org.json.JSONObject;

/**
 * Card for one PostEntry. Each constructor inflates post_view into this frame and wires its tap
 * targets. The content stays empty until setPost is called.
 */
public class PostView extends FrameLayout {
    /**
     * The post that is currently bound, or null until setPost runs; likePost, openPost, openUser
     * and openLocation do nothing while it is null. The like handlers change this object directly,
     * so any other holder of the same PostEntry sees the new flag and count.
     */
    public PostEntry post;

    public PostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a null root the layout is inflated detached and then added as this frame's child.
        // init has to come after addView, because its findViewById lookups search the added
        // children.
        View inflated = inflate(context, R.layout.post_view, null);
        addView(inflated);
        init();
    }

    public PostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View inflated = inflate(context, R.layout.post_view, null);
        addView(inflated);
        init();
    }

    public PostView(Context context) {
        super(context);
        View inflated = inflate(context, R.layout.post_view, null);
        addView(inflated);
        init();
    }

    /**
     * Attaches a click listener to each tappable view of the inflated layout. Several targets
     * share one action: the author name and the avatar both open the profile, the media container
     * and both image layers go through mediaSelected, and the article block, title and publisher
     * all open the link. The listeners read the post field when tapped, so they act on whatever
     * post is bound at that moment.
     */
    public void init() {
        findViewById(R.id.likeButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                likePost();
            }
        });
        findViewById(R.id.postAuthorLabel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openUser();
            }
        });
        findViewById(R.id.profileImageView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openUser();
            }
        });
        findViewById(R.id.postStatusText).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openLocation();
            }
        });
        findViewById(R.id.mediaView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mediaSelected();
            }
        });
        findViewById(R.id.mediaTop).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mediaSelected();
            }
        });
        findViewById(R.id.mediaBottom).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mediaSelected();
            }
        });
        findViewById(R.id.articleInformation).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink();
            }
        });
        findViewById(R.id.articleName).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink();
            }
        });
        findViewById(R.id.articlePublisher).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink();
            }
        });

        // Tapping the message text opens the detail page, the same page a media tap opens for a
        // photo or plain post.
        findViewById(R.id.postText).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openPost();
            }
        });
    }

    /**
     * Toggles the like optimistically: the flag, count, button text and engagement line all change
     * before the request is sent, so the card reacts at once.
     */
    public void likePost() {
        if (post == null) { return; }
        if (post.liked) {
            makeUnliked();
        }
        else {
            makeLiked();
        }
        // The same request goes out whether the tap liked or unliked. On success the local state
        // already matches, so nothing more is done.
        TorteTor.sendPost("/like/post/" + post.postId, null, null, getContext(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(int status, JSONObject json) {
                // Do nothing
            }

            @Override
            public void onError(String error, int status, JSONObject json) {
                // On failure the toggle is applied once more, which returns the flag and count to
                // their values before the tap; for example liked=false with likeCount=4 becomes
                // true/5 on the tap and goes back to false/4 on error.
                if (post.liked) {
                    makeUnliked();
                }
                else {
                    makeLiked();
                }
            }
        });
    }

    /**
     * The flag and likeCount change together, as the server counts a like. The engagement text
     * works out the count from the flag plus that total.
     */
    public void makeLiked() {
        post.liked = true;
        post.likeCount++;
        ((Button)findViewById(R.id.likeButton)).setText(R.string.Liked);
        updateEngagementStatus();
    }

    /**
     * Mirror of makeLiked: it clears the flag, takes one off likeCount and restores the plain Like
     * text.
     */
    public void makeUnliked() {
        post.liked = false;
        post.likeCount--;
        ((Button)findViewById(R.id.likeButton)).setText(R.string.Like);
        updateEngagementStatus();
    }

    /**
     * Opens the full post page by id. The context must be a BottomNavigationActivity or the cast
     * throws; the author's name is handed to pushFragment along with the fragment.
     */
    public void openPost() {
        if (this.post == null) { return; }
        PostDetailFragment postFragment = new PostDetailFragment();
        postFragment.setPostId(post.postId);
        ((BottomNavigationActivity)getContext()).pushFragment(postFragment, true, post.author.name, true);
    }

    /**
     * Starts the player with the post's video endpoint, built from the API base URL, in the "path"
     * extra. The context must be an Activity for the cast to work.
     */
    public void openVideo() {
        Intent intent = new Intent(getContext(), PlaybackActivity.class);
        intent.putExtra("path", TorteTor.API_URL + "/post/" + post.postId + "/video");
        ((Activity)getContext()).startActivityForResult(intent, 7);
    }

    /**
     * Hands the link URL to whatever app handles ACTION_VIEW. Does nothing when the post has no
     * link.
     */
    public void openLink() {
        if (post.linkUrl == null) { return; }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(post.linkUrl));
        ((Activity)getContext()).startActivity(intent);
    }

    /**
     * Sends a media tap by post type: videos open the player, links open the URL, and photos or
     * any other type open the post page.
     */
    public void mediaSelected() {
        if (post.type.equals(PostEntry.TYPE_PHOTO)) {
            openPost();
        }
        else if (post.type.equals(PostEntry.TYPE_VIDEO)) {
            openVideo();
        }
        else if (post.type.equals(PostEntry.TYPE_LINK)){
            openLink();
        }
        else {
            // Its a regular post, open post page
            openPost();
        }
    }

    /**
     * Pushes the author's community page, built from the post's author object, passing the
     * author's name to pushFragment as openPost does.
     */
    public void openUser() {
        if (this.post == null) { return; }
        CommunityFragment communityFragment = new CommunityFragment(post.author);
        ((BottomNavigationActivity)getContext()).pushFragment(communityFragment, true, post.author.name, true);
    }

    /**
     * Only posts with a tagged location lead anywhere. The location page is looked up by id and
     * pushed under the location's name.
     */
    public void openLocation() {
        if (post == null) { return; }
        if (post.taggedLocation == null) { return; }
        LocationDetailFragment locationFragment = new LocationDetailFragment();
        locationFragment.setTargetId(post.taggedLocation.id);
        ((BottomNavigationActivity)getContext()).pushFragment(locationFragment, true, post.taggedLocation.name, true);
    }

    /**
     * Binds a post to this card and starts its image downloads. Inside the download callbacks,
     * post is the post the download was started for; each callback does nothing once the card
     * shows another post.
     */
    public void setPost(PostEntry post) {
        // The field is set first so that the callbacks below, which compare their captured post
        // against this field, treat this post as the current one.
        this.post = post;
        Log.d("PostView", "CHECKING POST VIEW ITEMS...");
        // The views are held in final locals so that the anonymous download callbacks can capture
        // them. Each lookup only logs when its view is missing.
        final ImageView imageViewBottom = findViewById(R.id.mediaBottom);
        if (imageViewBottom == null) {
            Log.d("PostView", "ImageViewBottom IS NULL");
        }
        final ImageView imageViewTop = findViewById(R.id.mediaTop);
        if (imageViewTop == null) {
            Log.d("PostView", "imageViewTop IS NULL");
        }
        final ImageView playButton = findViewById(R.id.playButton);
        if (playButton == null) {
            Log.d("PostView", "playButton IS NULL");
        }
        final View mediaView = findViewById(R.id.mediaView);
        if (mediaView == null) {
            Log.d("PostView", "MediaView IS NULL");
        }
        final View articleInformation = findViewById(R.id.articleInformation);
        if (articleInformation == null) {
            Log.d("PostView", "articleInformation IS NULL");
        }
        final TextView articleTitle = findViewById(R.id.articleName);
        if (articleTitle == null) {
            Log.d("PostView", "articleTitle IS NULL");
        }
        final TextView articlePublisher = findViewById(R.id.articlePublisher);
        if (articlePublisher == null) {
            Log.d("PostView", "articlePublisher IS NULL");
        }
        final View adminMenu = findViewById(R.id.adminMenu);
        if (adminMenu == null) {
            Log.d("PostView", "adminMenu IS NULL");
        }
        final TextView authorLabel = findViewById(R.id.postAuthorLabel);
        if (authorLabel == null) {
            Log.d("PostView", "authorLabel IS NULL");
        }
        final ImageView profilePic = findViewById(R.id.profileImageView);
        if (profilePic == null) {
            Log.d("PostView", "profilePic IS NULL");
        }
        final View locationIcon = findViewById(R.id.postLocationIcon);
        if (locationIcon == null) {
            Log.d("PostView", "postLocationIcon IS NULL");
        }
        final TextView statusLabel = findViewById(R.id.postStatusText);
        if (statusLabel == null) {
            Log.d("PostView", "postStatusLabel IS NULL");
        }
        final TextView postTextView = findViewById(R.id.postText);
        if (postTextView == null) {
            Log.d("PostView", "postTextView IS NULL");
        }
        final View readMore = findViewById(R.id.readMore);
        if (readMore == null) {
            Log.d("PostView", "readMore IS NULL");
        }
        final View badgeView = findViewById(R.id.badgeView);
        if (badgeView == null) {
            Log.d("PostView", "BadgeView IS NULL");
        }

        // The engagement line is recomputed from the new post's flag and counts.
        updateEngagementStatus();
        authorLabel.setText(post.author.name);
        // The badge is shown only for subscribed authors and hidden otherwise, so a card rebound
        // to a new post does not keep the previous author's badge.
        if (post.author.subscribed) {
            badgeView.setVisibility(View.VISIBLE);
        }
        else {
            badgeView.setVisibility(View.GONE);
        }
        // onStart shows the default person image and tags the avatar view with the author id.
        TorteTor.loadImageAsync("/user/" + post.author.id + "/avatar", new TorteTor.BitmapCallback() {
            @Override
            public void onStart() {
                // Comparing the captured post with the field lets callbacks from an earlier
                // setPost call drop out. If the card was rebound to post B while post A's avatar
                // was still loading, A's callbacks see post != this.post and return.
                if (post != PostView.this.post) { return; }
                Log.d("PostView", "Setting default image...");
                // The fallback is the bundled person drawable; the cast requires it to be a
                // BitmapDrawable.
                Bitmap bitmap = ((BitmapDrawable)TorteTor.getInstance().getDrawable(R.drawable.person)).getBitmap();
                if (bitmap == null) {
                    Log.d("PostView", "Failed!");
                    return;
                }
                profilePic.setTag(post.author.id);
                profilePic.setImageBitmap(bitmap);
                profilePic.postInvalidate();
            }

            @Override
            public void onBitmap(Bitmap bitmap) {
                if (post != PostView.this.post) {
                    // Not the current post
                    return;
                }
                Log.d("PostView", "Setting downloaded image...");
                profilePic.setImageBitmap(bitmap);
                profilePic.postInvalidate();
            }

            @Override
            public void onError(int status) {
                if (post != PostView.this.post) {
                    // Not the current post
                    return;
                }
                Log.d("PostView", "Setting error image...");
                // A failed download also falls back to the person image, so the avatar shows the
                // default instead of another post's picture.
                Bitmap bitmap = ((BitmapDrawable)TorteTor.getInstance().getDrawable(R.drawable.person)).getBitmap();
                if (bitmap == null) {
                    Log.d("PostView", "Failed!");
                    return;
                }
                profilePic.setImageBitmap(bitmap);
                profilePic.postInvalidate();
            }
        });

        // The location icon is hidden first and shown only when a tagged location supplies the
        // status text. Otherwise the status text is chosen in this order: video, then photo, then
        // any post with a link URL, then a plain post. For example, a photo post with a tagged
        // location shows the location name, not the photo wording.
        locationIcon.setVisibility(View.GONE);
        if (post.taggedLocation != null) {
            statusLabel.setText(post.taggedLocation.name);
            locationIcon.setVisibility(View.VISIBLE);
        }
        else {
            if (post.type != null && post.type.equals("video")) {
                statusLabel.setText(R.string.Sharedavideo);
            }
            else if (post.type != null && post.type.equals("photo")) {
                statusLabel.setText(R.string.Sharedaphoto);
            }
            else if (post.linkUrl != null) {
                statusLabel.setText(R.string.Sharedalink);
            }
            else {
                statusLabel.setText(R.string.Sharedapost);
            }
        }
        postTextView.setText(post.message);
        // The line count is only known after layout, so the check runs as a posted task once the
        // new text has been measured; six or more lines reveal the read-more view.
        postTextView.post(new Runnable() {
            @Override
            public void run() {
                if (postTextView.getLineCount() >= 6) {
                    readMore.setVisibility(View.VISIBLE);
                }
            }
        });

        // Each media type starts its own download. Its onStart sets which parts of the media area
        // are visible, so a rebound card is laid out for the new type before the image arrives.
        // Like the avatar callbacks, each one returns early once the card shows another post.
        if (post.type.equals("video")) {
            TorteTor.loadImageAsync("/post/" + post.postId + "/photo", new TorteTor.BitmapCallback() {
                @Override
                public void onStart() {
                    if (post != PostView.this.post) { return; }
                    articleInformation.setVisibility(View.GONE);
                    mediaView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    imageViewTop.setVisibility(View.GONE);
                    // A placeholder fills the bottom layer until the thumbnail arrives, and the
                    // play button is shown over the media.
                    imageViewBottom.setImageDrawable(TorteTor.getInstance().getDrawable(R.drawable.image_placeholder));
                    // The bottom image is tagged with its post id.
                    imageViewBottom.setTag(post.postId);
                }

                @Override
                public void onBitmap(Bitmap bitmap) {
                    if (post != PostView.this.post) {
                        // Not the current post
                        return;
                    }
                    // Portrait images (width less than height, e.g. 600x800) are shown sharp in
                    // the top layer over a blurred copy that fills the bottom layer. Landscape or
                    // square images, e.g. 800x600 or 700x700, go straight into the bottom layer
                    // and the top layer is hidden.
                    if (bitmap.getWidth() < bitmap.getHeight()) {
                        imageViewTop.setImageBitmap(bitmap);
                        imageViewTop.setVisibility(View.VISIBLE);
                        Bitmap blurredBitmap = BlurBuilder.blur(getContext(), bitmap);
                        imageViewBottom.setImageBitmap(blurredBitmap);
                        Log.d("PostView", "Text: " + post.message);
                        Log.d("PostView", "Blurred pic width: " + blurredBitmap.getWidth());
                        Log.d("PostView", "Blurred pic height: " + blurredBitmap.getHeight());
                        Log.d("PostView", "ImageView width: " + imageViewBottom.getWidth());
                        Log.d("PostView", "ImageView height: " + imageViewBottom.getHeight());
                        Log.d("PostView", "MediaView width: " + mediaView.getWidth());
                        Log.d("PostView", "MediaView height: " + mediaView.getHeight());

                    }
                    else {
                        imageViewTop.setVisibility(View.GONE);
                        imageViewBottom.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onError(int status) {
                    if (post != PostView.this.post) {
                        // Not the current post
                        return;
                    }
                    // On failure the top layer is hidden, so only the placeholder is visible.
                    imageViewTop.setVisibility(View.GONE);
                    imageViewBottom.setImageDrawable(TorteTor.getInstance().getDrawable(R.drawable.image_placeholder));
                }
            });
        }
        else if (post.type.equals("photo")) {
            // Photos use the same endpoint and the same two-layer display as video thumbnails, but
            // the play button is hidden.
            TorteTor.loadImageAsync("/post/" + post.postId + "/photo", new TorteTor.BitmapCallback() {
                @Override
                public void onStart() {
                    if (post != PostView.this.post) { return; }
                    imageViewBottom.setImageDrawable(TorteTor.getInstance().getDrawable(R.drawable.image_placeholder));
                    articleInformation.setVisibility(View.GONE);
                    mediaView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    imageViewTop.setVisibility(View.GONE);
                    imageViewBottom.setTag(post.postId);
                }

                @Override
                public void onBitmap(Bitmap bitmap) {
                    if (post != PostView.this.post) {
                        // Not the current post
                        return;
                    }
                    if (bitmap.getWidth() < bitmap.getHeight()) {
                        imageViewTop.setImageBitmap(bitmap);
                        imageViewTop.setVisibility(View.VISIBLE);
                        Bitmap blurredBitmap = BlurBuilder.blur(getContext(), bitmap);
                        imageViewBottom.setImageBitmap(blurredBitmap);
                        Log.d("PostView", "Text: " + post.message);
                        Log.d("PostView", "Blurred pic width: " + blurredBitmap.getWidth());
                        Log.d("PostView", "Blurred pic height: " + blurredBitmap.getHeight());
                        Log.d("PostView", "ImageView width: " + imageViewBottom.getWidth());
                        Log.d("PostView", "ImageView height: " + imageViewBottom.getHeight());
                        Log.d("PostView", "MediaView width: " + mediaView.getWidth());
                        Log.d("PostView", "MediaView height: " + mediaView.getHeight());

                    }
                    else {
                        imageViewTop.setVisibility(View.GONE);
                        imageViewBottom.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onError(int status) {
                    if (post != PostView.this.post) {
                        // Not the current post
                        return;
                    }
                    imageViewTop.setVisibility(View.GONE);
                    imageViewBottom.setImageDrawable(TorteTor.getInstance().getDrawable(R.drawable.image_placeholder));
                }
            });
        }
        else if (post.type.equals("link")){
            // Link posts load their preview from the link's own image URL rather than a post
            // endpoint, and they show the article block with the link's title and domain.
            TorteTor.loadImageAsync(post.linkImageUrl, new TorteTor.BitmapCallback() {
                @Override
                public void onStart() {
                    if (post != PostView.this.post) { return; }
                    imageViewBottom.setImageDrawable(TorteTor.getInstance().getDrawable(R.drawable.image_placeholder));
                    articleInformation.setVisibility(View.VISIBLE);
                    mediaView.setVisibility(View.VISIBLE);
                    articleInformation.setVisibility(View.VISIBLE);
                    articleTitle.setText(post.linkTitle);
                    articlePublisher.setText(post.linkDomain);
                    playButton.setVisibility(View.GONE);
                    imageViewTop.setVisibility(View.GONE);
                    imageViewBottom.setTag(post.postId);
                }

                @Override
                public void onBitmap(Bitmap bitmap) {
                    if (post != PostView.this.post) {
                        // Not the current post
                        return;
                    }
                    if (bitmap.getWidth() < bitmap.getHeight()) {
                        imageViewTop.setImageBitmap(bitmap);
                        imageViewTop.setVisibility(View.VISIBLE);
                        Bitmap blurredBitmap = BlurBuilder.blur(getContext(), bitmap);
                        imageViewBottom.setImageBitmap(blurredBitmap);
                        Log.d("PostView", "Text: " + post.message);
                        Log.d("PostView", "Blurred pic width: " + blurredBitmap.getWidth());
                        Log.d("PostView", "Blurred pic height: " + blurredBitmap.getHeight());
                        Log.d("PostView", "ImageView width: " + imageViewBottom.getWidth());
                        Log.d("PostView", "ImageView height: " + imageViewBottom.getHeight());
                        Log.d("PostView", "MediaView width: " + mediaView.getWidth());
                        Log.d("PostView", "MediaView height: " + mediaView.getHeight());

                    }
                    else {
                        imageViewBottom.setImageBitmap(bitmap);
                        imageViewTop.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(int status) {
                    if (post != PostView.this.post) {
                        // Not the current post
                        return;
                    }
                    imageViewBottom.setImageDrawable(TorteTor.getInstance().getDrawable(R.drawable.image_placeholder));
                    imageViewTop.setVisibility(View.GONE);
                }
            });

        }
        else {
            // Probably a text only post, hide any image stuff
            findViewById(R.id.articleInformation).setVisibility(View.GONE);
            // Text-only posts hide the media container as well as the article block and play
            // button, so no media from a previously bound post stays visible.
            findViewById(R.id.mediaView).setVisibility(View.GONE);
            findViewById(R.id.playButton).setVisibility(View.GONE);
        }

        // The moderation menu appears only when the post needs review and the current user has
        // high privilege. Otherwise it is hidden, which also clears it on a rebound card.
        if (post.needsReview && TorteTor.hasHighPrivilege()) {
            adminMenu.setVisibility(View.VISIBLE);
        }
        else {
            adminMenu.setVisibility(View.GONE);
        }

        // Schedules a redraw of the whole card; postInvalidate can be called from any thread.
        postInvalidate();
    }

    /**
     * Builds the engagement line from liked and likeCount by picking a localized string key and a
     * number. Not liked: a count of 0 or below gives the first-to-like key with no number, 1 gives
     * the one-person key, and 5 gives the many-people key with 5. Liked: 1 or 0 gives the you-like
     * key, 2 gives the you-and-one-other key, and 4 gives the you-and-others key with 3.
     */
    public void updateEngagementStatus() {
        if (post == null) { return; }
        int numberToReplace = 0;
        String baseString = "";
        if (!post.liked) {
            if (post.likeCount <= 0) {
                baseString = "BeTheFirstToLikeThis";
            }
            else if (post.likeCount <= 1) {
                if (post.likeCount == 1) {
                    numberToReplace = 1;
                    baseString = "1PersonLikesThis";
                }
            }
            else if (post.likeCount > 1) {
                baseString = "1PeopleLikeThis";
                numberToReplace = post.likeCount;
            }
            else {
                if (post.commentCount == 1) {
                    baseString = "1PersonCommented";
                    numberToReplace = 1;
                }
                else {
                    baseString = "1PeopleCommented";
                    numberToReplace = post.commentCount;
                }
            }
        }
        else {
            // Liked the post ourself
            if (!post.liked) {
                baseString = "BeTheFirstToLikeThis";
            }
            else {
                if (post.likeCount > 0) {
                    if (post.likeCount > 1) {
                        if (post.likeCount > 2) {
                            // One is subtracted because the user's own like is named separately:
                            // likeCount 4 reads as the user plus 3 others.
                            numberToReplace = post.likeCount - 1;
                            baseString = "YouAnd1PeopleLikeThis";
                        }
                        else {
                            numberToReplace = 1;
                            baseString = "YouAnd1OtherLikeThis";
                        }
                    }
                    else {
                        baseString = "YouLikeThis";
                        numberToReplace = 1;
                    }
                }
                else {
                    baseString = "YouLikeThis";
                }
            }
        }
        // replace swaps every occurrence of the character "1" in the localized text for the chosen
        // number; that is how the count is put into the string.
        String text = TorteTor.getLocalizedString(getContext(), baseString);
        text = text.replace("1", "" + numberToReplace);
        TextView engagementLabel = findViewById(R.id.engagementStatus);
        engagementLabel.setText(text);
    }
}
