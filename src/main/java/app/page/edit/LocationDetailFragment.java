package app.page.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.tortetor.R;
import com.tortetor.community.ErrorView;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.network.ApiClient;

/**
 * The screen of one page (a place or a profile). It shows the page's fields; each field opens an
 * edit screen (another LocationDetailFragment sharing this one's editor) whose answer is handled
 * by the field's *UpdateCallback. The page screen itself sends the banner, delete/restore, ready
 * and follow requests; "contribution" is a free text sent through a ContributionFlow.
 */
public class LocationDetailFragment extends Fragment {
    /** Field keys as the server names them; the labels are their localized keys. */
    static final String[] FIELDS = {"name", "subtitle", "description", "address", "city", "zip_code", "phone", "fax", "email", "website"};
    static final String[] LABELS = {"Title", "Subtitle", "Description", "Address", "City", "ZipCode", "Phone", "Fax", "Email", "Website"};

    /** The page being shown and edited, shared with the edit screens opened from here. */
    PageEditor editor = new PageEditor();
    /** Set on an edit screen: the field it edits, or "contribution". */
    String editField;
    String initialValue;
    View rootView;

    final ActivityResultLauncher<String> bannerPicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::uploadBanner);

    class PageEditor {
        String targetId;
        FeaturePage page;

        void reload() {
            TorteTor.getRequest("/page/" + targetId, null, false, getContext(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(int status, JSONObject json) {
                    page = new FeaturePage(json);
                    page.save();
                    refreshView();
                }

                @Override
                public void onError(String error, int status, JSONObject json) {
                    showError(error);
                }
            });
        }

        /** Shows the page on the page screen, when that screen has a view. */
        void refreshView() {
            if (rootView == null || page == null) return;
            rootView.findViewById(R.id.pageError).setVisibility(View.GONE);
            LinearLayout fields = rootView.findViewById(R.id.pageFields);
            fields.removeAllViews();
            for (int i = 0; i < FIELDS.length; i++) {
                String field = FIELDS[i];
                TextView row = new TextView(getContext());
                String value = valueOf(field);
                row.setText(TorteTor.getLocalizedString(getContext(), LABELS[i]) + ": " + (value == null ? "" : value));
                row.setPadding(16, 16, 16, 16);
                String label = LABELS[i];
                row.setOnClickListener(v -> openEditor(field, label, value));
                fields.addView(row);
            }
            ((Button) rootView.findViewById(R.id.pageFollowButton)).setText(TorteTor.getLocalizedString(getContext(), page.following ? "Followed" : "Follow"));
            ((Button) rootView.findViewById(R.id.pageDeleteButton)).setText(TorteTor.getLocalizedString(getContext(), page.deleted ? "Restore" : "Delete"));
            rootView.findViewById(R.id.pageReadyButton).setVisibility(page.markedReady ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.pageRemoveBannerButton).setVisibility(page.hasBanner || page.bannerShown ? View.VISIBLE : View.GONE);
            ImageView banner = rootView.findViewById(R.id.pageBanner);
            banner.setVisibility(View.GONE);
            if (page.hasBanner || page.bannerShown) {
                TorteTor.loadImageAsync("/page/" + page.id + "/banner", new TorteTor.BitmapCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onError(int status) {
                    }

                    @Override
                    public void onBitmap(Bitmap bmp) {
                        banner.setImageBitmap(bmp);
                        banner.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    public void setTargetId(String id) {
        editor.targetId = id;
    }

    public Context getHostContext() {
        return getActivity();
    }

    public void reload() {
        if (editField == null) editor.reload();
    }

    public void goBack() {
        ((BottomNavigationActivity) getActivity()).popFragment();
    }

    String valueOf(String field) {
        FeaturePage page = editor.page;
        switch (field) {
            case "name": return page.name;
            case "subtitle": return page.subtitle;
            case "description": return page.description;
            case "address": return page.address;
            case "city": return page.city;
            case "zip_code": return page.zipCode;
            case "phone": return page.phone;
            case "fax": return page.fax;
            case "email": return page.email;
            default: return page.website;
        }
    }

    ApiClient.ResponseCallback callbackFor(String field, String value) {
        switch (field) {
            case "name": return new TitleUpdateCallback(this, value);
            case "subtitle": return new SubtitleUpdateCallback(this, value);
            case "description": return new DescriptionUpdateCallback(this, value);
            case "address": return new AddressUpdateCallback(this, value);
            case "city": return new CityUpdateCallback(this, value);
            case "zip_code": return new ZipCodeUpdateCallback(this, value);
            case "phone": return new PhoneUpdateCallback(this, value);
            case "fax": return new FaxUpdateCallback(this, value);
            case "email": return new EmailUpdateCallback(this, value);
            default: return new WebsiteUpdateCallback(this, value);
        }
    }

    void openEditor(String field, String label, String value) {
        LocationDetailFragment screen = new LocationDetailFragment();
        screen.editor = editor;
        screen.editField = field;
        screen.initialValue = value;
        ((BottomNavigationActivity) getActivity()).pushFragment(screen, true, TorteTor.getLocalizedString(getContext(), label), true);
    }

    /** The edit screen's save: a field goes to the page, a contribution through its flow. */
    void save(String value) {
        JSONObject params = new JSONObject();
        try {
            params.put(editField.equals("contribution") ? "text" : editField, value);
        } catch (Exception ignored) {
        }
        if (editField.equals("contribution"))
            TorteTor.sendPost("/page/" + editor.page.id + "/contributions", params, null, getContext(), new ContributionCallback(new ContributionFlow(this)));
        else
            TorteTor.sendPatch("/page/" + editor.page.id, params, null, getContext(), callbackFor(editField, value));
    }

    void showError(String message) {
        if (rootView == null) return;
        ErrorView errorView = rootView.findViewById(R.id.pageError);
        errorView.titleLabel.setText(TorteTor.getLocalizedString(getContext(), "ThereWasAnError"));
        errorView.messageLabel.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    void uploadBanner(Uri uri) {
        if (uri == null) return;
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            File file = new File(requireContext().getCacheDir(), "banner.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            editor.page.bannerPending = true;
            TorteTor.sendPost("/page/" + editor.page.id + "/banner", null, new String[]{file.getAbsolutePath()}, getContext(), new BannerUploadCallback(this, bitmap));
        } catch (Exception e) {
            TorteTor.showAlert(getContext(), "ThereWasAnError");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (editField != null) {
            View view = inflater.inflate(R.layout.page_edit, container, false);
            EditText input = view.findViewById(R.id.editValue);
            input.setText(initialValue);
            Button saveButton = view.findViewById(R.id.editSave);
            saveButton.setText(TorteTor.getLocalizedString(getContext(), "Save"));
            saveButton.setOnClickListener(v -> save(input.getText().toString()));
            return view;
        }
        rootView = inflater.inflate(R.layout.location_detail, container, false);
        rootView.findViewById(R.id.pageFollowButton).setOnClickListener(v -> {
            editor.page.toggleFollowing();
            editor.refreshView();
        });
        rootView.findViewById(R.id.pageContributeButton).setOnClickListener(v -> openEditor("contribution", "Contribute", ""));
        rootView.findViewById(R.id.pageBannerButton).setOnClickListener(v -> bannerPicker.launch("image/*"));
        rootView.findViewById(R.id.pageRemoveBannerButton).setOnClickListener(v ->
                TorteTor.sendDelete("/page/" + editor.page.id + "/banner", null, getContext(), new ClearAndRefreshCallback(this)));
        rootView.findViewById(R.id.pageReadyButton).setOnClickListener(v ->
                TorteTor.sendPost("/page/" + editor.page.id + "/ready", null, null, getContext(), new MarkedReadyCallback(this)));
        rootView.findViewById(R.id.pageDeleteButton).setOnClickListener(v -> {
            if (editor.page.deleted)
                TorteTor.sendPost("/page/" + editor.page.id + "/restore", null, null, getContext(), new PageRestoredCallback(this));
            else
                TorteTor.sendDelete("/page/" + editor.page.id, null, getContext(), new PageDeletedCallback(this));
        });
        ((Button) rootView.findViewById(R.id.pageContributeButton)).setText(TorteTor.getLocalizedString(getContext(), "Contribute"));
        ((Button) rootView.findViewById(R.id.pageBannerButton)).setText(TorteTor.getLocalizedString(getContext(), "ChangeBanner"));
        ((Button) rootView.findViewById(R.id.pageRemoveBannerButton)).setText(TorteTor.getLocalizedString(getContext(), "RemoveBanner"));
        ((Button) rootView.findViewById(R.id.pageReadyButton)).setText(TorteTor.getLocalizedString(getContext(), "MarkReady"));
        if (editor.page == null) editor.reload();
        else editor.refreshView();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }
}
