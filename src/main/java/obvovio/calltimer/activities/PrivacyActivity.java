package obvovio.calltimer.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gary.NoTePases.R;

/**
 * The privacy statement, with a link to the full policy.
 */
public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        TextView content = findViewById(R.id.content);
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
