/*
 * Shows alerts in a sticky-header list and lets the user select several and delete them through
 * the app's API. The list can be limited to one asset or to one rule id. onCreate takes the list
 * from the intent extras, or else filters the app-wide current alert list. While the screen is
 * resumed, a broadcast receiver re-filters that app list into the adapter each time an update
 * broadcast arrives. Long-pressing a row starts multi-select mode and shows a delete bar whose
 * button shows a count kept in alertsToDeleteCounter alongside the adapter's own selection.
 * Confirming runs DeleteAlertsTask, which stores the returned list in the app, re-applies the same
 * filter and sets RESULT_OK for the caller.
 */
package info.obvobex.startrackwebservices;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import info.obvobex.startrackwebservices.adapters.AlertsStickyListAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.services.AlertsUpdateService;
import info.obvobex.startrackwebservices.services.MyServiceConnection;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AlertsListActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

    /**
     * Intent extra keys read in onCreate: the list is read as a Serializable ArrayList, the asset
     * as a Parcelable and the rule id as an int.
     */
    public static final String ARG_ALERTS_LIST = "alerts_list";
    public static final String ARG_ASSET = "asset";
    public static final String ARG_RULE_ID = "rule_id";

    StartrackApp app;
    StickyListHeadersListView listView;
    /**
     * When non-null, only alerts whose vehicleId() equals this asset's id are shown; wherever a
     * filter is applied, the asset check comes before the rule check.
     */
    private AssetModel filteredByAsset;
    /**
     * Set from ARG_RULE_ID, which gives -1 when that extra is missing; rule filtering applies only
     * when the value is zero or greater.
     */
    private int ruleFilter;
    private AlertsStickyListAdapter listAdapter;
    private boolean inMultiSelectMode = false;
    private View deleteView;
    private Button deleteButton;
    private Button cancelButton;
    private Button selectAllButton;
    /**
     * Shown on the delete button and kept in step by hand with the adapter's selection: it goes up
     * on each selecting tap, down on each unselect, and is reset to 0 on cancel or when a deletion
     * starts.
     */
    private int alertsToDeleteCounter = 0;
    private ArrayList<Alert> alerts;
    /**
     * When true, onCreate initialises the app, the flag is passed on to AlertProfileActivity, and
     * updateAlertsList leaves the list alone.
     */
    private boolean from_notification;
    /**
     * Drives the select-all button's toggle; unselecting any single row clears it.
     */
    private boolean allSelected;
    SearchManager searchManager;
    SearchView searchView;


    /**
     * Registered in onResume and unregistered in onPause, so updates reach the list only while the
     * activity is in the foreground; broadcasts are ignored while the app has no current alert
     * list.
     */
    BroadcastReceiver alertsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (app.getCurrentAlertList() != null) {
                updateAlertsList();
            }
        }
    };

    /**
     * Tasks started from this screen; onDestroy cancels each one so none delivers results after
     * the activity is gone.
     */
    LinkedList<AsyncTask> cancelableTasks = new LinkedList<>();
    /**
     * Bound in onResume with BIND_AUTO_CREATE, so the update service is created if needed and
     * stays bound while the screen is visible.
     */
    private ServiceConnection alertsUpdateConnection = new MyServiceConnection();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (StartrackApp) getApplicationContext();
        setContentView(R.layout.alerts_list_activity);

        // Default result for the caller; only a successful deletion in DeleteAlertsTask changes it
        // to RESULT_OK.
        setResult(RESULT_CANCELED);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            //noinspection unchecked
            alerts = (ArrayList<Alert>) args.getSerializable(ARG_ALERTS_LIST);
            filteredByAsset = args.getParcelable(ARG_ASSET);
            // -1 means no rule filter, matching the ruleFilter >= 0 checks below.
            ruleFilter = args.getInt(ARG_RULE_ID, -1);
            from_notification = args.getBoolean("from_notification", false);


            if(from_notification){
                // app may not be initialised yet when opened from a notification
                app.initApp();

            }

            // finish() only schedules closing; the rest of onCreate still runs.
            if(!app.getCredentialsRepo().validCredentials()){
                finish();
            }

        }

        // With no list from the extras, the app-wide current list is filtered. Example: for an
        // asset with id 7, only alerts whose vehicleId() is 7 are kept; with ruleFilter 3 and no
        // asset, only alerts with rule id 3; with neither, the whole list is copied. A null
        // current list gives an empty list, so alerts is never null after this block.
        if (alerts == null) {
            List<Alert> currentAlerts = app.getCurrentAlertList();

            if (filteredByAsset != null) {
                LinkedList<Alert> filteredAlerts = new LinkedList<>();
                if (currentAlerts != null) {
                    for (Alert alert : currentAlerts) {
                        if (alert.vehicleId() == filteredByAsset.getId()) {
                            filteredAlerts.add(alert);
                        }
                    }
                }
                alerts = new ArrayList<>(filteredAlerts.size());
                alerts.addAll(filteredAlerts);
            } else if (ruleFilter >= 0) {
                alerts = new ArrayList<>();
                if (currentAlerts != null) {
                    for (Alert alert : currentAlerts) {
                        if (alert.getRuleId() == ruleFilter) {
                            alerts.add(alert);
                        }
                    }
                }
            } else if (currentAlerts != null) {
                alerts = new ArrayList<>(currentAlerts.size());
                alerts.addAll(currentAlerts);
            } else {
                alerts = new ArrayList<>();
            }
        }

        Toolbar myToolbar = findViewById(R.id.alerts_list_my_toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // show back button
            actionBar.setHomeButtonEnabled(true);
            // The title names the asset or rule being shown; with neither filter, the toolbar
            // keeps its default title.
            if (filteredByAsset != null) {
                actionBar.setTitle(getString(R.string.alerts) + ": " + filteredByAsset.getDescription());
            } else if (ruleFilter >= 0) {
                // Rule names come from the preferences map, which is keyed by long, so the int id
                // is widened for the lookup. An id missing from the map gets the system-alerts
                // title, and a null map leaves the default title.
                Map<Long, String> ruleMap = app.getPreferences().getRules();
                if (ruleMap != null) {
                    String ruleName = ruleMap.get((long)ruleFilter);
                    if (ruleName == null){
                        actionBar.setTitle(getString(R.string.alerts) + ": " + getString(R.string.system_alerts));
                    } else {
                        actionBar.setTitle(getString(R.string.alerts) + ": " + ruleName);
                    }
                }
            }

            // A transparent drawable fills the icon slot, so no visible icon appears.
            actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
        }

        listView = findViewById(R.id.stickyListHeadersListView);
        // The activity is passed to the adapter as a view click listener, and it also handles item
        // clicks and long clicks for the list.
        listAdapter = new AlertsStickyListAdapter(this, alerts, filteredByAsset);
        listAdapter.setViewOnClickListener(this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // The three bar buttons share this activity as listener; onClick tells them apart by view
        // id.
        deleteView = findViewById(R.id.deleteLayout);
        deleteButton = findViewById(R.id.deleteButton);
        cancelButton = findViewById(R.id.cancelSelectButton);
        selectAllButton = findViewById(R.id.selectAllButton);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        allSelected = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alerts_menu, menu);

        searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.alertsMenuSearch);
        searchView = (SearchView) item.getActionView();
        // Shown collapsed as an icon until tapped.
        searchView.setIconifiedByDefault(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // searchView and searchManager are set in onCreateOptionsMenu, which runs before this each
        // time the menu is prepared.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Hides the keyboard and returns false, so the SearchView's default submit handling
            // still happens.
            public boolean onQueryTextSubmit(String query) {
                HideKeyboard();
                return false;
            }

            // Each text change is passed to the adapter's Filter, which filters off the UI thread
            // and then publishes the narrowed rows.
            public boolean onQueryTextChange(String newText) {
                AlertsStickyListAdapter alertsStickyListAdapter = (AlertsStickyListAdapter) listView.getAdapter();
                Filter filter = alertsStickyListAdapter.getFilter();
                filter.filter(newText);
                return false;
            }
        });

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up behaves the same as the system back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs searchView to be set by onCreateOptionsMenu, because its window token is used to hide
     * the soft keyboard.
     */
    private void HideKeyboard() {
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver accepts only the action named by REQUEST_ALERTS_UPDATE; as a non-exported
        // receiver, it gets broadcasts only from within this app.
        IntentFilter intentFilter = new IntentFilter(getString(R.string.REQUEST_ALERTS_UPDATE));
        ContextCompat.registerReceiver(this, alertsUpdateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        bindService(new Intent(this, AlertsUpdateService.class), alertsUpdateConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Must mirror onResume: unregistering a receiver or unbinding a connection that is not
        // registered or bound throws IllegalArgumentException.
        unregisterReceiver(alertsUpdateReceiver);
        unbindService(alertsUpdateConnection);
    }

    @Override
    protected void onDestroy() {

        // Each pending task is removed and cancelled with interruption allowed, so its
        // onPostExecute is not called.
        while (!cancelableTasks.isEmpty()) {
            AsyncTask task = cancelableTasks.remove();
            task.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Rebuilds the adapter's list from the app-wide current alerts, using the same asset-then-rule
     * order as onCreate. Nothing changes when the screen was opened from a notification or when
     * there is no current list. Only the unfiltered branch also refreshes the alerts field.
     */
    public void updateAlertsList() {

        List<Alert> alertsFromService = app.getCurrentAlertList();
        if (!from_notification && alertsFromService != null) {
            if (filteredByAsset != null) {
                LinkedList<Alert> filteredAlerts = new LinkedList<>();
                for (Alert alert : alertsFromService) {
                    if (alert.vehicleId() == filteredByAsset.getId()) {
                        filteredAlerts.add(alert);
                    }
                }
                ArrayList<Alert> updatedAlertList = new ArrayList<>(filteredAlerts);
                listAdapter.updateAlerts(updatedAlertList);
            } else if (ruleFilter >= 0) {
                LinkedList<Alert> filteredAlerts = new LinkedList<>();
                for (Alert alert : alertsFromService) {
                    if (alert.getRuleId() == ruleFilter) {
                        filteredAlerts.add(alert);
                    }
                }

                ArrayList<Alert> updatedAlertList = new ArrayList<>(filteredAlerts.size());
                updatedAlertList.addAll(filteredAlerts);
                listAdapter.updateAlerts(updatedAlertList);
            } else {
                // The alerts field keeps a copy, while the adapter gets the service list itself.
                alerts = new ArrayList<>(alertsFromService);
                //noinspection unchecked
                listAdapter.updateAlerts(alertsFromService);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Alert alert = (Alert) listAdapter.getItem(position);

        // In multi-select mode a tap marks the row as selected and raises the delete count.
        // Otherwise it opens the alert's detail screen and passes from_notification along.
        if (inMultiSelectMode) {
            View deleteIcon = view.findViewById(R.id.alertSelected);
            deleteIcon.setVisibility(View.VISIBLE);
            listAdapter.addSelectedAlert(alert);
            setDeleteText(++alertsToDeleteCounter);
        } else {
            Intent intent = new Intent(this, AlertProfileActivity.class);
            intent.putExtra("from_notification", from_notification);
            intent.putExtra("alert", alert);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        inMultiSelectMode = true;
        final Alert alert = (Alert) listAdapter.getItem(position);

        Log.d("ALERTSACT", "position: " + position + " - " + "message: " + alert.getMessage());

        final View deleteIcon = view.findViewById(R.id.alertSelected);
        // The marker's visibility decides the toggle. A hidden marker fades in and its alert is
        // added to the selection; a visible marker fades out and its alert is removed. The
        // selection and counter change only in onAnimationEnd, so the button label updates after
        // the fade finishes.
        if (deleteIcon.getVisibility() == View.GONE) {
            deleteIcon.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    listAdapter.addSelectedAlert(alert);
                    setDeleteText(++alertsToDeleteCounter);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            deleteIcon.startAnimation(anim);

        } else {
            final Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    deleteIcon.setVisibility(View.GONE);
                    listAdapter.removeFromSelectedAlerts(alert);
                    setDeleteText(--alertsToDeleteCounter);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            deleteIcon.startAnimation(anim);
        }

        // Called on every long press; deleteStarted does nothing when the bar is already visible.
        deleteStarted();
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }

    /**
     * Slides the delete bar in over 250 ms the first time it is needed; the visibility check stops
     * later long presses from restarting the animation.
     */
    private void deleteStarted() {

        if (deleteView.getVisibility() != View.VISIBLE) {
            deleteView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            anim.setDuration(250);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    deleteView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            deleteView.startAnimation(anim);
        }
    }

    @Override
    public void onClick(View v) {

        // Cancel hides the bar and plays a 250 ms slide-out. It then clears the adapter's
        // selection, redraws the rows, and resets the mode and counter so the button shows the
        // plain label.
        if (v.getId() == cancelButton.getId()) {

            deleteView.setVisibility(View.GONE);
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
            anim.setDuration(250);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    deleteView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            deleteView.startAnimation(anim);

            //change the state of the list adapter - leave multi-delete mode
            listAdapter.clearSelectedAlerts();
            listAdapter.notifyDataSetChanged();

            inMultiSelectMode = false;
            alertsToDeleteCounter = 0;
            setDeleteText(alertsToDeleteCounter);

        } else if (v.getId() == deleteButton.getId()) {

            //alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.sure_to_delete_title));
            builder.setMessage(getString(R.string.sure_to_delete));
            // The confirm handler re-checks the selection against the adapter's current rows
            // before starting any deletion.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    //first get all the current alert ids
                    LinkedList<Long> currentAlertIds = new LinkedList<>();
                    for (Alert alert : listAdapter.getAlerts()) {
                        currentAlertIds.add(alert.getId());
                    }

                    //now see if selected alerts contain any of the current ids
                    boolean stillContains = false;

                    for (Long id : listAdapter.getSelectedAlerts()) {
                        if (currentAlertIds.contains(id)) {
                            stillContains = true;
                            break;
                        }
                    }


                    // Deletion goes ahead only when at least one selected id is still among the
                    // listed alerts, since update broadcasts can replace the list after selection.
                    // Example: with selected ids 5 and 9 and listed ids 1 and 9, 9 matches and the
                    // task runs; with listed ids 1 and 2, the toast is shown instead.
                    if (stillContains) {

                        deleteView.setVisibility(View.GONE);

                        // execute() returns the task itself, which is kept in cancelableTasks so
                        // onDestroy can cancel it.
                        DeleteAlertsTask deleteTask = new DeleteAlertsTask(listAdapter.getSelectedAlerts());
                        cancelableTasks.add(deleteTask.execute());

                        inMultiSelectMode = false;
                        alertsToDeleteCounter = 0;
                        setDeleteText(alertsToDeleteCounter);
                    } else {
                        //tell user there is nothing to delete
                        Toast.makeText(AlertsListActivity.this, getString(R.string.no_alerts_to_delete), Toast.LENGTH_LONG).show();


                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        } else if (v.getId() == selectAllButton.getId()) {
            // Toggles between selecting and unselecting every row. After select-all, the counter
            // is taken from the size of the adapter's selection.
            if (allSelected) {
                selectAllButton.setText(R.string.select_all);
                listAdapter.setAllUnselected();
                allSelected = false;
                alertsToDeleteCounter = 0;
            } else {
                selectAllButton.setText(R.string.unselect_all);
                listAdapter.setAllSelected();
                allSelected = true;
                alertsToDeleteCounter = listAdapter.getSelectedAlerts().size();
            }
            setDeleteText(alertsToDeleteCounter);
        } else if (v.getId() == R.id.alertSelected) {

            //a selected item was unselected - reset our select all
            v.setVisibility(View.GONE);
            selectAllButton.setText(R.string.select_all);
            allSelected = false;

            // The row position is recovered from the tapped marker view because this click carries
            // no position. The alert at that position is removed from the selection and the count
            // drops by one.
            int position = listView.getPositionForView(v);
            Log.d("ROOTVIEW", "ACTIVITY: Position in listview: " + position);
            Alert alert = (Alert) listAdapter.getItem(position);
            listAdapter.removeFromSelectedAlerts(alert);
            setDeleteText(--alertsToDeleteCounter);
        }
    }

    /**
     * A count of zero or less shows the bare label. A positive count is appended in parentheses,
     * formatted with the default locale; for example, 3 gives the delete label followed by " (3)".
     */
    public void setDeleteText(int number) {

        if (number <= 0) {
            deleteButton.setText(getString(R.string.delete_all));
        } else {

            deleteButton.setText(String.format(Locale.getDefault(), "%s (%d)", getString(R.string.delete_all), number));
        }

    }

    /**
     * Deletes the selected alerts on a background thread and applies the returned list on the UI
     * thread. The progress dialog blocks the screen until onPostExecute. A null result leaves the
     * list, the selection and the activity result as they were.
     */
    public class DeleteAlertsTask extends AsyncTask<Void, Void, List<Alert>> {

        private final LinkedList<Long> selectedAlerts;
        private ProgressDialog progressDialog;

        DeleteAlertsTask(LinkedList<Long> selectedAlerts) {
            this.selectedAlerts = selectedAlerts;

        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled or dismissed by an outside touch, so the user waits
            // for the request to finish.
            progressDialog = ProgressDialog.show(AlertsListActivity.this, "", getString(R.string.deleting_alerts), true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected List<Alert> doInBackground(Void... params) {

            //first get all the current alert ids
            LinkedList<Long> currentAlertIds = new LinkedList<>();
            for (Alert alert : listAdapter.getAlerts()) {
                currentAlertIds.add(alert.getId());
            }

            // Builds a comma-separated string from the selected ids that are still listed.
            // Removing each id once used stops a duplicate from being sent twice. Example:
            // selected 4, 9, 4 with listed 4, 7, 9 builds "4,9,", and the trailing comma is
            // dropped before the call.
            StringBuilder stringBuffer = new StringBuilder();
            for (Long alertId : selectedAlerts) {

                if (currentAlertIds.contains(alertId)) {
                    stringBuffer.append(alertId);
                    stringBuffer.append(",");
                    currentAlertIds.remove(alertId);

                }
            }

            List<Alert> newAlertsList = null;
            // An empty string means no selected id is still listed, so no request is made and null
            // is returned.
            if (!stringBuffer.toString().equals("")) {
                stringBuffer.deleteCharAt(stringBuffer.length() - 1);
                // The returned list becomes the new full alert list in onPostExecute.
                newAlertsList = app.getApi().deleteAlerts(stringBuffer.toString());
            }

            return newAlertsList;
        }

        @Override
        protected void onPostExecute(List<Alert> newAlertsList) {

            // Dismissed before the null check, so the dialog closes whatever the outcome.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (newAlertsList != null) {

                // RESULT_OK tells the caller that alerts were deleted. The returned list becomes
                // the app-wide current list, so later runs of updateAlertsList start from it.
                setResult(RESULT_OK);
                app.setCurrentAlertList(newAlertsList);

                // Applies the same asset-then-rule filter order as onCreate to the returned list.
                if (filteredByAsset != null) {
                    LinkedList<Alert> filteredAlerts = new LinkedList<>();
                    for (Alert alert : newAlertsList) {
                        if (alert.vehicleId() == filteredByAsset.getId()) {
                            filteredAlerts.add(alert);
                        }
                    }
                    listAdapter.setAlertsList(new ArrayList<>(filteredAlerts));
                } else if (ruleFilter >= 0) {
                    LinkedList<Alert> filteredAlerts = new LinkedList<>();
                    for (Alert alert : newAlertsList) {
                        if (alert.getRuleId() == ruleFilter) {
                            filteredAlerts.add(alert);
                        }
                    }

                    ArrayList<Alert> updatedAlertList = new ArrayList<>(filteredAlerts.size());
                    updatedAlertList.addAll(filteredAlerts);
                    listAdapter.setAlertsList(updatedAlertList);
                } else {

                    listAdapter.setAlertsList(newAlertsList);
                }

                // The selection is cleared once the list is replaced; the mode and counter were
                // already reset when the task started.
                listAdapter.clearSelectedAlerts();
                listAdapter.notifyDataSetChanged();

            }

            super.onPostExecute(newAlertsList);
        }
    }
}
