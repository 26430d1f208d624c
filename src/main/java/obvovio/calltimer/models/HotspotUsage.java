/*
 * Adds a hotspot limit to AppUsage, read once from preferences at construction, and derives a
 * percentage of the total usage against it.
 */
package obvovio.calltimer.models;

import android.content.Context;
import android.content.SharedPreferences;

public class HotspotUsage extends AppUsage
{
    private SharedPreferences sp;
    private long hotspotLimit;

    public HotspotUsage(Context context)
    {
        this.sp = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        this.hotspotLimit = sp.getLong("sp_pl_hs_lm", 0);
    }

    public double getPercentage()
    {
        // A stored limit of 0 means none and gives 0 percent; otherwise 250 of 1000 gives 25.0.
        if(hotspotLimit == 0)
        {
            return 0;
        }
        return (getTotalDataUsage() * 100.0) / hotspotLimit;

    }

    public int getProgress()
    {
        return (int) getPercentage();
    }
}
