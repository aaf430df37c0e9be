/*
 * Shows one class's roster and lets the user move unassigned students into it or remove members
 * from it. The caller passes a class id and name as extras. initData splits the application's
 * student list into members of this class and students with class id 0, and StudentAdapter renders
 * both groups as one sectioned list. Ticked student ids gather in mSelected until the toolbar's
 * right button sends them in one join request, after which the screen closes. Removing a member
 * calls the quit request and, on success, moves that student from the member list to the available
 * list locally.
 */
package com.mivetor.kwb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.auth.ClassInfo;
import com.mivetor.kwb.auth.Student;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;
import com.mivetor.kwb.view.RoundImageView;
import com.mivetor.kwb.view.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ClassDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ClassDetailActivity.class.getSimpleName();
    /**
     * Extra keys shared by startClassDetailForResult and onCreate/initData; the id extra is read
     * back as a long with default 0.
     */
    private static final String EXTRA_CLASS_ID = "extra_class_id";
    private static final String EXTRA_CLASS_NAME = "extra_class_name";
    private TextView mFinishAdd;

    /**
     * Launches this screen for a class so the caller's onActivityResult later receives
     * requestCode; RESULT_OK is set only after a successful join.
     */
    public static void startClassDetailForResult(Activity parent, long classId,
            String name, int requestCode) {
        Intent intent = new Intent(parent, ClassDetailActivity.class);
        intent.putExtra(EXTRA_CLASS_ID, classId);
        intent.putExtra(EXTRA_CLASS_NAME, name);
        parent.startActivityForResult(intent, requestCode);
    }


    private StudentAdapter mAdapter;
    private ListView mListView;
    private ClassInfo mClass;
    /**
     * Members of the class (classId equal to the passed id); index i appears at list position i +
     * 1, after the section header.
     */
    private List<Student> mStudentsInClass = new ArrayList<Student>();
    /**
     * Students with classId 0, shown after the member section; removeStudent also appends removed
     * members here.
     */
    private List<Student> mAvailableStudents = new ArrayList<Student>();

    /**
     * Ids of available students ticked for joining. Being a set, ticking the same student twice
     * stores one id, and getView reads checkbox state back from it when rows are recycled.
     */
    private Set<Long> mSelected = new HashSet<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_detail_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);
        
        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(this);
        mFinishAdd = (TextView) findViewById(R.id.toolbar_right);
        mFinishAdd.setText(R.string.action_finish_to_add);
        mFinishAdd.setOnClickListener(this);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false); 
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        // initData runs before the adapter is created, so both lists are filled before the first
        // getCount.
        initData();

        String className = getIntent().getStringExtra(EXTRA_CLASS_NAME);

        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(className);

        mListView = (ListView) findViewById(R.id.listview);

        mAdapter = new StudentAdapter();
        mListView.setAdapter(mAdapter);
    }

    private void initData() {
        // A missing extra yields 0, so both a missing and a non-positive id end here with a toast
        // and finish.
        long cid = getIntent().getLongExtra(EXTRA_CLASS_ID, 0);
        if (cid <= 0) {
            Toast.makeText(getApplicationContext(), R.string.class_not_exists, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Looks the class up in the application's data; an id with no match ends the screen the
        // same way.
        mClass = XWBApplication.getInstance().findClassById(cid);
        if (mClass == null) {
            Toast.makeText(getApplicationContext(), R.string.class_not_exists, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        List<Student> students = XWBApplication.getInstance().getStudents();
        // Each student lands in at most one list: members of this class, or unassigned ones
        // (classId 0). Students of other classes are left out.
        for (Student student : students) {
            if (student.classId == cid) {
                // in class
                mStudentsInClass.add(student);
            } else if (student.classId == 0) {
                // available to add
                mAvailableStudents.add(student);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void doAddStudent() {
        KLog.d(TAG, "students: " + Arrays.toString(mSelected.toArray()));

        // Nothing ticked means nothing to send, so the screen just closes without setting a
        // result.
        if (mSelected.size() <= 0) {
            finish();
        } else {
            // Passes the selected ids as a new ArrayList copied from the set. Both callbacks clear
            // the selection, refresh the rows and finish, but only success reports RESULT_OK to
            // the caller.
            HttpHelper.joinClass(this, mClass.classId, new ArrayList<Long>(mSelected),
                    new HttpHelper.JoinClassCallback() {

                        @Override
                        public void onSuccess() {
                            mSelected.clear();
                            mAdapter.notifyDataSetChanged();
                            Toast.makeText(getApplicationContext(), R.string.join_class_success,
                                    Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onFailed(String error) {
                            mSelected.clear();
                            mAdapter.notifyDataSetChanged();
                            // A null or empty error message from the callback falls back to the
                            // generic failure string.
                            Toast.makeText(getApplicationContext(), TextUtils.isEmpty(error) ? 
                                    getString(R.string.join_class_failed) : error, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_left:
                onBackPressed();
                break;
            // The right toolbar button, labelled in onCreate, submits the current selection.
            case R.id.toolbar_right:
                doAddStudent();
                break;
            default:
                break;
        }
    }

    // List layout: header + students in class, then header + students available to add.
    private class StudentAdapter extends BaseAdapter {
        /**
         * Four view types let ListView recycle header rows and student rows separately; the same
         * values are what getItemViewType returns.
         */
        private final int TYPE_COUNT = 4;
        private final int TYPE_IN_CLASS_HEADER = 0;
        private final int TYPE_IN_CLASS = 1;
        private final int TYPE_AVAILABLE_HEADER = 2;
        private final int TYPE_AVAILABLE = 3;

        @Override
        public int getCount() {
            // Each non-empty section adds its students plus one header, so 3 members and 2
            // available give 4 + 3 = 7 rows. An empty section gets no header, and with both empty
            // the list has no rows.
            int count = 0;
            if (mStudentsInClass.size() > 0) {
                count += mStudentsInClass.size() + 1;
            }
            if (mAvailableStudents.size() > 0) {
                count += mAvailableStudents.size() + 1;
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            // Rows are resolved by position inside getView, not through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The type decides both which layout is inflated and how the row is bound, so it is
            // computed before the recycled view is checked.
            int itemType = getItemViewType(position);
            if (convertView == null) {
                switch (itemType) {
                    case TYPE_IN_CLASS_HEADER:
                    case TYPE_AVAILABLE_HEADER:
                        convertView = LayoutInflater.from(ClassDetailActivity.this).inflate(
                                R.layout.class_detail_list_item_subject, parent, false);
                        break;
                    case TYPE_IN_CLASS:
                    case TYPE_AVAILABLE:
                        convertView = LayoutInflater.from(ClassDetailActivity.this).inflate(
                                R.layout.class_detail_list_item, parent, false);
                        break;
                    default:
                        // getItemViewType only returns values 0 to 3, so this branch is reached
                        // only if a type is added without a matching layout.
                        throw new IllegalStateException("Wrong item type: " + itemType);
                }

                // Freshly inflated rows get an empty SparseArray tag; recycled rows arrive with
                // the one set here earlier.
                convertView.setTag(new SparseArray<View>());
            }

            // Header rows bind no data and are returned as inflated.
            if (itemType != TYPE_IN_CLASS_HEADER && itemType != TYPE_AVAILABLE_HEADER) {
                final TextView nameView = ViewHolder.get(convertView, R.id.name);
                final CheckBox selectView = ViewHolder.get(convertView, R.id.select_to_join);
                final LinearLayout selectLinear = ViewHolder.get(convertView, R.id.select_linear);
                final TextView removeView = ViewHolder.get(convertView, R.id.remove_student);
                final ImageView groupIcon = ViewHolder.get(convertView, R.id.group_icon);
                final RoundImageView studentIcon = ViewHolder.get(convertView, R.id.student_icon);

                if (itemType == TYPE_IN_CLASS) {
                    // Member rows hide the checkbox and show the remove control. Position 1 maps
                    // to index 0 because the header holds position 0.
                    selectView.setVisibility(View.GONE);
                    removeView.setVisibility(View.VISIBLE);
                    final Student student = mStudentsInClass.get(position - 1);
                    nameView.setText(TextUtils.isEmpty(student.displayName) ? student.phone
                            : student.displayName);

                    CommonUtils.setUserImage(ClassDetailActivity.this, studentIcon, student.loginName);
                    // The listener captures the student bound here, so a tap removes that student
                    // even if the list has since changed position.
                    removeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeStudent(student);
                        }
                    });

                    // Clears any checkbox listener so a tap on this row's checkbox cannot change
                    // mSelected.
                    selectView.setOnClickListener(null);
                } else if (itemType == TYPE_AVAILABLE) {
                    selectView.setVisibility(View.VISIBLE);
                    removeView.setVisibility(View.GONE);
                    groupIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.group_icon_unbind));

                    // Same offset as getItemViewType: the member count plus its header, or 0 with
                    // no members. With 3 members, position 5 gives 5 - 4 - 1 = index 0, the first
                    // available student.
                    int offset = 0;
                    if (mStudentsInClass.size() > 0) {
                        offset += mStudentsInClass.size() + 1;
                    }

                    final Student student = mAvailableStudents.get(position - offset - 1);

                    // Checked state is restored from mSelected on every bind, because a recycled
                    // CheckBox may still show the previous student's state.
                    if (mSelected.contains(student.id)) {
                        selectView.setChecked(true);
                    } else {
                        selectView.setChecked(false);
                    }

                    nameView.setText(TextUtils.isEmpty(student.displayName) ? student.phone
                            : student.displayName);
                    CommonUtils.setUserImage(ClassDetailActivity.this, studentIcon,
                            student.loginName);
                    removeView.setOnClickListener(null);
                    // Tapping the row's select area toggles the box by hand and mirrors the new
                    // state into mSelected.
                    selectLinear.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (!selectView.isChecked()) {
                                selectView.setChecked(true);
                                mSelected.add(student.id);
                            } else {
                                selectView.setChecked(false);
                                mSelected.remove(student.id);
                            }
                        }
                    });

                    // A direct tap on the CheckBox has already toggled it when this runs, so the
                    // listener just copies the new state into mSelected.
                    selectView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectView.isChecked()) {
                                mSelected.add(student.id);
                            } else {
                                mSelected.remove(student.id);
                            }
                        }
                    });
                }
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        /**
         * Positions follow getCount: 0 is the class header, 1..n are in-class students, then the
         * available header and available students. With n = 3 and m = 2, position 4 is
         * AVAILABLE_HEADER and 5–6 are AVAILABLE. With no in-class students, the offset stays 0.
         */
        @Override
        public int getItemViewType(int position) {
            int offset = 0;
            if (mStudentsInClass.size() > 0) {
                offset = mStudentsInClass.size() + 1;
                if (position == 0) {
                    return TYPE_IN_CLASS_HEADER;
                } else if (position > 0 && position < (mStudentsInClass.size() + 1)) {
                    return TYPE_IN_CLASS;
                }
            }

            if (mAvailableStudents.size() > 0) {
                if (position == offset) {
                    return TYPE_AVAILABLE_HEADER;
                } else if (position > offset && position < (mAvailableStudents.size() + offset + 1)) {
                    return TYPE_AVAILABLE;
                }
            }

            // A position outside both sections falls back to BaseAdapter's default type 0, which
            // is the TYPE_IN_CLASS_HEADER value.
            return super.getItemViewType(position);
        }
    }

    /**
     * Sends a quit request for a single student id; the lists change only in onSuccess, so a
     * failure leaves the rows as they were.
     */
    private void removeStudent(final Student student) {
        List<Long> students = new ArrayList<Long>();
        students.add(student.id);
        HttpHelper.quitClass(this, mClass.classId, students, new HttpHelper.QuitClassCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(getApplicationContext(), R.string.quit_class_success,
                        Toast.LENGTH_SHORT).show();

                // Removes the first member whose id matches, compared by id rather than object
                // identity, then stops.
                Iterator<Student> iterator = mStudentsInClass.iterator();
                while (iterator.hasNext()) {
                    Student s = iterator.next();
                    if (s.id == student.id) {
                        iterator.remove();
                        break;
                    }
                }

                // The student is appended to the available section, so the member section shrinks
                // by one and, if it empties, its header disappears too.
                mAvailableStudents.add(student);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed() {
                Toast.makeText(getApplicationContext(), R.string.quit_class_failed,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
