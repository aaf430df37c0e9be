/*
 * Lists classes in a RecyclerView, each row showing name, book set id, member count and creation
 * time, with buttons to open the class detail screen or dismiss the class. The host activity
 * pushes data in through setClassesAndStudents, and member counts are computed from the student
 * list it passes. Dismissing a class or a successful create reloads through the host
 * MyClassActivity's initData. Returning from the detail screen notifies the registered Callback
 * instead.
 */
package com.mivetor.kwb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.auth.ClassInfo;
import com.mivetor.kwb.auth.Student;
import com.mivetor.kwb.dbadapter.BookShelfDbAdapter;
import com.mivetor.kwb.network.HttpHelper;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class ClassesFragment extends BaseFragment {

    /**
     * The host registers this to hear when the detail screen has returned; it may stay null, which
     * onActivityResult checks.
     */
    public void setCallback(Callback cb) {
        mCallback = cb;
    }

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Private copies of the lists handed to setClassesAndStudents, read by the adapter on every
     * bind.
     */
    private List<ClassInfo> mClasses = new ArrayList<ClassInfo>();
    private List<Student> mStudents = new ArrayList<Student>();

    private Callback mCallback;

    private static final int REQUEST_CODE_DETAILCLASS = 200;
    private static final int REQUEST_CODE_CREATECLASS = 201;
    private MyClassActivity mMyClassActivity;
    private Button mCreateClass;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be MyClassActivity; any other activity makes this cast throw
        // ClassCastException, and reloadClass relies on it.
        mMyClassActivity = (MyClassActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_classes, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.classes_recycler_view);

        // The recycler's own size does not depend on adapter contents, which lets it skip
        // re-measuring on data changes.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new ClassAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // These inherited fields are what showContent and showEmpty switch between; the recycler
        // itself serves as the content view.
        mLoadingView = view.findViewById(R.id.loading);
        mEmptyView = view.findViewById(R.id.empty_view);
        mContentView = mRecyclerView;
        
        mCreateClass = (Button) view.findViewById(R.id.btn_create_class);
        mCreateClass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startCreateClass();
            }
        });

        return view;
    }

    public void setClassesAndStudents(List<ClassInfo> classes, List<Student> students) {
        mClasses.clear();
        mClasses.addAll(classes);
        mStudents.clear();
        mStudents.addAll(students);
        // The adapter is null until onCreateView runs. Data set earlier is still kept in the lists
        // and read once the adapter is created.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        
        // An empty class list switches to the empty view even if students were passed.
        if (mClasses.size() > 0) {
            showContent();
        } else {
            showEmpty();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView nameView;
        public TextView booksetView;
        public TextView countView;
        public TextView createTimeView;
        public TextView editClass;
        public TextView dismissClass;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            nameView = (TextView) itemView.findViewById(R.id.name);
            countView = (TextView) itemView.findViewById(R.id.class_number);
            booksetView = (TextView) itemView.findViewById(R.id.class_level);
            editClass = (TextView) itemView.findViewById(R.id.edit_class);
            createTimeView = (TextView) itemView.findViewById(R.id.class_create_time);
            dismissClass = (TextView) itemView.findViewById(R.id.dismiss_class);
        }
    }
    
    /**
     * Scans every student for each bound row, so a class with id 7 and two students carrying
     * classId 7 shows 2.
     */
    private int countStudents(long id) {
        int count = 0;
        for (Student student : mStudents) {
            if (student.classId == id) {
                ++count;
            }
        }
        
        return count;
    }

    private class ClassAdapter extends RecyclerView.Adapter<ViewHolder> {

        public ClassAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.class_list_item, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final ClassInfo classInfo = mClasses.get(position);
            BookShelfDbAdapter.getInstance(getActivity())
                    .getBookSetByBookSetId((int) classInfo.bookSetId);

            holder.nameView.setText(classInfo.name);
            // The book set column shows the raw id number.
            holder.booksetView.setText(String.valueOf(classInfo.bookSetId));
            holder.countView.setText(String.valueOf(countStudents(classInfo.classId)));
            // timestamp is in seconds
            long time = classInfo.createTimeStamp * 1000;
            if (time > 0) {
                holder.createTimeView.setText(DateUtil.convertSmartTime(time));
            } else {
                holder.createTimeView.setText("");
            }
            // Listeners are reset on every bind and capture this position's ClassInfo, so a
            // recycled holder acts on the class it now shows.
            holder.editClass.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ClassDetailActivity.startClassDetailForResult(getActivity(), classInfo.classId, classInfo.name,
                            REQUEST_CODE_DETAILCLASS);
                }
            });
            
            holder.dismissClass.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    showDismissDialog(classInfo.classId);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mClasses.size();
        }

    }
    /**
     * Held in a field so the button listeners, built before the dialog exists, can dismiss it;
     * each call replaces it.
     */
    AlertDialog mDialog;
    private void showDismissDialog(final long classId) {
            mDialog = CommonUtils.createDialog(getActivity(),
                    R.string.dismiss_classes_confirm,
                    R.string.dismiss_class, R.string.OK,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Deletion is requested first and the dialog closed right after,
                            // without waiting for the result.
                            dismissClass(classId);
                            mDialog.dismiss();
                        }
                    }, R.string.cancel, new View.OnClickListener() {
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });
            mDialog.show();
    }
    private void dismissClass(long classId) {
        HttpHelper.deleteClass(getActivity(), classId, new HttpHelper.CreateClassCallback() {

            @Override
            public void onSuccess() {
                // getActivity can be null if the fragment is detached when the callback arrives,
                // so the toast is skipped then.
                Activity activity = getActivity(); 
                if ( activity != null) {
                    Toast.makeText(activity.getApplicationContext(), R.string.dismiss_class_success, Toast.LENGTH_SHORT)
                    .show();
                }
                
                reloadClass();
            }

            @Override
            public void onFailed() {
                Activity activity = getActivity(); 
                if ( activity != null) {
                    Toast.makeText(activity.getApplicationContext(), R.string.dismiss_class_failed, Toast.LENGTH_SHORT)
                    .show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The detail screen's result code is ignored: any return from it notifies the callback.
        if (requestCode == REQUEST_CODE_DETAILCLASS) {
            if (mCallback != null){
                mCallback.onDataSetChanged();
            }
        } else if (requestCode == REQUEST_CODE_CREATECLASS) {
            // Only the two standard codes get a toast; CreateClassActivity sets one or the other
            // before finishing.
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.create_class_success, Toast.LENGTH_SHORT).show();
                reloadClass();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.create_class_failed, Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void reloadClass() {
        mMyClassActivity.initData();
    }

    public static interface Callback {
        public void onDataSetChanged();
    }
    
    private void startCreateClass () {
        Intent intent = new Intent(getActivity(), CreateClassActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CREATECLASS);
    }
}
