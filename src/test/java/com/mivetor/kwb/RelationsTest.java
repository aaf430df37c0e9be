/*
 * Checks the binding screens: a student's teacher, a teacher's director and a director's teacher
 * list. Each test starts a fresh stub server, logs in as one user and opens the screen. It then
 * binds and unbinds through the screen's buttons and, where one appears, the confirm dialog. Both
 * the screen and the user records in the store are checked, and the list and dialog helpers come
 * from ClassesTest.
 */
package com.mivetor.kwb;

import static com.mivetor.kwb.ClassesTest.confirm;
import static com.mivetor.kwb.ClassesTest.rows;
import static com.mivetor.kwb.ClassesTest.str;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** Bindings: a student's teacher (MyTeacherActivity), a teacher's director (MyDirectorActivity), a director's teachers. */
public class RelationsTest extends HostTestCase {

    /** Every test starts from the seed data. */
    @Before
    public void freshServer() throws Exception {
        // Restarting here means the teacherId and directorId values changed below start from the
        // same seed in every test.
        startServer();
    }

    @Test
    public void studentSeesUnbindsAndBindsATeacher() throws Exception {
        logIn(4);
        // User 4 starts bound to TEACHER1; after confirm, the same button unbinds, the no-teacher
        // layout appears and the store's teacherId becomes 0.
        MyTeacherActivity activity = Robolectric.buildActivity(MyTeacherActivity.class).setup().get();
        waitFor(() -> text(activity, R.id.teacher_id).equals("TEACHER1"));
        assertEquals("李老师", text(activity, R.id.teacher_name));
        assertEquals("一年级一班", text(activity, R.id.class_name));
        assertEquals("1", text(activity, R.id.my_grade));

        click(activity, R.id.btn_bind_teacher);
        confirm();
        View unbound = activity.findViewById(R.id.no_teacher_layout);
        waitFor(() -> unbound.getVisibility() == View.VISIBLE);
        assertEquals(str(R.string.unbind_teacher_success), lastToast());
        assertEquals(0, server.store().users.get(4L).teacherId);

        // Pressed before any id has been typed, the button only shows the invalid-input toast.
        click(activity, R.id.btn_bind_teacher);
        assertEquals(str(R.string.input_invalid), lastToast());
        ((EditText) activity.findViewById(R.id.no_teacher)).setText("teacher2");
        click(activity, R.id.btn_bind_teacher);
        waitFor(() -> text(activity, R.id.teacher_id).equals("TEACHER2"));
        assertEquals("张老师", text(activity, R.id.teacher_name));
        assertEquals(3, server.store().users.get(4L).teacherId);
    }

    @Test
    public void teacherPicksBindsAndUnbindsADirector() throws Exception {
        logIn(3);
        MyDirectorActivity activity = Robolectric.buildActivity(MyDirectorActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.director_list);
        // One director is listed, and binding with none selected only shows a toast.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("DIRECTOR"), rows(activity, R.id.director_list, R.id.director_id));
        click(activity, R.id.btn_bind_director);
        assertEquals(str(R.string.bind_select_director), lastToast());

        // Selecting row 0 and binding sets directorId to 1. Pressing the same button again unbinds
        // with no confirm dialog, shows the list again and sets directorId back to 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        click(activity, R.id.btn_bind_director);
        waitFor(() -> text(activity, R.id.director_id).equals("DIRECTOR"));
        assertEquals("王校长", text(activity, R.id.director_name));
        assertEquals(1, server.store().users.get(3L).directorId);

        click(activity, R.id.btn_bind_director);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(0, server.store().users.get(3L).directorId);
    }

    @Test
    public void directorSeesRefreshesAndUnbindsTeachers() throws Exception {
        logIn(1);
        DirectorActivity activity = Robolectric.buildActivity(DirectorActivity.class).setup().get();
        waitFor(() -> rows(activity, R.id.listview, R.id.name).size() == 1);
        assertEquals(Arrays.asList("李老师"), rows(activity, R.id.listview, R.id.name));
        // The single binding's time is expected to show today's date in yyyy-MM-dd form.
        assertEquals(Arrays.asList(new SimpleDateFormat("yyyy-MM-dd").format(new Date())),
                rows(activity, R.id.listview, R.id.bind_time));
        assertEquals(Arrays.asList("学生2人"), rows(activity, R.id.listview, R.id.student_total));
        assertEquals(Arrays.asList("VIP0人"), rows(activity, R.id.listview, R.id.student_vip));

        // The write holds the store's monitor, the same lock MessageTest holds to delay the
        // server's replies.
        synchronized (server.store()) {
            server.store().users.get(3L).directorId = 1;
        }
        // After user 3 is linked to director 1, a pull refresh must bring the list to two
        // teachers.
        ClassesTest.pull(activity);
        waitFor(() -> rows(activity, R.id.listview, R.id.name).size() == 2);

        // Unbinding row 0 and confirming leaves only the other teacher and clears user 2's
        // directorId.
        ClassesTest.clickIn(activity, R.id.listview, 0, R.id.unbind);
        confirm();
        waitFor(() -> rows(activity, R.id.listview, R.id.name).equals(Arrays.asList("张老师")));
        assertEquals(str(R.string.unbind_teacher_success), lastToast());
        assertEquals(0, server.store().users.get(2L).directorId);
    }
}
