/*
 * Shows the Settings screen and connects its controls to SettingsViewModel. The user's name comes
 * straight from the view model. The photo and the upload state are observed as LiveData for the
 * view's lifetime. A picked image goes through the activity-result launcher to the view model's
 * upload. The map type is picked from two parallel arrays and pushed to every map fragment. Rows
 * for messages, jobs and tutorials show only when the view model allows them.
 */
package info.obvobex.startrackwebservices.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.GoogleMap;
import com.squareup.picasso.Picasso;

import info.obvobex.lib.jobs.JobsActivity;
import info.obvobex.startrackwebservices.LoginActivity;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.ReportProblemActivity;
import info.obvobex.startrackwebservices.ViewModelFactory;
import info.obvobex.startrackwebservices.fragments.UpdatableMap;
import info.obvobex.startrackwebservices.message.MessageActivity;

/**
 * The Settings tab: the user's name and photo, the map settings, the app-wide screens (messages, jobs,
 * problem reports, tutorials) and log out.
 */
public class SettingsFragment extends Fragment {

    /**
     * MAP_TYPES and MAP_TYPE_NAMES are paired by index, so both must keep the same length and
     * order.
     */
    private static final int[] MAP_TYPES = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN};
    private static final int[] MAP_TYPE_NAMES = {R.string.settings_map_type_normal, R.string.settings_map_type_satellite,
            R.string.settings_map_type_hybrid, R.string.settings_map_type_terrain};

    private SettingsViewModel viewModel;

    /**
     * The launcher is registered while the fragment is created, as registerForActivityResult
     * requires. Results arrive only after the fragment starts, once onViewCreated has set
     * viewModel.
     */
    private final ActivityResultLauncher<String> pickPhoto = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                // A null uri means no picture was picked.
                if (uri != null) {
                    viewModel.updateUserPhoto(uri);
                }
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The factory gives the view model the app and its repositories; the provider keeps one
        // instance across view re-creation.
        viewModel = new ViewModelProvider(this, ViewModelFactory.Companion.getInstance(requireContext()))
                .get(SettingsViewModel.class);

        ((TextView) view.findViewById(R.id.settings_user_name)).setText(viewModel.getUserFullName());
        ((TextView) view.findViewById(R.id.settings_user_login)).setText(viewModel.getUserName());

        ImageView photo = view.findViewById(R.id.settings_user_photo);
        // The view lifecycle owner stops the observers when the view is destroyed.
        viewModel.getUser().observe(getViewLifecycleOwner(), user -> {
            // A user who is not found, or has no photo, keeps the layout's default image.
            String url = user == null ? null : viewModel.photoUrl(user);
            if (url != null) {
                Picasso.get().load(url).placeholder(R.drawable.ic_settings_user).into(photo);
            }
        });
        View progress = view.findViewById(R.id.settings_photo_progress);
        // UPDATED and FAILED show a toast once; photoStateShown resets the state to NONE, so a
        // re-attached observer does not show it again.
        viewModel.getPhotoState().observe(getViewLifecycleOwner(), state -> {
            progress.setVisibility(state == SettingsViewModel.PhotoState.UPDATING ? View.VISIBLE : View.GONE);
            if (state == SettingsViewModel.PhotoState.UPDATED) {
                Toast.makeText(requireContext(), R.string.settings_photo_updated, Toast.LENGTH_SHORT).show();
                viewModel.photoStateShown();
            } else if (state == SettingsViewModel.PhotoState.FAILED) {
                Toast.makeText(requireContext(), R.string.settings_photo_failed, Toast.LENGTH_LONG).show();
                viewModel.photoStateShown();
            }
        });
        photo.setOnClickListener(v -> pickPhoto.launch("image/*"));
        view.findViewById(R.id.settings_change_photo).setOnClickListener(v -> pickPhoto.launch("image/*"));

        showMapType(view);
        view.findViewById(R.id.settings_map_type).setOnClickListener(v -> chooseMapType());

        SwitchCompat traffic = view.findViewById(R.id.settings_traffic);
        // The state is set before the listener is attached, so the initial value is not written
        // back.
        traffic.setChecked(viewModel.getTrafficEnabled());
        traffic.setOnCheckedChangeListener((button, checked) -> viewModel.setTrafficEnabled(checked));

        View messages = view.findViewById(R.id.settings_messages);
        messages.setVisibility(viewModel.getSmsEnabled() ? View.VISIBLE : View.GONE);
        messages.setOnClickListener(v -> MessageActivity.start(requireContext()));

        View jobs = view.findViewById(R.id.settings_jobs);
        jobs.setVisibility(viewModel.getJobsAccess() ? View.VISIBLE : View.GONE);
        jobs.setOnClickListener(v -> startActivity(
                JobsActivity.Companion.intent(requireContext(), JobsActivity.JobsTab.Today, true)));

        // A system report: it isn't about one asset.
        view.findViewById(R.id.settings_report_problem).setOnClickListener(v -> startActivity(
                new Intent(requireContext(), ReportProblemActivity.class).putExtra("report_type", true)));
        // This is the ReportProblemActivity from the createticket package, named in full because
        // the other one is imported.
        view.findViewById(R.id.settings_report_assets_problem).setOnClickListener(v -> startActivity(
                info.obvobex.startrackwebservices.createticket.ReportProblemActivity.intent(requireContext())));

        View tutorials = view.findViewById(R.id.settings_tutorials);
        // The row is clickable only when visible, which is only when the url is not null.
        String tutorialsUrl = viewModel.getTutorialsUrl();
        tutorials.setVisibility(tutorialsUrl != null ? View.VISIBLE : View.GONE);
        tutorials.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tutorialsUrl))));

        view.findViewById(R.id.settings_logout).setOnClickListener(v -> logout());
    }

    private void showMapType(View view) {
        // A stored type not in MAP_TYPES shows the first name. For example, MAP_TYPE_HYBRID
        // matches index 2 and shows the hybrid name.
        int name = MAP_TYPE_NAMES[0];
        for (int i = 0; i < MAP_TYPES.length; i++) {
            if (MAP_TYPES[i] == viewModel.getMapType()) {
                name = MAP_TYPE_NAMES[i];
            }
        }
        ((TextView) view.findViewById(R.id.settings_map_type_value)).setText(name);
    }

    private void chooseMapType() {
        String[] names = new String[MAP_TYPE_NAMES.length];
        // If the stored type is not found, the first item starts checked.
        int checked = 0;
        for (int i = 0; i < MAP_TYPES.length; i++) {
            names[i] = getString(MAP_TYPE_NAMES[i]);
            if (MAP_TYPES[i] == viewModel.getMapType()) {
                checked = i;
            }
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_map_type)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    // which indexes names, which was built in MAP_TYPES order.
                    viewModel.setMapType(MAP_TYPES[which]);
                    // requireView is used because the dialog callback has no view of its own.
                    showMapType(requireView());
                    // The maps of the other tabs follow the new type.
                    for (Fragment fragment : getParentFragmentManager().getFragments()) {
                        if (fragment instanceof UpdatableMap) {
                            ((UpdatableMap) fragment).updateMapType();
                        }
                    }
                    // Single-choice items do not close the dialog, so it is dismissed here.
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Forgets the session and the stored password, then opens the login screen in place of the app's screens.
     */
    private void logout() {
        viewModel.logout();
        // CLEAR_TASK with NEW_TASK empties the task, so Back cannot return to the signed-in
        // screens.
        startActivity(new Intent(requireContext(), LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        requireActivity().finish();
    }
}
