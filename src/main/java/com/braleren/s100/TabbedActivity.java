package com.braleren.s100;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

/**
 * The Base, Rover and Util tabs. The three fragments live in the activity at once, each in its own
 * container that the tabs show or hide: they look up their views through the activity as soon as
 * their views are created. A fragment ends it with its result code (1042: exit the app).
 */
public class TabbedActivity extends AppCompatActivity {

    static final String[] TAB_NAMES = {"Base", "Rover", "Util"};
    static final int[] CONTAINERS = {R.id.baseContainer, R.id.roverContainer, R.id.utilContainer};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.baseContainer, new BaseFragment())
                    .add(R.id.roverContainer, new RoverFragment()).add(R.id.utilContainer, new UtilFragment()).commitNow();
        TabLayout tabs = findViewById(R.id.tabs);
        for (String name : TAB_NAMES)
            tabs.addTab(tabs.newTab().setText(name));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ShowTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        ShowTab(0);
    }

    void ShowTab(int position) {
        for (int i = 0; i < CONTAINERS.length; i++)
            findViewById(CONTAINERS[i]).setVisibility(i == position ? View.VISIBLE : View.GONE);
    }
}
