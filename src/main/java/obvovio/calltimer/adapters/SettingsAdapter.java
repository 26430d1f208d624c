/*
 * Builds a fixed settings list of eight rows: a general header, the two title entries, an about
 * header, then the four items. Position alone decides both a row's view type and what happens when
 * it is tapped. Headers sit at 0 and titles.length + 1, titles fill the positions between them,
 * and items follow the second header. A tap opens plan configuration for a result, the data
 * collection screen, a share sheet, the privacy screen, a feedback email with a device report, or
 * the about screen. The click checks for the two title rows use the literals 1 and 2, while the
 * item positions are derived from titles.length.
 */
package obvovio.calltimer.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;

import obvovio.calltimer.DeviceReport;
import obvovio.calltimer.activities.AboutActivity;
import obvovio.calltimer.activities.ConfigPlanActivity;
import obvovio.calltimer.activities.DataCollectionActivity;
import obvovio.calltimer.activities.PrivacyActivity;

/**
 * Adapter to show settings list like privacy, about, share, feedback
 */
public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * String resource ids shown under the general header, at positions 1 and 2.
     */
    private int[] titles = {R.string.settings_data, R.string.data_collection_title};
    private int[] items = {R.string.settings_share, R.string.settings_privacy, R.string.settings_feedback, R.string.settings_about};

    /**
     * Final fields set once in the constructor and compared against the tapped position in
     * onClick.
     */
    private final int shareItemPosition;
    private final int privacyItemPosition;
    private final int feedbackItemPosition;
    private final int aboutItemPosition;

    public SettingsAdapter(Context context) {
        this.context = context;
        //Declare positions based on the list of titles
        shareItemPosition = titles.length + 2;
        privacyItemPosition = titles.length + 3;
        feedbackItemPosition = titles.length + 4;
        aboutItemPosition = titles.length + 5;
    }

    @Override
    public int getItemCount() {
        //Add 1 for each of the two headers
        return titles.length + 1 + 1 + items.length;
    }

    @Override
    public int getItemViewType(int position) {
        // With two titles, the headers land at 0 and 3; type 1 selects the header layout in
        // onCreateViewHolder.
        if (position == 0 || position == titles.length + 1) {
            return 1; //Viewtype header
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Captured at bind for the click handler; the list is never changed here, so the value
        // stays valid.
        final int clickPosition = viewHolder.getAdapterPosition();

        //Decide each onbindviewholder based on item type
        if (viewHolder.getItemViewType() == 1) {
            //Set the correct header
            if (clickPosition == 0) {
                ((SettingsAdapter.HeaderViewHolder) viewHolder).headerText.setText(context.getString(R.string.settings_header_general));
            } else {
                ((SettingsAdapter.HeaderViewHolder) viewHolder).headerText.setText(context.getString(R.string.settings_header_about));
            }
        } else {
            // Non-header positions above titles.length belong to items; e.g. position 5 gives 5 -
            // 2 - 2 = 1, which is settings_privacy.
            if (clickPosition > titles.length) {
                int itemPosition = clickPosition - titles.length - 2; //Skip the titles and both headers
                ((SettingsAdapter.SettingViewHolder) viewHolder).title.setText(items[itemPosition]);
            } else {
                //Skip the first header
                ((SettingsAdapter.SettingViewHolder) viewHolder).title.setText(titles[clickPosition - 1]);
            }

            ((SettingsAdapter.SettingViewHolder) viewHolder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Position 1 is the first title; the cast requires the context to be an
                    // AppCompatActivity, and 86 is the request code the result comes back with.
                    if (clickPosition == 1) {
                        Intent intentConfigPlan = new Intent(context, ConfigPlanActivity.class);
                        ((AppCompatActivity) context).startActivityForResult(intentConfigPlan, 86);
                    } else if (clickPosition == 2) {
                        Intent intentDataCollection = new Intent(context, DataCollectionActivity.class);
                        context.startActivity(intentDataCollection);
                    } else if (clickPosition == shareItemPosition) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_message));
                        shareIntent.setType("text/plain");
                        // Started without a chooser, so the system picks or asks for the handling
                        // app itself.
                        context.startActivity(shareIntent);
                    } else if (clickPosition == privacyItemPosition) {
                        Intent intentPrivacy = new Intent(context, PrivacyActivity.class);
                        context.startActivity(intentPrivacy);
                    } else if (clickPosition == feedbackItemPosition) {

                        DeviceReport deviceInfo = new DeviceReport(context);
                        // The device details come first, followed by a prompt for the user's own
                        // comment.
                        String deviceReport = deviceInfo.getDeviceInfo() + "\n\n" + context.getString(R.string.write_your_comment);

                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        // ACTION_SENDTO with a mailto: URI restricts the handlers to email apps.
                        sendIntent.setData(Uri.parse("mailto:"));
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@feedback.example"});
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Support");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, deviceReport);
                        // The check skips the launch when no email app is installed, avoiding an
                        // ActivityNotFoundException.
                        if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(sendIntent);
                        }

                    } else if (clickPosition == aboutItemPosition) {
                        Intent intentAbout = new Intent(context, AboutActivity.class);
                        context.startActivity(intentAbout);
                    }

                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // View type 0 gets the plain setting row; any other type gets the header layout.
        if (viewType == 0) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_settings, viewGroup, false);
            return new SettingViewHolder(v);

        } else {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_settings_header, viewGroup, false);
            return new HeaderViewHolder(v);
        }
    }


    /**
     * Simple ViewHolder to show a text title
     */
    public class SettingViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public SettingViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.item_title);
        }
    }

    /**
     * ViewHolder to show a header text
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView headerText;

        public HeaderViewHolder(View v) {
            super(v);
            headerText = (TextView) v.findViewById(R.id.header);
        }
    }
}
