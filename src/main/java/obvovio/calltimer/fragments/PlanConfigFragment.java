/*
 * Builds the plan setup screen, where the user enters a data allowance or unlimited data, a
 * postpaid or prepaid billing cycle, optional hotspot, call and SMS limits, and groups of free
 * apps. onCreateView looks up every widget and attaches its listener, then ends by calling
 * loadPlanSettings, which refills the widgets from the preferences file once a configuration has
 * been completed. Choices made in popup menus and pickers are kept in int fields and in the
 * startDateTime model rather than read back from the views, and the save path reads those fields.
 * The next/save button runs validateInputs, writes each section to the same preferences file, sets
 * the completion flag, and then calls ActionCallback.onAllowed on the host activity.
 */
package obvovio.calltimer.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import obvovio.calltimer.AdFreeChecker;
import obvovio.calltimer.CallScreeningChecker;
import obvovio.calltimer.DataUnit;
import obvovio.calltimer.activities.FreeAppsConfigActivity;
import obvovio.calltimer.activities.LearnMoreActivity;
import obvovio.calltimer.adapters.FreeAppsGroupAdapter;
import obvovio.calltimer.dialogs.CalendarDialog;
import obvovio.calltimer.hangup.PlanUsageTracker;
import obvovio.calltimer.listeners.ActionCallback;
import obvovio.calltimer.listeners.ProgressListener;
import obvovio.calltimer.listeners.ValueListener;
import obvovio.calltimer.models.DateTimeModel;
import obvovio.calltimer.models.FreeAppsModel;
import obvovio.calltimer.models.PlanInfo;

/**
 * Implements ValueListener, whose onValueChanged applies a bill day, and ProgressListener, whose
 * onProgress removes a free-apps group by position. The adapter receives this fragment as its
 * listener, and CalendarDialog receives it as its target fragment.
 */
public class PlanConfigFragment extends Fragment implements ValueListener, ProgressListener {

    private CheckBox unlimitedCheckbox;

    private TextView dataLimitTitleText;

    private EditText dataAmountInput;

    private TextView dataUnitText;

    private ImageView dataDropIcon;

    private LinearLayout dataUnitContainer;

    private LinearLayout planTypeContainer;

    private LinearLayout billCycleContainer;

    private LinearLayout billDateContainer;

    private TextView billCycleText;

    private TextView planTypeText;

    private View postpaidMonthlyView;

    private PopupMenu planTypeMenu;

    private PopupMenu billCycleMenu;

    private EditText prepaidDurationInput;

    private LinearLayout startTimeContainer;

    private LinearLayout startDateContainer;

    private EditText postpaidCustomDurationInput;

    private LinearLayout customStartDateContainer;

    private TextView customDateText;

    private View postpaidCustomView;

    private View postpaidLayout;

    private View prepaidLayout;

    private RecyclerView recyclerView;

    private LinearLayout hotspotUnitContainer;

    private TextView startDateText;

    private TextView startTimeText;

    private TextView postpaidBillDateText;

    private TextView hotspotUnitText;

    private ImageView hotspotDropIcon;

    /**
     * Postpaid cycle kind: the monthly menu item sets 0 and the custom item sets 3. Only those two
     * values change the visible subviews or get cycle-specific fields saved. validateInputs treats
     * every non-zero value as custom.
     */
    private int cycleType = 0;

    /**
     * Data allowance unit: 0 is MB and 1 is GB, set by the data unit popup and by
     * loadPlanSettings, and passed to toDataBytes as unitIndex.
     */
    private int dataUnit = 0;

    /**
     * 0 is postpaid and 1 is prepaid. It decides which save method the button runs and which
     * branch validateInputs checks last.
     */
    private int planType = 0;

    /**
     * Day of the month for monthly postpaid billing. It starts at 1, is replaced by onValueChanged
     * and loadPlanSettings, and must be above 0 for validation to pass.
     */
    private int billDate = 1;

    /**
     * Read from the arguments in onCreate so it is known before onCreateView decides the button
     * label.
     */
    private boolean isSetupMode;

    private ActionCallback callback;

    private CheckBox hotspotCheckbox, callLimitCheckbox, smsLimitCheckbox;

    private TextView hotspotTitleText, callLimitTitleText, smsLimitTitleText;

    private FreeAppsGroupAdapter freeAppsAdapter;

    /**
     * Passed to FreeAppsGroupAdapter when the adapter is built. onProgress reads a removed entry
     * from it by the same position it gives the adapter, and saveFreeApps serialises it.
     */
    private ArrayList<FreeAppsModel> freeApps;

    /**
     * The prepaid start date and time and the custom postpaid start date share one model. It is
     * created on first need by updateStartDateTimeViews, showCustomCycle or loadPlanSettings, and
     * the picker click handlers read it directly. endDateTime is only filled by loadPlanSettings,
     * while the save path computes the end date again from startDateTime.
     */
    private DateTimeModel startDateTime, endDateTime;

    private EditText hotspotLimitInput;

    /**
     * Replaced with a new PlanInfo on each save by savePrepaidPlan or savePostpaidPlan.
     * loadPlanSettings uses its own local PlanInfo instead of this field.
     */
    private PlanInfo plan;

    private EditText callLimitInput;

    private EditText smsLimitInput;

    private TextView callUnitText;

    private TextView smsUnitText;

    /**
     * Same encoding as dataUnit: 0 is MB and 1 is GB, kept apart so the hotspot limit can use a
     * different unit from the data allowance.
     */
    private int hotspotUnit = 0;

    /**
     * The hosting activity, taken in onCreate. It is used for preferences, dialogs, toasts and
     * intents.
     */
    private Context context;

    /**
     * Flags kept only in memory for this fragment instance. smsRequested is set after
     * requestSmsPermission shows the system prompt without a rationale. smsPermanentlyDenied is
     * set when a denial arrives after that, and it switches the next attempt to the app settings
     * screen.
     */
    private boolean smsRequested;
    private boolean smsPermanentlyDenied;

    /**
     * The same two-step state for the call-log permission, driven by requestCallLogPermission and
     * request code 87.
     */
    private boolean callLogRequested;
    private boolean callLogPermanentlyDenied;

    /**
     * The framework recreates fragments through a public no-argument constructor. Values that must
     * survive recreation therefore go through newInstance and its arguments Bundle.
     */
    public PlanConfigFragment() {
        new Paint();
    }

    /**
     * isSetupMode goes into the arguments rather than a field, because the framework restores
     * arguments when it rebuilds the fragment.
     */
    public static PlanConfigFragment newInstance(boolean isSetupMode) {
        Bundle bundle = new Bundle();
        // This key must match the one read back in onCreate.
        bundle.putBoolean("args", isSetupMode);
        PlanConfigFragment fragment = new PlanConfigFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Whatever getActivity() returns must implement ActionCallback, or this cast throws
        // ClassCastException.
        callback = (ActionCallback) getActivity();
        // With no arguments, isSetupMode keeps its default of false, so the button is relabelled
        // as save.
        Bundle args = getArguments();
        if (args != null) {
            isSetupMode = args.getBoolean("args", false);
        }
    }

    /**
     * Widgets are looked up and listeners attached in order, and loadPlanSettings comes last
     * because it writes into all of them. Its setChecked calls also fire the checkbox listeners
     * registered here whenever a stored state differs from the layout default, so those listeners
     * must already exist.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.fragment_planconfig, container, false);
        postpaidLayout = mainView.findViewById(R.id.postpaid_layout);
        prepaidLayout = mainView.findViewById(R.id.prepaid_layout);
        // The prepaid start labels are looked up inside prepaidLayout, and
        // updateStartDateTimeViews writes to them even while that layout is hidden.
        startDateText = (TextView) prepaidLayout.findViewById(R.id.prepaid_start_date);
        startTimeText = (TextView) prepaidLayout.findViewById(R.id.prepaid_start_time);
        RelativeLayout freeAppsConfigBtn = (RelativeLayout) mainView.findViewById(R.id.free_apps_container);

        // Returning true lets RecyclerView run predictive item animations when groups are added,
        // removed or restored by undo.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };

        dataLimitTitleText = (TextView) mainView.findViewById(R.id.data_limit_title);
        unlimitedCheckbox = (CheckBox) mainView.findViewById(R.id.checkbox_unlimited);

        recyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_free_apps);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The list is created before the adapter so that the adapter and saveFreeApps work from
        // the same object.
        freeApps = new ArrayList<>();
        freeAppsAdapter = new FreeAppsGroupAdapter(context, freeApps, this);
        recyclerView.setAdapter(freeAppsAdapter);
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(context.getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(divider);

        // Free app config
        freeAppsConfigBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFreeAppsConfig();
            }
        });

        postpaidBillDateText = (TextView) postpaidLayout.findViewById(R.id.postpaid_bill_date);

        dataAmountInput = (EditText) mainView.findViewById(R.id.data_qty);
        dataUnitText = (TextView) mainView.findViewById(R.id.data_unit);
        dataDropIcon = (ImageView) mainView.findViewById(R.id.data_drop_ic);
        billCycleText = (TextView) mainView.findViewById(R.id.bill_cycle);
        planTypeText = (TextView) mainView.findViewById(R.id.plan_type);
        postpaidMonthlyView = mainView.findViewById(R.id.postpaid_monthly);
        postpaidCustomView = mainView.findViewById(R.id.postpaid_custom);

        // Checking unlimited disables the amount widgets and clears the amount. validateInputs
        // then skips the amount check, and the save methods store 0 bytes.
        unlimitedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDataEnabled(isChecked);
            }
        });

        // Hides the soft keyboard when the amount field loses focus. The check reads the field's
        // own focus instead of the hasFocus argument.
        dataAmountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (dataAmountInput.hasFocus() == false) {
                    hideKeyboard(v);
                }
            }
        });

        postpaidCustomDurationInput = (EditText) postpaidCustomView.findViewById(R.id.postpaid_custom_duration);

        customStartDateContainer = (LinearLayout) postpaidCustomView.findViewById(R.id.postpaid_custom_start_date_container);
        customDateText = (TextView) postpaidCustomView.findViewById(R.id.postpaid_custom_date);

        // Opens a date picker seeded from startDateTime. The maximum date is set to the current
        // time, so a custom cycle cannot start later than today.
        customStartDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int year = startDateTime.getYear();
                int month = startDateTime.getMonth();
                int day = startDateTime.getDay();
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // Only the date fields change here. The hour and minute keep their values,
                        // and savePostpaidPlan sets the time to midnight for custom cycles.
                        startDateTime.setYear(year);
                        startDateTime.setMonth(month);
                        startDateTime.setDay(day);
                        PlanUsageTracker planUsageTracker = new PlanUsageTracker(context);
                        PlanInfo planInfo = planUsageTracker.getPlanSettings();
                        // This reloads the saved plan only to redraw the custom cycle. The
                        // duration field keeps any unsaved edit to it.
                        String typedDuration = postpaidCustomDurationInput.getText().toString();
                        // showCustomCycle redraws customDateText from the updated startDateTime,
                        // but it also overwrites the duration field with the saved value. That is
                        // why the typed text is captured before the call and restored after it.
                        showCustomCycle(planInfo);
                        postpaidCustomDurationInput.setText(typedDuration);
                    }
                }, year, month, day);
                datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                datePickerDialog.show();
            }
        });

        // Builds a new PopupMenu on every click. The chosen title becomes the label; R.id.gb maps
        // to 1 and R.id.mb to 0. Any other item changes the label but leaves dataUnit as it was.
        dataUnitContainer = (LinearLayout) mainView.findViewById(R.id.data_unit_container);
        dataUnitContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu dropDownMenu = new PopupMenu(getActivity(), dataUnitContainer);
                dropDownMenu.getMenuInflater().inflate(R.menu.menu_drop_data_options, dropDownMenu.getMenu());
                dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        dataUnitText.setText(menuItem.getTitle());
                        int id = menuItem.getItemId();
                        switch (id) {
                            case R.id.gb:
                                dataUnit = 1;
                                break;
                            case R.id.mb:
                                dataUnit = 0;
                                break;
                        }
                        return true;
                    }
                });
                dropDownMenu.show();
            }
        });

        // billCycleMenu is created a few lines below, before onCreateView returns, so it exists by
        // the time any click arrives.
        billCycleContainer = (LinearLayout) mainView.findViewById(R.id.bill_cycle_container);
        billCycleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billCycleMenu.show();
            }
        });

        // Choosing monthly sets cycleType 0 and shows the monthly subview. Choosing custom sets 3,
        // shows the custom subview, and fills its duration from the stored plan through
        // showCustomCycle, which also creates startDateTime if it is still null.
        billCycleMenu = new PopupMenu(getActivity(), billCycleContainer);
        billCycleMenu.getMenuInflater().inflate(R.menu.menu_drop_data_cycle, billCycleMenu.getMenu());
        billCycleMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                billCycleText.setText(menuItem.getTitle());
                int id = menuItem.getItemId();
                switch (id) {
                    case R.id.monthly:
                        cycleType = 0;
                        updateCycleViews();
                        break;
                    case R.id.custom:
                        cycleType = 3;
                        updateCycleViews();
                        PlanUsageTracker planUsageTracker = new PlanUsageTracker(context);
                        PlanInfo planInfo = planUsageTracker.getPlanSettings();
                        showCustomCycle(planInfo);
                        break;
                }
                return true;
            }
        });

        // CalendarDialog is given the current billDate and this fragment as its target.
        // onValueChanged is where a chosen day is applied.
        billDateContainer = (LinearLayout) mainView.findViewById(R.id.bill_date_container);
        billDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarDialog dialog = CalendarDialog.newInstance(billDate);
                dialog.setTargetFragment(PlanConfigFragment.this, 0);
                dialog.show(getActivity().getSupportFragmentManager(), "CalendarDialog");
            }
        });

        prepaidDurationInput = (EditText) mainView.findViewById(R.id.prepaid_duration);

        // Prepaid start date picker, with the same upper limit of the current time. After a pick,
        // updateStartDateTimeViews redraws the date label.
        startDateContainer = (LinearLayout) mainView.findViewById(R.id.start_date_container);
        startDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int year = startDateTime.getYear();
                int month = startDateTime.getMonth();
                int day = startDateTime.getDay();
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        startDateTime.setYear(year);
                        startDateTime.setMonth(month);
                        startDateTime.setDay(day);
                        updateStartDateTimeViews();
                    }
                }, year, month, day);
                datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                datePickerDialog.show();
            }
        });

        startTimeContainer = (LinearLayout) mainView.findViewById(R.id.start_time_container);
        // Opens the time picker in 24-hour mode, matching the HH:mm label that
        // updateStartDateTimeViews writes. The new hour and minute go straight into startDateTime.
        startTimeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hour = startDateTime.getHour();
                int minute = startDateTime.getMinute();
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        startDateTime.setHour(hour);
                        startDateTime.setMinute(minute);
                        updateStartDateTimeViews();
                    }
                }, hour, minute, true);
                timePickerDialog.show();
            }
        });

        planTypeContainer = (LinearLayout) mainView.findViewById(R.id.plan_type_container);
        planTypeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                planTypeMenu.show();
            }
        });

        // Switching to postpaid hides the prepaid layout and reapplies cycleType to the subviews.
        // Switching to prepaid calls updateStartDateTimeViews, which creates startDateTime on
        // first use, so the prepaid pickers have a model to read.
        planTypeMenu = new PopupMenu(getActivity(), planTypeContainer);
        planTypeMenu.getMenuInflater().inflate(R.menu.menu_drop_plan_type, planTypeMenu.getMenu());
        planTypeMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                planTypeText.setText(menuItem.getTitle());
                int id = menuItem.getItemId();
                switch (id) {
                    case R.id.postpaid_type:
                        planType = 0;
                        prepaidLayout.setVisibility(View.GONE);
                        postpaidLayout.setVisibility(View.VISIBLE);
                        updateCycleViews();
                        break;
                    case R.id.prepaid_type:
                        planType = 1;
                        prepaidLayout.setVisibility(View.VISIBLE);
                        postpaidLayout.setVisibility(View.GONE);
                        updateStartDateTimeViews();
                        break;
                }
                return true;
            }
        });

        // In setup mode the button keeps its layout label. Otherwise it is relabelled as save.
        Button nextBtn = (Button) mainView.findViewById(R.id.button_next);
        if (!isSetupMode) {
            nextBtn.setText(R.string.save);
        }

        // Nothing is written unless validateInputs returns true. The plan section is saved first.
        // Each optional section then stores its enabled flag, and stores its limit only when
        // enabled, so a disabled section leaves its earlier limit value in the file. The
        // completion flag is written last, just before the host activity is told through
        // onAllowed.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInputs()) {

                    // Every loader and saver in this class uses this same preferences file name
                    // and MODE_PRIVATE.
                    SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

                    // Data
                    if (planType == 0) {
                        savePostpaidPlan();
                    } else {
                        savePrepaidPlan();
                    }

                    // Hotspot
                    sharedPreferences.edit().putBoolean("sp_pl_hs_st", hotspotCheckbox.isChecked()).apply();
                    // The hotspot flag written just above is what loadPlanSettings reads to decide
                    // whether to restore the limit.
                    if (hotspotCheckbox.isChecked()) {
                        saveHotspotLimit(sharedPreferences);
                    }

                    // Calls
                    sharedPreferences.edit().putBoolean("sp_pl_call_st", callLimitCheckbox.isChecked()).apply();
                    if (callLimitCheckbox.isChecked()) {
                        saveCallLimit(sharedPreferences);
                    }

                    // SMS
                    sharedPreferences.edit().putBoolean("sp_pl_sms_st", smsLimitCheckbox.isChecked()).apply();
                    if (smsLimitCheckbox.isChecked()) {
                        saveSmsLimit(sharedPreferences);
                    }

                    // Free Apps
                    saveFreeApps();

                    // Config complete
                    sharedPreferences.edit().putBoolean("sp_cfg_cpt", true).apply();

                    callback.onAllowed();
                }
            }
        });

        hotspotCheckbox = (CheckBox) mainView.findViewById(R.id.hotspot_checkbox);
        hotspotTitleText = (TextView) mainView.findViewById(R.id.set_hotspot_title);
        hotspotLimitInput = (EditText) mainView.findViewById(R.id.hotspot_limit);
        hotspotUnitText = (TextView) mainView.findViewById(R.id.hotspot_unit);
        hotspotDropIcon = (ImageView) mainView.findViewById(R.id.hotspot_drop_ic);
        hotspotUnitContainer = (LinearLayout) mainView.findViewById(R.id.hotspot_unit_container);
        hotspotUnitContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu dropDownMenu = new PopupMenu(getActivity(), hotspotUnitContainer);
                dropDownMenu.getMenuInflater().inflate(R.menu.menu_drop_data_options, dropDownMenu.getMenu());
                dropDownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        hotspotUnitText.setText(menuItem.getTitle());
                        int id = menuItem.getItemId();
                        switch (id) {
                            case R.id.gb:
                                hotspotUnit = 1;
                                break;
                            case R.id.mb:
                                hotspotUnit = 0;
                                break;
                        }
                        return true;
                    }
                });
                dropDownMenu.show();
            }
        });
        hotspotCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setHotspotEnabled(isChecked);
            }
        });

        callLimitCheckbox = (CheckBox) mainView.findViewById(R.id.call_limit_checkbox);
        callLimitTitleText = (TextView) mainView.findViewById(R.id.set_call_limit_title);
        callLimitInput = (EditText) mainView.findViewById(R.id.call_limit);
        callUnitText = (TextView) mainView.findViewById(R.id.call_unit);

        // Without ad-free status, the box is forced off and a click unticks it again and opens
        // LearnMoreActivity. No change listener is attached in this branch, so setCallLimitEnabled
        // is called directly to disable the fields.
        if (!AdFreeChecker.isAdFree()) {
            callLimitCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callLimitCheckbox.setChecked(false);
                    Intent intent = new Intent(getActivity(), LearnMoreActivity.class);
                    startActivity(intent);
                }
            });
            callLimitCheckbox.setChecked(false);
            setCallLimitEnabled(false);
        } else {
            // On API 26 and above, ticking the box enables the fields only when
            // CallScreeningChecker.canTrackCalls passes. Otherwise the permission is requested,
            // and the fields stay disabled until onRequestPermissionsResult reports a grant.
            // Unticking disables them at once.
            callLimitCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Below API 26 no check is made, and the fields follow the checkbox directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (!isChecked || CallScreeningChecker.canTrackCalls(context)) {
                            setCallLimitEnabled(isChecked);
                        } else {
                            requestCallLogPermission();
                        }
                    } else {
                        setCallLimitEnabled(isChecked);
                    }
                }
            });
        }


        smsLimitCheckbox = (CheckBox) mainView.findViewById(R.id.sms_limit_checkbox);
        smsLimitTitleText = (TextView) mainView.findViewById(R.id.set_sms_limit_title);
        smsLimitInput = (EditText) mainView.findViewById(R.id.sms_limit);
        smsUnitText = (TextView) mainView.findViewById(R.id.sms_unit);

        // Same ad-free gate as the call limit. A click outside ad-free mode unticks the box and
        // opens LearnMoreActivity.
        if (!AdFreeChecker.isAdFree()) {
            smsLimitCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    smsLimitCheckbox.setChecked(false);
                    Intent intent = new Intent(getActivity(), LearnMoreActivity.class);
                    startActivity(intent);
                }
            });
            smsLimitCheckbox.setChecked(false);
            setSmsLimitEnabled(false);
        } else {
            // This branch has no API level test. Ticking needs CallScreeningChecker.canReadSms,
            // and otherwise goes through requestSmsPermission, with the fields left disabled until
            // a grant arrives.
            smsLimitCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked || CallScreeningChecker.canReadSms(context)) {
                        setSmsLimitEnabled(isChecked);
                    } else {
                        requestSmsPermission();
                    }

                }
            });
        }

        // Runs after every widget and listener exists, because it writes values and checkbox
        // states into them.
        loadPlanSettings();

        return mainView;
    }


    /**
     * Hides the keyboard for the window that holds the given view. It uses the activity's input
     * method service, so it needs the fragment to be attached.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Updates both the label and billDate. savePostpaidPlan writes billDate only when the cycle is
     * monthly.
     */
    @Override
    public void onValueChanged(int value) {
        postpaidBillDateText.setText(String.valueOf(value));
        billDate = value;
    }

    /**
     * The model is captured before removal so the Snackbar's undo action can put the same object
     * back at the same index. For example, removing index 2 of four groups and tapping undo
     * inserts that group at index 2 again. Nothing reaches storage until the save button runs
     * saveFreeApps.
     */
    @Override
    public void onProgress(int position) {
        final FreeAppsModel removedModel = freeApps.get(position);
        freeAppsAdapter.removeGroup(position);
        Snackbar snackbar = Snackbar
                .make(recyclerView, R.string.group_removed, Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                freeAppsAdapter.insertGroup(removedModel, position);
            }
        });
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Receives the group built in FreeAppsConfigActivity, which openFreeAppsConfig starts. On
     * RESULT_OK, the parcelable stored under the model extra is appended through the adapter; any
     * other result adds nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            FreeAppsModel freeAppsModel = data.getParcelableExtra("model");
            freeAppsAdapter.addGroup(freeAppsModel);
        }
    }

    /**
     * Returns NaN instead of throwing on text that is not a float. validateInputs can then reject
     * it with !(x > 0), which is false for NaN as well as for zero and negatives. Example: "abc"
     * gives NaN, and NaN > 0 is false, so the amount is refused.
     */
    private float parseAmount(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * Call limits are stored in seconds. Example: 90 minutes becomes 5400, which loadPlanSettings
     * turns back into 90.
     */
    private long minutesToSeconds(int minutes) {
        return TimeUnit.MINUTES.toSeconds(minutes);
    }

    /**
     * Converts an amount in MB (unitIndex 0, or any value other than 1) or GB (1) to bytes using
     * DataUnit.getBytes. Whole amounts keep their unit; fractional ones are multiplied by 1000 and
     * expressed one unit down, and the int cast drops anything past that. Example: 5 GB stays 5
     * GB, 2.5 GB becomes 2500 MB, and 0.75 MB becomes 750 KB.
     */
    private long toDataBytes(float amount, int unitIndex) {
        DataUnit dataUnit;
        int validAmount;

        // Fractional amounts are stored in the next smaller unit
        if (amount % 1 != 0) {
            validAmount = (int) (amount * 1000);
            if (unitIndex == 1) {
                dataUnit = DataUnit.MB;
            } else {
                dataUnit = DataUnit.KB;
            }
        } else {
            validAmount = (int) amount;
            if (unitIndex == 1) {
                dataUnit = DataUnit.GB;
            } else {
                dataUnit = DataUnit.MB;
            }
        }
        return validAmount * dataUnit.getBytes();
    }

    /**
     * Restores the form from the preferences file. The five flags are read first. If the
     * completion flag is unset, only the default start date/time labels and cycle subviews are
     * drawn. Otherwise the plan comes from PlanUsageTracker.getPlanSettings, while the hotspot,
     * call and SMS limits and the free-app groups are read directly from the preferences.
     */
    private void loadPlanSettings() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        boolean isConfigComplete = sharedPreferences.getBoolean("sp_cfg_cpt", false);
        boolean isUnlimited = sharedPreferences.getBoolean("sp_pl_unl_da", false);
        boolean isHotspot = sharedPreferences.getBoolean("sp_pl_hs_st", false);
        boolean isCall = sharedPreferences.getBoolean("sp_pl_call_st", false);
        boolean isSms = sharedPreferences.getBoolean("sp_pl_sms_st", false);

        if (isConfigComplete) {
            PlanUsageTracker planUsageTracker = new PlanUsageTracker(context);
            // This local plan shadows the field, so loading leaves the plan field untouched.
            PlanInfo plan = planUsageTracker.getPlanSettings();

            // The field shows the stored amount: 2.5 as 2.5, a whole 5 as 5.
            dataAmountInput.setText(plan.getDataAmount() % 1 != 0 ? String.valueOf(plan.getDataAmount()) : String.valueOf((int) plan.getDataAmount()));
            // Stored units other than 0 or 1 leave both the label and dataUnit at their defaults.
            switch (plan.getDataUnit()) {
                case 0:
                    dataUnitText.setText("MB");
                    dataUnit = 0;
                    break;
                case 1:
                    dataUnitText.setText("GB");
                    dataUnit = 1;
                    break;
            }
            planType = plan.getPlan_type();
            switch (planType) {
                // The stored start and end timestamps are split into calendar fields in the
                // device's default time zone, so the pickers reopen on the saved date and time.
                case 1:
                    planTypeText.setText(R.string.prepaid);
                    long startDate = plan.getStart_date();
                    long endDate = plan.getEnd_date();
                    int durationDays = plan.getCycle_duration_days();
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(startDate);
                    if (startDateTime == null) {
                        startDateTime = new DateTimeModel();
                    }
                    startDateTime.setYear(cal.get(Calendar.YEAR));
                    startDateTime.setMonth(cal.get(Calendar.MONTH));
                    startDateTime.setDay(cal.get(Calendar.DAY_OF_MONTH));
                    startDateTime.setHour(cal.get(Calendar.HOUR_OF_DAY));
                    startDateTime.setMinute(cal.get(Calendar.MINUTE));
                    // This value is replaced a few lines later by loadPrepaidDuration, which reads
                    // the duration key directly with a default of 1.
                    prepaidDurationInput.setText(String.valueOf(durationDays));
                    cal.setTimeInMillis(endDate);
                    if (endDateTime == null) {
                        endDateTime = new DateTimeModel();
                    }
                    endDateTime.setYear(cal.get(Calendar.YEAR));
                    endDateTime.setMonth(cal.get(Calendar.MONTH));
                    endDateTime.setDay(cal.get(Calendar.DAY_OF_MONTH));
                    prepaidLayout.setVisibility(View.VISIBLE);
                    postpaidLayout.setVisibility(View.GONE);
                    updateStartDateTimeViews();
                    loadPrepaidDuration(sharedPreferences);
                    break;
                // updateCycleViews runs before the inner switch so the monthly or custom subview
                // is visible before its fields are filled.
                case 0:
                    planTypeText.setText(R.string.postpaid);
                    cycleType = plan.getCycle_type();
                    updateCycleViews();
                    switch (cycleType) {
                        case 0:
                            billCycleText.setText(R.string.frag_plan_monthly);
                            billDate = plan.getPostpaidBilldate();
                            postpaidBillDateText.setText(String.valueOf(billDate));
                            break;
                        // Cycle types 1 and 2 set no label and no fields here. updateCycleViews
                        // also leaves both subviews as they were for these values.
                        case 1:
                            break;
                        case 2:
                            break;
                        case 3:
                            billCycleText.setText(R.string.frag_plan_custom);
                            showCustomCycle(plan);
                            break;
                    }
                    prepaidLayout.setVisibility(View.GONE);
                    postpaidLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // setChecked fires the listeners from onCreateView only when the state actually
            // changes. The explicit setHotspotEnabled and setDataEnabled calls below make the
            // fields match the flags in either case. When data is unlimited, setDataEnabled clears
            // the amount written above.
            unlimitedCheckbox.setChecked(isUnlimited);
            hotspotCheckbox.setChecked(isHotspot);

            setHotspotEnabled(isHotspot);
            setDataEnabled(isUnlimited);

            if (isHotspot) {
                // Divides the stored bytes by the stored unit to get back the whole number that
                // was entered. Example: 3 GB was saved as 3 times the GB byte count and divides
                // back to 3. A missing unit key defaults to 1, which is GB.
                long hotspotLimitBytes = sharedPreferences.getLong("sp_pl_hs_lm", 0);
                int hotspotUnit = sharedPreferences.getInt("sp_pl_hs_un", 1);
                int amount = (int) (hotspotLimitBytes / (hotspotUnit == 1 ? DataUnit.GB : DataUnit.MB).getBytes());
                hotspotLimitInput.setText(String.valueOf(amount));
                switch (hotspotUnit) {
                    case 0:
                        hotspotUnitText.setText("MB");
                        // The local hotspotUnit shadows the field, so the field is set through
                        // this.
                        this.hotspotUnit = 0;
                        break;
                    case 1:
                        hotspotUnitText.setText("GB");
                        this.hotspotUnit = 1;
                        break;
                }
            }

            // The call and SMS limits are restored only in ad-free mode; otherwise both boxes are
            // forced off. In ad-free mode, setChecked(true) fires the change listeners, which may
            // request a permission if the corresponding CallScreeningChecker test fails.
            if (AdFreeChecker.isAdFree()) {

                callLimitCheckbox.setChecked(isCall);
                setCallLimitEnabled(isCall);

                if (isCall) {
                    long limitSeconds = sharedPreferences.getLong("sp_pl_call_lm", 0);
                    // Turns the stored seconds back into whole minutes. Example: 5400 becomes 90.
                    int limitMinutes = (int) TimeUnit.SECONDS.toMinutes(limitSeconds);
                    callLimitInput.setText(String.valueOf(limitMinutes));
                }

                smsLimitCheckbox.setChecked(isSms);
                setSmsLimitEnabled(isSms);

                if (isSms) {
                    int limit = sharedPreferences.getInt("sp_pl_sms_lm", 0);
                    smsLimitInput.setText(String.valueOf(limit));
                }
            } else {
                callLimitCheckbox.setChecked(false);
                setCallLimitEnabled(false);
                smsLimitCheckbox.setChecked(false);
                setSmsLimitEnabled(false);
            }


            // Free-app groups are only restored after a completed configuration, because only the
            // save path writes their key.
            loadFreeAppsList();
        } else {
            // On first setup, the start date/time labels are drawn from the current date and the
            // monthly subview is shown for the default cycleType 0.
            updateStartDateTimeViews();
            updateCycleViews();
        }
    }

    /**
     * Reads the prepaid duration straight from the preferences, falling back to 1 day when the key
     * is absent.
     */
    private void loadPrepaidDuration(SharedPreferences sharedPreferences) {
        int durationDays = sharedPreferences.getInt("sp_pl_cy_du", 1);
        prepaidDurationInput.setText(String.valueOf(durationDays));
    }

    /**
     * Only 0 and 3 change visibility; any other cycleType leaves both subviews as they were.
     */
    private void updateCycleViews() {
        switch (cycleType) {
            case 0:
                postpaidMonthlyView.setVisibility(View.VISIBLE);
                postpaidCustomView.setVisibility(View.GONE);
                break;
            case 3:
                postpaidCustomView.setVisibility(View.VISIBLE);
                postpaidMonthlyView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Draws the prepaid start labels from startDateTime, creating the model from the current date
     * on first use. A newly created model gets only its date fields here, so the time label shows
     * its initial hour and minute. The date uses a day / abbreviated month / four-digit year
     * layout in the default locale.
     */
    private void updateStartDateTimeViews() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd / MMM / yyyy");
        long unixDateAndTime;
        String formattedDateAndTime;
        if (startDateTime == null) {
            startDateTime = new DateTimeModel();
            startDateTime.setYear(calendar.get(Calendar.YEAR));
            startDateTime.setMonth(calendar.get(Calendar.MONTH));
            startDateTime.setDay(calendar.get(Calendar.DAY_OF_MONTH));
            unixDateAndTime = calendar.getTimeInMillis();
            formattedDateAndTime = dateFormatter.format(calendar.getTime());
            startDateText.setText(formattedDateAndTime);
        } else {
            calendar.set(startDateTime.getYear(), startDateTime.getMonth(), startDateTime.getDay());
            unixDateAndTime = calendar.getTimeInMillis();
            formattedDateAndTime = dateFormatter.format(calendar.getTime());
            startDateText.setText(formattedDateAndTime);
        }
        // Locale.US keeps the digits ASCII, and %02d pads each part. Example: hour 9 and minute 5
        // give "09:05".
        String time = String.format(Locale.US,"%02d:%02d", startDateTime.getHour(), startDateTime.getMinute());
        startTimeText.setText(time);
    }

    /**
     * The parameter means unlimited, so each widget's enabled state is the opposite of it.
     * Clearing the amount means an unlimited plan never keeps an old figure in the field.
     */
    private void setDataEnabled(boolean isUnlimited) {
        dataLimitTitleText.setEnabled(!isUnlimited);
        dataAmountInput.setEnabled(!isUnlimited);
        dataUnitText.setEnabled(!isUnlimited);
        dataUnitContainer.setEnabled(!isUnlimited);
        dataDropIcon.setEnabled(!isUnlimited);
        if (isUnlimited) {
            dataAmountInput.setText("");
        }
    }

    /**
     * Disabling clears the limit, so re-enabling starts from an empty field and validateInputs
     * asks for a new value.
     */
    private void setHotspotEnabled(boolean isEnabled) {
        hotspotTitleText.setEnabled(isEnabled);
        hotspotLimitInput.setEnabled(isEnabled);
        hotspotUnitText.setEnabled(isEnabled);
        hotspotUnitContainer.setEnabled(isEnabled);
        hotspotDropIcon.setEnabled(isEnabled);
        if (!isEnabled) {
            hotspotLimitInput.setText("");
        }
    }

    /**
     * Unlike data and hotspot, call and SMS limits have no unit picker, only a fixed unit label
     * that is enabled alongside the field.
     */
    private void setCallLimitEnabled(boolean isEnabled) {
        callLimitTitleText.setEnabled(isEnabled);
        callLimitInput.setEnabled(isEnabled);
        callUnitText.setEnabled(isEnabled);
        if (!isEnabled) {
            callLimitInput.setText("");
        }
    }

    private void setSmsLimitEnabled(boolean isEnabled) {
        smsLimitTitleText.setEnabled(isEnabled);
        smsLimitInput.setEnabled(isEnabled);
        smsUnitText.setEnabled(isEnabled);
        if (!isEnabled) {
            smsLimitInput.setText("");
        }
    }

    /**
     * Fills the custom postpaid fields: the duration comes from the given plan, and the date comes
     * from startDateTime, which is created from today's date if absent. Callers that want to keep
     * a typed duration must save and restore the field around this call, as the custom date picker
     * does.
     */
    private void showCustomCycle(PlanInfo planInfo) {
        int durationDays = planInfo.getCycle_duration_days();
        postpaidCustomDurationInput.setText(String.valueOf(durationDays));
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd / MMM / yyyy");
        String formattedDateAndTime;
        if (startDateTime == null) {
            startDateTime = new DateTimeModel();
            startDateTime.setYear(calendar.get(Calendar.YEAR));
            startDateTime.setMonth(calendar.get(Calendar.MONTH));
            startDateTime.setDay(calendar.get(Calendar.DAY_OF_MONTH));
            formattedDateAndTime = dateFormatter.format(calendar.getTime());
            customDateText.setText(formattedDateAndTime);
        } else {
            calendar.set(startDateTime.getYear(), startDateTime.getMonth(), startDateTime.getDay());
            formattedDateAndTime = dateFormatter.format(calendar.getTime());
            customDateText.setText(formattedDateAndTime);
        }
    }

    /**
     * Request code 86 here is for the activity result. onActivityResult receives the returned
     * group, separately from the permission callback that also uses 86.
     */
    private void openFreeAppsConfig() {
        Intent intent = new Intent(context, FreeAppsConfigActivity.class);
        startActivityForResult(intent, 86);
    }

    /**
     * Checks the sections in a fixed order and stops at the first failure, showing a toast. Ticked
     * hotspot, call and SMS limits must be integers of at least 1. The data amount must be above 0
     * unless unlimited. Finally the plan-type field is checked, and only that last step can return
     * true. Example: postpaid monthly with billDate 1 returns true, while prepaid with duration
     * "0" shows the invalid-duration toast and returns false.
     */
    private boolean validateInputs() {

        int type = planType;

        // Validate Hotspot settings
        if (hotspotCheckbox.isChecked()) {
            // An empty field is caught before Integer.parseInt is reached.
            if (hotspotLimitInput.getText().length() == 0) {
                Toast.makeText(context, R.string.frag_plan_invalid_hotspot_limit, Toast.LENGTH_SHORT).show();
                return false;
            } else if (Integer.parseInt(hotspotLimitInput.getText().toString()) < 1) {
                Toast.makeText(context, R.string.frag_plan_invalid_hotspot_limit, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Validate Call settings
        if (callLimitCheckbox.isChecked()) {
            if (callLimitInput.getText().length() == 0) {
                Toast.makeText(context, R.string.frag_plan_invalid_call_limit, Toast.LENGTH_SHORT).show();
                return false;
            } else if (Integer.parseInt(callLimitInput.getText().toString()) < 1) {
                Toast.makeText(context, R.string.frag_plan_invalid_call_limit, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Validate Sms settings
        if (smsLimitCheckbox.isChecked()) {
            if (smsLimitInput.getText().length() == 0) {
                Toast.makeText(context, R.string.frag_plan_invalid_sms_limit, Toast.LENGTH_SHORT).show();
                return false;
            } else if (Integer.parseInt(smsLimitInput.getText().toString()) < 1) {
                Toast.makeText(context, R.string.frag_plan_invalid_sms_limit, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Validate general settings
        if (!unlimitedCheckbox.isChecked()) {
            // Unlike the integer limits above, the amount accepts decimals such as 2.5, which
            // toDataBytes later stores one unit down.
            if (dataAmountInput.getText().length() == 0 || !(parseAmount(dataAmountInput.getText().toString()) > 0)) {
                Toast.makeText(context, R.string.frag_plan_invalid_data_amount, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Validate plan type settings
        switch (type) {
            case 0:
                // Monthly postpaid needs only a positive bill day; every other cycleType is
                // checked as custom and needs a positive duration.
                switch (cycleType) {
                    case 0:
                        if (billDate > 0) {
                            return true;
                        } else {
                            Toast.makeText(context, R.string.frag_plan_invalid_billdate, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    default:
                        String durationInput = postpaidCustomDurationInput.getText().toString();
                        if (!durationInput.isEmpty()) {
                            int durationDays = Integer.parseInt(durationInput);
                            if (durationDays > 0) {
                                return true;
                            } else {
                                Toast.makeText(context, R.string.frag_plan_postpaid_custom_invalid_duration, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, R.string.frag_plan_postpaid_custom_invalid_duration, Toast.LENGTH_SHORT).show();
                        }
                }
                // A failed custom-duration check falls through to this break and then to the final
                // return false.
                break;
            // Any plan type other than 0 is validated as prepaid.
            default:
                String input = prepaidDurationInput.getText().toString();
                if (!input.isEmpty()) {
                    int duration = Integer.parseInt(input);
                    if (duration > 0) {
                        return true;
                    } else {
                        Toast.makeText(context, R.string.frag_plan_invalid_duration, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, R.string.frag_plan_invalid_duration, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return false;
    }

    /**
     * Parses the JSON array written by saveFreeApps and adds each group through the adapter, after
     * whatever the adapter already holds. A missing key adds nothing.
     */
    private void loadFreeAppsList() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        String jsonList = sharedPreferences.getString("sp_free_apps", null);
        if (jsonList != null) {
            Gson gson = new Gson();
            FreeAppsModel[] freeAppsModels = gson.fromJson(jsonList, FreeAppsModel[].class);
            for (FreeAppsModel model : freeAppsModels) {
                freeAppsAdapter.addGroup(model);
            }
        }
    }

    /**
     * An empty list removes the key instead of storing an empty array, so loadFreeAppsList finds
     * null and adds nothing.
     */
    private void saveFreeApps() {
        if (!freeApps.isEmpty()) {
            Gson gson = new Gson();
            String jsonList = gson.toJson(freeApps);
            SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("sp_free_apps", jsonList).apply();
        } else {
            context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit().remove("sp_free_apps").apply();
        }
    }

    /**
     * Saves a prepaid plan. The start date is the chosen day at the chosen hour and minute. The
     * end date is midnight at the start of that day plus durationDays + 1 days. Example: a start
     * at 14:30 with a 30-day duration ends at 00:00 thirty-one days after the start day.
     */
    private void savePrepaidPlan() {
        plan = new PlanInfo();
        boolean isUnlimited = unlimitedCheckbox.isChecked();
        // Float.parseFloat runs without a guard here, relying on validateInputs having accepted
        // the text.
        float dataAmount = isUnlimited ? 0 : Float.parseFloat(dataAmountInput.getText().toString());
        int dataUnit = this.dataUnit;
        long dataBytes = isUnlimited ? 0 : toDataBytes(dataAmount, dataUnit);
        int cyclePlanType = planType;
        int cycleType = this.cycleType;
        int durationDays = Integer.parseInt(prepaidDurationInput.getText().toString());
        Calendar calendar = Calendar.getInstance();
        calendar.set(startDateTime.getYear(), startDateTime.getMonth(), startDateTime.getDay(), 0, 0, 0);
        // The end date is captured before the same Calendar is reset below for the start
        // timestamp.
        calendar.add(Calendar.DAY_OF_YEAR, durationDays + 1);
        long endDate = calendar.getTimeInMillis();
        int hour = startDateTime.getHour();
        int minute = startDateTime.getMinute();
        calendar.set(startDateTime.getYear(), startDateTime.getMonth(), startDateTime.getDay(), hour, minute, 0);
        long startDate = calendar.getTimeInMillis();
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        // Each key is written in its own editor and apply call.
        sharedPreferences.edit().putBoolean("sp_pl_unl_da", isUnlimited).apply();
        sharedPreferences.edit().putFloat("sp_pl_da_am", dataAmount).apply();
        sharedPreferences.edit().putInt("sp_pl_da_un", dataUnit).apply();
        sharedPreferences.edit().putLong("sp_pl_raw_da", dataBytes).apply();
        sharedPreferences.edit().putLong("sp_pl_st_da", startDate).apply();
        sharedPreferences.edit().putLong("sp_pl_en_da", endDate).apply();
        sharedPreferences.edit().putInt("sp_pl_ty", cyclePlanType).apply();
        sharedPreferences.edit().putInt("sp_pl_cy", cycleType).apply();
        sharedPreferences.edit().putInt("sp_pl_cy_du", durationDays).apply();
        plan.setUnlimitedData(isUnlimited);
        plan.setDataAmount(dataAmount);
        plan.setDataUnit(dataUnit);
        plan.setPlan_type(cyclePlanType);
        plan.setCycle_type(cycleType);
        plan.setStart_date(startDate);
        plan.setEnd_date(endDate);
        plan.setCycle_duration_days(durationDays);
    }

    /**
     * Saves a postpaid plan. It always writes the data and type keys, then only the keys for the
     * chosen cycle: custom stores the duration and a start date at midnight, and monthly stores
     * the bill day. Keys that belong to the other cycle keep their earlier values.
     */
    private void savePostpaidPlan() {
        plan = new PlanInfo();
        boolean isUnlimited = unlimitedCheckbox.isChecked();
        float dataAmount = isUnlimited ? 0 : Float.parseFloat(dataAmountInput.getText().toString());
        int dataUnit = this.dataUnit;
        long dataBytes = isUnlimited ? 0 : toDataBytes(dataAmount, dataUnit);
        int billDate = this.billDate;
        int planType = this.planType;
        int cycleType = this.cycleType;

        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("sp_pl_unl_da", isUnlimited).apply();
        sharedPreferences.edit().putFloat("sp_pl_da_am", dataAmount).apply();
        sharedPreferences.edit().putInt("sp_pl_da_un", dataUnit).apply();
        sharedPreferences.edit().putLong("sp_pl_raw_da", dataBytes).apply();
        sharedPreferences.edit().putInt("sp_pl_ty", planType).apply();
        sharedPreferences.edit().putInt("sp_pl_cy", cycleType).apply();

        plan.setUnlimitedData(isUnlimited);
        plan.setDataAmount(dataAmount);
        plan.setDataUnit(dataUnit);
        plan.setPlan_type(planType);
        plan.setCycle_type(cycleType);
        // Custom cycles take only the date from startDateTime; the hour, minute and second are set
        // to zero.
        if (cycleType == 3) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(startDateTime.getYear(), startDateTime.getMonth(), startDateTime.getDay(), 0, 0, 0);
            long startDate = calendar.getTimeInMillis();
            int durationDays = Integer.parseInt(postpaidCustomDurationInput.getText().toString());
            sharedPreferences.edit().putInt("sp_pl_cy_du", durationDays).apply();
            sharedPreferences.edit().putLong("sp_pl_st_da", startDate).apply();
            plan.setCycle_duration_days(durationDays);
            plan.setStart_date(startDate);
        } else if (cycleType == 0) {
            sharedPreferences.edit().putInt("sp_pl_bi_da", billDate).apply();
            plan.setPostpaidBilldate(billDate);
        }
    }

    /**
     * Stored in seconds; loadPlanSettings converts the value back to minutes for display.
     */
    private void saveCallLimit(SharedPreferences sharedPreferences) {
        long limitSeconds = minutesToSeconds(Integer.parseInt(callLimitInput.getText().toString()));
        sharedPreferences.edit().putLong("sp_pl_call_lm", limitSeconds).apply();
    }

    /**
     * The hotspot amount is parsed as an integer, so toDataBytes always takes its whole-number
     * branch. Example: 3 with unit 1 stores 3 GB in bytes. The unit is stored next to the bytes in
     * the same editor so the loader divides by the right unit.
     */
    private void saveHotspotLimit(SharedPreferences sharedPreferences) {
        int hotspotAmount = Integer.parseInt(hotspotLimitInput.getText().toString());
        int unit = this.hotspotUnit;
        long hotspotBytes = toDataBytes(hotspotAmount, unit);
        sharedPreferences.edit().putLong("sp_pl_hs_lm", hotspotBytes).putInt("sp_pl_hs_un", unit).apply();
    }

    /**
     * Stores the SMS count as entered; validateInputs has already required it to be at least 1.
     */
    private void saveSmsLimit(SharedPreferences sharedPreferences) {
        int smsLimit = Integer.parseInt(smsLimitInput.getText().toString());
        sharedPreferences.edit().putInt("sp_pl_sms_lm", smsLimit).apply();
    }

    /**
     * Decides between prompting and opening settings. While the system wants a rationale, the
     * prompt is shown again. Otherwise, the first attempt prompts and sets smsRequested. Once a
     * denial has then set smsPermanentlyDenied, later attempts open the app details screen.
     * Request code 86 matches the case in onRequestPermissionsResult.
     */
    private void requestSmsPermission() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)) {
            requestPermissions(new String[]{Manifest.permission.READ_SMS}, 86);
        } else {
            // Reached only after onRequestPermissionsResult has recorded a denial that followed a
            // prompt from this method.
            if (smsPermanentlyDenied) {
                // Permission can only be granted from the app settings now
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_SMS}, 86);
                // We have asked for the permission at least once
                smsRequested = true;
            }
        }
    }

    /**
     * Same two-step flow as requestSmsPermission, but for READ_CALL_LOG with request code 87 and
     * the callLog flags.
     */
    private void requestCallLogPermission() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CALL_LOG)) {
            requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, 87);
        } else {
            if (callLogPermanentlyDenied) {
                // Permission can only be granted from the app settings now
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, 87);
                callLogRequested = true;
            }
        }
    }

    /**
     * Each request asks for a single permission, so only the first result is examined. A grant
     * enables the matching limit fields. A denial sets the permanently-denied flag once the
     * matching request flag has been set. The checkbox state is not changed here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 86:
                // An empty grantResults array is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSmsLimitEnabled(true);
                } else {
                    // Permission was denied after it had been requested
                    if (smsRequested) {
                        smsPermanentlyDenied = true;
                    }

                }
                break;
            case 87:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setCallLimitEnabled(true);
                } else {
                    // Permission was denied after it had been requested
                    if (callLogRequested) {
                        callLogPermanentlyDenied = true;
                    }

                }
                break;
        }
    }
}
