/*
 * Shows one usage log as a list whose header is a swipeable pager of chart pages, with concrete
 * subclasses supplying the table, usage type, adapters and the add and delete steps. onCreate
 * opens the database and caller-id helper, picks the starting page and registers a local receiver;
 * onCreateView then builds the range provider, chart pager and both list adapters. Page swipes,
 * settings broadcasts and dialog callbacks all end in refreshCurrent, which moves the active list
 * adapter to the pager's page and reloads the chart fragments next to it. Inserts and range
 * deletes write to the database, refresh, then broadcast on the same action the receiver listens
 * for and update the widgets. LogListView is a list that leaves mostly horizontal drags to its
 * children.
 */
package com.MelviRex.CallTimerProLib.Logs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.MelviRex.CallTimerProLib.PlanConfig.ActPlanConfig;
import com.MelviRex.CallTimerProLib.Charts.ChartFragment;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.TimeUtils;
import com.MelviRex.CallTimerProLib.WidgetProvider.WidgetProviderBase;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.dialogs.ActionDialog;
import com.MelviRex.CallTimerProLib.dialogs.DataDialog;
import com.MelviRex.CallTimerProLib.dialogs.EntryDialog;
import com.MelviRex.CallTimerProLib.dialogs.InsertRegistryDialog;
import com.MelviRex.CallTimerProLib.dialogs.NoticeDialog;
import com.MelviRex.CallTimerProLib.dialogs.RecordDialog;
import com.MelviRex.CallTimerProLib.dialogs.SelectDialog;
import com.MelviRex.CallTimerProLib.callerid.CallerIdLookup;
import com.MelviRex.CallTimerProLib.usage.PlanManager;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

public abstract class FragLog extends Fragment implements ActionDialog.ActionListener, RecordDialog.RecordListener, DataDialog.DataListener, EntryDialog.EntryListener, SelectDialog.SelectListener, NoticeDialog.DialogListener {
    /**
     * Host activity cast in onAttach; supplies the plan, chart type and tablet flag used
     * throughout.
     */
    ActLogInterface actLog;
    AppHelper logger;
    FrameLayout footerView;
    /**
     * Stays null if CallLogDatabase.getInstance throws DatabaseException in onCreate, so every
     * database path checks it first.
     */
    CallLogDatabase db;
    ViewPager pager;
    TabLayout tabLayout;
    LogAdapter defaultAdapter;
    TopUsedLogAdapter topUsedAdapter;
    /**
     * Points at either defaultAdapter or topUsedAdapter, chosen once in onCreateView from the
     * host's chart type.
     */
    LogAdapter currentAdapter;
    ChartPagerAdapter pagerAdapter;
    ChartDataProvider rangeProvider;
    PlanManager chartConfig;
    CallerIdLookup settingsManager;
    SharedPreferences sharedPreferences;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The item selected from the list of logs.
     */
    int selectedLogPosition;
    /**
     * The page selected from the viewpager (the chart).
     */
    int currentPage;
    /**
     * Listens for the action registered in onCreate; the plan extra replaces the provider's plan
     * and refreshes directly, otherwise only the flag matching this fragment's usage type triggers
     * a refresh.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                UsageType logType = getLogType();
                // Stays false in the plan branch, so that branch refreshes once through its own
                // call and not again at the end.
                boolean exit = false;
                //Refresh the current log when the plan or the settings of this log type changed
                if (intent.getBooleanExtra("ebdc", false)) {
                    //Reload the plan, then refresh the current log
                    rangeProvider.setPlan(actLog.getPlan());
                    refreshCurrent(false);
                } else {
                    switch (logType) {
                        case CALL: {
                            exit = intent.getBooleanExtra("extra_call_settings_changed", false);
                        }
                        break;
                        case SMS: {
                            exit = intent.getBooleanExtra("extra_sms_settings_changed", false);
                        }
                        break;
                        case DATA: {
                            exit = intent.getBooleanExtra("extra_data_settings_changed", false);
                        }
                        break;
                    }
                }
                // Any usage type not named in the switch leaves exit false, so nothing is
                // refreshed for it.
                if (exit) refreshCurrent(false);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // logger is assigned inside the try only so that both assignments happen after a
        // successful cast.
        try {
            actLog = (ActLogInterface) activity;
            logger = AppHelper.getInstance(activity);
        } catch (ClassCastException e) {
            //The calling Activity must implement ActLogInterface
            throw new ClassCastException(activity.toString() + " must implement ActLogInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);

        try {
            db = CallLogDatabase.getInstance(getActivity());
            settingsManager = CallerIdLookup.getInstance(getActivity());
        } catch (DatabaseException e) {
            AppHelper.logException(e);
        }
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        chartConfig = PlanManager.create(getLogType(), getActivity(), sharedPreferences);

        // A fresh fragment takes its starting page from the arguments, a recreated one from the
        // saved state written in onSaveInstanceState; both fall back to 99 when the key is absent.
        if (savedInstanceState == null) {
            currentPage = getArguments().getInt("e_pp", 99);
        } else {
            currentPage = savedInstanceState.getInt("e_pp", 99);
            selectedLogPosition = savedInstanceState.getInt("kic");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("a_setcha");
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Unregistered in onDestroy, so the receiver lives from creation to destruction, not just
        // while the view exists.
        localBroadcastManager.registerReceiver(settingsReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Create the charts
        rangeProvider = new ChartDataProvider(actLog.getPlan());
        // The provider is built here from the host's current plan, and the receiver later swaps
        // the plan on it, so refreshes always read this same provider instance.
        pagerAdapter = new ChartPagerAdapter(getActivity(), rangeProvider, getLogType());

        if (savedInstanceState != null) {
            Parcelable pagerState = savedInstanceState.getParcelable("ChartFragment");
            // Restores the chart pages saved under the same key in onSaveInstanceState.
            pagerAdapter.restoreState(pagerState, getClass().getClassLoader());
        }

        ListView listView = (ListView) inflater.inflate(R.layout.listview, container, false);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setFastScrollEnabled(true);

        //The footer at the bottom of the log
        footerView = (FrameLayout) inflater.inflate(R.layout.footer_empty_list, listView, false);
        // An empty click listener makes the footer consume taps, so the row click listener below
        // does not treat it as a log entry.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        listView.addFooterView(footerView);

        View chartPagerView = inflater.inflate(R.layout.frag_charts_pager, listView, false);
        tabLayout = (TabLayout) chartPagerView.findViewById(R.id.tabLayout);
        pager = (ViewPager) chartPagerView.findViewById(R.id.pagerChart);
        pager.setAdapter(pagerAdapter);
        // Set before the page-change listener is attached, so this initial selection does not go
        // through PageChangeListener.
        pager.setCurrentItem(currentPage);
        pager.setOnPageChangeListener(new PageChangeListener());
        pager.setPageTransformer(true, new ChartPageTransformer());
        tabLayout.setupWithViewPager(pager);

        //Create the log adapter
        defaultAdapter = createLogAdapter();
        topUsedAdapter = createTopUsedAdapter();

        currentAdapter = actLog.getChartType() == ChartType.TOP_USED ? topUsedAdapter : defaultAdapter;
        // Non-forced page set; later refreshes pass force as true only after the data itself
        // changed.
        currentAdapter.setPage(currentPage, false);

        // The chart pager is header row 0 of the list, which is why clicks subtract one to get the
        // log index.
        listView.addHeaderView(chartPagerView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: tapping the first log row gives position 1, stored as 0; deleteEntry
                // reads this index when the dialog is accepted.
                selectedLogPosition = position - 1;
                //Show the remove entry dialog
                if (actLog.getChartType() != ChartType.TOP_USED) {
                    NoticeDialog n = NoticeDialog.newInstance(/* Alert messages */
                            getString(R.string.DeleteRecord)
                            , null
                            , getString(R.string.Accept)
                            , getString(R.string.Cancel)
                            , R.id.action_delete_entry
                            , false);
                    n.setup();
                    // Accept and cancel return through onAction and onCancel with the id
                    // R.id.action_delete_entry.
                    n.show(getFragmentManager(), "DeleteEntryDialog");
                }
            }
        });
        listView.setAdapter(currentAdapter);

        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both adapters are reloaded even though only one is attached, so either is current if the
        // other one is shown.
        defaultAdapter.refresh();
        topUsedAdapter.refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
        if (settingsManager != null) settingsManager.stop();

        // Pairs with the registration in onCreate; the database and caller-id helper are released
        // first, and only when they were obtained.
        localBroadcastManager.unregisterReceiver(settingsReceiver);

    }

    abstract String getTableName();

    abstract UsageType getLogType();

    abstract String getExtraKey();

    abstract LogAdapter createLogAdapter();

    abstract TopUsedLogAdapter createTopUsedAdapter();

    abstract void addEntry();

    abstract void deleteEntry();

    abstract int getSelectedPage();

    abstract int getPageCount();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //Add the menu options here
        inflater.inflate(R.menu.log_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemClicked = item.getItemId();
        // Not part of the else-if chain below, so after toggling the drawer control falls to the
        // final else and returns the superclass result rather than true.
        if (itemClicked == R.id.menu_filters) {
            //Toggle the filters drawer
            ActLog actLogActivity = (ActLog) getActivity();
            if (actLogActivity.isDrawerOpen()) {
                actLogActivity.drawerLayout.closeDrawers();
            } else {
                //5 = Gravity.RIGHT
                actLogActivity.drawerLayout.openDrawer(5);
            }
        }
        if (itemClicked == R.id.menu_config) {
            Intent intent = new Intent(getActivity(), ActPlanConfig.class);
            int logType;
            // CALL maps to 2, SMS to 3 and every other usage type to 4, passed to the plan
            // configuration screen as its extra.
            switch (getLogType()) {
                case CALL: {
                    logType = 2;
                }
                break;
                case SMS: {
                    logType = 3;
                }
                break;
                default: {
                    logType = 4;
                }
            }
            intent.putExtra("et", logType);
            startActivity(intent);
        } else if (itemClicked == R.id.menu_add) {
            addEntry();
        } else if (itemClicked == R.id.menu_delete_log) {
            // The range of the visible chart page is used for both the confirmation text and, via
            // deleteAllLogs, the actual delete, so the two match while the page stays unchanged.
            long[][] ranges = rangeProvider.getRange(actLog.getChartType(), pager.getCurrentItem());
            long start = ranges[0][0];
            long end = ranges[1][0];
            String dateRange = TimeUtils.formatDateRange(getActivity(), start, end);

            String dialogMessage = String.format(Locale.US, getString(R.string.DeleteLogsRange), dateRange);
            NoticeDialog n = NoticeDialog.newInstance(/* Alert messages */
                    getString(R.string.DeleteRecord)
                    , dialogMessage
                    , getString(R.string.Accept)
                    , getString(R.string.Cancel)
                    , R.id.action_delete_all_entrys
                    , false);
            n.setup();
            n.show(getFragmentManager(), "DeleteLogDialog");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean isBarChart = actLog.getChartType() != ChartType.TOP_USED;
        // The bar-chart menu group appears only for non-top-used charts on non-tablet layouts.
        menu.setGroupVisible(R.id.group_bar_chart, isBarChart && !actLog.isTablet());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("kic", selectedLogPosition);
        // Written under the key onCreate reads back as the starting page, so the pager reopens on
        // the page the user was viewing.
        outState.putInt("e_pp", pager.getCurrentItem());
        outState.putInt("kpo", currentPage);
        outState.putParcelable("ChartFragment", pagerAdapter.saveState());
    }

    void deleteAllLogs() {
        if (db != null) {
            // Reads the page again at confirmation time, so the rows removed are those of the page
            // shown now.
            int position = pager.getCurrentItem();
            long[][] ranges = rangeProvider.getRange(actLog.getChartType(), position);
            long start = ranges[0][0];
            long end = ranges[1][0];
            //Delete the logs in the given date range
            String whereClause = String.format(Locale.US, "(%s between ? and ?) ", "date");
            String[] whereArgs = new String[]{String.valueOf(start), String.valueOf(end)};
            db.delete(getTableName(), whereClause, whereArgs);
            // Forced so the adapter reloads even though its page number did not change.
            refreshCurrent(true);
            notifyDataChanged();
        }
    }

    /**
     * Broadcasts that the log data has changed and updates the widget
     */
    final void notifyDataChanged() {
        //Publish an update to the chart
        Intent setChartIntent = new Intent("a_setcha");
        // Sent on the same action settingsReceiver listens for, so other log fragments, and this
        // one if the key matches its type, refresh too.
        setChartIntent.putExtra(getExtraKey(), true);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(setChartIntent);
        //Publish an update to the widget
        WidgetProviderBase.updateWidgets(getActivity());
    }

    /**
     * Finds a free id that is unique in the given db table
     */
    public static long findFreeId(CallLogDatabase db, long baseId, String tableName, String columnName) {
        boolean idOccupied;
        for (long i = baseId, max = baseId + 200; i < max; i++) {
            Cursor c = db.query(tableName, null, columnName + "=?", new String[]{String.valueOf(i)}, null, null, null);
            idOccupied = c.getCount() > 0;
            // Each probe's cursor is closed before deciding, so an early return leaks nothing.
            c.close();
            if (!idOccupied) return i;
        }
        return -1L;
    }

    @Override
    public void onCancel(int action) {
    }

    @Override
    public void onAction(int action) {
        // Both actions come from the NoticeDialogs shown by row clicks and the delete-log menu
        // item.
        if (action == R.id.action_delete_entry) {
            deleteEntry();
            logAction("Borrar registro");
        } else if (action == R.id.action_delete_all_entrys) {
            deleteAllLogs();
            logAction("Borrar registros");
        }
    }

    final void logAction(String action) {
        CallUtils.logEvent("Registros", action, getLogType().getName());
    }

    @Override
    public void onInsertRecord(int action, long date, int direction, int isroaming, String number, int duration) {
        //Insert the log entry
        if (db != null) {
            // The date doubles as a unique key, so a clashing timestamp is nudged forward one unit
            // at a time instead of overwriting or duplicating.
            long dateId = findFreeId(db, date, getTableName(), "date");
            // Only a positive id is inserted; -1 from a full probe window skips the whole insert,
            // including the refresh and broadcast.
            if (dateId > 0) {
                ContentValues values = new ContentValues();
                if (action == R.id.action_insert_call) {
                    // Stores the week computed from the adjusted date so week grouping agrees with
                    // the stored date.
                    long week = TimeUtils.getWeek(Calendar.getInstance(), dateId);
                    values.put("date", dateId);
                    values.put("date_week", week);
                    values.put("number", number);
                    values.put("direction", direction);
                    // Both duration columns receive the same entered value.
                    values.put("duration_answer", duration);
                    values.put("duration_dial", duration);
                    values.put("is_roaming", isroaming);
                } else if (action == R.id.action_insert_sms) {
                    //Get the sms type from the direction parameter

                    int smsDirection = direction == 2 ? 2 : 1;

                    values.put("date", dateId);
                    values.put("number", number);
                    values.put("type", smsDirection);
                    values.put("amount", duration);
                    values.put("is_roaming", isroaming);

                } else {
                    // Only the call and SMS insert actions are handled here; any other action
                    // aborts before anything is written.
                    throw new RuntimeException("Invalid action! " + action);
                }
                db.insert(getTableName(), values);

                // After the insert the current page is force-reloaded, other listeners are told
                // and the event is logged, in that order.
                refreshCurrent(true);
                notifyDataChanged();
                logAction("Agregar registros");
            }
        }
    }

    @Override
    public void onDataSet(int action, int year, int month, int day) {
        // Forwards the picked date to the open insert dialog found by tag; does nothing if that
        // dialog is gone.
        InsertRegistryDialog d = (InsertRegistryDialog) getFragmentManager().findFragmentByTag("InsertRegistryDialog");
        if (d != null) d.setValues(year, month, day);
    }

    @Override
    public void onEntrySet(int action, int hour, int minute) {
        InsertRegistryDialog d = (InsertRegistryDialog) getFragmentManager().findFragmentByTag("InsertRegistryDialog");
        if (d != null) d.setUnit(hour, minute);
    }

    @Override
    public void onSelected(int action, int position) {
        //Get the calling action dialog and call the onSelected event
        FragmentManager fragManager = getFragmentManager();
        // Only these three selection actions belong to the insert dialog; others are ignored here.
        if (action == R.id.action_select_data_unit || action == R.id.action_select_data_net_type || action == R.id.action_select_sms_call_direction) {
            Fragment f = fragManager.findFragmentByTag("InsertRegistryDialog");
            if (f != null) {
                ((SelectDialog.SelectListener) f).onSelected(action, position);
            }
        }
    }

    public final void refreshCurrent(boolean force) {
        // This local shadows the field; the field is only updated by PageChangeListener.
        int currentPage = pager.getCurrentItem();
        currentAdapter.setPage(currentPage, force);
        // Passing the same page twice loads it and both neighbours, subject to isPageInRange.
        loadNearbyPages(currentPage, currentPage);
    }

    private static boolean isPageInRange(int page, int current) {
        // True only for pages within one of current and inside 0..99; example: current 0 allows 0
        // and 1 but not -1.
        return page >= current - 1 && page <= current + 1 && page >= 0 && page < 100;
    }

    final void loadNearbyPages(int current, int requested) {
        // Example: current 5, requested 6 loads 6 and 5, while 7 is rejected as two away from
        // current.
        if (isPageInRange(requested, current)) loadPage(requested);

        if (isPageInRange(requested - 1, current)) loadPage(requested - 1);

        if (isPageInRange(requested + 1, current)) loadPage(requested + 1);
    }

    private void loadPage(int requested) {
        ChartPagerAdapter adapter = pagerAdapter;
        // Chart fragments are held weakly by the adapter, so a page may be missing or already
        // collected; both cases only log the adapter's tag.
        WeakReference<Fragment> reference = adapter.fragments.get(requested);
        ChartFragment chart;
        if (reference == null) {
            AppHelper.logWarning(adapter.tag);
            chart = null;
        } else {
            chart = (ChartFragment) reference.get();
            if (chart == null) {
                AppHelper.logWarning(adapter.tag);
            }
        }
        if (chart != null) {
            // Refreshes only a live chart fragment; a missing page is skipped and builds fresh
            // data when it is created.
            chart.refreshPage(requested);
        }
    }

    private final class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public final void onPageSelected(int position) {
            // Keeps the field in step so onSaveInstanceState and later callers see the selected
            // page.
            currentPage = position;
            // Not forced, so the adapter can skip the reload if it is already on this page.
            currentAdapter.setPage(pager.getCurrentItem(), false);
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * A ListView that declines to intercept drags that are mostly horizontal, so a child such as
     * the chart pager header can handle sideways swipes.
     */
    public static class LogListView extends ListView {
        private float lastX;
        private float lastY;
        private float absDeltaY;
        private float absDeltaX;

        public LogListView(Context context) {
            super(context);
        }

        public LogListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LogListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Each new touch resets the totals, so travel is measured from the latest
                    // finger-down only.
                    absDeltaX = absDeltaY = 0;
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    //Calculate the distance traveled in x and y since the last position
                    float x = event.getX();
                    float y = event.getY();

                    //Sum up the total travel in x and y
                    absDeltaX += Math.abs(x - lastX);
                    absDeltaY += Math.abs(y - lastY);

                    //Save the last position
                    lastX = x;
                    lastY = y;

                    //Only if scrolling in y
                    if (absDeltaX > absDeltaY) {
                        return false;
                    }
                }
                break;
            }
            return super.onInterceptTouchEvent(event);
        }
    }


}
