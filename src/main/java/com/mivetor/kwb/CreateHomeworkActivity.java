/*
 * Runs the homework-assignment flow in one activity. It sets up the toolbar with a custom back
 * image and title, then opens the main fragment. The chosen class and book live in two fields,
 * which are null until a selection fragment sets them. Both the toolbar arrow and the system back
 * key go through back.
 */
package com.mivetor.kwb;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetor.kwb.auth.ClassInfo;
import com.mivetor.kwb.common.Constants;
import com.mivetor.lead21.api.unity.Book;

/**
 * Assigns a book of a class's book set as homework. The selection fragments store their choice
 * here and return to the main fragment, which reads it back when it is shown again.
 */
public class CreateHomeworkActivity extends BaseFragmentActivity {

    private ClassInfo mSelectClass;
    private Book mSelectBook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_homework);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_border));
        setSupportActionBar(toolbar);

        ImageView backView = (ImageView) findViewById(R.id.toolbar_left);
        backView.setBackgroundResource(R.drawable.ic_navi_selector);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back(v);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(R.string.create_homework);

        switchFragment(0, Constants.ID_FRAGMENT_HOMEWORK_MAIN, null);
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key through back rather than the default handling, so it behaves
        // the same as the toolbar arrow.
        back(null);
    }

    public ClassInfo getSelectClassInfo() {
        return mSelectClass;
    }

    public void setSelectClassInfo(ClassInfo classInfo) {
        // The class is stored before back(null) runs, so the value is already set when the
        // selection fragment is left.
        mSelectClass = classInfo;
        back(null);
    }

    public Book getSelectBook() {
        return mSelectBook;
    }

    public void setSelectBooksInfo(Book book) {
        // The book is stored before back(null) runs, so the value is already set when the
        // selection fragment is left.
        mSelectBook = book;
        back(null);
    }
}
