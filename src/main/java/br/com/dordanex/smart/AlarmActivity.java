/*
 * Builds a 24-hour time picker and a button in code, without a layout file. The button schedules a
 * single RTC_WAKEUP alarm whose PendingIntent reopens MainActivity with the "lock" extra. It then
 * confirms the chosen time in a toast, zero-padded as in "07:30".
 */
package br.com.dordanex.smart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

/**
 * The alarm: at the time picked (its next occurrence) MainActivity opens with the "lock" extra,
 * over the lock screen, and plays the radio.
 */
public class AlarmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TimePicker picker = new TimePicker(this);
        picker.setIs24HourView(true);
        Button set = new Button(this);
        set.setText("Definir despertador");
        set.setOnClickListener(v -> setAlarm(picker.getHour(), picker.getMinute()));
        layout.addView(picker);
        layout.addView(set);
        setContentView(layout);
    }

    private void setAlarm(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // A time not after now moves to tomorrow, so picking 07:30 at 08:00 fires at 07:30 the
        // next day. Because seconds and milliseconds were zeroed, picking the current minute also
        // rolls over.
        if (!time.after(Calendar.getInstance())) {
            time.add(Calendar.DAY_OF_MONTH, 1);
        }
        // NEW_TASK lets the activity start from the alarm outside any task. CLEAR_TOP reuses a
        // MainActivity already in the task instead of stacking another.
        Intent open = new Intent(this, MainActivity.class)
                .putExtra("lock", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT every alarm uses the same PendingIntent, so
        // AlarmManager.set replaces the earlier alarm rather than adding a second.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pending);
        Toast.makeText(this, String.format("Despertador definido para %02d:%02d", hour, minute),
                Toast.LENGTH_SHORT).show();
    }
}
