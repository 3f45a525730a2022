package brivovo.tortetor.ui.community;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import brivovo.tortetor.BottomNavigationActivity;
import brivovo.tortetor.GTUser;
import brivovo.tortetor.TorteTor;
import brivovo.tortetor.HTTPRequest;
import brivovo.tortetor.R;

import org.json.JSONObject;

/**
 * Card for one GTUser, showing name, follower and post counts, a badge and a follow button. It
 * stays empty until setUser is called.
 */
public class UserView extends FrameLayout {
    public GTUser user;

    public UserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View inflated = inflate(context, R.layout.user_view, null);
        addView(inflated);
        init();
    }

    public UserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View inflated = inflate(context, R.layout.user_view, null);
        addView(inflated);
        init();
    }

    public UserView(Context context) {
        super(context);
        View inflated = inflate(context, R.layout.user_view, null);
        addView(inflated);
        init();
    }

    public void init() {
        ((Button)findViewById(R.id.followButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                followButtonTapped();
            }
        });
        // This returns at once because user is still null. The button label is only set from
        // setUser onwards.
        updateFollowButton();
    }

    /**
     * Without a session the login screen opens and nothing changes. Otherwise following is
     * optimistic: the count and flag change first and are undone if the request fails.
     */
    public void followButtonTapped() {
        if (!TorteTor.hasSession()) {
            ((BottomNavigationActivity)getContext()).showLogin();
            return;
        }
        if (!user.followed) {
            user.totalFollowers += 1;
            user.followed = true;
            updateFollowButton();

            TorteTor.post("/follow/user/" + user.userId, null, null, new HTTPRequest.CustomCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // The cached /user/ entry is dropped on both success and failure, so the next
                    // fetch comes from the server.
                    TorteTor.get().cache.delete("/user/" + user.userId);
                }

                @Override
                public void onError(String error, int status, JSONObject json) {
                    // Undoes the +1 and the flag set before the request.
                    user.totalFollowers = user.totalFollowers - 1;
                    user.followed = false;
                    updateFollowButton();

                    TorteTor.get().cache.delete("/user/" + user.userId);
                }
            });
        }
        else {
            user.totalFollowers -= 1;
            user.followed = false;
            updateFollowButton();

            TorteTor.delete("/follow/user/" + user.userId, null, new HTTPRequest.CustomCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    TorteTor.get().cache.delete("/user/" + user.userId);
                }

                @Override
                public void onError(String error, int status, JSONObject json) {
                    // Undoes the -1 and the cleared flag set before the request.
                    user.totalFollowers = user.totalFollowers + 1;
                    user.followed = true;
                    updateFollowButton();

                    TorteTor.get().cache.delete("/user/" + user.userId);
                }
            });
        }
    }

    public void setUser(GTUser user) {
        this.user = user;
        ((TextView)findViewById(R.id.displayNameLabel)).setText(user.displayName);
        ((TextView)findViewById(R.id.numberFollowersLabel)).setText(user.totalFollowers + "");
        ((TextView)findViewById(R.id.numberPostsLabel)).setText(user.totalPosts + "");
        final ImageView avatar = findViewById(R.id.profileImageView);
        final ImageView badgeView = findViewById(R.id.badgeView);
        if (user.subscribed) {
            badgeView.setVisibility(View.VISIBLE);
        }
        else {
            badgeView.setVisibility(View.GONE);
        }
        // No placeholder is set and the response is not checked against the current user. The
        // avatar keeps its previous bitmap until a download succeeds.
        TorteTor.downloadFromTorteTor("/user/" + user.userId + "/avatar", new TorteTor.ImageDownloadCallback() {
            @Override
            public void prepare() {

            }

            @Override
            public void onSuccess(Bitmap bitmap) {
                avatar.setImageBitmap(bitmap);
            }

            @Override
            public void onError() {

            }
        });
        updateFollowButton();
    }

    /**
     * Follows the flag for both label and icon, then refreshes the follower count.
     */
    private void updateFollowButton() {
        if (user == null) { return; }
        if (user.followed) {
            ((Button)findViewById(R.id.followButton)).setText(R.string.Followed);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.check);
            // setCompoundDrawables draws using the drawable's own bounds. Without this 50x50 pixel
            // bound the icon has zero size and does not show.
            drawable.setBounds( 0, 0, 50, 50 );
            ((Button)findViewById(R.id.followButton)).setCompoundDrawables(drawable, null, null, null);
            ((Button)findViewById(R.id.followButton)).postInvalidate();
        }
        else {
            ((Button)findViewById(R.id.followButton)).setText(R.string.Follow);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.person_add);
            drawable.setBounds( 0, 0, 50, 50 );
            ((Button)findViewById(R.id.followButton)).setCompoundDrawables(drawable, null, null, null);
            ((Button)findViewById(R.id.followButton)).postInvalidate();
        }
        ((TextView)findViewById(R.id.numberFollowersLabel)).setText(user.totalFollowers + "");
        ((TextView)findViewById(R.id.numberFollowersLabel)).postInvalidate();
    }
}
