package com.braleren.s100;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * The Base, Rover and Util tabs. All three fragments stay created, since they look up each other's
 * views through the activity. A fragment ends it with its result code (1042: exit the app).
 */
public class TabbedActivity extends AppCompatActivity {

    static final String[] TAB_NAMES = {"Base", "Rover", "Util"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);
        ViewPager2 viewPager = findViewById(R.id.viewPager);
        viewPager.setOffscreenPageLimit(TAB_NAMES.length - 1);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return position == 0 ? new BaseFragment() : position == 1 ? new RoverFragment() : new UtilFragment();
            }

            @Override
            public int getItemCount() {
                return TAB_NAMES.length;
            }
        });
        new TabLayoutMediator(findViewById(R.id.tabs), viewPager, (tab, position) -> tab.setText(TAB_NAMES[position])).attach();
    }
}
