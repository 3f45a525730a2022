/*
 * Shows one user profile as a card with name, follower and post counts, a badge and a follow
 * toggle. setUser fills the labels and fetches the avatar. followButtonTapped sends logged-out
 * users to login. Otherwise it flips following and the follower count at once, sends a follow or
 * unfollow request, and reverts the change on error. updateFollowButton redraws the button and the
 * follower count from the shared user object after every change.
 */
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

import app.network.ApiClient;
import app.page.edit.FeaturePage;
import brivovo.tortetor.R;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

/**
 * Card for one user (a profile FeaturePage), showing name, follower and post counts, a badge and a follow button. It
 * stays empty until setUser is called.
 */
public class UserView extends FrameLayout {
    /**
     * The user shown, or null until setUser runs. Follow taps change its following flag and
     * follower count in place.
     */
    public FeaturePage user;

    public UserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated detached and added as this frame's child before init, whose lookups search that
        // child.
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

    /**
     * Wires the follow button. The updateFollowButton call returns at once here, because no user
     * is set yet.
     */
    public void init() {
        findViewById(R.id.followButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                followButtonTapped();
            }
        });
        updateFollowButton();
    }

    /**
     * Needs setUser to have run, since user is read for every logged-in tap.
     */
    public void followButtonTapped() {
        if (!TorteTor.isLoggedIn()) {
            ((BottomNavigationActivity)getContext()).openLogin();
            return;
        }
        // Not yet following: the count goes up and following is set before the POST, so the card
        // reacts immediately; e.g. 10 followers become 11 and the button reads Followed.
        if (!user.following) {
            user.followers += 1;
            user.following = true;
            updateFollowButton();

            TorteTor.sendPost("/follow/user/" + user.id, null, null, getContext(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(int status, JSONObject json) {
                    // Both outcomes remove the "/user/<id>" entry from the media cache, so a later
                    // load of that key does not reuse the cached entry.
                    TorteTor.getInstance().mediaCache.removeBitmap("/user/" + user.id);
                }

                @Override
                public void onError(String error, int status, JSONObject json) {
                    // Failure undoes the optimistic change: 11 goes back to 10 and following is
                    // cleared.
                    user.followers = user.followers - 1;
                    user.following = false;
                    updateFollowButton();

                    TorteTor.getInstance().mediaCache.removeBitmap("/user/" + user.id);
                }
            });
        }
        else {
            // Unfollow is the mirror case: one follower fewer at once, then a DELETE, with both
            // restored on error.
            user.followers -= 1;
            user.following = false;
            updateFollowButton();

            TorteTor.sendDelete("/follow/user/" + user.id, null, getContext(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(int status, JSONObject json) {
                    TorteTor.getInstance().mediaCache.removeBitmap("/user/" + user.id);
                }

                @Override
                public void onError(String error, int status, JSONObject json) {
                    user.followers = user.followers + 1;
                    user.following = true;
                    updateFollowButton();

                    TorteTor.getInstance().mediaCache.removeBitmap("/user/" + user.id);
                }
            });
        }
    }

    /**
     * Fills the name, follower and post counts, toggles the badge, requests the avatar and syncs
     * the follow button. The avatar callback ignores start and error, so the view keeps its
     * current image until a bitmap arrives.
     */
    public void setUser(FeaturePage user) {
        this.user = user;
        ((TextView)findViewById(R.id.displayNameLabel)).setText(user.name);
        ((TextView)findViewById(R.id.numberFollowersLabel)).setText(user.followers + "");
        ((TextView)findViewById(R.id.numberPostsLabel)).setText(user.posts + "");
        final ImageView avatar = findViewById(R.id.profileImageView);
        final ImageView badgeView = findViewById(R.id.badgeView);
        if (user.subscribed) {
            badgeView.setVisibility(View.VISIBLE);
        }
        else {
            badgeView.setVisibility(View.GONE);
        }
        TorteTor.loadImageAsync("/user/" + user.id + "/avatar", new TorteTor.BitmapCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onBitmap(Bitmap bitmap) {
                avatar.setImageBitmap(bitmap);
            }

            @Override
            public void onError(int status) {

            }
        });
        updateFollowButton();
    }

    private void updateFollowButton() {
        if (user == null) { return; }
        if (user.following) {
            ((Button)findViewById(R.id.followButton)).setText(R.string.Followed);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.check);
            // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to
            // 50 by 50 pixels first; with empty bounds the icon would not be drawn.
            drawable.setBounds( 0, 0, 50, 50 );
            ((Button)findViewById(R.id.followButton)).setCompoundDrawables(drawable, null, null, null);
            findViewById(R.id.followButton).postInvalidate();
        }
        else {
            ((Button)findViewById(R.id.followButton)).setText(R.string.Follow);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.person_add);
            drawable.setBounds( 0, 0, 50, 50 );
            ((Button)findViewById(R.id.followButton)).setCompoundDrawables(drawable, null, null, null);
            findViewById(R.id.followButton).postInvalidate();
        }
        ((TextView)findViewById(R.id.numberFollowersLabel)).setText(user.followers + "");
        findViewById(R.id.numberFollowersLabel).postInvalidate();
    }
}
