/*
 * Shows the main layout and, on a view click, hands this activity to MrwNotify and starts its
 * polling service.
 */
package com.zallefen.pro2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void show1(View view){
        // Must run before startFetcherService, which builds its Intent from the stored activity.
        MrwNotify.receiveActivityInstance(MainActivity.this);
        MrwNotify.startFetcherService(67,9678);
    }
}
