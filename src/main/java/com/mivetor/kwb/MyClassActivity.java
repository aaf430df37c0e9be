/*
 * Shows a two-tab screen of students and classes and reloads both lists each time the screen
 * resumes. initData shows a loading dialog and requests the classes. On success or failure it goes
 * on to requestStudents, which links each student to its class by id. It then stores both lists in
 * the application object, dismisses the dialog and hands the lists to the two fragments. onCreate
 * reuses any fragments the fragment manager restored, or creates new ones, and the adapter serves
 * them from a fixed array so the data reaches the pages on screen. ClassesFragment can trigger the
 * same reload through onDataSetChanged.
 */
package com.mivetor.kwb;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.mivetor.kwb.auth.ClassInfo;
import com.mivetor.kwb.auth.Student;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MyClassActivity extends BaseActivity
        implements ClassesFragment.Callback, View.OnClickListener {
    private static final String TAG = MyClassActivity.class.getSimpleName();
    private ViewPager mPager;
    private PagerSlidingTabStrip mTabs;
    private MyPagerAdapter mAdapter;

    /**
     * Index 0 is the students page and index 1 the classes page. PAGER_TITLES is indexed with the
     * same position, so both arrays must keep the same order and length.
     */
    private Fragment mFragments[] = new Fragment[2];
    private static final int PAGER_TITLES[] = {R.string.pager_students, R.string.pager_classes};
    private StudentsFragment mStudentFragment;
    private ClassesFragment mClassesFragment;
    private static final int REQUEST_CODE = 0;
    private Dialog mLoadingDialog;
    /**
     * These two lists are cleared and refilled in place by the request callbacks rather than
     * replaced, and the same list objects are passed on to the fragments and the application
     * object.
     */
    private List<Student> mStudents = new ArrayList<Student>();
    private List<ClassInfo> mClasses = new ArrayList<ClassInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_class_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        ImageView backView = (ImageView)findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleView = (TextView)toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.item_my_class);
        // After a recreation the pager shows the fragments the manager restored under its tags,
        // without asking getItem, so those are the ones to fill.
        Fragment students = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // The tag is "android:switcher:", then the pager view id, then ":" and the item id. The
        // adapter keeps the default item id, which is the position, so ":1" finds the classes
        // page.
        Fragment classes = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        mStudentFragment = students != null ? (StudentsFragment) students : new StudentsFragment();
        mClassesFragment = classes != null ? (ClassesFragment) classes : new ClassesFragment();
        mFragments[0] = mStudentFragment;
        mFragments[1] = mClassesFragment;
        mPager = (ViewPager) findViewById(R.id.pager);
        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tab_bar);
        mAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mTabs.setViewPager(mPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running this on every resume means that returning from another screen reloads both
        // lists.
        initData();
    }

    @Override
    protected void onDestroy() {
        dissmissLoadDialog();
        super.onDestroy();
    }

    public void initData() {
        // A new load starts only while no loading dialog is showing, so a resume or
        // onDataSetChanged during a running load does not start a second request chain.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            createLoadDialog();
            // Classes are fetched first because requestStudents looks up each student's class in
            // mClasses.
            HttpHelper.requestClasses(this, new HttpHelper.RequestClassesCallback() {
                @Override
                public void onSuccess(List<ClassInfo> classes) {
                    mClasses.clear();
                    mClasses.addAll(classes);
                    requestStudents();
                }

                @Override
                public void onFailed() {
                    // When the class request fails, the list is emptied, so every student later
                    // gets a null classInfo.
                    mClasses.clear();
                    requestStudents();
                }
            });
        }
    }

    /**
     * Linear search that returns the first entry with a matching classId, or null. For example, id
     * 7 against classes with ids 3 and 7 returns the second entry.
     */
    private static ClassInfo findClassById(List<ClassInfo> classes, long id) {
        for (ClassInfo info : classes) {
            if (info.classId == id) {
                return info;
            }
        }

        return null;
    }

    private void requestStudents() {
        HttpHelper.requestStudents(this, new HttpHelper.RequestStudentsCallback() {
            @Override
            public void onSuccess(List<Student> students) {
                mStudents.clear();
                for (Student student : students) {
                    // An id of zero or below means no class and skips the lookup. A positive id
                    // with no matching class also ends up null through findClassById.
                    if (student.classId <= 0) {
                        student.classInfo = null;
                    } else {
                        student.classInfo = findClassById(mClasses, student.classId);
                    }
                    mStudents.add(student);
                }
                XWBApplication.getInstance().setStudents(mStudents);
                XWBApplication.getInstance().setClasses(mClasses);
                // Dismissing here ends the load, so the guard in initData allows the next reload.
                dissmissLoadDialog();
                mStudentFragment.setStudents(mStudents);
                mClassesFragment.setClassesAndStudents(mClasses, students);
            }

            @Override
            public void onFailed() {
                // On failure the students are replaced by empty lists everywhere, but the classes
                // from the first step are still published.
                dissmissLoadDialog();
                XWBApplication.getInstance().setStudents(new ArrayList<Student>());
                XWBApplication.getInstance().setClasses(mClasses);
                mStudentFragment.setStudents(new ArrayList<Student>());
                mClassesFragment.setClassesAndStudents(mClasses, new ArrayList<Student>());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), R.string.create_class_success, Toast.LENGTH_SHORT).show();
                loadClasses();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), R.string.create_class_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void loadClasses() {

    }

    @Override
    public void onDataSetChanged() {
        // Called by ClassesFragment through its Callback, and it reloads through the same guarded
        // path as onResume.
        initData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_left:
                onBackPressed();
                break;
        }
    }

    /**
     * The adapter returns the fragments prepared in onCreate instead of creating them, and the
     * page count is the array length, 2.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(PAGER_TITLES[position]);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments[position];
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }
    }

    private void createLoadDialog() {
        mLoadingDialog = CommonUtils.createLoadDialog(this);
        mLoadingDialog.show();
    }

    private void dissmissLoadDialog() {
        // The null check covers an activity destroyed before any load has created a dialog.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }
}
