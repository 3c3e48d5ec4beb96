/*
 * Bare test screen: an AppCompatActivity with no presenter or view binding. It sets activity_test
 * as its content view in onCreate and reads the current time into locals.
 */
package com.wh2007.meeting.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.example.wanghuimeeting.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 测试窗口
 */
public class TestActivity extends AppCompatActivity {

    public TestActivity() {
        new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);

        Calendar mCalendar = Calendar.getInstance();
        Date now = new Date();

        long tmp = mCalendar.getTime().getTime();
    }

}
